/*
 * Stores an ordered list of jar moves in a plain-text file and reads it back, so read returns the
 * moves that write stored. write replaces the file through a temp sibling, and an empty list
 * removes the file.
 */
package dev.lanvozo.fallback;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the pending-moves file: jar moves to apply when the game is closed.
 *
 * <p>One line per move, tab-separated as {@code from<TAB>to}; blank lines and lines
 * starting with {@code #} are skipped. Writes go to a temp file first, which then
 * replaces the file.
 */
public final class PendingFile {

    private PendingFile() {}

    /** Every move listed, in order. A missing file reads as empty. */
    public static List<PendingApplier.Move> read(Path file) throws IOException {
        List<PendingApplier.Move> moves = new ArrayList<>();
        if (!Files.exists(file)) {
            return moves;
        }
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            int tab = line.indexOf('\t');
            // A line without a tab is skipped rather than failing the read; the split is at the
            // first tab, so the target part keeps any later tabs.
            if (line.isBlank() || line.startsWith("#") || tab < 0) {
                continue;
            }
            moves.add(new PendingApplier.Move(
                    Path.of(line.substring(0, tab)),
                    Path.of(line.substring(tab + 1))));
        }
        return moves;
    }

    /** Replaces the file with {@code moves}, deleting it when there are none. */
    public static void write(Path file, List<PendingApplier.Move> moves) throws IOException {
        if (moves.isEmpty()) {
            // Deleting instead of writing an empty file still round-trips, because read returns an
            // empty list when the file is missing.
            Files.deleteIfExists(file);
            return;
        }
        // The header starts with #, so read skips it.
        StringBuilder sb = new StringBuilder("# LanvoZo: jar moves applied when the game is closed\n");
        for (PendingApplier.Move move : moves) {
            sb.append(move.from()).append('\t').append(move.to()).append('\n');
        }
        Files.createDirectories(file.getParent());
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(tmp, sb.toString(), StandardCharsets.UTF_8);
        // The move happens only after the temp file is fully written, so a failed write leaves the
        // previous list intact.
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
    }
}
