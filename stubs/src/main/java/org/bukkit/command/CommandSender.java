// Stand-in for Bukkit's CommandSender: the members BasisERA and the stand-in server call.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {

    String getName();

    boolean hasPermission(String permission);

    void sendMessage(Component message);
}
