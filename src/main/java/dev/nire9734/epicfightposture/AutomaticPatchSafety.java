/*
 * Decides whether a patch may be attached to an entity. It first asks whether an entity class
 * overrides its base's multipart methods, then combines that answer with a living-entity flag and
 * a runtime multipart check. Any null input, refusal or thrown error ends in "do not attach".
 */
package dev.nire9734.epicfightposture;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Decides whether posture may be attached automatically to a custom entity. Only
 * living entities qualify, and those that declare their own multipart contract
 * are refused.
 */
public final class AutomaticPatchSafety {
    /**
     * Returns true, meaning refuse, when either class is null or the entity class is not a subtype
     * of the base. Otherwise it compares which class declares the public no-argument
     * isMultipartEntity and getParts methods.
     */
    public static boolean hasCustomMultipartContract(Class<?> entityClass, Class<?> baseEntityClass) {
        if (entityClass == null || baseEntityClass == null || !baseEntityClass.isAssignableFrom(entityClass)) {
            return true;
        }
        try {
            // Looked up reflectively: a public override of either method counts as a contract.
            return overridesMethod(entityClass, baseEntityClass, "isMultipartEntity")
                || overridesMethod(entityClass, baseEntityClass, "getParts");
        } catch (RuntimeException | LinkageError failure) {
            // Fail closed.
            return true;
        }
    }

    private static boolean overridesMethod(Class<?> entityClass, Class<?> baseClass, String name) {
        Class<?> baseOwner = ownerOfPublicMethod(baseClass, name);
        Class<?> entityOwner = ownerOfPublicMethod(entityClass, name);
        // Compares declaring classes by identity. If the entity class redeclares the base's public
        // method, the owners differ and an override is reported. If neither class has the method,
        // both owners are null and nothing is reported.
        return entityOwner != baseOwner;
    }

    private static Class<?> ownerOfPublicMethod(Class<?> type, String name) {
        try {
            // getMethod sees only public methods, inherited ones included, so a protected or
            // private redeclaration changes nothing here.
            Method method = type.getMethod(name);
            return method.getDeclaringClass();
        } catch (NoSuchMethodException absent) {
            return null;
        }
    }

    public static boolean canAttach(boolean isLivingEntity, boolean hasMultipartContract,
                                    BooleanSupplier multipartCheck) {
        // Refuses a non-living entity, a known multipart contract or a missing check. The runtime
        // check is called only once these pass, and a true result or any error from it also
        // refuses.
        if (!isLivingEntity || hasMultipartContract || multipartCheck == null) {
            return false;
        }
        try {
            return !multipartCheck.getAsBoolean();
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    public static <T> Supplier<T> guardedSupplier(boolean isLivingEntity, boolean hasMultipartContract,
                                                  BooleanSupplier multipartCheck,
                                                  Supplier<T> patchFactory) {
        // A refused or absent factory is replaced by a supplier that always yields null, so
        // callers can invoke the result without a null check.
        return canAttach(isLivingEntity, hasMultipartContract, multipartCheck) && patchFactory != null
            ? patchFactory : () -> null;
    }

    private AutomaticPatchSafety() {
    }
}
