// Stand-in for PlaceholderAPI's PlaceholderExpansion: identifier, request hook and register/unregister.
package me.clip.placeholderapi.expansion;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {

    /** Registered expansions by lower-cased identifier; PlaceholderAPI.setPlaceholders reads it. */
    public static final Map<String, PlaceholderExpansion> REGISTERED = new ConcurrentHashMap<>();

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    /** The value for %identifier_params%, or null to leave the placeholder as it is. */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** False when an expansion with the same identifier is already registered. */
    public boolean register() {
        return REGISTERED.putIfAbsent(getIdentifier().toLowerCase(), this) == null;
    }

    public void unregister() {
        REGISTERED.remove(getIdentifier().toLowerCase(), this);
    }
}
