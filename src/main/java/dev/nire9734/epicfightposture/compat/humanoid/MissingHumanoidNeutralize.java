/*
 * Ensures a custom humanoid mob patch has a NEUTRALIZE hit animation by writing Epic Fight's biped
 * neutralize animation into the stun animation map of the patch's provider, reached through
 * reflection. installIfNeeded runs its checks in a fixed order: patch type and field availability,
 * entity and side, entity id, the fallback policy, whether the fallback animation is available,
 * provider type, and any existing map entry. Only after all of these pass does it write to the
 * map. Results are logged at most once per entity id through two concurrent sets, one for success
 * and one for rejection.
 */
package dev.nire9734.epicfightposture.compat.humanoid;

import com.mojang.logging.LogUtils;

import dev.nire9734.epicfightposture.PostureServerConfig;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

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

/**
 * Gives custom humanoid patches a neutralize animation when their provider
 * map has none, falling back to Epic Fight's canonical biped neutralize
 * animation. An existing neutralize entry is never replaced.
 */
public final class MissingHumanoidNeutralize {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Concurrent key sets let add() serve as a single check-and-mark step, so the first caller for
     * an id logs and later callers stay quiet.
     */
    private static final Set<ResourceLocation> LOGGED_SUCCESS = ConcurrentHashMap.newKeySet();
    /**
     * One entry per id, whatever the reason, so after the first rejection every later reason for
     * that id goes unlogged.
     */
    private static final Set<ResourceLocation> LOGGED_FAILURE = ConcurrentHashMap.newKeySet();
    /**
     * Resolved once when the class loads; a null here turns installIfNeeded into an immediate
     * no-op for the rest of the run.
     */
    private static final Field PROVIDER_FIELD = findProviderField();

    private static Field findProviderField() {
        try {
            Field field = CustomHumanoidMobPatch.class.getDeclaredField("provider");
            // setAccessible lets the later PROVIDER_FIELD.get read the field whatever its access
            // modifier.
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException | RuntimeException ex) {
            LOGGER.error("EFPI generic humanoid fallback cannot access Epic Fight custom patch provider", ex);
            return null;
        }
    }

    /**
     * Install a neutralize fallback on the server side only, for patches
     * with a humanoid armature that the fallback policy accepts.
     */
    public static void installIfNeeded(LivingEntityPatch<?> patch) {
        if (!(patch instanceof CustomHumanoidMobPatch) || PROVIDER_FIELD == null) {
            return;
        }

        LivingEntity entity = patch.getOriginal();
        if (entity == null || entity.m_9236_().m_5776_()) {
            return;
        }

        // The registry id is the key for the blacklist lookup and for both once-only log sets.
        ResourceLocation id = EntityType.m_20613_(entity.m_6095_());
        if (id == null) {
            return;
        }

        try {
            // The policy decides from four facts: a humanoid armature, a neutralize animation that
            // already resolves, a short or long stun animation that resolves, and the blacklist.
            boolean candidate = HumanoidNeutralizeFallbackPolicy.shouldInstall(
                patch.getArmature() instanceof HumanoidArmature,
                isPresent(patch.getHitAnimation(StunType.NEUTRALIZE)),
                isPresent(patch.getHitAnimation(StunType.SHORT))
                    || isPresent(patch.getHitAnimation(StunType.LONG)),
                PostureServerConfig.isBlacklisted(id)
            );
            if (!candidate) {
                return;
            }

            AnimationManager.AnimationAccessor<? extends StaticAnimation> fallback =
                Animations.BIPED_COMMON_NEUTRALIZED;
            // If the canonical animation itself is empty, the map is left alone rather than filled
            // with an unusable entry.
            if (!isPresent(fallback)) {
                warnOnce(id, "canonical BIPED_COMMON_NEUTRALIZED animation is unavailable", null);
                return;
            }

            // May throw IllegalAccessException, which the catch below turns into a one-time
            // warning.
            Object rawProvider = PROVIDER_FIELD.get(patch);
            if (!(rawProvider instanceof MobPatchReloadListener.CustomHumanoidMobPatchProvider provider)) {
                warnOnce(id, "unexpected CustomHumanoidMobPatch provider type", null);
                return;
            }

            // The map is changed in place, so this only works if the provider hands back the live
            // map the patch reads from; the effectiveness check below confirms that.
            Map<StunType, AnimationManager.AnimationAccessor<? extends StaticAnimation>> animations =
                provider.getStunAnimations();
            if (animations == null) {
                warnOnce(id, "null stun animation map in custom patch provider", null);
                return;
            }

            AnimationManager.AnimationAccessor<? extends StaticAnimation> existing =
                animations.get(StunType.NEUTRALIZE);
            // An existing entry is never replaced, even when getHitAnimation did not resolve it.
            if (isPresent(existing)) {
                return;
            }

            animations.put(StunType.NEUTRALIZE, fallback);
            // Reference comparison: the write counts as effective only if the patch now returns
            // this exact accessor instance.
            boolean effective = patch.getHitAnimation(StunType.NEUTRALIZE) == fallback;
            if (effective && LOGGED_SUCCESS.add(id)) {
                LOGGER.debug(
                    "EFPI generic humanoid neutralize fallback ACTIVE: entity={}, patch={}, "
                        + "animation={}, providerPatched=true",
                    id,
                    patch.getClass().getName(),
                    fallback.registryName()
                );
            } else if (!effective) {
                warnOnce(id, "provider map updated but getHitAnimation did not return the fallback", null);
            }
        } catch (ReflectiveOperationException | RuntimeException ex) {
            // The put may already have happened when a later call throws, so this warning does not
            // prove the map is unchanged.
            warnOnce(id, "cannot safely update custom humanoid stun animation map", ex);
        }
    }

    private static boolean isPresent(AssetAccessor<? extends StaticAnimation> accessor) {
        // Both null and empty accessors count as absent.
        return accessor != null && !accessor.isEmpty();
    }

    private static void warnOnce(ResourceLocation id, String reason, Throwable cause) {
        if (!LOGGED_FAILURE.add(id)) {
            return;
        }
        if (cause == null) {
            LOGGER.warn(
                "EFPI generic humanoid neutralize fallback REJECTED: entity={}, reason={}",
                id,
                reason
            );
        } else {
            LOGGER.warn(
                "EFPI generic humanoid neutralize fallback REJECTED: entity={}, reason={}",
                id,
                reason,
                cause
            );
        }
    }

    private MissingHumanoidNeutralize() {}
}
