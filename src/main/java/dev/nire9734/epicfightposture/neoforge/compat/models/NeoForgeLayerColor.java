/*
 * Unpacks an ARGB int into 0–1 floats, e.g. 0x80FF0000 gives red 1.0, green 0, blue 0 and alpha
 * 128/255 ≈ 0.502.
 */
package dev.nire9734.epicfightposture.neoforge.compat.models;

public record NeoForgeLayerColor(float red, float green, float blue, float alpha) {
    public static NeoForgeLayerColor fromArgb(int packed) {
        return new NeoForgeLayerColor(
                ((packed >>> 16) & 255) / 255.0F,
                ((packed >>> 8) & 255) / 255.0F,
                (packed & 255) / 255.0F,
                ((packed >>> 24) & 255) / 255.0F);
    }
}
