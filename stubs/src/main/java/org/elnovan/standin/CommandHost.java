// The stand-in server's command side: Paper's COMMANDS lifecycle event, one dispatcher, running and completing lines.
package org.elnovan.standin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public final class CommandHost {

    private final List<LifecycleEventHandler<? super ReloadableRegistrarEvent<Commands>>> handlers =
            new CopyOnWriteArrayList<>();
    private final LifecycleEventManager<Plugin> manager = new LifecycleEventManager<>() {
        @Override
        @SuppressWarnings("unchecked")
        public <E> void registerEventHandler(LifecycleEventType<? super Plugin, E> eventType,
                                             LifecycleEventHandler<? super E> handler) {
            // COMMANDS is the only lifecycle event the plugin handles.
            if (eventType == LifecycleEvents.COMMANDS) {
                handlers.add((LifecycleEventHandler<? super ReloadableRegistrarEvent<Commands>>) (Object) handler);
            }
        }
    };
    private volatile CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** What JavaPlugin.getLifecycleManager() returns (one shared manager is fine). */
    public LifecycleEventManager<Plugin> lifecycleManager() {
        return manager;
    }

    /** Runs every COMMANDS handler with a registrar over one fresh dispatcher; an alias is a copy of its node under another name. */
    public void registerCommands() {
        CommandDispatcher<CommandSourceStack> fresh = new CommandDispatcher<>();
        Commands registrar = (node, description, aliases) -> {
            fresh.getRoot().addChild(node);
            for (String alias : aliases) {
                LiteralCommandNode<CommandSourceStack> copy =
                        new LiteralCommandNode<>(alias, node.getCommand(), node.getRequirement());
                node.getChildren().forEach(copy::addChild);
                fresh.getRoot().addChild(copy);
            }
        };
        ReloadableRegistrarEvent<Commands> event = () -> registrar;
        handlers.forEach(handler -> handler.run(event));
        dispatcher = fresh;
    }

    /** Runs a command line (no leading '/'); false when its root literal is unknown or invisible to the sender. */
    public boolean execute(CommandSender sender, String line) {
        CommandSourceStack source = () -> sender;
        CommandNode<CommandSourceStack> root = dispatcher.getRoot().getChild(line.split(" ", 2)[0]);
        if (root == null || !root.canUse(source)) {
            return false;
        }
        try {
            dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            sender.sendMessage(Component.text(e.getMessage() + ": " + line, NamedTextColor.RED));
        } catch (Throwable t) {
            // As Paper does, a failing command is reported and the server carries on.
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command",
                    NamedTextColor.RED));
            t.printStackTrace();
        }
        return true;
    }

    /** Completion texts for the token after the last space of a partial line (no leading '/'). */
    public List<String> complete(CommandSender sender, String line) {
        try {
            return dispatcher.getCompletionSuggestions(line, () -> sender).get(5, TimeUnit.SECONDS).list();
        } catch (Exception e) {
            e.printStackTrace();
            return List.of();
        }
    }
}
