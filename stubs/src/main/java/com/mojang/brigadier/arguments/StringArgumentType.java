// Stand-in for Brigadier's StringArgumentType: a single word, a word or "quoted" token, or the rest of the line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringArgumentType implements ArgumentType<String> {

    private final boolean greedy;
    private final boolean quotable;

    private StringArgumentType(boolean greedy, boolean quotable) {
        this.greedy = greedy;
        this.quotable = quotable;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(false, false);
    }

    /** A word, or text in double quotes; here the quoted text cannot hold a space. */
    public static StringArgumentType string() {
        return new StringArgumentType(false, true);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(true, false);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(String text) throws CommandSyntaxException {
        if (text.isEmpty()) {
            throw new CommandSyntaxException(greedy ? "Expected text" : "Expected word");
        }
        if (greedy) {
            return text;
        }
        if (quotable && text.length() > 1 && text.startsWith("\"") && text.endsWith("\"")) {
            return text.substring(1, text.length() - 1);
        }
        // An unquoted word holds only letters, digits and _ - . +
        if (!text.matches("[0-9A-Za-z_.+-]+")) {
            throw new CommandSyntaxException("Invalid character in word: " + text);
        }
        return text;
    }

    @Override
    public boolean greedy() {
        return greedy;
    }
}
