/*
 * The ModelPart attachments a rig draws beside its body mesh: one skinned mesh per attachment
 * node, found by the child-name path from the model's root.
 */
package dev.nire9734.epicfightposture.compat.humanoid.client;

import java.util.List;

import yesman.epicfight.api.client.model.SkinnedMesh;

public record ModelPartAttachmentPlan(List<Entry> entries) {
    public ModelPartAttachmentPlan {
        entries = List.copyOf(entries);
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    /** The path of child names from the root to the attachment's part, and the mesh drawn for it. */
    public record Entry(List<String> path, SkinnedMesh mesh) {
        public Entry {
            path = List.copyOf(path);
        }
    }
}
