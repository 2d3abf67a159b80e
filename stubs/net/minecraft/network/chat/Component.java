/*
 * Stand-in for Minecraft's Component: a translatable or literal text with arguments and appended
 * siblings; getString renders it with the language file of the mod's assets.
 */
package net.minecraft.network.chat;

public interface Component {
    String getString();

    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(key, null, args); }
    static MutableComponent literal(String text) { return new MutableComponent(null, text); }
    static MutableComponent empty() { return literal(""); }
}
