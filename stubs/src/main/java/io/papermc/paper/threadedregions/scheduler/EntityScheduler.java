// Stand-in for Paper's EntityScheduler: tasks that follow one entity and are retired when it is gone.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

public final class EntityScheduler {

    private final GlobalRegionScheduler ticks;
    private final Entity entity;

    public EntityScheduler(GlobalRegionScheduler ticks, Entity entity) {
        this.ticks = ticks;
        this.entity = entity;
    }

    /** Next tick; null when the entity is already gone. */
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        return runDelayed(plugin, task, retired, 1);
    }

    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
        return entity.isValid() ? ticks.schedule(plugin, task, entity, retired, delayTicks, 0) : null;
    }
}
