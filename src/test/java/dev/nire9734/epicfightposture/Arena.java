/*
 * Test helper: the mod started once per test run by the stand-in launcher, with a fresh config
 * folder, and the moves of a fight as the game makes them: players joining, mobs spawning, hits
 * posted as NeoForge's damage event, server ticks and edits of server.toml followed by a reload;
 * and the one client joining the server as a player and leaving it.
 */
package dev.nire9734.epicfightposture;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import launch.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import yesman.epicfight.world.damagesource.EpicFightDamageSource;

public final class Arena {
    static {
        try (Stream<Path> old = Files.exists(FMLPaths.CONFIGDIR.get()) ? Files.walk(FMLPaths.CONFIGDIR.get()) : Stream.empty()) {
            old.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public static Launcher.Game game() { return Launcher.start(); }

    public static MinecraftServer server() { return game().server(); }

    private static int players;

    /** A player joining the server, each 20 blocks from the one before. */
    public static ServerPlayer player(String name) {
        ServerPlayer player = new ServerPlayer(server().overworld(), name);
        player.setPos(0, 0, 20 * players++);
        server().getPlayerList().placeNewPlayer(player);
        return player;
    }

    /** The client connects as a new player, who then joins the server. */
    public static ServerPlayer connect(String name) {
        ServerPlayer player = new ServerPlayer(server().overworld(), name);
        Minecraft.getInstance().setConnection(new ClientPacketListener(player), new Player(new Level(true), name), false);
        server().getPlayerList().placeNewPlayer(player);
        return player;
    }

    public static void disconnect() {
        Minecraft.getInstance().setConnection(null, null, false);
    }

    public static Mob spawn(EntityType<Mob> type) {
        Mob mob = new Mob(type, server().overworld());
        server().overworld().addFreshEntity(mob);
        return mob;
    }

    /** An Epic Fight attack: the target loses the damage, then NeoForge posts the damage event. */
    public static void hit(Entity attacker, LivingEntity target, float damage, float impact) {
        target.setHealth(target.getHealth() - damage);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(target,
                new EpicFightDamageSource(Holder.direct(new DamageType("player")), attacker, attacker, impact), damage));
    }

    /** The player hits the mob until its posture breaks, with server.toml's attack multiplier raised to 5 meanwhile. */
    public static void breakPosture(ServerPlayer player, LivingEntity mob) {
        editServerConfig("attack_posture_damage_multiplier = 1.0", "attack_posture_damage_multiplier = 5.0");
        try {
            for (int i = 0; i < 4 && (posture(mob) == null || !posture(mob).broken()); i++) hit(player, mob, 3, 6);
        } finally {
            editServerConfig("attack_posture_damage_multiplier = 5.0", "attack_posture_damage_multiplier = 1.0");
        }
    }

    public static PostureEngine.SyncState posture(LivingEntity mob) {
        return NeoForgePostureServerEvents.stateForSync(mob);
    }

    public static void ticks(int count) {
        for (int i = 0; i < count; i++) server().tickServer();
    }

    /** Replaces text in server.toml, as a player editing the file, and lets FML's watcher reload it. */
    public static void editServerConfig(String from, String to) {
        Path file = FMLPaths.CONFIGDIR.get().resolve("epicfight_posture_integration/server.toml");
        try {
            String text = Files.readString(file);
            if (!text.contains(from)) throw new IllegalArgumentException(from + " is not in " + file);
            Files.writeString(file, text.replace(from, to));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        game().container().getConfigs().stream().filter(config -> config.getType() == ModConfig.Type.COMMON)
                .forEach(ModConfig::reload);
    }

    private Arena() {}
}
