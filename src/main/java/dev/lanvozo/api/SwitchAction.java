/*
 * The kind of change a switch request or result carries.
 */
package dev.lanvozo.api;

/** What a switch does to the mod set. */
public enum SwitchAction {
    TURN_OFF,
    TURN_ON,
    /** Bringing new jars into the running session. */
    ADD
}
