package org.elnovan.basisERA.modules.chat;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.elnovan.basisERA.BasisERA;
import org.elnovan.basisERA.core.hook.PapiSupport;
import org.elnovan.basisERA.core.i18n.Messages;
import org.elnovan.basisERA.core.module.BasisModule;
import org.elnovan.basisERA.core.util.Colors;

/**
 * Chat formatting and a simple word filter.
 */
public final class ChatModule extends BasisModule implements Listener {

    private static final MiniMessage MINI = MiniMessage.miniMessage();
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private final Messages messages;

    private String defaultFormat;
    private boolean papi;
    private boolean filterEnabled;
    private List<String> filterWords = List.of();

    public ChatModule(BasisERA plugin) {
        super(plugin);
        this.messages = plugin.messages();
    }

    @Override
    public String id() {
        return "chat";
    }

    @Override
    public void onEnable() {
        readConfig();
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    @Override
    public void onReload() {
        readConfig();
    }

    /** Cache the formatting options so reloads take effect without re-registering listeners. */
    private void readConfig() {
        // Fallback template when chat.format is unset; it uses the name and message tags that
        // onChat resolves.
        this.defaultFormat = plugin.getConfig().getString("chat.format", "<gray><name></gray> <dark_gray>»</dark_gray> <white><message></white>");
        // PlaceholderAPI availability is only checked here, so it is picked up or dropped only on
        // enable or reload.
        this.papi = PapiSupport.available();
        this.filterEnabled = plugin.getConfig().getBoolean("chat.filter.enabled", false);
        // Words are lowercased once here so the filter can compare them against a lowercased
        // message; Locale.ROOT keeps casing the same whatever the server locale is.
        this.filterWords = plugin.getConfig().getStringList("chat.filter.words")
                .stream().map(w -> w.toLowerCase(Locale.ROOT)).toList();
    }

    // ---------------------------------------------------------------- filter

    /** Cancel messages containing banned words. Runs first so renderer never sees filtered text. */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onFilter(AsyncChatEvent event) {
        // A disabled filter or an empty word list skips serialization entirely.
        if (!filterEnabled || filterWords.isEmpty()) return;
        Player player = event.getPlayer();
        if (player.hasPermission("basisera.chat.filter.bypass")) return;

        // The text is checked as the renderer will show it, so a tag inside a banned word is applied
        // first. Flattening to plain text means a banned word split across styled components is
        // still seen as one string.
        String raw = PLAIN.serialize(renderMessage(player, event.message())).toLowerCase(Locale.ROOT);
        for (String word : filterWords) {
            // This is a plain substring match, so a listed word also matches inside a longer word.
            if (raw.contains(word)) {
                event.setCancelled(true);
                messages.send(player, "chat.filtered");
                return;
            }
        }
    }

    // ---------------------------------------------------------------- format

    /**
     * Render the chat format. The renderer gives us a prebuilt display name and the
     * message; we substitute {@code <name>}, {@code <displayname>} and {@code <message>}
     * tags into the configured MiniMessage template.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        // The format is chosen once per message, before the renderer is set. The renderer below
        // runs once per viewer.
        String format = formatFor(player);

        event.renderer((source, sourceDisplayName, message, viewer) -> {
            // PlaceholderAPI is applied inside the renderer, so it runs once per viewer.
            // Placeholders resolve against the sender, never the viewer.
            String template = papi ? PapiSupport.apply(player, format) : format;
            Component messageComponent = renderMessage(player, message);
            // The name is inserted unparsed, so tags inside a player name show up literally. The
            // display name and message go in as finished components.
            return MINI.deserialize(template,
                    TagResolver.builder()
                            .resolver(Placeholder.unparsed("name", player.getName()))
                            .resolver(Placeholder.component("displayname", sourceDisplayName))
                            .resolver(Placeholder.component("message", messageComponent))
                            .build());
        });
    }

    /** Players with the colour permission may colour their messages; everyone else gets plain text. */
    private Component renderMessage(Player player, Component original) {
        // Serializing to plain text drops whatever styling the client sent. Only Colors.parse can
        // add styling back.
        String raw = PLAIN.serialize(original);
        if (player.hasPermission("basisera.chat.color")) {
            return Colors.parse(raw);
        }
        return Component.text(raw);
    }

    /** Walk the configured group overrides; the last matching permission wins, default otherwise. */
    private String formatFor(Player player) {
        // Group formats are read from the live config on every message rather than cached in
        // readConfig.
        var section = plugin.getConfig().getConfigurationSection("chat.groups");
        if (section != null) {
            String best = null;
            for (String group : section.getKeys(false)) {
                if (player.hasPermission("basisera.chat.group." + group)) {
                    String fmt = section.getString(group + ".format");
                    // A later matching group overwrites an earlier one, in section key order. A
                    // group without a format is skipped even when the permission is held.
                    if (fmt != null) best = fmt;
                }
            }
            if (best != null) return best;
        }
        return defaultFormat;
    }
}
