/*
 * Drives the enchant command through scripted server input and checks the enchantment level on the
 * held item. It covers levels above the vanilla cap, removal at level zero, refused names and
 * empty hands, and the configured level ceiling.
 */
package org.elnovan.basisERA.modules.enchant;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.bukkit.enchantments.Enchantment;
import org.elnovan.basisERA.ServerTest;
import org.junit.jupiter.api.Test;

class EnchantTest extends ServerTest {

    /**
     * Reads the sharpness level of Alice's main-hand item, which is 0 once the enchantment is
     * gone.
     */
    private int sharpness() {
        return player("Alice").getInventory().getItemInMainHand().getEnchantmentLevel(Enchantment.SHARPNESS);
    }

    @Test
    void enchantGoesBeyondVanillaCapsRemovesAtZeroAndRefusesBadInput() {
        run("join Alice", "join Bob", "op Alice", "op Bob", "give Alice diamond_sword", "Alice /enchant SHARPNESS 10");
        await("Alice", "Applied sharpness 10 to the item.");
        assertEquals(10, sharpness());
        // The quoted namespaced key is accepted, and level 0 removes the enchantment rather than
        // storing it.
        run("Alice /enchant \"minecraft:sharpness\" 0");
        await("Alice", "Removed sharpness from the item.");
        assertEquals(0, sharpness());
        run("Alice /enchant sharp 1", "Bob /enchant sharpness 1");
        await("Alice", "Unknown enchantment: sharp");
        await("Bob", "You are not holding an item.");
        // With the ceiling set to 0 at runtime and no restart, level 2 is refused naming 1 as the
        // highest, and level 1 still applies.
        plugin().getConfig().set("enchant.max-level", 0);
        run("Alice /enchant sharpness 2", "Alice /enchant sharpness 1");
        await("Alice", "The highest level allowed is 1.");
        await("Alice", "Applied sharpness 1");
    }
}
