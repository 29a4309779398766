// Stand-in for Bukkit's Enchantment: the vanilla enchantments with their keys and maximum levels.
package org.bukkit.enchantments;

import java.util.Locale;

import org.bukkit.NamespacedKey;

/**
 * Each constant's maximum level is fixed here and its key comes from the constant's name, unlike
 * Bukkit, whose Enchantment is not an enum.
 */
public enum Enchantment {
    PROTECTION(4), FIRE_PROTECTION(4), FEATHER_FALLING(4), BLAST_PROTECTION(4), PROJECTILE_PROTECTION(4),
    RESPIRATION(3), AQUA_AFFINITY(1), THORNS(3), DEPTH_STRIDER(3), FROST_WALKER(2), BINDING_CURSE(1),
    SOUL_SPEED(3), SWIFT_SNEAK(3), SHARPNESS(5), SMITE(5), BANE_OF_ARTHROPODS(5), KNOCKBACK(2),
    FIRE_ASPECT(2), LOOTING(3), SWEEPING_EDGE(3), EFFICIENCY(5), SILK_TOUCH(1), UNBREAKING(3),
    FORTUNE(3), POWER(5), PUNCH(2), FLAME(1), INFINITY(1), LUCK_OF_THE_SEA(3), LURE(3), LOYALTY(3),
    IMPALING(5), RIPTIDE(3), CHANNELING(1), MULTISHOT(1), QUICK_CHARGE(3), PIERCING(4), MENDING(1),
    VANISHING_CURSE(1), DENSITY(5), BREACH(4), WIND_BURST(3);

    private final int maxLevel;

    Enchantment(int maxLevel) {
        this.maxLevel = maxLevel;
    }

    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    public int getMaxLevel() {
        return maxLevel;
    }
}
