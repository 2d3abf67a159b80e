/* Stand-in for Minecraft's MutableComponent: a text that can be appended to and coloured. */
package net.minecraft.network.chat;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private static Map<String, String> language;
    private final String key;
    private final String text;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private ChatFormatting style;

    MutableComponent(String key, String text, Object... args) {
        this.key = key;
        this.text = text;
        this.args = args;
    }

    public ChatFormatting getStyle() { return style; }

    public MutableComponent append(Component sibling) { siblings.add(sibling); return this; }
    /**
     * The latest formatting replaces the earlier one, unlike Minecraft, which adds each formatting
     * to the style, so bold and then red gives both.
     */
    public MutableComponent withStyle(ChatFormatting formatting) { style = formatting; return this; }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder();
        if (key == null) {
            out.append(text);
        } else {
            Object[] rendered = new Object[args.length];
            for (int i = 0; i < args.length; i++) rendered[i] = args[i] instanceof Component c ? c.getString() : args[i];
            // The pattern comes from the mod's English file alone and is filled with
            // String.format. Minecraft instead uses the chosen language from all loaded resources
            // and reads only %s and %n$s placeholders.
            String pattern = language().get(key);
            out.append(pattern == null ? key : String.format(pattern, rendered));
        }
        siblings.forEach(sibling -> out.append(sibling.getString()));
        return out.toString();
    }

    @SuppressWarnings("unchecked")
    private static synchronized Map<String, String> language() {
        if (language == null) {
            language = new HashMap<>();
            try (InputStream in = MutableComponent.class.getResourceAsStream("/assets/epicfight_posture_integration/lang/en_us.json")) {
                if (in != null) language.putAll(new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Map.class));
            } catch (Exception ignored) {
                // Keys render as themselves.
            }
        }
        return language;
    }
}
