/* Stand-in for Epic Fight's SkillDataManager: a skill container's values; setDataSync also sends it to the client in Epic Fight. */
package yesman.epicfight.skill;

import java.util.HashMap;
import java.util.Map;

public class SkillDataManager {
    private final Map<SkillDataKey<?>, Object> values = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T getDataValue(SkillDataKey<T> key) { return (T) values.getOrDefault(key, key.defaultValue()); }

    public <T> void setDataSync(SkillDataKey<T> key, T value) { values.put(key, value); }
}
