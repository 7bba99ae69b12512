// Stand-in for Minecraft's Level: the dimension keys and the logical side.
package net.minecraft.world.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = key("overworld"), NETHER = key("the_nether"),
            END = key("the_end");

    public final boolean isClientSide;

    protected Level(boolean isClientSide) {
        this.isClientSide = isClientSide;
    }

    private static ResourceKey<Level> key(String path) {
        return new ResourceKey<>(ResourceLocation.withDefaultNamespace(path));
    }
}
