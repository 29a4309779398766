// Stand-in for Bukkit's Plugin: the members BasisERA and the stand-in server call.
package org.bukkit.plugin;

public interface Plugin {

    String getName();
}
