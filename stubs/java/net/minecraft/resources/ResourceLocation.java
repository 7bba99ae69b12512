// Stand-in for Minecraft's ResourceLocation: namespace and path.
package net.minecraft.resources;

public record ResourceLocation(String namespace, String path) {
    /**
     * Paths are not checked here, unlike Minecraft, which rejects invalid characters.
     */
    public static ResourceLocation withDefaultNamespace(String path) {
        return new ResourceLocation("minecraft", path);
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
