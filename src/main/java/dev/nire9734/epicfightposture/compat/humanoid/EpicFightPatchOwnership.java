/*
 * Decides whether an entity type already has an Epic Fight patch by reading two static maps on
 * EntityPatchProvider through reflection. The fields are resolved lazily once, with a lock-free
 * fast path and double-checked locking. Any failure, including a null type, unresolvable fields, a
 * non-Map value or a read error, answers true. At most one warning is ever logged.
 */
package dev.nire9734.epicfightposture.compat.humanoid;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.util.Map;

import net.minecraft.world.entity.EntityType;

import org.slf4j.Logger;

import yesman.epicfight.world.capabilities.provider.EntityPatchProvider;

final class EpicFightPatchOwnership {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * The cached reflective handles are volatile so the values published inside the lock are
     * visible to the lock-free path.
     */
    private static volatile Field capabilitiesField;
    private static volatile Field customCapabilitiesField;
    /**
     * lookupAttempted is set once and never cleared. Once lookupFailed is set, every later query
     * answers true without reading.
     */
    private static volatile boolean lookupAttempted;
    private static volatile boolean lookupFailed;
    private static volatile boolean failureLogged;

    static boolean hasCustomPatch(EntityType<?> entityType) {
        // Fails closed: any lookup problem is treated as an existing patch.
        return hasRegisteredPatch(entityType);
    }

    static boolean hasRegisteredPatch(EntityType<?> entityType) {
        if (entityType == null) {
            return true;
        }
        if (!resolveFields()) {
            return true;
        }
        try {
            // CAPABILITIES is checked first, and CUSTOM_CAPABILITIES is read only if the type is
            // absent there.
            return contains(capabilitiesField, "CAPABILITIES", entityType)
                    || contains(customCapabilitiesField, "CUSTOM_CAPABILITIES", entityType);
        } catch (Throwable throwable) {
            // Setting lookupFailed here makes resolveFields return false from now on, so a single
            // read error disables inspection permanently.
            lookupFailed = true;
            warnFailure("could not read Epic Fight provider maps", throwable);
            return true;
        }
    }

    private static boolean contains(
            Field field,
            String fieldName,
            EntityType<?> entityType)
            throws IllegalAccessException {
        Object value = field.get(null);
        if (!(value instanceof Map<?, ?> map)) {
            lookupFailed = true;
            warnFailure(fieldName + " is not a Map", null);
            return true;
        }
        // Lookup is by EntityType instance, so it relies on the maps being keyed by the same
        // registered objects.
        return map.containsKey(entityType);
    }

    private static boolean resolveFields() {
        // The fast path skips the lock once resolution has been attempted.
        if (lookupAttempted) {
            return !lookupFailed;
        }
        synchronized (EpicFightPatchOwnership.class) {
            // The flag is re-checked under the lock so that only one thread performs the
            // resolution.
            if (lookupAttempted) {
                return !lookupFailed;
            }
            try {
                Field ordinary = EntityPatchProvider.class.getDeclaredField("CAPABILITIES");
                ordinary.setAccessible(true);
                Field custom = EntityPatchProvider.class.getDeclaredField("CUSTOM_CAPABILITIES");
                custom.setAccessible(true);
                // Both handles are published only after both fields resolve.
                capabilitiesField = ordinary;
                customCapabilitiesField = custom;
            } catch (Throwable throwable) {
                lookupFailed = true;
                warnFailure("could not resolve CAPABILITIES/CUSTOM_CAPABILITIES", throwable);
            } finally {
                // The finally block marks the lookup as attempted even on failure, so resolution
                // is never retried.
                lookupAttempted = true;
            }
            return !lookupFailed;
        }
    }

    private static void warnFailure(String detail, Throwable throwable) {
        synchronized (EpicFightPatchOwnership.class) {
            // Only the first failure is logged. The flag is flipped under the lock, and the
            // logging happens outside it.
            if (failureLogged) {
                return;
            }
            failureLogged = true;
        }
        // When throwable is null, only the detail message is logged and there is no stack trace.
        if (throwable == null) {
            LOGGER.warn(
                    "EFPI cannot safely inspect Epic Fight patch ownership ({}); automatic compatibility will fail closed",
                    detail);
        } else {
            LOGGER.warn(
                    "EFPI cannot safely inspect Epic Fight patch ownership ({}); automatic compatibility will fail closed",
                    detail,
                    throwable);
        }
    }

    private EpicFightPatchOwnership() {
    }
}
