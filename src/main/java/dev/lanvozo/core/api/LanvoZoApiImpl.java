/*
 * Implements the public mod-switching API as a thin layer over the service returned by
 * LanvoZo.service(). Read calls refresh the fallback's mod graph and convert each mod into an
 * immutable status record. Previews only run plan(), while turnOn and turnOff also pass the plan
 * to apply. Mutating calls first pass a pluggable render-thread check and fail with
 * IllegalStateException off that thread or before initialisation. Most methods synchronize on the
 * single INSTANCE, so plan and apply steps from different callers never interleave.
 */
package dev.lanvozo.core.api;

import dev.lanvozo.LanvoZo;
import dev.lanvozo.api.AddResult;
import dev.lanvozo.api.LanvoZoApi;
import dev.lanvozo.api.ModState;
import dev.lanvozo.api.ModStatus;
import dev.lanvozo.api.ProfileResult;
import dev.lanvozo.api.SwitchAction;
import dev.lanvozo.api.SwitchMode;
import dev.lanvozo.api.SwitchPreview;
import dev.lanvozo.api.SwitchResult;
import dev.lanvozo.api.SwitchSource;
import dev.lanvozo.core.AgentBridge;
import dev.lanvozo.core.ModSwitchService;
import dev.lanvozo.core.graph.ModGraph;
import dev.lanvozo.core.graph.ModInfo;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The default {@link LanvoZoApi} implementation, backed by the running
 * {@link ModSwitchService}. Mutating calls check the render-thread contract installed through
 * {@link #setRenderThreadCheck} and return a structured {@link SwitchResult}.
 */
public final class LanvoZoApiImpl implements LanvoZoApi {
    /**
     * The private constructor makes this the only instance, so the synchronized methods all share
     * one lock.
     */
    public static final LanvoZoApiImpl INSTANCE = new LanvoZoApiImpl();

    /**
     * "Is the caller on the render/client thread?" The default is permissive. Lets the API enforce
     * the thread contract without core depending on Minecraft classes.
     */
    private static volatile BooleanSupplier onRenderThread = () -> true;

    private LanvoZoApiImpl() {}

    /** Installs the check used to decide whether the caller is on the render thread. */
    public static void setRenderThreadCheck(BooleanSupplier check) {
        // Replaces the check for every later call; the volatile field makes the new check visible
        // to other threads.
        onRenderThread = check;
    }

    private static ModSwitchService service() {
        // Null means initialisation has not yet happened, so every service-backed call throws
        // until then.
        ModSwitchService service = LanvoZo.service();
        if (service == null)
            throw new IllegalStateException("LanvoZo is not initialised yet");
        return service;
    }

    /** Mutating calls are only valid on the render/client thread. */
    private static void requireRenderThread() {
        if (!onRenderThread.getAsBoolean())
            throw new IllegalStateException("LanvoZo can only switch mods on the client (render) thread");
    }

    @Override
    public boolean isLiveAvailable() {
        return AgentBridge.canRedefine();
    }

    @Override
    public synchronized List<ModStatus> mods() {
        // The graph is refreshed before every listing, so statuses reflect the current mod set.
        ModSwitchService service = service();
        ModGraph graph = service.fallback().refresh();
        List<ModStatus> result = new ArrayList<>();
        for (ModInfo mod : graph.all())
            result.add(toStatus(service, graph, mod));
        // Sorted by display name, ignoring case, rather than by id.
        result.sort((a, b) -> a.name().compareToIgnoreCase(b.name()));
        return result;
    }

    @Override
    public synchronized Optional<ModStatus> status(String modId) {
        ModSwitchService service = service();
        ModGraph graph = service.fallback().refresh();
        // An unknown id gives an empty Optional instead of throwing.
        ModInfo mod = graph.get(modId);
        return mod == null ? Optional.empty() : Optional.of(toStatus(service, graph, mod));
    }

    public static ModStatus toStatus(ModSwitchService service, ModGraph graph, ModInfo mod) {
        ModSwitchService.State state = service.state(mod.id());
        boolean live;
        List<String> reasons;
        // ON mods report their own live reasons; OFF / OFF_LIVE mods report those of the toggle
        // that would turn them back on.
        switch (state) {
            case ON -> {
                reasons = service.liveReasons(mod.id());
                live = reasons.isEmpty();
            }
            case OFF, OFF_LIVE -> {
                ModSwitchService.Toggle toggle = service.peekToggle(mod.id());
                // For a disabled mod, live means the planned re-enable toggle would run in LIVE
                // mode.
                live = toggle.mode() == ModSwitchService.Mode.LIVE;
                reasons = toggle.liveReasons();
            }
            // The remaining states (PENDING_OFF, PENDING_ON, LOCKED) are never reported as live
            // and carry no reasons.
            default -> {
                live = false;
                reasons = List.of();
            }
        }
        // The library flag is also set for nested and built-in mods, not only for mods marked as
        // libraries.
        return new ModStatus(
                mod.id(),
                mod.name(),
                mod.version(),
                mod.description(),
                map(state),
                live,
                List.copyOf(reasons),
                mod.library() || mod.source() == ModInfo.Source.NESTED
                        || mod.source() == ModInfo.Source.BUILTIN,
                List.copyOf(graph.dependenciesOf(mod.id())),
                List.copyOf(graph.dependentsOf(mod.id())));
    }

    public static ModState map(ModSwitchService.State state) {
        // The switch has no default branch, so adding a State constant without a mapping here
        // stops compilation.
        return switch (state) {
            case ON -> ModState.ON;
            case OFF -> ModState.OFF;
            case OFF_LIVE -> ModState.OFF_LIVE;
            case PENDING_OFF -> ModState.OFF_AFTER_RESTART;
            case PENDING_ON -> ModState.ON_AFTER_RESTART;
            case LOCKED -> ModState.LOCKED;
        };
    }

    // Preview = the Toggle produced by plan(), tagged with its mode, without applying it.

    @Override
    public SwitchPreview previewTurnOff(Collection<String> modIds) {
        return preview(modIds, false);
    }

    @Override
    public SwitchPreview previewTurnOn(Collection<String> modIds) {
        return preview(modIds, true);
    }

    private synchronized SwitchPreview preview(Collection<String> modIds, boolean on) {
        ModSwitchService service = service();
        service.fallback().refresh();
        // Copying into a LinkedHashSet removes duplicate ids but keeps the caller's order; plan()
        // only computes the toggle and changes nothing.
        ModSwitchService.Toggle t = service.plan(new LinkedHashSet<>(modIds), on);
        return new SwitchPreview(
                t.ok(),
                t.mode() == ModSwitchService.Mode.LIVE ? SwitchMode.LIVE : SwitchMode.RESTART,
                List.copyOf(t.plan().units()),
                List.copyOf(t.plan().extra()),
                List.copyOf(t.problems()),
                List.copyOf(t.liveReasons()));
    }

    // Mutating calls run on the render thread, go through plan()/apply and return a full SwitchResult.

    @Override
    public SwitchResult turnOff(Collection<String> modIds) {
        return doSwitch(modIds, false);
    }

    @Override
    public SwitchResult turnOn(Collection<String> modIds) {
        return doSwitch(modIds, true);
    }

    private synchronized SwitchResult doSwitch(Collection<String> modIds, boolean on) {
        // Checked before any refresh, so a call from the wrong thread fails without side effects.
        requireRenderThread();
        ModSwitchService service = service();
        service.fallback().refresh();
        Set<String> ids = new LinkedHashSet<>(modIds);
        // The first unknown id ends the call before planning; that failure result always reports
        // LIVE mode and lists all requested ids as units.
        for (String id : ids) {
            if (!service.fallback().graph().contains(id))
                return new SwitchResult(
                        false,
                        on ? SwitchAction.TURN_ON : SwitchAction.TURN_OFF,
                        SwitchMode.LIVE,
                        List.copyOf(ids),
                        SwitchSource.API,
                        List.of(id + ": unknown mod"),
                        List.of());
        }
        ModSwitchService.Toggle toggle = service.plan(ids, on);
        SwitchMode mode = toggle.mode() == ModSwitchService.Mode.LIVE ? SwitchMode.LIVE : SwitchMode.RESTART;
        // A mutable copy of the live reasons is handed to apply, and the same list becomes the
        // result's notes.
        List<String> notes = new ArrayList<>(toggle.liveReasons());
        List<String> errors = service.apply(toggle, notes, SwitchSource.API);
        // Success means apply returned no errors; the reported mode comes from the plan, not from
        // how apply ran.
        return new SwitchResult(
                errors.isEmpty(),
                on ? SwitchAction.TURN_ON : SwitchAction.TURN_OFF,
                mode,
                List.copyOf(toggle.plan().units()),
                SwitchSource.API,
                List.copyOf(errors),
                List.copyOf(notes));
    }

    @Override
    public List<String> profiles() {
        // Unlike most calls here this is not synchronized; it lists names straight from the
        // profile store.
        return LanvoZo.profiles().store().list().stream()
                .map(p -> p.name())
                .toList();
    }

    @Override
    public synchronized Optional<String> activeProfile() {
        return LanvoZo.profiles().active();
    }

    @Override
    public synchronized boolean saveProfile(String name) {
        // Saving counts as successful only when saveCurrent returns a non-empty Optional.
        return LanvoZo.profiles().saveCurrent(name).isPresent();
    }

    @Override
    public boolean deleteProfile(String name) {
        return LanvoZo.profiles().store().remove(name);
    }

    @Override
    public synchronized Optional<ProfileResult> applyProfile(String name) {
        requireRenderThread();
        return LanvoZo.profiles().apply(name, SwitchSource.API);
    }

    @Override
    public synchronized AddResult addJars(List<Path> jars) {
        requireRenderThread();
        // Dropped jars are reported in three lists: added, needing a restart, and errors.
        ModSwitchService.AddReport report = service().dropFiles(jars, SwitchSource.API);
        return new AddResult(List.copyOf(report.added()), List.copyOf(report.restart()), List.copyOf(report.errors()));
    }
}
