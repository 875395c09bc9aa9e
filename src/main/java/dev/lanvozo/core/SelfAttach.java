/*
 * Loads a bundled agent jar into the running JVM by starting a separate helper JVM that attaches
 * back to this process's pid. attach first extracts the agent from the classpath into a hash-named
 * file, then tries each java executable from javaExecutables in order until one helper run
 * succeeds. Each runHelper call drains the helper's merged output on a daemon thread and waits up
 * to the timeout. Success needs both exit code 0 and the word "attached" in the output; otherwise
 * shortReason turns the output into a one-line reason.
 */
package dev.lanvozo.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the LanvoZo agent into the <em>current</em> JVM at runtime through the Attach API, so
 * that live switching works without a {@code -javaagent} JVM argument.
 *
 * <p>The attach is driven from a separate <em>helper</em> JVM started on a {@code java/javaw}
 * executable; the helper runs {@code dev.lanvozo.agent.Attacher} with the game's pid and the
 * extracted agent jar. If no helper succeeds, a short reason is returned instead.
 */
final class SelfAttach {
    private static final Logger LOGGER = LoggerFactory.getLogger("LanvoZo");

    /** Where the built agent jar is bundled inside the mod jar. */
    static final String RESOURCE = "/lanvozo/lanvozo-agent.bin";

    /** Time limit for a single attach helper run. */
    private static final long TIMEOUT_SECONDS = 20;

    private SelfAttach() {}

    /**
     * Attempt to self-attach. Returns {@code null} on success, otherwise a short human-readable
     * reason why the attach failed.
     */
    static String attach(Path workDir) {
        // Timed before extraction, so the logged duration covers unpacking and any earlier failed
        // helper runs too.
        long start = System.nanoTime();
        final Path agentJar;
        try {
            agentJar = extractAgent(workDir);
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Could not unpack the LanvoZo agent", e);
            return "agent could not be unpacked (" + e.getMessage() + ")";
        }
        // A null path means the resource is absent from the classpath, as opposed to an I/O
        // failure, which is caught above.
        if (agentJar == null) {
            return "agent missing in the mod jar";
        }

        List<Path> javas = javaExecutables();
        if (javas.isEmpty())
            return "no java executable found";

        // Candidates are tried in priority order and the first success ends the loop; a later
        // candidate's reason overwrites an earlier one.
        String reason = null;
        for (Path java : javas) {
            reason = runHelper(java, agentJar, start);
            if (reason == null)
                return null; // attached
        }
        return reason; // every candidate failed: report the last reason we saw
    }

    /** Runs the attach helper on one {@code java} executable. Returns {@code null} on success, else a reason. */
    private static String runHelper(Path java, Path agentJar, long start) {
        // The agent jar is both the helper's only classpath entry and its last argument, after
        // this process's pid; the 64 MB heap cap keeps the short-lived helper small.
        List<String> command = List.of(java.toString(),
                "-Xmx64m", "-Xshare:auto",
                "-cp", agentJar.toString(),
                "dev.lanvozo.agent.Attacher",
                Long.toString(ProcessHandle.current().pid()),
                agentJar.toString());

        try {
            // Merging stderr into stdout lets a single reader thread collect everything, including
            // stack traces.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // Closing stdin up front means the helper sees end of input at once if it ever reads
            // from it.
            process.getOutputStream().close();

            StringBuilder output = new StringBuilder();
            // The output must be drained while waiting, or a full pipe buffer could stall the
            // helper until the timeout; daemon status keeps a stuck reader from holding the JVM
            // open.
            Thread reader = new Thread(() -> {
                try (InputStream in = process.getInputStream()) {
                    output.append(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                } catch (IOException ignored) {}
            }, "LanvoZo attach output");
            reader.setDaemon(true);
            reader.start();

            if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return "attach helper did not finish within " + TIMEOUT_SECONDS + " s";
            }
            // The join is bounded, so the output may be incomplete if the reader is still copying
            // after two seconds.
            reader.join(2000);
            String text = output.toString().trim();
            long millis = (System.nanoTime() - start) / 1_000_000;

            // Exit 0 alone is not enough: the helper must also print "attached".
            if (process.exitValue() == 0 && text.contains("attached")) {
                LOGGER.info("LanvoZo agent loaded into the running game in {} ms (no -javaagent needed)",
                        millis);
                return null;
            }
            LOGGER.warn("LanvoZo could not load its agent (exit {}): {}", process.exitValue(), text);
            return shortReason(text, process.exitValue());
        } catch (IOException e) {
            LOGGER.warn("Could not start the attach helper {}", command, e);
            return "attach helper could not be started (" + e.getMessage() + ")";
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up still see the interruption.
            Thread.currentThread().interrupt();
            return "interrupted";
        }
    }

