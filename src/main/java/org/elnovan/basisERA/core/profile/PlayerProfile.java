package org.elnovan.basisERA.core.profile;

import java.util.UUID;

/**
 * A player's stored identity and visit times, in epoch milliseconds. Only lastSeen changes, when
 * the player quits.
 */
public final class PlayerProfile {

    private final UUID uuid;
    private final String name;
    private final long firstSeen;
    // Written at quit on the server thread and read by a database worker, hence volatile.
    private volatile long lastSeen;

    public PlayerProfile(UUID uuid, String name, long firstSeen, long lastSeen) {
        this.uuid = uuid;
        this.name = name;
        this.firstSeen = firstSeen;
        this.lastSeen = lastSeen;
    }

    public UUID uuid() {
        return uuid;
    }

    public String name() {
        return name;
    }

    public long firstSeen() {
        return firstSeen;
    }

    public long lastSeen() {
        return lastSeen;
    }

    public void lastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }
}
