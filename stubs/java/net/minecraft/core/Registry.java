// Stand-in for Minecraft's Registry: values in registration order, the index being the int id.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.List;

public final class Registry<T> {
    private final List<T> entries = new ArrayList<>();

    public void add(T value) {
        entries.add(value);
    }

    /** -1 when the value is not registered. */
    public int getId(T value) {
        return entries.indexOf(value);
    }
}
