// Stand-in for Paper's GlobalRegionScheduler; it also keeps the entity schedulers' tasks. Delays count in ticks (20 a second).
package io.papermc.paper.threadedregions.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

public final class GlobalRegionScheduler {

    private final List<ScheduledTask> tasks = new ArrayList<>();
    private long currentTick;

    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
        return schedule(plugin, task, null, null, 1, 0);
    }

    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        return schedule(plugin, task, null, null, delayTicks, 0);
    }

    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        return schedule(plugin, task, null, null, initialDelayTicks, periodTicks);
    }

    synchronized ScheduledTask schedule(Plugin plugin, Consumer<ScheduledTask> action, Entity owner, Runnable retired,
                                        long delay, long period) {
        ScheduledTask task = new ScheduledTask(plugin, action, owner, retired, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    /** Stand-in server only: one tick on the server thread; runs what is due, or the retired callback of a gone entity. */
    public void tick() {
        List<ScheduledTask> due;
        long now;
        synchronized (this) {
            now = ++currentTick;
            due = tasks.stream().filter(t -> t.nextTick <= now).toList();
            tasks.removeAll(due);
        }
        for (ScheduledTask task : due) {
            if (task.isCancelled()) continue;
            try {
                // The retired callback runs only when the task comes due; Paper runs it as soon as
                // the entity is removed.
                if (task.owner != null && !task.owner.isValid()) {
                    task.cancel();
                    if (task.retired != null) task.retired.run();
                    continue;
                }
                task.action.accept(task);
            } catch (Throwable t) {
                System.err.println("[" + task.plugin.getName() + "] A scheduled task failed:");
                t.printStackTrace();
            }
            if (task.period > 0 && !task.isCancelled()) {
                synchronized (this) {
                    task.nextTick = now + task.period;
                    tasks.add(task);
                }
            }
        }
    }
}
