// Stand-in for Bukkit's PlayerInventory: 36 storage slots (slot 0 is the hand), armour 36-39 (39 helmet), off hand 40.
package org.bukkit.inventory;

import org.bukkit.Material;

public final class PlayerInventory extends Inventory {

    public PlayerInventory(String label) {
        super(label, 41);
    }

    @Override
    protected int storageSize() { return 36; }

    /** The live stack in the hand, or a new air stack when the hand is empty. */
    public ItemStack getItemInMainHand() { return slots[0] == null ? new ItemStack(Material.AIR) : slots[0]; }

    public void setItemInMainHand(ItemStack item) { setItem(0, item); }

    public ItemStack getHelmet() { return slots[39]; }

    public void setHelmet(ItemStack item) { setItem(39, item); }
}
