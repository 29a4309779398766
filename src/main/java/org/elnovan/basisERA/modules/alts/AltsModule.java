package org.elnovan.basisERA.modules.alts;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.command.CommandSender;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.elnovan.basisERA.BasisERA;
import org.elnovan.basisERA.core.command.Suggest;
import org.elnovan.basisERA.core.i18n.Messages;
import org.elnovan.basisERA.core.module.BasisModule;

/**
 * Alt detection: every login's address is stored with the player, and {@code /alts <player>} lists
 * the other names seen from the same addresses.
 */
public final class AltsModule extends BasisModule implements Listener {

    private final Messages messages;
    private final AltsStorage storage;

    public AltsModule(BasisERA plugin) {
        super(plugin);
        this.messages = plugin.messages();
        this.storage = new AltsStorage(plugin.database());
    }

    @Override
    public String id() {
        return "alts";
    }

    @Override
    public void onEnable() {
        // A schema failure is only logged. The listener and command still register.
        storage.initSchema().exceptionally(ex -> {
            plugin.getLogger().severe("Failed to init alts schema: " + ex.getMessage());
            return null;
        });
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        plugin.getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event ->
                event.registrar().register(altsCommand(), "List accounts sharing a player's addresses"));
    }

    /**
     * Refused logins are recorded too, so a banned player's attempt from a new address still links
     * it. The write is not awaited.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        storage.record(event.getUniqueId(), event.getName(), event.getAddress().getHostAddress())
                .exceptionally(ex -> {
                    plugin.getLogger().warning("Failed to record login address of " + event.getName() + ": " + ex.getMessage());
                    return null;
                });
    }

    private LiteralCommandNode<CommandSourceStack> altsCommand() {
        return Commands.literal("alts")
                .requires(src -> src.getSender().hasPermission("basisera.alts"))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(Suggest.PLAYERS)
                        .executes(ctx -> {
                            CommandSender sender = ctx.getSource().getSender();
                            String name = StringArgumentType.getString(ctx, "player");
                            // A name never seen has no addresses, so it is reported as having no
                            // alts.
                            storage.altNames(name).thenAccept(alts -> {
                                if (alts.isEmpty()) {
                                    messages.send(sender, "alts.none", Placeholder.unparsed("player", name));
                                } else {
                                    messages.send(sender, "alts.list",
                                            Placeholder.unparsed("player", name),
                                            Placeholder.unparsed("alts", String.join(", ", alts)));
                                }
                            });
                            return Command.SINGLE_SUCCESS;
                        }))
                .build();
    }
}
