// Stand-in for NeoForge's RenderGuiEvent: posted around the HUD each frame.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class RenderGuiEvent extends Event {
    /** After the vanilla HUD. */
    public static class Post extends RenderGuiEvent {
    }
}
