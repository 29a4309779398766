// Stand-in for Bukkit's Damageable meta: the damage of an item with durability.
package org.bukkit.inventory.meta;

public interface Damageable extends ItemMeta {

    boolean hasDamage();

    int getDamage();

    void setDamage(int damage);
}
