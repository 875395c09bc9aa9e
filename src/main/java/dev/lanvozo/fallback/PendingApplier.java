/*
 * Applies the queued jar moves once the game is gone. RestartFallback starts main in a separate
 * JVM with the game's pid, the pending file and the apply log. main waits until that process has
 * exited, so no jar is held open any more, then reads the queue and tries each move in order.
 * Moves that fail are written back to the pending file, which the next game start checks again,
 * and every attempt is appended to the apply log. tryMove never replaces an existing file. This
 * class runs with only the mod jar on its class path, so it uses nothing but the JDK and
 * PendingFile.
 */
package dev.lanvozo.fallback;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * The detached helper that renames jars after the game closes, plus the single move it is made
 * of, which the game itself also uses for moves it can do at once.
 */
public final class PendingApplier {

    /** One jar move: {@code from} is renamed or moved to {@code to}. */
    public record Move(Path from, Path to) {}

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private PendingApplier() {}

    /**
     * Moves one file, creating the target's folder when it is missing. An existing target is
     * never replaced.
     *
     * @return null when the file was moved, otherwise the error text
     */
    public static String tryMove(Move move) {
        try {
            Files.createDirectories(move.to().toAbsolutePath().getParent());
            Files.move(move.from(), move.to());
            return null;
        } catch (IOException | RuntimeException e) {
            return e.toString();
        }
    }

    /**
     * Arguments: the game's pid, the pending file and the apply log. Waits for the game to exit,
     * applies the queued moves and leaves only the failed ones in the pending file.
     */
    public static void main(String[] args) {
        Path pendingFile = Path.of(args[1]);
        Path applyLog = Path.of(args[2]);
        // join waits without being interruptible, and onExit never completes exceptionally.
        ProcessHandle.of(Long.parseLong(args[0])).ifPresent(game -> game.onExit().join());

        List<Move> moves;
        try {
            moves = PendingFile.read(pendingFile);
        } catch (IOException e) {
            log(applyLog, "could not read " + pendingFile + ": " + e);
            return;
        }
        if (moves.isEmpty()) {
            return;
        }
        log(applyLog, "game exited, applying " + moves.size() + " move(s) from " + pendingFile);

        List<Move> failed = new ArrayList<>();
        for (Move move : moves) {
            String error = tryMove(move);
            if (error == null) {
                log(applyLog, "moved " + move.from() + " -> " + move.to());
            } else {
                log(applyLog, "FAILED " + move.from() + " -> " + move.to() + ": " + error);
                failed.add(move);
            }
        }
        try {
            // Only the failed moves stay queued; an empty list removes the file.
            PendingFile.write(pendingFile, failed);
        } catch (IOException e) {
            log(applyLog, "could not write " + pendingFile + ": " + e);
            return;
        }
        if (!failed.isEmpty()) {
            log(applyLog, failed.size() + " move(s) left for the next start");
        }
    }

    /**
     * Appends one time-stamped line to the apply log, whose folder RestartFallback made, or to
     * standard error when it cannot be written.
     */
    private static void log(Path applyLog, String line) {
        String text = LocalDateTime.now().format(TIME) + " " + line + System.lineSeparator();
        try {
            Files.writeString(applyLog, text, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            System.err.print(text);
        }
    }
}
