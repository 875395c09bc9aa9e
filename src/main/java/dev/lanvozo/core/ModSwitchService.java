/*
 * Decides and carries out mod switches over a RestartFallback, which holds the mod graph, the
 * planner, jar locations and the start-off flags. A switch is planned first and applied second.
 * state() reads the current state, and peekToggle() or plan() try a live plan, falling back to a
 * restart plan. apply() then asks the BEFORE_SWITCH veto, runs applyChecked() or applyRestart(),
 * and fires AFTER_SWITCH. keepLive() makes a live switch outlast a restart by flagging the tree to
 * start off, and restoreStartOff() replays those flags at start. Adding jars goes through
 * addJars(), shared by dropFiles() and by live toggles of mods that are not loaded.
 */
package dev.lanvozo.core;

import dev.lanvozo.api.SwitchSource;
import dev.lanvozo.core.graph.ModGraph;
import dev.lanvozo.core.graph.ModInfo;
import dev.lanvozo.core.graph.SwitchPlanner;
import dev.lanvozo.core.live.LiveState;
import dev.lanvozo.core.live.LiveSwitcher;
import dev.lanvozo.core.live.ModAdder;
import dev.lanvozo.fallback.RestartFallback;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

/**
 * The one entry point for turning mods on and off: planning, persistence and
 * the API events all go through here.
 *
 * <pre>
 *   Toggle plan = service.peekToggle(id);   // describes what apply will do
 *   List&lt;String&gt; errors = service.apply(plan, notes);
 *
 *   service.switchLive(ids, true);          // live switch plus persistence
 *   service.dropFiles(paths);               // install dropped jars
 * </pre>
 *
 * Every switch asks the {@code BEFORE_SWITCH} listeners first, which can veto
 * it, and reports a {@code SwitchResult} to {@code AFTER_SWITCH} afterwards.
 */
public final class ModSwitchService {

    /** The reason shown when a network-touching mod cannot be switched while in a world. */
    public static final String NETWORK_REASON =
            "changes the connection to the server, switch it live in the main menu";

    /** The switch state of one mod. */
    public enum State {
        /**
         * As state() computes them: LOCKED means unknown, protected or builtin. OFF_LIVE is a
         * loaded tree switched off live that stays off after a restart. PENDING_ON covers an
         * unloaded mod whose root jar is in the mods folder, and also a live-off tree not flagged
         * to start off. PENDING_OFF is a loaded mod whose movable root jar sits in the disabled
         * location.
         */
        ON, OFF, OFF_LIVE, PENDING_OFF, PENDING_ON, LOCKED
    }

    /** How a switch is done: live, or at the next start. */
    public enum Mode {
        /**
         * LIVE acts on the running game; RESTART only moves jars or changes start-off flags, which
         * take effect at the next start.
         */
        LIVE, RESTART
    }

    /** What the toggle run does, together with the reasons why live does not work. */
    public record Toggle(Mode mode, SwitchPlanner.Plan plan,
                         List<String> problems, List<String> liveReasons) {
        /** True when the run can be done: live or at the next start. */
        public boolean ok() {
            // Only problems decide this; liveReasons merely explain a fall back to RESTART, so a
            // Toggle with reasons against live can still be ok.
            return problems.isEmpty();
        }
    }

    // Tells whether a world is open; the default says no.
    private static volatile java.util.function.BooleanSupplier inWorld = () -> false;

    /** Installs the in-world test for the main-menu check. */
    public static void setInWorldCheck(java.util.function.BooleanSupplier check) {
        // The field is volatile, so a check installed on one thread is seen by planning on
        // another; plan() calls it once per unit.
        inWorld = check;
    }

    /**
     * Every query in this class reads through the fallback, so what plans see is its state as of
     * the last refresh().
     */
    private final RestartFallback fallback;

    public ModSwitchService(RestartFallback fallback) {
        this.fallback = fallback;
    }

    public RestartFallback fallback() {
        return fallback;
    }

    /** True when the mod's tree is loaded and not switched off live. */
    public boolean isRunning(String id) {
        // Works on the tree root, so a child counts as running exactly when its root is loaded and
        // not off live; plan() hands this to the live planner as its running test.
        ModGraph graph = fallback.graph();
        String root = graph.rootOf(id);
        ModInfo mod = graph.get(root);
        return mod != null && mod.loaded() && !LiveState.isOff(root);
    }

