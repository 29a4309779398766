// Stand-in for Paper's PluginMeta: name and version from plugin.yml.
package io.papermc.paper.plugin.configuration;

public record PluginMeta(String name, String version) {

    public String getName() { return name; }

    public String getVersion() { return version; }
}
