/*
 * Coordinates turning mods off and on at runtime, with all switching methods sharing one class
 * lock. turnOff checks every mod against the cached analysis from reasonsAgainstLive and then
 * builds a mixin plan. It then runs each hook's disable while recording undo actions, applies the
 * plan, and finally stops the mods' threads. turnOn runs this in reverse from the per-mod lists in
 * UNDO and THREADS, applying mixins before it touches hooks. The ANALYSIS cache is filled lazily
 * or on the background thread, and every change bumps ANALYSIS_VERSION so readers can tell when to
 * refetch.
 */
package dev.lanvozo.core.live;

import dev.lanvozo.core.AgentBridge;
import dev.lanvozo.core.live.mixin.HandlerNeutralizer;
import dev.lanvozo.core.live.mixin.MixinSwitcher;
import dev.lanvozo.core.live.mixin.ModMixins;
import dev.lanvozo.core.live.tracking.EventTracker;
import dev.lanvozo.core.live.tracking.RegistryTracker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns mods off and on while the game runs.
 *
 * <p>Off: every {@link #HOOKS hook} removes what the mod registered, its mixins
 * are switched off and its threads are stopped. On: the recorded undo actions
 * run, the mixins are switched on again and stopped threads are restarted
 * where possible.</p>
 *
 * <p>Rollback: if a step fails while turning off, everything already done is
 * undone in reverse order.</p>
 */
public final class LiveSwitcher {
    private static final Logger LOGGER = LoggerFactory.getLogger("LanvoZo");

    /** Mechanisms that remove and restore what a mod registered; each gives an undo action. */
    private static final List<LiveHook> HOOKS =
        new CopyOnWriteArrayList<>(List.of(
            EventTracker.INSTANCE,
            CallbackStubber.INSTANCE));

    /** Undo actions per mod, in the order they were done (run in reverse).
     *  Only for mods which the switcher itself has turned off. */
    private static final Map<String, List<Runnable>> UNDO = new HashMap<>();

    /**
     * Cached reasons per mod why it cannot be turned off live; an empty list
     * means it can.
     */
    private static final Map<String, List<String>> ANALYSIS = new ConcurrentHashMap<>();

    /** Increased on every change of {@link #ANALYSIS}. */
    private static final AtomicInteger ANALYSIS_VERSION = new AtomicInteger();

    /** Single low-priority daemon thread for the background analysis. */
    private static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor(r -> {
        // The thread is a daemon so queued analysis never keeps the JVM alive at exit; the minimum
        // priority lets it compete as little as possible with game threads.
        Thread t = new Thread(r, "LanvoZo-Analysis");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });

    /** Restart actions for the threads stopped when a mod was turned off. */
    private static final Map<String, List<ThreadStopper.Restart>> THREADS = new HashMap<>();

    /** Outcome of a switch: errors on failure, notes on what was done. */
    public record Result(boolean ok, List<String> errors, List<String> notes) {
        /**
         * Failures never carry notes; only turnOn builds a failing Result that also carries notes.
         */
        static Result fail(List<String> errors) {
            return new Result(false, errors, List.of());
        }
    }

    private LiveSwitcher() {}

    /**
     * A hook added here takes part in every later turnOff and quarantine. The copy-on-write list
     * lets those loops iterate a stable snapshot even while a hook is being added.
     */
    public static void addHook(LiveHook hook) {
        HOOKS.add(hook);
    }

    public static List<LiveHook> hooks() {
        // Returns an immutable copy, so callers cannot change the hook list through it.
        return List.copyOf(HOOKS);
    }

    /** Reasons that stay for the rest of the session once switching a mod live broke the game. */
    private static final Map<String, String> BROKE_LIVE = new ConcurrentHashMap<>();

    /** Records that switching the mod live made the game fail; later attempts are refused. */
    public static void markBrokeLive(String modId, String error) {
        // This reason overwrites any cached analysis. quarantine preserves it when it clears the
        // cache, so it lasts for the whole session.
        String reason = "switching it live made the game fail earlier in this session (" + error + ")";
        BROKE_LIVE.put(modId, reason);
        ANALYSIS.put(modId, List.of(reason));
        // The bump tells anyone polling analysisVersion that the cached result for this mod
        // changed.
        ANALYSIS_VERSION.incrementAndGet();
    }

    public static Optional<List<String>> cachedReasons(String modId) {
        // An empty Optional means the mod has not been analyzed yet. A present empty list means it
        // was analyzed and can be switched.
        return Optional.ofNullable(ANALYSIS.get(modId));
    }

    /**
     * Version of the analysis cache; changes whenever a cached result changes.
     */
    public static int analysisVersion() {
        return ANALYSIS_VERSION.get();
    }

    /**
     * Analyzes the mods not yet in the cache on the background thread, after
     * reading their mixin targets in one batch.
     */
    public static void analyzeInBackground(Collection<String> modIds) {
        // Filtering happens on the calling thread, so mods that are already cached are never
        // queued.
        List<String> todo = new ArrayList<>();
        for (String id : modIds) {
            if (!ANALYSIS.containsKey(id)) {
                todo.add(id);
            }
        }
        // Without the redefine capability nothing is queued: the verdict (missing agent) is known at
        // once and is cached below, on the calling thread.
        if (!todo.isEmpty() && AgentBridge.canRedefine()) {
            BACKGROUND.execute(() -> {
                long start = System.nanoTime();
                try {
                    // Prefetching is only a speed-up. If it fails, the failure is logged and the
                    // analysis below still reads classes individually.
                    int read = MixinSwitcher.prefetch(todo);
                    if (read > 0) {
                        LOGGER.info("Read {} mixin target classes in one batch", read);
                    }
                } catch (RuntimeException | LinkageError e) {
                    LOGGER.warn("Batch read of mixin targets failed; classes are read one by one", e);
                }
                int done = 0;
                for (String id : todo) {
                    // Checked again because a foreground call may have analyzed the mod between
                    // queueing and running.
                    if (!ANALYSIS.containsKey(id)) {
                        // This goes through the synchronized method, so the background thread
                        // waits while a switch holds the class lock.
                        reasonsAgainstLive(id);
                        done++;
                    }
                }
                if (done > 0) {
                    LOGGER.info("Checked {} mods for live switching in {} ms (background)", done,
                            (System.nanoTime() - start) / 1000000L);
                }
            });
            return;
        }
        todo.forEach(LiveSwitcher::reasonsAgainstLive);
    }

    /** Reasons why the mod cannot be turned off live; an empty list means it can.
     *  The first call for a mod runs the analysis, later calls use the cache. */
    public static synchronized List<String> reasonsAgainstLive(String modId) {
        List<String> reasons = ANALYSIS.get(modId);
        if (reasons == null) {
            try {
                // List.copyOf caches an immutable list, so callers cannot alter what later calls
                // receive.
                reasons = List.copyOf(analyze(modId));
            } catch (RuntimeException | LinkageError e) {
                // A mod the analysis cannot check is reported as not switchable.
                LOGGER.error("Checking {} failed", modId, e);
                // LinkageError is caught as well, so a class-loading failure during analysis
                // becomes a cached reason instead of escaping to the caller.
                reasons = List.of("could not be checked (" + e + ")");
            }
            // Failure reasons are cached like any other result. A failed check is therefore not
            // retried until quarantine removes the entry.
            ANALYSIS.put(modId, reasons);
            ANALYSIS_VERSION.incrementAndGet();
        }
        return reasons;
    }

    /** Collects the reasons against switching the mod live: missing agent,
     *  registered game content, mixin problems and failing mixin plans. */
    private static List<String> analyze(String modId) {
        List<String> reasons = new ArrayList<>();
        // Without the agent no other check runs, because no class could be redefined anyway.
        if (!AgentBridge.canRedefine()) {
            reasons.add("agent not loaded");
            return reasons;
        }
        // Registered content is a reason on its own, but the checks go on so every mixin reason is
        // reported as well.
        List<String> registry = RegistryTracker.entriesOf(modId);
        if (!registry.isEmpty()) {
            reasons.add("adds game content (" + String.join(", ", registry) + ")");
        }
        ModMixins.Info mixins = ModMixins.of(modId);
        reasons.addAll(mixins.problems());
        // The plan tests run only when the mixin metadata has no problems and the mod has mixins;
        // otherwise the problems are already listed or there is nothing to plan.
        if (mixins.problems().isEmpty() && !mixins.mixins().isEmpty()) {
            // Try a plan with this mod off in addition to those already off.
            try {
                // Plans against the state turnOff would reach, without applying it. For example,
                // if A is already off and B is checked, the plan is built for the off set {A, B}.
                Set<String> off = new LinkedHashSet<>(LiveState.offMods());
                off.add(modId);
                MixinSwitcher.plan(mixins.targets(), off);
            } catch (RuntimeException e) {
                reasons.add("mixin: " + e.getMessage());
            }
            try {
                // A null result means there is no constructor concern.
                String ctor = MixinSwitcher.constructorReason(mixins.targets(), modId);
                if (ctor != null) {
                    reasons.add("mixin: " + ctor);
                }
            } catch (RuntimeException e) {
                reasons.add("mixin: " + e.getMessage());
            }
        }
        return reasons;
    }

    /** Whether any mixin of the mod targets network classes. */
    public static boolean touchesNetwork(String modId) {
        return !ModMixins.of(modId).networkTargets().isEmpty();
    }

    public static boolean isOff(String modId) {
        return LiveState.isOff(modId);
    }

    /**
     * Turns the given mods off together, or none of them.
     *
     * @param modIds mod ids to turn off
     */
    public static synchronized Result turnOff(Collection<String> modIds) {
        // Check phase: nothing is changed unless every mod passes.
        List<String> errors = new ArrayList<>();
        // Every mod is checked and all errors are gathered, so one result names every blocker.
        // Uncached mods are analyzed right here, under the lock.
        for (String id : modIds) {
            if (LiveState.isOff(id)) {
                errors.add(id + ": already off");
            }
            for (String reason : reasonsAgainstLive(id)) {
                errors.add(id + ": " + reason);
            }
        }
        if (!errors.isEmpty()) {
            return Result.fail(errors);
        }

        // Building the plan can fail, so it is done before anything changes.
        Set<String> offAfter = new LinkedHashSet<>(LiveState.offMods());
        // offAfter is the off set after this call, but the plan is built only from the targets of
        // the mods being switched now.
        offAfter.addAll(modIds);
        MixinSwitcher.Plan plan;
        try {
            plan = MixinSwitcher.plan(targetsOf(modIds), offAfter);
        } catch (HandlerNeutralizer.UnsupportedHandlerException e) {
            // Only UnsupportedHandlerException becomes a failure result; any other exception from
            // planning propagates to the caller.
            return Result.fail(List.of(e.getMessage()));
        }

        // Phase 2: run every step and record its undo action; the hook undo
        // actions are also kept per mod for turning it on later.
        List<Runnable> done = new ArrayList<>();
        // perMod holds only hook undo actions for later turnOn calls. done also holds the state
        // and mixin steps that a rollback needs.
        Map<String, List<Runnable>> perMod = new HashMap<>();
        // The notes start with whatever the plan reports as neutralized.
        List<String> notes = new ArrayList<>(plan.neutralized());
        try {
            for (String id : modIds) {
                List<Runnable> undo = new ArrayList<>();
                for (LiveHook hook : HOOKS) {
                    // The count is read before disable so the note reflects what the hook found.
                    int count = hook.count(id);
                    Runnable u = hook.disable(id);
                    undo.add(u);
                    // Each undo is recorded as soon as its step is done, so a failure at a later
                    // mod or at apply rolls this hook back too.
                    done.add(u);
                    if (count > 0) {
                        notes.add(id + ": " + count + " " + hook.name() + " removed");
                    }
                }
                LiveState.markOff(id);
                // The markOn undo is pushed after the hook undos, so a reverse rollback marks the
                // mod on before restoring its hooks.
                done.add(() -> LiveState.markOn(id));
                perMod.put(id, undo);
            }
            // A snapshot of the mixin state from before apply, kept for the undo below in case
            // re-planning fails.
            Set<String> oldMixins = MixinSwitcher.currentDisabledMixins();
            Set<String> oldTargets = MixinSwitcher.currentWatchedTargets();
            MixinSwitcher.apply(plan);
            done.add(() -> {
                try {
                    MixinSwitcher.apply(MixinSwitcher.plan(targetsOf(modIds), LiveState.offMods()));
                } catch (Exception e) {
                    // Put back the previous mixin state before reporting the failure.
                    MixinSwitcher.setState(oldMixins, oldTargets);
                    // The previous mixin state is restored before rethrowing, so rollback logs the
                    // failure but the classes are already back.
                    throw new IllegalStateException("could not restore classes", e);
                }
            });
        } catch (Exception | LinkageError e) {
            // A LinkageError means the JVM refused the changed classes.
            LOGGER.error("Turning off {} failed, rolling back", modIds, e);
            // Rollback undoes the newest step first; a failing step is logged and the rest still
            // run.
            rollback(done);
            // Only a JVM refusal is cached as a reason. Other exceptions leave the analysis as it
            // was, so the same mods may be tried again.
            if (e instanceof LinkageError) {
                // Remember the refusal so the next attempt is rejected in the check phase.
                for (String id : modIds) {
                    ANALYSIS.put(id, List.of("mixin: the changed classes were refused by the JVM (" + e + ")"));
                }
                ANALYSIS_VERSION.incrementAndGet();
            }
            return Result.fail(List.of("failed: " + e));
        }

        // Phase 3: stop the mods' threads; those that keep running are reported.
        for (String id : modIds) {
            // Threads are stopped only after hooks and mixins have succeeded, so this phase is
            // never rolled back.
            ThreadStopper.Stopped stopped = ThreadStopper.stop(id);
            if (!stopped.survivors().isEmpty()) {
                notes.add(id + ": threads still running: " + stopped.survivors());
            }
            // Includes threads that cannot be restarted. For example, 2 restartable threads and 1
            // that is not give "3 threads stopped" plus a not-restarted note.
            int count = stopped.restarts().size() + stopped.notRestartable().size();
            if (count > 0) {
                notes.add(id + ": " + count + " threads stopped");
            }
            if (!stopped.notRestartable().isEmpty()) {
                notes.add(id + ": not restarted when turned on: " + stopped.notRestartable());
            }
            // Restart actions are kept per mod so turnOn can start the threads again.
            THREADS.put(id, stopped.restarts());
        }
        // UNDO is filled only on success, so turnOn rejects any mod whose turnOff was rolled back.
        UNDO.putAll(perMod);
        LOGGER.info("Turned off live: {} ({})", modIds, notes);
        return new Result(true, List.of(), notes);
    }

    /**
     * Accepts only mods that are marked off and have an UNDO entry, which either turnOff or
     * startOff creates.
     */
    public static synchronized Result turnOn(Collection<String> modIds) {
        List<String> errors = new ArrayList<>();
        for (String id : modIds) {
            if (!LiveState.isOff(id) || !UNDO.containsKey(id)) {
                errors.add(id + ": was not turned off live");
            }
        }
        if (!errors.isEmpty()) {
            return Result.fail(errors);
        }
        // Mixins first: if that fails, the hooks of the mods are left untouched.
        Set<String> offAfter = new LinkedHashSet<>(LiveState.offMods());
        // The plan covers the targets of these mods, with the mods removed from the off set.
        offAfter.removeAll(modIds);
        MixinSwitcher.Plan plan;
        try {
            plan = MixinSwitcher.plan(targetsOf(modIds), offAfter);
        } catch (HandlerNeutralizer.UnsupportedHandlerException e) {
            return Result.fail(List.of(e.getMessage()));
        }
        try {
            // If apply fails, hooks, state and UNDO are untouched, so a retry starts from the same
            // state.
            MixinSwitcher.apply(plan);
        } catch (Exception | LinkageError e) {
            LOGGER.error("Turning on {} failed", modIds, e);
            return Result.fail(List.of("failed: " + e));
        }
        List<String> notes = new ArrayList<>();
        for (String id : modIds) {
            CrashGuard.guard(id);
            // Runs the mod's recorded hook undos newest-first. Removing the entry means a second
            // turnOn reports the mod as not turned off live.
            rollback(UNDO.remove(id));
            LiveState.markOn(id);
            List<ThreadStopper.Restart> restarts = THREADS.remove(id);
            if (restarts != null && !restarts.isEmpty()) {
                int started = 0;
                for (ThreadStopper.Restart r : restarts) {
                    try {
                        // Counted as started only when start returns something other than the
                        // original reference.
                        if (r.start() != r.original()) {
                            started++;
                        }
                    } catch (RuntimeException e) {
                        // A failed restart becomes a note, not an error, and the remaining
                        // restarts still run.
                        notes.add(id + ": thread " + r.name() + " could not be started: " + e);
                    }
                }
                if (started > 0) {
                    notes.add(id + ": " + started + " threads started again");
                }
            }
        }

        // Held-back entrypoints start only after every mod's hooks and threads are back. Their
        // errors make the result fail, but the notes are kept and the mods stay marked on.
        for (String id : modIds) {
            List<String> startErrors = startHeldBack(id);
            if (!startErrors.isEmpty()) {
                errors.addAll(startErrors);
            }
        }
        if (!errors.isEmpty()) {
            return new Result(false, errors, notes);
        }
        LOGGER.info("Turned on live: {} ({})", modIds, notes);
        return new Result(true, List.of(), notes);
    }

    /**
     * Mods whose entrypoints were held back at startup.
     */
    private static final Set<String> WITHHELD = ConcurrentHashMap.newKeySet();

    /**
     * Starts the given mods switched off.
     *
     * <p>Mods returned by {@link MixinSwitcher#armAtStart} are left out; for the
     * rest the entrypoints are held back and the mods are marked off.</p>
     *
     * @param modIds ids of the mods to start switched off
     * @return the mods whose entrypoints were held back
     */
    public static synchronized Set<String> startOff(Collection<String> modIds) {
        Set<String> wanted = new LinkedHashSet<>(modIds);
        // Mods returned by armAtStart are dropped here, so they are neither withheld nor marked
        // off by this method.
        wanted.removeAll(MixinSwitcher.armAtStart(wanted));
        // Only the mods ModAdder actually held back are marked off; the rest of wanted is left as
        // it is.
        Set<String> held = ModAdder.withhold(wanted);
        for (String id : held) {
            LiveState.markOff(id);
            // Empty undo list, so that turnOn accepts the mod.
            UNDO.put(id, new ArrayList<>());
            // WITHHELD lets turnOn and settleWithheld find these mods later.
            WITHHELD.add(id);
        }
        if (!held.isEmpty()) {
            LOGGER.info("Started switched off (entrypoints held back, mixins off): {}", held);
        }
        return held;
    }

    public static boolean isWithheld(String modId) {
        return WITHHELD.contains(modId);
    }

    /**
     * Applies the mixin plan for the mods held back at startup to their
     * targets, including classes that were already loaded early.
     */
    public static synchronized void settleWithheld() {
        // With nothing withheld there is no plan to build.
        if (WITHHELD.isEmpty()) {
            return;
        }
        try {
            // A failure is only logged; the withheld mods stay marked off.
            MixinSwitcher.apply(MixinSwitcher.plan(targetsOf(WITHHELD), LiveState.offMods()));
        } catch (Exception | LinkageError e) {
            LOGGER.error("Could not neutralize early loaded classes of {}", WITHHELD, e);
        }
    }

    /**
     * Starts the entrypoints of a mod held back at startup.
     *
     * @param modId the id of the mod
     * @return errors from starting it; empty if it was not held back
     */
    static List<String> startHeldBack(String modId) {
        // Removing the id first means the entrypoints start at most once per mod, even if this is
        // called again.
        if (!WITHHELD.remove(modId)) {
            return List.of();
        }
        return ModAdder.startWithheld(modId).errors();
    }

    /**
     * Switches a mod off without undo: removes what every hook in {@link #HOOKS}
     * tracks for it, stops its threads and switches off its mixins.
     *
     * @param modId id of the mod
     */
    static synchronized void quarantine(String modId) {
        // Each hook failure is logged and skipped so the other hooks still run. The undo actions
        // returned by disable are not kept.
        for (LiveHook hook : HOOKS) {
            try {
                hook.disable(modId);
            } catch (RuntimeException e) {
                LOGGER.error("Could not remove {} of {}", hook.name(), modId, e);
            }
        }
        LiveState.markOff(modId);
        // The Stopped result is not kept, so no restart actions are stored in THREADS for this
        // mod.
        ThreadStopper.stop(modId);
        // The mixins are re-planned only when the mod has mixins and no metadata problems, the
        // same condition analyze uses.
        if (!ModMixins.of(modId).mixins().isEmpty() && ModMixins.of(modId).problems().isEmpty()) {
            try {
                MixinSwitcher.apply(MixinSwitcher.plan(ModMixins.of(modId).targets(), LiveState.offMods()));
            } catch (Exception | LinkageError e) {
                LOGGER.error("Could not switch off the mixins of {}", modId, e);
            }
        }
        // Reset the cached analysis, but keep a broke-live reason.
        String broke = BROKE_LIVE.get(modId);
        // Clearing the entry forces a fresh analysis, because the mod's state has changed; a
        // recorded broke-live reason is put back instead.
        if (broke != null) {
            ANALYSIS.put(modId, List.of(broke));
        } else {
            ANALYSIS.remove(modId);
        }
        ANALYSIS_VERSION.incrementAndGet();
    }

    private static Set<String> targetsOf(Collection<String> modIds) {
        // A LinkedHashSet keeps targets shared by several mods only once, in first-seen order.
        Set<String> targets = new LinkedHashSet<>();
        for (String id : modIds) {
            targets.addAll(ModMixins.of(id).targets());
        }
        return targets;
    }

    private static void rollback(List<Runnable> actions) {
        // Walks from the last index down, so the most recent action is undone first.
        for (int i = actions.size() - 1; i >= 0; i--) {
            try {
                actions.get(i).run();
            } catch (RuntimeException | LinkageError e) {
                // Keep going so the remaining steps are still undone.
                LOGGER.error("Rollback step failed", e);
            }
        }
    }

}
