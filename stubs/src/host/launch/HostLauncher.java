/* The launcher of the LanvoZo stand-in host as Fabric Loader's FabricLauncherBase.getLauncher() returns
   it: the class path and the loaded classes are those of the one game class loader. */
package host.launch;

import java.nio.file.Path;

import net.fabricmc.loader.impl.launch.FabricLauncherBase;
import net.fabricmc.loader.impl.launch.MappingConfiguration;

final class HostLauncher extends FabricLauncherBase {
    private final GameClassLoader loader;
    private final MappingConfiguration mappings = new MappingConfiguration();

    HostLauncher(GameClassLoader loader) {
        this.loader = loader;
    }

    @Override
    public void addToClassPath(Path path, String... allowedPrefixes) {
        loader.addJar(path);
    }

    @Override
    public boolean isClassLoaded(String name) {
        return loader.isClassLoaded(name);
    }

    @Override
    public MappingConfiguration getMappingConfiguration() {
        return mappings;
    }

    @Override
    public ClassLoader getTargetClassLoader() {
        return loader;
    }
}