    /** The switch state of one mod, including changes pending for the next start. */
    public State state(String id) {
        ModGraph graph = fallback.graph();
        ModInfo mod = graph.get(id);
        if (mod == null) {
            return State.LOCKED;
        }
        // Only these three lock reasons give LOCKED, and they are checked before any location, so
        // a protected mod reads LOCKED even with a jar move pending; other lock reasons fall
        // through.
        var lock = fallback.planner().lockReason(id);
        if (lock == SwitchPlanner.LockReason.PROTECTED
                || lock == SwitchPlanner.LockReason.PROTECTED_PART
                || lock == SwitchPlanner.LockReason.BUILTIN) {
            return State.LOCKED;
        }
        if (mod.loaded()) {
            // A live-off root wins over any jar move: it reads PENDING_ON when it would load again
            // after a restart (still in the mods folder, no start-off flag), OFF_LIVE otherwise.
            if (LiveState.isOff(graph.rootOf(id))) {
                return onAfterRestart(graph.rootOf(id)) ? State.PENDING_ON : State.OFF_LIVE;
            }
            ModInfo root = graph.get(graph.rootOf(id));
            // Running now, but the movable root jar was already moved to the disabled location, so
            // the tree is off from the next start.
            if (root.isMovable() && fallback.location(root) == RestartFallback.Location.DISABLED) {
                return State.PENDING_OFF;
            }
            return State.ON;
        }
        ModInfo root = graph.get(graph.rootOf(id));
        // Not loaded: a movable root jar already back in the mods folder loads at the next start;
        // a non-movable root, or a jar elsewhere, is plain OFF.
        return root.isMovable() && fallback.location(root) == RestartFallback.Location.MODS
                ? State.PENDING_ON
                : State.OFF;
    }

    /**
     * The reasons against a live switch of the mod's tree, computed now.
     * {@link #cachedLiveReasons} gives the result of the background pass instead.
     */
    public List<String> liveReasons(String id) {
        // Always analyses the tree root rather than the given id, so all mods of one tree share a
        // verdict.
        return LiveSwitcher.reasonsAgainstLive(fallback.graph().rootOf(id));
    }

    /** The cached live verdict, in case the background pass already has one. */
    public Optional<List<String>> cachedLiveReasons(String id) {
        // Empty while the background pass has no verdict for the root; peekToggle relies on this
        // and never waits.
        return LiveSwitcher.cachedReasons(fallback.graph().rootOf(id));
    }

    /** Starts the background pass for all loaded, non-builtin root mods. */
    public void checkAllInBackground() {
        ModGraph graph = fallback.graph();
        List<String> ids = new java.util.ArrayList<>();
        for (ModInfo mod : graph.all()) {
            // Only roots without a parent are queued, since verdicts are kept per tree root.
            if (mod.loaded() && mod.source() != ModInfo.Source.BUILTIN && mod.parentId() == null) {
                ids.add(mod.id());
            }
        }
        LiveSwitcher.analyzeInBackground(ids);
    }

    /** Refreshes the fallback, then plans toggling one mod. */
    public Toggle planToggle(String id) {
        // Refreshing first lets state() inside peekToggle see jar moves made outside this service.
        fallback.refresh();
        return peekToggle(id);
    }

    /**
     * Plans toggling one mod without refreshing first: the opposite of its
     * current state, live when possible, at the next start otherwise. Only
     * cached live reasons are used.
     */
    public Toggle peekToggle(String id) {
        State state = state(id);
        // Every other state, LOCKED and PENDING_ON included, plans a turn-off.
        boolean turnOn = state == State.OFF || state == State.OFF_LIVE
                || state == State.PENDING_OFF;
        // With wait false only cached verdicts are read, so this returns at once and can show LIVE
        // for a unit whose analysis has not finished.
        return plan(java.util.Set.of(id), turnOn, false);
    }

    /**
     * Plans a live switch; when it is not possible it falls back to a plan
     * for the next start, together with the reasons against live.
     */
    public Toggle plan(java.util.Set<String> ids, boolean turnOn) {
        // With wait true each unit's live reasons are computed now instead of read from the cache.
        return plan(ids, turnOn, true);
    }

