/*
 * Client entrypoint that counts end-of-tick events, printing every tenth, prints "ping" each time
 * method_1436 on its registered binding returns true, and starts a daemon thread that sleeps until
 * interrupted.
 */
package ticker;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_304;

public class Ticker implements ClientModInitializer {
    private int ticks;

    @Override
    public void onInitializeClient() {
        class_304 ping = KeyBindingHelper.registerKeyBinding(new class_304("key.ticker.ping", 74, "key.category.ticker"));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Pre-increment makes the first print come at tick 10, then 20, 30 and so on.
            if (++ticks % 10 == 0) System.out.println("ticker: tick " + ticks);
            while (ping.method_1436()) System.out.println("ticker: ping");
        });
        Thread worker = new Thread(() -> {
            System.out.println("ticker: worker started");
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                System.out.println("ticker: worker stopped");
            }
        }, "Ticker-Worker");
        // As a daemon, this forever-sleeping thread does not keep the JVM alive once the game
        // stops.
        worker.setDaemon(true);
        worker.start();
    }
}
