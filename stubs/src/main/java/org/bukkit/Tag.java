// Stand-in for Bukkit's Tag: the sign tags, by material name.
package org.bukkit;

public interface Tag<T> {

    Tag<Material> ALL_SIGNS = m -> m.name().endsWith("_SIGN") && !m.name().contains("HANGING");
    Tag<Material> ALL_HANGING_SIGNS = m -> m.name().endsWith("HANGING_SIGN");

    boolean isTagged(T item);
}