    /** Reduces helper output to a short, actionable reason instead of dumping a JDK stack trace. */
    private static String shortReason(String output, int exit) {
        // Any mention of the attach package names is treated as a runtime without attach support,
        // before looking for a general error line.
        if (output.contains("com/sun/tools/attach") || output.contains("com.sun.tools.attach") || output.contains("jdk.attach"))
            return "this Java runtime has no attach support (jdk.attach)";
        // Returns the first line containing "Exception" or "Error", cut to 160 characters plus an
        // ellipsis; e.g. a 200-character line becomes its first 160 characters followed by "…".
        for (String line : output.split("\\R")) {
            String l = line.trim();
            if (l.contains("Exception") || l.contains("Error"))
                return l.length() > 160 ? l.substring(0, 160) + "…" : l;
        }
        return "attach helper failed (exit " + exit + ")";
    }

    /**
     * Candidate {@code java} executables, in priority order, deduplicated by real path. Probed in
     * order: the running process's executable, then {@code java.home}, then {@code JAVA_HOME}, then
     * the first {@code PATH} entry that contains a java executable.
     */
    static List<Path> javaExecutables() {
        boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
        // On Windows javaw.exe is preferred over java.exe, so the helper normally opens no console
        // window.
        List<String> names = windows ? List.of("javaw.exe", "java.exe") : List.of("java");
        LinkedHashSet<Path> found = new LinkedHashSet<>();

        // Candidate bin directories in priority order; then the first java*(.exe) in each that exists.
        List<Path> bins = new ArrayList<>();
        // The running process's own executable is used only if its command resolves to an existing
        // regular file.
        ProcessHandle.current().info().command()
                .map(Path::of).filter(Files::isRegularFile)
                .ifPresent(p -> bins.add(p.getParent()));
        // java.home/bin is always added; a missing directory simply produces no candidate in the
        // loop below.
        bins.add(Path.of(System.getProperty("java.home"), "bin"));
        String javaHome = System.getenv("JAVA_HOME");
        if (javaHome != null && !javaHome.isBlank())
            bins.add(Path.of(javaHome.trim(), "bin"));
        String path = System.getenv("PATH");
        if (path != null) {
            // Only the first PATH directory that actually holds a java executable is kept, and
            // later ones are ignored.
            for (String dir : path.split(File.pathSeparator)) {
                if (!dir.isBlank() && names.stream().anyMatch(n -> Files.isRegularFile(Path.of(dir.trim(), n)))) {
                    bins.add(Path.of(dir.trim()));
                    break;
                }
            }
        }

        // Each bin directory contributes at most one executable. Resolving to the real path merges
        // duplicates: if the process command and java.home point into the same JDK through a
        // symlink, only one entry remains.
        for (Path bin : bins) {
            for (String name : names) {
                Path candidate = bin.resolve(name);
                if (Files.isRegularFile(candidate)) {
                    try {
                        found.add(candidate.toRealPath());
                    } catch (IOException e) {
                        // If the real path cannot be resolved, the absolute path is used, which
                        // may leave a duplicate that the set cannot detect.
                        found.add(candidate.toAbsolutePath());
                    }
                    break; // one executable per bin dir
                }
            }
        }
        return List.copyOf(found);
    }

    /** Extracts the bundled agent jar to a stable, hash-named file in a writable folder. */
    private static Path extractAgent(Path workDir) throws IOException {
        byte[] bytes;
        // A missing resource returns null rather than throwing, so attach can report it
        // separately.
        try (InputStream in = SelfAttach.class.getResourceAsStream(RESOURCE)) {
            if (in == null)
                return null; // not bundled
            bytes = in.readAllBytes();
        }

        String hash;
        try {
            // The name keeps the first 12 hex digits (48 bits) of the SHA-256, so a changed agent
            // gets a new file name while an unchanged one reuses the existing file.
            hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)).substring(0, 12);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        // Try the mod work dir first, then the OS temp dir.
        for (Path dir : new Path[] { workDir, Path.of(System.getProperty("java.io.tmpdir"), "lanvozo") }) {
            if (dir == null)
                continue;
            try {
                Files.createDirectories(dir);
                Path target = dir.resolve("lanvozo-agent-" + hash + ".jar");
                // An existing file is reused only if its contents are exactly the bundled agent.
                if (!Files.isRegularFile(target) || !Arrays.equals(Files.readAllBytes(target), bytes)) {
                    // Writing to a temporary file and then moving it means the target name only
                    // receives fully written content.
                    Path tmp = Files.createTempFile(dir, "agent", ".tmp");
                    Files.write(tmp, bytes);
                    Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
                }
                return target;
            } catch (IOException e) {
                LOGGER.debug("Cannot use {} for the agent jar", dir, e);
            }
        }
        throw new IOException("no writable folder for the agent jar");
    }
}
