/*
 * Loads mod records into an id-keyed graph and answers dependency questions about whole units,
 * where a unit is a root mod plus every mod whose parent chain leads to it. The constructor fills
 * three maps once and nothing changes them afterwards: the chosen record per id, the ids that
 * answer each required or provided id, and the non-root members of each root. Each query rebuilds
 * its result from those maps, so callers receive fresh sets and lists. The switching planner calls
 * rootOf, unitMembers, unitOffers, unitNeeds and providersOf as it walks the graph.
 */
package dev.lanvozo.core.graph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Mods as a dependency graph.
 *
 * <p>LanvoZo works in <em>units</em>: a root mod together with everything that is nested inside
 * it. This class computes all graph queries at unit granularity.
 */
public final class ModGraph {

	/**
	 * Insertion-ordered, so all() and every scan over the mods follow the order of the input
	 * collection.
	 */
	private final Map<String, ModInfo> byId = new LinkedHashMap<>();
	/**
	 * Maps a required or provided id to the ids of the mods that can satisfy it. Every mod is
	 * listed under its own id, so a direct dependency resolves like a virtual one.
	 */
	private final Map<String, Set<String>> providers = new HashMap<>();
	/**
	 * Maps a root id to every mod below it at any depth, because each mod is filed under its
	 * outermost root rather than under its direct parent.
	 */
	private final Map<String, Set<String>> nestedIn = new HashMap<>();

	public ModGraph(Collection<ModInfo> mods) {
		for (ModInfo m : mods) {
			ModInfo existing = byId.get(m.id());
			// A loaded instance replaces an unloaded duplicate; otherwise the first one is kept.
			if (existing == null || (!existing.loaded() && m.loaded())) {
				byId.put(m.id(), m);
			}
		}
		// Runs only after byId is complete, so that rootOf can follow parent ids through the whole
		// set.
		for (ModInfo m : byId.values()) {
			providers.computeIfAbsent(m.id(), k -> new LinkedHashSet<>()).add(m.id());
			for (String p : m.provides()) {
				providers.computeIfAbsent(p, k -> new LinkedHashSet<>()).add(m.id());
			}
			String root = rootOf(m.id());
			if (!root.equals(m.id())) {
				nestedIn.computeIfAbsent(root, k -> new LinkedHashSet<>()).add(m.id());
			}
		}
	}

	public Collection<ModInfo> all() {
		return Collections.unmodifiableCollection(byId.values());
	}

	public ModInfo get(String id) {
		return byId.get(id);
	}

	public boolean contains(String id) {
		return byId.containsKey(id);
	}

	/** Mods that could fulfil a requirement via the given id (including direct/virtual ids). */
	public Set<String> providersOf(String id) {
		// Unknown ids get an empty immutable set, never null.
		return providers.getOrDefault(id, Set.of());
	}

	/** Outermost parent of a mod (for root/sub mods; itself for normal mods). */
	public String rootOf(String id) {
		String current = id;
		// A parent id that is not in the graph ends the walk, so that mod counts as its own root.
		// If the guard runs out, the id reached after 64 steps is returned.
		for (int guard = 0; guard < 64; guard++) { // cycle protection
			ModInfo mod = byId.get(current);
			if (mod == null || mod.parentId() == null || !byId.containsKey(mod.parentId())) {
				return current;
			}
			current = mod.parentId();
		}
		return current;
	}

	/** All members of a unit: the root plus recursively nested submods. */
	public Set<String> unitMembers(String rootId) {
		Set<String> members = new LinkedHashSet<>();
		members.add(rootId);
		// nestedIn already holds all descendants, so one lookup covers any depth without
		// recursion.
		members.addAll(nestedIn.getOrDefault(rootId, Set.of()));
		return members;
	}

	/** Ids a unit offers (its member ids plus their provided ids). */
	public Set<String> unitOffers(String rootId) {
		Set<String> offers = new LinkedHashSet<>();
		for (String m : unitMembers(rootId)) {
			offers.add(m);
			ModInfo mi = byId.get(m);
			if (mi != null) {
				offers.addAll(mi.provides());
			}
		}
		return offers;
	}

	/** Required dependencies of a unit that are not satisfied within the unit itself. */
	public Set<String> unitNeeds(String rootId) {
		// Example: if a root depends on "x" and its own submod provides "x", then "x" is in offers
		// and is not reported as a need.
		Set<String> offers = unitOffers(rootId);
		Set<String> needs = new LinkedHashSet<>();
		for (String m : unitMembers(rootId)) {
			ModInfo mi = byId.get(m);
			// A root id that is not in the graph still appears as a member, so it is skipped here.
			if (mi == null) {
				continue;
			}
			for (String dep : mi.depends()) {
				if (!offers.contains(dep)) {
					needs.add(dep);
				}
			}
		}
		return needs;
	}

	/**
	 * Resolves a mod's dependencies to concrete mod ids. The id itself is returned as is if
	 * nothing provides it (so that the "missing" case is detectable).
	 */
	public List<String> dependenciesOf(String id) {
		ModInfo mod = byId.get(id);
		if (mod == null) {
			return List.of();
		}
		List<String> result = new ArrayList<>();
		for (String dep : mod.depends()) {
			// Every provider is added, and the same id can appear more than once when several
			// dependencies share a provider.
			Set<String> found = providersOf(dep);
			if (found.isEmpty()) {
				result.add(dep);
			} else {
				result.addAll(found);
			}
		}
		return result;
	}

	/** Mods that requirement-depend on {@code id} (including via provides). */
	public List<String> dependentsOf(String id) {
		ModInfo target = byId.get(id);
		if (target == null) {
			return List.of();
		}
		// target is matched by its own id and by everything it provides. The loop then skips the
		// mod itself so that it is never counted as its own dependent.
		Set<String> offers = new LinkedHashSet<>(target.provides());
		offers.add(id);
		List<String> result = new ArrayList<>();
		for (ModInfo mod : byId.values()) {
			if (!mod.id().equals(id) && !Collections.disjoint(mod.depends(), offers)) {
				result.add(mod.id());
			}
		}
		return result;
	}
}
