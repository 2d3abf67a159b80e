/*
 * Holds the skinned mesh prepared for one entity type, the id of the backend that prepared it, and
 * an optional skeleton descriptor. The compact constructor rejects null for every component except
 * the skeleton, where a null Optional becomes an empty one.
 */
package dev.nire9734.epicfightposture.compat.humanoid.client;

import dev.nire9734.epicfightposture.compat.humanoid.skeleton.HumanoidSkeletonDescriptor;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.client.model.SkinnedMesh;

/**
 * Prepared client model for an entity type: its mesh and optional skeleton descriptor.
 */
public record PreparedHumanoidModel(
        String backendId,
        EntityType<?> entityType,
        ResourceLocation entityId,
        AssetAccessor<SkinnedMesh> mesh,
        Optional<HumanoidSkeletonDescriptor> skeleton) {

    public PreparedHumanoidModel {
        backendId = Objects.requireNonNull(backendId, "backendId");
        entityType = Objects.requireNonNull(entityType, "entityType");
        entityId = Objects.requireNonNull(entityId, "entityId");
        mesh = Objects.requireNonNull(mesh, "mesh");
        skeleton = skeleton == null ? Optional.empty() : skeleton;
    }
}
