/*
 * Picks a humanoid rig backend for an entity renderer and forwards render-time hooks to the
 * optional GeckoLib and Lionfish backends, reaching every backend class only through Class.forName
 * and Method handles, so no backend class is linked when this class loads. inspectWithReason asks
 * each backend whose mod is loaded for a rig, rejects the renderer when more than one answers, and
 * tags every failure with a reason token. Each reflective path caches its Method after the first
 * lookup and sets its own unavailable flag when lookup or linking fails, after which that path
 * returns early for the rest of the session. Exceptions thrown inside a backend are logged at
 * debug level and leave the path enabled.
 */
package dev.nire9734.epicfightposture.neoforge.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import dev.nire9734.epicfightposture.compat.humanoid.skeleton.HumanoidSkeletonDescriptor;
import dev.nire9734.epicfightposture.neoforge.compat.NeoForgeLightweightHumanoidPatch;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;

import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.api.model.Armature;

/**
 * Resolves the renderer backends by class name through reflection, so the
 * optional GeckoLib and Lionfish backends are only loaded when those mods are
 * present.
 */
public final class NeoForgeOptionalBackendBridge {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Backend classes are held as plain name strings, so loading this bridge never resolves them.
     */
    private static final String MODELPART = "dev.nire9734.epicfightposture.neoforge.compat.models.NeoForgeModelPartBackend";
    private static final String GECKO = "dev.nire9734.epicfightposture.neoforge.compat.models.NeoForgeGeckoBackend";
    private static final String LIONFISH = "dev.nire9734.epicfightposture.neoforge.compat.models.NeoForgeLionfishBackend";
    /**
     * Lazily filled cache of each backend's static inspect(EntityType, EntityRenderer) method,
     * keyed by the class-name constants above.
     */
    private static final Map<String, Method> METHODS = new HashMap<>();
    /**
     * Cached renderAttachments handle; the flag below switches Gecko attachment replay off for
     * good once reflection fails, since nothing in this class resets it.
     */
    private static Method geckoLayerMethod;
    private static boolean geckoLayerUnavailable;
    private static Method geckoPostRenderMethod;
    private static boolean geckoPostRenderUnavailable;
    private static Method lionfishLayerMethod;
    private static boolean lionfishLayerUnavailable;
    /**
     * Backend class names whose inspect lookup failed with a reflective or linkage error; invoke
     * returns null for them without trying again.
     */
    private static final Set<String> UNAVAILABLE = new HashSet<>();

