/*
 * Computes four textured quads, centred on the origin, for a health bar above a posture bar, with
 * the health background one unit wide. Both percentages are clamped to 0..1. Each fill quad
 * narrows its on-screen width and its texture span by the same percentage. When broken, the
 * posture fill is drawn at full width from a different texture row.
 */
package dev.nire9734.epicfightposture.client;

/**
 * Geometry and texture coordinates for the health and posture overlay quads.
 */
public final class PostureHudGeometry {
    public record Quad(float left, float top, float right, float bottom,
                       int u1, int v1, int u2, int v2) {
    }

    public record Layout(Quad healthBackground, Quad healthFill,
                         Quad postureBackground, Quad postureFill) {
    }

    public static Layout layout(float healthPercent, float posturePercent, boolean broken) {
        float hp = clamp(healthPercent);
        float pp = clamp(posturePercent);
        float scale = 1.0F;

        int textureLeft = 3, textureRight = 83, textureWidth = textureRight - textureLeft;
        int healthLeft = 6, healthRight = 80, healthWidth = healthRight - healthLeft;
        // Keeps the texture's 20-pixel height to 80-pixel width ratio: 20 / 80 = 0.25 units.
        float healthHeight = scale * 20.0F / textureWidth;
        float healthX = -scale / 2.0F;
        float fillWidth = scale * healthWidth / textureWidth * hp;
        // The fill starts 3 texture pixels inside the background edge: -0.5 + 3 / 80 = -0.4625.
        float fillX = healthX + scale * (healthLeft - textureLeft) / textureWidth;
        Quad background = new Quad(healthX, -healthHeight / 2.0F,
                healthX + scale, healthHeight / 2.0F,
                textureLeft, 0, textureRight, 20);
        Quad health = new Quad(fillX, -healthHeight / 2.0F,
                fillX + fillWidth, healthHeight / 2.0F,
                healthLeft, 21, (int) (healthLeft + healthWidth * hp), 41);

        int postureBgLeft = 6, postureBgRight = 80;
        int postureBgWidth = postureBgRight - postureBgLeft;
        int postureFillLeft = 9, postureFillRight = 77;
        int postureFillWidth = postureFillRight - postureFillLeft;
        // 74 / 80 = 0.925 units wide, narrower than the health background; the height then works
        // out to 0.925 * 20 / 74 = 0.25, matching the health bar.
        float postureWidth = scale * postureBgWidth / textureWidth;
        float postureHeight = postureWidth * 20.0F / postureBgWidth;
        float postureX = -postureWidth / 2.0F;
        float postureFillX = postureX + postureWidth * (postureFillLeft - postureBgLeft) / postureBgWidth;
        // A broken posture ignores pp and always shows the whole fill.
        float postureFillScaledWidth = postureWidth * postureFillWidth / postureBgWidth
                * (broken ? 1.0F : pp);
        Quad postureBackground = new Quad(postureX, -postureHeight / 2.0F,
                postureX + postureWidth, postureHeight / 2.0F,
                postureBgLeft, 42, postureBgRight, 62);
        Quad postureFill = new Quad(postureFillX, -postureHeight / 2.0F,
                postureFillX + postureFillScaledWidth, postureHeight / 2.0F,
                postureFillLeft, broken ? 84 : 63,
                broken ? postureFillRight : (int) (postureFillLeft + postureFillWidth * pp),
                broken ? 104 : 83);

        return new Layout(background, health, postureBackground, postureFill);
    }

    /**
     * Values outside 0..1 are pinned, so 1.2 draws a full bar and -0.3 an empty one.
     */
    private static float clamp(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    private PostureHudGeometry() {
    }
}
