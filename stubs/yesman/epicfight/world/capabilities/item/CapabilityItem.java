/* Stand-in for Epic Fight's item capability: the weapon's collider. */
package yesman.epicfight.world.capabilities.item;

import yesman.epicfight.api.collider.Collider;

public class CapabilityItem {
    private final Collider weaponCollider;

    public CapabilityItem(Collider weaponCollider) {
        this.weaponCollider = weaponCollider;
    }

    public Collider getWeaponCollider() { return weaponCollider; }
}
