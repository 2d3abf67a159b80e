/*
 * Gives server-side custom humanoid mob patches a neutralize stun animation when their datapack
 * provider has none but does define a short or long stun animation. installIfNeeded reads the
 * provider through a reflected private field and puts the common biped neutralized animation into
 * the provider's stun map. It then reads the patch's neutralize animation back to confirm the
 * getter now returns it. Failures are warned at most once per entity type id, and success is
 * logged at debug once per id. Both sets are concurrent, so calls from several threads can share
 * them.
 */
package dev.nire9734.epicfightposture;

import com.mojang.logging.LogUtils;

import dev.nire9734.epicfightposture.neoforge.NeoForgeServerSettings;
import dev.nire9734.epicfightposture.neoforge.compat.NeoForgeAutoCompatibility;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.data.reloader.MobPatchReloadListener;
import yesman.epicfight.gameasset.Animations;
import yesman.epicfight.model.armature.HumanoidArmature;
import yesman.epicfight.world.capabilities.entitypatch.CustomHumanoidMobPatch;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.damagesource.StunType;

public final class NeoForgeMissingHumanoidNeutralize {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Entity type ids already logged as installed. Set.add returns false for a repeat, which keeps
     * the debug line to one per id.
     */
    private static final Set<ResourceLocation> LOGGED_SUCCESS = ConcurrentHashMap.newKeySet();
    private static final Set<ResourceLocation> LOGGED_FAILURE = ConcurrentHashMap.newKeySet();
    /**
     * Resolved once when the class loads. If it is null, installIfNeeded returns at once for every
     * patch.
     */
    private static final Field PROVIDER_FIELD = findProviderField();

    private static Field findProviderField() {
        try {
            // setAccessible is needed to read the field from outside its declaring class. Any
            // reflection or runtime failure is warned once, and the feature stays off.
            var field = CustomHumanoidMobPatch.class.getDeclaredField("provider");
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            LOGGER.warn("EFPI NeoForge custom humanoid neutralize fallback unavailable: provider field inaccessible", exception);
            return null;
        }
    }

    public static void installIfNeeded(LivingEntityPatch<?> patch) {
        // Only custom humanoid patches carry the provider that this code writes to.
        if (!(patch instanceof CustomHumanoidMobPatch<?>) || PROVIDER_FIELD == null) return;
        var entity = patch.getOriginal();
        // Client worlds are skipped, so only the server side changes the provider map.
        if (entity == null || entity.level().isClientSide()) return;
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        // Unregistered types and types whose posture the server settings block are left alone. The
        // isOwnedByEfpi result is passed so the settings can weigh it.
        if (id == null || NeoForgeServerSettings.localSnapshot().blocksPosture(
                id, NeoForgeAutoCompatibility.isOwnedByEfpi(entity.getType()))) return;
        try {
            if (!(patch.getArmature() instanceof HumanoidArmature)) return;
            AssetAccessor<? extends StaticAnimation> current = patch.getHitAnimation(StunType.NEUTRALIZE);
            // A patch that already resolves a usable neutralize animation needs nothing.
            if (available(current)) return;
            // At least one short or long stun animation is required, so a mob with no hit
            // animations at all is not given a neutralize.
            if (!available(patch.getHitAnimation(StunType.SHORT)) && !available(patch.getHitAnimation(StunType.LONG))) return;
            AnimationManager.AnimationAccessor<? extends StaticAnimation> fallback = Animations.BIPED_COMMON_NEUTRALIZED;
            if (!available(fallback)) { warnOnce(id, "canonical biped neutralize animation is unavailable", null); return; }
            Object data = PROVIDER_FIELD.get(patch);
            if (!(data instanceof MobPatchReloadListener.CustomHumanoidMobPatchProvider provider)) {
                warnOnce(id, "unexpected custom humanoid provider type", null); return;
            }
            Map<StunType, AnimationManager.AnimationAccessor<? extends StaticAnimation>> animations = provider.getStunAnimations();
            if (animations == null) { warnOnce(id, "missing datapack stun animation map", null); return; }
            // An existing usable entry in the map is never overwritten.
            if (available(animations.get(StunType.NEUTRALIZE))) return;
            // Mutates the datapack provider map; the patch getter is called below to confirm it reads from it.
            animations.put(StunType.NEUTRALIZE, fallback);
            // This is a reference comparison: it succeeds only if the getter now returns this very
            // accessor, which shows the getter reads the map just changed.
            if (patch.getHitAnimation(StunType.NEUTRALIZE) == fallback) {
                if (LOGGED_SUCCESS.add(id)) LOGGER.debug("EFPI NeoForge installed missing humanoid NEUTRALIZE for {}", id);
            } else {
                warnOnce(id, "provider update did not become authoritative", null);
            }
        } catch (ReflectiveOperationException | RuntimeException exception) {
            warnOnce(id, "failed to install custom humanoid neutralize", exception);
        }
    }

    /**
     * A null accessor and an empty accessor both count as no animation.
     */
    private static boolean available(AssetAccessor<? extends StaticAnimation> accessor) {
        return accessor != null && !accessor.isEmpty();
    }

    /**
     * One set serves all failure reasons, so only the first failure for an id is ever logged,
     * whatever its reason.
     */
    private static void warnOnce(ResourceLocation id, String reason, Throwable cause) {
        if (!LOGGED_FAILURE.add(id)) return;
        if (cause == null) LOGGER.warn("EFPI NeoForge neutralize fallback skipped {}: {}", id, reason);
        else LOGGER.warn("EFPI NeoForge neutralize fallback skipped {}: {}", id, reason, cause);
    }

    private NeoForgeMissingHumanoidNeutralize() {
    }
}
