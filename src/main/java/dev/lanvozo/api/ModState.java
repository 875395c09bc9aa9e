/*
 * The state values for each mod that ModStatus reports; LOCKED counts as running.
 */
package dev.lanvozo.api;

/**
 * The state of one mod as exposed on the API.
 */
public enum ModState {
    ON,
    OFF,
    OFF_LIVE,
    OFF_AFTER_RESTART,
    ON_AFTER_RESTART,
    LOCKED
}
