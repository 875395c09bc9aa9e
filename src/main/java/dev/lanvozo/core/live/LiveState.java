/*
 * Holds the set of mod ids switched off for this session, safe to share across threads;
 * CrashGuard's proxies check isOff to skip void calls, and only this package changes it.
 */
package dev.lanvozo.core.live;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Which mods have been switched off for this session. */
public final class LiveState {
    private static final Set<String> OFF = ConcurrentHashMap.newKeySet();

    private LiveState() {}

    public static boolean isOff(String modId) {
        return modId != null && OFF.contains(modId);
    }

    public static Set<String> offMods() {
        return Set.copyOf(OFF);
    }

    static void markOff(String modId) {
        OFF.add(modId);
    }

    static void markOn(String modId) {
        OFF.remove(modId);
    }
}
