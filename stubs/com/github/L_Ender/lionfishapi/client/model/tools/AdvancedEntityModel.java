/* Stand-in for Lionfish's AdvancedEntityModel: a model of AdvancedModelBoxes, every box listed by getAllParts and the parentless ones drawn. */
package com.github.L_Ender.lionfishapi.client.model.tools;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;

public abstract class AdvancedEntityModel<T extends Entity> extends BasicEntityModel<T> {
    public abstract Iterable<AdvancedModelBox> getAllParts();

    @Override
    public Iterable<BasicModelPart> parts() {
        List<BasicModelPart> roots = new ArrayList<>();
        for (AdvancedModelBox box : getAllParts()) {
            if (box.getParent() == null) roots.add(box);
        }
        return roots;
    }
}