    /**
     * Yields LIVE only when the live planner accepts and no unit has a reason against live;
     * otherwise RESTART with the gathered reasons as liveReasons. Example: turning on a live-off
     * mod whose verdict holds one reason gives RESTART, with that reason prefixed by the unit id.
     */
    private Toggle plan(java.util.Set<String> ids, boolean turnOn, boolean wait) {
        ModGraph graph = fallback.graph();
        java.util.Set<String> protectedIds = fallback.protectedIds();
        // Undoing a change that is still pending for the next start is a
        // plain restart toggle.
        boolean undoPending = false;
        for (String id : ids) {
            State s = state(id);
            // One pending id is enough to send the whole batch down the plain restart path, with
            // no live reasons attached.
            if ((turnOn && s == State.PENDING_OFF) || (!turnOn && s == State.PENDING_ON)) {
                undoPending = true;
            }
        }
        if (!undoPending) {
            // A fresh planner over the same graph that judges what runs by isRunning, so live-off
            // trees count as not running.
            SwitchPlanner live = new SwitchPlanner(graph, this::isRunning, protectedIds, false);
            var plan = turnOn ? live.planEnable(ids) : live.planDisable(ids);
            List<String> reasons = new java.util.ArrayList<>();
            if (plan.ok()) {
                for (String unit : plan.units()) {
                    ModInfo info = graph.get(unit);
                    // A unit not loaded yet is added; the adder says why
                    // that cannot happen live.
                    if (turnOn && info != null && !info.loaded()) {
                        // addReasons ignores needs met by other units of this same plan, and the
                        // continue skips the remaining live checks for an unloaded unit.
                        for (String r : addReasons(info, plan.units())) {
                            reasons.add(unit + ": " + r);
                        }
                        continue;
                    }
                    // Turning on live needs the unit to be switched off live.
                    if (turnOn && !LiveState.isOff(unit)) {
                        reasons.add(unit + ": not turned off live");
                    }
                    // A network mod may only be switched live outside a world.
                    if (inWorld.getAsBoolean() && LiveSwitcher.touchesNetwork(unit)) {
                        reasons.add(unit + ": " + NETWORK_REASON);
                    }
                    // With wait the verdict is computed now; without it, a unit with no cached
                    // verdict counts as having no reasons.
                    List<String> unitReasons = wait ? liveReasons(unit)
                            : cachedLiveReasons(unit).orElse(List.of());
                    // Without a cached verdict the analysis is started in the
                    // background; this plan shows no reasons for it yet.
                    if (!wait && cachedLiveReasons(unit).isEmpty()) {
                        LiveSwitcher.analyzeInBackground(List.of(graph.rootOf(unit)));
                    }
                    for (String r : unitReasons) {
                        reasons.add(unit + ": " + r);
                    }
                }
                // All units passed: the live plan is used as is and no restart plan is built.
                if (reasons.isEmpty()) {
                    return new Toggle(Mode.LIVE, plan, List.of(), List.of());
                }
            } else {
                // A rejected live plan still leads to a restart plan, and its problems are shown
                // as the reasons against live.
                reasons.addAll(plan.problems());
            }
            // Turning on: trees that are off live but still in the mods
            // folder only need their start-off flag changed.
            Toggle restart = turnOn && plan.ok()
                    ? restartEnable(ids, plan)
                    : restartToggle(ids, turnOn);
            // The restart plan's problems decide ok(); the reasons gathered above replace the
            // empty liveReasons that restartEnable and restartToggle return.
            return new Toggle(Mode.RESTART, restart.plan(), restart.problems(), reasons);
        }
        // Undo path: a plain restart plan with no live reasons.
        return restartToggle(ids, turnOn);
    }

    /** Turned off live now and still in the mods folder. */
    private boolean liveOffInMods(String root) {
        ModInfo mod = fallback.graph().get(root);
        // A non-movable mod has no other location, so for it only the live-off test counts.
        return mod != null && mod.loaded() && LiveState.isOff(root)
                && (!mod.isMovable() || fallback.location(mod) == RestartFallback.Location.MODS);
    }

    /** Off live now, but not marked to start off: on again after the next restart. */
    private boolean onAfterRestart(String root) {
        // The start-off flag is what keeps a live-off tree off; without it the tree loads again on
        // the next start.
        return liveOffInMods(root) && !fallback.startOff().contains(root);
    }

