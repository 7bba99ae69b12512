/*
 * Each time a RenderTarget is resized, and only if StencilSupport is enabled and the target uses
 * depth, its depth texture is given stencil bits. The existing depth texture is reallocated as a
 * combined depth/stencil texture at the new size, then attached back to the framebuffer.
 */
package yun.shan.musicplayer.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;

import org.lwjgl.opengl.GL30;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import yun.shan.musicplayer.render.StencilSupport;

/**
 * 在 RenderTarget.resize() 尾部把深度纹理重新分配为 GL_DEPTH32F_STENCIL8，
 * 并作为深度/模板附件挂回帧缓冲，使其带有 stencil 位。
 */
@Mixin(RenderTarget.class)
public abstract class FramebufferStencilMixin {

    @Inject(method = "resize", at = @At("TAIL"))
    private void musicplayer$addStencilBits(int width, int height, boolean getError,
                                            CallbackInfo ci) {
        RenderTarget self = (RenderTarget) (Object) this;
        if (!StencilSupport.isEnabled() || !self.useDepth) return;
        int depthTex = ((FramebufferAccessor) self).musicplayer$getDepthAttachment();
        // A non-positive id means no depth texture exists, so there is nothing to reallocate.
        if (depthTex <= 0) return;
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, self.frameBufferId);
        GlStateManager._bindTexture(depthTex);
        // Null data only allocates storage, so old depth contents are discarded. OpenGL requires
        // GL_DEPTH_STENCIL with the 32F/24-8 packed type to match the GL_DEPTH32F_STENCIL8
        // internal format.
        GlStateManager._texImage2D(GL30.GL_TEXTURE_2D, 0, GL30.GL_DEPTH32F_STENCIL8,
                self.width, self.height, 0,
                GL30.GL_DEPTH_STENCIL, GL30.GL_FLOAT_32_UNSIGNED_INT_24_8_REV, null);
        GlStateManager._bindTexture(0);
        // 先卸下原深度附件，再以深度/模板附件重新挂上
        GlStateManager._glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT,
                GL30.GL_TEXTURE_2D, 0, 0);
        // The same texture id is reused, so code that reads depthBufferId keeps a valid reference.
        GlStateManager._glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_STENCIL_ATTACHMENT,
                GL30.GL_TEXTURE_2D, depthTex, 0);
        // Framebuffer 0 is always left bound afterwards, whatever was bound before the resize.
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }
}
