/* Stand-in for FML's FMLEnvironment: the physical side, a setting of the stand-in (system property fml.dist, CLIENT by default). */
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    public static Dist dist = Dist.valueOf(System.getProperty("fml.dist", "CLIENT"));

    private FMLEnvironment() {}
}
