/*
 * Provides moderation commands and enforces them on a Paper server. Each Brigadier command
 * resolves its target name to a UUID and name (online player first, else a profile lookup), writes
 * the penalty and a history entry through ModerationStorage, and messages the sender once the
 * returned future completes. Bans are read from storage at pre-login, and the login is refused
 * with a rendered ban screen. Mutes and shadow mutes are checked from two in-memory maps, so chat
 * and command events need no storage call; the maps are filled at pre-login, updated when a
 * penalty hits an online player, and emptied on quit or unmute. An expiry of 0 stands for a
 * permanent penalty throughout, and expired map entries are removed the first time they are read.
 */
package org.elnovan.basisERA.modules.moderation;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.elnovan.basisERA.BasisERA;
import org.elnovan.basisERA.core.command.Suggest;
import org.elnovan.basisERA.core.i18n.Messages;
import org.elnovan.basisERA.core.module.BasisModule;
import org.elnovan.basisERA.core.scheduler.Schedulers;
import org.elnovan.basisERA.core.util.Durations;

/**
 * Penalty layer. Covers ban/tempban/unban/kick/mute/tempmute/unmute/
 * shadowmute/warn/warns/delwarns/checkban/checkmute/history. Warnings
 * are stored but execute no automatic threshold action.
 *
 * <p>Ban state is enforced at {@code AsyncPlayerPreLoginEvent} (the ban
 * screen is delivered via {@code Result.KICK_BANNED}). Expired mutes are
 * collected lazily on access.
 */
public final class ModerationModule extends BasisModule implements Listener {

    /**
     * Text shown in place of a missing or blank reason; reasonOf substitutes it so message
     * templates get a non-empty reason value.
     */
    private static final String NO_REASON = "—";

    private final Messages messages;
    /**
     * Created here from the plugin's database, so this module owns its storage object; each
     * database access in the class goes through it and returns a CompletableFuture.
     */
    private final ModerationStorage storage;

    // Hot caches for the synchronous chat/command checks.
    private final ConcurrentMap<UUID, Long> mutedUntil = new ConcurrentHashMap<>();
    /**
     * Like mutedUntil above, this maps a player UUID to an expiry in epoch milliseconds, with 0
     * meaning permanent. Both are concurrent maps because pre-login, async chat, storage callbacks
     * and quit handling reach them from different threads.
     */
    private final ConcurrentMap<UUID, Long> shadowUntil = new ConcurrentHashMap<>();
    /**
     * Lowercased command roots that a muted player may not run, compared against commandRoot's
     * output in onCommand. It is volatile and replaced whole on reload, so readers see either the
     * old or the new immutable set; it stays empty until onReload runs.
     */
    private volatile Set<String> blockedWhileMuted = Set.of();

    /**
     * Only the message catalog and storage are set up here; the config-driven command set is read
     * in onReload, which onEnable calls first.
     */
    public ModerationModule(BasisERA plugin) {
        super(plugin);
        this.messages = plugin.messages();
        this.storage = new ModerationStorage(plugin.database());
    }

    @Override
    public String id() {
        return "moderation";
    }

    @Override
    public void onReload() {
        // Each configured entry is lowercased because commandRoot lowercases what players type; a
        // missing key gives Bukkit's empty list, so no command is blocked.
        blockedWhileMuted = plugin.getConfig().getStringList("moderation.muted-blocked-commands")
                .stream().map(String::toLowerCase).collect(Collectors.toUnmodifiableSet());
    }

