// Stand-in for Bukkit's ItemStack: type, amount, damage and enchantments (unsafe levels allowed), and Paper's byte serialisation.
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

public final class ItemStack implements Cloneable {

    private static final int MAGIC = 0x42415349;

    private Material type;
    private int amount;
    private int damage;
    private Map<Enchantment, Integer> enchantments = new LinkedHashMap<>();

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }

    public int getAmount() { return amount; }

    public void setAmount(int amount) { this.amount = amount; }

    public int getMaxStackSize() { return type.getMaxStackSize(); }

    /** A copy; Damageable for items with durability, null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        // Items without durability get a bare meta here, with none of Bukkit's display name, lore
        // or other fields.
        if (type.getMaxDurability() <= 0) return new ItemMeta() { };
        int[] value = {damage};
        return new Damageable() {
            public boolean hasDamage() { return value[0] > 0; }
            public int getDamage() { return value[0]; }
            public void setDamage(int d) { value[0] = d; }
        };
    }

    public boolean setItemMeta(ItemMeta meta) {
        // Only damage is taken from the meta here and the result is always true; Bukkit returns
        // false for meta that does not fit the item.
        if (meta instanceof Damageable d) damage = d.getDamage();
        return true;
    }

    public void addUnsafeEnchantment(Enchantment enchantment, int level) { enchantments.put(enchantment, level); }

    public int removeEnchantment(Enchantment enchantment) {
        Integer old = enchantments.remove(enchantment);
        return old == null ? 0 : old;
    }

    public Map<Enchantment, Integer> getEnchantments() { return Map.copyOf(enchantments); }

    public int getEnchantmentLevel(Enchantment enchantment) { return enchantments.getOrDefault(enchantment, 0); }

    /** Same item apart from the amount. */
    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type && other.damage == damage && other.enchantments.equals(enchantments);
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.damage = damage;
        copy.enchantments = new LinkedHashMap<>(enchantments);
        return copy;
    }

    @Override
    public String toString() {
        String text = type + " x" + amount + (damage > 0 ? " damage " + damage : "");
        return enchantments.isEmpty() ? text : text + enchantments.entrySet().stream()
                .map(e -> e.getKey().getKey().getKey() + " " + e.getValue()).collect(Collectors.joining(", ", " {", "}"));
    }

    public static byte[] serializeItemsAsBytes(ItemStack[] items) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // The layout is this stub's own, not Paper's, so Paper cannot read these bytes and
            // this stub cannot read Paper's.
            out.writeInt(MAGIC);
            out.writeInt(items.length);
            for (ItemStack item : items) {
                boolean present = item != null && !item.type.isAir();
                out.writeBoolean(present);
                if (!present) continue;
                out.writeUTF(item.type.name());
                out.writeInt(item.amount);
                out.writeInt(item.damage);
                out.writeInt(item.enchantments.size());
                for (Map.Entry<Enchantment, Integer> e : item.enchantments.entrySet()) {
                    out.writeUTF(e.getKey().getKey().toString());
                    out.writeInt(e.getValue());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    /** Empty slots come back as null; malformed bytes throw. */
    public static ItemStack[] deserializeItemsFromBytes(byte[] data) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            if (in.readInt() != MAGIC) throw new IllegalArgumentException("Not serialized items");
            ItemStack[] items = new ItemStack[in.readInt()];
            for (int i = 0; i < items.length; i++) {
                if (!in.readBoolean()) continue;
                ItemStack item = new ItemStack(Material.valueOf(in.readUTF()), in.readInt());
                item.damage = in.readInt();
                for (int n = in.readInt(); n > 0; n--) {
                    Enchantment enchantment = Registry.ENCHANTMENT.get(NamespacedKey.fromString(in.readUTF()));
                    item.enchantments.put(enchantment, in.readInt());
                }
                items[i] = item;
            }
            return items;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