    /**
     * A restart plan for turning on: units whose tree is off live but still
     * in the mods folder are taken as they are, the rest is planned as usual.
     * An "already on" problem for one of the live-off units is not an error
     * here.
     */
    private Toggle restartEnable(java.util.Set<String> ids, SwitchPlanner.Plan livePlan) {
        // Units are judged by their root: one whose root is live-off and still in the mods folder
        // needs no jar move at all.
        ModGraph graph = fallback.graph();
        List<String> liveOff = new java.util.ArrayList<>();
        for (String unit : livePlan.units()) {
            if (liveOffInMods(graph.rootOf(unit))) {
                liveOff.add(unit);
            }
        }
        if (liveOff.isEmpty()) {
            // No live-off units: the ordinary restart plan for the requested ids.
            return restartToggle(ids, true);
        }
        java.util.Set<String> rest = new java.util.LinkedHashSet<>();
        for (String unit : livePlan.units()) {
            if (!liveOff.contains(unit)) {
                rest.add(unit);
            }
        }
        List<String> units = new java.util.ArrayList<>(liveOff);
        List<String> problems = new java.util.ArrayList<>();
        if (!rest.isEmpty()) {
            // Only the remaining units go to the fallback's planner; units it adds on top are
            // merged below.
            SwitchPlanner.Plan other = fallback.planner().planEnable(rest);
            units.addAll(other.units());
            for (String p : other.problems()) {
                // A problem beginning "<unit>: already on" for a live-off unit is dropped, since
                // that unit is loaded but off live rather than truly on; all other problems stay.
                if (liveOff.stream().noneMatch(u -> p.startsWith(u + ": already on"))) {
                    problems.add(p);
                }
            }
        }
        // Live-off units come first, and the LinkedHashSet drops units the planner returned again
        // while keeping that order; the requested ids are kept as given.
        var plan = new SwitchPlanner.Plan(
                SwitchPlanner.Action.ENABLE, List.copyOf(ids),
                List.copyOf(new java.util.LinkedHashSet<>(units)), List.copyOf(problems));
        return new Toggle(Mode.RESTART, plan, plan.problems(), List.of());
    }

    /**
     * Applies a restart plan: the mods of trees turned off live stay in the
     * mods folder (only their start-off flag changes), the rest takes the
     * normal jar swap.
     */
    private List<String> applyRestart(SwitchPlanner.Plan plan) {
        ModGraph graph = fallback.graph();
        boolean off = plan.action() == SwitchPlanner.Action.DISABLE;
        List<String> rest = new java.util.ArrayList<>();
        List<String> startOffOnly = new java.util.ArrayList<>();
        for (String unit : plan.units()) {
            String root = graph.rootOf(unit);
            // A live-off root only has its start-off flag changed; the root id is collected here,
            // not the unit.
            if (liveOffInMods(root)) {
                startOffOnly.add(root);
            } else {
                rest.add(unit);
            }
        }
        if (startOffOnly.isEmpty()) {
            // No live-off trees: the fallback applies the whole plan.
            return fallback.apply(plan);
        }
        if (!plan.problems().isEmpty()) {
            // Problems stop the run here, before any jar moves or flag changes.
            return plan.problems();
        }
        // The rest goes to the fallback as a reduced plan with the same action and requested ids.
        List<String> errors = rest.isEmpty() ? new java.util.ArrayList<>()
                : new java.util.ArrayList<>(fallback.apply(new SwitchPlanner.Plan(
                        plan.action(), plan.requested(), rest, plan.problems())));
        // Flags change only when every jar move succeeded; after a failed move the live-off trees
        // keep their old flags.
        if (errors.isEmpty()) {
            for (String root : startOffOnly) {
                // With off true the tree is flagged to start off; with false the flag is cleared,
                // so it loads again.
                fallback.markStartOff(root, off);
            }
            dev.lanvozo.LanvoZo.LOGGER.info("{} at the next start (switched off live now): {}",
                    off ? "Off" : "On", startOffOnly);
        }
        return errors;
    }

    private Toggle restartToggle(java.util.Set<String> ids, boolean turnOn) {
        SwitchPlanner planner = fallback.planner();
        // The plan's problems are copied into the Toggle, so ok() reflects this planner's verdict.
        var plan = turnOn ? planner.planEnable(ids) : planner.planDisable(ids);
        return new Toggle(Mode.RESTART, plan, plan.problems(), List.of());
    }

    /**
     * Applies a toggle as a user switch; {@code notes} collects the messages
     * of the run. Returns the errors, empty on success.
     */
    public List<String> apply(Toggle toggle, List<String> notes) {
        return apply(toggle, notes, SwitchSource.USER);
    }

