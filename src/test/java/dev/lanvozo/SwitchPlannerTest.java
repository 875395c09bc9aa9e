package dev.lanvozo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.lanvozo.core.graph.ModGraph;
import dev.lanvozo.core.graph.ModInfo;
import dev.lanvozo.core.graph.SwitchPlanner;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The dependency rules behind the confirm dialog of job 4, past the direct case LiveSwitchTest shows. */
class SwitchPlannerTest {
    private static ModInfo mod(String id, Set<String> provides, Set<String> depends, String parent, ModInfo.Source source) {
        return new ModInfo(id, id, "1", "", provides, depends, source, null, parent, true, null);
    }

    private static ModInfo jar(String id, Set<String> provides, Set<String> depends) {
        return mod(id, provides, depends, null, ModInfo.Source.JAR);
    }

    @Test
    void pullsAlongOnlyWhatLosesItsLastProvider() {
        // a and b both provide x; c needs x; d needs c; the bundle r holds s, which needs a.
        ModGraph graph = new ModGraph(List.of(
                jar("a", Set.of("x"), Set.of()), jar("b", Set.of("x"), Set.of()),
                jar("c", Set.of(), Set.of("x")), jar("d", Set.of(), Set.of("c")),
                jar("r", Set.of(), Set.of()), mod("s", Set.of(), Set.of("a"), "r", ModInfo.Source.NESTED),
                mod("minecraft", Set.of(), Set.of(), null, ModInfo.Source.BUILTIN),
                jar("e", Set.of(), Set.of("nope"))));
        Set<String> on = new HashSet<>(Set.of("a", "b", "c", "d", "r", "s", "minecraft", "e"));
        SwitchPlanner planner = new SwitchPlanner(graph, on::contains, Set.of());

        // b still provides x, so c stays; r goes because its part s needs a.
        assertEquals(Set.of("a", "r"), Set.copyOf(planner.planDisable(Set.of("a")).units()));
        // Without any provider of x, c goes, and d with it.
        assertEquals(Set.of("a", "b", "c", "d", "r"), Set.copyOf(planner.planDisable(Set.of("a", "b")).units()));
        // A part switches its bundle.
        assertEquals(List.of("r"), planner.planDisable(Set.of("s")).units());
        // A built-in mod is never switched.
        assertEquals(List.of("minecraft: built into the game"), planner.planDisable(Set.of("minecraft")).problems());

        on.removeAll(Set.of("a", "b", "c", "d", "e"));
        // d needs c, c needs x: one provider of x comes along.
        SwitchPlanner.Plan enable = planner.planEnable(Set.of("d"));
        assertEquals(3, enable.units().size(), enable.toString());
        assertEquals(List.of("d", "c"), enable.units().subList(0, 2));
        // A need nothing installed offers is a problem.
        assertEquals(List.of("e: needs 'nope', which is not installed"), planner.planEnable(Set.of("e")).problems());
    }
}
