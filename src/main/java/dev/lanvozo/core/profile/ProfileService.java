/*
 * Turns the live switch state into saved profiles and back. snapshot rescans the mod graph through
 * the fallback and records on/off for each switchable mod. saveCurrent stores that map, and active
 * compares it with every stored profile. apply works out which mods differ, switches them one at a
 * time through the switch service, and gathers the outcome into a ProfileResult. Each of these
 * calls rescans first, so it reflects the mods present at call time.
 */
package dev.lanvozo.core.profile;

import dev.lanvozo.api.ProfileResult;
import dev.lanvozo.api.SwitchSource;
import dev.lanvozo.core.ModSwitchService;
import dev.lanvozo.core.graph.ModGraph;
import dev.lanvozo.core.graph.ModInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Captures the current enable/disable state as a named profile and re-applies one,
 * using {@link ModSwitchService} for every change.
 *
 * <p>A profile records intent on switchable mods only — libraries, nested and built-in
 * mods are left out, and a locked mod's state is left alone on either side.
 */
public final class ProfileService {

    /**
     * Answers every state query and does all planning and switching; its fallback supplies the
     * rescanned mod graph.
     */
    private final ModSwitchService service;
    /**
     * Owns persistence; this class only reads profiles from it or replaces whole profiles.
     */
    private final ProfileStore store;

    public ProfileService(ModSwitchService service, ProfileStore store) {
        this.service = service;
        this.store = store;
    }

    /** The underlying store, for listing and deleting profiles directly. */
    public ProfileStore store() {
        return store;
    }

    /** Whether a state counts as "on" for profile purposes. {@code LOCKED} counts as on. */
    public static boolean intendedOn(ModSwitchService.State state) {
        // Pending states count by their target, so a mod already queued to turn on matches a
        // profile that wants it on and is not switched again.
        return switch (state) {
            case ON, PENDING_ON, LOCKED -> true;
            case OFF, OFF_LIVE, PENDING_OFF -> false;
        };
    }

    /** Whether a mod is one a profile records: not a library, nested or built-in, and not locked. */
    private boolean belongs(ModInfo mod) {
        if (mod.library() || mod.source() == ModInfo.Source.NESTED || mod.source() == ModInfo.Source.BUILTIN) {
            return false;
        }
        // Checked against the live state, so a mod locked now is left out even if an older profile
        // recorded it.
        return service.state(mod.id()) != ModSwitchService.State.LOCKED;
    }

    /** The current on/off state of every switchable mod, keyed by id (a fresh scan). */
    public Map<String, Boolean> snapshot() {
        // Rescans first so added or removed mods are reflected; the LinkedHashMap keeps graph
        // order, though a stored profile re-sorts by id.
        ModGraph graph = service.fallback().refresh();
        Map<String, Boolean> mods = new LinkedHashMap<>();
        for (ModInfo mod : graph.all()) {
            if (belongs(mod)) {
                mods.put(mod.id(), intendedOn(service.state(mod.id())));
            }
        }
        return mods;
    }

    /** Saves the current state as a profile (replacing one of the same name). Empty if the name is invalid. */
    public Optional<ProfileStore.Profile> saveCurrent(String name) {
        // Null, blank after trimming or longer than ProfileStore.MAX_NAME counts as invalid, and
        // then nothing is scanned or stored.
        Optional<String> clean = ProfileStore.cleanName(name);
        if (clean.isEmpty()) {
            return Optional.empty();
        }
        ProfileStore.Profile profile = new ProfileStore.Profile(clean.get(), snapshot());
        // Replaces any profile whose name matches ignoring case, and rewrites the file.
        store.put(profile);
        return Optional.of(profile);
    }

