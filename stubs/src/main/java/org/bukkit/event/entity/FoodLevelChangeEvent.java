// Stand-in for Bukkit's FoodLevelChangeEvent: a food level about to change.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public final class FoodLevelChangeEvent extends Event implements Cancellable {

    private final Entity entity;
    private int foodLevel;
    private boolean cancelled;

    public FoodLevelChangeEvent(Entity entity, int foodLevel) {
        this.entity = entity;
        this.foodLevel = foodLevel;
    }

    public Entity getEntity() { return entity; }

    public int getFoodLevel() { return foodLevel; }

    /**
     * Stores any value, unlike Bukkit, which clamps the level to 0 to 20.
     */
    public void setFoodLevel(int level) { foodLevel = level; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
