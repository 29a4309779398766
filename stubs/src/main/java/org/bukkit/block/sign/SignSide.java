// Stand-in for Bukkit's SignSide: four lines of one side of a sign.
package org.bukkit.block.sign;

import java.util.List;

import net.kyori.adventure.text.Component;

public final class SignSide {

    private final Component[] lines;

    public SignSide(Component[] lines) {
        this.lines = lines;
    }

    public Component line(int index) { return lines[index]; }

    public void line(int index, Component line) { lines[index] = line; }

    public List<Component> lines() { return List.of(lines); }
}
