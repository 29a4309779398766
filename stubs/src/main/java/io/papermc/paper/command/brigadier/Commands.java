// Stand-in for Paper's Commands registrar: builders over CommandSourceStack and registration of root literals.
package io.papermc.paper.command.brigadier;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.Collection;
import java.util.List;

public interface Commands {

    static LiteralArgumentBuilder<CommandSourceStack> literal(String literal) {
        return LiteralArgumentBuilder.literal(literal);
    }

    static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> argumentType) {
        return RequiredArgumentBuilder.argument(name, argumentType);
    }

    default void register(LiteralCommandNode<CommandSourceStack> node, String description) {
        register(node, description, List.of());
    }

    /**
     * This stub returns nothing, while Paper's register returns the set of command labels it
     * registered.
     */
    void register(LiteralCommandNode<CommandSourceStack> node, String description, Collection<String> aliases);
}
