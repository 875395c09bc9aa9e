/*
 * Pre-launch entrypoint whose only effect is printing one line, showing the loader ran it before
 * launch.
 */
package needsrestart;

import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

public class Early implements PreLaunchEntrypoint {
    @Override
    public void onPreLaunch() {
        System.out.println("needsrestart: preLaunch ran");
    }
}
