/*
 * Holds the two Fabric events that bracket a switch. Listeners on BEFORE_SWITCH can veto the
 * switch, and AFTER_SWITCH fans the result out to every listener.
 */
package dev.lanvozo.api;

import java.util.List;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

/**
 * Hooks on LanvoZo's switching pipeline.
 *
 * <p>{@link #BEFORE_SWITCH}: the first listener returning non-null vetoes the
 * switch with that reason. {@link #AFTER_SWITCH} reports the result.
 */
public final class LanvoZoEvents {
    /**
     * Only holds static events, so it is never instantiated.
     */
    private LanvoZoEvents() {}

    /** The switch about to happen. */
    public record SwitchRequest(SwitchAction action, SwitchMode mode,
                                List<String> modIds, SwitchSource source) {}

    @FunctionalInterface
    public interface BeforeSwitch {
        /** Null to let the switch proceed, or a veto reason. */
        String check(SwitchRequest request);
    }

    @FunctionalInterface
    public interface AfterSwitch {
        void onSwitched(SwitchResult result);
    }

    /**
     * Listeners are asked in registration order, and the first non-null reason wins. For example,
     * with [null, "busy", "x"] the result is "busy" and the third listener is never asked.
     */
    public static final Event<BeforeSwitch> BEFORE_SWITCH =
            EventFactory.createArrayBacked(BeforeSwitch.class, listeners -> request -> {
                for (BeforeSwitch listener : listeners) {
                    String veto = listener.check(request);
                    if (veto != null) {
                        return veto;
                    }
                }
                // With no listeners, or when all of them return null, the switch proceeds.
                return null;
            });

    public static final Event<AfterSwitch> AFTER_SWITCH =
            EventFactory.createArrayBacked(AfterSwitch.class, listeners -> result -> {
                for (AfterSwitch listener : listeners) {
                    listener.onSwitched(result);
                }
            });
}