    /**
     * Applies a toggle as a tracked run: {@code BEFORE_SWITCH} is asked
     * first (a veto cancels it, a listener failure vetoes), and once the
     * run is done {@code AFTER_SWITCH} fires with the whole {@link
     * dev.lanvozo.api.SwitchResult}.
     */
    public List<String> apply(Toggle toggle, List<String> notes,
                              SwitchSource source) {
        // A plan with problems returns as is: no veto is asked and no AFTER_SWITCH fires.
        if (!toggle.ok()) {
            return toggle.problems();
        }
        var action = toggle.plan().action() == SwitchPlanner.Action.DISABLE
                ? dev.lanvozo.api.SwitchAction.TURN_OFF
                : dev.lanvozo.api.SwitchAction.TURN_ON;
        var mode = toggle.mode() == Mode.LIVE
                ? dev.lanvozo.api.SwitchMode.LIVE
                : dev.lanvozo.api.SwitchMode.RESTART;
        // Copied once, so the veto and the result report the same unit list.
        var units = List.copyOf(toggle.plan().units());
        String veto = veto(action, mode, units, source);
        // A veto becomes the only error and nothing is applied, but AFTER_SWITCH still fires, with
        // success false.
        List<String> errors = veto != null
                ? List.of("vetoed: " + veto)
                : applyChecked(toggle, notes, source);
        // applyChecked adds to notes, so the caller must pass a mutable list; the event gets a
        // copy taken after the run.
        fireAfter(new dev.lanvozo.api.SwitchResult(errors.isEmpty(), action, mode,
                units, source, errors, List.copyOf(notes)));
        return errors;
    }

    /**
     * Asks the {@code BEFORE_SWITCH} listeners; crash-guard runs and empty
     * switches are not asked. Returns the veto reason, or null.
     */
    private static String veto(dev.lanvozo.api.SwitchAction action, dev.lanvozo.api.SwitchMode mode,
                               List<String> units, SwitchSource source) {
        // Crash-guard runs are never asked, so listeners cannot veto them; an empty switch has
        // nothing to ask about.
        if (source == SwitchSource.CRASH_GUARD || units.isEmpty()) {
            return null;
        }
        try {
            // A non-null answer from the invoker is the veto reason.
            return dev.lanvozo.api.LanvoZoEvents.BEFORE_SWITCH.invoker().check(
                    new dev.lanvozo.api.LanvoZoEvents.SwitchRequest(action, mode, units, source));
        } catch (RuntimeException e) {
            // A crashing listener never waves a switch through silently.
            dev.lanvozo.LanvoZo.LOGGER.error("A BEFORE_SWITCH listener failed; switch not done", e);
            return "a listener failed (" + e + ")";
        }
    }

    private static void fireAfter(dev.lanvozo.api.SwitchResult result) {
        // Listener failures are logged and swallowed, so the run's errors still reach the caller.
        try {
            dev.lanvozo.api.LanvoZoEvents.AFTER_SWITCH.invoker().onSwitched(result);
        } catch (RuntimeException e) {
            dev.lanvozo.LanvoZo.LOGGER.error("An AFTER_SWITCH listener failed", e);
        }
    }

    private List<String> applyChecked(Toggle toggle, List<String> notes,
                                      SwitchSource source) {
        // RESTART toggles go to applyRestart; the rest of this method is the live path.
        if (toggle.mode() == Mode.RESTART) {
            return applyRestart(toggle.plan());
        }
        boolean off = toggle.plan().action() == SwitchPlanner.Action.DISABLE;
        List<String> units = toggle.plan().units();
        ModGraph graph = fallback.graph();
        List<String> switched = new java.util.ArrayList<>();
        List<String> toLoad = new java.util.ArrayList<>();
        for (String unit : units) {
            ModInfo info = graph.get(unit);
            // Turning off, unknown ids and already loaded units go to the live switcher; only an
            // unloaded unit that is being turned on needs loading.
            if (off || info == null || info.loaded()) {
                switched.add(unit);
            } else {
                // Not loaded yet and turned on: it is added, live or at the
                // next start.
                toLoad.add(unit);
            }
        }
        List<String> errors = new java.util.ArrayList<>();
        if (!switched.isEmpty()) {
            LiveSwitcher.Result result = off ? LiveSwitcher.turnOff(switched) : LiveSwitcher.turnOn(switched);
            if (!result.ok()) {
                // A failed live switch returns at once: nothing is recorded or persisted, the
                // toLoad units are untouched and no refresh runs.
                return result.errors();
            }
            notes.addAll(result.notes());
            // Record the switch before persisting it; crash-guard runs are
            // not recorded with the guard.
            dev.lanvozo.core.live.SwitchMemory.switched();
            if (source != SwitchSource.CRASH_GUARD) {
                dev.lanvozo.core.live.SwitchGuard.recordSwitch(switched, off, source.name());
            }
            for (String unit : switched) {
                // keepLive errors are collected but do not undo the live switch already done.
                errors.addAll(keepLive(unit, off));
            }
        }
        if (!toLoad.isEmpty()) {
            List<java.nio.file.Path> jars = new java.util.ArrayList<>();
            for (String unit : toLoad) {
                // The jar is first moved to the mods location, and then its enabled path is handed
                // to addJars.
                errors.addAll(fallback.persist(unit, RestartFallback.Location.MODS));
                jars.add(fallback.enabledPath(RestartFallback.jarName(graph.get(unit).jar())));
            }
            // addJars marks each jar as handled, so the folder watcher does not report it as a new
            // drop.
            AddReport report = addJars(jars);
            notes.addAll(report.notes());
            errors.addAll(report.errors());
            // A unit that could only be added at the next start counts as an error of this live
            // run.
            for (String r : report.restart()) {
                errors.add(r);
            }
        }
        // Refreshed last, so state() reflects both the live switch and any jar moves.
        fallback.refresh();
        return errors;
    }

