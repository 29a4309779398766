// Stand-in for Bukkit's BlockPlaceEvent: fired with the block already placed; cancelling reverts it.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public final class BlockPlaceEvent extends BlockEvent {

    public BlockPlaceEvent(Block placed, Player player) {
        super(placed, player);
    }

    public Block getBlockPlaced() { return getBlock(); }
}
