/*
 * Stores jail locations and sentences through JailStorage and mirrors the sentences of online
 * players in the in-memory jailed map, which the event listeners consult to hold those players in
 * place. A sentence enters the map when /jail targets an online player, or when loadJailStatus
 * finds a live record on join or at enable once the schema is ready. It leaves the map through
 * /unjail or the once-per-second sweep. An until value of 0 means permanent; any other value is an
 * epoch-millisecond release time. Storage calls return futures, so command handlers return success
 * at once and send their replies from the callbacks.
 */
package org.elnovan.basisERA.modules.jail;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.elnovan.basisERA.BasisERA;
import org.elnovan.basisERA.core.command.Suggest;
import org.elnovan.basisERA.core.i18n.Messages;
import org.elnovan.basisERA.core.module.BasisModule;
import org.elnovan.basisERA.core.scheduler.Schedulers;
import org.elnovan.basisERA.core.util.Durations;
import org.elnovan.basisERA.modules.teleport.AsyncTeleporter;
import org.elnovan.basisERA.modules.teleport.model.LocationData;

/**
 * Jails: {@code /setjail}, {@code /deljail}, {@code /jails}, {@code /jail}, {@code /unjail}.
 *
 * <p>A jailed player is teleported to the jail and then held there while online: movement is
 * kept within the jail radius, commands are cancelled, and block interaction is blocked. Timed
 * jails are released by {@link #sweep()}; the jailed set is persisted so a sentence survives a restart.</p>
 */
public final class JailModule extends BasisModule implements Listener {

    /**
     * Used when /jail is given no jail name. A jail with this name must have been created with
     * /setjail, or jailing fails with unknown-jail.
     */
    private static final String DEFAULT_JAIL = "default";

    private final Messages messages;
    private final JailStorage storage;
    /**
     * Written from future callbacks and the scheduled sweep, and read by event handlers, hence a
     * concurrent map. It holds only players loaded while online; offline sentences exist only in
     * storage.
     */
    private final ConcurrentMap<UUID, Jailed> jailed = new ConcurrentHashMap<>();
    /**
     * Radius in blocks, kept as a double so onMove can compare it squared against distanceSquared.
     */
    private double radius;
    /**
     * Kept so that onDisable can cancel the repeating sweep.
     */
    private ScheduledTask sweepTask;

    public JailModule(BasisERA plugin) {
        super(plugin);
        this.messages = plugin.messages();
        this.storage = new JailStorage(plugin.database());
    }

    @Override public String id() { return "jail"; }

    @Override
    public void onReload() {
        // Defaults to 5 blocks when the key is missing.
        this.radius = plugin.getConfig().getInt("jail.radius", 5);
    }

    @Override
    public void onEnable() {
        // Loads the radius before the listeners or sweep can read it.
        onReload();

        // Online players, for example after a plugin reload, are loaded only once the schema
        // exists. If initialisation fails, the error is logged and nobody is loaded.
        storage.initSchema().thenRun(() -> {
            for (Player player : Bukkit.getOnlinePlayers()) loadJailStatus(player);
        }).exceptionally(ex -> {
            plugin.getLogger().severe("Failed to init jail schema: " + ex.getMessage());
            return null;
        });

        // Listeners are active straight away but do nothing for a player until that player is in
        // the jailed map.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);

        plugin.getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> {
            Commands c = event.registrar();
            c.register(setJailCommand(), "Create a jail");
            c.register(delJailCommand(), "Delete a jail");
            c.register(jailsCommand(), "List jails");
            c.register(jailCommand(), "Jail a player");
            c.register(unjailCommand(), "Release a player");
        });

