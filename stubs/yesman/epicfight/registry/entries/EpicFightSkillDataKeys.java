/* Stand-in for Epic Fight's skill data keys: the guard penalty. */
package yesman.epicfight.registry.entries;

import yesman.epicfight.skill.SkillDataKey;

public final class EpicFightSkillDataKeys {
    public static final SkillDataKey<Float> PENALTY = new SkillDataKey<>("penalty", 0.0F);

    private EpicFightSkillDataKeys() {}
}
