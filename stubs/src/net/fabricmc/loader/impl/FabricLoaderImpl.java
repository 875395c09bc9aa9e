/* Stand-in for Fabric Loader's internal FabricLoaderImpl in the LanvoZo stand-in host: the one loader
   state. The fields "mods", "modMap", "entrypointStorage" and "adapterMap" are the live structures
   every FabricLoader call reads; core/live/ModAdder changes them by reflection (holding this object's
   monitor), so a mod added live is seen by every caller. */
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.LanguageAdapter;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.fabricmc.loader.impl.discovery.ModCandidateImpl;
import net.fabricmc.loader.impl.entrypoint.EntrypointStorage;
import net.fabricmc.loader.impl.launch.FabricLauncherBase;
import net.fabricmc.loader.impl.lib.classtweaker.api.ClassTweaker;
import net.fabricmc.loader.impl.lib.classtweaker.api.ClassTweakerReader;
import net.fabricmc.loader.impl.metadata.DependencyOverrides;
import net.fabricmc.loader.impl.metadata.EntrypointMetadata;
import net.fabricmc.loader.impl.metadata.LoaderModMetadata;
import net.fabricmc.loader.impl.util.DefaultLanguageAdapter;

public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    private static final Logger LOGGER = LoggerFactory.getLogger("FabricLoader");

    private final List<ModContainerImpl> mods = new ArrayList<>();
    private final Map<String, ModContainerImpl> modMap = new HashMap<>();
    private final EntrypointStorage entrypointStorage = new EntrypointStorage();
    private final Map<String, LanguageAdapter> adapterMap = new HashMap<>();
    private final ClassTweaker classTweaker = ClassTweaker.newInstance();
    private DependencyOverrides dependencyOverrides;
    private Path gameDir;
    private Path configDir;

    private FabricLoaderImpl() {
    }

    /** Sets the game directory (its config/ is the config directory); called once by the launcher. */
    public synchronized void setGameDir(Path dir) {
        if (gameDir != null) {
            throw new IllegalStateException("game directory already set");
        }
        gameDir = dir.toAbsolutePath().normalize();
        configDir = gameDir.resolve("config");
        dependencyOverrides = new DependencyOverrides(configDir);
    }

    /**
     * Makes the resolved candidates the loaded mods: containers, ids (and provided ids) and access
     * wideners. The game class loader must already hold their jars.
     */
    public void load(List<ModCandidateImpl> candidates) {
        List<ModContainerImpl> containers = new ArrayList<>();
        synchronized (this) {
            for (ModCandidateImpl c : candidates) {
                ModContainerImpl container = new ModContainerImpl(c);
                containers.add(container);
                mods.add(container);
                modMap.put(c.getId(), container);
                for (String provided : c.getProvides()) {
                    modMap.put(provided, container);
                }
            }
        }
        for (ModContainerImpl mod : containers) {
            if (mod.getMetadata().getClassTweaker() != null) {
                readClassTweaker(mod, mod.getMetadata().getClassTweaker());
            }
        }
    }

    /**
     * After Mixin has started: the language adapters (the built-in "default" one and those mods
     * declare, made in the game class loader), then every mod's entrypoints.
     */
    public void finishModLoading() {
        List<ModContainerImpl> containers;
        synchronized (this) {
            containers = List.copyOf(mods);
            adapterMap.put("default", DefaultLanguageAdapter.INSTANCE);
        }
        ClassLoader gameLoader = FabricLauncherBase.getLauncher().getTargetClassLoader();
        for (ModContainerImpl mod : containers) {
            for (Map.Entry<String, String> e : mod.getMetadata().getLanguageAdapterDefinitions().entrySet()) {
                if (adapterMap.containsKey(e.getKey())) {
                    throw new IllegalStateException("Duplicate language adapter '" + e.getKey() + "' from mod "
                            + mod.getMetadata().getId());
                }
                try {
                    Object adapter = Class.forName(e.getValue(), true, gameLoader).getDeclaredConstructor().newInstance();
                    synchronized (this) {
                        adapterMap.put(e.getKey(), (LanguageAdapter) adapter);
                    }
                } catch (ReflectiveOperationException | ClassCastException ex) {
                    throw new IllegalStateException("Could not create language adapter '" + e.getKey() + "' ("
                            + e.getValue() + ") of mod " + mod.getMetadata().getId(), ex);
                }
            }
        }
        for (ModContainerImpl mod : containers) {
            LoaderModMetadata m = mod.getMetadata();
            for (String key : m.getEntrypointKeys()) {
                for (EntrypointMetadata entry : m.getEntrypoints(key)) {
                    try {
                        entrypointStorage.add(mod, key, entry, adapterMap);
                    } catch (Exception ex) {
                        throw new IllegalStateException(ex.getMessage(), ex);
                    }
                }
            }
        }
    }

    private void readClassTweaker(ModContainerImpl mod, String path) {
        Path file = mod.findPath(path).orElseThrow(() -> new IllegalStateException(
                "Mod " + mod.getMetadata().getId() + " names the access widener " + path + ", which is missing"));
        try (InputStream in = Files.newInputStream(file)) {
            ClassTweakerReader.create(classTweaker).read(in.readAllBytes(),
                    FabricLauncherBase.getLauncher().getMappingConfiguration().getRuntimeNamespace());
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Could not read the access widener " + path + " of mod "
                    + mod.getMetadata().getId() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Calls every entrypoint of the key. A failing one is logged with its mod; after all have run the
     * first failure is thrown (with the others suppressed), which fails the start.
     */
    public <T> void invokeEntrypoints(String key, Class<T> type, Consumer<? super T> invoker) {
        RuntimeException error = null;
        for (EntrypointContainer<T> c : getEntrypointContainers(key, type)) {
            String id = c.getProvider().getMetadata().getId();
            try {
                invoker.accept(c.getEntrypoint());
            } catch (Throwable t) {
                LOGGER.error("Mod {} failed in its {} entrypoint {}", id, key, c.getDefinition(), t);
                if (error == null) {
                    error = new RuntimeException("Could not execute entrypoint stage '" + key
                            + "' due to errors, provided by '" + id + "' at '" + c.getDefinition() + "'", t);
                } else {
                    error.addSuppressed(t);
                }
            }
        }
        if (error != null) {
            throw error;
        }
    }

    @Override
    public <T> List<EntrypointContainer<T>> getEntrypointContainers(String key, Class<T> type) {
        return entrypointStorage.getEntrypointContainers(key, type);
    }

    @Override
    public synchronized Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(modMap.get(id));
    }

    @Override
    public synchronized Collection<ModContainer> getAllMods() {
        // A snapshot copy, so a mod added live later is not seen through a collection taken
        // earlier, unlike Fabric Loader, which returns an unmodifiable view of its live mod list.
        return List.copyOf(mods);
    }

    @Override
    public synchronized boolean isModLoaded(String id) {
        return modMap.containsKey(id);
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        return Boolean.getBoolean("fabric.development");
    }

    @Override
    public EnvType getEnvironmentType() {
        // Always CLIENT in this stub, unlike Fabric Loader, which answers with the environment its
        // launcher was started in, so a dedicated server start would still report CLIENT here.
        return EnvType.CLIENT;
    }

    @Override
    public synchronized Path getGameDir() {
        if (gameDir == null) {
            throw new IllegalStateException("the game directory is not set yet");
        }
        return gameDir;
    }

    @Override
    public synchronized Path getConfigDir() {
        if (configDir == null) {
            throw new IllegalStateException("the game directory is not set yet");
        }
        // Returns the path without creating the directory, unlike Fabric Loader, whose
        // getConfigDir creates the config directory when it does not exist yet, so a caller
        // writing straight into it may find it missing here.
        return configDir;
    }

    /** The loader's own access widener state, which the game class loader applies. */
    public ClassTweaker getClassTweaker() {
        return classTweaker;
    }

    public synchronized DependencyOverrides getDependencyOverrides() {
        return dependencyOverrides;
    }
}
