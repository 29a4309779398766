// Stand-in for Bukkit's World: a flat world (solid up to y=64, air above) whose blocks can be set.
package org.bukkit;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class World {

    private record Pos(int x, int y, int z) {
    }

    private final String name;
    private final Map<Pos, Material> blocks = new ConcurrentHashMap<>();
    private final Map<Pos, Component[][]> signs = new ConcurrentHashMap<>();
    private final List<ItemStack> dropped = new CopyOnWriteArrayList<>();
    private Location spawn;

    public World(String name) {
        this.name = name;
        this.spawn = new Location(this, 0.5, 65, 0.5);
    }

    public String getName() { return name; }

    public Location getSpawnLocation() { return spawn.clone(); }

    /**
     * Bukkit's returns a boolean, false when the location lies in another world; here any world is
     * accepted.
     */
    public void setSpawnLocation(Location location) { spawn = location.clone(); }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    /** The flat ground unless a block was set there. */
    public Material typeAt(int x, int y, int z) {
        Material set = blocks.get(new Pos(x, y, z));
        if (set != null) return set;
        return y > 64 || y < -64 ? Material.AIR : y == 64 ? Material.GRASS_BLOCK : y == -64 ? Material.BEDROCK : Material.DIRT;
    }

    public void setTypeAt(int x, int y, int z, Material type) {
        Pos pos = new Pos(x, y, z);
        blocks.put(pos, type);
        if (!Tag.ALL_SIGNS.isTagged(type) && !Tag.ALL_HANGING_SIGNS.isTagged(type)) signs.remove(pos);
    }

    /** The sign's lines, [side][line], kept with the block; created empty. */
    public Component[][] signLines(int x, int y, int z) {
        return signs.computeIfAbsent(new Pos(x, y, z), p -> {
            Component[][] lines = new Component[2][4];
            for (Component[] side : lines) java.util.Arrays.fill(side, Component.empty());
            return lines;
        });
    }

    /**
     * Any non-air block counts, torches and plants too; Bukkit's default reads the MOTION_BLOCKING
     * heightmap instead.
     */
    public int getHighestBlockYAt(int x, int z) {
        for (int y = 319; y > -64; y--) {
            if (!typeAt(x, y, z).isAir()) return y;
        }
        return -64;
    }

    /**
     * Completes at once; Paper's completes when the chunk has loaded.
     */
    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z) {
        return CompletableFuture.completedFuture(new Chunk(this, x, z));
    }

    public CompletableFuture<Chunk> getChunkAtAsync(Location location) {
        return getChunkAtAsync(location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    public List<Player> getPlayers() {
        return Bukkit.getOnlinePlayers().stream().filter(p -> p.getWorld() == this).toList();
    }

    /**
     * Spawns no entity; Bukkit's returns the Item it spawns.
     */
    public void dropItemNaturally(Location location, ItemStack item) {
        dropped.add(item.clone());
        System.out.println("* " + item + " dropped at " + location);
    }

    /** Stand-in only: the items dropped in this world so far. */
    public List<ItemStack> getDroppedItems() { return dropped; }

    @Override
    public String toString() { return name; }
}
