// Stand-in for Bukkit's Block: a view of one position in a stand-in world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;

public record Block(World world, int x, int y, int z) {

    public World getWorld() { return world; }

    public int getX() { return x; }

    public int getY() { return y; }

    public int getZ() { return z; }

    public Location getLocation() { return new Location(world, x, y, z); }

    public Material getType() { return world.typeAt(x, y, z); }

    public void setType(Material type) { world.setTypeAt(x, y, z, type); }

    /** Not solid: air, liquids, signs, torches, plants. */
    public boolean isPassable() { return !getType().isSolid(); }

    public Block getRelative(int dx, int dy, int dz) { return new Block(world, x + dx, y + dy, z + dz); }

    /** A Sign for sign blocks; the snapshot flag is ignored (states are live). */
    public BlockState getState(boolean useSnapshot) {
        Material type = getType();
        return Tag.ALL_SIGNS.isTagged(type) || Tag.ALL_HANGING_SIGNS.isTagged(type) ? new Sign(this) : new BlockState(this);
    }
}
