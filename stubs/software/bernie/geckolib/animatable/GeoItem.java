/* Stand-in for GeckoLib's GeoItem: an item GeckoLib animates, such as a piece of Gecko armour. */
package software.bernie.geckolib.animatable;

public interface GeoItem extends GeoAnimatable {}
