// Stand-in for Bukkit's EntityDamageEvent: damage about to be dealt.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public final class EntityDamageEvent extends Event implements Cancellable {

    private final Entity entity;
    private double damage;
    private boolean cancelled;

    /**
     * No damage cause is kept, unlike Bukkit, whose event has getCause.
     */
    public EntityDamageEvent(Entity entity, double damage) {
        this.entity = entity;
        this.damage = damage;
    }

    public Entity getEntity() { return entity; }

    public double getDamage() { return damage; }

    public void setDamage(double damage) { this.damage = damage; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
