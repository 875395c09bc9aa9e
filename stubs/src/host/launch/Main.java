/* The launcher of the LanvoZo stand-in host, in the real loader's order: discover the mods of
   <gameDir>/mods (plus the built-ins), refuse incompatible ones, create the one game class loader,
   start Mixin with every mod's mixin configs, run the "preLaunch" entrypoints, then start the client
   through net.minecraft.client.main.Main (whose client calls Hooks.startClient for "main" and "client").

   java -cp "lanvozo-stubs-1.0.0.jar:lib/*" host.launch.Main --gameDir <dir> [--console <file>] [--modmenu]
   -Dfabric.development=true makes it a development environment. */
package host.launch;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.FabricUtil;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import host.launch.mixin.HostMixinService;
import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.fabricmc.loader.impl.discovery.ModCandidateImpl;
import net.fabricmc.loader.impl.discovery.ModDiscoverer;
import net.fabricmc.loader.impl.discovery.ModResolutionException;
import net.fabricmc.loader.impl.discovery.ModResolver;

public final class Main {
    private static final Logger LOGGER = LoggerFactory.getLogger("Host");

    /**
     * The built-in minecraft mod reports this fixed version, whereas the real Fabric Loader reads
     * the game version from the Minecraft jar it launches.
     */
    static final String MINECRAFT_VERSION = "1.21.1";
    static final String LOADER_VERSION = "0.16.14";
    static final String FABRIC_API_VERSION = "0.116.0+1.21.1";
    static final String MOD_MENU_VERSION = "11.0.3";

    private Main() {
    }

    public static void main(String[] args) {
        try {
            launch(args);
        } catch (StartFailure e) {
            System.err.println("The game cannot start: " + e.getMessage());
            if (e.getCause() != null) {
                LOGGER.error("Cause", e.getCause());
            }
            System.exit(1);
        } catch (Throwable t) {
            LOGGER.error("The game crashed", t);
            System.exit(1);
        }
        // The client returned (it quit): end the process like the game does, whatever threads remain.
        System.exit(0);
    }

