/*
 * Part of the LanvoZo stand-in host (Minecraft side): the console that plays the player. It reads
 * one command per line from standard input, or from the file given with --console, echoes it as
 * "> line" and runs it on the client thread. Empty lines and lines starting with # are skipped.
 * Input commands reach the game at the start of the next frame (inside class_310.method_1523,
 * where the real game polls its window events), and every command that acts on the game is
 * followed by one tick (one frame). Ticks are paced at 20 per second. Coordinates are scaled GUI
 * pixels of the 427x240 screen. A command's own error is printed with its stack trace and the
 * console goes on; a throwable escaping a frame crashes the game (printed, exit status -1).
 *
 * Commands:
 *   tick [N]                  advance N ticks (default 1)
 *   key [ctrl+|shift+|alt+]NAME
 *                             press a key by its GLFW name (H, ESCAPE, ENTER, TAB, UP, DOWN,
 *                             BACKSPACE, F, P, F1...): with a screen open it goes to the screen's
 *                             method_25404; without one it presses the key binding on that key
 *                             (Escape in a world opens the game menu)
 *   /command ...              run a chat command through Fabric's client commands
 *                             (ClientCommandInternals); when none matches, prints
 *                             "[chat] Unknown command". The current screen stays open.
 *   title                     open the title screen (class_442)
 *   pause                     open the full game menu (class_433)
 *   click X Y [button]        press and release a mouse button (0 left, 1 right) at X,Y
 *   click #N                  click the N-th point (from 0) of the screen's testTargets()
 *   click "text"              click the centre of the first text of the last frame that is this
 *                             text, else of the first one containing it
 *   move X Y                  move the mouse (hover)
 *   drag X1 Y1 X2 Y2          press the left button at X1,Y1, drag to X2,Y2, release
 *   scroll X Y AMOUNT         mouse wheel at X,Y (positive scrolls up)
 *   type TEXT                 type the characters of TEXT (the rest of the line; surrounding
 *                             quotes are dropped) into the screen (method_25400)
 *   targets                   print the screen's testTargets() with the nearest drawn text
 *   drop PATH...              drop files on the window (the screen's method_29638); relative
 *                             paths are from the working directory; quote a path with spaces
 *   join [local]              join a server, or a local world; the screen closes
 *   leave                     leave the world, back to the title screen
 *   throw                     make the next frame throw a RuntimeException
 *   keys                      print the key bindings of the options (the controls list), as
 *                             "[key] NAME = KEY"
 *   print                     print the screen's class and the texts of the last frame, as
 *                             "[text] x,y string" sorted by y then x, and any overlay
 *   wait TEXT [maxTicks]      tick until TEXT is in a line printed since the previous command
 *                             started (echo lines aside), or in a text of the last frame
 *                             (default at most 200 ticks); prints "[console] waited N ticks
 *                             for: TEXT", else "[console] wait timed out: TEXT" and goes on
 *   suggest /command ...      print the completions of the last word of a partly typed chat
 *                             command as "[suggest] text"
 *   quit                      stop the game (also at the end of the input)
 */
package host.game;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.impl.command.client.ClientCommandInternals;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_433;
import net.minecraft.class_437;
import net.minecraft.class_442;

public final class Console {
    private static final long TICK_NANOS = 50_000_000L;

    private final class_310 client;
    private long lastFrame;
    /** Output line count when the previous command started. */
    private int previousMark;
    private int mark;

    private Console(class_310 client) {
        this.client = client;
    }

