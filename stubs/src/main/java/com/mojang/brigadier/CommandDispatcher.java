// Stand-in for Brigadier's CommandDispatcher: parses a command line over the tree, runs it and completes it.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {

    private final CommandNode<S> root = new CommandNode<>("", null, source -> true);

    /** Where a branch of the parse stopped: its node and arguments, the position reached, and why it failed. */
    private record Parse<S>(CommandNode<S> node, Map<String, Object> args, int end, CommandSyntaxException error) {
    }

    public CommandNode<S> getRoot() {
        return root;
    }

    /** Runs the command of the branch that takes the whole line; anything else is a syntax error. */
    public int execute(String input, S source) throws CommandSyntaxException {
        List<Parse<S>> parses = new ArrayList<>();
        parse(root, input, 0, Map.of(), source, parses);
        Parse<S> failed = null;
        for (Parse<S> p : parses) {
            if (p.error() == null && p.end() == input.length() && p.node().getCommand() != null) {
                return p.node().getCommand().run(new CommandContext<>(source, p.args()));
            }
            // When no branch takes the whole line, this stub rethrows the error of the branch that
            // got furthest. Brigadier rethrows an argument's error only when exactly one was
            // recorded, and otherwise reports an unknown command or argument.
            if (p.error() != null && (failed == null || p.end() > failed.end())) {
                failed = p;
            }
        }
        throw failed != null ? failed.error() : new CommandSyntaxException("Unknown or incomplete command");
    }

    /** Completions for the token after the last space, from the nodes the text before it leads to. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        // Brigadier completes at a cursor over a ParseResults. This stub takes the raw line and
        // always completes its last space-separated token.
        int space = input.lastIndexOf(' ');
        String prefix = space < 0 ? "" : input.substring(0, space);
        List<Parse<S>> parses = new ArrayList<>();
        if (prefix.isEmpty()) {
            parses.add(new Parse<>(root, Map.of(), 0, null));
        } else {
            parse(root, prefix, 0, Map.of(), source, parses);
        }
        List<CompletableFuture<Suggestions>> futures = new ArrayList<>();
        for (Parse<S> p : parses) {
            if (p.error() != null || p.end() != prefix.length()) {
                continue;
            }
            for (CommandNode<S> child : p.node().getChildren()) {
                SuggestionsBuilder builder = new SuggestionsBuilder(input, space + 1);
                if (!child.canUse(source)) {
                    continue;
                }
                if (child instanceof LiteralCommandNode<S>
                        && child.getName().toLowerCase(Locale.ROOT).startsWith(builder.getRemainingLowerCase())) {
                    futures.add(builder.suggest(child.getName()).buildFuture());
                } else if (child instanceof ArgumentCommandNode<S, ?> argument && argument.getCustomSuggestions() != null) {
                    try {
                        futures.add(argument.getCustomSuggestions().getSuggestions(new CommandContext<>(source, p.args()), builder));
                    } catch (CommandSyntaxException e) {
                        // An argument that cannot suggest offers nothing.
                    }
                }
            }
        }
        // Texts keep the order in which they were found, whereas Brigadier's Suggestions sorts
        // them alphabetically, ignoring case.
        return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new))
                .thenApply(done -> new Suggestions(futures.stream()
                        .flatMap(future -> future.join().list().stream())
                        .distinct()
                        .toList()));
    }

    /**
     * Follows every branch that accepts the token at start: a matching literal child alone, else each
     * argument child. Children the source cannot use are skipped. Each branch ends in one Parse.
     */
    private void parse(CommandNode<S> node, String line, int start, Map<String, Object> args, S source,
                       List<Parse<S>> out) {
        int space = line.indexOf(' ', start);
        String token = line.substring(start, space < 0 ? line.length() : space);
        List<CommandNode<S>> candidates = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            if (child instanceof LiteralCommandNode<S> && child.getName().equals(token)) {
                candidates = List.of(child);
                break;
            }
            if (child instanceof ArgumentCommandNode<S, ?>) {
                candidates.add(child);
            }
        }
        if (candidates.isEmpty()) {
            out.add(new Parse<>(node, args, start, null));
            return;
        }
        for (CommandNode<S> child : candidates) {
            Map<String, Object> next = args;
            String text = token;
            if (child instanceof ArgumentCommandNode<S, ?> argument) {
                text = argument.getType().greedy() ? line.substring(start) : token;
                next = new HashMap<>(args);
                try {
                    next.put(argument.getName(), argument.getType().parse(text));
                } catch (CommandSyntaxException e) {
                    out.add(new Parse<>(node, args, start, e));
                    continue;
                }
            }
            int end = start + text.length();
            if (end == line.length()) {
                out.add(new Parse<>(child, next, end, null));
            } else {
                parse(child, line, end + 1, next, source, out);
            }
        }
    }
}