    /**
     * The reasons against adding the mod live; a need for another mod of the
     * same batch does not count.
     */
    private List<String> addReasons(ModInfo info, List<String> batch) {
        try {
            ModAdder.Candidate c = ModAdder.peek(info.jar());
            List<String> reasons = new java.util.ArrayList<>();
            for (String r : ModAdder.reasonsAgainst(c)) {
                // A reason "needs X ..." is dropped when X is another unit of the batch. Example:
                // with batch [lib, app], app's reason "needs lib 1.0" is dropped, while "needs
                // other 1.0" stays.
                if (batch.stream().noneMatch(b -> !b.equals(info.id()) && r.startsWith("needs " + b + " "))) {
                    reasons.add(r);
                }
            }
            return reasons;
        } catch (IOException e) {
            // An unreadable jar gives its exception message as the only reason, which pushes the
            // toggle to RESTART.
            return List.of(e.getMessage());
        }
    }

    // ---------------------------------------------------------------
    // Adding mods - live when possible, otherwise at the next start.
    // ---------------------------------------------------------------

    /**
     * What one add run did: the mods added live, the mods waiting for the
     * next start (with the reason), the errors, and the notes of the adder.
     */
    public record AddReport(List<String> added, List<String> restart,
                            List<String> errors, List<String> notes) {}

    /**
     * Adds loader jars: metadata read first, then dependency order so one
     * run can carry a library and its mod - live when the feasibility check
     * says so, otherwise as a jar at the next start.
     */
    public AddReport addJars(List<java.nio.file.Path> jars) {
        List<String> added = new java.util.ArrayList<>();
        List<String> restart = new java.util.ArrayList<>();
        List<String> errors = new java.util.ArrayList<>();
        List<String> notes = new java.util.ArrayList<>();
        List<ModAdder.Candidate> waiting = new java.util.ArrayList<>();
        for (java.nio.file.Path jar : jars) {
            // The folder watcher must not report these jars as new drops.
            NewModWatcher.handled(jar);
            try {
                // A read failure is reported for that jar, and the jar is left out of the rest of
                // the run.
                waiting.add(ModAdder.read(jar));
            } catch (IOException e) {
                errors.add(jar.getFileName() + ": " + e.getMessage());
            }
        }
        // Dependency order: passes repeat while one makes progress; a cycle
        // stays waiting and is reported.
        boolean progress = true;
        // Example: jars [app, lib], with app needing lib. Pass one skips app because lib still
        // waits, then handles lib. Pass two finds nothing waiting for app and handles it. If lib
        // went to restart, app is still tried and its own check decides.
        while (!waiting.isEmpty() && progress) {
            progress = false;
            for (ModAdder.Candidate c : List.copyOf(waiting)) {
                // A dependency still waiting in this same run is loaded
                // before it - everything else goes into the feasibility check.
                java.util.Set<String> waitingIds = new java.util.HashSet<>();
                // Rebuilt for each candidate, because waiting shrinks during the pass.
                waiting.forEach(w -> waitingIds.add(w.id()));
                // A self-dependency is ignored; only ids waiting in this run block, and other
                // dependencies are left to the feasibility check.
                if (ModAdder.dependencies(c).stream().anyMatch(d -> !d.equals(c.id()) && waitingIds.contains(d))) {
                    continue;
                }
                // Removed before the check, so each candidate is handled once whatever the
                // outcome.
                waiting.remove(c);
                progress = true;
                List<String> reasons = ModAdder.reasonsAgainst(c);
                if (!reasons.isEmpty()) {
                    // Entries read "id: reason; reason", the form dropFiles cuts at the first
                    // colon.
                    restart.add(c.id() + ": " + String.join("; ", reasons));
                    continue;
                }
                ModAdder.Result result = ModAdder.add(c);
                if (result.ok()) {
                    added.add(c.id());
                    notes.addAll(result.notes());
                } else {
                    errors.addAll(result.errors());
                    // A failed add can still leave work for the next start, and that work is
                    // reported in restart.
                    restart.addAll(result.restart());
                }
            }
        }
        // Reached only when a pass made no progress, so each remaining candidate waits on another
        // one that remains. Example: A needs B and B needs A.
        for (ModAdder.Candidate c : waiting) {
            restart.add(c.id() + ": dependency cycle");
        }
        // Refreshed, so the graph includes the mods just added.
        fallback.refresh();
        // Their rows read "checking" until a verdict is cached, so the check is started for them.
        LiveSwitcher.analyzeInBackground(added);
        return new AddReport(added, restart, errors, notes);
    }

