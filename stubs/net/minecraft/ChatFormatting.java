/* Stand-in for Minecraft's ChatFormatting: the colours the mod uses. */
package net.minecraft;

public enum ChatFormatting {
    YELLOW
}
