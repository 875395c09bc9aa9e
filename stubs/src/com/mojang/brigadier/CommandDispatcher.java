/* Stand-in for Brigadier's CommandDispatcher in the LanvoZo stand-in host. */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * A command tree and its parser. Words are separated by single spaces; at each word a literal
 * child with exactly that name wins, otherwise the argument children are tried in order (and
 * the next one is tried when the rest of the line does not parse after one).
 */
public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, null);

    /** One node on the parsed path: where its text starts, and the arguments before it. */
    private record Step<S>(CommandNode<S> node, int start, Map<String, Object> argsBefore) {}

    /** How far a line parsed: the last node reached, the cursor after it, and the first error there. */
    private record Parse<S>(CommandNode<S> node, Map<String, Object> args, int cursor, List<Step<S>> path,
                            CommandSyntaxException error) {}

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return root.getChild(node.getName());
    }

    public CommandNode<S> getRoot() {
        return root;
    }

    /** Parses {@code input} (without a slash) and runs the command it names. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> parse = parse(root, input, 0, Map.of(), List.of());
        if (parse.cursor() < input.length()) {
            if (parse.error() != null) throw parse.error();
            int at = parse.node() == root ? parse.cursor() : parse.cursor() + 1;
            throw new CommandSyntaxException(parse.node() == root ? "Unknown command" : "Incorrect argument for command",
                    input, at);
        }
        Command<S> command = parse.node().getCommand();
        if (command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command", input, input.length());
        }
        return command.run(new CommandContext<>(source, parse.args()));
    }

    /** Completions for the word being typed at the end of {@code input}, filtered by what was typed. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        Parse<S> parse = parse(root, input, 0, Map.of(), List.of());
        CommandNode<S> parent;
        int start;
        Map<String, Object> args;
        if (parse.cursor() == input.length() && !parse.path().isEmpty()) {
            // The whole line parsed, so its last word is still being typed: complete it.
            Step<S> last = parse.path().get(parse.path().size() - 1);
            parent = parse.path().size() > 1 ? parse.path().get(parse.path().size() - 2).node() : root;
            start = last.start();
            args = last.argsBefore();
        } else {
            parent = parse.node();
            start = parent == root ? parse.cursor() : parse.cursor() + 1;
            args = parse.args();
            if (start > input.length()) return CompletableFuture.completedFuture(new Suggestions(List.of()));
        }
        var context = new CommandContext<>(source, args);
        Map<String, Suggestion> found = new LinkedHashMap<>();
        for (CommandNode<S> child : parent.getChildren()) {
            var builder = new SuggestionsBuilder(input, start);
            Suggestions suggestions;
            if (child.isLiteral()) {
                suggestions = builder.suggest(child.getName()).build();
            } else if (child.getSuggestionsProvider() != null) {
                try {
                    suggestions = child.getSuggestionsProvider().getSuggestions(context, builder).join();
                } catch (CommandSyntaxException e) {
                    continue;
                }
            } else {
                continue;
            }
            for (Suggestion s : suggestions.getList()) found.putIfAbsent(s.getText(), s);
        }
        return CompletableFuture.completedFuture(new Suggestions(new ArrayList<>(found.values())));
    }

    private Parse<S> parse(CommandNode<S> node, String input, int cursor, Map<String, Object> args, List<Step<S>> path) {
        Parse<S> best = new Parse<>(node, args, cursor, path, null);
        int start = node == root ? cursor : cursor + 1;
        if (start >= input.length() || (node != root && input.charAt(cursor) != ' ')) {
            return best;
        }
        CommandSyntaxException error = null;
        for (CommandNode<S> child : relevant(node, input, start)) {
            var reader = new StringReader(input);
            reader.setCursor(start);
            Map<String, Object> childArgs = args;
            if (child.isLiteral()) {
                reader.setCursor(start + child.getName().length());
            } else {
                try {
                    Object value = child.getType().parse(reader);
                    childArgs = new LinkedHashMap<>(args);
                    childArgs.put(child.getName(), value);
                } catch (CommandSyntaxException e) {
                    if (error == null) error = e;
                    continue;
                }
                if (reader.canRead() && reader.peek() != ' ') {
                    if (error == null) {
                        error = new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data",
                                input, reader.getCursor());
                    }
                    continue;
                }
            }
            List<Step<S>> childPath = new ArrayList<>(path);
            childPath.add(new Step<>(child, start, args));
            Parse<S> p = parse(child, input, reader.getCursor(), childArgs, childPath);
            if (p.cursor() == input.length()) return p;
            if (p.cursor() > best.cursor()) best = p;
        }
        if (best.node() == node && error != null) {
            best = new Parse<>(node, args, cursor, path, error);
        }
        return best;
    }

    /** The literal child named by the word at {@code start}, or else every argument child. */
    private List<CommandNode<S>> relevant(CommandNode<S> node, String input, int start) {
        int end = input.indexOf(' ', start);
        CommandNode<S> literal = node.getChild(input.substring(start, end < 0 ? input.length() : end));
        if (literal != null && literal.isLiteral()) return List.of(literal);
        List<CommandNode<S>> arguments = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.isLiteral()) arguments.add(child);
        }
        return arguments;
    }
}
