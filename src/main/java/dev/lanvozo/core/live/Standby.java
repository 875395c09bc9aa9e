/*
 * Keeps disabled mods ready to be turned on live, guarded against starts that crash. start reads
 * the skip and pending id files in the state directory, lists the .jar.disabled files, reads each
 * through ModAdder and accepts candidates with reasonAgainst until no more are accepted. It then
 * writes the accepted ids as pending, adds each mod's access widener, registration and mixin
 * configs, and lets LiveSwitcher hold them back; the ones held back become READY. started must
 * follow a finished start to delete the pending file. Otherwise the next start moves those ids
 * into the skip file for good.
 */
package dev.lanvozo.core.live;

import dev.lanvozo.core.AgentBridge;
import dev.lanvozo.core.live.mixin.ModMixins;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.zip.ZipFile;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.metadata.ModDependency;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.fabricmc.loader.impl.launch.FabricLauncherBase;
import net.fabricmc.loader.impl.lib.classtweaker.api.ClassTweaker;
import net.fabricmc.loader.impl.lib.classtweaker.api.ClassTweakerReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixins;

/**
 * Keeps disabled mods ready: mods in {@code mods/} named {@code .jar.disabled} that can be added at start and held
 * back (off), so they can be turned on live later.
 *
 * <p>
 * A crash guard skips, from then on, the mods that were kept ready during a start that did not finish.
 * </p>
 */
public final class Standby
{
  private static final Logger LOGGER = LoggerFactory.getLogger("LanvoZo");

  // crash guard: the ids kept ready during a start that has not finished yet, and the ids skipped for good
  private static final String PENDING = "standby-pending.txt";
  /**
   * Both files hold one id per line and sit in the state directory given to start; readIds and
   * writeIds are their only readers and writers.
   */
  private static final String SKIP = "standby-skip.txt";

  // the mods that are kept ready (off)
  private static final Set<String> READY = new LinkedHashSet<>();
  // where the crash guard files live
  private static Path stateDir;

  private Standby()
  {
  }

  /** The mods kept ready (off, can be turned on instantly). */
  public static synchronized Set<String> ready()
  {
    // A copy is returned, so callers can iterate without holding the class lock, and READY can
    // only change inside start.
    return Set.copyOf(READY);
  }

  public static synchronized boolean isReady(String modId)
  {
    return READY.contains(modId);
  }

