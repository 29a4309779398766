// Stand-in for Bukkit's PlayerRespawnEvent: where the player comes back after death.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class PlayerRespawnEvent extends PlayerEvent {

    private Location respawnLocation;
    private final boolean bedSpawn;
    private final boolean anchorSpawn;

    public PlayerRespawnEvent(Player player, Location respawnLocation, boolean bedSpawn, boolean anchorSpawn) {
        super(player);
        this.respawnLocation = respawnLocation;
        this.bedSpawn = bedSpawn;
        this.anchorSpawn = anchorSpawn;
    }

    public Location getRespawnLocation() { return respawnLocation; }

    /**
     * Skips Bukkit's check that the new location has a world.
     */
    public void setRespawnLocation(Location location) { respawnLocation = location.clone(); }

    public boolean isBedSpawn() { return bedSpawn; }

    public boolean isAnchorSpawn() { return anchorSpawn; }
}
