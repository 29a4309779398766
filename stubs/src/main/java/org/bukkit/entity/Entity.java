// Stand-in for Bukkit's Entity: the members BasisERA and the stand-in server call.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {

    UUID getUniqueId();

    Location getLocation();

    World getWorld();

    /** False once the entity is gone (a player who quit). */
    boolean isValid();

    EntityScheduler getScheduler();
}
