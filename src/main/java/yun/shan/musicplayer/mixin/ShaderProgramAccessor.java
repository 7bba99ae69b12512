/*
 * Mixin accessor that writes the static lastProgramId field of ShaderInstance, so other code can
 * change which program ShaderInstance records as last used.
 */
package yun.shan.musicplayer.mixin;

import net.minecraft.client.renderer.ShaderInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ShaderInstance.class)
public interface ShaderProgramAccessor {
    @Accessor("lastProgramId")
    static void musicplayer$setActiveProgramGlRef(int ref) {
        // Mixin replaces this body when it applies the accessor, so the throw only runs if the
        // mixin was not applied.
        throw new AssertionError();
    }
}
