/*
 * Exercises kits through scripted server input: saving a kit from the creator's inventory, per-kit
 * permissions, and cooldowns with their bypass. It also checks that items that do not fit are
 * dropped, that deleted kits are gone, and the duration text.
 */
package org.elnovan.basisERA.modules.kit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.elnovan.basisERA.ServerTest;
import org.junit.jupiter.api.Test;

class KitTest extends ServerTest {

    @Test
    void kitsNeedTheirPermissionKeepCooldownAndDropOverflow() {
        // Alice holds two stacks, 3 diamonds and 5 bread, and "Starter" is saved as "starter" with
        // a 3600 second cooldown.
        run("join Alice", "op Alice", "give Alice diamond 3", "give Alice bread 5", "Alice /createkit Starter 3600");
        await("Alice", "Kit starter saved with 2 stacks.");
        run("join Bob", "Bob /kit starter", "Bob /kits");
        await("Bob", "You may not use kit starter.");
        await("Bob", "There are no kits you can claim.");
        run("perm Bob basisera.kit.starter true", "Bob /kits");
        await("Bob", "Kits: starter");
        // 35 full stacks of dirt fill all but one of the 36 storage slots, leaving slot 35 free.
        for (int i = 0; i < 35; i++) {
            run("give Bob dirt 64");
        }
        run("Bob /kit starter", "Bob /kit starter");
        await("Bob", "You received kit starter.");
        await("Bob", "You can claim kit starter again in ");
        // The diamonds take the last free slot, and the bread becomes the only dropped item, all 5
        // of it.
        ItemStack last = player("Bob").getInventory().getItem(35);
        assertEquals(Material.DIAMOND, last.getType());
        ItemStack dropped = player("Bob").getWorld().getDroppedItems().get(0);
        assertEquals(Material.BREAD, dropped.getType());
        assertEquals(5, dropped.getAmount());
        assertEquals(1, player("Bob").getWorld().getDroppedItems().size());
        run("Alice /delkit starter");
        await("Alice", "Kit starter deleted.");
        run("Bob /kit starter");
        await("Bob", "There is no kit called starter.");
    }

    @Test
    void cooldownIsSkippedForZeroCooldownAndWithBypass() {
        // food has no cooldown and tools has 60 seconds; Alice, an op, claims each twice without
        // delay, while Bob with only the kit permission is told 1m 0s.
        run("join Alice", "op Alice", "give Alice bread", "Alice /createkit food", "Alice /createkit tools 60");
        await("Alice", "Kit tools saved");
        for (String kit : new String[] {"food", "food", "tools", "tools"}) {
            run("Alice /kit " + kit);
            await("Alice", "You received kit " + kit + ".");
        }
        run("join Bob", "perm Bob basisera.kit.tools true", "Bob /kit tools");
        await("Bob", "You received kit tools.");
        run("Bob /kit tools");
        await("Bob", "again in 1m 0s");
    }

    @Test
    void durationLeavesOutLeadingZeroUnitsOnly() {
        // 3725 seconds is 1 hour, 2 minutes and 5 seconds; 3600 keeps the trailing zero units, 65
        // drops the zero hours, and 0 prints as 0s.
        assertEquals("1h 2m 5s", KitModule.formatDuration(3725));
        assertEquals("1h 0m 0s", KitModule.formatDuration(3600));
        assertEquals("1m 5s", KitModule.formatDuration(65));
        assertEquals("0s", KitModule.formatDuration(0));
    }
}
