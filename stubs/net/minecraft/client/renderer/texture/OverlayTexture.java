/* Stand-in for Minecraft's OverlayTexture: the packed overlay coordinates, red while hurt. */
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    public static final int NO_OVERLAY = pack(0, 10);

    public static int pack(int u, int v) { return u | v << 16; }
    public static int v(boolean hurt) { return hurt ? 3 : 10; }

    private OverlayTexture() {}
}
