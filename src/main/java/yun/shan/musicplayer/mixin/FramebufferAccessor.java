/*
 * Mixin accessor interface that exposes the depth buffer texture id stored privately in
 * RenderTarget.
 */
package yun.shan.musicplayer.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RenderTarget.class)
public interface FramebufferAccessor {
    @Accessor("depthBufferId")
    int musicplayer$getDepthAttachment();
}
