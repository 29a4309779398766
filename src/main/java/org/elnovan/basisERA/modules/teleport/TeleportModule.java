/*
 * Provides homes, warps, spawn, player teleport requests, /back, admin teleports and random
 * teleport, together with the listeners that support them. Homes, warps and the spawn are read and
 * written through TeleportStorage futures. The callbacks of home, warp, spawn and rtp hand the
 * move to the player's entity scheduler through Schedulers.onEntity. Player-facing moves go
 * through beginTeleport, which checks the cooldown map, may schedule a warmup that onMove can
 * cancel, and then calls doTeleport. doTeleport records the /back location and starts a cooldown
 * once AsyncTeleporter reports success, while admin commands use instantTeleport and skip warmup
 * and cooldown. Per-player state is held in four concurrent maps keyed by UUID, and onQuit removes
 * that player's key from each of them.
 */
package org.elnovan.basisERA.modules.teleport;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.elnovan.basisERA.BasisERA;
import org.elnovan.basisERA.core.command.Suggest;
import org.elnovan.basisERA.core.i18n.Messages;
import org.elnovan.basisERA.core.module.BasisModule;
import org.elnovan.basisERA.core.scheduler.Schedulers;
import org.elnovan.basisERA.modules.teleport.model.LocationData;

/**
 * Serves as both the module and its own Bukkit listener: onEnable registers this instance for
 * events and adds every command on the lifecycle COMMANDS event.
 */
public final class TeleportModule extends BasisModule implements Listener {

    private final Messages messages;
    /**
     * Built over the plugin's database; every method used here returns a future, so results are
     * only handled in callbacks.
     */
    private final TeleportStorage storage;
    /**
     * Resolves per-player effective values (home limit, warmup and cooldown seconds) each time a
     * command needs them, so changes apply to the next command.
     */
    private final TeleportSettings settings;

    /**
     * Holds at most one pending warmup per player. beginTeleport replaces the entry, and it is
     * removed when the delayed task fires, when the player moves to another block, on quit, or
     * when onDisable clears the map.
     */
    private final ConcurrentMap<UUID, Warmup> warmups = new ConcurrentHashMap<>();
    /**
     * Epoch milliseconds until which beginTeleport refuses a new teleport. It is written only
     * after a successful move with a positive cooldown; expired entries stay until quit, and the
     * `until > now` check treats them as absent.
     */
    private final ConcurrentMap<UUID, Long> cooldownUntil = new ConcurrentHashMap<>();
    /**
     * Location each player had before their last teleport or death. Entries are stored as clones
     * and read by /back.
     */
    private final ConcurrentMap<UUID, Location> backLocations = new ConcurrentHashMap<>();
    /**
     * Keyed by the player who must answer, not by the sender, so each target holds one request at
     * most. A newer /tpa or /tpahere from anyone replaces the older one.
     */
    private final ConcurrentMap<UUID, TpaRequest> requests = new ConcurrentHashMap<>();

    /**
     * Copy of the stored spawn, used by the join and respawn listeners, which do not wait on the
     * database. It stays null until the startup read completes with a value, and /setspawn updates
     * it after a successful write.
     */
    private volatile LocationData cachedSpawn;

    public TeleportModule(BasisERA plugin) {
        super(plugin);
        this.messages = plugin.messages();
        this.storage = new TeleportStorage(plugin.database());
        this.settings = new TeleportSettings(plugin);
    }

    @Override
    public String id() {
        return "teleport";
    }

