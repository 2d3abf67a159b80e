/* Stand-in for Epic Fight's Faction. */
package yesman.epicfight.world.capabilities.entitypatch;

public interface Faction {
}
