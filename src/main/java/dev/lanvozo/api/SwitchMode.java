/*
 * Decides whether a switch takes effect now or at next startup.
 */
package dev.lanvozo.api;

/**
 * How a switch happens: {@link #LIVE} in the running game, {@link #RESTART} at
 * the next startup.
 */
public enum SwitchMode {
    LIVE,
    RESTART
}
