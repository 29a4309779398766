// Stand-in for Bukkit's SignChangeEvent: the lines a player wrote, before they are put on the sign.
package org.bukkit.event.block;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public final class SignChangeEvent extends BlockEvent {

    private final Component[] lines;

    public SignChangeEvent(Block block, Player player, Component[] lines) {
        super(block, player);
        this.lines = lines;
    }

    public Component line(int index) { return lines[index]; }

    public void line(int index, Component line) { lines[index] = line; }

    public List<Component> lines() { return List.of(lines); }
}