    @Override
    public void onEnable() {
        // The schema must exist before the spawn row is read, hence thenCompose. A failure in
        // either step is only logged, which leaves cachedSpawn null so the join and respawn hooks
        // return early.
        storage.initSchema()
                .thenCompose(v -> storage.spawn())
                .thenAccept(spawn -> this.cachedSpawn = spawn)
                .exceptionally(ex -> {
                    plugin.getLogger().severe("Failed to init teleport schema or read the spawn: " + ex.getMessage());
                    return null;
                });

        plugin.getServer().getPluginManager().registerEvents(this, plugin);

        // Each builder method returns a built node, and the second argument is the help
        // description shown for that command.
        plugin.getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> {
            Commands commands = event.registrar();
            commands.register(tpCommand(), "Teleport players");
            commands.register(tpHereCommand(), "Teleport a player to you");
            commands.register(tpPosCommand(), "Teleport to coordinates");
            commands.register(rtpCommand(), "Random teleport");
            commands.register(tpAllCommand(), "Teleport everyone to you");
            commands.register(homeCommand(), "Teleport to one of your homes");
            commands.register(setHomeCommand(), "Set a home at your location");
            commands.register(delHomeCommand(), "Delete one of your homes");
            commands.register(homesCommand(), "List your homes");
            commands.register(warpCommand(), "Teleport to a warp");
            commands.register(setWarpCommand(), "Create or move a warp");
            commands.register(delWarpCommand(), "Delete a warp");
            commands.register(warpsCommand(), "List warps");
            commands.register(spawnCommand(), "Teleport to spawn");
            commands.register(setSpawnCommand(), "Set the server spawn");
            commands.register(tpaCommand(), "Request to teleport to a player");
            commands.register(tpaHereCommand(), "Request a player to teleport to you");
            commands.register(tpAcceptCommand(), "Accept a pending teleport request");
            commands.register(tpDenyCommand(), "Deny a pending teleport request");
            commands.register(backCommand(), "Return to your previous location");
        });
    }

    // --- Commands ---

    private LiteralCommandNode<CommandSourceStack> homeCommand() {
        // Without an argument the home named "home" is used. This matches the default of /sethome
        // and /delhome, so a player with one unnamed home can use the bare commands.
        return Commands.literal("home")
                .requires(src -> src.getSender().hasPermission("basisera.teleport.home"))
                .executes(ctx -> runHome(ctx, "home"))
                .then(Commands.argument("name", StringArgumentType.word())
                        .suggests(homeNames())
                        .executes(ctx -> runHome(ctx, StringArgumentType.getString(ctx, "name"))))
                .build();
    }

    /**
     * Returns success as soon as the lookup is started; whether a teleport follows is reported to
     * the player from the storage callback.
     */
    private int runHome(CommandContext<CommandSourceStack> ctx, String name) {
        Player player = requirePlayer(ctx.getSource().getSender());
        if (player == null) return 0;
        // Names are lower-cased here and in runSetHome and runDelHome, so /home Base finds the
        // home saved by /sethome BASE under "base".
        String home = name.toLowerCase();
        storage.homes(player.getUniqueId()).thenAccept(homes -> {
            LocationData data = homes.get(home);
            if (data == null) {
                messages.send(player, "teleport.home-missing", Placeholder.unparsed("name", home));
                return;
            }
            Location loc = data.toLocation();
            // A null result from toLocation is reported with the world-unloaded message instead of
            // teleporting.
            if (loc == null) {
                messages.send(player, "teleport.world-unloaded");
                return;
            }
            // thenAccept runs on whichever thread completed the storage future, so the teleport is
            // first handed to the player's own entity scheduler.
            Schedulers.onEntity(plugin, player, () -> beginTeleport(player, loc, true,
                    "teleport.home-teleported", Placeholder.unparsed("name", home)));
        });
        return Command.SINGLE_SUCCESS;
    }

    private LiteralCommandNode<CommandSourceStack> setHomeCommand() {
        return Commands.literal("sethome")
                .requires(src -> src.getSender().hasPermission("basisera.teleport.sethome"))
                .executes(ctx -> runSetHome(ctx, "home"))
                .then(Commands.argument("name", StringArgumentType.word())
                        .executes(ctx -> runSetHome(ctx, StringArgumentType.getString(ctx, "name"))))
                .build();
    }

    /**
     * Saves or overwrites a home at the player's current position, refusing new names once the
     * resolved home limit is reached.
     */
    private int runSetHome(CommandContext<CommandSourceStack> ctx, String name) {
        Player player = requirePlayer(ctx.getSource().getSender());
        if (player == null) return 0;
        String home = name.toLowerCase();
        // The limit and the location are taken before the asynchronous read, so the saved spot is
        // where the player stood when the command ran, not where they are when the database
        // answers.
        int limit = settings.resolve(player).homeLimit();
        LocationData data = LocationData.of(player.getLocation());
        storage.homes(player.getUniqueId()).thenAccept(existing -> {
            boolean isNew = !existing.containsKey(home);
            // Only a new name counts against the limit, so overwriting is allowed even when the
            // player is at the limit. With a limit of 3 and homes a, b and c, /sethome a succeeds
            // while /sethome d is refused because 3 >= 3.
            if (isNew && existing.size() >= limit) {
                messages.send(player, "teleport.home-limit", Placeholder.unparsed("limit", String.valueOf(limit)));
                return;
            }
            storage.setHome(player.getUniqueId(), home, data)
                    .thenAccept(count -> messages.send(player, "teleport.home-set", Placeholder.unparsed("name", home)));
        });
        return Command.SINGLE_SUCCESS;
    }

    private LiteralCommandNode<CommandSourceStack> delHomeCommand() {
        return Commands.literal("delhome")
                .requires(src -> src.getSender().hasPermission("basisera.teleport.sethome"))
                .executes(ctx -> runDelHome(ctx, "home"))
                .then(Commands.argument("name", StringArgumentType.word())
                        .suggests(homeNames())
                        .executes(ctx -> runDelHome(ctx, StringArgumentType.getString(ctx, "name"))))
                .build();
    }

    private int runDelHome(CommandContext<CommandSourceStack> ctx, String name) {
        Player player = requirePlayer(ctx.getSource().getSender());
        if (player == null) return 0;
        String home = name.toLowerCase();
        // The boolean result picks the message, so deleting a name that does not exist reuses the
        // home-missing text.
        storage.deleteHome(player.getUniqueId(), home).thenAccept(deleted ->
                messages.send(player, deleted ? "teleport.home-deleted" : "teleport.home-missing",
                        Placeholder.unparsed("name", home)));
        return Command.SINGLE_SUCCESS;
    }

    private LiteralCommandNode<CommandSourceStack> homesCommand() {
        return Commands.literal("homes")
                .requires(src -> src.getSender().hasPermission("basisera.teleport.home"))
                .executes(ctx -> {
                    Player player = requirePlayer(ctx.getSource().getSender());
                    if (player == null) return 0;
                    // Names are joined with ", " in the key order of the map returned by storage.
                    storage.homes(player.getUniqueId()).thenAccept(homes -> {
                        if (homes.isEmpty()) {
                            messages.send(player, "teleport.homes-empty");
                        } else {
                            messages.send(player, "teleport.homes-list",
                                    Placeholder.unparsed("homes", String.join(", ", homes.keySet())));
                        }
                    });
                    return Command.SINGLE_SUCCESS;
                })
                .build();
    }

    private LiteralCommandNode<CommandSourceStack> warpCommand() {
        // The literal has no executes of its own, so /warp needs a name to form a complete
        // command.
        return Commands.literal("warp")
                .requires(src -> src.getSender().hasPermission("basisera.teleport.warp"))
                .then(Commands.argument("name", StringArgumentType.word())
                        .suggests(warpNames())
                        .executes(ctx -> {
                            Player player = requirePlayer(ctx.getSource().getSender());
                            if (player == null) return 0;
                            String name = StringArgumentType.getString(ctx, "name").toLowerCase();
                            // The per-warp permission is checked before the lookup, so the denial
                            // message is sent whether or not the warp exists.
                            if (!canUseWarp(player, name)) {
                                messages.send(player, "teleport.warp-no-permission", Placeholder.unparsed("name", name));
                                return 0;
                            }
                            storage.warp(name).thenAccept(data -> {
                                if (data == null) {
                                    messages.send(player, "teleport.warp-missing", Placeholder.unparsed("name", name));
                                    return;
                                }
                                Location loc = data.toLocation();
                                if (loc == null) {
                                    messages.send(player, "teleport.world-unloaded");
                                    return;
                                }
                                Schedulers.onEntity(plugin, player, () -> beginTeleport(player, loc, true,
                                        "teleport.warp-teleported", Placeholder.unparsed("name", name)));
                            });
                            return Command.SINGLE_SUCCESS;
                        }))
                .build();
    }

    private LiteralCommandNode<CommandSourceStack> setWarpCommand() {
        return Commands.literal("setwarp")
                .requires(src -> src.getSender().hasPermission("basisera.teleport.setwarp"))
                .then(Commands.argument("name", StringArgumentType.word())
                        .executes(ctx -> {
                            Player player = requirePlayer(ctx.getSource().getSender());
                            if (player == null) return 0;
                            String name = StringArgumentType.getString(ctx, "name").toLowerCase();
                            // Used both to create a warp and to move an existing one; the
                            // confirmation waits for the write to finish.
                            storage.setWarp(name, LocationData.of(player.getLocation()))
                                    .thenRun(() -> messages.send(player, "teleport.warp-set",
                                            Placeholder.unparsed("name", name)));
                            return Command.SINGLE_SUCCESS;
                        }))
                .build();
    }

    private LiteralCommandNode<CommandSourceStack> delWarpCommand() {
        return Commands.literal("delwarp")
                .requires(src -> src.getSender().hasPermission("basisera.teleport.setwarp"))
                .then(Commands.argument("name", StringArgumentType.word())
                        .suggests(warpNames())
                        .executes(ctx -> {
                            // Needs no player, so the console can delete warps; the reply goes to
                            // whichever sender ran it.
                            CommandSender sender = ctx.getSource().getSender();
                            String name = StringArgumentType.getString(ctx, "name").toLowerCase();
                            storage.deleteWarp(name).thenAccept(deleted ->
                                    messages.send(sender,
                                            deleted ? "teleport.warp-deleted" : "teleport.warp-missing",
                                            Placeholder.unparsed("name", name)));
                            return Command.SINGLE_SUCCESS;
                        }))
                .build();
    }

    private LiteralCommandNode<CommandSourceStack> warpsCommand() {
        return Commands.literal("warps")
                .requires(src -> src.getSender().hasPermission("basisera.teleport.warp"))
                .executes(ctx -> {
                    CommandSender sender = ctx.getSource().getSender();
                    storage.warpNames().thenAccept(all -> {
                        // Hides warps the sender may not use, so with per-warp permissions on, a
                        // player with none sees the warps-empty message even if warps exist.
                        List<String> names = all.stream().filter(name -> canUseWarp(sender, name)).toList();
                        if (names.isEmpty()) {
                            messages.send(sender, "teleport.warps-empty");
                        } else {
                            messages.send(sender, "teleport.warps-list",
                                    Placeholder.unparsed("warps", String.join(", ", names)));
                        }
                    });
                    return Command.SINGLE_SUCCESS;
                })
                .build();
    }

    private LiteralCommandNode<CommandSourceStack> spawnCommand() {
        return Commands.literal("spawn")
                .requires(src -> src.getSender().hasPermission("basisera.teleport.spawn"))
                .executes(ctx -> {
                    Player player = requirePlayer(ctx.getSource().getSender());
                    if (player == null) return 0;
                    // Reads storage rather than cachedSpawn. When no spawn is stored or its world
                    // is not loaded, it falls back to the spawn location of the first world in
                    // Bukkit's world list.
                    storage.spawn().thenAccept(data -> {
                        Location loc = data == null ? null : data.toLocation();
                        if (loc == null) {
                            loc = Bukkit.getWorlds().get(0).getSpawnLocation();
                        }
                        // A separate variable is needed because loc is reassigned above, and the
                        // lambda can only capture an effectively final value.
                        Location target = loc;
                        Schedulers.onEntity(plugin, player,
                                () -> beginTeleport(player, target, true, "teleport.spawn-teleported"));
                    });
                    return Command.SINGLE_SUCCESS;
                })
                .build();
    }

    private LiteralCommandNode<CommandSourceStack> setSpawnCommand() {
        return Commands.literal("setspawn")
                .requires(src -> src.getSender().hasPermission("basisera.teleport.setspawn"))
                .executes(ctx -> {
                    Player player = requirePlayer(ctx.getSource().getSender());
                    if (player == null) return 0;
                    // The location is captured before the write so the stored and cached values
                    // are the same object taken at command time.
                    LocationData spawnData = LocationData.of(player.getLocation());
                    // thenRun only runs on normal completion, so cachedSpawn changes only after
                    // the spawn is actually written.
                    storage.setSpawn(spawnData).thenRun(() -> {
                        cachedSpawn = spawnData;
                        messages.send(player, "teleport.spawn-set");
                    });
                    return Command.SINGLE_SUCCESS;
                })
                .build();
    }

    private LiteralCommandNode<CommandSourceStack> tpaCommand() {
        // Request in which the sender asks to travel to the target.
        return teleportRequestCommand("tpa", false);
    }

    private LiteralCommandNode<CommandSourceStack> tpaHereCommand() {
        // Request in which the sender asks the target to travel to them.
        return teleportRequestCommand("tpahere", true);
    }

    /**
     * Shared builder for /tpa and /tpahere: it validates the target, stores a TpaRequest under the
     * target's UUID and notifies both players. The here flag only changes who moves later, in
     * tpaccept.
     */
    private LiteralCommandNode<CommandSourceStack> teleportRequestCommand(String label, boolean here) {
        return Commands.literal(label)
                .requires(src -> src.getSender().hasPermission("basisera.teleport.tpa"))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(Suggest.PLAYERS)
                        .executes(ctx -> {
                            Player requester = requirePlayer(ctx.getSource().getSender());
                            if (requester == null) return 0;
                            // getPlayerExact needs the full, exact name; partial names count as
                            // not found.
                            Player target = Bukkit.getPlayerExact(StringArgumentType.getString(ctx, "player"));
                            if (target == null || !target.isOnline()) {
                                messages.send(requester, "teleport.player-not-found");
                                return 0;
                            }
                            if (target.equals(requester)) {
                                messages.send(requester, "teleport.self-request");
                                return 0;
                            }
                            // Read from config on each request. With the default 60 seconds,
                            // expiresAt becomes now + 60000 ms.
                            long timeout = plugin.getConfig().getLong("teleport.request-timeout-seconds", 60L);
                            // put silently replaces any earlier pending request to the same
                            // target, and the earlier requester is not notified.
                            requests.put(target.getUniqueId(),
                                    new TpaRequest(requester.getUniqueId(), here,
                                            System.currentTimeMillis() + timeout * 1000L));
                            messages.send(requester, "teleport.request-sent",
                                    Placeholder.unparsed("player", target.getName()));
                            messages.send(target, here ? "teleport.request-here-received" : "teleport.request-received",
                                    Placeholder.unparsed("player", requester.getName()));
                            return Command.SINGLE_SUCCESS;
                        }))
                .build();
    }

    private LiteralCommandNode<CommandSourceStack> tpAcceptCommand() {
        return Commands.literal("tpaccept")
                .requires(src -> src.getSender().hasPermission("basisera.teleport.tpa"))
                .executes(ctx -> {
                    Player target = requirePlayer(ctx.getSource().getSender());
                    if (target == null) return 0;
                    // remove rather than get means the request is consumed even when it turns out
                    // expired or the requester has left, and it cannot be accepted twice.
                    TpaRequest request = requests.remove(target.getUniqueId());
                    if (request == null || request.expiresAt() < System.currentTimeMillis()) {
                        messages.send(target, "teleport.no-request");
                        return 0;
                    }
                    // Looks the requester up by UUID, so a name change or relog does not break the
                    // match.
                    Player requester = Bukkit.getPlayer(request.requester());
                    if (requester == null || !requester.isOnline()) {
                        messages.send(target, "teleport.requester-offline");
                        return 0;
                    }
                    // For /tpa the requester moves to the target; for /tpahere the target moves to
                    // the requester.
                    Player mover = request.here() ? target : requester;
                    Player anchor = request.here() ? requester : target;
                    // The destination is snapshotted at acceptance, so if the anchor walks away
                    // during the mover's warmup, the mover still lands at the old spot.
                    Location destination = anchor.getLocation();
                    messages.send(requester, "teleport.request-accepted", Placeholder.unparsed("player", target.getName()));
                    Schedulers.onEntity(plugin, mover, () -> beginTeleport(mover, destination, true, "teleport.request-teleported"));
                    return Command.SINGLE_SUCCESS;
                })
                .build();
    }

    private LiteralCommandNode<CommandSourceStack> tpDenyCommand() {
        return Commands.literal("tpdeny")
                .requires(src -> src.getSender().hasPermission("basisera.teleport.tpa"))
                .executes(ctx -> {
                    Player target = requirePlayer(ctx.getSource().getSender());
                    if (target == null) return 0;
                    // The request is consumed here as well; the requester is only informed if
                    // Bukkit still returns them as online.
                    TpaRequest request = requests.remove(target.getUniqueId());
                    if (request == null) {
                        messages.send(target, "teleport.no-request");
                        return 0;
                    }
                    messages.send(target, "teleport.request-denied");
                    Player requester = Bukkit.getPlayer(request.requester());
                    if (requester != null) {
                        messages.send(requester, "teleport.request-denied-by", Placeholder.unparsed("player", target.getName()));
                    }
                    return Command.SINGLE_SUCCESS;
                })
                .build();
    }

    private LiteralCommandNode<CommandSourceStack> backCommand() {
        return Commands.literal("back")
                .requires(src -> src.getSender().hasPermission("basisera.teleport.back"))
                .executes(ctx -> {
                    Player player = requirePlayer(ctx.getSource().getSender());
                    if (player == null) return 0;
                    // An entry exists only after an earlier teleport or a death, and it is cleared
                    // on quit, so /back after a relog reports no-back.
                    Location previous = backLocations.get(player.getUniqueId());
                    if (previous == null) {
                        messages.send(player, "teleport.no-back");
                        return 0;
                    }
                    // A clone is passed, so the stored entry itself is never handed on. doTeleport
                    // then records the current position, so a second /back returns to where the
                    // first one started.
                    beginTeleport(player, previous.clone(), true, "teleport.back-teleported");
                    return Command.SINGLE_SUCCESS;
                })
                .build();
    }

    // --- Admin teleport commands ---

    private LiteralCommandNode<CommandSourceStack> tpCommand() {
        // Four branches share the literal. /tp x y z and /tp <target> move the sender. /tp
        // <target> <destination> and /tp <target> x y z move another player and also need
        // basisera.teleport.tp.others. Every branch uses instantTeleport.
        return Commands.literal("tp")
                .requires(src -> src.getSender().hasPermission("basisera.teleport.tp"))
                .then(Commands.argument("x", DoubleArgumentType.doubleArg())
                        .then(Commands.argument("y", DoubleArgumentType.doubleArg())
                                .then(Commands.argument("z", DoubleArgumentType.doubleArg())
                                        .executes(ctx -> {
                                            // The coordinate branch needs a player because the
                                            // world and facing come from the sender.
                                            Player self = requirePlayer(ctx.getSource().getSender());
                                            if (self == null) return 0;
                                            instantTeleport(self, coords(self.getWorld(), self.getLocation(), ctx));
                                            messages.send(self, "teleport.tppos-teleported");
                                            return Command.SINGLE_SUCCESS;
                                        }))))
                .then(Commands.argument("target", StringArgumentType.word())
                        .suggests(Suggest.PLAYERS)
                        .executes(ctx -> {
                            Player self = requirePlayer(ctx.getSource().getSender());
                            if (self == null) return 0;
                            Player target = Bukkit.getPlayerExact(StringArgumentType.getString(ctx, "target"));
                            if (target == null) {
                                messages.send(self, "teleport.player-not-found");
                                return 0;
                            }
                            // The target's location is read when the command runs, and the move
                            // itself is scheduled on the sender's entity scheduler.
                            instantTeleport(self, target.getLocation());
                            messages.send(self, "teleport.tp-self",
                                    Placeholder.unparsed("player", target.getName()));
                            return Command.SINGLE_SUCCESS;
                        })
                        .then(Commands.argument("destination", StringArgumentType.word())
                                .requires(src -> src.getSender().hasPermission("basisera.teleport.tp.others"))
                                .suggests(Suggest.PLAYERS)
                                .executes(ctx -> {
                                    CommandSender sender = ctx.getSource().getSender();
                                    Player who = Bukkit.getPlayerExact(StringArgumentType.getString(ctx, "target"));
                                    Player dest = Bukkit.getPlayerExact(StringArgumentType.getString(ctx, "destination"));
                                    // Both names must resolve; if either fails, one shared
                                    // not-found message is sent without saying which.
                                    if (who == null || dest == null) {
                                        messages.send(sender, "teleport.player-not-found");
                                        return 0;
                                    }
                                    instantTeleport(who, dest.getLocation());
                                    messages.send(sender, "teleport.tp-other",
                                            Placeholder.unparsed("player", who.getName()),
                                            Placeholder.unparsed("target", dest.getName()));
                                    return Command.SINGLE_SUCCESS;
                                }))
                        .then(Commands.argument("x", DoubleArgumentType.doubleArg())
                                .requires(src -> src.getSender().hasPermission("basisera.teleport.tp.others"))
                                .then(Commands.argument("y", DoubleArgumentType.doubleArg())
                                        .then(Commands.argument("z", DoubleArgumentType.doubleArg())
                                                .executes(ctx -> {
                                                    CommandSender sender = ctx.getSource().getSender();
                                                    Player who = Bukkit.getPlayerExact(StringArgumentType.getString(ctx, "target"));
                                                    if (who == null) {
                                                        messages.send(sender, "teleport.player-not-found");
                                                        return 0;
                                                    }
                                                    // Coordinates are applied in the moved player's own
                                                    // world, not the sender's.
                                                    instantTeleport(who, coords(who.getWorld(), who.getLocation(), ctx));
                                                    messages.send(sender, "teleport.tp-other",
                                                            Placeholder.unparsed("player", who.getName()),
                                                            Placeholder.unparsed("target", "coords"));
                                                    return Command.SINGLE_SUCCESS;
                                                })))))
                .build();
    }

    /**
     * Builds a location from the x, y and z arguments while keeping facing's yaw and pitch, so a
     * coordinate teleport does not turn the player. For example, /tp 100 64 -20 lands at (100, 64,
     * -20) looking the same way as before.
     */
    private static Location coords(World world, Location facing, CommandContext<CommandSourceStack> ctx) {
        return new Location(world,
                DoubleArgumentType.getDouble(ctx, "x"),
                DoubleArgumentType.getDouble(ctx, "y"),
                DoubleArgumentType.getDouble(ctx, "z"),
                facing.getYaw(), facing.getPitch());
    }

    private LiteralCommandNode<CommandSourceStack> tpHereCommand() {
        return Commands.literal("tphere")
                .requires(src -> src.getSender().hasPermission("basisera.teleport.tp"))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(Suggest.PLAYERS)
                        .executes(ctx -> {
                            Player self = requirePlayer(ctx.getSource().getSender());
                            if (self == null) return 0;
                            Player target = Bukkit.getPlayerExact(StringArgumentType.getString(ctx, "player"));
                            if (target == null) {
                                messages.send(self, "teleport.player-not-found");
                                return 0;
                            }
                            // Moves the named player to the sender's position at command time,
                            // without warmup or cooldown.
                            instantTeleport(target, self.getLocation());
                            messages.send(self, "teleport.tp-here",
                                    Placeholder.unparsed("player", target.getName()));
                            return Command.SINGLE_SUCCESS;
                        }))
                .build();
    }

    private LiteralCommandNode<CommandSourceStack> tpPosCommand() {
        return Commands.literal("tppos")
                .requires(src -> src.getSender().hasPermission("basisera.teleport.tppos"))
                .then(Commands.argument("x", DoubleArgumentType.doubleArg())
                        .then(Commands.argument("y", DoubleArgumentType.doubleArg())
                                .then(Commands.argument("z", DoubleArgumentType.doubleArg())
                                        .executes(ctx -> {
                                            Player player = requirePlayer(ctx.getSource().getSender());
                                            if (player == null) return 0;
                                            // Builds the same location that coords would: the
                                            // player's world, the typed x, y and z, and the
                                            // current yaw and pitch.
                                            Location dest = new Location(player.getWorld(),
                                                    DoubleArgumentType.getDouble(ctx, "x"),
                                                    DoubleArgumentType.getDouble(ctx, "y"),
                                                    DoubleArgumentType.getDouble(ctx, "z"),
                                                    player.getLocation().getYaw(),
                                                    player.getLocation().getPitch());
                                            instantTeleport(player, dest);
                                            messages.send(player, "teleport.tppos-teleported");
                                            return Command.SINGLE_SUCCESS;
                                        }))))
                .build();
    }

    private LiteralCommandNode<CommandSourceStack> rtpCommand() {
        return Commands.literal("rtp")
                .requires(src -> src.getSender().hasPermission("basisera.teleport.rtp"))
                .executes(ctx -> {
                    Player player = requirePlayer(ctx.getSource().getSender());
                    if (player == null) return 0;
                    // The radius is clamped to at least 64 blocks, so a configured 10 becomes 64;
                    // with no setting it is 5000.
                    int radius = Math.max(64, plugin.getConfig().getInt("teleport.rtp.radius", 5000));
                    World world = player.getWorld();
                    Location center = world.getSpawnLocation();
                    // nextInt's upper bound is exclusive, so radius + 1 makes the offset range
                    // -radius to radius inclusive. With a world spawn at x = 0 and radius 64, x
                    // falls between -64 and 64.
                    int x = center.getBlockX() + ThreadLocalRandom.current().nextInt(-radius, radius + 1);
                    int z = center.getBlockZ() + ThreadLocalRandom.current().nextInt(-radius, radius + 1);
                    // Shifting right by 4 turns block coordinates into chunk coordinates and
                    // floors negatives, so x = -17 gives chunk -2. The chunk is loaded
                    // asynchronously before the column height is read.
                    world.getChunkAtAsync(x >> 4, z >> 4).thenAccept(chunk -> {
                        // The height is read once the chunk load completes. y + 1 puts the feet
                        // one block above the highest block, and + 0.5 centres the player in the
                        // column.
                        int y = world.getHighestBlockYAt(x, z);
                        Location dest = new Location(world, x + 0.5, y + 1, z + 0.5,
                                player.getLocation().getYaw(), player.getLocation().getPitch());
                        Schedulers.onEntity(plugin, player,
                                () -> beginTeleport(player, dest, true, "teleport.rtp-teleported"));
                    });
                    return Command.SINGLE_SUCCESS;
                })
                .build();
    }

    private LiteralCommandNode<CommandSourceStack> tpAllCommand() {
        return Commands.literal("tpall")
                .requires(src -> src.getSender().hasPermission("basisera.teleport.tpall"))
                .executes(ctx -> {
                    Player self = requirePlayer(ctx.getSource().getSender());
                    if (self == null) return 0;
                    // Captured once, so every player is sent to the same spot even if the sender
                    // moves while the moves run.
                    Location destination = self.getLocation();
                    int moved = 0;
                    // moved counts the teleports that were scheduled, not the ones that completed.
                    for (Player other : Bukkit.getOnlinePlayers()) {
                        if (other.equals(self)) continue;
                        instantTeleport(other, destination);
                        moved++;
                    }
                    messages.send(self, "teleport.tpall", Placeholder.unparsed("count", String.valueOf(moved)));
                    return Command.SINGLE_SUCCESS;
                })
                .build();
    }

    /**
     * Teleports the player right away on their own scheduler, without warmup, cooldown or
     * safe-location check, and records the previous location for /back.
     */
    private void instantTeleport(Player player, Location destination) {
        // recordBack runs inside the scheduled task, so it stores the position just before the
        // move rather than the one at command time.
        Schedulers.onEntity(plugin, player, () -> {
            recordBack(player, player.getLocation());
            AsyncTeleporter.teleport(player, destination, false);
        });
    }

    // --- Listeners ---

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Acts only when the first-join option is on and the spawn cache has loaded; a join before
        // the startup read finishes is skipped.
        if (cachedSpawn == null || !plugin.getConfig().getBoolean("teleport.spawn.on-first-join", false)) return;
        // hasPlayedBefore is false only for players without previous play data, so returning
        // players keep their saved position.
        if (event.getPlayer().hasPlayedBefore()) return;
        Location loc = cachedSpawn.toLocation();
        if (loc == null) return;
        // The teleport is scheduled on the joining player's entity scheduler.
        Schedulers.onEntity(plugin, event.getPlayer(), () -> AsyncTeleporter.teleport(event.getPlayer(), loc, true));
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onRespawn(PlayerRespawnEvent event) {
        // Changes the respawn point instead of teleporting, so no scheduler is needed.
        if (cachedSpawn == null || !plugin.getConfig().getBoolean("teleport.spawn.on-death", false)) return;
        // Players respawning at a bed or respawn anchor keep that point.
        if (event.isBedSpawn() || event.isAnchorSpawn()) return;
        Location loc = cachedSpawn.toLocation();
        if (loc != null) {
            event.setRespawnLocation(loc);
        }
    }

    /**
     * Starts a teleport for the player, honouring the resolved cooldown and warmup.
     * A running warmup is cancelled when the player moves to another block.
     */
    private void beginTeleport(Player player, Location destination, boolean safe,
                               String successKey, TagResolver... extraPlaceholders) {
        // Settings are resolved once and handed to doTeleport, so a warmup applies the cooldown
        // that was in force when it started.
        TeleportSettings.Effective effective = settings.resolve(player);
        long now = System.currentTimeMillis();
        Long until = cooldownUntil.get(player.getUniqueId());
        if (until != null && until > now) {
            // Rounds the remaining time up to whole seconds: 1500 ms left gives (1500 + 999) /
            // 1000 = 2, and exactly 1000 ms gives 1.
            long seconds = (until - now + 999) / 1000;
            messages.send(player, "teleport.cooldown", Placeholder.unparsed("seconds", String.valueOf(seconds)));
            return;
        }
        // A warmup of zero or less teleports immediately, on the thread that called beginTeleport.
        if (effective.warmupSeconds() <= 0) {
            doTeleport(player, destination, safe, successKey, effective, extraPlaceholders);
            return;
        }
        messages.send(player, "teleport.warmup",
                Placeholder.unparsed("seconds", String.valueOf(effective.warmupSeconds())));
        Location origin = player.getLocation();
        // Seconds times 20 gives ticks, so a 3-second warmup waits 60 ticks on the player's
        // scheduler. When it fires, the task removes its own map entry before teleporting, so
        // onMove no longer cancels it.
        ScheduledTask task = Schedulers.onEntityLater(plugin, player, () -> {
            warmups.remove(player.getUniqueId());
            doTeleport(player, destination, safe, successKey, effective, extraPlaceholders);
        }, effective.warmupSeconds() * 20L);
        // A newer warmup replaces and cancels the pending one, so only the latest teleport runs.
        Warmup previous = warmups.put(player.getUniqueId(), new Warmup(origin, task));
        if (previous != null) {
            previous.task().cancel();
        }
    }

    private void doTeleport(Player player, Location destination, boolean safe, String successKey,
                            TeleportSettings.Effective effective, TagResolver... extraPlaceholders) {
        // The back location is recorded before the teleport is attempted, so it is overwritten
        // even when AsyncTeleporter reports failure.
        recordBack(player, player.getLocation());
        AsyncTeleporter.teleport(player, destination, safe).thenAccept(ok -> {
            // A null or false result skips both the cooldown and the success message.
            if (!Boolean.TRUE.equals(ok)) return;
            if (effective.cooldownSeconds() > 0) {
                // The cooldown starts at completion time: 5 cooldown seconds store now + 5000 ms.
                cooldownUntil.put(player.getUniqueId(),
                        System.currentTimeMillis() + effective.cooldownSeconds() * 1000L);
            }
            messages.send(player, successKey, extraPlaceholders);
        });
    }

    private void recordBack(Player player, Location location) {
        // A clone is stored so the entry keeps this position, whatever is later done with the
        // Location object passed in.
        backLocations.put(player.getUniqueId(), location.clone());
    }

    /**
     * ignoreCancelled skips moves that another handler has already cancelled, since the player did
     * not actually move.
     */
    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Warmup warmup = warmups.get(event.getPlayer().getUniqueId());
        if (warmup == null) return;
        Location to = event.getTo();
        Location from = event.getFrom();
        // Only block coordinates are compared, so turning the head or shifting within a block
        // keeps the warmup. For example, going from x 10.2 to 10.9 stays in block 10, while 10.9
        // to 11.0 cancels.
        if (from.getBlockX() == to.getBlockX() && from.getBlockY() == to.getBlockY()
                && from.getBlockZ() == to.getBlockZ()) {
            return;
        }
        warmups.remove(event.getPlayer().getUniqueId());
        // The map entry is removed before the task is cancelled, so a later move event does not
        // cancel and message a second time.
        warmup.task().cancel();
        messages.send(event.getPlayer(), "teleport.warmup-cancelled");
    }

    /**
     * Runs at MONITOR priority, after other handlers, and makes the death spot the /back target.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        recordBack(event.getPlayer(), event.getPlayer().getLocation());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Clears every per-player entry, including pending requests where this player was the
        // target.
        UUID uuid = event.getPlayer().getUniqueId();
        Warmup warmup = warmups.remove(uuid);
        if (warmup != null) {
            warmup.task().cancel();
        }
        cooldownUntil.remove(uuid);
        backLocations.remove(uuid);
        requests.remove(uuid);
    }

    @Override
    public void onDisable() {
        // Cancels every pending warmup task so none fires after the module is disabled.
        for (Warmup warmup : warmups.values()) {
            warmup.task().cancel();
        }
        warmups.clear();
    }

    // --- Helpers ---

    private SuggestionProvider<CommandSourceStack> homeNames() {
        // Suggests the sender's own home names; non-player senders get no suggestions.
        return Suggest.names(ctx -> {
            CommandSender sender = ctx.getSource().getSender();
            return sender instanceof Player p
                    ? storage.homes(p.getUniqueId()).thenApply(Map::keySet)
                    : Suggest.none();
        });
    }

    private SuggestionProvider<CommandSourceStack> warpNames() {
        // Suggests only the warps that canUseWarp allows for the sender, the same filter /warps
        // applies.
        return Suggest.names(ctx -> storage.warpNames()
                .thenApply(names -> names.stream()
                        .filter(name -> canUseWarp(ctx.getSource().getSender(), name))
                        .toList()));
    }

    private boolean canUseWarp(CommandSender sender, String warp) {
        // With the per-warp option off, every warp is allowed. With it on, a warp named hub needs
        // the permission basisera.warp.hub.
        if (!plugin.getConfig().getBoolean("teleport.per-warp-permission", false)) {
            return true;
        }
        return sender.hasPermission("basisera.warp." + warp);
    }

    /**
     * Returns the sender as a Player, or sends generic.players-only and returns null. Callers then
     * return 0 to signal failure.
     */
    private Player requirePlayer(CommandSender sender) {
        if (sender instanceof Player player) {
            return player;
        }
        messages.send(sender, "generic.players-only");
        return null;
    }

    /**
     * A pending warmup: the location it started from and the delayed task that onMove, onQuit and
     * a newer warmup cancel.
     */
    private record Warmup(Location origin, ScheduledTask task) {
    }

    /**
     * A pending request. here true means the target travels to the requester, and expiresAt is in
     * epoch milliseconds, compared only on accept.
     */
    private record TpaRequest(UUID requester, boolean here, long expiresAt) {
    }
}
