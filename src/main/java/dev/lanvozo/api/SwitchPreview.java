package dev.lanvozo.api;

import java.util.List;

/**
 * What a switch would do, computed without changing anything.
 *
 * @param possible       whether the switch can happen
 * @param mode           how it would happen
 * @param affected       mods that change state
 * @param extra          other mods pulled into the same switch
 * @param problems       reasons it cannot happen
 * @param restartReasons why a restart is needed
 */
public record SwitchPreview(boolean possible, SwitchMode mode,
                            List<String> affected, List<String> extra,
                            List<String> problems, List<String> restartReasons) {}
