/*
 * Registers the /basisera Brigadier tree, with alias "bera", through Paper's COMMANDS lifecycle
 * event. Permission checks sit on the nodes, so a sender without basisera.admin never sees or runs
 * the command. The reload branch re-reads config, rebuilds the message catalogue and then notifies
 * active modules, in that order.
 */
package org.elnovan.basisERA.core.command;

import com.mojang.brigadier.tree.LiteralCommandNode;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.List;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.elnovan.basisERA.BasisERA;

/**
 * BasisERA's own admin command tree: /basisera (reload, version), alias /bera.
 */
public final class CoreCommands {

    private final BasisERA plugin;

    public CoreCommands(BasisERA plugin) {
        this.plugin = plugin;
    }

    public void register() {
        // build() is called inside the handler, so each firing of the event gets a fresh node tree
        // instead of a shared one.
        plugin.getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> {
            Commands registrar = event.registrar();
            registrar.register(build(), "BasisERA admin command", List.of("bera"));
        });
    }

    private LiteralCommandNode<CommandSourceStack> build() {
        // The root node needs basisera.admin. reload also needs basisera.admin.reload, while
        // version needs nothing beyond the root.
        return Commands.literal("basisera")
                .requires(src -> src.getSender().hasPermission("basisera.admin"))
                .executes(ctx -> {
                    // This runs when the command has no subcommand, and shows usage. The return
                    // value of 1 is Brigadier's success count.
                    plugin.messages().send(ctx.getSource().getSender(), "core.usage");
                    return 1;
                })
                .then(Commands.literal("reload")
                        .requires(src -> src.getSender().hasPermission("basisera.admin.reload"))
                        .executes(ctx -> {
                            // Config is reloaded first so that Messages.load picks up a changed
                            // "language" key and modules see new values in onReload. Messages come
                            // before modules so that modules use the new catalogue. Only
                            // already-active modules are reloaded, so changing a modules.<id>
                            // toggle does not enable or disable anything here.
                            plugin.reloadConfig();
                            plugin.messages().load();
                            plugin.modules().reloadAll();
                            plugin.messages().send(ctx.getSource().getSender(), "core.reloaded");
                            return 1;
                        }))
                .then(Commands.literal("version")
                        .executes(ctx -> {
                            // The version is inserted with Placeholder.unparsed, so any angle
                            // brackets in it are shown as text and not read as MiniMessage tags.
                            plugin.messages().send(ctx.getSource().getSender(), "core.version",
                                    Placeholder.unparsed("version", plugin.getPluginMeta().getVersion()));
                            return 1;
                        }))
                .build();
    }
}
