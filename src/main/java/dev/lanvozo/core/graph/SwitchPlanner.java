/*
 * Decides which units to switch off or on, working only with root ids. It reads the graph, a live
 * predicate saying which roots are enabled, and a protected set; none of these are changed here.
 * Each plan method maps the clicked ids to roots, then widens the set breadth-first. Disable pulls
 * in enabled dependents that would lose their last provider. Enable pulls in disabled providers of
 * unmet needs. The result is a Plan that lists the problems and leaves it to the caller to apply
 * the plan only when ok().
 */
package dev.lanvozo.core.graph;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Computes units to switch and validates whether switching is allowed.
 *
 * <p>Self-contained units are switched: a mod whose dependencies lose their last provider
 * when switched off pulls those mods along (cascade). A mod nobody needs anymore is
 * <em>not</em> pulled along.
 */
public final class SwitchPlanner {

	private final ModGraph graph;
	/**
	 * Called again and again throughout planning, so its answers are expected to stay the same
	 * while a plan is built.
	 */
	private final Predicate<String> enabled;
	private final Set<String> protectedIds;
	private final boolean requireMovable;

	/**
	 * @param graph      mod graph
	 * @param enabled    whether a mod id is currently switched on
	 * @param protectedIds mods/units that must never be touched
	 */
	public SwitchPlanner(ModGraph graph, Predicate<String> enabled, Set<String> protectedIds) {
		this(graph, enabled, protectedIds, true);
	}

	/**
	 * @param requireMovable When {@code false}, mods locked merely because they are not backed by
	 *                       a movable jar can be switched. Protected ids remain locked.
	 */
	public SwitchPlanner(ModGraph graph, Predicate<String> enabled, Set<String> protectedIds, boolean requireMovable) {
		this.graph = graph;
		this.enabled = enabled;
		this.protectedIds = protectedIds;
		this.requireMovable = requireMovable;
	}

	public enum Action { DISABLE, ENABLE }

	/**
	 * @param requested the mods clicked by the user (roots)
	 * @param units     everything that is actually switched (incl. cascade)
	 * @param problems  reasons why nothing is switched at all (empty = apply)
	 */
	public record Plan(Action action, List<String> requested, List<String> units, List<String> problems) {
		public boolean ok() {
			return problems.isEmpty();
		}

		/** Units that are switched along but were not requested by the user. */
		public List<String> extra() {
			List<String> extra = new ArrayList<>(units);
			// Keeps the order of units and removes each requested root.
			extra.removeAll(requested);
			return extra;
		}
	}

	/**
	 * Plan: which units are going <em>off</em>?
	 *
	 * @param ids mods/units the user clicked
	 */
	public Plan planDisable(Set<String> ids) {
		// Clicking several submods of one root gives a single root, because the result is a set.
		Set<String> requested = toRoots(ids);
		Set<String> units = new LinkedHashSet<>(requested);

		// Cascade: whichever stays enabled and needs something that only remains in the
		// targets is pulled along. Iterated until stable.
		Deque<String> queue = new ArrayDeque<>(requested);
		while (!queue.isEmpty()) {
			String unit = queue.poll();
			// Example: disabling A, which provides "x". An enabled B that depends on "x" is pulled
			// in only if no enabled provider outside the units still offers "x". If B is added, it
			// is queued, and B's own dependents are checked next.
			Set<String> offers = graph.unitOffers(unit);
			for (ModInfo mod : graph.all()) {
				String depRoot = graph.rootOf(mod.id());
				// Already going off, or already off, so it cannot lose anything.
				if (units.contains(depRoot) || !enabled.test(depRoot)) {
					continue;
				}
				for (String dep : mod.depends()) {
					if (!offers.contains(dep)) {
						continue;
					}
					if (!stillProvidedElsewhere(dep, units)) {
						units.add(depRoot);
						queue.add(depRoot);
						// One lost dependency is enough to add the root, so the rest are not
						// checked.
						break;
					}
				}
			}
		}

		// The whole cascaded set is checked. A locked dependent that would be pulled in therefore
		// blocks the entire plan rather than being dropped.
		List<String> problems = new ArrayList<>();
		for (String unit : units) {
			checkSwitchable(unit, problems);
			if (!enabled.test(unit)) {
				problems.add(unit + ": already off");
			}
		}
		return new Plan(Action.DISABLE, List.copyOf(requested), List.copyOf(units), problems);
	}