    /** Run the game until it stops: the loading ticks, then the commands from the file or standard input. */
    public static void run(class_310 client, Path file) throws IOException {
        Console console = new Console(client);
        while (client.isRunning() && client.method_18506() != null) {
            console.tick();
        }
        try (BufferedReader in = file != null ? Files.newBufferedReader(file, StandardCharsets.UTF_8)
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while (client.isRunning() && (line = in.readLine()) != null) {
                String trimmed = line.strip();
                if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                    continue;
                }
                console.previousMark = console.mark;
                console.mark = Output.mark();
                System.out.println("> " + trimmed);
                try {
                    console.command(trimmed);
                } catch (GameCrash crash) {
                    throw crash;
                } catch (Exception e) {
                    System.out.println("[console] " + trimmed + " failed: " + e);
                    e.printStackTrace(System.out);
                }
            }
        }
        client.method_1592();
    }

    /** One frame with a tick, paced at 20 per second; a throwable escaping it crashes the game. */
    private void tick() {
        long wait = lastFrame + TICK_NANOS - System.nanoTime();
        if (wait > 0) {
            try {
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        lastFrame = System.nanoTime();
        try {
            client.method_1523(true);
        } catch (Throwable t) {
            throw new GameCrash(t);
        }
    }

    /** Queue input for the next frame and run that frame. */
    private void act(Runnable input) {
        Host.input(input);
        tick();
    }

    private void command(String line) {
        if (line.startsWith("/")) {
            String command = line.substring(1);
            act(() -> {
                if (!ClientCommandInternals.executeCommand(command)) {
                    System.out.println("[chat] Unknown command");
                }
            });
            return;
        }
        List<String> args = tokens(line);
        String name = args.remove(0).toLowerCase(Locale.ROOT);
        String rest = line.substring(line.indexOf(' ') < 0 ? line.length() : line.indexOf(' ')).strip();
        switch (name) {
            case "tick" -> {
                int n = args.isEmpty() ? 1 : Integer.parseInt(args.get(0));
                for (int i = 0; i < n && client.isRunning(); i++) {
                    tick();
                }
            }
            case "key" -> key(args.get(0));
            case "title" -> act(() -> client.method_1507(new class_442()));
            case "pause" -> act(() -> client.method_1507(new class_433(true)));
            case "click" -> click(args);
            case "move" -> act(() -> Host.moveMouse(Integer.parseInt(args.get(0)), Integer.parseInt(args.get(1))));
            case "drag" -> drag(Integer.parseInt(args.get(0)), Integer.parseInt(args.get(1)),
                    Integer.parseInt(args.get(2)), Integer.parseInt(args.get(3)));
            case "scroll" -> {
                int x = Integer.parseInt(args.get(0));
                int y = Integer.parseInt(args.get(1));
                double amount = Double.parseDouble(args.get(2));
                onScreen(screen -> {
                    Host.moveMouse(x, y);
                    screen.method_25401(x, y, 0, amount);
                });
            }
            case "type" -> {
                String text = rest.length() >= 2 && rest.startsWith("\"") && rest.endsWith("\"")
                        ? rest.substring(1, rest.length() - 1) : rest;
                onScreen(screen -> {
                    for (char c : text.toCharArray()) {
                        screen.method_25400(c, 0);
                    }
                });
            }
            case "targets" -> targets();
            case "drop" -> {
                List<Path> paths = new ArrayList<>();
                for (String arg : args) {
                    paths.add(Path.of(arg).toAbsolutePath().normalize());
                }
                onScreen(screen -> screen.method_29638(paths));
            }
            case "join" -> {
                boolean local = !args.isEmpty() && args.get(0).equalsIgnoreCase("local");
                act(() -> client.joinWorld(local));
            }
            case "leave" -> act(client::leaveWorld);
            case "throw" -> {
                Host.throwInNextFrame();
                tick();
            }
            case "print" -> print();
            case "keys" -> {
                for (class_304 binding : client.field_1690.field_1839) {
                    System.out.println("[key] " + binding.method_1431() + " = " + binding.method_16007().getString());
                }
            }
            case "wait" -> waitFor(args);
            case "suggest" -> act(() -> ClientCommandInternals.suggest(line.substring(line.indexOf('/') + 1))
                    .forEach(text -> System.out.println("[suggest] " + text)));
            case "quit" -> client.method_1592();
            default -> throw new IllegalArgumentException("unknown command " + name);
        }
    }

    /** Input for the screen open at the next frame; with none, says so. */
    private void onScreen(java.util.function.Consumer<class_437> input) {
        act(() -> {
            class_437 screen = client.field_1755;
            if (screen == null) {
                System.out.println("[console] no screen open");
            } else {
                input.accept(screen);
            }
        });
    }

    private void key(String spec) {
        int modifiers = 0;
        String name = spec;
        while (name.contains("+")) {
            String mod = name.substring(0, name.indexOf('+')).toLowerCase(Locale.ROOT);
            name = name.substring(name.indexOf('+') + 1);
            modifiers |= switch (mod) {
                case "ctrl", "control" -> Host.MOD_CONTROL;
                case "shift" -> Host.MOD_SHIFT;
                case "alt" -> Host.MOD_ALT;
                default -> throw new IllegalArgumentException("unknown modifier " + mod);
            };
        }
        int code = Keys.code(name);
        int held = modifiers;
        act(() -> {
            Host.setModifiers(held);
            try {
                class_437 screen = client.field_1755;
                if (screen != null) {
                    screen.method_25404(code, 0, held);
                } else if (code == 256 && client.method_1562() != null) {
                    client.method_1507(new class_433(true));
                } else {
                    class_304.press(code);
                }
            } finally {
                Host.setModifiers(0);
            }
        });
        class_304.release(code);
    }

    private void click(List<String> args) {
        int x;
        int y;
        int button = 0;
        String first = args.get(0);
        if (first.startsWith("#")) {
            int n = Integer.parseInt(first.substring(1));
            List<int[]> targets = testTargets();
            if (n < 0 || n >= targets.size()) {
                throw new IllegalArgumentException("no target #" + n + " (" + targets.size() + " targets)");
            }
            x = targets.get(n)[0];
            y = targets.get(n)[1];
        } else if (args.size() == 1 || !first.matches("-?\\d+")) {
            List<DrawnText> frame = client.lastFrame();
            DrawnText text = frame.stream().filter(t -> t.text().equals(first)).findFirst()
                    .or(() -> frame.stream().filter(t -> t.text().contains(first)).findFirst())
                    .orElseThrow(() -> new IllegalArgumentException("no text \"" + first + "\" in the last frame"));
            x = text.centerX();
            y = text.centerY();
        } else {
            x = Integer.parseInt(first);
            y = Integer.parseInt(args.get(1));
            if (args.size() > 2) {
                button = Integer.parseInt(args.get(2));
            }
        }
        int b = button;
        System.out.println("[console] click " + x + "," + y + (b == 0 ? "" : " button " + b));
        onScreen(screen -> {
            Host.moveMouse(x, y);
            screen.method_25402(x, y, b);
            screen.method_25406(x, y, b);
        });
    }

    private void drag(int x1, int y1, int x2, int y2) {
        onScreen(screen -> {
            Host.moveMouse(x1, y1);
            screen.method_25402(x1, y1, 0);
            int steps = 4;
            double px = x1;
            double py = y1;
            for (int i = 1; i <= steps; i++) {
                double nx = x1 + (x2 - x1) * i / (double) steps;
                double ny = y1 + (y2 - y1) * i / (double) steps;
                screen.method_25403(nx, ny, 0, nx - px, ny - py);
                px = nx;
                py = ny;
            }
            Host.moveMouse(x2, y2);
            screen.method_25406(x2, y2, 0);
        });
    }

    @SuppressWarnings("unchecked")
    private List<int[]> testTargets() {
        class_437 screen = client.field_1755;
        if (screen == null) {
            throw new IllegalStateException("no screen open");
        }
        try {
            return (List<int[]>) screen.getClass().getMethod("testTargets").invoke(screen);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(screen.getClass().getName() + " has no testTargets()");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
        }
    }

    private void targets() {
        List<int[]> targets = testTargets();
        List<DrawnText> texts = client.lastFrame();
        for (int i = 0; i < targets.size(); i++) {
            int x = targets.get(i)[0];
            int y = targets.get(i)[1];
            DrawnText nearest = texts.stream().min(Comparator.comparingDouble(t -> t.distance(x, y))).orElse(null);
            System.out.println("[target] #" + i + " " + x + "," + y + (nearest == null ? "" : " \"" + nearest.text() + "\""));
        }
    }

    private void print() {
        class_437 screen = client.field_1755;
        System.out.println("[screen] " + (screen == null ? "none" : screen.getClass().getName()));
        List<DrawnText> texts = new ArrayList<>(client.lastFrame());
        texts.sort(Comparator.comparingInt(DrawnText::y).thenComparingInt(DrawnText::x));
        for (DrawnText t : texts) {
            System.out.println("[text] " + t.x() + "," + t.y() + " " + t.text());
        }
        if (client.method_18506() != null) {
            System.out.println("[overlay] " + client.method_18506().getClass().getName());
        }
    }

    private void waitFor(List<String> args) {
        int max = 200;
        List<String> words = new ArrayList<>(args);
        if (words.size() > 1 && words.get(words.size() - 1).matches("\\d+")) {
            max = Integer.parseInt(words.remove(words.size() - 1));
        }
        String text = String.join(" ", words);
        for (int ticks = 0; ; ticks++) {
            if (Output.printedSince(previousMark, text)
                    || client.lastFrame().stream().anyMatch(t -> t.text().contains(text))) {
                System.out.println("[console] waited " + ticks + " ticks for: " + text);
                return;
            }
            if (ticks >= max || !client.isRunning()) {
                System.out.println("[console] wait timed out: " + text);
                return;
            }
            tick();
        }
    }

    /** Words split at spaces; a double-quoted part is one word. */
    private static List<String> tokens(String line) {
        List<String> out = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        boolean quoted = false;
        boolean any = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                any = true;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (any) {
                    out.add(word.toString());
                    word.setLength(0);
                    any = false;
                }
            } else {
                word.append(c);
                any = true;
            }
        }
        if (any) {
            out.add(word.toString());
        }
        return out;
    }

    /** A throwable escaped a frame: the game crashes. */
    public static final class GameCrash extends RuntimeException {
        GameCrash(Throwable cause) {
            super("The game crashed", cause);
        }
    }
}