  /**
   * Registers the disabled mods that can be kept ready and holds them back. Returns the ids that are off and ready.
   */
  public static synchronized Set<String> start(Path modsDir, Path state)
  {
    // Kept for started(), which needs the same directory later; before start runs it stays null
    // and started() does nothing.
    stateDir = state;
    var skip = Standby.readIds(state.resolve(Standby.SKIP));
    // The pending file only survives until started() deletes it, so finding it here means the last
    // start wrote it and never finished.
    var crashed = Standby.readIds(state.resolve(Standby.PENDING));
    if (!crashed.isEmpty()) {
      Standby.LOGGER.warn("The last game start did not finish with {} kept ready; they are skipped from now on", crashed);
      // The crashed ids join the skip set and are written back at once, so they stay out even if
      // this start crashes too; the pending file is then removed because its ids are now in the
      // skip file.
      skip.addAll(crashed);
      Standby.writeIds(state.resolve(Standby.SKIP), skip);
      Standby.deleteQuietly(state.resolve(Standby.PENDING));
    }

    // Keyed by the lowercased file name and ordered as the directory listing returned them; an
    // empty map ends start with no mod kept ready.
    var jars = Standby.disabledJars(modsDir);
    if (jars.isEmpty()) {
      return Set.of();
    }
    var candidates = new LinkedHashMap<String, ModAdder.Candidate>();
    for (var jar : jars.values()) {
      try {
        var c = ModAdder.read(jar);
        // Skipped ids never become candidates, and when two jars carry the same id only the first
        // one read is kept.
        if (!skip.contains(c.id()) && !candidates.containsKey(c.id())) {
          candidates.put(c.id(), c);
        }
      } catch (IOException | RuntimeException e) {
        // An unreadable jar is only logged at debug level and left out; it does not stop the other
        // jars.
        Standby.LOGGER.debug("Not kept ready (unreadable): {}", jar, e);
      }
    }

    // repeat until nothing more is accepted: a candidate may need another candidate to be accepted first
    var loadedClasses = Standby.loadedClassNames();
    // Starts with the mixin configs already registered in the game, and grows with each accepted
    // candidate's configs so two candidates cannot claim one config name.
    var configNames = new HashSet<String>();
    for (var config : Mixins.getConfigs()) {
      configNames.add(config.getName());
    }
    var provided = new HashSet<String>();
    var accepted = new ArrayList<ModAdder.Candidate>();
    var progress = true;
    var why = new LinkedHashMap<String, String>();
    // Each pass works on a copy because accepted candidates are removed during it. For example, if
    // B depends on A and B is checked first, the first pass refuses B ("needs A") and accepts A,
    // which puts A in provided. The second pass then accepts B, and a third pass with no
    // acceptance ends the loop.
    while (progress) {
      progress = false;
      for (var c : List.copyOf(candidates.values())) {
        var reason = Standby.reasonAgainst(c, provided, loadedClasses, configNames);
        if (reason == null) {
          accepted.add(c);
          candidates.remove(c.id());
          provided.add(c.id());
          provided.addAll(c.metadata().getProvides());
          configNames.addAll(c.metadata().getMixinConfigs(EnvType.CLIENT));
          progress = true;
        } else {
          // Overwritten on every pass, so it holds the latest reason; entries for candidates
          // accepted later are left in the map but never read.
          why.put(c.id(), reason);
        }
      }
    }
    // Only the candidates still left after the last pass are logged, each with its latest reason.
    candidates.keySet().forEach(id -> Standby.LOGGER.info("Not kept ready: {} ({})", id, why.get(id)));
    if (accepted.isEmpty()) {
      return Set.of();
    }

    // if this game start does not finish, these are skipped from the next start on
    Standby.writeIds(state.resolve(Standby.PENDING), new LinkedHashSet<>(accepted.stream().map(ModAdder.Candidate::id).toList()));

    // from here on the accepted mods are added to the game
    var registered = new LinkedHashSet<String>();
    // Ids and provides of accepted mods that could not be added; a mod accepted because it needs
    // one of them is not added either.
    var failed = new HashSet<String>();
    for (var c : accepted) {
      try {
        if (c.metadata().getDependencies().stream()
            .anyMatch(d -> d.getKind() == ModDependency.Kind.DEPENDS && failed.contains(d.getModId()))) {
          throw new IllegalStateException("a mod it needs could not be kept ready");
        }
        // The widener goes into the loader's tweaker before registration and mixins; reasonAgainst
        // already refused mods whose widener targets were loaded.
        if (c.metadata().getClassTweaker() != null) {
          Standby.addClassTweaker(c);
        }
        ModAdder.registerOnly(c);
        for (var config : c.metadata().getMixinConfigs(EnvType.CLIENT)) {
          Mixins.addConfiguration(config);
        }
        // Runs after addConfiguration because decorate finds the mod's configs by name among those
        // Mixins has registered.
        Standby.decorate(c);
        // An id is recorded only when every step above succeeded for it; a mod that throws partway
        // stays out of registered.
        registered.add(c.id());
      } catch (Throwable t) {
        // one failing mod does not stop the others
        Standby.LOGGER.error("Could not keep {} ready", c.id(), t);
        failed.add(c.id());
        failed.addAll(c.metadata().getProvides());
      }
    }
    // hold back everything that was registered
    var off = LiveSwitcher.startOff(registered);
    // Only mods that are really off enter READY.
    Standby.READY.addAll(off);

    // Registered minus held back gives the mods that were added but are still on, which only get
    // logged.
    var notOff = new LinkedHashSet<>(registered);
    notOff.removeAll(off);
    if (!notOff.isEmpty()) {
      Standby.LOGGER.error("Kept ready but could not be held back: {}", notOff);
    }
    Standby.LOGGER.info("Kept ready (off, can be turned on instantly): {}", off);
    return off;
  }

  /** The game started for good; the pending file is no longer needed. */
  public static synchronized void started()
  {
    // Deleting the pending file tells the next start that this one finished; nothing is written
    // when start never ran.
    if (Standby.stateDir != null) {
      Standby.deleteQuietly(Standby.stateDir.resolve(Standby.PENDING));
    }
  }

  // --- filters, based on the metadata and on what is loaded so far

