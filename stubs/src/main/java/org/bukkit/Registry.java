// Stand-in for Bukkit's Registry: only the enchantment registry, looked up by key.
package org.bukkit;

import java.util.Arrays;
import java.util.Iterator;

import org.bukkit.enchantments.Enchantment;

public interface Registry<T> extends Iterable<T> {

    /**
     * This is the only registry here; Bukkit's Registry declares many more.
     */
    Registry<Enchantment> ENCHANTMENT = new Registry<>() {
        @Override
        public Enchantment get(NamespacedKey key) {
            return Arrays.stream(Enchantment.values()).filter(e -> e.getKey().equals(key)).findFirst().orElse(null);
        }

        @Override
        public Iterator<Enchantment> iterator() {
            return Arrays.asList(Enchantment.values()).iterator();
        }
    };

    T get(NamespacedKey key);
}
