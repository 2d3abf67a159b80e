/* Stand-in for Epic Fight's impact guard. */
package yesman.epicfight.skill.guard;

public class ImpactGuardSkill extends GuardSkill {
}
