/*
 * The stand-in launcher: does NeoForge's part of starting this mod in one process, and no more.
 * MixinAgent has applied the mixins when the JVM started; the launcher audits them first. It reads
 * META-INF/neoforge.mods.toml, makes the mod bus and ModContainer, constructs the @Mod class,
 * registers the @EventBusSubscriber classes of the physical side on the game or mod bus, loads the
 * configs the mod registered, starts the Epic Fight stand-in, posts the payload registration and, on
 * a physical client, the client setup, and starts a server with ServerStartedEvent. Once per process: later calls return the same game.
 */
package launch;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import yesman.epicfight.main.EpicFightMod;

public final class Launcher {
    /** The started game: the mod's bus and container, and the running server. */
    public record Game(IEventBus modBus, ModContainer container, Object mod, MinecraftServer server) {
        public void stopServer() {
            NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
            ServerLifecycleHooks.setCurrentServer(null);
        }
    }

    private static Game game;

    /** Starts the mod on the physical side that FMLEnvironment.dist names. */
    public static synchronized Game start() {
        if (game != null) return game;
        MixinAgent.audit();
        try {
            URL toml = Launcher.class.getClassLoader().getResource("META-INF/neoforge.mods.toml");
            Config mods;
            try (InputStreamReader reader = new InputStreamReader(toml.openStream(), StandardCharsets.UTF_8)) {
                mods = new TomlParser().parse(reader);
            }
            Config info = ((List<Config>) mods.get("mods")).get(0);
            String modId = info.get("modId");
            IEventBus modBus = BusBuilder.builder().build();
            ModContainer container = new ModContainer(modId, info.get("version"), modBus);
            for (String host : List.of("minecraft", "neoforge", "epicfight", "combat_evolution")) {
                ModList.get().add(new ModContainer(host, "1.0.0", BusBuilder.builder().build()));
            }
            ModList.get().add(container);

            Path root = Path.of(toml.toURI()).getParent().getParent();
            List<Class<?>> classes = classesUnder(root);
            Object mod = null;
            for (Class<?> type : classes) {
                if (type.isAnnotationPresent(Mod.class) && modId.equals(type.getAnnotation(Mod.class).value())) {
                    mod = type.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
                }
            }
            if (mod == null) throw new IllegalStateException("No @Mod(\"" + modId + "\") class beside " + toml);
            for (Class<?> type : classes) {
                EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
                if (subscriber != null && Arrays.asList(subscriber.value()).contains(FMLEnvironment.dist)) {
                    (subscriber.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(type);
                }
            }
            container.getConfigs().forEach(ModConfig::load);
            EpicFightMod.start(modBus);
            modBus.post(new RegisterPayloadHandlersEvent());
            if (FMLEnvironment.dist == Dist.CLIENT) modBus.post(new FMLClientSetupEvent());

            MinecraftServer server = new MinecraftServer(FMLEnvironment.dist == Dist.DEDICATED_SERVER);
            ServerLifecycleHooks.setCurrentServer(server);
            NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
            game = new Game(modBus, container, mod, server);
            return game;
        } catch (IOException | URISyntaxException | ReflectiveOperationException exception) {
            throw new IllegalStateException("The stand-in launcher could not start the mod", exception);
        }
    }

    /** The stand-ins share the mod's output folder; their packages are not the mod's and are not scanned. */
    private static final List<String> HOST_PACKAGES = List.of("launch.", "net.minecraft.", "net.neoforged.", "com.mojang.",
            "yesman.", "net.shelmarow.", "software.bernie.", "com.github.", "io.redspace.");

    private static List<Class<?>> classesUnder(Path root) throws IOException, ClassNotFoundException {
        List<Class<?>> classes = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(path -> path.toString().endsWith(".class")).sorted().toList()) {
                String name = root.relativize(file).toString().replace(java.io.File.separatorChar, '.');
                if (HOST_PACKAGES.stream().anyMatch(name::startsWith)) continue;
                classes.add(Class.forName(name.substring(0, name.length() - ".class".length()), false, Launcher.class.getClassLoader()));
            }
        }
        return classes;
    }

    private Launcher() {}
}
