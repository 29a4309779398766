package org.elnovan.basisERA.core.hook;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * The only compile-time touchpoint with PlaceholderAPI.
 * Callers must check {@link #available()} first.
 */
public final class PapiSupport {

    private PapiSupport() {}

    public static boolean available() {
        // Checks only that a plugin by that name is loaded. Calling apply without it fails when
        // PlaceholderAPI classes cannot be loaded.
        return Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null;
    }

    public static String apply(Player player, String text) {
        return PlaceholderAPI.setPlaceholders(player, text);
    }
}
