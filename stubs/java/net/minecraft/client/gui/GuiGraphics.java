// Stand-in for Minecraft's GuiGraphics: handed to screens and HUD events; the mod draws through its own helpers.
package net.minecraft.client.gui;

public class GuiGraphics {
}
