/* Stand-in for GeckoLib's GeoAnimatable: the mark of an object GeckoLib animates and draws. */
package software.bernie.geckolib.animatable;

public interface GeoAnimatable {}