    @Override
    public void onEnable() {
        // Loads the blocked-command set before the listeners are registered, so the first command
        // event already sees the configured list.
        onReload();
        // Schema creation is not awaited; a failure is only logged and enabling continues.
        storage.initSchema().exceptionally(ex -> {
            plugin.getLogger().severe("Failed to init moderation schema: " + ex.getMessage());
            return null;
        });
        // Registers the four @EventHandler methods of this class: pre-login, chat, command
        // preprocess and quit.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        // Commands are registered through Paper's lifecycle COMMANDS event; the handler builds new
        // command trees each time the event fires.
        plugin.getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> {
            final Commands commands = event.registrar();
            commands.register(banCommand(), "Ban a player");
            commands.register(tempBanCommand(), "Temporarily ban a player");
            commands.register(unbanCommand(), "Lift a ban");
            commands.register(kickCommand(), "Kick a player");
            commands.register(muteCommand(), "Mute a player");
            commands.register(tempMuteCommand(), "Temporarily mute a player");
            commands.register(unmuteCommand(), "Lift a mute");
            commands.register(warnCommand(), "Warn a player");
            commands.register(warnsCommand(), "List a player's warnings");
            commands.register(delWarnsCommand(), "Clear a player's warnings");
            // checkban and checkmute share one builder; the boolean picks the permission, the
            // storage lookup and the message keys.
            commands.register(checkCommand("checkban", true), "Show a player's active ban");
            commands.register(checkCommand("checkmute", false), "Show a player's active mute");
            commands.register(shadowMuteCommand(), "Silently mute a player");
            commands.register(historyCommand(), "Show a player's punishment history");
        });
    }

    // --- warn / warns / delwarns / check ------------------------------------

    private LiteralCommandNode<CommandSourceStack> warnCommand() {
        // Both a player and a reason are required; /warn without a reason has no executing node,
        // so Brigadier rejects it.
        return Commands.literal("warn")
                .requires(src -> src.getSender().hasPermission("basisera.mod.warn"))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(Suggest.PLAYERS)
                        .then(Commands.argument("reason", StringArgumentType.greedyString())
                                .executes(ctx -> {
                                    final CommandSender sender = ctx.getSource().getSender();
                                    final String targetName = StringArgumentType.getString(ctx, "player");
                                    final String reason = StringArgumentType.getString(ctx, "reason");
                                    // For an offline target, resolution completes later, so all
                                    // feedback is sent from the callback while the command itself
                                    // reports success at once.
                                    resolve(targetName).thenAccept(t -> {
                                        if (t == null) {
                                            messages.send(sender, "moderation.player-unknown",
                                                    Placeholder.unparsed("player", targetName));
                                            return;
                                        }
                                        // The history entry and the warning are written by two
                                        // separate calls; only the addWarn future gates the
                                        // feedback, and the log future is not waited for.
                                        storage.log(t.uuid(), t.name(), "warn", reason, senderName(sender));
                                        storage.addWarn(t.uuid(), t.name(), reason, senderName(sender))
                                                .thenRun(() -> {
                                                    messages.send(sender, "moderation.warned",
                                                            Placeholder.unparsed("player", t.name()));
                                                    // The target is notified only if it is online by
                                                    // UUID at the moment the write completes.
                                                    final Player online = Bukkit.getPlayer(t.uuid());
                                                    if (online != null) {
                                                        messages.send(online, "moderation.warn-received",
                                                                Placeholder.unparsed("reason", reason));
                                                    }
                                                });
                                    });
                                    return Command.SINGLE_SUCCESS;
                                })))
                .build();
    }

    private LiteralCommandNode<CommandSourceStack> warnsCommand() {
        return Commands.literal("warns")
                .requires(src -> src.getSender().hasPermission("basisera.mod.warn"))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(Suggest.PLAYERS)
                        .executes(ctx -> {
                            final CommandSender sender = ctx.getSource().getSender();
                            final String targetName = StringArgumentType.getString(ctx, "player");
                            resolve(targetName).thenAccept(t -> {
                                if (t == null) {
                                    messages.send(sender, "moderation.player-unknown",
                                            Placeholder.unparsed("player", targetName));
                                    return;
                                }
                                // Each warning is printed with its age, computed as now minus its
                                // stored timestamp; for example, a warning stored 120000 ms
                                // earlier is passed as 120000 to Durations.format.
                                storage.warns(t.uuid()).thenAccept(warns -> {
                                    if (warns.isEmpty()) {
                                        messages.send(sender, "moderation.warns-empty",
                                                Placeholder.unparsed("player", t.name()));
                                        return;
                                    }
                                    messages.send(sender, "moderation.warns-header",
                                            Placeholder.unparsed("player", t.name()),
                                            Placeholder.unparsed("count", String.valueOf(warns.size())));
                                    // One timestamp serves the whole list, so every entry's age is
                                    // measured from the same instant.
                                    final long now = System.currentTimeMillis();
                                    for (ModerationStorage.Warn w : warns) {
                                        messages.sendRaw(sender, "moderation.warns-entry",
                                                Placeholder.unparsed("reason", reasonOf(w.reason())),
                                                Placeholder.unparsed("by", w.by()),
                                                Placeholder.unparsed("ago",
                                                        Durations.format(now - w.ts())));
                                    }
                                });
                            });
                            return Command.SINGLE_SUCCESS;
                        }))
                .build();
    }

    private LiteralCommandNode<CommandSourceStack> delWarnsCommand() {
        return Commands.literal("delwarns")
                .requires(src -> src.getSender().hasPermission("basisera.mod.warn"))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(Suggest.PLAYERS)
                        .executes(ctx -> {
                            final CommandSender sender = ctx.getSource().getSender();
                            final String targetName = StringArgumentType.getString(ctx, "player");
                            resolve(targetName).thenAccept(t -> {
                                if (t == null) {
                                    messages.send(sender, "moderation.player-unknown",
                                            Placeholder.unparsed("player", targetName));
                                    return;
                                }
                                // clearWarns reports whether anything was removed; false reuses
                                // the warns-empty message rather than a separate key.
                                storage.clearWarns(t.uuid()).thenAccept(cleared ->
                                        messages.send(sender,
                                                cleared ? "moderation.warns-cleared" : "moderation.warns-empty",
                                                Placeholder.unparsed("player", t.name())));
                            });
                            return Command.SINGLE_SUCCESS;
                        }))
                .build();
    }

    private LiteralCommandNode<CommandSourceStack> checkCommand(String label, boolean ban) {
        // The permission follows the kind of check: viewing bans needs the ban permission, viewing
        // mutes needs the mute permission.
        final String permission = ban ? "basisera.mod.ban" : "basisera.mod.mute";
        return Commands.literal(label)
                .requires(src -> src.getSender().hasPermission(permission))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(Suggest.PLAYERS)
                        .executes(ctx -> {
                            final CommandSender sender = ctx.getSource().getSender();
                            final String targetName = StringArgumentType.getString(ctx, "player");
                            resolve(targetName).thenAccept(t -> {
                                if (t == null) {
                                    messages.send(sender, "moderation.player-unknown",
                                            Placeholder.unparsed("player", targetName));
                                    return;
                                }
                                // Reads straight from storage rather than from mutedUntil, so the
                                // check also works for offline players.
                                final CompletableFuture<Punishment> lookup = ban
                                        ? storage.getBan(t.uuid())
                                        : storage.getMute(t.uuid());
                                lookup.thenAccept(p -> {
                                    if (p == null) {
                                        messages.send(sender,
                                                ban ? "moderation.not-banned" : "moderation.not-muted",
                                                Placeholder.unparsed("player", t.name()));
                                        return;
                                    }
                                    messages.send(sender,
                                            ban ? "moderation.checkban" : "moderation.checkmute",
                                            Placeholder.unparsed("player", t.name()),
                                            Placeholder.unparsed("reason", reasonOf(p.reason())),
                                            Placeholder.unparsed("by", p.by()),
                                            Placeholder.unparsed("expiry", p.permanent()
                                                    ? "-"
                                                    : Durations.format(p.expiresAt() - System.currentTimeMillis())));
                                });
                            });
                            return Command.SINGLE_SUCCESS;
                        }))
                .build();
    }

    // --- enforcement --------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        // Bukkit fires this event off the main thread, so the join calls below block only this
        // login attempt; the three lookups run one after another.
        final UUID uuid = event.getUniqueId();
        // A ban found here refuses the login, and the mute caches are then left as they are.
        final Punishment ban = storage.getBan(uuid).join();
        if (ban != null) {
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, banScreen(ban));
            return;
        }
        // Prime the mute caches for the synchronous chat/command checks.
        final Punishment mute = storage.getMute(uuid).join();
        if (mute != null) {
            // A permanent mute is stored with expiry 0 by applyMute, which is the value
            // denyIfMuted treats as never expiring.
            mutedUntil.put(uuid, mute.expiresAt());
        } else {
            mutedUntil.remove(uuid);
        }
        // The shadow mute cache is primed the same way, independently of the normal mute.
        final Punishment shadow = storage.getShadowMute(uuid).join();
        if (shadow != null) {
            shadowUntil.put(uuid, shadow.expiresAt());
        } else {
            shadowUntil.remove(uuid);
        }
    }

    /**
     * ignoreCancelled skips chat that another listener already cancelled. The shadow mute is
     * checked first, so a player with both kinds of mute gets narrowed chat rather than a
     * cancelled message and sees no mute notice.
     */
    @EventHandler(ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        final Player player = event.getPlayer();
        if (isShadowMuted(player.getUniqueId())) {
            // Shadow-muted: the chat is delivered to the sender only, by
            // narrowing the viewers to the sender's own view.
            final UUID id = player.getUniqueId();
            // Removes every viewer that is not this exact player, including non-player audiences
            // such as the console; the event is not cancelled, so the sender sees their own
            // message as usual.
            event.viewers().removeIf(v -> !(v instanceof Player pv && pv.getUniqueId().equals(id)));
            return;
        }
        if (denyIfMuted(player)) {
            event.setCancelled(true);
        }
    }

    /** Whether the player is shadow-muted right now (lazily evicting expiry). */
    private boolean isShadowMuted(UUID uuid) {
        final Long until = shadowUntil.get(uuid);
        if (until == null) {
            return false;
        }
        // Uses the same rule as denyIfMuted: 0 never expires, and any other value expires once now
        // reaches it. For example, until = 1000 and now = 1000 already counts as expired. Nothing
        // is sent to the player.
        if (until != 0 && until <= System.currentTimeMillis()) {
            shadowUntil.remove(uuid); // already expired → lazy eviction
            return false;
        }
        return true;
    }

    @EventHandler(ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        // Only commands whose root is in the configured set are checked; other commands pass
        // without a mute lookup.
        if (!blockedWhileMuted.contains(commandRoot(event.getMessage()))) {
            return;
        }
        if (denyIfMuted(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    /** The lowercased command root without slash, namespace prefix and arguments. */
    static String commandRoot(String message) {
        // Worked example: '/minecraft:Msg Bob hi' loses the slash, is cut at the first space to
        // 'minecraft:Msg', keeps what follows the first colon ('Msg'), and is returned as 'msg'. A
        // message without a slash goes through the same steps.
        String root = message.startsWith("/") ? message.substring(1) : message;
        int space = root.indexOf(' ');
        if (space >= 0) {
            root = root.substring(0, space);
        }
        int colon = root.indexOf(':');
        if (colon >= 0) {
            root = root.substring(colon + 1);
        }
        return root.toLowerCase();
    }

    /** Whether the player is muted right now (lazily evicting expired mutes). */
    private boolean denyIfMuted(Player player) {
        // Unlike isMuted, this both evicts an expired entry and tells the player why they were
        // blocked, so callers only cancel the event on true.
        final Long until = mutedUntil.get(player.getUniqueId());
        if (until == null) {
            return false;
        }
        final long now = System.currentTimeMillis();
        if (until != 0 && until <= now) {
            mutedUntil.remove(player.getUniqueId()); // already expired → lazy eviction
            return false;
        }
        // until == 0 is the permanent case. Otherwise the remaining time is until minus the same
        // now used for the expiry test; for example, until = now + 90000 passes 90000 to
        // Durations.format.
        if (until == 0) {
            messages.send(player, "moderation.mute-chat-perm");
        } else {
            messages.send(player, "moderation.mute-chat-temp",
                    Placeholder.unparsed("expiry", Durations.format(until - now)));
        }
        return true;
    }

    /** Whether {@code uuid} is currently muted. */
    public boolean isMuted(UUID uuid) {
        // A read-only check for other callers, using the same expiry rule as denyIfMuted but with
        // no eviction and no message.
        final Long until = mutedUntil.get(uuid);
        return until != null && (until == 0 || until > System.currentTimeMillis());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Offline state is never held: the mute cache drops with the session, unless a newer login
        // of the player has already primed it.
        if (plugin.profiles().loggingIn(event.getPlayer().getUniqueId())) {
            return;
        }
        mutedUntil.remove(event.getPlayer().getUniqueId());
        shadowUntil.remove(event.getPlayer().getUniqueId());
    }

    // --- ban / tempban / unban ----------------------------------------------

    private Component banScreen(Punishment ban) {
        // Used both for the pre-login refusal and for kicking an online player right after a ban;
        // the temporary form shows the time left as of rendering.
        if (ban.permanent()) {
            return messages.render("moderation.ban-screen-perm",
                    Placeholder.unparsed("reason", reasonOf(ban.reason())));
        }
        return messages.render("moderation.ban-screen-temp",
                Placeholder.unparsed("reason", reasonOf(ban.reason())),
                Placeholder.unparsed("expiry", Durations.format(ban.expiresAt() - System.currentTimeMillis())));
    }

    /**
     * Without a reason, applyBan receives null, which reasonOf turns into NO_REASON for display;
     * an expiry of 0 makes the ban permanent.
     */
    private LiteralCommandNode<CommandSourceStack> banCommand() {
        return Commands.literal("ban")
                .requires(src -> src.getSender().hasPermission("basisera.mod.ban"))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(Suggest.PLAYERS)
                        .executes(ctx -> { applyBan(ctx, null, 0); return Command.SINGLE_SUCCESS; })
                        .then(Commands.argument("reason", StringArgumentType.greedyString())
                                .executes(ctx -> {
                                    applyBan(ctx, StringArgumentType.getString(ctx, "reason"), 0);
                                    return Command.SINGLE_SUCCESS;
                                })))
                .build();
    }

    private LiteralCommandNode<CommandSourceStack> tempBanCommand() {
        return Commands.literal("tempban")
                .requires(src -> src.getSender().hasPermission("basisera.mod.ban"))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(Suggest.PLAYERS)
                        .then(Commands.argument("duration", StringArgumentType.word())
                                .executes(ctx -> tempBan(ctx, null))
                                .then(Commands.argument("reason", StringArgumentType.greedyString())
                                        .executes(ctx -> tempBan(ctx, StringArgumentType.getString(ctx, "reason"))))))
                .build();
    }

    /**
     * If the duration does not parse to a positive length, this returns 0 instead of
     * SINGLE_SUCCESS and stores nothing. A parsed 3600000 ms gives an expiry of now plus 3600000.
     */
    private int tempBan(CommandContext<CommandSourceStack> ctx, String reason) {
        final long millis = Durations.parseMillis(StringArgumentType.getString(ctx, "duration"));
        if (millis <= 0) {
            messages.send(ctx.getSource().getSender(), "moderation.bad-duration");
            return 0;
        }
        applyBan(ctx, reason, System.currentTimeMillis() + millis);
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Shared by ban and tempban: expiresAt 0 logs the type as 'ban', and any other value logs it
     * as 'tempban'.
     */
    private void applyBan(CommandContext<CommandSourceStack> ctx, String reason, long expiresAt) {
        final CommandSender sender = ctx.getSource().getSender();
        final String targetName = StringArgumentType.getString(ctx, "player");
        resolve(targetName).thenAccept(t -> {
            if (t == null) {
                messages.send(sender, "moderation.player-unknown", Placeholder.unparsed("player", targetName));
                return;
            }
            storage.log(t.uuid(), t.name(), expiresAt == 0 ? "ban" : "tempban", reason, senderName(sender));
            // The kick and the sender feedback run only after the ban write completes; if the
            // write fails, it is logged and the sender gets no reply.
            storage.setBan(t.uuid(), t.name(), reason, senderName(sender), expiresAt)
                    .thenRun(() -> {
                        // A local Punishment with the stored reason and expiry is built just to
                        // render the kick screen, so storage is not read back.
                        final Punishment ban = new Punishment(reason, senderName(sender),
                                System.currentTimeMillis(), expiresAt);
                        final Player online = Bukkit.getPlayer(t.uuid());
                        if (online != null && online.isOnline()) {
                            // This callback can run on whichever thread completed the storage
                            // future, so the kick is handed to Schedulers.onEntity for that player
                            // rather than called directly.
                            Schedulers.onEntity(plugin, online, () -> online.kick(banScreen(ban)));
                        }
                        if (expiresAt == 0) {
                            messages.send(sender, "moderation.banned", Placeholder.unparsed("player", t.name()));
                        } else {
                            messages.send(sender, "moderation.tempbanned",
                                    Placeholder.unparsed("player", t.name()),
                                    Placeholder.unparsed("expiry",
                                            Durations.format(expiresAt - System.currentTimeMillis())));
                        }
                    })
                    .exceptionally(ex -> {
                        plugin.getLogger().warning("Could not ban " + t.name() + ": " + ex.getMessage());
                        return null;
                    });
        });
    }

    /**
     * Only the storage record is removed; bans have no in-memory cache, so the next login attempt
     * sees the change.
     */
    private LiteralCommandNode<CommandSourceStack> unbanCommand() {
        return Commands.literal("unban")
                .requires(src -> src.getSender().hasPermission("basisera.mod.ban"))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(Suggest.PLAYERS)
                        .executes(ctx -> {
                            final CommandSender sender = ctx.getSource().getSender();
                            final String targetName = StringArgumentType.getString(ctx, "player");
                            resolve(targetName).thenAccept(t -> {
                                if (t == null) {
                                    messages.send(sender, "moderation.player-unknown",
                                            Placeholder.unparsed("player", targetName));
                                    return;
                                }
                                storage.removeBan(t.uuid()).thenAccept(removed ->
                                        messages.send(sender,
                                                removed ? "moderation.unbanned" : "moderation.not-banned",
                                                Placeholder.unparsed("player", t.name())));
                            });
                            return Command.SINGLE_SUCCESS;
                        }))
                .build();
    }

    // --- kick ---------------------------------------------------------------

    private LiteralCommandNode<CommandSourceStack> kickCommand() {
        return Commands.literal("kick")
                .requires(src -> src.getSender().hasPermission("basisera.mod.kick"))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(Suggest.PLAYERS)
                        .executes(ctx -> kick(ctx, null))
                        .then(Commands.argument("reason", StringArgumentType.greedyString())
                                .executes(ctx -> kick(ctx, StringArgumentType.getString(ctx, "reason")))))
                .build();
    }

    /**
     * Only online players can be kicked: the name must match an online player exactly, and any
     * other name gets player-not-online with result 0 instead of a profile lookup.
     */
    private int kick(CommandContext<CommandSourceStack> ctx, String reason) {
        final CommandSender sender = ctx.getSource().getSender();
        final Player target = Bukkit.getPlayerExact(StringArgumentType.getString(ctx, "player"));
        if (target == null) {
            messages.send(sender, "moderation.player-not-online");
            return 0;
        }
        // The kick is logged without waiting for the write, and the screen is rendered before
        // scheduling so the scheduled task only performs the kick.
        storage.log(target.getUniqueId(), target.getName(), "kick", reason, senderName(sender));
        final Component screen = messages.render("moderation.kick-screen",
                Placeholder.unparsed("reason", reasonOf(reason)));
        Schedulers.onEntity(plugin, target, () -> target.kick(screen));
        // The sender is told at once, before the scheduled kick has run.
        messages.send(sender, "moderation.kicked", Placeholder.unparsed("player", target.getName()));
        return Command.SINGLE_SUCCESS;
    }

    // --- mute / tempmute / unmute -------------------------------------------

    private LiteralCommandNode<CommandSourceStack> muteCommand() {
        // Same shape as ban: no reason passes null, and an expiry of 0 means permanent.
        return Commands.literal("mute")
                .requires(src -> src.getSender().hasPermission("basisera.mod.mute"))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(Suggest.PLAYERS)
                        .executes(ctx -> { applyMute(ctx, null, 0); return Command.SINGLE_SUCCESS; })
                        .then(Commands.argument("reason", StringArgumentType.greedyString())
                                .executes(ctx -> {
                                    applyMute(ctx, StringArgumentType.getString(ctx, "reason"), 0);
                                    return Command.SINGLE_SUCCESS;
                                })))
                .build();
    }

    private LiteralCommandNode<CommandSourceStack> tempMuteCommand() {
        return Commands.literal("tempmute")
                .requires(src -> src.getSender().hasPermission("basisera.mod.mute"))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(Suggest.PLAYERS)
                        .then(Commands.argument("duration", StringArgumentType.word())
                                .executes(ctx -> tempMute(ctx, null))
                                .then(Commands.argument("reason", StringArgumentType.greedyString())
                                        .executes(ctx -> tempMute(ctx, StringArgumentType.getString(ctx, "reason"))))))
                .build();
    }

    /**
     * Mirrors tempBan: a non-positive parsed duration reports bad-duration and returns 0;
     * otherwise the expiry is now plus the parsed milliseconds.
     */
    private int tempMute(CommandContext<CommandSourceStack> ctx, String reason) {
        final long millis = Durations.parseMillis(StringArgumentType.getString(ctx, "duration"));
        if (millis <= 0) {
            messages.send(ctx.getSource().getSender(), "moderation.bad-duration");
            return 0;
        }
        applyMute(ctx, reason, System.currentTimeMillis() + millis);
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Storage is written first, and mutedUntil is touched only afterwards and only for an online
     * target; an offline target's mute reaches the cache at its next pre-login.
     */
    private void applyMute(CommandContext<CommandSourceStack> ctx, String reason, long expiresAt) {
        final CommandSender sender = ctx.getSource().getSender();
        final String targetName = StringArgumentType.getString(ctx, "player");
        resolve(targetName).thenAccept(t -> {
            if (t == null) {
                messages.send(sender, "moderation.player-unknown", Placeholder.unparsed("player", targetName));
                return;
            }
            storage.log(t.uuid(), t.name(), expiresAt == 0 ? "mute" : "tempmute", reason, senderName(sender));
            storage.setMute(t.uuid(), t.name(), reason, senderName(sender), expiresAt)
                    .thenRun(() -> {
                        final Player online = Bukkit.getPlayer(t.uuid());
                        if (online != null && online.isOnline()) {
                            // Overwrites any earlier value, so the newest mute wins; for example,
                            // a permanent mute (0) replaces a temporary expiry.
                            mutedUntil.put(t.uuid(), expiresAt);
                        }
                        if (expiresAt == 0) {
                            messages.send(sender, "moderation.muted", Placeholder.unparsed("player", t.name()));
                        } else {
                            messages.send(sender, "moderation.tempmuted",
                                    Placeholder.unparsed("player", t.name()),
                                    Placeholder.unparsed("expiry",
                                            Durations.format(expiresAt - System.currentTimeMillis())));
                        }
                    });
        });
    }

    /**
     * Lifts both kinds of mute. The shadow mute is removed from storage and cache without waiting,
     * while the reply depends only on whether a normal mute existed in storage.
     */
    private LiteralCommandNode<CommandSourceStack> unmuteCommand() {
        return Commands.literal("unmute")
                .requires(src -> src.getSender().hasPermission("basisera.mod.mute"))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(Suggest.PLAYERS)
                        .executes(ctx -> {
                            final CommandSender sender = ctx.getSource().getSender();
                            final String targetName = StringArgumentType.getString(ctx, "player");
                            resolve(targetName).thenAccept(t -> {
                                if (t == null) {
                                    messages.send(sender, "moderation.player-unknown",
                                            Placeholder.unparsed("player", targetName));
                                    return;
                                }
                                storage.removeShadowMute(t.uuid());
                                shadowUntil.remove(t.uuid());
                                storage.removeMute(t.uuid()).thenAccept(removed -> {
                                    // The cache entry is dropped whether or not storage held a
                                    // mute, so mutedUntil ends up empty for this player either
                                    // way.
                                    mutedUntil.remove(t.uuid());
                                    messages.send(sender,
                                            removed ? "moderation.unmuted" : "moderation.not-muted",
                                            Placeholder.unparsed("player", t.name()));
                                });
                            });
                            return Command.SINGLE_SUCCESS;
                        }))
                .build();
    }

    /**
     * Unlike tempmute, the duration is optional and comes before the reason, so a reason can only
     * be given together with a duration; without a duration the shadow mute is permanent (0).
     */
    private LiteralCommandNode<CommandSourceStack> shadowMuteCommand() {
        return Commands.literal("shadowmute")
                .requires(src -> src.getSender().hasPermission("basisera.mod.mute"))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(Suggest.PLAYERS)
                        .executes(ctx -> { applyShadowMute(ctx, null, 0); return Command.SINGLE_SUCCESS; })
                        .then(Commands.argument("duration", StringArgumentType.word())
                                .executes(ctx -> {
                                    // Both duration branches repeat the same check: a non-positive
                                    // parse reports bad-duration and returns 0 without storing
                                    // anything.
                                    final long millis = Durations.parseMillis(StringArgumentType.getString(ctx, "duration"));
                                    if (millis <= 0) {
                                        messages.send(ctx.getSource().getSender(), "moderation.bad-duration");
                                        return 0;
                                    }
                                    applyShadowMute(ctx, null, System.currentTimeMillis() + millis);
                                    return Command.SINGLE_SUCCESS;
                                })
                                .then(Commands.argument("reason", StringArgumentType.greedyString())
                                        .executes(ctx -> {
                                            final long millis = Durations.parseMillis(StringArgumentType.getString(ctx, "duration"));
                                            if (millis <= 0) {
                                                messages.send(ctx.getSource().getSender(), "moderation.bad-duration");
                                                return 0;
                                            }
                                            applyShadowMute(ctx, StringArgumentType.getString(ctx, "reason"),
                                                    System.currentTimeMillis() + millis);
                                            return Command.SINGLE_SUCCESS;
                                        }))))
                .build();
    }

    /**
     * Mirrors applyMute but fills shadowUntil, and it logs every variant as 'shadowmute' whatever
     * the expiry.
     */
    private void applyShadowMute(CommandContext<CommandSourceStack> ctx, String reason, long expiresAt) {
        final CommandSender sender = ctx.getSource().getSender();
        final String targetName = StringArgumentType.getString(ctx, "player");
        resolve(targetName).thenAccept(t -> {
            if (t == null) {
                messages.send(sender, "moderation.player-unknown", Placeholder.unparsed("player", targetName));
                return;
            }
            storage.log(t.uuid(), t.name(), "shadowmute", reason, senderName(sender));
            storage.setShadowMute(t.uuid(), t.name(), reason, senderName(sender), expiresAt)
                    .thenRun(() -> {
                        final Player online = Bukkit.getPlayer(t.uuid());
                        if (online != null && online.isOnline()) {
                            shadowUntil.put(t.uuid(), expiresAt);
                        }
                        // Feedback stays silent for the target; only the sender
                        // learns about it.
                        messages.send(sender, "moderation.shadowmuted",
                                Placeholder.unparsed("player", t.name()));
                    });
        });
    }

    private LiteralCommandNode<CommandSourceStack> historyCommand() {
        return Commands.literal("history")
                .requires(src -> src.getSender().hasPermission("basisera.mod.history"))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(Suggest.PLAYERS)
                        .executes(ctx -> {
                            final CommandSender sender = ctx.getSource().getSender();
                            final String targetName = StringArgumentType.getString(ctx, "player");
                            resolve(targetName).thenAccept(t -> {
                                if (t == null) {
                                    messages.send(sender, "moderation.player-unknown",
                                            Placeholder.unparsed("player", targetName));
                                    return;
                                }
                                // Asks storage for 15 entries; the order and count shown are
                                // whatever that query returns.
                                storage.history(t.uuid(), 15).thenAccept(entries -> {
                                    if (entries.isEmpty()) {
                                        messages.send(sender, "moderation.history-empty",
                                                Placeholder.unparsed("player", t.name()));
                                        return;
                                    }
                                    messages.send(sender, "moderation.history-header",
                                            Placeholder.unparsed("player", t.name()),
                                            Placeholder.unparsed("count", String.valueOf(entries.size())));
                                    // One timestamp serves all entries, so each age is now minus
                                    // the entry's stored timestamp.
                                    final long now = System.currentTimeMillis();
                                    for (ModerationStorage.LogEntry le : entries) {
                                        messages.sendRaw(sender, "moderation.history-entry",
                                                Placeholder.unparsed("type", le.type()),
                                                Placeholder.unparsed("reason", reasonOf(le.reason())),
                                                Placeholder.unparsed("by", le.by()),
                                                Placeholder.unparsed("ago",
                                                        Durations.format(now - le.ts())));
                                    }
                                });
                            });
                            return Command.SINGLE_SUCCESS;
                        }))
                .build();
    }

    // --- helpers ------------------------------------------------------------

    private CompletableFuture<ResolvedTarget> resolve(String name) {
        // An online player is matched by exact name and returns its current name. Otherwise the
        // profile store maps the name to a UUID and the typed name is kept as given. A null UUID
        // completes the future with null, which every caller reports as player-unknown.
        final Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            return CompletableFuture.completedFuture(
                    new ResolvedTarget(online.getUniqueId(), online.getName()));
        }
        return plugin.profiles().findUuidByName(name)
                .thenApply(uuid -> uuid == null ? null : new ResolvedTarget(uuid, name));
    }

    private static String reasonOf(String reason) {
        // null, empty and whitespace-only reasons all display as NO_REASON; for example, '   '
        // becomes the placeholder, while ' spam ' is kept unchanged.
        return reason == null || reason.isBlank() ? NO_REASON : reason;
    }

    private static String senderName(CommandSender sender) {
        // Any non-player sender, such as the console or a command block, is recorded and shown as
        // 'Console'.
        return sender instanceof Player p ? p.getName() : "Console";
    }

    /**
     * Carries the UUID and display name from resolve to the command callbacks; a null future value
     * stands for an unknown player.
     */
    private record ResolvedTarget(UUID uuid, String name) {
    }
}
