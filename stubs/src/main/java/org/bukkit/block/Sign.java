// Stand-in for Bukkit's Sign: its two sides' lines, kept by the world.
package org.bukkit.block;

import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;

public final class Sign extends BlockState {

    Sign(Block block) {
        super(block);
    }

    public SignSide getSide(Side side) {
        Block b = getBlock();
        return new SignSide(b.getWorld().signLines(b.getX(), b.getY(), b.getZ())[side.ordinal()]);
    }
}
