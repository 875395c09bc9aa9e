package dev.lanvozo.api;

import java.util.List;

/**
 * Outcome of a switch.
 *
 * @param ok      true when the switch succeeded
 * @param action  what ran
 * @param mode    how it was done
 * @param modIds  mods that changed state
 * @param source  who initiated it
 * @param errors  refusals and failures
 * @param notes   non-fatal outcomes
 */
public record SwitchResult(boolean ok, SwitchAction action, SwitchMode mode,
                           List<String> modIds, SwitchSource source,
                           List<String> errors, List<String> notes) {}
