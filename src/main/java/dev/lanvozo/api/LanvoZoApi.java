/*
 * The interface other mods use to inspect and switch mods. Previews compute an outcome without
 * changing anything, while turnOff, turnOn, addJars and applyProfile act.
 */
package dev.lanvozo.api;

import dev.lanvozo.core.api.LanvoZoApiImpl;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * Public entry point for other mods.
 */
public interface LanvoZoApi {
    /** Version of this interface. */
    int API_VERSION = 1;

    /** The implementation for the running game. */
    static LanvoZoApi get() {
        // Every caller gets the same shared implementation instance.
        return LanvoZoApiImpl.INSTANCE;
    }

    /** Whether live switching is available. */
    boolean isLiveAvailable();

    /** Every mod with its current state. */
    List<ModStatus> mods();

    /** One mod's state, or empty for unknown ids. */
    Optional<ModStatus> status(String id);

    /** What turning the mods off would do, without changing anything. */
    SwitchPreview previewTurnOff(Collection<String> modIds);

    /**
     * Mirrors previewTurnOff for turning mods on, and changes nothing.
     */
    SwitchPreview previewTurnOn(Collection<String> modIds);

    /** Turns mods off. */
    SwitchResult turnOff(Collection<String> modIds);

    /** Turns mods on. */
    SwitchResult turnOn(Collection<String> modIds);

    /** Adds jars to the running session. */
    AddResult addJars(List<Path> jars);

    /** Saved profile names. */
    List<String> profiles();

    /** The active profile, if any. */
    Optional<String> activeProfile();

    /** Saves the current state as a profile. */
    boolean saveProfile(String name);

    /**
     * Returns whether the named profile was deleted.
     */
    boolean deleteProfile(String name);

    /** Applies a profile. */
    Optional<ProfileResult> applyProfile(String name);
}
