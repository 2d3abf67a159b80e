/*
 * Immutable result of a backend inspection: the skinned mesh accessor, the humanoid skeleton, the
 * backend name and an optional ModelPart attachment plan. The compact constructor throws
 * NullPointerException for a null mesh, skeleton or backend, while attachments may be null, and
 * the three-argument constructor passes exactly that.
 */
package dev.nire9734.epicfightposture.neoforge.client;

import dev.nire9734.epicfightposture.compat.humanoid.client.ModelPartAttachmentPlan;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.HumanoidSkeletonDescriptor;

import java.util.Objects;

import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.client.model.SkinnedMesh;

public record NeoForgePreparedRig(
        AssetAccessor<SkinnedMesh> mesh,
        HumanoidSkeletonDescriptor skeleton,
        String backend,
        ModelPartAttachmentPlan attachments
) {
    public NeoForgePreparedRig(
            AssetAccessor<SkinnedMesh> mesh,
            HumanoidSkeletonDescriptor skeleton,
            String backend
    ) {
        this(mesh, skeleton, backend, null);
    }

    public NeoForgePreparedRig {
        Objects.requireNonNull(mesh);
        Objects.requireNonNull(skeleton);
        Objects.requireNonNull(backend);
    }
}
