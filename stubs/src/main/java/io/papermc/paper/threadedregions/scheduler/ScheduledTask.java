// Stand-in for Paper's ScheduledTask: a task on the stand-in server's tick loop; once cancelled it never runs again.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

public final class ScheduledTask {

    final Plugin plugin;
    final Consumer<ScheduledTask> action;
    final Entity owner;
    final Runnable retired;
    final long period;
    long nextTick;
    private volatile boolean cancelled;

    ScheduledTask(Plugin plugin, Consumer<ScheduledTask> action, Entity owner, Runnable retired, long nextTick, long period) {
        this.plugin = plugin;
        this.action = action;
        this.owner = owner;
        this.retired = retired;
        this.nextTick = nextTick;
        this.period = period;
    }

    public Plugin getOwningPlugin() { return plugin; }

    public void cancel() { cancelled = true; }

    public boolean isCancelled() { return cancelled; }
}