    /**
     * The name of the first profile whose recorded states all match the current mod set, or
     * empty if none does. Recorded mods that are no longer present are ignored, but at least
     * one recorded mod must be present.
     */
    public Optional<String> active() {
        Map<String, Boolean> now = snapshot();
        // Profiles are tried in store order, so when several match, the one earliest in that order
        // wins.
        for (ProfileStore.Profile p : store.list()) {
            boolean any = false;
            boolean same = true;
            for (Map.Entry<String, Boolean> e : p.mods().entrySet()) {
                Boolean current = now.get(e.getKey());
                // Mods that are gone, or are now locked, library, nested or built-in, have no
                // snapshot entry and are skipped. For example, profile {a=true, b=false} with
                // snapshot {a=true} matches, while a profile whose only mod is gone never matches
                // because any stays false.
                if (current == null) {
                    continue;
                }
                any = true;
                if (!current.equals(e.getValue())) {
                    same = false;
                    break;
                }
            }
            if (any && same) {
                return Optional.of(p.name());
            }
        }
        return Optional.empty();
    }

    /**
     * Applies the wanted states: first turns off every mod that should be off, then turns on
     * those that should be on. Unknown ids are reported as missing; locked mods are skipped.
     */
    public ProfileResult apply(Map<String, Boolean> wanted, SwitchSource source) {
        // Only membership comes from this scan; each mod's state is read from the service.
        ModGraph graph = service.fallback().refresh();
        List<String> missing = new ArrayList<>();
        List<String> offIds = new ArrayList<>();
        List<String> onIds = new ArrayList<>();
        for (Map.Entry<String, Boolean> e : wanted.entrySet()) {
            String id = e.getKey();
            if (!graph.contains(id)) {
                missing.add(id);
                continue;
            }
            ModSwitchService.State state = service.state(id);
            // A mod already at its wanted state, counting pending states by their target, is
            // skipped and not reported anywhere.
            if (state == ModSwitchService.State.LOCKED || intendedOn(state) == e.getValue()) {
                continue; // locked, or already in the wanted state
            }
            (e.getValue() ? onIds : offIds).add(id);
        }

        List<String> turnedOff = new ArrayList<>();
        List<String> turnedOn = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        // A one-element array lets switchOne raise one restart flag shared by all calls; it only
        // ever goes from false to true.
        boolean[] restart = new boolean[1];

        // Every off switch runs before any on switch, and switchOne rechecks state each time, so a
        // mod already moved by an earlier switch is not toggled again.
        for (String id : offIds) {
            switchOne(id, false, source, turnedOff, errors, restart);
        }
        for (String id : onIds) {
            switchOne(id, true, source, turnedOn, errors, restart);
        }
        // A final rescan leaves the fallback's graph in step with the switches just made.
        service.fallback().refresh();
        // Success depends only on errors; missing ids are reported but do not make the result
        // fail.
        return new ProfileResult(errors.isEmpty(), List.copyOf(turnedOff), List.copyOf(turnedOn),
                restart[0], List.copyOf(missing), List.copyOf(errors));
    }

    private void switchOne(String id, boolean on, SwitchSource source,
                           List<String> done, List<String> errors, boolean[] restart) {
        // An earlier switch can settle this one as a side effect, so re-check before toggling.
        service.fallback().refresh();
        if (intendedOn(service.state(id)) == on) {
            return;
        }
        // Plans a one-mod toggle; a failed plan with no listed problems gets a generic message so
        // the failure still shows in errors.
        ModSwitchService.Toggle toggle = service.plan(Set.of(id), on);
        if (!toggle.ok()) {
            errors.addAll(toggle.problems().isEmpty() ? List.of(id + ": cannot be switched") : toggle.problems());
            return;
        }
        List<String> notes = new ArrayList<>();
        // The notes are gathered here but not passed on in the result.
        List<String> errs = service.apply(toggle, notes, source);
        if (errs.isEmpty()) {
            // Every unit in the plan is recorded, which can be more than the one id; units already
            // listed by an earlier plan are not added twice.
            for (String unit : toggle.plan().units()) {
                if (!done.contains(unit)) {
                    done.add(unit);
                }
            }
            // If any single switch needs a restart, the whole result reports one.
            restart[0] |= toggle.mode() == ModSwitchService.Mode.RESTART;
        } else {
            errors.addAll(errs);
        }
    }

    /** Applies a saved profile by name. Empty if no profile has that name. */
    public Optional<ProfileResult> apply(String name, SwitchSource source) {
        // Lookup ignores case and surrounding spaces; an unknown name gives empty rather than a
        // result with everything missing.
        return store.get(name).map(p -> apply(p.mods(), source));
    }
}
