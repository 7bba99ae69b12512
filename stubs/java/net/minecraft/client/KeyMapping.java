// Stand-in for Minecraft's KeyMapping: a named key binding that counts clicks while no screen is open.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

public class KeyMapping {
    /** The mappings registered through RegisterKeyMappingsEvent. */
    public static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    private InputConstants.Key key;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.key = type.getOrCreate(keyCode);
    }

    /** What the Controls screen does when the player binds this mapping. */
    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    public boolean matches(int keyCode, int scanCode) {
        // The scan code is ignored; Minecraft matches it when the key code is unknown.
        return keyCode != InputConstants.UNKNOWN.getValue() && key.getValue() == keyCode;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** A key press with no screen open clicks every mapping bound to that key. */
    public static void click(int keyCode) {
        for (KeyMapping k : ALL) if (k.matches(keyCode, 0)) k.clickCount++;
    }

    public static KeyMapping byName(String name) {
        for (KeyMapping k : ALL) if (k.name.equals(name)) return k;
        return null;
    }
}
