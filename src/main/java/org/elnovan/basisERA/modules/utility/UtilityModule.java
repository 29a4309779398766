/*
 * Provides a set of player utility commands on a Paper server, registered as Brigadier nodes
 * through the lifecycle command hook, along with the event listeners that back some of them. Most
 * commands pass the sender through requirePlayer, change that player's health, flight, game mode,
 * speed, inventory or held item, and then report through the shared Messages instance. Private
 * messaging relies on three concurrent in-memory structures: the ignore cache filled from
 * IgnoreStorage on enable and on join, the reply-partner map and the social-spy set. A fourth set,
 * god mode, is read by the damage and hunger listeners. onQuit clears all four for the leaving
 * player, so only ignores, which live in storage, outlast a session.
 */
package org.elnovan.basisERA.modules.utility;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.elnovan.basisERA.BasisERA;
import org.elnovan.basisERA.core.command.Suggest;
import org.elnovan.basisERA.core.i18n.Messages;
import org.elnovan.basisERA.core.module.BasisModule;
import org.elnovan.basisERA.core.scheduler.Schedulers;
import org.elnovan.basisERA.core.util.Colors;

/**
 * One instance acts as both the module and the Bukkit listener. onEnable registers it for events
 * and builds each command node from the private factory methods below, and every node's lambdas
 * capture these fields.
 */
public final class UtilityModule extends BasisModule implements Listener {

    private final Messages messages;
    /**
     * Persistence for ignorer-to-ignored pairs. Its futures feed both the ignoring cache and the
     * ignore, unignore and ignores commands.
     */
    private final IgnoreStorage ignoreStorage;
    /**
     * Players with god mode on. The damage and hunger listeners check membership here. The
     * invulnerable flag set alongside it is cleared on quit only when the player was in this set.
     */
    private final Set<UUID> godded = ConcurrentHashMap.newKeySet();
    /**
     * Maps each player to the last player they exchanged a private message with, in either
     * direction. deliver writes both directions, so after A messages B, A's reply goes to B and
     * B's reply goes to A.
     */
    private final ConcurrentMap<UUID, UUID> lastConversation = new ConcurrentHashMap<>();
    /**
     * Cache of whom each player ignores, keyed by the ignorer. A missing key, whether the load has
     * not finished or has failed, makes deliver treat the player as ignoring nobody. Inner sets
     * are always concurrent key sets, both here and in loadIgnores.
     */
    private final ConcurrentMap<UUID, Set<UUID>> ignoring = new ConcurrentHashMap<>();
    /**
     * Players who get a copy of each delivered private message they are not part of. /socialspy
     * toggles membership.
     */
    private final Set<UUID> socialSpies = ConcurrentHashMap.newKeySet();

    /**
     * Takes the plugin's shared Messages and wraps its database in an IgnoreStorage. No schema
     * work happens until onEnable.
     */
    public UtilityModule(BasisERA plugin) {
        super(plugin);
        this.messages = plugin.messages();
        this.ignoreStorage = new IgnoreStorage(plugin.database());
    }

    @Override
    public String id() {
        return "utility";
    }

