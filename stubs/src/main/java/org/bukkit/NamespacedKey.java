// Stand-in for Bukkit's NamespacedKey: namespace:key, lower-case.
package org.bukkit;

public record NamespacedKey(String namespace, String key) {

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey("minecraft", key);
    }

    /** "key" or "namespace:key"; null when either part has characters a key may not have. */
    public static NamespacedKey fromString(String text) {
        String[] parts = text.split(":", -1);
        if (parts.length > 2) return null;
        NamespacedKey key = parts.length == 1 ? minecraft(parts[0]) : new NamespacedKey(parts[0].isEmpty() ? "minecraft" : parts[0], parts[1]);
        return key.namespace.matches("[a-z0-9._-]+") && key.key.matches("[a-z0-9._/-]+") ? key : null;
    }

    public String getNamespace() { return namespace; }

    public String getKey() { return key; }

    @Override
    public String toString() { return namespace + ":" + key; }
}
