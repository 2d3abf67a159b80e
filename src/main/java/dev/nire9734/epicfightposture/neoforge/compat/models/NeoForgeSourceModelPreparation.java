/*
 * Prepares an entity's renderer model for posing and later puts it back exactly as it was. open
 * snapshots part poses, visibility, draw flags and scales, plus the model's riding, young and
 * attackTime fields, into a Scope. It then resets hierarchical parts and applies the pose through
 * SourceModelAnimationPose. The caller must close the returned Scope after using the posed model,
 * which runs the stored restore actions once. A model that is neither a HierarchicalModel nor a
 * subclass of the class named by LIONFISH_MODEL_CLASS gets Scope.NOOP and is never touched.
 */
package dev.nire9734.epicfightposture.neoforge.compat.models;

import dev.nire9734.epicfightposture.compat.humanoid.client.SourceModelAnimationPose;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;

public final class NeoForgeSourceModelPreparation {
    /**
     * Matched by fully qualified name only, so this code needs no compile-time reference to that
     * class.
     */
    private static final String LIONFISH_MODEL_CLASS =
            "com.github.L_Ender.lionfishapi.client.model.tools.AdvancedEntityModel";

    /**
     * Returns NOOP when the renderer is not a LivingEntityRenderer, has no model, or the model
     * type is unsupported, and in those cases nothing is reset or posed. The caller owns the
     * returned Scope and should close it, for example in try-with-resources.
     */
    public static Scope open(final LivingEntity entity, final EntityRenderer<LivingEntity> renderer, final float partialTicks) {
        if (!(renderer instanceof LivingEntityRenderer<?, ?> livingRenderer) || livingRenderer.getModel() == null) return Scope.NOOP;
        EntityModel<?> model = livingRenderer.getModel();
        Scope scope = snapshot(model);
        // An inactive snapshot means close would restore nothing, so the model must not be
        // changed.
        if (!scope.active()) return scope;

        try {
            if (model instanceof HierarchicalModel<?> hierarchical) {
                // Clears any pose left from an earlier frame before the new one is applied.
                // Because the snapshot was taken first, closing the scope also undoes this reset.
                hierarchical.root().getAllParts().forEach(ModelPart::resetPose);
            }
            SourceModelAnimationPose.apply(entity, model, partialTicks);
            return scope;
        } catch (RuntimeException | Error failure) {
            try {
                scope.close();
            } catch (RuntimeException | Error restoreFailure) {
                failure.addSuppressed(restoreFailure);
            }
            throw failure;
        }
    }

    /**
     * Produces one Runnable per saved part so that restoring is a flat loop. For the
     * LIONFISH_MODEL_CLASS kind, capture is handed to a helper that returns its own restore
     * actions.
     */
    private static Scope snapshot(final EntityModel<?> model) {
        List<Runnable> restoreActions = new ArrayList<>();
        if (model instanceof HierarchicalModel<?> hierarchical) {
            hierarchical.root().getAllParts().forEach(part -> restoreActions.add(new PartState(
                    part, part.storePose(), part.visible, part.skipDraw,
                    part.xScale, part.yScale, part.zScale)));
        } else if (isLionfishModel(model.getClass())) {
            List<Runnable> lionfish = captureLionfishState(model);
            // A missing helper, a malformed result or an empty capture all count as unsupported
            // and give NOOP, so open skips posing.
            if (lionfish == null || lionfish.isEmpty()) return Scope.NOOP;
            restoreActions.addAll(lionfish);
        } else {
            return Scope.NOOP;
        }
        // The model-wide flags are captured for every supported model, separately from the
        // per-part actions.
        return new Scope(model, model.riding, model.young, model.attackTime, restoreActions);
    }

    private static boolean isLionfishModel(final Class<?> type) {
        // Walks the superclass chain, so any subclass matches; the loop ends when getSuperclass
        // returns null.
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            if (LIONFISH_MODEL_CLASS.equals(current.getName())) return true;
        }
        return false;
    }

    /**
     * Loads the helper reflectively, so any reflective, linkage or runtime failure returns null
     * instead of breaking rendering. The result is accepted only as a List whose every element is
     * a Runnable, which is what makes the unchecked cast hold.
     */
    @SuppressWarnings("unchecked")
    private static List<Runnable> captureLionfishState(final EntityModel<?> model) {
        try {
            Class<?> helper = Class.forName(
                    "dev.nire9734.epicfightposture.compat.humanoid.client.LionfishSourceModelState");
            Method capture = helper.getDeclaredMethod("capture", EntityModel.class);
            capture.setAccessible(true);
            Object result = capture.invoke(null, model);
            if (!(result instanceof List<?> actions) || actions.stream().anyMatch(action -> !(action instanceof Runnable))) {
                return null;
            }
            return (List<Runnable>) actions;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException optionalIntegrationUnavailable) {
            return null;
        }
    }

    /**
     * Restore action for one part. loadPose puts back the stored PartPose, and the visibility,
     * draw and scale fields saved with it are reassigned directly.
     */
    private record PartState(ModelPart part, PartPose pose, boolean visible, boolean skipDraw,
                             float sx, float sy, float sz) implements Runnable {
        @Override
        public void run() {
            part.loadPose(pose);
            part.visible = visible;
            part.skipDraw = skipDraw;
            part.xScale = sx;
            part.yScale = sy;
            part.zScale = sz;
        }
    }

    /** Restores the saved part states and model flags once when closed. */
    public static final class Scope implements AutoCloseable {
        /**
         * Shared inactive instance: its null model makes active false and close a no-op.
         */
        static final Scope NOOP = new Scope(null, false, false, 0.0F, List.of());

        private final EntityModel<?> model;
        private final boolean riding;
        private final boolean young;
        private final float attackTime;
        /**
         * Copied into an immutable list, so later changes to the caller's list cannot alter what
         * close replays.
         */
        private final List<Runnable> saved;
        /**
         * Guards against a second restore, which would overwrite changes made after the first
         * close.
         */
        private boolean closed;

        private Scope(final EntityModel<?> model, final boolean riding, final boolean young,
                      final float attackTime, final List<Runnable> saved) {
            this.model = model;
            this.riding = riding;
            this.young = young;
            this.attackTime = attackTime;
            this.saved = List.copyOf(saved);
        }

        public boolean active() {
            return this.model != null;
        }

        @Override
        public void close() {
            // Idempotent: a repeated close, or closing NOOP, does nothing.
            if (this.closed || this.model == null) return;
            this.closed = true;
            Throwable failure = null;
            // Every action runs even when earlier ones throw, so one failing part does not leave
            // the others posed. The first failure is kept and later distinct ones are added to it
            // as suppressed.
            for (Runnable action : this.saved) {
                try {
                    action.run();
                } catch (Throwable restoreFailure) {
                    if (failure == null) {
                        failure = restoreFailure;
                    } else if (restoreFailure != failure) {
                        failure.addSuppressed(restoreFailure);
                    }
                }
            }
            // The model flags are restored even when part restoration failed, before the combined
            // failure is thrown.
            this.model.riding = this.riding;
            this.model.young = this.young;
            this.model.attackTime = this.attackTime;
            if (failure != null) {
                throw new IllegalStateException(
                        "Could not restore source model after EFPI layer replay", failure);
            }
        }
    }

    private NeoForgeSourceModelPreparation() {
    }
}
