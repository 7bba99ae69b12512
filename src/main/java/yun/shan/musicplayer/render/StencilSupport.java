package yun.shan.musicplayer.render;

/** 是否给帧缓冲的深度附件加上 stencil 位(由 FramebufferStencilMixin 读取)。 */
public final class StencilSupport {
    private StencilSupport() {}

    public static boolean isEnabled() {
        // Always true, so the stencil bits are always requested.
        return true;
    }
}
