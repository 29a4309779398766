/*
 * Registers six informational commands with Paper's Brigadier registrar and answers each one from
 * config text or live server state. The /motd and /rules commands share one builder that prints a
 * configured string list line by line. /list and /near skip players that the vanish module reports
 * as vanished, and /list and /whois mark players that the afk module reports as idle; both modules
 * are looked up on every call and treated as absent when the lookup returns null. /seen falls back
 * to an asynchronous profile lookup for players who are offline. The only mutable state is the
 * default /near radius, which onReload refreshes and onEnable sets before registering anything.
 */
package org.elnovan.basisERA.modules.info;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.elnovan.basisERA.BasisERA;
import org.elnovan.basisERA.core.command.Suggest;
import org.elnovan.basisERA.core.i18n.Messages;
import org.elnovan.basisERA.core.module.BasisModule;
import org.elnovan.basisERA.core.util.Colors;
import org.elnovan.basisERA.core.util.Durations;
import org.elnovan.basisERA.modules.afk.AfkModule;
import org.elnovan.basisERA.modules.vanish.VanishModule;

/**
 * {@code /motd}, {@code /rules}, {@code /list}, {@code /seen}, {@code /near} and {@code /whois}.
 *
 * <p>Built from static config text plus live player data. {@code /list} consults the
 * {@code vanish} and {@code afk} modules when they are present, {@code /near} the
 * {@code vanish} module, so vanished players stay hidden and idle players show as AFK.</p>
 */
public final class InfoModule extends BasisModule {

    /**
     * Taken from the plugin once at construction; every reply in this module goes through it with
     * named placeholders.
     */
    private final Messages messages;

    /** Default radius for {@code /near}, in blocks. */
    private int defaultNearRadius;

    public InfoModule(BasisERA plugin) {
        super(plugin);
        this.messages = plugin.messages();
    }

    @Override public String id() { return "info"; }

    @Override
    public void onReload() {
        // Falls back to 100 blocks when the key is missing. The value is not range-checked here,
        // so whatever the config holds becomes the radius whenever /near is run without an
        // argument.
        this.defaultNearRadius = plugin.getConfig().getInt("info.near-radius", 100);
    }