	/**
	 * Plan: which units are coming <em>on</em>? Dependencies that are installed but disabled are
	 * pulled along (switched on); dependencies that are not installed are reported as problems.
	 */
	public Plan planEnable(Set<String> ids) {
		Set<String> requested = toRoots(ids);
		Set<String> units = new LinkedHashSet<>(requested);
		List<String> problems = new ArrayList<>();

		Deque<String> queue = new ArrayDeque<>(requested);
		while (!queue.isEmpty()) {
			String unit = queue.poll();
			// Only needs not met inside the unit are resolved.
			for (String need : graph.unitNeeds(unit)) {
				Set<String> candidates = graph.providersOf(need);
				if (candidates.isEmpty()) {
					// Recorded as a problem, but the loop keeps going so that every missing id is
					// reported.
					problems.add(unit + ": needs '" + need + "', which is not installed");
					continue;
				}
				boolean satisfied = false;
				String pick = null;
				for (String candidate : candidates) {
					String root = graph.rootOf(candidate);
					// The need counts as met if any provider's root is already enabled or already
					// in this plan.
					if (units.contains(root) || enabled.test(root)) {
						satisfied = true;
						break;
					}
					if (pick == null) {
						// The first root in provider order is taken, which follows the graph's
						// input order.
						pick = root;
					}
				}
				if (!satisfied && pick != null) {
					units.add(pick); // carry along the first candidate
					queue.add(pick);
				}
			}
		}

		for (String unit : units) {
			checkSwitchable(unit, problems);
			if (enabled.test(unit)) {
				problems.add(unit + ": already on");
			}
		}
		return new Plan(Action.ENABLE, List.copyOf(requested), List.copyOf(units), problems);
	}

	/** Why a mod cannot be switched. */
	public enum LockReason {
		PROTECTED("protected"),
		PROTECTED_PART("part of a protected mod"),
		NESTED("bundled inside another mod"),
		BUILTIN("built into the game"),
		OTHER("not loaded from the mods folder"),
		UNKNOWN("unknown mod");

		public final String text;

		LockReason(String text) {
			this.text = text;
		}
	}

	/** Why a mod cannot be switched ({@code null} = switchable). */
	public LockReason lockReason(String id) {
		// Everything is judged at the root, so a submod gets the same answer as its unit, except
		// that its own reasons differ.
		String root = graph.rootOf(id);
		// Protection is evaluated at unit level: if any member/root is protected, the whole unit
		// is off-limits.
		for (String member : graph.unitMembers(root)) {
			if (protectedIds.contains(member)) {
				// Example: if only submod S is protected, asking about S gives PROTECTED and
				// asking about its root gives PROTECTED_PART.
				return member.equals(id) ? LockReason.PROTECTED : LockReason.PROTECTED_PART;
			}
		}
		ModInfo mod = graph.get(root);
		// An id that is not in the graph is its own root, so it lands here.
		if (mod == null) {
			return LockReason.UNKNOWN;
		}
		// Any non-root id that gets past the protection check is locked as NESTED.
		if (!root.equals(id)) {
			return LockReason.NESTED; // submods follow the parent
		}
		return switch (mod.source()) {
			case JAR, DISABLED_JAR -> null;
			// A root can still have NESTED source when its parent id is not in the graph.
			case NESTED -> LockReason.NESTED;
			case BUILTIN -> LockReason.BUILTIN;
			case OTHER -> LockReason.OTHER;
		};
	}

	private void checkSwitchable(String unit, List<String> problems) {
		LockReason reason = lockReason(unit);
		if (reason == null) {
			return;
		}
		// These reasons always block. NESTED and OTHER block only when requireMovable is true.
		boolean protectedReason = reason == LockReason.PROTECTED || reason == LockReason.PROTECTED_PART
			|| reason == LockReason.UNKNOWN || reason == LockReason.BUILTIN;
		if (requireMovable || protectedReason) {
			problems.add(unit + ": " + reason.text);
		}
	}

	/** Does {@code dep} still exist via at least one enabled provider outside {@code goingOff}? */
	private boolean stillProvidedElsewhere(String dep, Set<String> goingOff) {
		// providersOf includes a mod's own id, so a direct dependency on a mod that is staying
		// enabled counts as still provided.
		for (String provider : graph.providersOf(dep)) {
			String root = graph.rootOf(provider);
			if (!goingOff.contains(root) && enabled.test(root)) {
				return true;
			}
		}
		return false;
	}

	private Set<String> toRoots(Set<String> ids) {
		Set<String> roots = new LinkedHashSet<>();
		for (String id : ids) {
			// An id that is not in the graph maps to itself and later gets the UNKNOWN lock.
			roots.add(graph.rootOf(id));
		}
		return roots;
	}
}
