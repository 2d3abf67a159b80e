/*
 * Rotation arithmetic for posing GeckoLib bones from Epic Fight joint rotations.
 */
package dev.nire9734.epicfightposture.compat.humanoid.client;

import org.joml.Quaternionf;

public final class GeckoAttachmentMath {

    /**
     * Returns {rotX, rotY, rotZ} in radians for the ZYX Euler order, using the standard
     * quaternion-to-angle formulas.
     */
    public static float[] quaternionToZyxEuler(Quaternionf source) {
        // Normalising a copy keeps the caller's quaternion unchanged and lets scaled input give
        // sines within range.
        Quaternionf q = new Quaternionf(source).normalize();
        float x = q.x;
        float y = q.y;
        float z = q.z;
        float w = q.w;

        float sinXCosY = 2.0F * (w * x + y * z);
        float cosXCosY = 1.0F - 2.0F * (x * x + y * y);
        float rotX = (float) Math.atan2(sinXCosY, cosXCosY);

        float sinY = 2.0F * (w * y - z * x);
        // Rounding can push sinY past ±1, where Math.asin returns NaN, so such values pin the
        // angle to ±π/2: 1.0000001 gives π/2.
        float rotY = Math.abs(sinY) >= 1.0F
                ? (float) Math.copySign(Math.PI / 2.0D, sinY)
                : (float) Math.asin(sinY);

        float sinZCosY = 2.0F * (w * z + x * y);
        float cosZCosY = 1.0F - 2.0F * (y * y + z * z);
        float rotZ = (float) Math.atan2(sinZCosY, cosZCosY);

        return new float[] {rotX, rotY, rotZ};
    }

    private GeckoAttachmentMath() {
    }
}