    /**
     * Copies jars from anywhere into the mods folder first, then adds the
     * new ones through the same live-or-restart logic.
     */
    public AddReport dropFiles(List<java.nio.file.Path> files) {
        return dropFiles(files, SwitchSource.USER);
    }

    /** {@link #dropFiles} for a known origin, passed on to the {@code AFTER_SWITCH} event. */
    public AddReport dropFiles(List<java.nio.file.Path> files,
                               SwitchSource source) {
        List<String> errors = new java.util.ArrayList<>();
        List<java.nio.file.Path> copied = new java.util.ArrayList<>();
        for (java.nio.file.Path file : files) {
            String name = file.getFileName().toString();
            // The extension check ignores case, so "Mod.JAR" passes; directories and nonexistent
            // paths are refused.
            if (!name.toLowerCase(java.util.Locale.ROOT).endsWith(".jar") || !java.nio.file.Files.isRegularFile(file)) {
                errors.add(name + ": not a .jar file");
                continue;
            }
            try {
                // The metadata is read from the source file first, so duplicate ids are refused
                // before anything is copied.
                ModAdder.Candidate c = ModAdder.read(file);
                if (fallback.graph().contains(c.id())) {
                    errors.add(name + ": " + c.id() + " is already installed");
                    continue;
                }
                java.nio.file.Path target = fallback.modsDir().resolve(name);
                // A name already used in either the mods or the disabled location is refused, so
                // no jar is overwritten.
                if (java.nio.file.Files.exists(target) || java.nio.file.Files.exists(fallback.disabledPath(name))) {
                    errors.add(name + ": a file with this name is already in the mods folder");
                    continue;
                }
                // A copied jar stays in the mods folder whatever addJars reports afterwards.
                java.nio.file.Files.copy(file, target);
                copied.add(target);
            } catch (IOException e) {
                errors.add(name + ": " + e.getMessage());
            }
        }
        // Only the copied jars go on; addJars also marks them handled for the watcher.
        AddReport report = addJars(copied);
        List<String> allErrors = new java.util.ArrayList<>(errors);
        allErrors.addAll(report.errors());
        AddReport result = new AddReport(report.added(), report.restart(), allErrors, report.notes());
        // AFTER_SWITCH fires only when something was added or waits for restart; a run that
        // produced only errors fires nothing.
        if (!report.added().isEmpty() || !report.restart().isEmpty()) {
            List<String> ids = new java.util.ArrayList<>(report.added());
            // The id is the text before the first colon: "foo: needs bar" gives "foo", and an
            // entry without a colon gives an empty id.
            report.restart().forEach(r -> ids.add(r.substring(0, Math.max(0, r.indexOf(':')))));
            // The mode is RESTART as soon as one jar waits, and success requires no error at all,
            // drop errors included.
            fireAfter(new dev.lanvozo.api.SwitchResult(allErrors.isEmpty(),
                    dev.lanvozo.api.SwitchAction.ADD,
                    report.restart().isEmpty()
                            ? dev.lanvozo.api.SwitchMode.LIVE
                            : dev.lanvozo.api.SwitchMode.RESTART,
                    ids, source, allErrors, report.notes()));
        }
        return result;
    }

    /**
     * Keeps a live switch across the next full restart: records the
     * start-off flag (with whether the tree has registry entries to handle)
     * and keeps the jar in the mods folder.
     */
    private List<String> keepLive(String unit, boolean off) {
        // Flags are kept per tree root, whichever unit was switched.
        String root = fallback.graph().rootOf(unit);
        // Registry entries tracked for the tree, harmless or not.
        boolean needsInit = !dev.lanvozo.core.live.tracking.RegistryTracker.harmlessEntriesOf(root).isEmpty()
                || !dev.lanvozo.core.live.tracking.RegistryTracker.entriesOf(root).isEmpty();
        fallback.markStartOff(root, off, needsInit);
        // The jar stays in the mods folder either way: a live-off tree is kept off by its flag,
        // not by moving its jar.
        return fallback.persist(root, RestartFallback.Location.MODS);
    }

