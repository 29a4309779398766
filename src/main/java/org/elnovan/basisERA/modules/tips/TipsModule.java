/*
 * Broadcasts configured tips to the whole server from one fixed-rate task on the global region
 * scheduler. onReload loads the config fields and calls reschedule, which cancels the old task
 * before creating a new one, so a reload never leaves two tasks running. onEnable simply runs
 * onReload, and onDisable cancels the task.
 */
package org.elnovan.basisERA.modules.tips;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.elnovan.basisERA.BasisERA;
import org.elnovan.basisERA.core.module.BasisModule;
import org.elnovan.basisERA.core.util.Colors;

/**
 * Periodic messages broadcast on a repeating schedule, either sequentially or at
 * random. {@code tips.messages} is a list of MiniMessage strings prefixed with
 * {@code tips.prefix}. The task is recreated on reload.
 */
public final class TipsModule extends BasisModule {

    private List<String> tips = List.of();
    private String prefix = "";
    private boolean random = true;
    private long periodTicks = 6000L;
    /**
     * Not reset on reload, so sequential order continues where it left off; floorMod keeps the
     * index in range if the list shrinks or the counter wraps negative.
     */
    private final AtomicInteger cursor = new AtomicInteger();
    private ScheduledTask task;

    public TipsModule(BasisERA plugin) {
        super(plugin);
    }

    @Override
    public String id() {
        return "tips";
    }

    @Override
    public void onReload() {
        tips = plugin.getConfig().getStringList("tips.messages");
        prefix = plugin.getConfig().getString("tips.prefix", "");
        random = plugin.getConfig().getBoolean("tips.random", true);
        // Clamped to at least 5 seconds; 300 seconds becomes 6000 ticks at 20 ticks per second.
        int seconds = Math.max(5, plugin.getConfig().getInt("tips.interval-seconds", 300));
        periodTicks = seconds * 20L;
        reschedule();
    }

    @Override
    public void onEnable() {
        onReload();
    }

    @Override
    public void onDisable() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    private void reschedule() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        // With no tips no task is scheduled at all.
        if (tips.isEmpty()) {
            return;
        }
        // The initial delay equals the period, so the first tip appears one full interval after
        // scheduling.
        task = plugin.getServer().getGlobalRegionScheduler()
                .runAtFixedRate(plugin, scheduled -> broadcastNext(), periodTicks, periodTicks);
    }

    private void broadcastNext() {
        // When nobody is online the run is skipped and the sequential cursor does not advance.
        if (tips.isEmpty() || Bukkit.getOnlinePlayers().isEmpty()) {
            return;
        }
        int index = random
                ? ThreadLocalRandom.current().nextInt(tips.size())
                : Math.floorMod(cursor.getAndIncrement(), tips.size());
        // The prefix is joined before parsing so its MiniMessage tags can style the tip text.
        Component message = Colors.parse(prefix + tips.get(index));
        Bukkit.broadcast(message);
    }
}
