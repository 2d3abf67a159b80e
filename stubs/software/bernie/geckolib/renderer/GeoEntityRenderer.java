/* Stand-in for GeckoLib's GeoEntityRenderer: an entity renderer drawn from a GeoModel, with its render layers. */
package software.bernie.geckolib.renderer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * With no render override, none of the model is drawn and animatable stays null; GeckoLib's
 * renderer sets animatable and draws the model.
 */
public class GeoEntityRenderer<T extends Entity & GeoAnimatable> extends EntityRenderer<T> implements GeoRenderer<T> {
    protected final GeoModel<T> model;
    private final List<GeoRenderLayer<T>> renderLayers = new ArrayList<>();
    protected T animatable;

    public GeoEntityRenderer(EntityRendererProvider.Context context, GeoModel<T> model) {
        super(context);
        this.model = model;
    }

    public GeoEntityRenderer<T> addRenderLayer(GeoRenderLayer<T> layer) {
        renderLayers.add(layer);
        return this;
    }

    @Override public GeoModel<T> getGeoModel() { return model; }
    @Override public T getAnimatable() { return animatable; }
    @Override public List<GeoRenderLayer<T>> getRenderLayers() { return renderLayers; }
    @Override public ResourceLocation getTextureLocation(T animatable) { return model.getTextureResource(animatable); }
}
