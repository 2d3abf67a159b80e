/*
 * Saves the mutable state of a living renderer's model before a source-model hook poses it, and
 * writes that state back when the returned Scope is closed. open picks the renderer's model;
 * openPrepared takes the snapshot first and then runs the preparation. If preparation throws,
 * openPrepared closes the snapshot at once, so a failed hook leaves the model as it was. snapshot
 * builds one restore action per model part, or takes entries from LionfishSourceModelState for the
 * class named by LIONFISH_MODEL_CLASS, and also keeps three model-wide fields that Scope.close
 * replays last. Callers must close each active Scope once rendering with the prepared model is
 * done.
 */
package dev.nire9734.epicfightposture.compat.humanoid.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.ListModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/**
 * Prepares and restores the original renderer's model state around source-model hooks.
 */
public final class SourceModelPreparation {
    private static final String LIONFISH_MODEL_CLASS =
            "com.github.L_Ender.lionfishapi.client.model.tools.AdvancedEntityModel";

    /**
     * Returns Scope.NOOP, whose close does nothing, when the renderer is not a
     * LivingEntityRenderer or has no model; otherwise the model has already been prepared for
     * entity at partialTicks when the live scope comes back.
     */
    public static Scope open(LivingEntity entity, EntityRenderer<LivingEntity> renderer,
                             float partialTicks) {
        if (!(renderer instanceof LivingEntityRenderer<?, ?> livingRenderer)) {
            return Scope.NOOP;
        }

        EntityModel<?> model = livingRenderer.m_7200_();
        if (model == null) {
            return Scope.NOOP;
        }

        return openPrepared(model, () -> prepare(entity, model, partialTicks));
    }

    /**
     * The snapshot is taken before preparation runs, so the scope holds the values from before the
     * hook. If preparation throws, the scope is closed here and the original failure is rethrown
     * with any restore failure attached, so the caller never gets a scope for a half-prepared
     * model.
     */
    static Scope openPrepared(EntityModel<?> model, Runnable preparation) {
        Scope scope = snapshot(model);
        try {
            preparation.run();
            return scope;
        } catch (Throwable failure) {
            try {
                scope.close();
            } catch (Throwable restoreFailure) {
                // Throwable.addSuppressed rejects an exception suppressing itself, which is why
                // the identity check is needed.
                if (restoreFailure != failure) {
                    failure.addSuppressed(restoreFailure);
                }
            }
            throw failure;
        }
    }

    /**
     * Only the first matching branch saves per-part state: a HierarchicalModel gives the tree
     * under its single root, and a ListModel gives each listed root. Any other model keeps only
     * the three model-wide fields, unless its class or a superclass matches LIONFISH_MODEL_CLASS.
     */
    static Scope snapshot(EntityModel<?> model) {
        if (model == null) {
            return Scope.NOOP;
        }

        List<Runnable> saved = new ArrayList<>();
        if (model instanceof HierarchicalModel<?> hierarchical) {
            saveModelParts(List.of(hierarchical.m_142109_()), saved);
        } else if (model instanceof ListModel<?> listed) {
            saveModelParts(listed.m_6195_(), saved);
        } else if (isLionfishModel(model.getClass())) {
            saved.addAll(LionfishSourceModelState.capture(model));
        }
        return new Scope(model, model.f_102609_, model.f_102610_, model.f_102608_, saved);
    }

    /**
     * Compares class names up the superclass chain rather than using instanceof, so the check
     * needs no compiled reference to that type; a class several levels below it still matches.
     */
    private static boolean isLionfishModel(Class<?> type) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            if (LIONFISH_MODEL_CLASS.equals(current.getName())) {
                return true;
            }
        }
        return false;
    }

    private static void saveModelParts(Iterable<ModelPart> roots, List<Runnable> saved) {
        // The identity set gives a part reached from two roots, or listed twice, a single
        // PartState, so restoring never writes the same part twice. Null roots are skipped.
        Set<ModelPart> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        for (ModelPart root : roots) {
            if (root == null) {
                continue;
            }
            root.m_171331_().forEach(part -> {
                if (visited.add(part)) {
                    saved.add(new PartState(part, part.m_171308_(), part.f_104207_,
                            part.f_233556_, part.f_233553_, part.f_233554_, part.f_233555_));
                }
            });
        }
    }

    public static final class Scope implements AutoCloseable {
        /**
         * NOOP has a null model, so active() is false and close returns before touching closed,
         * which lets this one shared instance be reused.
         */
        private static final Scope NOOP = new Scope(null, false, false, 0.0F, List.of());
        private final EntityModel<?> model;
        private final boolean riding;
        private final boolean young;
        private final float attackTime;
        private final List<Runnable> saved;
        private boolean closed;

        private Scope(EntityModel<?> model, boolean riding, boolean young, float attackTime,
                      List<Runnable> saved) {
            this.model = model;
            this.riding = riding;
            this.young = young;
            this.attackTime = attackTime;
            // The list is copied, so later changes to the caller's list cannot alter what close
            // restores.
            this.saved = List.copyOf(saved);
        }

        public boolean active() {
            return model != null;
        }

        @Override
        public void close() {
            if (model == null || closed) {
                return;
            }

            // closed is set before any restoring starts, so a second close after a partial failure
            // returns at once instead of replaying.
            closed = true;
            Throwable failure = null;
            // Every restore action runs even after an earlier one fails; the first failure is kept
            // and later distinct ones are added to it as suppressed.
            for (Runnable state : saved) {
                try {
                    state.run();
                } catch (Throwable restoreFailure) {
                    if (failure == null) {
                        failure = restoreFailure;
                    } else if (restoreFailure != failure) {
                        failure.addSuppressed(restoreFailure);
                    }
                }
            }
            // The three model-wide fields are written back after the part actions, whether or not
            // any of those actions failed.
            model.f_102609_ = riding;
            model.f_102610_ = young;
            model.f_102608_ = attackTime;

            // Errors and unchecked exceptions are rethrown unchanged; only a checked Throwable is
            // wrapped in IllegalStateException, so close needs no throws clause.
            if (failure instanceof Error error) {
                throw error;
            }
            if (failure instanceof RuntimeException exception) {
                throw exception;
            }
            if (failure != null) {
                throw new IllegalStateException("Unable to restore source model state", failure);
            }
        }
    }

    /**
     * Restore action for one part: run applies the saved pose through m_171322_, then writes back
     * the three scale factors and the visible and skipDraw flags captured at snapshot time.
     */
    private static final class PartState implements Runnable {
        private final ModelPart part;
        private final PartPose pose;
        private final boolean visible;
        private final boolean skipDraw;
        private final float scaleX;
        private final float scaleY;
        private final float scaleZ;

        private PartState(ModelPart part, PartPose pose, boolean visible, boolean skipDraw,
                          float scaleX, float scaleY, float scaleZ) {
            this.part = part;
            this.pose = pose;
            this.visible = visible;
            this.skipDraw = skipDraw;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.scaleZ = scaleZ;
        }

        @Override
        public void run() {
            part.m_171322_(pose);
            part.f_233553_ = scaleX;
            part.f_233554_ = scaleY;
            part.f_233555_ = scaleZ;
            part.f_104207_ = visible;
            part.f_233556_ = skipDraw;
        }
    }

    private SourceModelPreparation() {
    }
}
