/* Stand-in for Epic Fight's SkillContainer: a player's slot holding one skill and its data. */
package yesman.epicfight.skill;

public class SkillContainer {
    private final Skill skill;
    private final SkillDataManager dataManager = new SkillDataManager();

    public SkillContainer(Skill skill) {
        this.skill = skill;
    }

    public Skill getSkill() { return skill; }
    public SkillDataManager getDataManager() { return dataManager; }
}
