/*
 * Part of the LanvoZo stand-in host (Minecraft side): standard output and error, written as UTF-8
 * and also kept line by line, so the console's wait command can look for a text in what was
 * printed.
 */
package host.game;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class Output {
    private static final int KEEP = 20_000;
    private static final List<String> LINES = new ArrayList<>();
    /** Lines dropped from the front of LINES so far. */
    private static int dropped;
    private static boolean installed;

    private Output() {
    }

    /** Replace System.out and System.err with UTF-8 streams that keep their lines. */
    public static synchronized void install() {
        if (installed) {
            return;
        }
        installed = true;
        System.setOut(new PrintStream(new Tee(System.out), true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(new Tee(System.err), true, StandardCharsets.UTF_8));
    }

    /** Number of lines printed so far. */
    static int mark() {
        synchronized (LINES) {
            return dropped + LINES.size();
        }
    }

    /** Whether a line printed since the mark (other than a console echo) contains the text. */
    static boolean printedSince(int mark, String text) {
        synchronized (LINES) {
            for (int i = Math.max(0, mark - dropped); i < LINES.size(); i++) {
                String line = LINES.get(i);
                if (!line.startsWith("> ") && line.contains(text)) {
                    return true;
                }
            }
            return false;
        }
    }

    private static void add(String line) {
        synchronized (LINES) {
            LINES.add(line);
            if (LINES.size() > KEEP) {
                LINES.subList(0, KEEP / 2).clear();
                dropped += KEEP / 2;
            }
        }
    }

    private static final class Tee extends OutputStream {
        private final OutputStream target;
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();

        Tee(OutputStream target) {
            this.target = target;
        }

        @Override
        public synchronized void write(int b) throws IOException {
            target.write(b);
            if (b == '\n') {
                add(line.toString(StandardCharsets.UTF_8).replace("\r", ""));
                line.reset();
            } else {
                line.write(b);
            }
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) throws IOException {
            target.write(b, off, len);
            for (int i = off; i < off + len; i++) {
                if (b[i] == '\n') {
                    add(line.toString(StandardCharsets.UTF_8).replace("\r", ""));
                    line.reset();
                } else {
                    line.write(b[i]);
                }
            }
        }

        @Override
        public void flush() throws IOException {
            target.flush();
        }
    }
}
