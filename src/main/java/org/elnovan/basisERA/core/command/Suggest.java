package org.elnovan.basisERA.core.command;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** Shared tab-completion providers. Matching is a case-insensitive prefix match on what was typed. */
public final class Suggest {

    /** Names of the online players. */
    public static final SuggestionProvider<CommandSourceStack> PLAYERS = (ctx, builder) -> {
        String typed = builder.getRemainingLowerCase();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getName().toLowerCase().startsWith(typed)) {
                builder.suggest(player.getName());
            }
        }
        return builder.buildFuture();
    };

    private Suggest() {
    }

    /**
     * Suggests the names the source yields, for example kits or warps read from storage. The
     * suggestions are built once the source's future completes.
     */
    public static SuggestionProvider<CommandSourceStack> names(
            Function<CommandContext<CommandSourceStack>, CompletableFuture<? extends Collection<String>>> source) {
        return (ctx, builder) -> source.apply(ctx).thenApply(names -> {
            String typed = builder.getRemainingLowerCase();
            for (String name : names) {
                if (name.toLowerCase().startsWith(typed)) {
                    builder.suggest(name);
                }
            }
            return builder.build();
        });
    }

    /** An already completed empty name list, for sources that have nothing to offer. */
    public static CompletableFuture<List<String>> none() {
        return CompletableFuture.completedFuture(List.of());
    }
}
