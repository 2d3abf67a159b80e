/*
 * Builds the chat text for a renderer-discovery notice. Each detail becomes a translated entry
 * carrying its count, the entries are joined by a separator, and the result is placed inside the
 * headline translation.
 */
package dev.nire9734.epicfightposture.compat.humanoid;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Minecraft-facing operator-notice text for the renderer-discovery policy.
 */
public final class OperatorNoticeText {
    public static Component of(RendererDiscoveryShared.OperatorNotice notice) {
        MutableComponent details = Component.empty();
        boolean first = true;
        for (RendererDiscoveryShared.NoticeDetail detail : notice.details()) {
            // The separator goes only between details, never before the first.
            if (!first) {
                details.append(Component.translatable(RendererDiscoveryShared.SEPARATOR_KEY));
            }
            details.append(Component.translatable(
                    detail.translationKey(), detail.count()));
            first = false;
        }
        MutableComponent message = Component.translatable(
                notice.headlineKey(), details);
        // Notices that report problems are shown in yellow, like the failure message.
        return notice.problems() ? message.withStyle(ChatFormatting.YELLOW) : message;
    }

    /** The message sent when renderer discovery failed. */
    public static Component failure() {
        return Component.translatable(RendererDiscoveryShared.FAILED_KEY)
                .withStyle(ChatFormatting.YELLOW);
    }

    private OperatorNoticeText() {}
}
