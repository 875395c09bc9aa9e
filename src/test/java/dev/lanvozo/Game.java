package dev.lanvozo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * A game dir for one test: the built LanvoZo jar in mods/, test mods built from
 * src/test/resources/testmods/NAME (fabric.mod.json, resources, and Java sources compiled against
 * the stand-ins, LanvoZo and the other test mods), and runs of the stand-in host with a console script.
 */
final class Game {
    static final Path MOD_JAR = Path.of(System.getProperty("lanvozo.modJar", "target/lanvozo.jar"));
    static final Path HOST = Path.of(System.getProperty("lanvozo.hostDir", "../stubs/target"));
    static final Path TEST_MODS = Path.of("../src/test/resources/testmods");

    final Path dir;
    final Path mods;
    final Path config;
    final List<String> jvmArgs = new ArrayList<>();
    final List<String> args = new ArrayList<>();

    Game(Path dir) throws IOException {
        this.dir = dir;
        this.mods = Files.createDirectories(dir.resolve("mods"));
        this.config = Files.createDirectories(dir.resolve("config"));
        Files.copy(MOD_JAR, mods.resolve("lanvozo.jar"));
    }

    /** Builds test mod NAME into mods/FILE and returns its path. */
    Path mod(String name, String file) throws IOException {
        return build(name, mods.resolve(file));
    }

    /** Builds test mod NAME into the given jar. */
    static Path build(String name, Path jar) throws IOException {
        Path src = TEST_MODS.resolve(name);
        Path classes = Files.createTempDirectory("testmod-" + name);
        List<String> sources;
        try (Stream<Path> s = Files.walk(src)) {
            sources = s.filter(p -> p.toString().endsWith(".java")).map(Path::toString).toList();
        }
        if (!sources.isEmpty()) {
            JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
            String cp = String.join(java.io.File.pathSeparator, classPath());
            List<String> options = new ArrayList<>(List.of("--release", "21", "-proc:none", "-cp", cp,
                    "-d", classes.toString()));
            // Other test mods' sources resolve the classes a mod uses from a mod it depends on;
            // they are not compiled into its jar.
            try (Stream<Path> s = Files.list(TEST_MODS)) {
                options.addAll(List.of("-implicit:none", "-sourcepath",
                        String.join(java.io.File.pathSeparator, s.map(Path::toString).toList())));
            }
            options.addAll(sources);
            assertTrue(javac.run(null, null, null, options.toArray(String[]::new)) == 0,
                    "test mod " + name + " compiles");
        }
        Files.createDirectories(jar.getParent());
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            for (Path root : List.of(src, classes)) {
                try (Stream<Path> s = Files.walk(root)) {
                    for (Path p : s.filter(Files::isRegularFile).toList()) {
                        if (p.toString().endsWith(".java")) continue;
                        out.putNextEntry(new JarEntry(root.relativize(p).toString().replace('\\', '/')));
                        Files.copy(p, out);
                        out.closeEntry();
                    }
                }
            }
        }
        return jar;
    }

    private static List<String> classPath() throws IOException {
        List<String> cp = new ArrayList<>(List.of(MOD_JAR.toString(),
                HOST.resolve("lanvozo-stubs-1.0.0.jar").toString()));
        try (Stream<Path> s = Files.list(HOST.resolve("lib"))) {
            s.forEach(p -> cp.add(p.toString()));
        }
        return cp;
    }

    /** Starts the host on this game dir, feeds it the console lines and returns all it printed. */
    String run(String... console) throws IOException, InterruptedException {
        Path script = Files.write(dir.resolve("console-" + System.nanoTime() + ".txt"),
                List.of(console), StandardCharsets.UTF_8);
        List<String> cmd = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        cmd.addAll(jvmArgs);
        cmd.addAll(List.of("-cp", HOST.resolve("lanvozo-stubs-1.0.0.jar") + java.io.File.pathSeparator
                + HOST.resolve("lib") + "/*", "host.launch.Main", "--gameDir", dir.toString(),
                "--console", script.toString()));
        cmd.addAll(args);
        Path log = dir.resolve("out-" + System.nanoTime() + ".txt");
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(log.toFile()).start();
        try (OutputStream in = p.getOutputStream()) {
            // No standard input: the console reads the script file.
        }
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
        }
        String out = Files.readString(log);
        System.out.println(out);
        return out;
    }

    /**
     * What the n-th (from 0) run of a console command printed: the lines after its echo
     * "> command" up to the next echo.
     */
    static String printed(String out, String command, int n) {
        String echo = "> " + command;
        StringBuilder block = null;
        int seen = 0;
        for (String line : out.split("\\R")) {
            if (line.startsWith("> ")) {
                if (block != null) return block.toString();
                if (line.equals(echo) && seen++ == n) block = new StringBuilder();
            } else if (block != null) {
                block.append(line).append('\n');
            }
        }
        if (block == null) throw new AssertionError("no run " + n + " of " + command + " in:\n" + out);
        return block.toString();
    }

    /**
     * Polls until the condition holds, at most 30 s; for work done after the host has exited,
     * such as the jar moves of the detached helper (PendingApplier).
     */
    static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) return false;
            Thread.sleep(100);
        }
        return true;
    }
}
