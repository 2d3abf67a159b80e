/* J15: logging in to a server of another version gives one yellow chat line once a player exists; equal or blank versions give none. */
package dev.nire9734.epicfightposture;

import static dev.nire9734.epicfightposture.Arena.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.nire9734.epicfightposture.neoforge.network.NeoForgeServerVersionPayload;
import java.util.List;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class VersionNoticeTest {
    /**
     * The chat list is read once per test instance; each test compares its size before and after.
     */
    private final List<Component> chat = Minecraft.getInstance().gui.getChat().getMessages();

    @AfterEach
    void leave() { disconnect(); }

    /**
     * Posting one post-tick event on the NeoForge bus stands for one client tick.
     */
    private static void tick() { NeoForge.EVENT_BUS.post(new ClientTickEvent.Post()); }

    @Test
    void otherVersionGivesOneYellowLineOnceAPlayerExists() {
        int before = chat.size();
        // While connecting, the mod list reports 0.9.0 for this mod's id, so the server announces
        // 0.9.0; the finally adds the game's real container back, so the local version read later
        // differs from it.
        ModList.get().add(new ModContainer("epicfight_posture_integration", "0.9.0", BusBuilder.builder().build()));
        try {
            connect("Steve");
        } finally {
            ModList.get().add(game().container());
        }
        Player local = Minecraft.getInstance().player;
        // With no local player for one tick the notice must wait; once the player is back, two
        // ticks must still give exactly one line, so it is shown only once.
        Minecraft.getInstance().player = null;
        tick();
        assertEquals(before, chat.size(), "no player yet");
        Minecraft.getInstance().player = local;
        tick();
        tick();
        assertEquals(before + 1, chat.size());
        MutableComponent line = (MutableComponent) chat.get(before);
        assertEquals(ChatFormatting.YELLOW, line.getStyle());
        assertEquals("The server runs Epic Fight Posture Integration 0.9.0, but you have "
                + NeoForgeServerVersionPayload.localModVersion() + ".", line.getString());
    }

    @Test
    void equalOrBlankVersionsGiveNone() {
        int before = chat.size();
        ServerPlayer player = connect("Steve");
        tick();
        // A version of one blank space, sent after login, must add no line.
        PacketDistributor.sendToPlayer(player, new NeoForgeServerVersionPayload(" "));
        tick();
        assertEquals(before, chat.size());
    }
}
