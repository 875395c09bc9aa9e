package dev.lanvozo.api;

import java.util.List;

/**
 * Outcome of {@link LanvoZoApi#addJars}.
 *
 * @param loaded       ids of mods added and started live
 * @param afterRestart ids of mods that load after the next restart
 * @param errors       rejections
 */
public record AddResult(List<String> loaded, List<String> afterRestart, List<String> errors) {}
