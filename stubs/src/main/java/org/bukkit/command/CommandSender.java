// Stand-in for Bukkit's CommandSender: the members BasisERA and the stand-in server call.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

public interface CommandSender extends Audience {

    String getName();

    boolean hasPermission(String permission);

    @Override
    void sendMessage(Component message);
}
