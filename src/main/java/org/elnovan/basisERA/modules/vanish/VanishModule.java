package org.elnovan.basisERA.modules.vanish;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.elnovan.basisERA.BasisERA;
import org.elnovan.basisERA.core.command.Suggest;
import org.elnovan.basisERA.core.i18n.Messages;
import org.elnovan.basisERA.core.module.BasisModule;

/**
 * Keeps who is vanished in memory and stores it in the database, so the state survives a relog.
 * The UUID sets are concurrent because pre-login runs off the main thread.
 */
public final class VanishModule extends BasisModule implements Listener {

    private final Messages messages;
    private final VanishStorage storage;
    /**
     * Holds only players who are online and vanished. An entry is removed on unvanish or quit.
     */
    private final Set<UUID> vanished = ConcurrentHashMap.newKeySet();

    // vanish uuids loaded at async pre-login, applied once the player joins.
    private final Set<UUID> pending = ConcurrentHashMap.newKeySet();

    public VanishModule(BasisERA plugin) {
        super(plugin);
        this.messages = plugin.messages();
        this.storage = new VanishStorage(plugin.database());
    }

    @Override
    public String id() {
        return "vanish";
    }

    public boolean isVanished(UUID uuid) {
        return vanished.contains(uuid);
    }

    /**
     * Forces the vanish state of a player. No-op when the state already
     * matches.
     */
    public void setVanished(Player player, boolean vanish) {
        // Needed because toggle only flips the state. Calling it blindly could unvanish a player
        // who is already hidden.
        if (vanish == vanished.contains(player.getUniqueId())) {
            return;
        }
        toggle(player);
    }

    @Override
    public void onEnable() {
        // A schema failure is only logged, and commands and listeners still register afterwards.
        storage.initSchema().exceptionally(ex -> {
            plugin.getLogger().severe("Failed to init vanish schema: " + ex.getMessage());
            return null;
        });
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        plugin.getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event ->
                event.registrar().register(vanishCommand(), "Toggle vanish"));
    }

    private LiteralCommandNode<CommandSourceStack> vanishCommand() {
        return Commands.literal("vanish")
                .requires(src -> src.getSender().hasPermission("basisera.vanish"))
                .executes(ctx -> {
                    Player player = requirePlayer(ctx.getSource().getSender());
                    if (player == null) return 0;
                    boolean nowVanished = toggle(player);
                    messages.send(player, nowVanished ? "vanish.enabled" : "vanish.disabled");
                    return 1;
                })
                .then(Commands.argument("player", StringArgumentType.word())
                        .requires(src -> src.getSender().hasPermission("basisera.vanish.others"))
                        .suggests(Suggest.PLAYERS)
                        .executes(ctx -> {
                            CommandSender sender = ctx.getSource().getSender();
                            // Only online players can be toggled. An offline name gets a message
                            // and a result of 0, and nothing is stored.
                            Player target = Bukkit.getPlayerExact(StringArgumentType.getString(ctx, "player"));
                            if (target == null) {
                                messages.send(sender, "vanish.player-not-online");
                                return 0;
                            }
                            boolean nowVanished = toggle(target);
                            messages.send(sender, nowVanished ? "vanish.on-other" : "vanish.off-other",
                                    Placeholder.unparsed("player", target.getName()));
                            messages.send(target, nowVanished ? "vanish.enabled" : "vanish.disabled");
                            return 1;
                        })
                )
                .build();
    }

    /** Flips vanish state and returns the new state (true = vanished). */
    private boolean toggle(Player player) {
        // remove returns true only if the player was vanished. In that case they are shown to
        // every viewer, including staff who could already see them.
        if (vanished.remove(player.getUniqueId())) {
            for (Player other : Bukkit.getOnlinePlayers()) {
                other.showPlayer(plugin, player);
            }
            // The database write is not awaited. Memory and visibility change at once, and the
            // stored row follows later.
            storage.set(player.getUniqueId(), false);
            return false;
        }
        // The add must happen before applyVisibility, so the set already matches what viewers are
        // shown.
        vanished.add(player.getUniqueId());
        applyVisibility(player);
        storage.set(player.getUniqueId(), true);
        return true;
    }

    /** Hide the player from viewers who cannot see vanished staff; keep it visible to staff. */
    private void applyVisibility(Player vanishedPlayer) {
        for (Player other : Bukkit.getOnlinePlayers()) {
            if (other.equals(vanishedPlayer)) continue;
            // Staff are shown the player explicitly, in case this plugin hid the player from them
            // before they had the permission.
            if (other.hasPermission("basisera.vanish.see")) {
                other.showPlayer(plugin, vanishedPlayer);
            } else {
                other.hidePlayer(plugin, vanishedPlayer);
            }
        }
    }

    /**
     * Resolve a player's stored vanish state during the async pre-login, so
     * it can be applied when the player joins.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        // Skips the database lookup when the login has already been refused.
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            return;
        }
        try {
            // join() blocks, which is acceptable only because this event runs off the main thread.
            // A null result or a failed query lets the player log in visible; a failure is logged.
            if (Boolean.TRUE.equals(storage.isVanished(event.getUniqueId()).join())) {
                pending.add(event.getUniqueId());
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Could not read the vanish state of " + event.getName() + ": " + e.getMessage());
        }
    }

    /**
     * Enforces a pending vanish resolved at pre-login, and hides vanished
     * online players from the joining player unless they may see them.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onJoin(PlayerJoinEvent event) {
        Player joining = event.getPlayer();

        // Enforce a pending vanish and suppress the join message.
        if (pending.remove(joining.getUniqueId())) {
            // Added straight to the set instead of calling toggle, because the stored row already
            // exists and needs no rewrite.
            vanished.add(joining.getUniqueId());
            event.joinMessage(null);
            applyVisibility(joining);
        }

        // applyVisibility only covers how others see the joining player. This loop hides players
        // who are already vanished from the newcomer.
        boolean canSee = joining.hasPermission("basisera.vanish.see");
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.equals(joining)) continue;
            if (vanished.contains(online.getUniqueId())) {
                if (canSee) {
                    joining.showPlayer(plugin, online);
                } else {
                    joining.hidePlayer(plugin, online);
                }
            }
        }
    }

    /**
     * Re-apply vanish visibility after a world change or death respawn.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent event) {
        if (vanished.contains(event.getPlayer().getUniqueId())) {
            applyVisibility(event.getPlayer());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent event) {
        if (vanished.contains(event.getPlayer().getUniqueId())) {
            // Deferred to a scheduled task, so it runs after the respawn is carried out rather
            // than inside the event.
            plugin.getServer().getGlobalRegionScheduler().run(plugin, task ->
                    applyVisibility(event.getPlayer()));
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Only memory is cleared here. The stored row brings the vanish back at the next
        // pre-login, which a newer login of the player may already have passed.
        if (vanished.remove(event.getPlayer().getUniqueId())) {
            event.quitMessage(null);
        }
        if (!plugin.profiles().loggingIn(event.getPlayer().getUniqueId())) {
            pending.remove(event.getPlayer().getUniqueId());
        }
    }

    /**
     * Returns null for non-player senders after telling them, and callers return 0.
     */
    private Player requirePlayer(CommandSender sender) {
        if (sender instanceof Player player) {
            return player;
        }
        messages.send(sender, "generic.players-only");
        return null;
    }
}
