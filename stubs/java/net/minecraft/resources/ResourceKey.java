// Stand-in for Minecraft's ResourceKey: a typed name of a registry entry.
package net.minecraft.resources;

public record ResourceKey<T>(ResourceLocation location) {
}
