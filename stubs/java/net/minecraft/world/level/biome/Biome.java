// Stand-in for Minecraft's Biome: an identity only; names and tags sit on its Holder (see standin.world.Biomes).
package net.minecraft.world.level.biome;

public final class Biome {
}
