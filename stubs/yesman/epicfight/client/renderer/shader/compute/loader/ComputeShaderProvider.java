/* Stand-in for Epic Fight's compute shader support check: the stand-in renderer has no GPU, so the system property epicfight.computeShader stands for the graphics card. */
package yesman.epicfight.client.renderer.shader.compute.loader;

public final class ComputeShaderProvider {
    private static final boolean SUPPORTED = Boolean.getBoolean("epicfight.computeShader");

    public static boolean supportComputeShader() { return SUPPORTED; }

    private ComputeShaderProvider() {}
}
