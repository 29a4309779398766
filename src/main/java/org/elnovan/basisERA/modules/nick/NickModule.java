/*
 * Keeps per-player nicknames as display and tab-list names and stores them through NickStorage.
 * /nick changes the live names and writes the database. Joins, and players already online at
 * enable, read the stored nick back and reapply it. apply is where a nick is rendered: it
 * optionally parses colour tags and records the lowercased visible text in plainNicks. clear and
 * quit remove that entry, so /realname, which scans the map for an exact match, only finds online
 * players with a nick applied.
 */
package org.elnovan.basisERA.modules.nick;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.elnovan.basisERA.BasisERA;
import org.elnovan.basisERA.core.command.Suggest;
import org.elnovan.basisERA.core.i18n.Messages;
import org.elnovan.basisERA.core.module.BasisModule;
import org.elnovan.basisERA.core.util.Colors;

/**
 * Nicknames, shown as display name and tab-list name.
 *
 * <ul>
 *   <li>{@code /nick <nick>} — set your own ({@code basisera.nick.use})</li>
 *   <li>{@code /nick <nick> <player>} — set someone else's ({@code basisera.nick.others})</li>
 *   <li>{@code /nick off} — clear</li>
 *   <li>{@code /realname <nick>} — find the real player behind a nick</li>
 * </ul>
 */
public final class NickModule extends BasisModule implements Listener {

    /**
     * Turns a rendered component back into its visible text, so colour tags never reach the
     * /realname lookup.
     */
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();
    /**
     * Cap in characters on the nick as typed, tags included, so tags use up part of the limit.
     */
    private static final int MAX_LENGTH = 32;

    private final Messages messages;
    private final NickStorage storage;
    /** Plain-text nick per player (lowercased), looked up by {@code /realname}. */
    private final ConcurrentMap<UUID, String> plainNicks = new ConcurrentHashMap<>();

    public NickModule(BasisERA plugin) {
        super(plugin);
        this.messages = plugin.messages();
        this.storage = new NickStorage(plugin.database());
    }

    @Override
    public String id() {
        return "nick";
    }

    @Override
    public void onEnable() {
        // Schema creation is asynchronous. onEnable carries on without waiting for it, and a
        // failure is only logged, not rethrown.
        storage.initSchema().exceptionally(ex -> {
            plugin.getLogger().severe("Failed to init nick schema: " + ex.getMessage());
            return null;
        });
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        // Players already online when the module enables get no join event, so their stored nicks
        // are applied here.
        for (Player player : Bukkit.getOnlinePlayers()) {
            applyStored(player);
        }

        // Commands are registered through Paper's lifecycle COMMANDS event, whose registrar is
        // only available inside this handler.
        plugin.getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> {
            Commands commands = event.registrar();
            commands.register(nickCommand(), "Set or clear a nickname");
            commands.register(realnameCommand(), "Find a player by nickname");
        });
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        applyStored(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Only the in-memory lookup entry goes; the database row stays and is reapplied on the
        // next join.
        plainNicks.remove(event.getPlayer().getUniqueId());
    }

    private void applyStored(Player player) {
        // The lookup completes asynchronously, and apply runs in its callback only when a row
        // exists, so players without a stored nick keep their default names.
        storage.getNick(player.getUniqueId()).thenAccept(nick -> {
            if (nick != null) {
                // Colour here depends on the player's own permission, while setNick checks the
                // sender's. A nick set by someone else is therefore rendered on join according to
                // the player's basisera.nick.color.
                boolean colour = player.hasPermission("basisera.nick.color");
                apply(player, nick, colour);
            }
        });
    }

    // ---- /nick --------------------------------------------------------------------------

