/* Stand-in for Fabric Loader's mod resolution in the LanvoZo stand-in host: picks one candidate per id
   (a jar in mods/ or a built-in before a nested copy; among nested copies the highest version), leaves
   out mods for the other environment, and refuses the start, like the real loader, when an id is
   there twice, a required mod is missing or at a wrong version, or a "breaks" entry matches. */
package net.fabricmc.loader.impl.discovery;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.metadata.ModDependency;
import net.fabricmc.loader.api.metadata.version.VersionPredicate;

public final class ModResolver {
    private static final Logger LOGGER = LoggerFactory.getLogger("FabricLoader");

    private ModResolver() {
    }

    /** The mods to load, in load order: the built-ins, then the jars, then the nested mods. */
    public static List<ModCandidateImpl> resolve(List<ModCandidateImpl> builtins, List<ModCandidateImpl> jars,
            EnvType env) throws ModResolutionException {
        List<String> problems = new ArrayList<>();
        Map<String, ModCandidateImpl> selected = new LinkedHashMap<>();
        for (ModCandidateImpl b : builtins) {
            selected.put(b.getId(), b);
        }
        List<ModCandidateImpl> order = new ArrayList<>(builtins);
        for (ModCandidateImpl c : jars) {
            if (!c.getMetadata().loadsInEnvironment(env)) {
                LOGGER.info("Not loading {} ({}): it is not for the {} environment", c.getId(), c.getPaths().get(0).getFileName(), env);
                continue;
            }
            ModCandidateImpl other = selected.get(c.getId());
            if (other != null) {
                problems.add("Mod id '" + c.getId() + "' is there twice: " + where(other) + " and " + where(c));
                continue;
            }
            selected.put(c.getId(), c);
            order.add(c);
        }
        // Nested mods of the chosen mods, level by level; a nested mod only loads with its parent.
        List<ModCandidateImpl> level = new ArrayList<>(order);
        while (!level.isEmpty()) {
            Map<String, ModCandidateImpl> best = new LinkedHashMap<>();
            for (ModCandidateImpl parent : level) {
                for (ModCandidateImpl kid : parent.getNestedMods()) {
                    if (!kid.getMetadata().loadsInEnvironment(env) || selected.containsKey(kid.getId())
                            || providedBy(selected, kid.getId()) != null) {
                        continue;
                    }
                    ModCandidateImpl known = best.get(kid.getId());
                    // Among nested copies of an id, this stub keeps the highest version it meets
                    // at each level and does not look at any dependency. Fabric Loader instead
                    // solves all candidates together with a SAT solver, so it can pick another
                    // copy when that one satisfies the dependencies.
                    if (known == null || kid.getVersion().compareTo(known.getVersion()) > 0) {
                        best.put(kid.getId(), kid);
                    }
                }
            }
            level = new ArrayList<>(best.values());
            for (ModCandidateImpl kid : level) {
                selected.put(kid.getId(), kid);
                order.add(kid);
            }
        }
        // Provided ids must not collide with ids or with each other.
        Map<String, ModCandidateImpl> provided = new LinkedHashMap<>();
        for (ModCandidateImpl c : order) {
            for (String p : c.getProvides()) {
                ModCandidateImpl other = selected.containsKey(p) ? selected.get(p) : provided.get(p);
                if (other != null && other != c) {
                    problems.add("Mod '" + c.getId() + "' provides '" + p + "', which " + other.getId() + " already is or provides");
                } else {
                    provided.put(p, c);
                }
            }
        }
        for (ModCandidateImpl c : order) {
            for (ModDependency dep : c.getMetadata().getDependencies()) {
                ModCandidateImpl target = selected.containsKey(dep.getModId()) ? selected.get(dep.getModId())
                        : provided.get(dep.getModId());
                boolean matches = target != null && dep.matches(target.getVersion());
                String mod = "Mod '" + c.getMetadata().getName() + "' (" + c.getId() + ") " + c.getVersion().getFriendlyString();
                switch (dep.getKind()) {
                    case DEPENDS -> {
                        if (target == null) {
                            problems.add(mod + " requires " + versions(dep) + " of mod " + dep.getModId() + ", which is missing!");
                        } else if (!matches) {
                            problems.add(mod + " requires " + versions(dep) + " of mod " + dep.getModId()
                                    + ", but only the wrong version is present: " + target.getVersion().getFriendlyString() + "!");
                        }
                    }
                    case BREAKS -> {
                        if (matches) {
                            problems.add(mod + " is incompatible with " + versions(dep) + " of mod " + dep.getModId()
                                    + ", but " + target.getVersion().getFriendlyString() + " is present!");
                        }
                    }
                    case CONFLICTS -> {
                        if (matches) {
                            LOGGER.warn("{} conflicts with {} of mod {} ({} is present); things may go wrong",
                                    mod, versions(dep), dep.getModId(), target.getVersion().getFriendlyString());
                        }
                    }
                    case RECOMMENDS, SUGGESTS -> {
                        if (!matches && dep.getKind() == ModDependency.Kind.RECOMMENDS) {
                            LOGGER.info("{} recommends {} of mod {}", mod, versions(dep), dep.getModId());
                        }
                    }
                }
            }
        }
        if (!problems.isEmpty()) {
            throw new ModResolutionException("Incompatible mods found!\n - " + String.join("\n - ", problems));
        }
        return order;
    }

    private static ModCandidateImpl providedBy(Map<String, ModCandidateImpl> selected, String id) {
        for (ModCandidateImpl c : selected.values()) {
            if (c.getProvides().contains(id)) {
                return c;
            }
        }
        return null;
    }

    private static String versions(ModDependency dep) {
        List<String> texts = new ArrayList<>();
        for (VersionPredicate p : dep.getVersionRequirements()) {
            if (p.toString().trim().equals("*")) {
                return "any version";
            }
            texts.add(p.toString());
        }
        return "version " + String.join(" or ", texts);
    }

    private static String where(ModCandidateImpl c) {
        if (c.isBuiltin()) {
            return "built in";
        }
        return c.hasPaths() && !c.getPaths().isEmpty() ? c.getPaths().get(0).getFileName().toString() : c.getId();
    }
}
