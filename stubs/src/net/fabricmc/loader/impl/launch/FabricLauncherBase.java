/* Stand-in for Fabric Loader's internal FabricLauncherBase in the LanvoZo stand-in host: holds the one
   running launcher (host.launch.HostLauncher). */
package net.fabricmc.loader.impl.launch;

public abstract class FabricLauncherBase implements FabricLauncher {
    private static volatile FabricLauncher launcher;

    protected FabricLauncherBase() {
        setLauncher(this);
    }

    public static FabricLauncher getLauncher() {
        FabricLauncher l = launcher;
        if (l == null) {
            throw new IllegalStateException("the game launcher is not running");
        }
        return l;
    }

    private static synchronized void setLauncher(FabricLauncher l) {
        if (launcher != null && launcher != l) {
            throw new IllegalStateException("a launcher is already running");
        }
        launcher = l;
    }
}
