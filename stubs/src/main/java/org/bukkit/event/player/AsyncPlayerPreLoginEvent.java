// Stand-in for Bukkit's AsyncPlayerPreLoginEvent: fired off the server thread before a login; may refuse it.
package org.bukkit.event.player;

import java.net.InetAddress;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.event.Event;

public final class AsyncPlayerPreLoginEvent extends Event {

    public enum Result { ALLOWED, KICK_FULL, KICK_BANNED, KICK_WHITELIST, KICK_OTHER }

    private final String name;
    private final InetAddress address;
    private final UUID uniqueId;
    private Result result = Result.ALLOWED;
    private Component kickMessage = Component.empty();

    public AsyncPlayerPreLoginEvent(String name, InetAddress address, UUID uniqueId) {
        this.name = name;
        this.address = address;
        this.uniqueId = uniqueId;
    }

    public String getName() { return name; }

    public InetAddress getAddress() { return address; }

    public UUID getUniqueId() { return uniqueId; }

    public Result getLoginResult() { return result; }

    public Component kickMessage() { return kickMessage; }

    /**
     * Here a refusal cannot be undone; Bukkit also offers allow() and setLoginResult.
     */
    public void disallow(Result result, Component message) {
        this.result = result;
        this.kickMessage = message;
    }
}
