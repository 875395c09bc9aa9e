package dev.lanvozo.api;

/**
 * Who asked for a switch.
 */
public enum SwitchSource {
    /** The user. */
    USER,
    /** A call through the public {@link LanvoZoApi}. */
    API,
    /** Undoing a switch blamed for a crash. */
    CRASH_GUARD,
    /** Game start. */
    STARTUP,
}
