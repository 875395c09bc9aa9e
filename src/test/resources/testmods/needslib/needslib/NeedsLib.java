/*
 * Main entrypoint whose only effect is printing one line when the loader runs it.
 */
package needslib;

import net.fabricmc.api.ModInitializer;

public class NeedsLib implements ModInitializer {
    @Override
    public void onInitialize() {
        System.out.println("needslib: main entrypoint ran");
    }
}
