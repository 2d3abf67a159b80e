/* Stand-in for Epic Fight's SkillDataKey: a named value a skill keeps. */
package yesman.epicfight.skill;

public record SkillDataKey<T>(String name, T defaultValue) {
}
