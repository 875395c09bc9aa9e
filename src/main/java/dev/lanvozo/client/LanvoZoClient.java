/*
 * Connects the LanvoZo core to the client. Initialization gives the core a render-thread check,
 * an in-world check, two live-switch hooks and an after-add action, and registers the open key, a
 * menu button and the /lanvozo command tree. A single end-of-tick handler then does the ongoing
 * work: the one-time start-off pass, opening the screen, draining crash-guard reports, showing one
 * rolled-back switch, starting the delayed background check and watching the mods folder.
 * Background threads and commands only fill NEW_JARS or set POLLING and openRequested, so jar
 * loading and screen opening happen in the tick handler.
 */
package dev.lanvozo.client;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import dev.lanvozo.LanvoZo;
import dev.lanvozo.client.screen.LanvoZoScreen;
import dev.lanvozo.client.screen.MenuButton;
import dev.lanvozo.core.ModSwitchService;
import dev.lanvozo.core.NewModWatcher;
import dev.lanvozo.core.api.LanvoZoApiImpl;
import dev.lanvozo.core.live.LiveSwitcher;
import dev.lanvozo.core.live.ModAdder;
import dev.lanvozo.core.live.Standby;
import dev.lanvozo.core.live.StartOffGuard;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_370;
import net.minecraft.class_433;
import net.minecraft.class_442;

