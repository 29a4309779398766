// Stand-in for Bukkit's Chunk: stand-in chunks are always loaded.
package org.bukkit;

public record Chunk(World world, int x, int z) {

    public World getWorld() { return world; }

    public int getX() { return x; }

    public int getZ() { return z; }
}
