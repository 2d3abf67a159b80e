package dev.nire9734.epicfightposture.compat.humanoid;

import java.util.UUID;
import java.util.function.BiPredicate;

import net.minecraft.world.entity.LivingEntity;

/**
 * Forge-free check for client-side humanoid render overrides, backed by an
 * installable resolver that answers false until one is installed.
 */
public final class HumanoidRenderState {
    /**
     * Defaults to false so the check never overrides before a client resolver is installed.
     */
    private static volatile BiPredicate<Integer, UUID> clientResolver = (id, uuid) -> false;

    public static boolean shouldOverride(LivingEntity entity) {
        // Null entities and server-side entities never override, whatever the resolver answers.
        return entity != null
                && entity.m_9236_().m_5776_()
                && clientResolver.test(entity.m_19879_(), entity.m_20148_());
    }

    public static void installClientResolver(BiPredicate<Integer, UUID> resolver) {
        // Installing null restores the always-false default.
        clientResolver = resolver == null ? (id, uuid) -> false : resolver;
    }

    private HumanoidRenderState() {
    }
}
