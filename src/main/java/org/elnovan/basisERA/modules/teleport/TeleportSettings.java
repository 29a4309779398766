/*
 * Computes a player's home limit, warmup and cooldown from the plugin config's teleport section,
 * rereading the config on every call. Values are layered: built-in defaults (1 home, 3 s warmup, 5
 * s cooldown), then the section's own warmup-seconds and cooldown-seconds, then the "default"
 * group, then the one permitted group with the highest home-limit. Bypass permissions zero the
 * warmup or cooldown last, and negatives are clamped to zero.
 */
package org.elnovan.basisERA.modules.teleport;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.elnovan.basisERA.BasisERA;

/** Resolves the effective teleport limits for a player from their group. */
public final class TeleportSettings {

    private final BasisERA plugin;

    public TeleportSettings(BasisERA plugin) {
        this.plugin = plugin;
    }

    /** Resolved limits: highest-limit matching group wins. */
    public record Effective(int homeLimit, int warmupSeconds, int cooldownSeconds) {
    }

    public Effective resolve(Player player) {
        ConfigurationSection teleport = plugin.getConfig().getConfigurationSection("teleport");
        ConfigurationSection groups = teleport == null ? null : teleport.getConfigurationSection("groups");

        int homeLimit = 1;
        int warmup = teleport == null ? 3 : teleport.getInt("warmup-seconds", 3);
        int cooldown = teleport == null ? 5 : teleport.getInt("cooldown-seconds", 5);

        if (groups != null) {
            ConfigurationSection def = groups.getConfigurationSection("default");
            if (def != null) {
                homeLimit = def.getInt("home-limit", homeLimit);
                warmup = def.getInt("warmup-seconds", warmup);
                cooldown = def.getInt("cooldown-seconds", cooldown);
            }
            // Highest matching group wins (by home-limit).
            ConfigurationSection best = null;
            // The first permitted group is always taken because best is null, and later ones
            // replace it only with a strictly greater limit, so ties keep the earlier key.
            // Example: default home-limit 2, permitted groups vip 5 and mod 3 gives vip and a
            // limit of 5.
            int bestLimit = homeLimit;
            for (String name : groups.getKeys(false)) {
                if (name.equals("default") || !player.hasPermission("basisera.group." + name)) {
                    continue;
                }
                ConfigurationSection g = groups.getConfigurationSection(name);
                if (g == null) {
                    continue;
                }
                // A group without home-limit counts as the default group's limit.
                int limit = g.getInt("home-limit", homeLimit);
                if (best == null || limit > bestLimit) {
                    best = g;
                    bestLimit = limit;
                }
            }
            if (best != null) {
                // Any key the winning group omits keeps the value from the default group or the
                // teleport section.
                homeLimit = best.getInt("home-limit", homeLimit);
                warmup = best.getInt("warmup-seconds", warmup);
                cooldown = best.getInt("cooldown-seconds", cooldown);
            }
        }

        // Checked after group resolution, so the bypass overrides every group setting.
        if (player.hasPermission("basisera.teleport.bypass.warmup")) {
            warmup = 0;
        }
        if (player.hasPermission("basisera.teleport.bypass.cooldown")) {
            cooldown = 0;
        }
        return new Effective(homeLimit, Math.max(0, warmup), Math.max(0, cooldown));
    }
}
