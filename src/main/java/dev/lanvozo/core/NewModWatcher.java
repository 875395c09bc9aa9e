/*
 * Detects jars dropped into the mods folder by hand by polling the folder listing. poll() compares
 * each listing with the last one, and the first call only records a baseline. A new name is
 * skipped when addJars marked it through the shared HANDLED set, or when a .disabled twin shows a
 * rename. Any other new jar must show the same size and modification time on two polls in a row
 * before it is returned. Known and settling names are pruned to the current listing.
 */
package dev.lanvozo.core;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Watches the mods folder by polling its listing: jars dropped in by hand
 * are reported once their size and modification time have stayed the same
 * between two polls.
 */
public final class NewModWatcher {

    private static final String JAR = ".jar";
    private static final String DISABLED = ".jar.disabled";

    private final Path modsDir;
    /** Jar file names already known (seen or handled). */
    private final Set<String> seen = new HashSet<>();
    /** Dropped jars that may still be copying: name to size/time stamp. */
    private final Map<String, String> settling = new HashMap<>();
    /**
     * Null until the first good listing, and it holds the disabled names too, for the twin test.
     */
    private Set<String> lastListing;

    /** Jar names added by our own load code - the next scan must skip them. */
    private static final Set<String> HANDLED = ConcurrentHashMap.newKeySet();

    /** Marks a jar as added by this mod, so the next poll does not report it. */
    public static void handled(Path jar) {
        HANDLED.add(jar.getFileName().toString());
    }

    public NewModWatcher(Path modsDir) {
        this.modsDir = modsDir;
    }

    /**
     * The jars dropped since the first poll whose stamp did not change
     * between two polls. The first poll only records the listing. A jar with
     * a {@code .disabled} twin in this or the last listing was moved between
     * states, not dropped; empty or unreadable files are waited on.
     */
    public synchronized List<Path> poll() {
        Set<String> listing = list();
        // A missing or unreadable folder returns nothing and changes no state, so the baseline
        // waits for the first good listing.
        if (listing == null) {
            return List.of();
        }
        List<Path> ready = new ArrayList<>();
        if (lastListing == null) {
            // First scan: baseline, nothing counts as new.
            seen.addAll(listing);
            lastListing = listing;
            return ready;
        }
        for (String name : listing) {
            // Disabled names are listed only for the twin test and are never reported.
            if (!name.endsWith(JAR) || seen.contains(name)) {
                continue;
            }
            if (HANDLED.remove(name)) {
                // Our own add - known from now on, never a fresh drop.
                seen.add(name);
                continue;
            }
            // A move between the enabled and disabled state is no drop.
            if (lastListing.contains(name + ".disabled") || listing.contains(name + ".disabled")) {
                seen.add(name);
                continue;
            }
            String stamp = stamp(modsDir.resolve(name));
            if (stamp == null) {
                // Empty or unreadable: the copy has not got far yet.
                continue;
            }
            // Example: poll one stores a stamp of 2048 bytes at time T; if poll two gives the same
            // stamp the jar is returned, and if the file grew the new stamp waits one more poll.
            if (stamp.equals(settling.get(name))) {
                settling.remove(name);
                seen.add(name);
                ready.add(modsDir.resolve(name));
            } else {
                settling.put(name, stamp);
            }
        }
        // Forget names that are gone from the folder.
        seen.retainAll(listing);
        settling.keySet().retainAll(listing);
        lastListing = listing;
        return ready;
    }

    /** The jar file names in the folder - disabled variants count too (see {@link #poll}). */
    private Set<String> list() {
        if (!Files.isDirectory(modsDir)) {
            // No folder: nothing to report this time.
            return null;
        }
        Set<String> names = new HashSet<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(modsDir)) {
            for (Path p : stream) {
                String name = p.getFileName().toString();
                if ((name.endsWith(JAR) || name.endsWith(DISABLED)) && Files.isRegularFile(p)) {
                    names.add(name);
                }
            }
        } catch (IOException | RuntimeException e) {
            // Unreadable listing: report nothing, the next poll retries.
            return null;
        }
        return names;
    }

    private static String stamp(Path jar) {
        try {
            long size = Files.size(jar);
            // An empty file gets no stamp, so it never counts as settled.
            return size == 0L ? null : size + ":" + Files.getLastModifiedTime(jar).toMillis();
        } catch (IOException e) {
            return null;
        }
    }
}
