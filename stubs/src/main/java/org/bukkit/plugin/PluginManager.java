// Stand-in for Bukkit's PluginManager: loaded plugins and event dispatch to @EventHandler methods by priority.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginManager {

    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler spec) {
    }

    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    /** Stand-in server only: makes a plugin known by its name. */
    public void addPlugin(Plugin plugin) { plugins.put(plugin.getName().toLowerCase(), plugin); }

    public Plugin getPlugin(String name) { return plugins.get(name.toLowerCase()); }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned here, so a private @EventHandler is skipped, unlike
        // Bukkit; nor is the plugin required to be enabled, which Bukkit checks.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler spec = method.getAnnotation(EventHandler.class);
            if (spec != null && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                handlers.add(new Handler(plugin, listener, method, spec));
            }
        }
    }

    /** Runs the handlers from LOWEST to MONITOR, in registration order within a priority, on the calling thread. */
    public void callEvent(Event event) {
        // Unlike Bukkit, the calling thread is not checked against the event's async flag.
        for (EventPriority priority : EventPriority.values()) {
            for (Handler h : handlers) {
                if (h.spec.priority() != priority || !h.method.getParameterTypes()[0].isInstance(event)) continue;
                if (h.spec.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
                try {
                    h.method.invoke(h.listener, event);
                } catch (InvocationTargetException | IllegalAccessException e) {
                    Throwable cause = e instanceof InvocationTargetException ite ? ite.getCause() : e;
                    String text = "Could not pass event " + event.getClass().getSimpleName() + " to " + h.plugin.getName();
                    if (h.plugin instanceof JavaPlugin java) java.getLogger().log(Level.SEVERE, text, cause);
                    else cause.printStackTrace();
                }
            }
        }
    }
}
