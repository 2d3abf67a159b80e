/* J14: login and a reload of server.toml bring the server's settings to the client, which fails closed before them; the codec refuses bad lists. */
package dev.nire9734.epicfightposture;

import static dev.nire9734.epicfightposture.Arena.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.nire9734.epicfightposture.neoforge.NeoForgeServerSettings;
import dev.nire9734.epicfightposture.neoforge.network.NeoForgeServerSettingsPayload;
import io.netty.buffer.Unpooled;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import net.minecraft.network.RegistryFriendlyByteBuf;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ServerSettingsSyncTest {
    @AfterEach
    void leave() { disconnect(); }

    @Test
    void clientFollowsLoginAndReloadAndFailsClosedBefore() {
        // Disconnecting first leaves the client with no server settings whatever test ran before.
        disconnect();
        // Before any settings arrive the client fails closed: a zero range multiplier and PvP off.
        assertEquals(0.0, NeoForgeServerSettings.clientExecutionRangeMultiplier());
        assertFalse(NeoForgeServerSettings.clientPvpEnabled());

        connect("Steve");
        // After login the client holds the server's values, 1.0 and PvP on.
        assertEquals(1.0, NeoForgeServerSettings.clientExecutionRangeMultiplier());
        assertTrue(NeoForgeServerSettings.clientPvpEnabled());
        // The changed file reaches the client without a reconnect; the finally puts 1.0 back so
        // later tests start from it.
        editServerConfig("execution_range_multiplier = 1.0", "execution_range_multiplier = 1.5");
        try {
            assertEquals(1.5, NeoForgeServerSettings.clientExecutionRangeMultiplier());
        } finally {
            editServerConfig("execution_range_multiplier = 1.5", "execution_range_multiplier = 1.0");
        }
        assertEquals(1.0, NeoForgeServerSettings.clientExecutionRangeMultiplier());
    }

    @Test
    void codecRefusesOversizedAndMalformedLists() {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        // 2049 distinct names go into the second set of the snapshot; encoding it must throw
        // instead of writing it.
        Set<String> mods = IntStream.range(0, 2049).mapToObj(i -> "mod" + i).collect(Collectors.toSet());
        NeoForgeServerSettingsPayload oversized = new NeoForgeServerSettingsPayload(
                new NeoForgeServerSettings.Snapshot(true, true, true, Set.of(), mods, Set.of(), 1.0, true, false));
        assertThrows(IllegalArgumentException.class, () -> NeoForgeServerSettingsPayload.STREAM_CODEC.encode(buffer, oversized));

        RegistryFriendlyByteBuf bad = new RegistryFriendlyByteBuf(Unpooled.buffer());
        // Written by hand: three booleans, a varint 0 for an empty list, then a varint of -1 as
        // the next list's length, which decoding must refuse with an exception.
        bad.writeBoolean(true).writeBoolean(true).writeBoolean(true).writeVarInt(0).writeVarInt(-1);
        assertThrows(IllegalArgumentException.class, () -> NeoForgeServerSettingsPayload.STREAM_CODEC.decode(bad));
    }
}
