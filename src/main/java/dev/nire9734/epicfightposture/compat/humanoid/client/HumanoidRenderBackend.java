package dev.nire9734.epicfightposture.compat.humanoid.client;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.EntityType;

import yesman.epicfight.api.client.forgeevent.PatchedRenderersEvent;

/**
 * One family of rendered humanoid models. The registry collects the inspections of all backends
 * and only registers renderers for targets prepared by exactly one backend.
 */
public interface HumanoidRenderBackend {
    String id();

    Inspection inspect(EntityType<?> entityType, EntityRenderer<?> renderer);

    void addPatchedRenderer(PatchedRenderersEvent.Add event, PreparedHumanoidModel prepared);

    /**
     * Three states: unmatched, matched but rejected with no preparation, and matched with a
     * prepared model.
     */
    record Inspection(boolean matched, PreparedHumanoidModel prepared) {
        public static Inspection unmatched() {
            return new Inspection(false, null);
        }

        // Matched by this backend, but not preparable.
        public static Inspection rejected() {
            return new Inspection(true, null);
        }

        /**
         * A supported inspection must carry a model; null is refused so it cannot look like a
         * rejection.
         */
        public static Inspection supported(final PreparedHumanoidModel prepared) {
            if (prepared == null) {
                throw new IllegalArgumentException("prepared model cannot be null");
            }
            return new Inspection(true, prepared);
        }
    }
}
