package org.elnovan.basisERA.core.scheduler;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * Runs work on an entity's own scheduler, which is where its state may be changed. A task for an
 * entity that is gone by then (retired) is dropped.
 */
public final class Schedulers {

    private Schedulers() {
    }

    /** Runs the task on the entity's scheduler at its next tick. */
    public static void onEntity(Plugin plugin, Entity entity, Runnable task) {
        entity.getScheduler().run(plugin, scheduled -> task.run(), null);
    }

    /** Runs the task on the entity's scheduler after delayTicks (20 per second); the task can be cancelled. */
    public static ScheduledTask onEntityLater(Plugin plugin, Entity entity, Runnable task, long delayTicks) {
        return entity.getScheduler().runDelayed(plugin, scheduled -> task.run(), null, delayTicks);
    }
}
