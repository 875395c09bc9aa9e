/* Stand-in for Fabric API's ClientCommandRegistrationCallback in the LanvoZo stand-in host. */
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

/** Fired once, when the client command dispatcher is first needed, so mods add their commands. */
@FunctionalInterface
public interface ClientCommandRegistrationCallback {
    Event<ClientCommandRegistrationCallback> EVENT = EventFactory.createArrayBacked(ClientCommandRegistrationCallback.class,
            callbacks -> (dispatcher, registryAccess) -> {
                for (ClientCommandRegistrationCallback callback : callbacks) {
                    callback.register(dispatcher, registryAccess);
                }
            });

    /**
     * @param registryAccess the game's registry access; the stand-in game has none and passes null
     */
    void register(CommandDispatcher<FabricClientCommandSource> dispatcher, Object registryAccess);
}