    private static void launch(String[] args) throws Throwable {
        Path gameDir = null;
        boolean modMenu = false;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--gameDir") && i + 1 < args.length) {
                gameDir = Path.of(args[++i]);
            } else if (args[i].equals("--modmenu")) {
                modMenu = true;
            }
        }
        if (gameDir == null) {
            throw new StartFailure("--gameDir <dir> is missing", null);
        }
        gameDir = gameDir.toAbsolutePath().normalize();
        Files.createDirectories(gameDir.resolve("mods"));
        Files.createDirectories(gameDir.resolve("config"));

        FabricLoaderImpl loader = FabricLoaderImpl.INSTANCE;
        loader.setGameDir(gameDir);
        Path hostJar = hostJar();

        List<ModCandidateImpl> mods;
        try {
            ModDiscoverer discoverer = new ModDiscoverer(hostJar, gameDir.resolve(".fabric").resolve("nested"));
            mods = ModResolver.resolve(discoverer.builtins(builtins(modMenu)), discoverer.discover(gameDir.resolve("mods")),
                    EnvType.CLIENT);
        } catch (ModResolutionException e) {
            throw new StartFailure(e.getMessage(), null);
        }
        LOGGER.info("Loading {} mods: {}", mods.size(), mods.stream()
                .map(m -> m.getId() + " " + m.getVersion().getFriendlyString()).toList());

        GameClassLoader gameLoader = new GameClassLoader(hostJar, Main.class.getClassLoader());
        for (ModCandidateImpl m : mods) {
            if (!m.isBuiltin()) {
                m.getPaths().forEach(gameLoader::addJar);
            }
        }
        new HostLauncher(gameLoader);
        Thread.currentThread().setContextClassLoader(gameLoader);

        try {
            loader.load(mods);
        } catch (IllegalStateException e) {
            throw new StartFailure(e.getMessage(), e);
        }
        startMixin(gameLoader, mods);
        try {
            loader.finishModLoading();
        } catch (IllegalStateException e) {
            throw new StartFailure(e.getMessage(), e);
        }

        loader.invokeEntrypoints("preLaunch", PreLaunchEntrypoint.class, PreLaunchEntrypoint::onPreLaunch);

        Class<?> client = Class.forName("net.minecraft.client.main.Main", true, gameLoader);
        try {
            client.getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private static List<ModDiscoverer.Builtin> builtins(boolean modMenu) {
        List<ModDiscoverer.Builtin> list = new ArrayList<>();
        String java = System.getProperty("java.specification.version");
        list.add(new ModDiscoverer.Builtin("java", "Java " + java, java, "The Java runtime", List.of()));
        list.add(new ModDiscoverer.Builtin("minecraft", "Minecraft", MINECRAFT_VERSION, "The base game",
                List.of("net/minecraft/", "com/mojang/", "host/game/", "assets/minecraft/", "data/minecraft/")));
        list.add(new ModDiscoverer.Builtin("fabricloader", "Fabric Loader", LOADER_VERSION, "The mod loader",
                List.of("net/fabricmc/loader/", "net/fabricmc/api/")));
        // Fabric API and, with --modmenu, Mod Menu are declared as built-in mods whose classes
        // come from the host jar under these prefixes, whereas with the real loader both are
        // ordinary mod jars found in the mods folder.
        list.add(new ModDiscoverer.Builtin("fabric-api", "Fabric API", FABRIC_API_VERSION, "Core API of the Fabric toolchain",
                List.of("net/fabricmc/fabric/", "assets/fabric")));
        if (modMenu) {
            list.add(new ModDiscoverer.Builtin("modmenu", "Mod Menu", MOD_MENU_VERSION, "Lists the mods and their settings",
                    List.of("com/terraformersmc/", "assets/modmenu/")));
        }
        return list;
    }

    /**
     * Starts the served Mixin with the host's service, makes its transformer, initialises MixinExtras,
     * adds the client mixin configs of every mod (tagged with the mod's id), moves to the DEFAULT phase
     * and hands the transformer to the game class loader.
     */
    private static void startMixin(GameClassLoader gameLoader, List<ModCandidateImpl> mods) throws StartFailure {
        HostMixinService.setGame(new HostMixinService.Game() {
            @Override
            public ClassLoader classLoader() {
                return gameLoader;
            }

            @Override
            public byte[] classBytes(String internalName) throws IOException {
                byte[] bytes = gameLoader.classFileBytes(internalName);
                return bytes == null ? null : GameClassLoader.tweak(internalName, bytes);
            }

            @Override
            public boolean isClassLoaded(String name) {
                return gameLoader.isClassLoaded(name);
            }

            @Override
            public void registerInvalidClass(String name) {
                gameLoader.registerInvalidClass(name);
            }
        });
        MixinBootstrap.init();
        if (!(MixinService.getService() instanceof HostMixinService service)) {
            throw new StartFailure("Mixin chose the service " + MixinService.getService().getName()
                    + " instead of the host's (is META-INF/services in the host jar?)", null);
        }
        // MixinExtras registers its extensions with the active transformer, so it is made first.
        IMixinTransformer transformer = service.transformer();
        MixinExtrasBootstrap.init();
        for (ModCandidateImpl mod : mods) {
            Set<String> configs = Set.copyOf(mod.getMetadata().getMixinConfigs(EnvType.CLIENT));
            for (String config : configs) {
                if (gameLoader.getResource(config) == null) {
                    throw new StartFailure("Mixin config " + config + " of mod " + mod.getId() + " is missing", null);
                }
                Mixins.addConfiguration(config);
            }
            for (Config config : Mixins.getConfigs()) {
                if (configs.contains(config.getName()) && !config.getConfig().hasDecoration(FabricUtil.KEY_MOD_ID)) {
                    config.getConfig().decorate(FabricUtil.KEY_MOD_ID, mod.getId());
                    // Every config is marked COMPATIBILITY_LATEST here, whereas the real Fabric
                    // Loader picks the compatibility level from the fabricloader version that the
                    // mod depends on.
                    config.getConfig().decorate(FabricUtil.KEY_COMPATIBILITY, FabricUtil.COMPATIBILITY_LATEST);
                }
            }
        }
        service.startDefaultPhase();
        gameLoader.setMixinTransformer(transformer);
    }

    /** The jar (or class folder) holding the host and the stand-ins. */
    private static Path hostJar() throws StartFailure {
        try {
            return Path.of(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toAbsolutePath().normalize();
        } catch (URISyntaxException | RuntimeException e) {
            throw new StartFailure("Cannot find the host jar: " + e, e);
        }
    }

    /** The start is refused; the message says why. */
    static final class StartFailure extends Exception {
        StartFailure(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
