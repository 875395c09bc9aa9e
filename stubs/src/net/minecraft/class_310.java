/*
 * Stand-in for Minecraft's class_310 (the client) in the LanvoZo stand-in host. The constructor
 * sets the instance, runs the "main" and "client" entrypoints (Fabric Loader's
 * Hooks.startClient), then creates the options (vanilla plus modded key bindings), the font and
 * the managers, and shows the loading overlay. Each call of method_1523 is one frame: the input
 * waiting from the console, the queued tasks, one tick (overlay, screen tick, Fabric's
 * END_CLIENT_TICK) and the drawing of the current screen, whose texts are kept as the last frame.
 * When the overlay is done the title screen opens.
 */
package net.minecraft;

import java.io.File;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import host.game.DrawnText;
import host.game.Host;
import host.game.Lang;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.impl.game.minecraft.Hooks;

public class class_310 implements Executor {
    /** Ticks the loading overlay stays at the start. */
    private static final int LOADING_TICKS = 5;

    private static class_310 instance;

    public final class_315 field_1690;
    public final class_327 field_1772;
    public final class_309 field_1774;
    public class_437 field_1755;

    private final Thread thread;
    private final class_7594 messageHandler = new class_7594();
    private final class_374 toasts = new class_374();
    private final class_1060 textures = new class_1060();
    private final class_1144 sounds = new class_1144();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private class_4071 overlay;
    private class_634 networkHandler;
    private boolean integratedServer;
    private volatile boolean running = true;
    private volatile List<DrawnText> lastFrame = List.of();

    public class_310(File runDirectory) {
        instance = this;
        thread = Thread.currentThread();
        Hooks.startClient(runDirectory, this);
        field_1690 = new class_315();
        field_1772 = new class_327();
        field_1774 = new class_309();
        Lang.reload();
        overlay = new class_425(LOADING_TICKS);
    }

    /** The client. */
    public static class_310 method_1551() {
        return instance;
    }

    /** One frame: input, queued tasks, a tick when asked, then drawing. */
    public void method_1523(boolean tick) {
        Host.pollInput();
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
        if (tick) {
            tick();
        }
        render();
    }

    private void tick() {
        if (overlay != null && overlay.tick()) {
            overlay = null;
            if (field_1755 == null) {
                method_1507(null);
            }
        }
        if (field_1755 != null) {
            field_1755.method_25393();
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    private void render() {
        class_332 context = new class_332(Host.WIDTH, Host.HEIGHT);
        class_437 screen = field_1755;
        if (screen != null) {
            screen.method_25420(context, Host.mouseX(), Host.mouseY(), 0f);
            screen.method_25394(context, Host.mouseX(), Host.mouseY(), 0f);
        }
        lastFrame = List.copyOf(context.drawnTexts());
    }

    /** Show a screen; null closes it (back to the title screen when not in a world). */
    public void method_1507(class_437 screen) {
        if (screen == null && networkHandler == null) {
            screen = new class_442();
        }
        field_1755 = screen;
        if (screen != null) {
            screen.method_25423(this, Host.WIDTH, Host.HEIGHT);
        }
    }

    /** Run a task on the client thread at the start of the next frame. */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Whether the caller is on the client thread. */
    public boolean method_18854() {
        return Thread.currentThread() == thread;
    }

    /** The overlay shown over everything, or null. */
    public class_4071 method_18506() {
        return overlay;
    }

    /** Incoming message handler (chat). */
    public class_7594 method_44714() {
        return messageHandler;
    }

    /** Toast manager. */
    public class_374 method_1566() {
        return toasts;
    }

    /** Texture manager. */
    public class_1060 method_1531() {
        return textures;
    }

    /** Sound manager. */
    public class_1144 method_1483() {
        return sounds;
    }

    /** Reload resources: the translations of every loaded mod are read again. */
    public CompletableFuture<Void> method_1521() {
        System.out.println("[game] Reloading resources");
        Lang.reload();
        return CompletableFuture.completedFuture(null);
    }

    /** The network handler while in a world, else null. */
    public class_634 method_1562() {
        return networkHandler;
    }

    /** Whether the world is a local one (integrated server). */
    public boolean method_1496() {
        return networkHandler != null && integratedServer;
    }

    /** Stop the game after the current frame. */
    public void method_1592() {
        running = false;
    }

    /** Stand-in: whether the game is still running. */
    public boolean isRunning() {
        return running;
    }

    /** Stand-in: the texts drawn in the last frame, in draw order. */
    public List<DrawnText> lastFrame() {
        return lastFrame;
    }

    /** Stand-in: join a world, a local one or a server; the screen closes. */
    public void joinWorld(boolean local) {
        networkHandler = new class_634();
        integratedServer = local;
        System.out.println("[game] Joined " + (local ? "a local world" : "a server"));
        method_1507(null);
    }

    /** Stand-in: leave the world, back to the title screen. */
    public void leaveWorld() {
        if (networkHandler == null) {
            return;
        }
        networkHandler = null;
        integratedServer = false;
        System.out.println("[game] Left the world");
        method_1507(new class_442());
    }
}