    @SuppressWarnings("UnstableApiUsage")
    @Override
    public void onEnable() {
        // Players who are already online when the module enables never fire a join event, so their
        // ignores are loaded here. This runs only after the schema future completes, so the reads
        // never come before the table setup.
        ignoreStorage.initSchema().thenRun(() -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                loadIgnores(player.getUniqueId());
            }
        }).exceptionally(ex -> {
            // If schema setup fails, the loads for online players are skipped and the failure is
            // only logged. Enabling continues, and later joins still call loadIgnores.
            plugin.getLogger().severe("Failed to init ignore schema: " + ex.getMessage());
            return null;
        });

        // Registers onDamage, onHunger, onJoin and onQuit with the server.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);

        plugin.getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> {
            // Each register call takes a built literal node and a help description. The gm
            // shortcuts are separate nodes, each bound to a fixed mode, and the letter and digit
            // aliases cover the same four modes twice.
            Commands c = event.registrar();
            c.register(healCommand(), "Restore health, hunger and extinguish fire");
            c.register(feedCommand(), "Refill hunger and saturation");
            c.register(flyCommand(), "Toggle flight for yourself");
            c.register(godCommand(), "Toggle damage immunity");
            c.register(gamemodeCommand(), "Change game mode");
            c.register(gmShortcut("gmc", GameMode.CREATIVE), "Creative mode");
            c.register(gmShortcut("gms", GameMode.SURVIVAL), "Survival mode");
            c.register(gmShortcut("gma", GameMode.ADVENTURE), "Adventure mode");
            c.register(gmShortcut("gmsp", GameMode.SPECTATOR), "Spectator mode");
            c.register(gmShortcut("gm0", GameMode.SURVIVAL), "Survival mode");
            c.register(gmShortcut("gm1", GameMode.CREATIVE), "Creative mode");
            c.register(gmShortcut("gm2", GameMode.ADVENTURE), "Adventure mode");
            c.register(gmShortcut("gm3", GameMode.SPECTATOR), "Spectator mode");
            c.register(speedCommand(), "Set walk/fly speed");
            c.register(msgCommand(), "Private message a player");
            c.register(replyCommand(), "Reply to the last message");
            // The four container commands share one factory and differ only in label, permission
            // and opening action. For the workbench, anvil and grindstone, a null location means
            // the player's own position, and force true opens the screen even with no such block
            // there.
            c.register(inventoryCommand("enderchest", "basisera.utility.enderchest", p -> p.openInventory(p.getEnderChest())), "Open your ender chest");
            c.register(inventoryCommand("workbench", "basisera.utility.workbench", p -> p.openWorkbench(null, true)), "Open a crafting table");
            c.register(inventoryCommand("anvil", "basisera.utility.anvil", p -> p.openAnvil(null, true)), "Open an anvil");
            c.register(inventoryCommand("grindstone", "basisera.utility.grindstone", p -> p.openGrindstone(null, true)), "Open a grindstone");
            c.register(repairCommand(), "Repair the item in your hand");
            c.register(topCommand(), "Teleport to the highest block");
            c.register(broadcastCommand(), "Broadcast a message");
            c.register(moreCommand(), "Fill the held stack");
            c.register(hatCommand(), "Wear the held item");
            c.register(clearInventoryCommand(), "Clear an inventory");
            c.register(meCommand(), "Emote in chat");
            c.register(ignoreCommand(), "Stop receiving messages from a player");
            c.register(unignoreCommand(), "Stop ignoring a player");
            c.register(ignoresCommand(), "List players you ignore");
            c.register(socialSpyCommand(), "Watch private messages");
            c.register(invseeCommand(), "View a player's inventory");
            c.register(pingCommand(), "Show latency");
            c.register(sudoCommand(), "Run a command as another player");
        });
    }

    /**
     * Sets health to the player's maximum, sets food and saturation to 20 (the full vanilla food
     * bar) and clears fire ticks, so a burning player stops burning.
     */
    private LiteralCommandNode<CommandSourceStack> healCommand() {
        return Commands.literal("heal")
                .requires(src -> src.getSender().hasPermission("basisera.utility.heal"))
                .executes(ctx -> {
                    // requirePlayer has already told a console or command-block sender that the
                    // command is for players only, so returning 0 just marks the run as failed.
                    // The same pattern recurs in every player-only command below.
                    Player player = requirePlayer(ctx.getSource().getSender());
                    if (player == null) return 0;
                    player.setHealth(player.getMaxHealth());
                    player.setFoodLevel(20);
                    player.setSaturation(20f);
                    player.setFireTicks(0);
                    messages.send(player, "utility.healed");
                    return 1;
                }).build();
    }

    /**
     * Same refill as heal without touching health or fire.
     */
    private LiteralCommandNode<CommandSourceStack> feedCommand() {
        return Commands.literal("feed")
                .requires(src -> src.getSender().hasPermission("basisera.utility.feed"))
                .executes(ctx -> {
                    Player player = requirePlayer(ctx.getSource().getSender());
                    if (player == null) return 0;
                    player.setFoodLevel(20);
                    player.setSaturation(20f);
                    messages.send(player, "utility.fed");
                    return 1;
                }).build();
    }

    /**
     * The toggle direction comes from getAllowFlight, not from the current flying state. Turning
     * on also starts flight at once, and turning off revokes the ability and ends any flight in
     * progress.
     */
    private LiteralCommandNode<CommandSourceStack> flyCommand() {
        return Commands.literal("fly")
                .requires(src -> src.getSender().hasPermission("basisera.utility.fly"))
                .executes(ctx -> {
                    Player player = requirePlayer(ctx.getSource().getSender());
                    if (player == null) return 0;
                    boolean enable = !player.getAllowFlight();
                    player.setAllowFlight(enable);
                    player.setFlying(enable);
                    messages.send(player, enable ? "utility.fly-on" : "utility.fly-off");
                    return 1;
                }).build();
    }

    /**
     * God mode combines two mechanisms: the player's invulnerable flag and membership in godded,
     * which the listeners use to cancel damage and hunger. The set alone decides the direction, so
     * a player made invulnerable some other way is switched on first, not off.
     */
    private LiteralCommandNode<CommandSourceStack> godCommand() {
        return Commands.literal("god")
                .requires(src -> src.getSender().hasPermission("basisera.utility.god"))
                .executes(ctx -> {
                    Player player = requirePlayer(ctx.getSource().getSender());
                    if (player == null) return 0;
                    boolean enable = !godded.contains(player.getUniqueId());
                    if (enable) {
                        godded.add(player.getUniqueId());
                    } else {
                        godded.remove(player.getUniqueId());
                    }
                    player.setInvulnerable(enable);
                    messages.send(player, enable ? "utility.god-on" : "utility.god-off");
                    return 1;
                }).build();
    }

    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (event.getEntity() instanceof Player player && godded.contains(player.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onHunger(FoodLevelChangeEvent event) {
        if (event.getEntity() instanceof Player player
                && godded.contains(player.getUniqueId())
                && event.getFoodLevel() < player.getFoodLevel()) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        loadIgnores(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // All in-memory state for the player is dropped. God mode and social spy do not carry over
        // to the next session, so the saved invulnerable flag is cleared too. Ignores are reloaded
        // from storage on the next join.
        UUID uuid = event.getPlayer().getUniqueId();
        if (godded.remove(uuid)) {
            event.getPlayer().setInvulnerable(false);
        }
        lastConversation.remove(uuid);
        ignoring.remove(uuid);
        socialSpies.remove(uuid);
    }

    /**
     * Has two forms. With only a mode, it targets the sender, who must be a player. With a player
     * name as well, it needs the .others permission and works from the console. The name must
     * exactly match an online player.
     */
    private LiteralCommandNode<CommandSourceStack> gamemodeCommand() {
        return Commands.literal("gamemode")
                .requires(src -> src.getSender().hasPermission("basisera.utility.gamemode"))
                .then(Commands.argument("mode", StringArgumentType.word())
                        .executes(ctx -> {
                            Player player = requirePlayer(ctx.getSource().getSender());
                            if (player == null) return 0;
                            return applyGameMode(player, player, StringArgumentType.getString(ctx, "mode"));
                        })
                        .then(Commands.argument("player", StringArgumentType.word())
                                .suggests(Suggest.PLAYERS)
                                .requires(src -> src.getSender().hasPermission("basisera.utility.gamemode.others"))
                                .executes(ctx -> {
                                    CommandSender sender = ctx.getSource().getSender();
                                    Player target = Bukkit.getPlayerExact(StringArgumentType.getString(ctx, "player"));
                                    if (target == null) {
                                        messages.send(sender, "utility.player-not-found");
                                        return 0;
                                    }
                                    return applyGameMode(sender, target, StringArgumentType.getString(ctx, "mode"));
                                })))
                .build();
    }

    /**
     * Fixed-mode variant that skips parsing. It sends the same gamemode-set message as the
     * self-target path of applyGameMode, using the lowercase enum name, for example survival.
     */
    private LiteralCommandNode<CommandSourceStack> gmShortcut(String label, GameMode mode) {
        return Commands.literal(label)
                .requires(src -> src.getSender().hasPermission("basisera.utility.gamemode"))
                .executes(ctx -> {
                    Player player = requirePlayer(ctx.getSource().getSender());
                    if (player == null) return 0;
                    player.setGameMode(mode);
                    messages.send(player, "utility.gamemode-set", Placeholder.unparsed("mode", mode.name().toLowerCase()));
                    return 1;
                }).build();
    }

    /**
     * Parses raw, changes the target's mode and reports it. When sender and target are the same
     * player, one message goes out. Otherwise the sender gets the -other message naming the
     * target, and the target gets the plain one. An unknown mode echoes raw back and returns 0
     * without touching the target.
     */
    private int applyGameMode(CommandSender sender, Player target, String raw) {
        GameMode mode = parseGameMode(raw);
        if (mode == null) {
            messages.send(sender, "utility.gamemode-invalid", Placeholder.unparsed("mode", raw));
            return 0;
        }
        target.setGameMode(mode);
        String modeName = mode.name().toLowerCase();
        if (sender.equals(target)) {
            messages.send(sender, "utility.gamemode-set", Placeholder.unparsed("mode", modeName));
        } else {
            messages.send(sender, "utility.gamemode-set-other",
                    Placeholder.unparsed("player", target.getName()),
                    Placeholder.unparsed("mode", modeName));
            messages.send(target, "utility.gamemode-set", Placeholder.unparsed("mode", modeName));
        }
        return 1;
    }

    /**
     * Matching is case-insensitive, so "SP" and "Creative" both match. Any other value gives null,
     * which applyGameMode turns into the invalid-mode message. "s" means survival while "sp" means
     * spectator, so the two aliases do not overlap.
     */
    private static GameMode parseGameMode(String raw) {
        return switch (raw.toLowerCase()) {
            case "0", "s", "survival" -> GameMode.SURVIVAL;
            case "1", "c", "creative" -> GameMode.CREATIVE;
            case "2", "a", "adventure" -> GameMode.ADVENTURE;
            case "3", "sp", "spectator" -> GameMode.SPECTATOR;
            default -> null;
        };
    }

    /**
     * Brigadier rejects amounts outside 0 to 10 before execution. Without a type, the player's
     * current flying state decides which speed is set. With a type, any word starting with f (f,
     * fly, FLY) sets fly speed and every other word sets walk speed.
     */
    private LiteralCommandNode<CommandSourceStack> speedCommand() {
        return Commands.literal("speed")
                .requires(src -> src.getSender().hasPermission("basisera.utility.speed"))
                .then(Commands.argument("amount", IntegerArgumentType.integer(0, 10))
                        .executes(ctx -> {
                            Player player = requirePlayer(ctx.getSource().getSender());
                            if (player == null) return 0;
                            int amount = IntegerArgumentType.getInteger(ctx, "amount");
                            applySpeed(player, amount, player.isFlying());
                            return 1;
                        })
                        .then(Commands.argument("type", StringArgumentType.word())
                                .executes(ctx -> {
                                    Player player = requirePlayer(ctx.getSource().getSender());
                                    if (player == null) return 0;
                                    int amount = IntegerArgumentType.getInteger(ctx, "amount");
                                    boolean fly = StringArgumentType.getString(ctx, "type").toLowerCase().startsWith("f");
                                    applySpeed(player, amount, fly);
                                    return 1;
                                })))
                .build();
    }

    private void applySpeed(Player player, int amount, boolean fly) {
        // Scales the 0 to 10 amount into the 0.0 to 1.0 range the Bukkit speed setters take.
        // Amount 7 gives 0.7 and 10 gives 1.0. Amount 2 matches the vanilla default walk speed of
        // 0.2, and 1 the default fly speed of 0.1.
        float speed = Math.max(0f, Math.min(1f, amount / 10f));
        if (fly) {
            player.setFlySpeed(speed);
        } else {
            player.setWalkSpeed(speed);
        }
        // Reports the integer the player typed, not the scaled float.
        messages.send(player, "utility.speed-set",
                Placeholder.unparsed("type", fly ? "fly" : "walk"),
                Placeholder.unparsed("amount", String.valueOf(amount)));
    }

    /**
     * Needs a player sender and an exactly named online target other than the sender. The greedy
     * message argument takes the rest of the line, spaces included.
     */
    private LiteralCommandNode<CommandSourceStack> msgCommand() {
        return Commands.literal("msg")
                .requires(src -> src.getSender().hasPermission("basisera.utility.msg"))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(Suggest.PLAYERS)
                        .then(Commands.argument("message", StringArgumentType.greedyString())
                                .executes(ctx -> {
                                    Player sender = requirePlayer(ctx.getSource().getSender());
                                    if (sender == null) return 0;
                                    Player target = Bukkit.getPlayerExact(StringArgumentType.getString(ctx, "player"));
                                    if (target == null) {
                                        messages.send(sender, "utility.player-not-found");
                                        return 0;
                                    }
                                    if (target.equals(sender)) {
                                        messages.send(sender, "utility.msg-self");
                                        return 0;
                                    }
                                    deliver(sender, target, StringArgumentType.getString(ctx, "message"));
                                    return 1;
                                })))
                .build();
    }

    /**
     * The target comes from lastConversation, so it is whoever this player last sent to or
     * received from. The stored id is resolved again because the partner may have left. The
     * partner's quit removes only their own entry, so this player's entry can still point at them.
     */
    private LiteralCommandNode<CommandSourceStack> replyCommand() {
        return Commands.literal("reply")
                .requires(src -> src.getSender().hasPermission("basisera.utility.msg"))
                .then(Commands.argument("message", StringArgumentType.greedyString())
                        .executes(ctx -> {
                            Player sender = requirePlayer(ctx.getSource().getSender());
                            if (sender == null) return 0;
                            UUID partnerId = lastConversation.get(sender.getUniqueId());
                            Player partner = partnerId == null ? null : Bukkit.getPlayer(partnerId);
                            if (partner == null || !partner.isOnline()) {
                                messages.send(sender, "utility.no-reply-target");
                                return 0;
                            }
                            deliver(sender, partner, StringArgumentType.getString(ctx, "message"));
                            return 1;
                        }))
                .build();
    }

    /**
     * Shared path for msg and reply. The ignore check uses the recipient's cached set. When it
     * blocks, only the sender is told, and lastConversation and spies stay unchanged. Otherwise
     * both sides get their formatted copy, each becomes the other's reply target and spies are
     * notified.
     */
    private void deliver(Player from, Player to, String message) {
        Set<UUID> theirIgnores = ignoring.get(to.getUniqueId());
        if (theirIgnores != null
                && theirIgnores.contains(from.getUniqueId())
                && !from.hasPermission("basisera.utility.ignore.bypass")) {
            messages.send(from, "utility.msg-ignored", Placeholder.unparsed("player", to.getName()));
            return;
        }
        messages.send(from, "utility.msg-out",
                Placeholder.unparsed("player", to.getName()),
                Placeholder.unparsed("message", message));
        messages.send(to, "utility.msg-in",
                Placeholder.unparsed("player", from.getName()),
                Placeholder.unparsed("message", message));
        // Both directions are recorded so either side's /reply reaches the other. A later exchange
        // with someone else overwrites these entries.
        lastConversation.put(from.getUniqueId(), to.getUniqueId());
        lastConversation.put(to.getUniqueId(), from.getUniqueId());
        notifySpies(from, to, message);
    }

    /**
     * Skips any spy who is the sender or the recipient, since they already see the message, and
     * any spy id that no longer matches an online player. Blocked messages never get here, so
     * spies see only delivered ones.
     */
    private void notifySpies(Player from, Player to, String message) {
        for (UUID spyId : socialSpies) {
            if (spyId.equals(from.getUniqueId()) || spyId.equals(to.getUniqueId())) continue;
            Player spy = Bukkit.getPlayer(spyId);
            if (spy == null) continue;
            messages.send(spy, "utility.socialspy",
                    Placeholder.unparsed("from", from.getName()),
                    Placeholder.unparsed("to", to.getName()),
                    Placeholder.unparsed("message", message));
        }
    }

    /**
     * Reads the player's stored ignores and puts a new set in the cache, replacing any existing
     * entry. A failure only logs a warning and leaves the previous entry, or none, so until a
     * later load succeeds deliver treats a missing entry as ignoring nobody.
     */
    private void loadIgnores(UUID uuid) {
        ignoreStorage.list(uuid).thenAccept(stored -> {
            // The stored result is copied into a concurrent set because ignore and unignore later
            // change the cached set in place.
            Set<UUID> live = ConcurrentHashMap.newKeySet();
            live.addAll(stored);
            ignoring.put(uuid, live);
        }).exceptionally(ex -> {
            plugin.getLogger().warning("Could not load ignores of " + uuid + ": " + ex.getMessage());
            return null;
        });
    }

    /**
     * Returns 1 as soon as the lookup starts, and the outcome message arrives later from the
     * future chain. The name is checked against online players first and then through the profile
     * lookup, so offline players can be ignored too.
     */
    private LiteralCommandNode<CommandSourceStack> ignoreCommand() {
        return Commands.literal("ignore")
                .requires(src -> src.getSender().hasPermission("basisera.utility.ignore"))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(Suggest.PLAYERS)
                        .executes(ctx -> {
                            Player player = requirePlayer(ctx.getSource().getSender());
                            if (player == null) return 0;
                            String name = StringArgumentType.getString(ctx, "player");
                            resolve(name).thenAccept(target -> {
                                if (target == null) {
                                    messages.send(player, "utility.player-not-found");
                                    return;
                                }
                                // Compares UUIDs, so typing one's own name in different capitals
                                // is still caught, whichever path resolved it.
                                if (target.uuid().equals(player.getUniqueId())) {
                                    messages.send(player, "utility.ignore-self");
                                    return;
                                }
                                // The cache is only updated after the storage write completes, so
                                // it never holds an entry that was not persisted. If the lookup or
                                // write fails, nothing is added, no message is sent, and it is logged.
                                ignoreStorage.add(player.getUniqueId(), target.uuid()).thenRun(() -> {
                                    // computeIfAbsent covers a player whose ignore load has not
                                    // filled the cache yet or has failed, creating the set on
                                    // demand.
                                    ignoring.computeIfAbsent(player.getUniqueId(), k -> ConcurrentHashMap.newKeySet()).add(target.uuid());
                                    messages.send(player, "utility.ignoring", Placeholder.unparsed("player", target.name()));
                                }).exceptionally(ex -> {
                                    plugin.getLogger().warning("Could not ignore " + name + ": " + ex.getMessage());
                                    return null;
                                });
                            }).exceptionally(ex -> {
                                plugin.getLogger().warning("Could not ignore " + name + ": " + ex.getMessage());
                                return null;
                            });
                            return 1;
                        }))
                .build();
    }

    /**
     * Mirrors ignore but has no self check. The target is dropped from the cached set whatever
     * storage reports. removed only picks between the two reply messages: unignoring when a stored
     * pair existed, not-ignoring otherwise.
     */
    private LiteralCommandNode<CommandSourceStack> unignoreCommand() {
        return Commands.literal("unignore")
                .requires(src -> src.getSender().hasPermission("basisera.utility.ignore"))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(Suggest.PLAYERS)
                        .executes(ctx -> {
                            Player player = requirePlayer(ctx.getSource().getSender());
                            if (player == null) return 0;
                            String name = StringArgumentType.getString(ctx, "player");
                            resolve(name).thenAccept(target -> {
                                if (target == null) {
                                    messages.send(player, "utility.player-not-found");
                                    return;
                                }
                                ignoreStorage.remove(player.getUniqueId(), target.uuid()).thenAccept(removed -> {
                                    Set<UUID> set = ignoring.get(player.getUniqueId());
                                    if (set != null) set.remove(target.uuid());
                                    messages.send(player, removed ? "utility.unignoring" : "utility.not-ignoring",
                                            Placeholder.unparsed("player", target.name()));
                                });
                            });
                            return 1;
                        }))
                .build();
    }

    /**
     * Builds the list from storage, not from the cache. Online ignored players appear by current
     * name. Offline ones show only the first eight characters of their UUID, so
     * 123e4567-e89b-12d3-a456-426614174000 appears as 123e4567.
     */
    private LiteralCommandNode<CommandSourceStack> ignoresCommand() {
        return Commands.literal("ignores")
                .requires(src -> src.getSender().hasPermission("basisera.utility.ignore"))
                .executes(ctx -> {
                    Player player = requirePlayer(ctx.getSource().getSender());
                    if (player == null) return 0;
                    ignoreStorage.list(player.getUniqueId()).thenAccept(set -> {
                        if (set.isEmpty()) {
                            messages.send(player, "utility.ignores-empty");
                            return;
                        }
                        StringJoiner joiner = new StringJoiner(", ");
                        for (UUID id : set) {
                            Player online = Bukkit.getPlayer(id);
                            joiner.add(online != null ? online.getName() : id.toString().substring(0, 8));
                        }
                        messages.send(player, "utility.ignores-list", Placeholder.unparsed("players", joiner.toString()));
                    });
                    return 1;
                })
                .build();
    }

    /**
     * Set.add returns false when the id is already present, so one call both adds and decides the
     * direction. A false result means spy mode was on, and the removal that follows turns it off.
     */
    private LiteralCommandNode<CommandSourceStack> socialSpyCommand() {
        return Commands.literal("socialspy")
                .requires(src -> src.getSender().hasPermission("basisera.utility.socialspy"))
                .executes(ctx -> {
                    Player player = requirePlayer(ctx.getSource().getSender());
                    if (player == null) return 0;
                    boolean enable = socialSpies.add(player.getUniqueId());
                    if (!enable) socialSpies.remove(player.getUniqueId());
                    messages.send(player, enable ? "utility.socialspy-on" : "utility.socialspy-off");
                    return 1;
                })
                .build();
    }

    /**
     * Opens the target's own PlayerInventory object as the view, so items moved in it change what
     * the target holds. The target must be online and named exactly.
     */
    private LiteralCommandNode<CommandSourceStack> invseeCommand() {
        return Commands.literal("invsee")
                .requires(src -> src.getSender().hasPermission("basisera.utility.invsee"))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(Suggest.PLAYERS)
                        .executes(ctx -> {
                            Player player = requirePlayer(ctx.getSource().getSender());
                            if (player == null) return 0;
                            Player target = Bukkit.getPlayerExact(StringArgumentType.getString(ctx, "player"));
                            if (target == null) {
                                messages.send(player, "utility.player-not-found");
                                return 0;
                            }
                            player.openInventory(target.getInventory());
                            return 1;
                        }))
                .build();
    }

    /**
     * The bare form reports the sender's latency and needs a player sender. The form with a name
     * works from any sender, including the console. getPing gives the latency the server measured,
     * in milliseconds.
     */
    private LiteralCommandNode<CommandSourceStack> pingCommand() {
        return Commands.literal("ping")
                .requires(src -> src.getSender().hasPermission("basisera.utility.ping"))
                .executes(ctx -> {
                    Player player = requirePlayer(ctx.getSource().getSender());
                    if (player == null) return 0;
                    messages.send(player, "utility.ping-self",
                            Placeholder.unparsed("ping", String.valueOf(player.getPing())));
                    return 1;
                })
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(Suggest.PLAYERS)
                        .executes(ctx -> {
                            CommandSender sender = ctx.getSource().getSender();
                            Player target = Bukkit.getPlayerExact(StringArgumentType.getString(ctx, "player"));
                            if (target == null) {
                                messages.send(sender, "utility.player-not-found");
                                return 0;
                            }
                            messages.send(sender, "utility.ping-other",
                                    Placeholder.unparsed("player", target.getName()),
                                    Placeholder.unparsed("ping", String.valueOf(target.getPing())));
                            return 1;
                        }))
                .build();
    }

    /**
     * Hands the dispatch to Schedulers.onEntity for the target and confirms to the sender straight
     * away, before the command has actually run. A leading slash is stripped because
     * performCommand expects the command text without it, so "/spawn" and "spawn" behave the same.
     */
    private LiteralCommandNode<CommandSourceStack> sudoCommand() {
        return Commands.literal("sudo")
                .requires(src -> src.getSender().hasPermission("basisera.utility.sudo"))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(Suggest.PLAYERS)
                        .then(Commands.argument("command", StringArgumentType.greedyString())
                                .executes(ctx -> {
                                    CommandSender sender = ctx.getSource().getSender();
                                    Player target = Bukkit.getPlayerExact(StringArgumentType.getString(ctx, "player"));
                                    if (target == null) {
                                        messages.send(sender, "utility.player-not-found");
                                        return 0;
                                    }
                                    String command = StringArgumentType.getString(ctx, "command");
                                    Schedulers.onEntity(plugin, target, () -> target.performCommand(command.startsWith("/") ? command.substring(1) : command));
                                    messages.send(sender, "utility.sudo",
                                            Placeholder.unparsed("player", target.getName()),
                                            Placeholder.unparsed("command", command));
                                    return 1;
                                })))
                .build();
    }

    /**
     * An exact online-name match wins and returns an already completed future with the player's
     * own capitalisation. Otherwise the profile lookup supplies the UUID and the typed name is
     * kept for display. A null UUID completes with null, which callers report as player not found.
     */
    private CompletableFuture<ResolvedTarget> resolve(String name) {
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            return CompletableFuture.completedFuture(new ResolvedTarget(online.getUniqueId(), online.getName()));
        }
        return plugin.profiles().findUuidByName(name).thenApply(uuid ->
                uuid == null ? null : new ResolvedTarget(uuid, name));
    }

    /**
     * Shared shape for commands that only check a permission and a player sender and then open a
     * screen. opener runs synchronously inside the command execution.
     */
    private LiteralCommandNode<CommandSourceStack> inventoryCommand(String label, String permission,
                                                                    Consumer<Player> opener) {
        return Commands.literal(label)
                .requires(src -> src.getSender().hasPermission(permission))
                .executes(ctx -> {
                    Player player = requirePlayer(ctx.getSource().getSender());
                    if (player == null) return 0;
                    opener.accept(player);
                    return 1;
                }).build();
    }

    /**
     * Acts only on the main-hand item. Air is rejected first. After that, only meta that
     * implements Damageable and has damage above zero is reset. The changed meta must be written
     * back with setItemMeta because getItemMeta returns a copy. Undamaged or undamageable items
     * get repair-nothing but still return 1.
     */
    private LiteralCommandNode<CommandSourceStack> repairCommand() {
        return Commands.literal("repair")
                .requires(src -> src.getSender().hasPermission("basisera.utility.repair"))
                .executes(ctx -> {
                    Player player = requirePlayer(ctx.getSource().getSender());
                    if (player == null) return 0;
                    ItemStack item = player.getInventory().getItemInMainHand();
                    if (item.getType().isAir()) {
                        messages.send(player, "utility.no-item");
                        return 0;
                    }
                    ItemMeta itemMeta = item.getItemMeta();
                    if (itemMeta instanceof Damageable meta && meta.hasDamage()) {
                        meta.setDamage(0);
                        item.setItemMeta(meta);
                        messages.send(player, "utility.repaired");
                    } else {
                        messages.send(player, "utility.repair-nothing");
                    }
                    return 1;
                }).build();
    }

    private LiteralCommandNode<CommandSourceStack> topCommand() {
        return Commands.literal("top")
                .requires(src -> src.getSender().hasPermission("basisera.utility.top"))
                .executes(ctx -> {
                    Player player = requirePlayer(ctx.getSource().getSender());
                    if (player == null) return 0;
                    Location loc = player.getLocation();
                    // Uses the block column under the player and lands one block above the highest
                    // block. With the highest block at Y 70, the destination Y is 71. Exact X and
                    // Z, yaw and pitch are kept, so only height changes.
                    int y = player.getWorld().getHighestBlockYAt(loc.getBlockX(), loc.getBlockZ());
                    Location dest = new Location(player.getWorld(), loc.getX(), y + 1, loc.getZ(), loc.getYaw(), loc.getPitch());
                    // The confirmation is sent when the teleport future completes, whatever the
                    // boolean result.
                    player.teleportAsync(dest).thenAccept(ok -> messages.send(player, "utility.top-teleported"));
                    return 1;
                }).build();
    }

    /**
     * Works from any sender. The raw text goes through Colors.parse and the resulting component is
     * broadcast to the server.
     */
    private LiteralCommandNode<CommandSourceStack> broadcastCommand() {
        return Commands.literal("broadcast")
                .requires(src -> src.getSender().hasPermission("basisera.utility.broadcast"))
                .then(Commands.argument("message", StringArgumentType.greedyString())
                        .executes(ctx -> {
                            String raw = StringArgumentType.getString(ctx, "message");
                            Bukkit.broadcast(Colors.parse(raw));
                            return 1;
                        }))
                .build();
    }

    private LiteralCommandNode<CommandSourceStack> moreCommand() {
        return Commands.literal("more")
                .requires(src -> src.getSender().hasPermission("basisera.utility.more"))
                .executes(ctx -> {
                    Player player = requirePlayer(ctx.getSource().getSender());
                    if (player == null) return 0;
                    ItemStack item = player.getInventory().getItemInMainHand();
                    if (item.getType().isAir()) {
                        messages.send(player, "utility.no-item");
                        return 0;
                    }
                    // Sets the held stack to its type's maximum stack size. An item that stacks to
                    // 1 stays at 1 but still gets the more message.
                    item.setAmount(item.getMaxStackSize());
                    messages.send(player, "utility.more");
                    return 1;
                }).build();
    }

    /**
     * Swaps the held item with the helmet. The whole stack moves, so holding 64 blocks puts all 64
     * on the head. The old helmet, which may be empty, takes the hand slot.
     */
    private LiteralCommandNode<CommandSourceStack> hatCommand() {
        return Commands.literal("hat")
                .requires(src -> src.getSender().hasPermission("basisera.utility.hat"))
                .executes(ctx -> {
                    Player player = requirePlayer(ctx.getSource().getSender());
                    if (player == null) return 0;
                    ItemStack hand = player.getInventory().getItemInMainHand();
                    if (hand.getType().isAir()) {
                        messages.send(player, "utility.no-item");
                        return 0;
                    }
                    ItemStack previousHelmet = player.getInventory().getHelmet();
                    // A clone goes into the helmet slot, so the helmet never shares a stack object
                    // with the hand slot that is overwritten next.
                    player.getInventory().setHelmet(hand.clone());
                    player.getInventory().setItemInMainHand(previousHelmet);
                    messages.send(player, "utility.hat");
                    return 1;
                }).build();
    }

    /**
     * The bare form clears the sender's own inventory. The form with a name needs the .others
     * permission, works from any sender and reports to the sender only.
     */
    private LiteralCommandNode<CommandSourceStack> clearInventoryCommand() {
        return Commands.literal("clearinventory")
                .requires(src -> src.getSender().hasPermission("basisera.utility.clearinventory"))
                .executes(ctx -> {
                    Player player = requirePlayer(ctx.getSource().getSender());
                    if (player == null) return 0;
                    player.getInventory().clear();
                    messages.send(player, "utility.inventory-cleared");
                    return 1;
                })
                .then(Commands.argument("player", StringArgumentType.word())
                        .requires(src -> src.getSender().hasPermission("basisera.utility.clearinventory.others"))
                        .suggests(Suggest.PLAYERS)
                        .executes(ctx -> {
                            CommandSender sender = ctx.getSource().getSender();
                            Player target = Bukkit.getPlayerExact(StringArgumentType.getString(ctx, "player"));
                            if (target == null) {
                                messages.send(sender, "utility.player-not-found");
                                return 0;
                            }
                            target.getInventory().clear();
                            messages.send(sender, "utility.inventory-cleared-other", Placeholder.unparsed("player", target.getName()));
                            return 1;
                        }))
                .build();
    }

    /**
     * Renders the me-format template with the player name and action, then broadcasts the result.
     * Both values are unparsed placeholders, so tags typed into the action show as plain text.
     * /broadcast, by contrast, parses its text through Colors.
     */
    private LiteralCommandNode<CommandSourceStack> meCommand() {
        return Commands.literal("me")
                .requires(src -> src.getSender().hasPermission("basisera.utility.me"))
                .then(Commands.argument("action", StringArgumentType.greedyString())
                        .executes(ctx -> {
                            Player player = requirePlayer(ctx.getSource().getSender());
                            if (player == null) return 0;
                            Bukkit.broadcast(messages.render("utility.me-format",
                                    Placeholder.unparsed("player", player.getName()),
                                    Placeholder.unparsed("action", StringArgumentType.getString(ctx, "action"))));
                            return 1;
                        }))
                .build();
    }

    /**
     * Returns the sender as a Player. For any other sender it sends the players-only message and
     * returns null. Every caller checks for null and returns 0, so Brigadier treats the run as
     * unsuccessful.
     */
    private Player requirePlayer(CommandSender sender) {
        if (sender instanceof Player player) return player;
        messages.send(sender, "generic.players-only");
        return null;
    }

    /**
     * Pairs a resolved UUID with the name callers show in their replies. The name is the online
     * player's own name or the text as typed.
     */
    private record ResolvedTarget(UUID uuid, String name) {}
}
