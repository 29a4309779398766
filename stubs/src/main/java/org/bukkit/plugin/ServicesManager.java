// Stand-in for Bukkit's ServicesManager: service providers by class, the highest priority wins.
package org.bukkit.plugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ServicesManager {

    private record Registration(Object provider, ServicePriority priority) {
    }

    private final Map<Class<?>, Registration> services = new ConcurrentHashMap<>();

    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // Keeps only the winning provider, unlike Bukkit, which keeps every registration.
        services.merge(service, new Registration(provider, priority),
                (old, now) -> now.priority.compareTo(old.priority) >= 0 ? now : old);
    }

    public <T> T load(Class<T> service) {
        Registration registration = services.get(service);
        return registration == null ? null : service.cast(registration.provider);
    }
}