  /** Why a candidate cannot be kept ready, or {@code null} if it can. */
  private static String reasonAgainst(ModAdder.Candidate c, Set<String> provided, Set<String> loadedClasses, Set<String> configNames)
  {
    // The checks run in a fixed order and the first one that fails gives the reason; provided
    // holds the ids and provides of candidates already accepted in this start.
    var m = c.metadata();
    var loader = FabricLoader.getInstance();
    if (!m.loadsInEnvironment(EnvType.CLIENT)) {
      return "not a client mod";
    }
    if (loader.isModLoaded(m.getId()) || provided.contains(m.getId())) {
      return "already loaded";
    }
    for (var p : m.getProvides()) {
      if (loader.isModLoaded(p) || provided.contains(p)) {
        return "provides " + p + ", which is already loaded";
      }
    }
    if (m.getClassTweaker() != null) {
      // Only the wideners of mods that have one are read; any problem there rejects the candidate
      // before the other checks.
      var problem = Standby.classTweakerProblem(c, loadedClasses::contains);
      if (problem != null) {
        return problem;
      }
    }
    if (!m.getJars().isEmpty()) {
      return "contains nested jars";
    }
    if (!m.getLanguageAdapterDefinitions().isEmpty()) {
      return "brings its own language adapter";
    }
    if (m.getEntrypointKeys().contains("preLaunch")) {
      return "has preLaunch code";
    }
    // Any non-empty answer from ModAdder.calledByOtherMods rejects the mod, and the ids it returns
    // go into the reason.
    var called = ModAdder.calledByOtherMods(m);
    if (!called.isEmpty()) {
      return "other mods call it at start (" + String.join(", ", called) + ")";
    }
    for (var dep : m.getDependencies()) {
      var present = loader.getModContainer(dep.getModId());
      // False when the mod is absent, or when its installed version fails this dependency's
      // requirement.
      var matches = present.isPresent() && dep.matches(present.get().getMetadata().getVersion());
      switch (dep.getKind()) {
        case DEPENDS -> {
          // A dependency is met by an installed mod with a matching version, or by an accepted
          // candidate whose id or provides match; the candidate's version is not checked.
          if (!matches && !provided.contains(dep.getModId())) {
            return "needs " + dep.getModId() + " " + dep.getVersionRequirements();
          }
        }
        case BREAKS -> {
          // Refused only when the named mod is installed in a matching version; a mod that is
          // absent never breaks it.
          if (matches) {
            return "does not work together with " + dep.getModId();
          }
        }
        // Other dependency kinds do not affect whether the mod can be kept ready.
        default -> {
        }
      }
    }
    for (var config : m.getMixinConfigs(EnvType.CLIENT)) {
      if (configNames.contains(config)) {
        return "mixin config " + config + " is already used";
      }
    }
    try {
      // ModMixins reads the jar's mixins; any reported problem, or any target class already
      // loaded, refuses the mod.
      var info = ModMixins.ofJar(m.getId(), c.jar());
      if (!info.problems().isEmpty()) {
        return "mixins LanvoZo cannot switch off: " + info.problems();
      }
      for (var target : info.targets()) {
        if (loadedClasses.contains(target)) {
          return "mixin target " + target + " is already loaded";
        }
      }
    } catch (IOException | RuntimeException e) {
      // An exception while reading the mixins becomes the reason instead of escaping from start.
      return "mixins unreadable (" + e + ")";
    }
    return null;
  }

  /**
   * Why a mod's access widener keeps it from being kept ready, or {@code null}.
   */
  static String classTweakerProblem(ModAdder.Candidate c, Predicate<String> loaded)
  {
    // Reading into a fresh instance leaves the loader's tweaker untouched, so refused mods add
    // nothing to it.
    final ClassTweaker probe;
    try {
      // own instance, not the loader's: only read to look at the targets
      probe = ClassTweaker.newInstance();
      ClassTweakerReader.create(probe)
          .read(Standby.classTweakerBytes(c), Standby.runtimeNamespace());
    } catch (IOException | RuntimeException e) {
      // A missing or unparsable widener file refuses the mod with the message rather than failing
      // start.
      return "uses an access widener (unreadable: " + e.getMessage() + ")";
    }
    for (var target : probe.getTargets()) {
      // Widener targets are internal names such as "a/b/C", while loaded classes are listed as
      // "a.b.C", so the slashes are swapped before comparing.
      var name = target.replace('/', '.');
      if (loaded.test(name)) {
        return "access widener target " + name + " is already loaded";
      }
      // enum extensions are refused
      if (!probe.getEnumExtensions(target).isEmpty()) {
        return "extends enums (game content)";
      }
    }
    return null;
  }

