// Stand-in for Bukkit's Inventory: slots holding live item stacks (a stack taken out and changed changes the slot).
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;

public class Inventory {

    private final String label;
    protected final ItemStack[] slots;

    public Inventory(String label, int size) {
        this.label = label;
        this.slots = new ItemStack[size];
    }

    public int getSize() { return slots.length; }

    public ItemStack getItem(int slot) { return slots[slot]; }

    /** Null or air empties the slot. */
    public void setItem(int slot, ItemStack item) { slots[slot] = item == null || item.getType().isAir() ? null : item; }

    public ItemStack[] getContents() { return slots.clone(); }

    public void clear() { Arrays.fill(slots, null); }

    /** How many slots addItem fills (player inventories: the 36 storage slots). */
    protected int storageSize() { return slots.length; }

    /** Tops up similar stacks, then fills empty slots; returns what did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i].clone();
            int max = item.getMaxStackSize();
            for (int s = 0; s < storageSize() && item.getAmount() > 0; s++) {
                if (slots[s] != null && slots[s].isSimilar(item) && slots[s].getAmount() < max) {
                    int moved = Math.min(item.getAmount(), max - slots[s].getAmount());
                    slots[s].setAmount(slots[s].getAmount() + moved);
                    item.setAmount(item.getAmount() - moved);
                }
            }
            for (int s = 0; s < storageSize() && item.getAmount() > 0; s++) {
                if (slots[s] == null) {
                    ItemStack part = item.clone();
                    part.setAmount(Math.min(item.getAmount(), max));
                    slots[s] = part;
                    item.setAmount(item.getAmount() - part.getAmount());
                }
            }
            if (item.getAmount() > 0) left.put(i, item);
        }
        return left;
    }

    @Override
    public String toString() { return label; }
}
