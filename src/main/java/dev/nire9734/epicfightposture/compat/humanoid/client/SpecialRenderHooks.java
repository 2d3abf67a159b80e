/*
 * Holds two static nesting counters that render code raises and lowers around layer replay and
 * Gecko armor replay, so other hooks can ask whether such a replay is in progress. An end call
 * stops at zero, so an unmatched end cannot drive a counter negative.
 */
package dev.nire9734.epicfightposture.compat.humanoid.client;

public final class SpecialRenderHooks {
    private static int layerReplayDepth;
    private static int geckoArmorDepth;

    static void beginLayerReplay() {
        ++layerReplayDepth;
    }

    static void endLayerReplay() {
        if (layerReplayDepth > 0) {
            --layerReplayDepth;
        }
    }

    public static boolean isLayerReplayActive() {
        return layerReplayDepth != 0;
    }

    static void beginGeckoArmorReplay() {
        ++geckoArmorDepth;
    }

    static void endGeckoArmorReplay() {
        if (geckoArmorDepth > 0) {
            --geckoArmorDepth;
        }
    }

    public static boolean isGeckoArmorReplayActive() {
        return geckoArmorDepth != 0;
    }

    private SpecialRenderHooks() {
    }
}
