package hooklib;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

/** A library that calls every registered hook at the end of each client tick. */
public class HookLib implements ClientModInitializer {
    public interface Hook {
        void onTick();
    }

    private static final List<Hook> HOOKS = new ArrayList<>();

    public static void register(Hook hook) {
        HOOKS.add(hook);
    }

    @Override
    public void onInitializeClient() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> HOOKS.forEach(Hook::onTick));
    }
}
