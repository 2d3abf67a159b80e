/* Stand-in for Epic Fight's biped armature. */
package yesman.epicfight.model.armature;

import yesman.epicfight.api.model.Armature;

public class HumanoidArmature extends Armature {
    public HumanoidArmature(String[] names, int[] parents) {
        super(names, parents);
    }
}