        // Checks timed sentences once per second.
        sweepTask = plugin.getServer().getGlobalRegionScheduler().runAtFixedRate(plugin, task -> sweep(), 20L, 20L);
    }

    @Override
    public void onDisable() {
        // The null check covers a disable that happens before onEnable reached the scheduler call.
        if (sweepTask != null) sweepTask.cancel();
    }

    // --- Commands -------------------------------------------------------------------------

    private LiteralCommandNode<CommandSourceStack> setJailCommand() {
        return Commands.literal("setjail")
                .requires(src -> src.getSender().hasPermission("basisera.jail.admin"))
                .then(Commands.argument("name", StringArgumentType.word())
                        .executes(ctx -> {
                            Player player = requirePlayer(ctx.getSource().getSender());
                            if (player == null) return 0;
                            // Jail names are lower-cased on every path (set, delete and the /jail
                            // argument), so they match regardless of case; DEFAULT_JAIL is already
                            // lower case.
                            String name = StringArgumentType.getString(ctx, "name").toLowerCase();
                            // The sender's current position is stored. The confirmation runs only
                            // if the write completes normally; a failed future sends nothing.
                            storage.setJail(name, LocationData.of(player.getLocation()))
                                    .thenRun(() -> messages.send(player, "jail.set", Placeholder.unparsed("name", name)));
                            return Command.SINGLE_SUCCESS;
                        }))
                .build();
    }

    private LiteralCommandNode<CommandSourceStack> delJailCommand() {
        return Commands.literal("deljail")
                .requires(src -> src.getSender().hasPermission("basisera.jail.admin"))
                .then(Commands.argument("name", StringArgumentType.word())
                        .suggests(Suggest.names(ctx -> storage.jailNames()))
                        .executes(ctx -> {
                            CommandSender sender = ctx.getSource().getSender();
                            String name = StringArgumentType.getString(ctx, "name").toLowerCase();
                            // The boolean result picks between the deleted and unknown-jail
                            // messages, and both echo the lower-cased name.
                            storage.deleteJail(name).thenAccept(deleted -> messages.send(sender,
                                    deleted ? "jail.deleted" : "jail.unknown-jail",
                                    Placeholder.unparsed("name", name)));
                            return Command.SINGLE_SUCCESS;
                        }))
                .build();
    }

    private LiteralCommandNode<CommandSourceStack> jailsCommand() {
        return Commands.literal("jails")
                .requires(src -> src.getSender().hasPermission("basisera.jail.admin"))
                .executes(ctx -> {
                    CommandSender sender = ctx.getSource().getSender();
                    storage.jailNames().thenAccept(names -> {
                        if (names.isEmpty()) {
                            messages.send(sender, "jail.list-empty");
                        } else {
                            messages.send(sender, "jail.list", Placeholder.unparsed("jails", String.join(", ", names)));
                        }
                    });
                    return Command.SINGLE_SUCCESS;
                })
                .build();
    }

    private LiteralCommandNode<CommandSourceStack> jailCommand() {
        return Commands.literal("jail")
                .requires(src -> src.getSender().hasPermission("basisera.jail.jail"))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(Suggest.PLAYERS)
                        .executes(ctx -> jail(ctx, 0L, DEFAULT_JAIL))
                        .then(Commands.argument("duration", StringArgumentType.word())
                                .executes(ctx -> jailWithDuration(ctx, DEFAULT_JAIL))
                                .then(Commands.argument("jail", StringArgumentType.word())
                                        .suggests(Suggest.names(c -> storage.jailNames()))
                                        .executes(ctx -> jailWithDuration(ctx, StringArgumentType.getString(ctx, "jail").toLowerCase())))))
                .build();
    }

    private int jailWithDuration(CommandContext<CommandSourceStack> ctx, String jailName) {
        String token = StringArgumentType.getString(ctx, "duration").toLowerCase();
        long until;
        // Either spelling gives until = 0, the same permanent marker as omitting the duration.
        if (token.equals("perm") || token.equals("permanent")) {
            until = 0L;
        } else {
            // Any parse result at or below zero is rejected as a bad duration before anything is
            // stored.
            long millis = Durations.parseMillis(token);
            if (millis <= 0L) {
                messages.send(ctx.getSource().getSender(), "jail.bad-duration");
                return 0;
            }
            // Converted to an absolute release time. For example, 10 minutes adds 600000 ms to the
            // current clock.
            until = System.currentTimeMillis() + millis;
        }
        return jail(ctx, until, jailName);
    }

    private int jail(CommandContext<CommandSourceStack> ctx, long until, String jailName) {
        CommandSender sender = ctx.getSource().getSender();
        String targetName = StringArgumentType.getString(ctx, "player");

        // The lookups are nested so that each step runs only if the previous one found something:
        // the jail location, then the target, then the storage write.
        storage.getJail(jailName).thenAccept(jailLoc -> {
            if (jailLoc == null) {
                messages.send(sender, "jail.unknown-jail", Placeholder.unparsed("name", jailName));
                return;
            }
            resolve(targetName).thenAccept(target -> {
                if (target == null) {
                    messages.send(sender, "jail.player-unknown", Placeholder.unparsed("player", targetName));
                    return;
                }
                // The record is written even when the target is offline; loadJailStatus applies it
                // when that player next joins.
                storage.setJailed(target.uuid(), jailName, until, null, senderName(sender)).thenRun(() -> {
                    Player online = Bukkit.getPlayer(target.uuid());
                    Location loc = jailLoc.toLocation();
                    // If the location cannot be built, the stored sentence remains but no
                    // in-memory hold or teleport happens.
                    if (online != null && online.isOnline() && loc != null) {
                        // The map entry is added before the teleport is scheduled, so command and
                        // block blocking apply immediately.
                        jailed.put(target.uuid(), new Jailed(jailName, until, loc));
                        Schedulers.onEntity(plugin, online, () -> {
                            AsyncTeleporter.teleport(online, loc, true);
                            messages.send(online, "jail.you-are-jailed");
                        });
                    }
                    if (until == 0L) {
                        messages.send(sender, "jail.jailed", Placeholder.unparsed("player", target.name()));
                    } else {
                        messages.send(sender, "jail.jailed-timed",
                                Placeholder.unparsed("player", target.name()),
                                Placeholder.unparsed("time", Durations.format(until - System.currentTimeMillis())));
                    }
                });
            });
        });
        return Command.SINGLE_SUCCESS;
    }

    private LiteralCommandNode<CommandSourceStack> unjailCommand() {
        return Commands.literal("unjail")
                .requires(src -> src.getSender().hasPermission("basisera.jail.jail"))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(Suggest.PLAYERS)
                        .executes(ctx -> {
                            CommandSender sender = ctx.getSource().getSender();
                            String targetName = StringArgumentType.getString(ctx, "player");
                            resolve(targetName).thenAccept(target -> {
                                if (target == null) {
                                    messages.send(sender, "jail.player-unknown", Placeholder.unparsed("player", targetName));
                                    return;
                                }
                                storage.removeJailed(target.uuid()).thenAccept(removed -> {
                                    // The map entry is dropped whatever storage reports, so the
                                    // in-memory hold never outlives the stored record.
                                    jailed.remove(target.uuid());
                                    if (removed) {
                                        messages.send(sender, "jail.unjailed", Placeholder.unparsed("player", target.name()));
                                        Player online = Bukkit.getPlayer(target.uuid());
                                        if (online != null) messages.send(online, "jail.released");
                                    } else {
                                        messages.send(sender, "jail.not-jailed", Placeholder.unparsed("player", target.name()));
                                    }
                                });
                            });
                            return Command.SINGLE_SUCCESS;
                        }))
                .build();
    }

    // --- Held state -----------------------------------------------------------------------

    /** Loads a player's jail status and, if still jailed, teleports them into the jail. */
    private void loadJailStatus(Player player) {
        UUID uuid = player.getUniqueId();
        storage.getJailed(uuid).thenAccept(record -> {
            if (record == null) return;
            // A timed sentence that ran out while the player was offline is deleted and never
            // applied.
            if (record.until() != 0L && record.until() <= System.currentTimeMillis()) {
                storage.removeJailed(uuid);
                return;
            }
            storage.getJail(record.jail()).thenAccept(jailLoc -> {
                Location loc = jailLoc == null ? null : jailLoc.toLocation();
                // If the jail has been deleted or its location cannot be built, the player is not
                // held and the stored record is left as it is.
                if (loc == null) return;
                jailed.put(uuid, new Jailed(record.jail(), record.until(), loc));
                Schedulers.onEntity(plugin, player, () -> {
                    AsyncTeleporter.teleport(player, loc, true);
                    messages.send(player, "jail.you-are-jailed");
                });
            });
        });
    }

    /** Releases players whose timed sentence has run out. */
    private void sweep() {
        // The clock is read once so that every entry in this pass is compared against the same
        // instant.
        long now = System.currentTimeMillis();
        // Iteration over ConcurrentHashMap is weakly consistent, so removing entries inside the
        // loop does not throw.
        for (Map.Entry<UUID, Jailed> entry : jailed.entrySet()) {
            Jailed j = entry.getValue();
            // Permanent sentences (0) and sentences that have not yet expired are skipped.
            if (j.until() == 0L || j.until() > now) continue;

            UUID uuid = entry.getKey();
            jailed.remove(uuid);
            // The storage delete is not awaited; enforcement stops at once because the map entry
            // is already gone.
            storage.removeJailed(uuid);
            Player online = Bukkit.getPlayer(uuid);
            if (online != null) messages.send(online, "jail.released");
        }
    }

    // --- Enforcement ------------------------------------------------------------------------

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        loadJailStatus(event.getPlayer());
    }

    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Jailed j = jailed.get(event.getPlayer().getUniqueId());
        if (j == null) return;
        Location to = event.getTo();
        // Moves within the same block, such as turning the head or small steps, skip the distance
        // check.
        if (event.getFrom().getBlockX() == to.getBlockX()
                && event.getFrom().getBlockY() == to.getBlockY()
                && event.getFrom().getBlockZ() == to.getBlockZ()) return;

        // A move into another world, or beyond the radius, is redirected to the jail point. With
        // radius 5 the limit is 25: an offset of (3, 4, 0) scores exactly 25 and is allowed, while
        // (4, 5, 0) scores 41 and is pulled back.
        if (!to.getWorld().equals(j.location().getWorld())
                || to.distanceSquared(j.location()) > radius * radius) {
            event.setTo(j.location());
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        // Every command typed by a held player is cancelled, whatever it is.
        if (jailed.containsKey(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
            messages.send(event.getPlayer(), "jail.blocked-command");
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        // Block breaking is cancelled for held players without any message.
        if (jailed.containsKey(event.getPlayer().getUniqueId())) event.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        // Block placing is likewise cancelled silently for held players.
        if (jailed.containsKey(event.getPlayer().getUniqueId())) event.setCancelled(true);
    }

    // --- Helpers --------------------------------------------------------------------------

    private CompletableFuture<ResolvedTarget> resolve(String name) {
        // An online match supplies the real name and UUID. The offline path keeps the name as
        // typed and yields null when the profile lookup finds no UUID.
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return CompletableFuture.completedFuture(new ResolvedTarget(online.getUniqueId(), online.getName()));
        return plugin.profiles().findUuidByName(name)
                .thenApply(uuid -> uuid == null ? null : new ResolvedTarget(uuid, name));
    }

    private static String senderName(CommandSender sender) {
        // Any sender that is not a player, such as the console, is recorded as "Console".
        return sender instanceof Player player ? player.getName() : "Console";
    }

    /**
     * Returns null after telling the sender; callers must stop on null.
     */
    private Player requirePlayer(CommandSender sender) {
        if (sender instanceof Player player) return player;
        messages.send(sender, "generic.players-only");
        return null;
    }

    /**
     * Caches the jail location so onMove can check distance without a storage call.
     */
    private record Jailed(String jailName, long until, Location location) {}

    private record ResolvedTarget(UUID uuid, String name) {}
}