import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public final class LanvoZoClient implements ClientModInitializer {

    /**
     * Key that opens the LanvoZo screen; registered in
     * {@link #onInitializeClient()}.
     */
    public static class_304 openKey;

    /**
     * Each toast kind has its own class_370.class_9037 instance, which is passed to
     * ClientApi.toast. NEW_MOD_TOAST is shared by the new-mod toasts and the start-off failure
     * toast.
     */
    private static final class_370.class_9037 CRASH_TOAST = new class_370.class_9037(8000L);
    private static final class_370.class_9037 RESCUE_TOAST = new class_370.class_9037(10000L);
    // Set by the /lanvozo command; the screen is opened on the next
    // client tick.
    private static volatile boolean openRequested;

    /**
     * Set once the background check of all mods has been started, about 60
     * ticks after launch.
     */
    private static boolean checkStarted;
    /**
     * True while the client has a connection to a server; handed to the
     * service as its in-world check.
     */
    private static volatile boolean inWorld;
    /**
     * Counts ticks from launch. The tick handler raises it until the background check starts, and
     * watchModsFolder raises it from 60 on, capped at Integer.MAX_VALUE. It gates both the check
     * and the folder watch and sets the 40-tick poll rhythm.
     */
    private static int startTicks;
    /** Set once the start-off pass has run. */
    private static boolean startOffRestored;

    /** Toast for newly loaded mods and for start-off failures. */
    private static final class_370.class_9037 NEW_MOD_TOAST = new class_370.class_9037(6000L);
    /**
     * Watches the mods folder for newly added mods (autoLoadNewMods). The poll
     * happens on a watch thread from {@link #WATCH_THREAD} — lowest
     * priority, so the render loop stays smooth — and finds new jars without
     * touching the main thread; only loading them happens there.
     */
    private static NewModWatcher newMods;
    /** Jars found by the background poll, waiting to be loaded on the client thread. */
    private static final java.util.concurrent.ConcurrentLinkedQueue<Path> NEW_JARS =
            new java.util.concurrent.ConcurrentLinkedQueue<>();
    /** True while a background poll is in flight, so polls never overlap. */
    private static final java.util.concurrent.atomic.AtomicBoolean POLLING =
            new java.util.concurrent.atomic.AtomicBoolean();
    /**
     * Runs each poll on a fresh daemon thread with the lowest priority, so
     * scanning the folder never competes with rendering.
     */
    private static final java.util.concurrent.Executor WATCH_THREAD = r -> {
        // Each poll gets a new thread. POLLING ensures at most one poll runs at a time, so threads
        // do not pile up.
        Thread t = new Thread(r, "LanvoZo-ModsFolder");
        // Daemon, so a poll still scanning the folder does not keep the JVM alive at exit.
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    };

    /**
     * Only registers callbacks and hands checks to the core. Nothing is switched, loaded or opened
     * until the tick, screen and command events fire.
     */
    @Override
    public void onInitializeClient() {
        // Make main-thread assertions possible in the core.
        LanvoZoApiImpl.setRenderThreadCheck(() ->
                class_310.method_1551().method_18854());
        // Tell the service whether a world is open.
        ModSwitchService.setInWorldCheck(() -> inWorld);
        // Client-side hooks for live switches: key mappings and the HUD.
        LiveSwitcher.addHook(dev.lanvozo.client.live.KeyMappingHook.INSTANCE);
        LiveSwitcher.addHook(dev.lanvozo.client.live.HudGate.INSTANCE);
        // Reload resources after adding a mod that brings its own assets.
        ModAdder.setAfterAdd(id -> {
            // The reload only runs when ModAdder reports assets for the added id, so mods without
            // assets skip it.
            if (ModAdder.hasAssets(id)) {
                class_310.method_1551().method_1521();
            }
        });
        // The default binding is GLFW_KEY_H in the "lanvozo" category. openKey must be set here
        // before the first tick, because the tick handler reads it unconditionally.
        openKey = dev.lanvozo.client.mc.ClientApi.registerKey(
                "key.lanvozo.open", GLFW.GLFW_KEY_H, "lanvozo");

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Recomputed at the end of every tick. A read from another thread therefore sees a
            // value at most one tick old.
            inWorld = client.method_1562() != null;
            // Once the loading overlay is gone the game has started: tell the
            // standby and start-off guards and restore the start-off switches.
            if (!startOffRestored && ClientCompat.overlay(client) == null) {
                // The flag is set before the pass runs, so the pass happens exactly once. A
                // failure inside restoreStartOff is logged and never retried.
                startOffRestored = true;
                Standby.started();
                StartOffGuard.started();
                restoreStartOff(client);
            }
            // Loops until method_1436 returns false, so every pending press is handled within this
            // tick rather than spilling into later ones.
            while (openKey.method_1436()) {
                openScreen(client);
            }
            // The command only raises this flag, and the screen is opened here from the tick
            // handler. The flag is cleared first so one request opens one screen.
            if (openRequested) {
                openRequested = false;
                openScreen(client);
            }
            // Switch off the mods the crash guard reported.
            dev.lanvozo.core.live.CrashGuard.drain((modId, reason) -> autoDisable(client, modId, reason));
            // Report a rolled-back switch once.
            var rescue = dev.lanvozo.core.live.SwitchGuard.takeUnseenRescue();
            // takeUnseenRescue returns null when there is nothing new, so a rolled-back switch is
            // shown once, not every tick.
            if (rescue != null) {
                showRescue(client, rescue);
            }
            // The counter is only raised here while checkStarted is false. In either config the
            // check starts on the 61st tick: with autoLoadNewMods off the counter reads 61, and
            // with it on, watchModsFolder has also added one at 60, so it reads 62.
            if (!checkStarted && ++startTicks > 60) {
                checkStarted = true;
                LanvoZo.service().checkAllInBackground();
            }
            // Runs every tick, after the background-check step, so the counter it tests already
            // includes this tick's increment.
            watchModsFolder(client);
        });

        // A button on both the title screen and the pause menu.
        ScreenEvents.AFTER_INIT.register((screenClient, screen, width, height) -> {
            if (!LanvoZo.config().menuButton) {
                return;
            }
            // Only a class_433 whose method_53558 returns true counts as the pause menu. Other
            // class_433 instances get no button.
            boolean pause = screen instanceof class_433 p && p.method_53558();
            if (screen instanceof class_442 || pause) {
                // The button sits at 4,4, shows openKey.method_16007() as its label, and opens the
                // screen with the client passed to the event.
                dev.lanvozo.client.mc.ClientApi.addWidget(screen,
                        new MenuButton(4, 4, openKey.method_16007(),
                                b -> openScreen(screenClient)));
            }
        });

        // /lanvozo opens the screen, /lanvozo profile list|apply|save
        // manages profiles; the debug on|off commands only exist in a
        // development environment or with -Dlanvozo.debug=true.
        boolean debug = FabricLoader.getInstance().isDevelopmentEnvironment()
                || Boolean.getBoolean("lanvozo.debug");
        // debug is computed once during initialization. Each registration reuses that value, so
        // changing the property later has no effect.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, buildContext) -> {
            // Running plain /lanvozo only raises openRequested. The next tick opens the screen.
            var root = literal("lanvozo")
                    .executes(ctx -> {
                        openRequested = true;
                        return com.mojang.brigadier.Command.SINGLE_SUCCESS;
                    });
            // greedyString takes the rest of the line, so profile names for apply and save may
            // contain spaces.
            root.then(literal("profile")
                    .then(literal("list").executes(LanvoZoClient::listProfiles))
                    .then(literal("apply")
                            .then(argument("name", StringArgumentType.greedyString())
                                    .suggests((ctx, builder) -> {
                                        // The store is listed again every time suggestions are
                                        // requested, so newly saved profiles appear without
                                        // re-registering.
                                        LanvoZo.profiles().store().list()
                                                .forEach(p -> builder.suggest(p.name()));
                                        return builder.buildFuture();
                                    })
                                    .executes(LanvoZoClient::applyProfile)))
                    .then(literal("save")
                            .then(argument("name", StringArgumentType.greedyString())
                                    .executes(LanvoZoClient::saveProfile)))
            );
            if (debug) {
                // Note that "off" passes true and "on" passes false, matching the off flag of
                // switchLive.
                root.then(literal("debug")
                    .then(literal("off").then(argument("modid", StringArgumentType.word())
                        .executes(ctx -> debugSwitch(ctx, true))))
                    .then(literal("on").then(argument("modid", StringArgumentType.word())
                        .executes(ctx -> debugSwitch(ctx, false))))
                );
            }
            dispatcher.register(root);
        });
    }

    // Typed builders for the client command source.
    private static com.mojang.brigadier.builder.LiteralArgumentBuilder<
            net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource> literal(String name) {
        // These typed builders fix the source type to FabricClientCommandSource, so the chained
        // then calls compile without explicit generics.
        return com.mojang.brigadier.builder.LiteralArgumentBuilder.literal(name);
    }

    private static <T> com.mojang.brigadier.builder.RequiredArgumentBuilder<
            net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource, T> argument(
            String name, com.mojang.brigadier.arguments.ArgumentType<T> type) {
        return com.mojang.brigadier.builder.RequiredArgumentBuilder.argument(name, type);
    }

    /**
     * Switches a single mod through switchLive with no SwitchSource. The outcome line goes to both
     * the log and the command feedback. It returns 1 or 0 as the Brigadier result.
     */
    private static int debugSwitch(
            CommandContext<net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource> ctx,
            boolean off) {
        String id = StringArgumentType.getString(ctx, "modid");
        var r = LanvoZo.service().switchLive(java.util.Set.of(id), off);
        String line = "[LanvoZo] " + (off ? "off " : "on ") + id + ": "
                + (r.ok() ? "OK " + r.notes() : "FAILED " + r.errors());
        LanvoZo.LOGGER.info(line);
        ctx.getSource().sendFeedback(net.minecraft.class_2561.method_43470(line));
        return r.ok() ? 1 : 0;
    }

    /**
     * Prints one line per profile with its on and off counts, and returns the number of profiles
     * as the command result. When the store is empty it sends the "none" message and returns 0.
     */
    private static int listProfiles(
            CommandContext<net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource> ctx) {
        var list = LanvoZo.profiles().store().list();
        if (list.isEmpty()) {
            ctx.getSource().sendFeedback(net.minecraft.class_2561.method_43471("lanvozo.command.profile.none"));
            return 0;
        }
        // With no active profile this is null. p.name().equals(null) is then false for every
        // entry, so every line gets the bullet.
        String active = LanvoZo.profiles().active().orElse(null);
        for (var p : list) {
            ctx.getSource().sendFeedback(net.minecraft.class_2561.method_43470(
                    (p.name().equals(active) ? "▶ " : "• ") + p.name() + "  ")
                    .method_10852(net.minecraft.class_2561.method_43469(
                            "lanvozo.profiles.counts", p.onCount(), p.offCount())
                            .method_54663(0xFF94A3B8)));
        }
        return list.size();
    }

    /**
     * An empty Optional from apply means no profile has that name. A present result either failed
     * with raw errors or succeeded with a "same" or "applied" message, plus a restart note when
     * needed.
     */
    private static int applyProfile(
            CommandContext<net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource> ctx) {
        String name = StringArgumentType.getString(ctx, "name");
        var result = LanvoZo.profiles().apply(name, dev.lanvozo.api.SwitchSource.USER);
        if (result.isEmpty()) {
            ctx.getSource().sendError(net.minecraft.class_2561.method_43469(
                    "lanvozo.command.profile.unknown", name));
            return 0;
        }
        var r = result.get();
        if (!r.ok()) {
            // Show the raw switch errors where the command was typed.
            ctx.getSource().sendError(net.minecraft.class_2561.method_43470(
                    "[LanvoZo] " + String.join("; ", r.errors())));
            return 0;
        }
        // Example: a profile that turns 2 mods off and 1 on fills lanvozo.toast.profile_applied
        // with name, 2 and 1. nothingToDo picks the shorter profile_same message instead.
        var text = r.nothingToDo()
                ? net.minecraft.class_2561.method_43469("lanvozo.toast.profile_same", name)
                : net.minecraft.class_2561.method_43469("lanvozo.toast.profile_applied",
                        name, r.turnedOff().size(), r.turnedOn().size());
        if (r.needsRestart()) {
            // The restart note is appended to the result of text.method_27661(), so it follows
            // whichever message was chosen above.
            text = text.method_27661().method_10852(
                    net.minecraft.class_2561.method_43471("lanvozo.toast.profile_restart"));
        }
        ctx.getSource().sendFeedback(
                net.minecraft.class_2561.method_43470("[LanvoZo] ").method_10852(text));
        return 1;
    }

    /**
     * saveCurrent returns empty when it does not accept the name, which is reported as a bad name
     * and returns 0.
     */
    private static int saveProfile(
            CommandContext<net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource> ctx) {
        String name = StringArgumentType.getString(ctx, "name");
        var saved = LanvoZo.profiles().saveCurrent(name);
        if (saved.isEmpty()) {
            ctx.getSource().sendError(net.minecraft.class_2561.method_43471(
                    "lanvozo.command.profile.bad_name"));
            return 0;
        }
        ctx.getSource().sendFeedback(net.minecraft.class_2561.method_43470("[LanvoZo] ").method_10852(
                net.minecraft.class_2561.method_43469("lanvozo.toast.profile_saved",
                        saved.get().name())));
        return 1;
    }

    /**
     * Switches a crashed mod off (crash guard, render thread) and announces it
     * with a toast and a chat line. Returns an error message if the switch
     * failed, otherwise null.
     */
    private static String autoDisable(class_310 client, String modId, String reason) {
        // true switches the mod off, and CRASH_GUARD is passed as the SwitchSource. On failure the
        // joined errors are returned, and no toast or chat line is shown.
        var r = LanvoZo.service().switchLive(
                java.util.Set.of(modId), true, dev.lanvozo.api.SwitchSource.CRASH_GUARD);
        if (!r.ok()) {
            return String.join("; ", r.errors());
        }
        // Uses the display name from the mod's metadata when a container exists, otherwise the raw
        // id.
        String name = FabricLoader.getInstance().getModContainer(modId)
                .map(c -> c.getMetadata().getName()).orElse(modId);
        var title = net.minecraft.class_2561.method_43471("lanvozo.crash.title");
        var text = net.minecraft.class_2561.method_43469("lanvozo.crash.text", name);
        dev.lanvozo.client.mc.ClientApi.toast(client, LanvoZoClient.CRASH_TOAST, title, text);
        ClientCompat.chat(client).method_44736(
                net.minecraft.class_2561.method_43470("[LanvoZo] ").method_10852(text), false);
        return null;
    }

    /**
     * Switches the start-off set off once the startup is over and shows a
     * toast for the mods that could not be switched off.
     */
    private static void restoreStartOff(class_310 client) {
        // RuntimeException and LinkageError are caught so a failed pass is only logged and the
        // tick handler keeps running.
        try {
            var report = LanvoZo.service().restoreStartOff();
            // The toast lists all failed ids joined with ", ", and only appears when at least one
            // mod could not be switched off.
            if (!report.failed().isEmpty()) {
                dev.lanvozo.client.mc.ClientApi.toast(client, NEW_MOD_TOAST,
                        net.minecraft.class_2561.method_43471("lanvozo.startoff.title"),
                        net.minecraft.class_2561.method_43469("lanvozo.startoff.failed",
                                String.join(", ", report.failed())));
            }
        } catch (RuntimeException | LinkageError e) {
            LanvoZo.LOGGER.error("Switching mods off at start failed", e);
        }
    }

    /**
     * Polls the mods folder in the background and loads newly added mods,
     * starting 60 ticks after launch.
     */
    private static void watchModsFolder(class_310 client) {
        // Read on every call. With autoLoadNewMods off, no poll or load happens, and startTicks no
        // longer advances here.
        if (!LanvoZo.config().autoLoadNewMods) {
            return;
        }
        if (startTicks < 60) {
            return;
        }
        // Created lazily on the first call at or after tick 60, watching
        // LanvoZo.fallback().modsDir().
        if (newMods == null) {
            newMods = new NewModWatcher(LanvoZo.fallback().modsDir());
        }
        // Poll every 40 ticks; the counter is capped so it cannot overflow.
        if (startTicks % 40 == 0 && POLLING.compareAndSet(false, true)) {
            WATCH_THREAD.execute(() -> {
                try {
                    // The finally block clears POLLING even if poll throws, so one failing scan
                    // does not stop all later polls.
                    NEW_JARS.addAll(newMods.poll());
                } finally {
                    POLLING.set(false);
                }
            });
        }
        // Without the cap, adding one to Integer.MAX_VALUE would wrap to a negative value and fail
        // the startTicks < 60 gate.
        if (startTicks < Integer.MAX_VALUE) {
            startTicks++;
        }

        // Load at most one mod per tick, so a burst of files stays spread out.
        Path jar = NEW_JARS.poll();
        // Runs on every call, even when no poll was started this tick, so jars found earlier are
        // taken one per tick.
        if (jar == null) {
            return;
        }
        loadNewMod(client, jar);
    }

    /** Loads one newly dropped jar and announces the outcome. */
    private static void loadNewMod(class_310 client, Path jar) {
        // The file name is used only in log messages. The id and display name come from peeking
        // into the jar.
        String file = jar.getFileName().toString();
        String id;
        String name;
        try {
            var c = ModAdder.peek(jar);
            id = c.id();
            // A null metadata name falls back to the id for the toast text.
            name = c.metadata().getName() == null ? id : c.metadata().getName();
        } catch (Exception e) {
            // Not a Fabric mod — log it and leave it alone.
            LanvoZo.LOGGER.info("New file {} in mods is not a Fabric mod, left alone", file);
            return;
        }

        // Already loaded — nothing to add.
        if (FabricLoader.getInstance().isModLoaded(id)) {
            return;
        }

        LanvoZo.LOGGER.info("New mod {} ({}) in the mods folder, loading it", id, file);
        var title = net.minecraft.class_2561.method_43471("lanvozo.newmod.title");
        net.minecraft.class_2561 text;
        try {
            // Called with a single jar. The fallback refresh only runs if addJars returns
            // normally; a throw skips it and goes to the catch.
            var report = LanvoZo.service().addJars(List.of(jar));
            // Refresh the fallback's view of the mods folder.
            LanvoZo.fallback().refresh();
            // Outcome order: added wins, then a non-empty restart list, then an error. "?" stands
            // in when the report carries no error text.
            if (report.added().contains(id)) {
                text = net.minecraft.class_2561.method_43469("lanvozo.newmod.loaded", name);
            } else if (!report.restart().isEmpty()) {
                // The mod can only be loaded with a restart.
                text = net.minecraft.class_2561.method_43469("lanvozo.newmod.restart", name);
            } else {
                String error = report.errors().isEmpty() ? "?" : report.errors().get(0);
                text = net.minecraft.class_2561.method_43469("lanvozo.newmod.error", name, error);
            }
        } catch (RuntimeException | LinkageError e) {
            // The toast then shows e.toString() as the error, so every path that gets past the
            // checks above ends in exactly one toast.
            LanvoZo.LOGGER.error("Loading the new mod {} failed", id, e);
            text = net.minecraft.class_2561.method_43469("lanvozo.newmod.error", name, e.toString());
        }
        dev.lanvozo.client.mc.ClientApi.toast(client, NEW_MOD_TOAST, title, text);
    }

    /**
     * A switch was rolled back: say so once in the game UI — which mods were
     * undone, the culprit if known, the error, and a link to the report.
     */
    private static void showRescue(
            class_310 client, dev.lanvozo.core.live.SwitchGuard.Rescue rescue) {
        // Each undone id is shown by its metadata name when a container exists, otherwise as the
        // raw id.
        var names = new java.util.ArrayList<String>();
        for (String id : rescue.undone().mods()) {
            names.add(FabricLoader.getInstance().getModContainer(id)
                    .map(c -> c.getMetadata().getName()).orElse(id));
        }
        String mods = String.join(", ", names);
        var title = net.minecraft.class_2561.method_43471("lanvozo.rescue.title");
        // Four keys are possible. With a culprit, undone().off() picks broke_on, otherwise
        // broke_off, and the culprit's name is added. Without a culprit, off() picks back_on,
        // otherwise back_off.
        var text = rescue.culprit() != null
                ? net.minecraft.class_2561.method_43469(
                        rescue.undone().off() ? "lanvozo.rescue.broke_on" : "lanvozo.rescue.broke_off",
                        mods,
                        FabricLoader.getInstance().getModContainer(rescue.culprit())
                                .map(c -> c.getMetadata().getName()).orElse(rescue.culprit()))
                : net.minecraft.class_2561.method_43469(
                        rescue.undone().off() ? "lanvozo.rescue.back_on" : "lanvozo.rescue.back_off",
                        mods);
        dev.lanvozo.client.mc.ClientApi.toast(client, RESCUE_TOAST, title, text);
        // The chat line also carries the error.
        var message = net.minecraft.class_2561.method_43470("[LanvoZo] ")
                .method_10852(text)
                .method_27693(" ")
                .method_10852(net.minecraft.class_2561.method_43469(
                        "lanvozo.rescue.error", rescue.error())
                        .method_54663(0xFF94A3B8));
        // The link is only added when the rescue carries a report. It calls ClientApi.openFile
        // with the report.
        if (rescue.report() != null) {
            // Clicking the underlined link opens the report file.
            message.method_27693(" ").method_10852(
                    net.minecraft.class_2561.method_43471("lanvozo.rescue.open_report")
                            .method_27694(s -> dev.lanvozo.client.mc.ClientApi
                                    .openFile(s.method_30938(true).method_36139(0xFF7C9CFF), rescue.report())));
        }
        ClientCompat.chat(client).method_44736(message, false);
    }

    /**
     * Used by the key, the command flag and the menu button. ClientCompat.screen(client), the
     * screen shown at that moment, is handed to the new LanvoZoScreen.
     */
    public static void openScreen(class_310 client) {
        ClientCompat.setScreen(client, new LanvoZoScreen(
                ClientCompat.screen(client)));
    }
}
