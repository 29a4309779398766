// Stand-in for Bukkit's ItemMeta: a copy of an item's extra data, written back with ItemStack.setItemMeta.
package org.bukkit.inventory.meta;

public interface ItemMeta {
}
