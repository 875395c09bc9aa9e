/*
 * Keeps named profiles in memory and mirrors them to one JSON file. The constructor loads the file
 * at once. put and remove change the map and rewrite the whole file, while get and list only read
 * the map. Names match by a trimmed, lower-cased key, and every public member that touches the map
 * is synchronized on the store.
 */
package dev.lanvozo.core.profile;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Named mod profiles — saved on/off states — persisted to a JSON file.
 *
 * <p>A profile is just a map of mod id to the state it should have: {@code true} for
 * on, {@code false} for off. Names are unique ignoring case; {@link Profile#mods()} uses a
 * {@link TreeMap} so the file is written in a stable order.
 */
public final class ProfileStore {
    private static final Logger LOGGER = LoggerFactory.getLogger("LanvoZo");
    /**
     * Pretty printing keeps the file readable and editable by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** The longest accepted profile name, in characters. */
    public static final int MAX_NAME = 32;

    /**
     * A saved state. {@code mods} maps mod id to on ({@code true}) or off ({@code false}).
     */
    public record Profile(String name, Map<String, Boolean> mods) {
        public Profile {
            // Copies into a sorted map and wraps it, so later changes to the caller's map never
            // reach the profile and mods come out ordered by id; load drops null ids before
            // building one.
            mods = Collections.unmodifiableMap(new TreeMap<>(mods));
        }

        public long offCount() {
            return mods.values().stream().filter(on -> !on).count();
        }

        public long onCount() {
            return mods.values().stream().filter(on -> on).count();
        }
    }

    /** JSON shape on disk. */
    private static final class Data {
        /**
         * Gson fills these fields by name, and the defaults stay when the file omits a key; an
         * explicit null in the file still replaces them, hence the null checks in load.
         */
        List<Entry> profiles = new ArrayList<>();
    }

    private static final class Entry {
        String name;
        Map<String, Boolean> mods = new LinkedHashMap<>();
    }

    private final Path file;
    // Holds saved profiles in insertion order under a case-folded key. The trimmed name
    // itself is kept inside each Profile.
    private final Map<String, Profile> profiles = new LinkedHashMap<>();

    public ProfileStore(Path file) {
        this.file = file;
        load();
    }

    private static String key(String name) {
        // Locale.ROOT keeps case folding independent of the default locale; for example " Survival
        // " and "SURVIVAL" share the key "survival".
        return name.trim().toLowerCase(Locale.ROOT);
    }

    /** The trimmed name if it is non-blank and within {@link #MAX_NAME}, else empty. */
    public static Optional<String> cleanName(String name) {
        if (name == null) {
            return Optional.empty();
        }
        String trimmed = name.trim();
        // Length is measured after trimming, so an input of 30 characters padded with 10 spaces is
        // accepted.
        if (trimmed.isEmpty() || trimmed.length() > MAX_NAME) {
            return Optional.empty();
        }
        return Optional.of(trimmed);
    }

    /** Reloads profiles from the file, discarding anything currently in memory. */
    public synchronized void load() {
        // Cleared first, so a missing or unreadable file leaves the store empty rather than
        // keeping earlier entries.
        profiles.clear();
        if (!Files.exists(file)) {
            return;
        }
        try {
            Data data = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), Data.class);
            // An empty file or a JSON null parses to null and yields an empty store.
            if (data == null || data.profiles == null) {
                return;
            }
            for (Entry e : data.profiles) {
                // Entries with a null, blank or over-long name, or with no mods map, are dropped;
                // kept names are trimmed but otherwise stay as written.
                if (e == null || cleanName(e.name).isEmpty() || e.mods == null) {
                    continue;
                }
                Map<String, Boolean> mods = new LinkedHashMap<>();
                e.mods.forEach((id, on) -> {
                    // Null ids or states are dropped one at a time, and the rest of the profile is
                    // kept.
                    if (id != null && on != null) {
                        mods.put(id, on);
                    }
                });
                Profile p = new Profile(e.name.trim(), mods);
                // Two entries whose names differ only by case share a key, so the later one's data
                // wins but keeps the earlier one's position.
                profiles.put(key(p.name()), p);
            }
        } catch (IOException | JsonParseException e) {
            // Read and parse errors are logged, so construction never fails on a bad file; the
            // file is moved aside, so the next save cannot overwrite the profiles it holds.
            Path kept = file.resolveSibling(file.getFileName() + ".broken");
            LOGGER.error("Could not read profiles from {}; it is kept as {}", file, kept, e);
            try {
                Files.move(file, kept, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException moveError) {
                LOGGER.error("Could not move {} aside", file, moveError);
            }
        }
    }

    /** Writes profiles to disk via a temp file that then replaces the file, creating parent directories if needed. */
    private void save() {
        Data data = new Data();
        for (Profile p : profiles.values()) {
            Entry e = new Entry();
            e.name = p.name();
            e.mods = new LinkedHashMap<>(p.mods());
            data.profiles.add(e);
        }
        try {
            Files.createDirectories(file.getParent());
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, GSON.toJson(data), StandardCharsets.UTF_8);
            // Writing to a temp sibling and then moving it over the target means a failed write
            // leaves the previous file in place.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // A failed write is only logged; the in-memory change stays, so list and get differ
            // from the file until the next successful save.
            LOGGER.error("Could not write profiles to {}", file, e);
        }
    }

    /** All saved profiles, in insertion order. */
    public synchronized List<Profile> list() {
        // Returns a copy, so callers can iterate while the store changes.
        return List.copyOf(profiles.values());
    }

    /** The profile with this name (case-insensitive), if any. */
    public synchronized Optional<Profile> get(String name) {
        return name == null ? Optional.empty() : Optional.ofNullable(profiles.get(key(name)));
    }

    /** Saves {@code profile}, replacing any existing profile with the same name. */
    public synchronized void put(Profile profile) {
        // Removing first moves a re-saved profile to the end of the order, and the new casing of
        // its name replaces the old one.
        profiles.remove(key(profile.name()));
        profiles.put(key(profile.name()), profile);
        save();
    }

    /** Deletes the profile with this name. Returns whether it existed. */
    public synchronized boolean remove(String name) {
        // A null name counts as absent; the file is rewritten only when something was actually
        // removed.
        boolean removed = name != null && profiles.remove(key(name)) != null;
        if (removed) {
            save();
        }
        return removed;
    }
}
