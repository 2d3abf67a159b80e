/*
 * The example start: the attack posture multiplier given on the command line is written into the
 * config folder's server.toml, as a player would edit it; then the stand-in launcher starts the mod
 * as NeoForge would, a player joins the server and a zombie is spawned, and the player hits the
 * zombie with Epic Fight attacks of the given damage and impact until its posture breaks, with the
 * given number of ticks after each hit. It prints the posture after each hit and each tick, then
 * the break and the recovery that follows. The client is connected as the player, and the posture
 * the first hit leaves is also printed as the client's store received it. Last, another zombie attacks
 * and the player parries it with Epic Fight's parrying skill, which costs that zombie posture.
 *
 * Arguments: [config folder] [damage per hit] [impact per hit] [attack posture multiplier] [ticks between hits]
 */
package launch;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import dev.nire9734.epicfightposture.NeoForgePostureServerEvents;
import dev.nire9734.epicfightposture.PostureEngine;
import dev.nire9734.epicfightposture.client.ClientPostureStore;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import yesman.epicfight.api.event.types.entity.TakeDamageEvent;
import yesman.epicfight.skill.SkillContainer;
import yesman.epicfight.skill.guard.ParryingSkill;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;
import yesman.epicfight.world.damagesource.EpicFightDamageSource;

public final class FightExample {
    public static void main(String[] args) throws IOException {
        Path config = Path.of(args.length > 0 ? args[0] : "target/example-config");
        float damage = args.length > 1 ? Float.parseFloat(args[1]) : 3.0F;
        float impact = args.length > 2 ? Float.parseFloat(args[2]) : 6.0F;
        String multiplier = args.length > 3 ? args[3] : "3.0";
        int ticks = args.length > 4 ? Integer.parseInt(args[4]) : 2;
        Files.createDirectories(config.resolve("epicfight_posture_integration"));
        Files.writeString(config.resolve("epicfight_posture_integration/server.toml"),
                "[posture]\nattack_posture_damage_multiplier = " + Double.parseDouble(multiplier) + "\n");
        System.setProperty("fml.configDir", config.toString());

        MinecraftServer server = Launcher.start().server();
        ServerPlayer player = new ServerPlayer(server.overworld(), "Steve");
        Minecraft.getInstance().setConnection(new ClientPacketListener(player), new Player(new Level(true), "Steve"), true);
        server.getPlayerList().placeNewPlayer(player);
        Mob zombie = new Mob(EntityType.ZOMBIE, server.overworld());
        server.overworld().addFreshEntity(zombie);
        System.out.println("config: " + System.getProperty("fml.configDir"));
        System.out.printf("%s hits a zombie (%.0f health) for %.1f damage and %.1f impact, %d ticks apart%n",
                player.getGameProfile().getName(), zombie.getHealth(), damage, impact, ticks);

        for (int hit = 1; hit <= 50 && zombie.isAlive(); hit++) {
            zombie.setHealth(zombie.getHealth() - damage);
            DamageSource source = new EpicFightDamageSource(Holder.direct(new DamageType("player")), player, player, impact);
            NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(zombie, source, damage));
            print("hit " + hit, zombie);
            if (hit == 1) {
                ClientPostureStore.Entry synced = ClientPostureStore.get(zombie.getId(), zombie.getUUID());
                System.out.printf("  the client received posture %.2f / %.2f%n", synced.current, synced.max);
            }
            if (posture(zombie) != null && posture(zombie).broken()) {
                System.out.println("posture broken: the zombie is neutralized");
                break;
            }
            for (int tick = 0; tick < ticks; tick++) {
                server.tickServer();
                print("  tick " + server.getTickCount(), zombie);
            }
        }
        for (int tick = 1; tick <= 140; tick++) {
            server.tickServer();
            if (tick % 20 == 0) print("  tick " + server.getTickCount(), zombie);
        }

        Mob attacker = new Mob(EntityType.ZOMBIE, server.overworld());
        server.overworld().addFreshEntity(attacker);
        ServerPlayerPatch patch = EpicFightCapabilities.getEntityPatch(player, ServerPlayerPatch.class);
        TakeDamageEvent.Income attack = new TakeDamageEvent.Income(patch,
                new DamageSource(Holder.direct(new DamageType("mob")), attacker), 4.0F);
        ParryingSkill parrying = new ParryingSkill();
        parrying.guard(new SkillContainer(parrying), null, patch, attack, 0.0F, 3.0F, true);
        print(player.getGameProfile().getName() + " parries another zombie's attack; that zombie", attacker);
    }

    private static PostureEngine.SyncState posture(LivingEntity mob) {
        return NeoForgePostureServerEvents.stateForSync(mob);
    }

    private static void print(String label, LivingEntity mob) {
        PostureEngine.SyncState state = posture(mob);
        System.out.println(state == null
                ? String.format("%s: health %.1f, posture full", label, mob.getHealth())
                : String.format("%s: health %.1f, posture %.2f / %.2f%s", label, mob.getHealth(),
                        state.current(), state.max(), state.broken() ? " (broken)" : ""));
    }

    private FightExample() {}
}
