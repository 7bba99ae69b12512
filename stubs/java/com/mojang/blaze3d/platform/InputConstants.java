// Stand-in for Minecraft's InputConstants: key types and keys as KeyMapping uses them.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    private InputConstants() {}

    public static final Key UNKNOWN = new Key(Type.KEYSYM, -1);

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        /**
         * A new Key on each call; Minecraft caches one per value.
         */
        public Key getOrCreate(int value) {
            return new Key(this, value);
        }
    }

    public record Key(Type type, int value) {
        public int getValue() {
            return value;
        }
    }
}