    @Override
    public void onEnable() {
        // Runs first so that defaultNearRadius holds the configured value before any /near can
        // execute.
        onReload();

        // The nodes are built inside the COMMANDS lifecycle handler, so each time the registrar
        // fires it gets freshly built command trees.
        plugin.getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> {
            Commands c = event.registrar();
            c.register(seenCommand(), "When a player was last online");
            c.register(listCommand(), "List online players");
            c.register(nearCommand(), "Players near you");
            c.register(whoisCommand(), "Details about an online player");
            // The label doubles as the config key suffix, so /motd reads info.motd and /rules
            // reads info.rules.
            c.register(textCommand("motd", "basisera.info.motd"), "Show the message of the day");
            c.register(textCommand("rules", "basisera.info.rules"), "Show the server rules");
        });
    }

    /** Builds the shared implementation of {@code /motd} and {@code /rules}. */
    private LiteralCommandNode<CommandSourceStack> textCommand(String label, String permission) {
        // Putting the permission check in requires hides the node from senders who lack it,
        // instead of running the command and replying with an error.
        return Commands.literal(label)
                .requires(src -> src.getSender().hasPermission(permission))
                .executes(ctx -> {
                    CommandSender sender = ctx.getSource().getSender();
                    // Bukkit returns an empty list for a missing key, so an absent section and an
                    // empty list both take the text-empty branch.
                    List<String> lines = plugin.getConfig().getStringList("info." + label);
                    if (lines.isEmpty()) {
                        messages.send(sender, "info.text-empty", Placeholder.unparsed("what", label));
                        return 0;
                    }
                    for (String line : lines) {
                        // Each configured entry becomes its own chat message, in config order.
                        sender.sendMessage(Colors.parse(line));
                    }
                    return Command.SINGLE_SUCCESS;
                })
                .build();
    }

    private LiteralCommandNode<CommandSourceStack> seenCommand() {
        return Commands.literal("seen")
                .requires(src -> src.getSender().hasPermission("basisera.info.seen"))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(Suggest.PLAYERS)
                        .executes(ctx -> {
                            CommandSender sender = ctx.getSource().getSender();
                            String name = StringArgumentType.getString(ctx, "player");

                            // getPlayerExact matches a full name regardless of case, and the reply
                            // uses online.getName(), so the player's real capitalisation is shown.
                            Player online = Bukkit.getPlayerExact(name);
                            if (online != null) {
                                messages.send(sender, "info.seen-online", Placeholder.unparsed("player", online.getName()));
                                return Command.SINGLE_SUCCESS;
                            }
                            // Offline path: the reply is sent from the future's callback once the
                            // lookup completes, after this command has already returned. If the
                            // future fails, no reply is sent.
                            plugin.profiles().findByName(name).thenAccept(profile -> {
                                if (profile == null) {
                                    // No profile exists, so the name is echoed exactly as it was
                                    // typed.
                                    messages.send(sender, "info.never-seen", Placeholder.unparsed("player", name));
                                    return;
                                }
                                // Elapsed milliseconds since the stored last-seen time. For
                                // example, a player last seen 90 000 ms ago produces ago = 90000,
                                // which is passed to Durations.format.
                                long ago = System.currentTimeMillis() - profile.lastSeen();
                                messages.send(sender, "info.seen-offline",
                                        Placeholder.unparsed("player", profile.name()),
                                        Placeholder.unparsed("ago", Durations.format(ago)));
                            });
                            // Success is reported even though the offline reply may still be
                            // pending.
                            return Command.SINGLE_SUCCESS;
                        }))
                .build();
    }

    private LiteralCommandNode<CommandSourceStack> listCommand() {
        return Commands.literal("list")
                .requires(src -> src.getSender().hasPermission("basisera.info.list"))
                .executes(ctx -> {
                    CommandSender sender = ctx.getSource().getSender();
                    // Looking the modules up on every run lets /list work whether or not they are
                    // loaded; a null result simply disables that feature.
                    AfkModule afk = plugin.modules().get("afk");
                    VanishModule vanish = plugin.modules().get("vanish");

                    StringJoiner joiner = new StringJoiner(", ");
                    int count = 0;
                    for (Player player : Bukkit.getOnlinePlayers()) {
                        if (vanish != null && vanish.isVanished(player.getUniqueId())) {
                            continue; // vanished players do not count and stay hidden
                        }
                        count++;
                        boolean isAfk = afk != null && afk.isAfk(player.getUniqueId());
                        // Produces entries such as "Alex, Sam (AFK)" in the order Bukkit returns
                        // the online players.
                        joiner.add(player.getName() + (isAfk ? " (AFK)" : ""));
                    }

                    // count covers visible players only, while max is the server cap. For example,
                    // 3 online with 1 vanished and a cap of 20 reports 2 of 20.
                    messages.send(sender, "info.list-header",
                            Placeholder.unparsed("count", String.valueOf(count)),
                            Placeholder.unparsed("max", String.valueOf(Bukkit.getMaxPlayers())),
                            Placeholder.unparsed("players", joiner.toString()));
                    return Command.SINGLE_SUCCESS;
                })
                .build();
    }

    private LiteralCommandNode<CommandSourceStack> nearCommand() {
        // Without an argument the command passes the sentinel -1. With an argument, Brigadier only
        // accepts values from 1 to 5000.
        return Commands.literal("near")
                .requires(src -> src.getSender().hasPermission("basisera.info.near"))
                .executes(ctx -> runNear(ctx.getSource().getSender(), -1))
                .then(Commands.argument("radius", IntegerArgumentType.integer(1, 5000))
                        .executes(ctx -> runNear(ctx.getSource().getSender(),
                                IntegerArgumentType.getInteger(ctx, "radius"))))
                .build();
    }

    /**
     * {@code radiusArg} of {@code -1} means "use the configured default"; the caller has already
     * applied the {@link IntegerArgumentType} limit, so it is not re-checked here.
     */
    private int runNear(CommandSender sender, int radiusArg) {
        // Console and other non-players get the players-only message and a result of 0.
        Player player = requirePlayer(sender);
        if (player == null) return 0;

        // The parser only admits 1–5000, so only the -1 sentinel falls through to the configured
        // default.
        int radius = radiusArg > 0 ? radiusArg : defaultNearRadius;
        // Squared distances avoid a square root per candidate. The cast happens before multiplying
        // because a large configured default such as 50000 would overflow int when squared (2.5
        // billion).
        double radiusSq = (double) radius * radius;
        Location origin = player.getLocation();
        VanishModule vanish = plugin.modules().get("vanish");

        List<String> found = new ArrayList<>();
        // Only the sender's world is scanned. Players in other worlds never appear, and
        // distanceSquared is never asked to compare locations in different worlds, which Bukkit
        // rejects.
        for (Player other : player.getWorld().getPlayers()) {
            if (other.equals(player)) continue;
            if (vanish != null && vanish.isVanished(other.getUniqueId())) continue;
            double distSq = other.getLocation().distanceSquared(origin);
            if (distSq <= radiusSq) {
                // The distance is truncated to whole blocks. For example, distSq 50 gives about
                // 7.07, which is shown as "7m".
                found.add(other.getName() + " (" + (int) Math.sqrt(distSq) + "m)");
            }
        }

        if (found.isEmpty()) {
            messages.send(player, "info.near-none", Placeholder.unparsed("radius", String.valueOf(radius)));
        } else {
            messages.send(player, "info.near-header",
                    Placeholder.unparsed("radius", String.valueOf(radius)),
                    Placeholder.unparsed("players", String.join(", ", found)));
        }
        return Command.SINGLE_SUCCESS;
    }

    private LiteralCommandNode<CommandSourceStack> whoisCommand() {
        return Commands.literal("whois")
                .requires(src -> src.getSender().hasPermission("basisera.info.whois"))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(Suggest.PLAYERS)
                        .executes(ctx -> {
                            CommandSender sender = ctx.getSource().getSender();
                            // /whois only covers online players; an offline name gets not-online
                            // and a result of 0.
                            Player target = Bukkit.getPlayerExact(StringArgumentType.getString(ctx, "player"));
                            if (target == null) {
                                messages.send(sender, "info.not-online");
                                return 0;
                            }

                            AfkModule afk = plugin.modules().get("afk");
                            Location loc = target.getLocation();
                            // Uses floored block coordinates, giving text such as "world 12, 64,
                            // -30".
                            String position = loc.getWorld().getName() + " "
                                    + loc.getBlockX() + ", " + loc.getBlockY() + ", " + loc.getBlockZ();

                            messages.send(sender, "info.whois",
                                    Placeholder.unparsed("player", target.getName()),
                                    Placeholder.unparsed("uuid", target.getUniqueId().toString()),
                                    Placeholder.unparsed("ping", String.valueOf(target.getPing())),
                                    Placeholder.unparsed("gamemode", target.getGameMode().name().toLowerCase()),
                                    Placeholder.unparsed("health", String.valueOf((int) target.getHealth())),
                                    Placeholder.unparsed("position", position),
                                    Placeholder.unparsed("afk", afk != null && afk.isAfk(target.getUniqueId()) ? "yes" : "no"));
                            return Command.SINGLE_SUCCESS;
                        }))
                .build();
    }

    /**
     * Returns null after telling the sender; every caller must stop on null.
     */
    private Player requirePlayer(CommandSender sender) {
        if (sender instanceof Player player) return player;
        messages.send(sender, "generic.players-only");
        return null;
    }
}
