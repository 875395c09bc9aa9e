/*
 * A test mod with both a main and a client entrypoint, each printing one line when it runs.
 */
package dropin;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;

public class DropIn implements ModInitializer, ClientModInitializer {
    @Override
    public void onInitialize() {
        System.out.println("dropin: main entrypoint ran");
    }

    @Override
    public void onInitializeClient() {
        System.out.println("dropin: client entrypoint ran");
    }
}