    // ---------- restore the live-off at start ----------

    /** The outcome of the start-off pass. */
    public record StartOffReport(List<String> off, List<String> failed) {}

    /**
     * Switches off live again exactly the trees that were off live when the
     * game was closed.
     */
    public StartOffReport restoreStartOff() {
        LiveSwitcher.settleWithheld();
        ModGraph graph = fallback.graph();
        java.util.Set<String> wanted = new java.util.LinkedHashSet<>();
        // Each stored flag is cleared, skipped or queued.
        for (String id : fallback.startOff()) {
            ModInfo mod = graph.get(id);
            if (mod == null || !mod.loaded()) {
                // A mod that is gone or not loaded loses its flag.
                fallback.markStartOff(id, false);
                continue;
            }
            // Already off live: nothing to redo.
            if (!LiveState.isOff(id)) {
                wanted.add(id);
            }
        }
        if (wanted.isEmpty()) {
            // Nothing to redo, so no event fires.
            return new StartOffReport(List.of(), List.of());
        }
        // Without the agent no live switch is possible.
        LiveSwitcher.Result result = AgentBridge.canRedefine()
                ? switchLive(wanted, true, SwitchSource.STARTUP)
                : new LiveSwitcher.Result(false, List.of("agent not loaded"), List.of());
        // The switch ran with the STARTUP source: listeners could veto it, and on success keepLive
        // set each flag again.
        if (result.ok()) {
            dev.lanvozo.LanvoZo.LOGGER.info("Switched off again at start (were off when the game closed): {}", wanted);
            return new StartOffReport(List.copyOf(wanted), List.of());
        }
        // The live switch failed: they stay on now and their jars are moved
        // out, so they are off after the next restart.
        dev.lanvozo.LanvoZo.LOGGER.warn("Could not switch {} off at start ({}); they are off after the next restart",
                wanted, result.errors());
        // The flag is cleared and the jar moved to the disabled location, so the tree no longer
        // loads from the next start; persist errors are not collected here.
        for (String id : wanted) {
            fallback.markStartOff(id, false);
            fallback.persist(id, RestartFallback.Location.DISABLED);
        }
        fallback.refresh();
        // Every wanted tree is listed as failed, since one live switch carried them all.
        return new StartOffReport(List.of(), List.copyOf(wanted));
    }

    // ---------- live switch ----------

    /** Switches trees live and keeps the switch across restarts (fires events). */
    public LiveSwitcher.Result switchLive(java.util.Set<String> ids, boolean off) {
        return switchLive(ids, off, SwitchSource.USER);
    }

    /** {@link #switchLive} for a known origin. */
    public LiveSwitcher.Result switchLive(java.util.Set<String> ids, boolean off,
                                          SwitchSource source) {
        var action = off ? dev.lanvozo.api.SwitchAction.TURN_OFF
                : dev.lanvozo.api.SwitchAction.TURN_ON;
        // Copied so the veto and the event see one fixed list.
        List<String> list = List.copyOf(ids);
        String veto = veto(action, dev.lanvozo.api.SwitchMode.LIVE, list, source);
        LiveSwitcher.Result result;
        if (veto != null) {
            // A veto skips the switch, but the AFTER_SWITCH event below still fires.
            result = new LiveSwitcher.Result(false, List.of("vetoed: " + veto), List.of());
        } else {
            result = off ? LiveSwitcher.turnOff(ids) : LiveSwitcher.turnOn(ids);
            if (result.ok()) {
                // Crash-guard runs are not recorded with the guard.
                if (source != SwitchSource.CRASH_GUARD) {
                    dev.lanvozo.core.live.SwitchGuard.recordSwitch(List.copyOf(ids), off,
                            source.name());
                }
                for (String id : ids) {
                    // keepLive persists each switched tree; its errors are not part of the
                    // returned Result.
                    keepLive(id, off);
                }
                // Refreshed only after success; a failed live switch leaves flags and jars as they
                // were.
                fallback.refresh();
            }
        }
        // Fired in every case, vetoed or failed included, with the same errors the caller gets
        // back.
        fireAfter(new dev.lanvozo.api.SwitchResult(result.ok(), action,
                dev.lanvozo.api.SwitchMode.LIVE, list, source,
                result.errors(), result.notes()));
        return result;
    }
}
