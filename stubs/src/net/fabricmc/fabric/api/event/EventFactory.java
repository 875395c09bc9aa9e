/* Stand-in for Fabric API's EventFactory in the LanvoZo stand-in host. */
package net.fabricmc.fabric.api.event;

import java.util.function.Function;

import net.fabricmc.fabric.impl.base.event.ArrayBackedEvent;

public final class EventFactory {
    private EventFactory() {
    }

    /** An event whose invoker is built by {@code invokerFactory} from the array of listeners. */
    public static <T> Event<T> createArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
        return new ArrayBackedEvent<>(type, invokerFactory);
    }
}
