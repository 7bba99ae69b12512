// Stand-in for Minecraft's Holder: a registry value with its key and tags, written from what the mod calls.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public final class Holder<T> {
    private final T value;
    private final ResourceKey<T> key;
    private final Set<TagKey<T>> tags;

    public Holder(T value, ResourceKey<T> key, Set<TagKey<T>> tags) {
        this.value = value;
        this.key = key;
        this.tags = tags;
    }

    public T value() {
        return value;
    }

    /**
     * Always a key; Minecraft's direct holders give empty.
     */
    public Optional<ResourceKey<T>> unwrapKey() {
        return Optional.of(key);
    }

    public boolean is(TagKey<T> tag) {
        return tags.contains(tag);
    }
}
