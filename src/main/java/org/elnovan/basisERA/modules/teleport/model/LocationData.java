package org.elnovan.basisERA.modules.teleport.model;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/** A stored location: the world by name, so it can be kept while the world is not loaded. */
public record LocationData(String world, double x, double y, double z, float yaw, float pitch) {

    public static LocationData of(Location location) {
        return new LocationData(location.getWorld().getName(), location.getX(), location.getY(),
                location.getZ(), location.getYaw(), location.getPitch());
    }

    /** Null while the world is not loaded; callers tell the player so. */
    public Location toLocation() {
        World loaded = Bukkit.getWorld(world);
        return loaded == null ? null : new Location(loaded, x, y, z, yaw, pitch);
    }
}
