/*
 * Registers a staff chat command when the commands lifecycle event fires. Running it builds one
 * placeholder set from the sender's name and the rest of the typed line, then sends the
 * staff.format message to the console first and then to each online player holding the permission.
 * One permission controls both who may write and who receives, so anyone able to write also reads.
 * Nothing is stored.
 */
package org.elnovan.basisERA.modules.staff;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.List;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.elnovan.basisERA.BasisERA;
import org.elnovan.basisERA.core.i18n.Messages;
import org.elnovan.basisERA.core.module.BasisModule;

/** Staff chat: {@code /staffchat <message>} (alias {@code /sc}), seen by the console and staff only. */
public final class StaffModule extends BasisModule {

    /**
     * Checked in requires to gate running the command, and per online player to pick recipients.
     */
    private static final String PERMISSION = "basisera.staff.chat";

    private final Messages messages;

    public StaffModule(BasisERA plugin) {
        super(plugin);
        this.messages = plugin.messages();
    }

    @Override
    public String id() {
        return "staff";
    }

    @Override
    public void onEnable() {
        // The node is built when the registrar fires, not directly in onEnable.
        plugin.getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event ->
                event.registrar().register(staffChatCommand(), "Chat with online staff", List.of("sc")));
    }

    private LiteralCommandNode<CommandSourceStack> staffChatCommand() {
        // greedyString takes everything after the command, spaces included, so /sc hello all sends
        // "hello all"; the literal alone has no executes, so a bare /staffchat fails to parse.
        return Commands.literal("staffchat")
                .requires(src -> src.getSender().hasPermission(PERMISSION))
                .then(Commands.argument("message", StringArgumentType.greedyString())
                        .executes(ctx -> {
                            CommandSender sender = ctx.getSource().getSender();
                            // The console may write too; it shows under its own name. Both values
                            // are inserted unparsed, so typed tags stay plain text.
                            TagResolver[] placeholders = {
                                    Placeholder.unparsed("player", sender.getName()),
                                    Placeholder.unparsed("message", StringArgumentType.getString(ctx, "message"))
                            };
                            // The format is a chat line, so it goes out without the global prefix.
                            messages.sendRaw(Bukkit.getConsoleSender(), "staff.format", placeholders);
                            // The console is not a Player, so it gets exactly one copy; a staff
                            // sender who is a player gets their own line here.
                            for (Player online : Bukkit.getOnlinePlayers()) {
                                if (online.hasPermission(PERMISSION)) {
                                    messages.sendRaw(online, "staff.format", placeholders);
                                }
                            }
                            // Reported as success even when no online player holds the permission.
                            return Command.SINGLE_SUCCESS;
                        }))
                .build();
    }
}
