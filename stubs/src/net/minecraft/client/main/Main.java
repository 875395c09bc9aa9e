/*
 * Stand-in for Minecraft's client main class (net.minecraft.client.main.Main) in the LanvoZo
 * stand-in host. Arguments: --gameDir <dir> [--console <file>] (others, like --modmenu, are the
 * launcher's and ignored here). It creates the client, runs it with the console (host.game.Console)
 * and exits with status 0 when the game stops, or -1 when it crashed.
 */
package net.minecraft.client.main;

import java.io.File;
import java.nio.file.Path;

import host.game.Console;
import host.game.Output;
import net.minecraft.class_310;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) {
        Output.install();
        File gameDir = new File(".");
        Path console = null;
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--gameDir")) {
                gameDir = new File(args[++i]);
            } else if (args[i].equals("--console")) {
                console = Path.of(args[++i]);
            }
        }
        try {
            class_310 client = new class_310(gameDir);
            Console.run(client, console);
        } catch (Throwable t) {
            Throwable cause = t instanceof Console.GameCrash && t.getCause() != null ? t.getCause() : t;
            System.out.println("[crash] The game crashed: " + cause);
            cause.printStackTrace(System.out);
            System.out.flush();
            System.exit(-1);
        }
        System.out.println("[game] Stopping!");
        System.out.flush();
        System.exit(0);
    }
}
