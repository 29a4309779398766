// Stand-in for Bukkit's Player: one online session's state; messages, permissions, commands and kicks go through the stand-in server.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.elnovan.standin.StandInServer;

public class Player implements CommandSender, OfflinePlayer, Entity {

    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final Locale locale;
    private final boolean playedBefore;
    private final EntityScheduler scheduler;
    private final PlayerInventory inventory;
    private final Inventory enderChest;
    private final Set<UUID> hidden = ConcurrentHashMap.newKeySet();
    private volatile Location location;
    private volatile double health = 20;
    private volatile int foodLevel = 20;
    private volatile float saturation = 5;
    private volatile int fireTicks;
    private volatile boolean allowFlight;
    private volatile boolean flying;
    private volatile boolean invulnerable;
    private volatile float walkSpeed = 0.2f;
    private volatile float flySpeed = 0.1f;
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile Component displayName;
    private volatile Component listName;
    private volatile Object openInventory;

    public Player(StandInServer server, String name, UUID uuid, Locale locale, boolean playedBefore, Location location) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.locale = locale;
        this.playedBefore = playedBefore;
        this.location = location;
        this.scheduler = new EntityScheduler(server.getGlobalRegionScheduler(), this);
        this.inventory = new PlayerInventory("inventory of " + name);
        this.enderChest = new Inventory("ender chest of " + name, 27);
    }

    @Override
    public String getName() { return name; }

    @Override
    public UUID getUniqueId() { return uuid; }

    public Locale locale() { return locale; }

    @Override
    public boolean hasPlayedBefore() { return playedBefore; }

    @Override
    public boolean isOnline() { return server.getOnlinePlayers().contains(this); }

    @Override
    public boolean isValid() { return isOnline(); }

    public boolean isOp() { return server.isOp(name); }

    @Override
    public boolean hasPermission(String permission) { return server.hasPermission(this, permission); }

    @Override
    public void sendMessage(Component message) { server.output(name, message); }

    public void kick(Component message) { server.kick(this, message); }

    /**
     * Always true here; Bukkit returns false for an unknown or failed command.
     */
    public boolean performCommand(String line) {
        server.dispatch(this, line);
        return true;
    }

    @Override
    public EntityScheduler getScheduler() { return scheduler; }

    @Override
    public Location getLocation() { return location.clone(); }

    @Override
    public World getWorld() { return location.getWorld(); }

    /** Moves at once (on the server thread); a change of world fires PlayerChangedWorldEvent. */
    public boolean teleport(Location destination) {
        // No PlayerTeleportEvent fires here, unlike Bukkit, so nothing can cancel the move.
        World from = location.getWorld();
        location = destination.clone();
        if (from != destination.getWorld()) server.getPluginManager().callEvent(new PlayerChangedWorldEvent(this, from));
        return true;
    }

    /** Completes on the server thread once the player was moved; false when they are gone. */
    public CompletableFuture<Boolean> teleportAsync(Location destination) {
        CompletableFuture<Boolean> done = new CompletableFuture<>();
        server.execute(() -> done.complete(isOnline() && teleport(destination)));
        return done;
    }

    public double getHealth() { return health; }

    /**
     * Unchecked here; Bukkit throws for health below 0 or above the maximum.
     */
    public void setHealth(double health) { this.health = health; }

    /**
     * Fixed here; Bukkit reads the max health attribute.
     */
    public double getMaxHealth() { return 20; }

    public int getFoodLevel() { return foodLevel; }

    public void setFoodLevel(int level) { foodLevel = level; }

    public float getSaturation() { return saturation; }

    public void setSaturation(float value) { saturation = value; }

    public int getFireTicks() { return fireTicks; }

    public void setFireTicks(int ticks) { fireTicks = ticks; }

    public boolean getAllowFlight() { return allowFlight; }

    /**
     * Neither this nor setFlying checks the other here; Bukkit ends flying when flight is
     * disallowed and throws when flying is enabled without it.
     */
    public void setAllowFlight(boolean allow) { allowFlight = allow; }

    public boolean isFlying() { return flying; }

    public void setFlying(boolean value) { flying = value; }

    public boolean isInvulnerable() { return invulnerable; }

    public void setInvulnerable(boolean value) { invulnerable = value; }

    public float getWalkSpeed() { return walkSpeed; }

    /**
     * Unchecked here, as is setFlySpeed; Bukkit throws for speeds outside -1 to 1.
     */
    public void setWalkSpeed(float speed) { walkSpeed = speed; }

    public float getFlySpeed() { return flySpeed; }

    public void setFlySpeed(float speed) { flySpeed = speed; }

    public GameMode getGameMode() { return gameMode; }

    public void setGameMode(GameMode mode) { gameMode = mode; }

    public int getPing() { return 0; }

    public Component displayName() { return displayName == null ? Component.text(name) : displayName; }

    public void displayName(Component name) { displayName = name; }

    public Component playerListName() { return listName == null ? Component.text(name) : listName; }

    /** Null resets it to the name. */
    public void playerListName(Component name) { listName = name; }

    public PlayerInventory getInventory() { return inventory; }

    public Inventory getEnderChest() { return enderChest; }

    /** What the player has open, or null. */
    public Object getOpenInventory() { return openInventory; }

    public void openInventory(Inventory inv) { openInventory = inv; }

    public void openWorkbench(Location at, boolean force) { openInventory = "workbench"; }

    public void openAnvil(Location at, boolean force) { openInventory = "anvil"; }

    public void openGrindstone(Location at, boolean force) { openInventory = "grindstone"; }

    /**
     * The plugin is ignored here, so one showPlayer undoes any hide; Bukkit keeps the player
     * hidden until every hiding plugin shows them.
     */
    public void hidePlayer(Plugin plugin, Player other) { hidden.add(other.getUniqueId()); }

    public void showPlayer(Plugin plugin, Player other) { hidden.remove(other.getUniqueId()); }

    public boolean canSee(Player other) { return !hidden.contains(other.getUniqueId()); }

    @Override
    public String toString() { return name; }
}
