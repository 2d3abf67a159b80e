/*
 * Snapshots the transform, scale and visibility fields of every part reachable from an
 * AdvancedEntityModel, and returns them as restore actions. capture walks getAllParts and then,
 * depth-first, each advanced part's childModels, visiting each part object once. Each recorded
 * Runnable writes its saved values back onto its own part when run. Running the whole list
 * therefore returns all captured parts to their state at capture time; parts that were not
 * captured are untouched.
 */
package dev.nire9734.epicfightposture.compat.humanoid.client;

import com.github.L_Ender.lionfishapi.client.model.tools.AdvancedEntityModel;
import com.github.L_Ender.lionfishapi.client.model.tools.AdvancedModelBox;
import com.github.L_Ender.lionfishapi.client.model.tools.BasicModelPart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.client.model.EntityModel;

final class LionfishSourceModelState {

    /**
     * The cast throws ClassCastException for any other EntityModel, so callers must pass an
     * AdvancedEntityModel. The list holds one entry per distinct part, in visit order.
     */
    static List<Runnable> capture(final EntityModel<?> source) {
        final AdvancedEntityModel<?> model = (AdvancedEntityModel<?>) source;
        final List<Runnable> states = new ArrayList<>();
        // Identity-based and shared across all top-level parts, so a part listed by getAllParts
        // and also nested as a child is recorded once, and cycles terminate.
        final Set<BasicModelPart> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        for (AdvancedModelBox part : model.getAllParts()) {
            capturePart(part, visited, states);
        }
        return states;
    }

    private static void capturePart(final BasicModelPart part,
                                    final Set<BasicModelPart> visited,
                                    final List<Runnable> states) {
        if (part == null || !visited.add(part)) {
            return;
        }
        // Advanced parts get the wider state and are the only ones whose children are followed;
        // children of a plain BasicModelPart are not visited.
        if (part instanceof AdvancedModelBox advanced) {
            states.add(AdvancedState.capture(advanced));
            if (advanced.childModels != null) {
                for (BasicModelPart child : advanced.childModels) {
                    capturePart(child, visited, states);
                }
            }
            return;
        }
        states.add(BasicState.capture(part));
    }

    private LionfishSourceModelState() {
    }

    /**
     * Copies position, rotation angles, scale and showModel at capture time; run writes all of
     * them back unconditionally.
     */
    private record BasicState(BasicModelPart part, float x, float y, float z, float rx, float ry, float rz,
                              float sx, float sy, float sz, boolean shown) implements Runnable {
        static BasicState capture(final BasicModelPart part) {
            return new BasicState(part, part.rotationPointX, part.rotationPointY, part.rotationPointZ,
                    part.rotateAngleX, part.rotateAngleY, part.rotateAngleZ, part.xScale, part.yScale,
                    part.zScale, part.showModel);
        }

        @Override
        public void run() {
            part.rotationPointX = x;
            part.rotationPointY = y;
            part.rotationPointZ = z;
            part.rotateAngleX = rx;
            part.rotateAngleY = ry;
            part.rotateAngleZ = rz;
            part.xScale = sx;
            part.yScale = sy;
            part.zScale = sz;
            part.showModel = shown;
        }
    }

    /**
     * values packs 24 floats in a fixed order, three each: rotation point, rotation angle, scale,
     * offset, then the default position, rotation, scale and offset. run must read them in exactly
     * that order, or the fields are swapped.
     */
    private static final class AdvancedState implements Runnable {
        private final AdvancedModelBox part;
        private final float[] values;
        private final boolean shown;
        private final boolean hidden;
        private final boolean scaleChildren;

        /**
         * The three flags are read here, so they reflect the part's state at the moment capture is
         * called.
         */
        private AdvancedState(final AdvancedModelBox part, final float[] values) {
            this.part = part;
            this.values = values;
            this.shown = part.showModel;
            this.hidden = part.isHidden();
            this.scaleChildren = part.scaleChildren;
        }

        static AdvancedState capture(final AdvancedModelBox part) {
            return new AdvancedState(part, new float[] {
                    part.rotationPointX, part.rotationPointY, part.rotationPointZ,
                    part.rotateAngleX, part.rotateAngleY, part.rotateAngleZ,
                    part.xScale, part.yScale, part.zScale,
                    part.offsetX, part.offsetY, part.offsetZ,
                    part.defaultPositionX, part.defaultPositionY, part.defaultPositionZ,
                    part.defaultRotationX, part.defaultRotationY, part.defaultRotationZ,
                    part.defaultscaleX, part.defaultscaleY, part.defaultscaleZ,
                    part.defaultOffsetX, part.defaultOffsetY, part.defaultOffsetZ
            });
        }

        @Override
        public void run() {
            // i runs from 0 to 23, so a new field must be added at the same position in both
            // capture and run.
            int i = 0;
            part.rotationPointX = values[i++];
            part.rotationPointY = values[i++];
            part.rotationPointZ = values[i++];
            part.rotateAngleX = values[i++];
            part.rotateAngleY = values[i++];
            part.rotateAngleZ = values[i++];
            part.xScale = values[i++];
            part.yScale = values[i++];
            part.zScale = values[i++];
            part.offsetX = values[i++];
            part.offsetY = values[i++];
            part.offsetZ = values[i++];
            part.defaultPositionX = values[i++];
            part.defaultPositionY = values[i++];
            part.defaultPositionZ = values[i++];
            part.defaultRotationX = values[i++];
            part.defaultRotationY = values[i++];
            part.defaultRotationZ = values[i++];
            part.defaultscaleX = values[i++];
            part.defaultscaleY = values[i++];
            part.defaultscaleZ = values[i++];
            part.defaultOffsetX = values[i++];
            part.defaultOffsetY = values[i++];
            part.defaultOffsetZ = values[i++];
            part.showModel = shown;
            // hidden is written through setIsHidden, matching how it was read through isHidden.
            part.setIsHidden(hidden);
            part.scaleChildren = scaleChildren;
        }
    }
}
