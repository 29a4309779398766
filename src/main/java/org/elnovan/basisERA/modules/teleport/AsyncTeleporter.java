package org.elnovan.basisERA.modules.teleport;

import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * Teleport helper that loads the destination chunk asynchronously and can
 * optionally move the destination up to a safe landing spot.
 */
public final class AsyncTeleporter {

    /** How many blocks upward to search for a safe landing spot. */
    private static final int MAX_SAFE_SCAN = 6;

    private AsyncTeleporter() {
    }

    /**
     * Teleports {@code player}, optionally adjusting the destination up to a
     * safe spot (not inside a solid block, lava or water), once the
     * destination chunk has been loaded asynchronously.
     */
    public static CompletableFuture<Boolean> teleport(Player player, Location destination, boolean safe) {
        // The clone keeps the caller's Location unchanged while the chunk loads.
        Location target = destination.clone();
        return target.getWorld().getChunkAtAsync(target)
                .thenCompose(chunk -> {
                    // The safe-spot search runs only after the chunk has loaded, so its block
                    // reads see the real destination.
                    Location finalTarget = safe ? makeSafe(target) : target;
                    return player.teleportAsync(finalTarget);
                });
    }

    private static Location makeSafe(Location origin) {
        Location probe = origin.clone();
        // Tries the origin and up to five blocks above it, needing room for both feet and head.
        for (int i = 0; i < MAX_SAFE_SCAN; i++) {
            Block feet = probe.getBlock();
            Block head = feet.getRelative(0, 1, 0);
            if (passable(feet) && passable(head)) {
                return probe;
            }
            probe.add(0, 1, 0);
        }
        return origin; // give up; teleport to the requested spot as-is
    }

    private static boolean passable(Block block) {
        if (!block.isPassable()) {
            return false;
        }
        Material type = block.getType();
        // Liquids count as passable, so lava and water are excluded explicitly.
        return type != Material.LAVA && type != Material.WATER;
    }
}
