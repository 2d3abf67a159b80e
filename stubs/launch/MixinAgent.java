/*
 * The stand-in launcher's Java agent: applies this mod's mixins as NeoForge's launcher would. It
 * reads the mixin config that META-INF/neoforge.mods.toml names, starts the served Mixin library
 * on the physical side that FMLEnvironment names, moves it to its default phase, creates the
 * transformer, starts MixinExtras, and transforms the stand-in packages as they load. A class that
 * fails to transform is recorded, and Launcher.start refuses to start after an audit finds one.
 */
package launch;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class MixinAgent {
    /** The packages of the stand-ins, which are the mixins' targets. */
    private static final List<String> TARGET_PACKAGES = List.of("net/minecraft/", "com/mojang/", "yesman/",
            "net/shelmarow/", "software/bernie/", "com/github/", "io/redspace/");
    static final List<Throwable> FAILURES = new CopyOnWriteArrayList<>();
    private static volatile boolean installed;

    public static void premain(String arguments, Instrumentation instrumentation) throws Exception {
        MixinBootstrap.init();
        try (InputStreamReader reader = new InputStreamReader(
                MixinAgent.class.getClassLoader().getResourceAsStream("META-INF/neoforge.mods.toml"), StandardCharsets.UTF_8)) {
            for (Config mixins : new TomlParser().parse(reader).<List<Config>>get("mixins")) {
                Mixins.addConfiguration(mixins.get("config"));
            }
        }
        MixinEnvironment.getDefaultEnvironment().setSide(
                FMLEnvironment.dist == Dist.CLIENT ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER);
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = MixinService.transformerFactory.createTransformer();
        MixinExtrasBootstrap.init();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (name == null || redefined != null || TARGET_PACKAGES.stream().noneMatch(name::startsWith)) return null;
                try {
                    String dotted = name.replace('/', '.');
                    return transformer.transformClassBytes(dotted, dotted, bytes);
                } catch (Throwable failure) {
                    FAILURES.add(failure);
                    failure.printStackTrace();
                    return null;
                }
            }
        });
        installed = true;
    }

    /** Loads every mixin target, so a missing target member fails now rather than on first use. */
    static void audit() {
        if (!installed) throw new IllegalStateException("Start the JVM with -javaagent: the launcher's agent applies the mixins");
        MixinEnvironment.getCurrentEnvironment().audit();
        if (!FAILURES.isEmpty()) throw new IllegalStateException("A mixin could not be applied", FAILURES.get(0));
    }

    private MixinAgent() {}
}