    /** True when GeckoLib is loaded and the renderer extends its GeoEntityRenderer. */
    public static boolean mightBeGeckoRenderer(EntityRenderer<?> source) {
        // Checking the mod list first skips the hierarchy walk when GeckoLib is absent, and a null
        // renderer counts as not Gecko.
        if (!ModList.get().isLoaded("geckolib") || source == null) {
            return false;
        }
        // Compares class names up the superclass chain instead of using instanceof, so the
        // GeckoLib type never has to be loadable here; a renderer two subclasses below
        // GeoEntityRenderer still matches.
        for (Class<?> current = source.getClass(); current != null; current = current.getSuperclass()) {
            if (current.getName().equals(
                    "software.bernie.geckolib.renderer.GeoEntityRenderer")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Always asks the ModelPart backend, and asks the Gecko and Lionfish backends only when
     * geckolib or lionfishapi is loaded. One answer yields that rig with rejection "none". Two or
     * more, for example a renderer that both the ModelPart and Gecko backends accept, yield null
     * with "ambiguous_backends". With no answer, the reason is "backend_model_not_supported" when
     * the renderer looks like a Gecko or Lionfish model, and "unsupported_model" otherwise.
     */
    public static InspectionOutcome inspectWithReason(
            EntityType<?> type,
            EntityRenderer<?> source
    ) {
        List<NeoForgePreparedRig> candidates = new ArrayList<>(3);
        NeoForgePreparedRig modelPart = invoke(MODELPART, type, source);
        if (modelPart != null) {
            candidates.add(modelPart);
        }
        if (ModList.get().isLoaded("geckolib")) {
            NeoForgePreparedRig geo = invoke(GECKO, type, source);
            if (geo != null) {
                candidates.add(geo);
            }
        }
        if (ModList.get().isLoaded("lionfishapi")) {
            NeoForgePreparedRig lionfish = invoke(LIONFISH, type, source);
            if (lionfish != null) {
                candidates.add(lionfish);
            }
        }
        if (candidates.size() > 1) {
            LOGGER.debug("EFPI rejected ambiguous humanoid renderer for {}: {}", type,
                    candidates.stream().map(NeoForgePreparedRig::backend).toList());
            return new InspectionOutcome(null, "ambiguous_backends");
        }
        // At this point the list holds zero or one rig.
        NeoForgePreparedRig selected = NeoForgeBackendSelection.unique(candidates);
        if (selected != null) {
            return new InspectionOutcome(selected, "none");
        }
        // && binds tighter than ||, so the Lionfish model check also needs lionfishapi loaded,
        // while the Gecko check does its own mod test.
        boolean matchedOptionalModel = mightBeGeckoRenderer(source)
                || ModList.get().isLoaded("lionfishapi") && looksLikeLionfishModel(source);
        return new InspectionOutcome(null, matchedOptionalModel
                ? "backend_model_not_supported" : "unsupported_model");
    }

    /**
     * Result of inspectWithReason; prepared is null whenever rejection is anything other than
     * "none".
     */
    public record InspectionOutcome(NeoForgePreparedRig prepared, String rejection) {}

    /**
     * True only for a LivingEntityRenderer whose model class, or one of its superclasses, carries
     * the Lionfish AdvancedEntityModel name; other renderers and a null model give false.
     */
    private static boolean looksLikeLionfishModel(EntityRenderer<?> source) {
        if (!(source instanceof LivingEntityRenderer<?, ?> living)) {
            return false;
        }
        Object model = living.getModel();
        if (model == null) {
            return false;
        }
        for (Class<?> current = model.getClass(); current != null;
             current = current.getSuperclass()) {
            if (current.getName().equals(
                    "com.github.L_Ender.lionfishapi.client.model.tools.AdvancedEntityModel")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Forwards to the Gecko backend's static renderAttachments with the same arguments in the same
     * order. The parameter list given to getMethod must match that signature exactly, or the
     * lookup fails and disables this path for the session.
     */
    public static void renderGeckoAttachments(
            LivingEntity entity,
            NeoForgeLightweightHumanoidPatch<LivingEntity> patch,
            EntityRenderer<LivingEntity> renderer,
            MultiBufferSource buffers,
            PoseStack stack,
            int light,
            int overlay,
            float partialTicks,
            HumanoidSkeletonDescriptor skeleton
    ) {
        if (geckoLayerUnavailable || !ModList.get().isLoaded("geckolib")) {
            return;
        }
        try {
            Method method = geckoLayerMethod;
            // The lookup runs only on the first successful call; later calls reuse the cached
            // handle.
            if (method == null) {
                method = Class.forName(GECKO).getMethod("renderAttachments",
                        LivingEntity.class,
                        NeoForgeLightweightHumanoidPatch.class,
                        EntityRenderer.class,
                        MultiBufferSource.class,
                        PoseStack.class,
                        int.class,
                        int.class,
                        float.class,
                        HumanoidSkeletonDescriptor.class);
                geckoLayerMethod = method;
            }
            // The receiver is null because the target is static; reflection boxes and unboxes the
            // int and float arguments.
            method.invoke(null, entity, patch, renderer, buffers, stack, light, overlay,
                    partialTicks, skeleton);
        } catch (InvocationTargetException exception) {
            // An exception thrown by the backend itself is logged with its cause and leaves the
            // path enabled for the next entity.
            LOGGER.debug("EFPI Gecko attachment replay skipped {} after model-specific error",
                    entity.getType(), exception.getCause());
        } catch (ReflectiveOperationException | LinkageError exception) {
            // A missing class or method, or a linkage failure, is treated as an incompatible
            // backend, so the path is turned off instead of failing again on every call.
            geckoLayerUnavailable = true;
            LOGGER.warn("EFPI Gecko attachment replay unavailable (API mismatch)", exception);
        }
    }

    /**
     * Applies the optional GeckoLib post-render setup used by capes. The Gecko
     * backend class is only reached through reflection.
     */
    public static void armGeckoPostRenderTorso(
            LivingEntity entity,
            NeoForgeLightweightHumanoidPatch<LivingEntity> patch,
            EntityRenderer<LivingEntity> renderer
    ) {
        // Same cache-then-disable pattern as renderGeckoAttachments, but with its own handle and
        // flag, so a failure in one does not turn off the other.
        if (geckoPostRenderUnavailable || !ModList.get().isLoaded("geckolib")) {
            return;
        }
        try {
            Method method = geckoPostRenderMethod;
            if (method == null) {
                method = Class.forName(GECKO).getMethod("armPostRenderTorso",
                        LivingEntity.class, NeoForgeLightweightHumanoidPatch.class,
                        EntityRenderer.class);
                geckoPostRenderMethod = method;
            }
            method.invoke(null, entity, patch, renderer);
        } catch (InvocationTargetException exception) {
            LOGGER.debug("EFPI Gecko post-render cape skipped {}", entity.getType(),
                    exception.getCause());
        } catch (ReflectiveOperationException | LinkageError exception) {
            geckoPostRenderUnavailable = true;
            LOGGER.warn("EFPI Gecko post-render cape compatibility unavailable", exception);
        }
    }

    /**
     * Replays Lionfish render layers without linking the optional Lionfish
     * backend class directly.
     */
    public static void renderLionfishLayers(
            LivingEntity entity,
            EntityRenderer<LivingEntity> renderer,
            MultiBufferSource buffers,
            PoseStack stack,
            int light,
            float partialTicks,
            Armature armature,
            SkinnedMesh mesh,
            HumanoidSkeletonDescriptor skeleton
    ) {
        // Gated on lionfishapi; otherwise it follows the same lazy lookup and permanent disable as
        // the Gecko paths.
        if (lionfishLayerUnavailable || !ModList.get().isLoaded("lionfishapi")) {
            return;
        }
        try {
            Method method = lionfishLayerMethod;
            if (method == null) {
                method = Class.forName(LIONFISH).getMethod("renderLayers",
                        LivingEntity.class, EntityRenderer.class, MultiBufferSource.class,
                        PoseStack.class, int.class, float.class, Armature.class,
                        SkinnedMesh.class, HumanoidSkeletonDescriptor.class);
                lionfishLayerMethod = method;
            }
            method.invoke(null, entity, renderer, buffers, stack, light, partialTicks, armature,
                    mesh, skeleton);
        } catch (InvocationTargetException exception) {
            LOGGER.debug("EFPI Lionfish layer replay skipped {} after model-specific error",
                    entity.getType(), exception.getCause());
        } catch (ReflectiveOperationException | LinkageError exception) {
            lionfishLayerUnavailable = true;
            LOGGER.warn("EFPI Lionfish layer replay unavailable (API mismatch)", exception);
        }
    }

    /**
     * Clears the optional backends' caches on renderer reload, reaching the
     * backend classes only when their mods are loaded.
     */
    public static void onRendererReload() {
        // Each cache clear is tried on its own and failures are only logged at debug level, so a
        // broken Gecko backend does not stop the Lionfish clear. Nothing here is cached or
        // flagged, so the lookup repeats on every reload.
        if (ModList.get().isLoaded("geckolib")) {
            try {
                Class.forName(GECKO).getMethod("clearArmorCaches").invoke(null);
            } catch (ReflectiveOperationException | LinkageError exception) {
                LOGGER.debug("EFPI Gecko armor caches could not be cleared", exception);
            }
        }
        if (!ModList.get().isLoaded("lionfishapi")) {
            return;
        }
        try {
            Class.forName(LIONFISH).getMethod("clearLayerCaches").invoke(null);
        } catch (ReflectiveOperationException | LinkageError exception) {
            LOGGER.debug("EFPI Lionfish render-layer caches could not be cleared", exception);
        }
    }

    /**
     * Shared reflective caller for the backends' inspect methods. It returns null when the backend
     * is already disabled, when the backend throws, or when the result is not a
     * NeoForgePreparedRig, which includes null. A reflective or linkage failure also adds the
     * backend to UNAVAILABLE.
     */
    private static NeoForgePreparedRig invoke(
            String backend,
            EntityType<?> type,
            EntityRenderer<?> source
    ) {
        if (UNAVAILABLE.contains(backend)) {
            return null;
        }
        try {
            Method method = METHODS.get(backend);
            if (method == null) {
                method = Class.forName(backend).getMethod("inspect", EntityType.class,
                        EntityRenderer.class);
                METHODS.put(backend, method);
            }
            Object result = method.invoke(null, type, source);
            return result instanceof NeoForgePreparedRig prepared ? prepared : null;
        } catch (InvocationTargetException exception) {
            LOGGER.debug("EFPI backend {} skipped {} after model-specific failure",
                    backend, type, exception.getCause());
            return null;
        } catch (ReflectiveOperationException | LinkageError exception) {
            UNAVAILABLE.add(backend);
            LOGGER.warn("EFPI optional renderer backend {} disabled (API mismatch)",
                    backend, exception);
            return null;
        }
    }

    private NeoForgeOptionalBackendBridge() {}
}
