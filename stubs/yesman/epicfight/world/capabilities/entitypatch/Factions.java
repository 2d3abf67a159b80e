/* Stand-in for Epic Fight's built-in factions. */
package yesman.epicfight.world.capabilities.entitypatch;

public enum Factions implements Faction {
    NEUTRAL
}
