/*
 * An immutable summary of applying a profile: what changed, what's missing and whether a restart
 * is required.
 */
package dev.lanvozo.api;

import java.util.List;

/**
 * Outcome of {@link LanvoZoApi#applyProfile}.
 *
 * @param ok           true when the profile was applied
 * @param turnedOff    mods turned off
 * @param turnedOn     mods turned on
 * @param needsRestart a restart is needed
 * @param missing      profile entries whose mods are missing
 * @param errors       refusals and failures
 */
public record ProfileResult(boolean ok, List<String> turnedOff, List<String> turnedOn,
                            boolean needsRestart, List<String> missing, List<String> errors) {
    /** Nothing was turned off or on and nothing failed. */
    public boolean nothingToDo() {
        // Ignores missing and needsRestart, so a profile whose only entries are missing still
        // reports nothing to do.
        return turnedOff.isEmpty() && turnedOn.isEmpty() && errors.isEmpty();
    }
}
