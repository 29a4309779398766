package org.elnovan.basisERA.modules.afk;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.elnovan.basisERA.BasisERA;
import org.elnovan.basisERA.core.i18n.Messages;
import org.elnovan.basisERA.core.module.BasisModule;

/**
 * Away-from-keyboard state: {@code /afk} toggles it, and a player with no activity for
 * {@code afk.idle-seconds} becomes AFK on their own. Activity is moving to another block, chatting
 * or running a command; it ends the AFK state. Both changes are announced to everyone online.
 * The state is kept in memory only and dropped on quit.
 */
public final class AfkModule extends BasisModule implements Listener {

    private final Messages messages;
    /** Players who are AFK right now. Concurrent because chat events arrive off the main thread. */
    private final Set<UUID> afk = ConcurrentHashMap.newKeySet();
    /** Epoch milliseconds of each online player's last activity. */
    private final ConcurrentMap<UUID, Long> lastActivity = new ConcurrentHashMap<>();
    private long idleMillis;
    private ScheduledTask idleTask;

    public AfkModule(BasisERA plugin) {
        super(plugin);
        this.messages = plugin.messages();
    }

    @Override
    public String id() {
        return "afk";
    }

    public boolean isAfk(UUID uuid) {
        return afk.contains(uuid);
    }

    @Override
    public void onReload() {
        this.idleMillis = plugin.getConfig().getInt("afk.idle-seconds", 300) * 1000L;
    }

    @Override
    public void onEnable() {
        onReload();
        // Players already online count as active from now on.
        long now = System.currentTimeMillis();
        for (Player player : Bukkit.getOnlinePlayers()) {
            lastActivity.put(player.getUniqueId(), now);
        }
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        plugin.getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event ->
                event.registrar().register(afkCommand(), "Toggle away-from-keyboard"));
        // Checks idle time once per second.
        idleTask = plugin.getServer().getGlobalRegionScheduler().runAtFixedRate(plugin, task -> checkIdle(), 20L, 20L);
    }

    @Override
    public void onDisable() {
        // Null when onEnable never reached the scheduling step.
        if (idleTask != null) idleTask.cancel();
    }

    private LiteralCommandNode<CommandSourceStack> afkCommand() {
        return Commands.literal("afk")
                .requires(src -> src.getSender().hasPermission("basisera.afk"))
                .executes(ctx -> {
                    if (!(ctx.getSource().getSender() instanceof Player player)) {
                        messages.send(ctx.getSource().getSender(), "generic.players-only");
                        return 0;
                    }
                    lastActivity.put(player.getUniqueId(), System.currentTimeMillis());
                    if (isAfk(player.getUniqueId())) {
                        leaveAfk(player);
                    } else {
                        enterAfk(player);
                    }
                    return Command.SINGLE_SUCCESS;
                })
                .build();
    }

    /** Marks idle players AFK. A player already AFK stays so until they act. */
    private void checkIdle() {
        long now = System.currentTimeMillis();
        for (Player player : Bukkit.getOnlinePlayers()) {
            Long last = lastActivity.putIfAbsent(player.getUniqueId(), now);
            if (last != null && now - last >= idleMillis) {
                enterAfk(player);
            }
        }
    }

    /** Records activity, which ends the AFK state. */
    private void active(Player player) {
        lastActivity.put(player.getUniqueId(), System.currentTimeMillis());
        leaveAfk(player);
    }

    private void enterAfk(Player player) {
        // add and remove report whether the state changed, so each change is announced once even
        // when the chat thread and the server thread race.
        if (afk.add(player.getUniqueId())) {
            announce("afk.now-afk", player);
        }
    }

    private void leaveAfk(Player player) {
        if (afk.remove(player.getUniqueId())) {
            announce("afk.no-longer-afk", player);
        }
    }

    /** Sends the change to every online player, each in their own language, and to the console. */
    private void announce(String key, Player player) {
        for (Player online : Bukkit.getOnlinePlayers()) {
            messages.send(online, key, Placeholder.unparsed("player", player.getName()));
        }
        messages.send(Bukkit.getConsoleSender(), key, Placeholder.unparsed("player", player.getName()));
    }

    // ---- activity ----

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        lastActivity.put(event.getPlayer().getUniqueId(), System.currentTimeMillis());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onMove(PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();
        // Turning the head or moving within the same block is not activity.
        if (from.getBlockX() == to.getBlockX() && from.getBlockY() == to.getBlockY()
                && from.getBlockZ() == to.getBlockZ()) {
            return;
        }
        active(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onChat(AsyncChatEvent event) {
        active(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        // /afk itself is left to the command, which would otherwise toggle the state straight back.
        if (event.getMessage().split(" ", 2)[0].equalsIgnoreCase("/afk")) return;
        active(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        afk.remove(event.getPlayer().getUniqueId());
        lastActivity.remove(event.getPlayer().getUniqueId());
    }
}
