// Stand-in helper: the biome table of the stand-in world (vanilla names, the tags the mod reads).
package standin.world;

import static net.minecraft.tags.BiomeTags.*;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;

public final class Biomes {
    private Biomes() {}

    /** Registry ids are the order below. */
    public static final Registry<Biome> REGISTRY = new Registry<>();
    private static final Map<String, Holder<Biome>> BY_NAME = new HashMap<>();

    static {
        // These seven biomes get no tags here, while Minecraft's own biome tags put nether_wastes
        // in IS_NETHER, the_end in IS_END and the overworld ones in IS_OVERWORLD.
        for (String n : new String[]{"plains", "sunflower_plains", "meadow", "desert", "nether_wastes", "the_end",
                "deep_dark"}) add(n);
        for (String n : new String[]{"forest", "birch_forest", "dark_forest"}) add(n, IS_FOREST);
        add("ocean", IS_OCEAN);
        add("warm_ocean", IS_OCEAN);
        add("deep_ocean", IS_OCEAN, IS_DEEP_OCEAN);
        add("river", IS_RIVER);
        add("beach", IS_BEACH);
        add("jungle", IS_JUNGLE);
        add("windswept_hills", IS_HILL);
        add("stony_peaks", IS_MOUNTAIN);
        add("jagged_peaks", IS_MOUNTAIN);
    }

    @SafeVarargs
    private static void add(String name, TagKey<Biome>... tags) {
        Biome b = new Biome();
        REGISTRY.add(b);
        BY_NAME.put(name, new Holder<>(b, new ResourceKey<>(ResourceLocation.withDefaultNamespace(name)), Set.of(tags)));
    }

    /** Null for an unknown name. */
    public static Holder<Biome> byName(String name) {
        return BY_NAME.get(name);
    }
}