  /** Adds a mod's access widener to the loader's own class tweaker. */
  static void addClassTweaker(ModAdder.Candidate c) throws IOException
  {
    // Unlike classTweakerProblem, this reads into the loader's shared tweaker, so the mod's
    // entries stay there for the rest of the game.
    ClassTweakerReader.create(FabricLoaderImpl.INSTANCE.getClassTweaker())
        .read(Standby.classTweakerBytes(c), Standby.runtimeNamespace());
  }

  private static byte[] classTweakerBytes(ModAdder.Candidate c) throws IOException
  {
    // The metadata path names an entry inside the jar; a missing entry becomes an IOException,
    // which classTweakerProblem turns into a rejection reason.
    var path = c.metadata().getClassTweaker();
    try (var zip = new ZipFile(c.jar().toFile())) {
      var entry = zip.getEntry(path);
      if (entry == null) {
        throw new IOException("missing " + path);
      }
      try (var in = zip.getInputStream(entry)) {
        return in.readAllBytes();
      }
    }
  }

  private static String runtimeNamespace()
  {
    // The widener is read in the namespace the running game uses, so its class names match the
    // loaded classes.
    return FabricLauncherBase.getLauncher()
        .getMappingConfiguration().getRuntimeNamespace();
  }

  // tags the mod's mixin configs with its mod id and compatibility level

  private static void decorate(ModAdder.Candidate c)
  {
    // Mixins.getConfigs holds every registered config, so the mod's own configs are picked out by
    // name and only those get its id and compatibility level.
    var mine = Set.copyOf(c.metadata().getMixinConfigs(EnvType.CLIENT));
    for (var raw : Mixins.getConfigs()) {
      if (mine.contains(raw.getName())) {
        var config = raw.getConfig();
        config.decorate("fabric-modId", c.id());
        config.decorate("fabric-compat", 17004);
      }
    }
  }

  // --- classes already loaded, as the agent's instrumentation sees them

  private static Set<String> loadedClassNames()
  {
    // Without the agent's instrumentation the set stays empty.
    var names = new HashSet<String>();
    var inst = AgentBridge.instrumentation();
    if (inst.isPresent()) {
      for (var c : inst.get().getAllLoadedClasses()) {
        names.add(c.getName());
      }
    }
    return names;
  }

  // --- files

  private static Map<String, Path> disabledJars(Path modsDir)
  {
    var jars = new LinkedHashMap<String, Path>();
    if (!Files.isDirectory(modsDir)) {
      return jars;
    }
    try (var files = Files.newDirectoryStream(modsDir)) {
      for (var f : files) {
        // Lowercasing makes the suffix check ignore case, so "X.JAR.DISABLED" counts as well. Two
        // files whose names differ only in case share one key, and the one listed last is kept.
        var name = f.getFileName().toString().toLowerCase(Locale.ROOT);
        if (name.endsWith(".jar.disabled") && Files.isRegularFile(f)) {
          jars.put(name, f);
        }
      }
    } catch (IOException e) {
      // A listing error is only logged; the jars found until then are still returned.
      Standby.LOGGER.warn("Could not list {}", modsDir, e);
    }
    return jars;
  }

  private static Set<String> readIds(Path file)
  {
    var ids = new LinkedHashSet<String>();
    try {
      // A missing file gives an empty set, and so does a failed read, since readAllLines returns
      // nothing on error.
      if (Files.exists(file)) {
        for (var line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
          if (!line.isBlank()) {
            // Blank lines are skipped and others trimmed, so stray spaces or an empty final line
            // are not read as ids.
            ids.add(line.trim());
          }
        }
      }
    } catch (IOException e) {
      Standby.LOGGER.warn("Could not read {}", file, e);
    }
    return ids;
  }

  private static void writeIds(Path file, Set<String> ids)
  {
    try {
      Files.createDirectories(file.getParent());
      // Overwrites the whole file; a failure is only logged, and the crash guard then works
      // without that file.
      Files.write(file, ids, StandardCharsets.UTF_8);
    } catch (IOException e) {
      Standby.LOGGER.warn("Could not write {}", file, e);
    }
  }

  private static void deleteQuietly(Path file)
  {
    try {
      Files.deleteIfExists(file);
    } catch (IOException e) {
      Standby.LOGGER.warn("Could not delete {}", file, e);
    }
  }
}
