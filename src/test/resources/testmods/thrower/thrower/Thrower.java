/*
 * Client entrypoint that registers an end-of-tick listener and the client command /thrower arm,
 * which share the armed flag. Running the command sets the flag. From then on, each tick prints a
 * line and throws IllegalStateException, and since nothing clears the flag, every later tick
 * throws again.
 */
package thrower;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

/** A mod whose tick listener throws on every tick once `/thrower arm` was typed. */
public class Thrower implements ClientModInitializer {
    /**
     * Written by the command handler and read by the tick listener; volatile makes the write
     * visible to whichever thread runs the listener.
     */
    static volatile boolean armed;

    @Override
    public void onInitializeClient() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (armed) {
                System.out.println("thrower: throwing");
                throw new IllegalStateException("thrower broke");
            }
        });
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, context) -> dispatcher.register(
                LiteralArgumentBuilder.<FabricClientCommandSource>literal("thrower")
                        .then(LiteralArgumentBuilder.<FabricClientCommandSource>literal("arm")
                                .executes(ctx -> {
                                    armed = true;
                                    return 1;
                                }))));
    }
}
