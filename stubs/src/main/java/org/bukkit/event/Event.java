// Stand-in for Bukkit's Event: the base of every event the plugin manager dispatches.
package org.bukkit.event;

public abstract class Event {
}
