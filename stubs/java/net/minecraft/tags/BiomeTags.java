// Stand-in for Minecraft's BiomeTags: the biome tags the mod reads.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

public final class BiomeTags {
    private BiomeTags() {}

    public static final TagKey<Biome> IS_FOREST = tag("is_forest"), IS_OCEAN = tag("is_ocean"),
            IS_DEEP_OCEAN = tag("is_deep_ocean"), IS_RIVER = tag("is_river"), IS_MOUNTAIN = tag("is_mountain"),
            IS_HILL = tag("is_hill"), IS_JUNGLE = tag("is_jungle"), IS_BEACH = tag("is_beach");

    private static TagKey<Biome> tag(String path) {
        return new TagKey<>(ResourceLocation.withDefaultNamespace(path));
    }
}
