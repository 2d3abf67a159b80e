/*
 * Cancels GlDebug.printDebugLog at its head for one exact combination of source, type, message id
 * and severity. Every other GL debug message is logged as before. The four constants are compared
 * directly against the raw ints the method receives.
 */
package dev.nire9734.epicfightposture.mixin.client;

import com.mojang.blaze3d.platform.GlDebug;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GlDebug.class)
public abstract class GlDebug1005SuppressionMixin {
    private static final int EFPI_GL_SOURCE_API = 0x8246;
    private static final int EFPI_GL_TYPE_ERROR = 0x824C;
    private static final int EFPI_GL_MESSAGE_ID = 1005;
    private static final int EFPI_GL_SEVERITY_HIGH = 0x9146;

    @Inject(method = "printDebugLog", at = @At("HEAD"), cancellable = true)
    private static void efpi$suppressKnownComputeDebugNoise(int source, int type, int id,
                                                            int severity, int length,
                                                            long messagePointer, long userParam,
                                                            CallbackInfo ci) {
        // Skip logging only the high-severity API error with message ID 1005.
        if (source == EFPI_GL_SOURCE_API && type == EFPI_GL_TYPE_ERROR &&
                id == EFPI_GL_MESSAGE_ID && severity == EFPI_GL_SEVERITY_HIGH) {
            // Cancelling at the head skips the whole log call for that message and nothing else.
            ci.cancel();
        }
    }
}
