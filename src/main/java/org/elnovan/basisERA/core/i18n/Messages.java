/*
 * Keeps one YAML catalogue per language code, read from the data folder's lang directory. Sending
 * resolves the sender's language, looks up the key through a fallback chain, deserializes it as
 * MiniMessage with the caller's resolvers and, for send and component, prepends a shared prefix.
 * load() fills the catalogue and the prefix, so it must run before any send. Calling it again
 * clears everything and rebuilds it, which is how reload works.
 */
package org.elnovan.basisERA.core.i18n;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.elnovan.basisERA.BasisERA;

/**
 * Multi-language message catalogue. Every user-facing string is a MiniMessage
 * template looked up by the player's locale language, then the configured
 * default language, then falls back to the key itself.
 */
public final class Messages {

    private static final MiniMessage MINI = MiniMessage.miniMessage();
    /**
     * These codes have bundled resources. Each is written to disk if missing and merged with its
     * bundled defaults on every load.
     */
    private static final String[] BUNDLED = {"en", "tr", "es", "de", "fr", "ru", "zh"};

    private final BasisERA plugin;
    private final Map<String, YamlConfiguration> languages = new HashMap<>();
    /**
     * Taken from config and lowercased, so "EN" and "en" match. It is replaced if no catalogue
     * exists for it.
     */
    private String defaultLanguage = "en";
    /**
     * Rendered once per load from the default language, so every player gets the same prefix
     * whatever their locale.
     */
    private Component prefix = Component.empty();

    public Messages(BasisERA plugin) {
        this.plugin = plugin;
    }

    public void load() {
        // Clearing first means a deleted language file drops out on reload instead of lingering.
        languages.clear();
        defaultLanguage = plugin.getConfig().getString("language", "en").toLowerCase();

        File dir = new File(plugin.getDataFolder(), "lang");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        for (String lang : BUNDLED) {
            File file = new File(dir, lang + ".yml");
            if (!file.exists()) {
                // Copies the bundled file only when none exists, so a file an admin has edited is
                // kept.
                plugin.saveResource("lang/" + lang + ".yml", false);
            }
            languages.put(lang, loadWithDefaults(file, "lang/" + lang + ".yml"));
        }
        // Extra languages: any additional *.yml dropped into the folder.
        File[] extra = dir.listFiles((d, name) -> name.endsWith(".yml"));
        if (extra != null) {
            for (File file : extra) {
                // Strips the 4-character ".yml" and lowercases the rest, so "PT.yml" becomes "pt".
                // Bundled codes are already present and are skipped, which keeps their merged
                // version. Extra files get no bundled defaults, so keys missing from them fall
                // through to the default language.
                String lang = file.getName().substring(0, file.getName().length() - 4).toLowerCase();
                if (!languages.containsKey(lang)) {
                    languages.put(lang, YamlConfiguration.loadConfiguration(file));
                }
            }
        }
        if (!languages.containsKey(defaultLanguage)) {
            plugin.getLogger().warning("Default language '" + defaultLanguage + "' not found; falling back to 'en'.");
            // Falls back to "en" if it is present, otherwise to whichever key the HashMap yields
            // first. If the map is empty, "en" is kept and every lookup returns the key itself.
            defaultLanguage = languages.containsKey("en") ? "en" : languages.keySet().stream().findFirst().orElse("en");
        }
        // A missing "prefix" key gives an empty template, so messages then have no visible prefix.
        prefix = MINI.deserialize(raw(defaultLanguage, "prefix", ""));
    }

    /**
     * The bundled file becomes the defaults, and copyDefaults adds only the keys the user file
     * lacks before saving. Existing user values survive, and keys added in an update get written
     * to disk. If the save fails, it is only logged and the merged config is still returned. A
     * missing resource returns the plain file as loaded.
     */
    private YamlConfiguration loadWithDefaults(File file, String resource) {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        try (InputStream in = plugin.getResource(resource)) {
            if (in != null) {
                YamlConfiguration bundled = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
                config.setDefaults(bundled);
                config.options().copyDefaults(true);
                try {
                    config.save(file);
                } catch (IOException e) {
                    plugin.getLogger().log(Level.WARNING, "Could not update language file " + file.getName(), e);
                }
            }
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Could not read bundled language " + resource, e);
        }
        return config;
    }

    /** Send a prefixed, localized message to a sender. */
    public void send(CommandSender sender, String key, TagResolver... placeholders) {
        sender.sendMessage(component(sender, key, placeholders));
    }

    /** Send without the global prefix. */
    public void sendRaw(CommandSender sender, String key, TagResolver... placeholders) {
        // Uses the same lookup as component but skips the prefix.
        String template = lookup(languageOf(sender), key);
        sender.sendMessage(MINI.deserialize(template, placeholders));
    }

    /** Build the prefixed component for a key in the sender's language. */
    public Component component(CommandSender sender, String key, TagResolver... placeholders) {
        String template = lookup(languageOf(sender), key);
        return prefix.append(MINI.deserialize(template, placeholders));
    }

    private String languageOf(CommandSender sender) {
        if (sender instanceof Player player) {
            // Only the language part of the locale is used, so a de_DE client maps to "de". A
            // language with no catalogue, and any sender that is not a player such as the console,
            // gets the default language.
            String lang = player.locale().getLanguage().toLowerCase();
            if (languages.containsKey(lang)) {
                return lang;
            }
        }
        return defaultLanguage;
    }

    private String lookup(String language, String key) {
        // The chain is the requested language, then the default language, then the key string
        // itself. For example, a "core.usage" missing everywhere is shown literally as
        // "core.usage".
        String value = raw(language, key, null);
        if (value != null) {
            return value;
        }
        value = raw(defaultLanguage, key, null);
        return value != null ? value : key;
    }

    private String raw(String language, String key, String fallback) {
        // An unknown language code yields the fallback rather than an exception.
        YamlConfiguration config = languages.get(language);
        if (config == null) {
            return fallback;
        }
        return config.getString(key, fallback);
    }

    /** Render a key against the default language (for places with no sender). */
    public Component render(String key, TagResolver... placeholders) {
        // Has no prefix and no per-player language, for places that have no sender.
        return MINI.deserialize(lookup(defaultLanguage, key), placeholders);
    }

    /** Render an arbitrary MiniMessage string. */
    public static Component mini(String template, TagResolver... placeholders) {
        return MINI.deserialize(template, placeholders);
    }
}