    private LiteralCommandNode<CommandSourceStack> nickCommand() {
        // The literal "off" sits beside the free string argument, and Brigadier prefers a literal
        // match, so a bare "off" clears the nick instead of setting it.
        return Commands.literal("nick")
                .requires(src -> src.getSender().hasPermission("basisera.nick.use"))
                .then(Commands.literal("off")
                        .executes(ctx -> {
                            // Only players have display names. requirePlayer has already told the
                            // sender, and 0 reports failure to Brigadier.
                            Player player = requirePlayer(ctx.getSource().getSender());
                            if (player == null) {
                                return 0;
                            }
                            // Names are reset immediately, while the database delete runs without
                            // being awaited.
                            clear(player);
                            storage.removeNick(player.getUniqueId());
                            messages.send(player, "nick.cleared");
                            return 1;
                        }))
                // A colour nick holds tag characters, which a word refuses, so it is typed in quotes.
                .then(Commands.argument("nick", StringArgumentType.string())
                        .executes(ctx -> {
                            Player player = requirePlayer(ctx.getSource().getSender());
                            if (player == null) {
                                return 0;
                            }
                            return setNick(player, player, StringArgumentType.getString(ctx, "nick"));
                        })
                        .then(Commands.argument("target", StringArgumentType.word())
                                .requires(src -> src.getSender().hasPermission("basisera.nick.others"))
                                .suggests(Suggest.PLAYERS)
                                .executes(ctx -> {
                                    // This branch also requires basisera.nick.others, checked by
                                    // its requires clause.
                                    CommandSender sender = ctx.getSource().getSender();
                                    String nick = StringArgumentType.getString(ctx, "nick");
                                    String name = StringArgumentType.getString(ctx, "target");
                                    // Matches a full player name only. If the target is offline,
                                    // nothing is applied or stored.
                                    Player target = Bukkit.getPlayerExact(name);
                                    if (target == null) {
                                        messages.send(sender, "nick.player-not-online");
                                        return 0;
                                    }
                                    return setNick(sender, target, nick);
                                })))
                .build();
    }

    private int setNick(CommandSender sender, Player target, String rawNick) {
        // Inputs longer than the cap are cut, not rejected: a 40-character input keeps its first
        // 32 characters.
        String nick = rawNick.length() > MAX_LENGTH ? rawNick.substring(0, MAX_LENGTH) : rawNick;
        // The sender's permission decides colour parsing, even when another player is the target.
        boolean colour = sender.hasPermission("basisera.nick.color");
        apply(target, nick, colour);
        // The write's future is not awaited, so the confirmation below does not depend on the
        // database succeeding.
        storage.setNick(target.getUniqueId(), nick);

        // Naming yourself as target takes this branch too, so you get the self message.
        if (sender.equals(target)) {
            // apply has just stored the lowercased visible text, so a plain input "Bob" is
            // confirmed as "bob".
            messages.send(sender, "nick.set", Placeholder.unparsed("nick",
                    plainNicks.getOrDefault(target.getUniqueId(), nick)));
        } else {
            messages.send(sender, "nick.set-other",
                    Placeholder.unparsed("player", target.getName()),
                    Placeholder.unparsed("nick", plainNicks.getOrDefault(target.getUniqueId(), nick)));
        }
        return 1;
    }

    private void apply(Player player, String rawNick, boolean colour) {
        // Without colour permission the text is shown literally, with any tags visible.
        Component display = colour ? Colors.parse(rawNick) : Component.text(rawNick);
        player.displayName(display);
        player.playerListName(display);
        // Stored lowercased so /realname, which lowercases its query, matches regardless of case.
        plainNicks.put(player.getUniqueId(), PLAIN.serialize(display).toLowerCase());
    }

    private void clear(Player player) {
        // The display name is set back to the account name, and a null list name lets the tab list
        // show the default again.
        player.displayName(Component.text(player.getName()));
        player.playerListName(null);
        plainNicks.remove(player.getUniqueId());
    }

    // ---- /realname ----------------------------------------------------------------------

    private LiteralCommandNode<CommandSourceStack> realnameCommand() {
        return Commands.literal("realname")
                .requires(src -> src.getSender().hasPermission("basisera.nick.use"))
                .then(Commands.argument("nick", StringArgumentType.word())
                        .executes(ctx -> {
                            CommandSender sender = ctx.getSource().getSender();
                            // A word argument is a single unquoted token, so nicks containing
                            // spaces cannot be queried.
                            String query = StringArgumentType.getString(ctx, "nick").toLowerCase();
                            // Linear scan over online nicks. If two players share a nick,
                            // whichever entry the map yields first is reported.
                            for (Map.Entry<UUID, String> entry : plainNicks.entrySet()) {
                                if (entry.getValue().equals(query)) {
                                    Player match = Bukkit.getPlayer(entry.getKey());
                                    // Skips entries whose player is no longer online.
                                    if (match != null) {
                                        messages.send(sender, "nick.realname",
                                                Placeholder.unparsed("nick", query),
                                                Placeholder.unparsed("player", match.getName()));
                                        return 1;
                                    }
                                }
                            }
                            messages.send(sender, "nick.realname-none", Placeholder.unparsed("nick", query));
                            // Returns success even when nothing matched, because the command did
                            // answer.
                            return 1;
                        }))
                .build();
    }

    /**
     * Returns the sender as a Player, or sends the players-only message and returns null for
     * callers to turn into a 0 result.
     */
    private Player requirePlayer(CommandSender sender) {
        if (sender instanceof Player player) {
            return player;
        }
        messages.send(sender, "generic.players-only");
        return null;
    }
}
