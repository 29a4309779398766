// Stand-in for Bukkit's Server: the members BasisERA calls; the stand-in server implements it.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;

public interface Server {

    Collection<Player> getOnlinePlayers();

    Player getPlayer(UUID uuid);

    /** Case-insensitive, as Bukkit's. */
    Player getPlayerExact(String name);

    OfflinePlayer getOfflinePlayer(UUID uuid);

    OfflinePlayer getOfflinePlayer(String name);

    List<World> getWorlds();

    World getWorld(String name);

    int getMaxPlayers();

    /** Sends the message to every online player and the console. */
    void broadcast(Component message);

    CommandSender getConsoleSender();

    PluginManager getPluginManager();

    ServicesManager getServicesManager();

    GlobalRegionScheduler getGlobalRegionScheduler();
}
