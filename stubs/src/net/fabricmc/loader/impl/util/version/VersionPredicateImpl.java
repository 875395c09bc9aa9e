/* Stand-in for Fabric Loader's version requirement in the LanvoZo stand-in host: space-separated terms
   that must all hold; a term is "*", an operator (>=, <=, >, <, =, ~, ^) with a version, or a version
   with x wildcards such as 1.21.x. */
package net.fabricmc.loader.impl.util.version;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.VersionParsingException;
import net.fabricmc.loader.api.metadata.version.VersionPredicate;

public final class VersionPredicateImpl implements VersionPredicate {
    private final String text;
    private final List<Predicate<Version>> terms;

    private VersionPredicateImpl(String text, List<Predicate<Version>> terms) {
        this.text = text;
        this.terms = terms;
    }

    public static VersionPredicateImpl parse(String text) throws VersionParsingException {
        String trimmed = text.trim();
        List<Predicate<Version>> terms = new ArrayList<>();
        if (!trimmed.isEmpty()) {
            for (String term : trimmed.split("\\s+")) {
                terms.add(term(term));
            }
        }
        return new VersionPredicateImpl(text, terms);
    }

    private static Predicate<Version> term(String term) throws VersionParsingException {
        if (term.equals("*")) {
            return v -> true;
        }
        String op = "";
        for (String candidate : new String[] {">=", "<=", ">", "<", "=", "~", "^"}) {
            if (term.startsWith(candidate)) {
                op = candidate;
                break;
            }
        }
        String rest = term.substring(op.length());
        if (rest.isEmpty()) {
            throw new VersionParsingException("missing version in requirement " + term);
        }
        // x wildcards: 1.21.x means the 1.21 line.
        String[] parts = rest.split("[-+]", 2)[0].split("\\.");
        int wildcard = -1;
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].equals("x") || parts[i].equals("X") || parts[i].equals("*")) {
                wildcard = i;
                break;
            }
        }
        if (wildcard >= 0) {
            if (!op.isEmpty() && !op.equals("=")) {
                throw new VersionParsingException("wildcard with operator in " + term);
            }
            if (wildcard == 0) {
                return v -> true;
            }
            int[] low = new int[wildcard];
            for (int i = 0; i < wildcard; i++) {
                low[i] = Integer.parseInt(parts[i]);
            }
            return range(low, bump(low, wildcard - 1));
        }
        Version version = VersionParser.parse(rest);
        if (!(version instanceof SemanticVersionImpl sv)) {
            // A string version can only be matched exactly.
            if (!op.isEmpty() && !op.equals("=")) {
                throw new VersionParsingException("operator " + op + " needs a semantic version: " + term);
            }
            return v -> v.getFriendlyString().equals(rest);
        }
        return switch (op) {
            case ">=" -> v -> semantic(v) && v.compareTo(sv) >= 0;
            case "<=" -> v -> semantic(v) && v.compareTo(sv) <= 0;
            case ">" -> v -> semantic(v) && v.compareTo(sv) > 0;
            case "<" -> v -> semantic(v) && v.compareTo(sv) < 0;
            case "~" -> {
                // ~1.21 and ~1.21.3 keep the minor line; ~1 keeps the major line.
                int keep = sv.componentCount() >= 2 ? 1 : 0;
                yield v -> semantic(v) && v.compareTo(sv) >= 0 && v.compareTo(bumpOf(sv, keep)) < 0;
            }
            // Fabric Loader's ^ only requires the same major, so ^0.2.3 matches 0.3.0 there; this
            // stub keeps the minor line when the major is 0, so 0.3.0 lands on the bumped bound
            // 0.3-0 and fails.
            case "^" -> {
                // ^1.2.3 keeps the major; ^0.2.3 keeps the minor.
                int keep = sv.component(0) == 0 && sv.componentCount() >= 2 ? 1 : 0;
                yield v -> semantic(v) && v.compareTo(sv) >= 0 && v.compareTo(bumpOf(sv, keep)) < 0;
            }
            default -> v -> semantic(v) && v.compareTo(sv) == 0;
        };
    }

    private static boolean semantic(Version v) {
        return v instanceof SemanticVersionImpl;
    }

    private static SemanticVersionImpl bumpOf(SemanticVersionImpl v, int index) {
        int[] c = new int[index + 1];
        for (int i = 0; i <= index; i++) {
            c[i] = v.component(i);
        }
        return bump(c, index);
    }

    /** The first version after the line: 1.21 bumped at 1 is 1.22, with a "-" pre-release floor. */
    private static SemanticVersionImpl bump(int[] components, int index) {
        int[] c = new int[index + 1];
        System.arraycopy(components, 0, c, 0, index + 1);
        c[index]++;
        // The smallest pre-release of the next line, so 1.22.0-alpha is outside ~1.21 too.
        return SemanticVersionImpl.of(SemanticVersionImpl.ofComponents(c).getFriendlyString() + "-0");
    }

    private static Predicate<Version> range(int[] low, SemanticVersionImpl high) {
        SemanticVersionImpl from = SemanticVersionImpl.ofComponents(low);
        return v -> semantic(v) && v.compareTo(from) >= 0 && v.compareTo(high) < 0;
    }

    @Override
    public boolean test(Version version) {
        for (Predicate<Version> term : terms) {
            if (!term.test(version)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return text;
    }
}
