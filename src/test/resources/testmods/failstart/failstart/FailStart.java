/*
 * A test mod whose main entrypoint always throws an IllegalStateException.
 */
package failstart;

import net.fabricmc.api.ModInitializer;

public class FailStart implements ModInitializer {
    @Override
    public void onInitialize() {
        throw new IllegalStateException("failstart breaks on purpose");
    }
}
