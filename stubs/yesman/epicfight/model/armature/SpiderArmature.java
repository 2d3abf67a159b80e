/* Stand-in for Epic Fight's spider armature. */
package yesman.epicfight.model.armature;

import yesman.epicfight.api.model.Armature;

public class SpiderArmature extends Armature {
    public SpiderArmature(String[] names, int[] parents) {
        super(names, parents);
    }
}
