/*
 * Adds an /enchant command that sets or removes one enchantment on the player's main-hand item.
 * onEnable registers a Brigadier command node during Paper's COMMANDS lifecycle event. Its
 * executor reads the enchantment text and the level and passes them to apply, which resolves the
 * name through the enchantment registry, checks the held item and the configured maximum, then
 * changes the item and sends a message. Tab suggestions list registry key paths that start with
 * the typed prefix.
 */
package org.elnovan.basisERA.modules.enchant;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.Locale;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.elnovan.basisERA.BasisERA;
import org.elnovan.basisERA.core.i18n.Messages;
import org.elnovan.basisERA.core.module.BasisModule;

/**
 * Applies enchantments to the held item directly, past vanilla level caps, by adding them as
 * unsafe enchantments. Level 0 removes the enchantment; levels above the configured maximum
 * are rejected.
 */
public final class EnchantModule extends BasisModule {

    /** Upper bound of the level argument and default for the configured maximum. */
    private static final int HARD_MAX = 32767;

    /**
     * Taken from the plugin once; every reply goes through it.
     */
    private final Messages messages;

    public EnchantModule(BasisERA plugin) {
        super(plugin);
        this.messages = plugin.messages();
    }

    @Override
    public String id() {
        return "enchant";
    }

    @Override
    public void onEnable() {
        // The command node is built inside the handler, so it is built each time the handler runs
        // rather than once at enable.
        plugin.getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event ->
                event.registrar().register(enchantCommand(), "Enchant the held item beyond vanilla limits"));
    }

    private LiteralCommandNode<CommandSourceStack> enchantCommand() {
        // Senders without basisera.enchant are not given this command node.
        return Commands.literal("enchant")
                .requires(src -> src.getSender().hasPermission("basisera.enchant"))
                // A namespaced name holds a colon, which a word refuses, so it is typed in quotes.
                .then(Commands.argument("enchantment", StringArgumentType.string())
                        .suggests(enchantSuggestions())
                        .then(Commands.argument("level", IntegerArgumentType.integer(0, HARD_MAX))
                                .executes(ctx -> {
                                    // Console and other non-player senders get the players-only
                                    // message and a result of 0.
                                    Player player = requirePlayer(ctx.getSource().getSender());
                                    if (player == null) {
                                        return 0;
                                    }
                                    String name = StringArgumentType.getString(ctx, "enchantment");
                                    int level = IntegerArgumentType.getInteger(ctx, "level");
                                    // The command result is the value from apply: 1 on success and
                                    // 0 on any rejection.
                                    return apply(player, name, level);
                                })))
                .build();
    }

    private int apply(Player player, String name, int level) {
        Enchantment enchantment = resolve(name);
        if (enchantment == null) {
            messages.send(player, "enchant.unknown", Placeholder.unparsed("name", name));
            return 0;
        }

        ItemStack item = player.getInventory().getItemInMainHand();
        if (item.getType().isAir()) {
            messages.send(player, "enchant.no-item");
            return 0;
        }

        // The configured cap is raised to at least 1, so a setting of 0 or below still allows
        // level 1; with max-level 10, level 11 is rejected, while level 0 always passes through to
        // removal.
        int max = Math.max(1, plugin.getConfig().getInt("enchant.max-level", HARD_MAX));
        if (level > max) {
            messages.send(player, "enchant.too-high", Placeholder.unparsed("max", String.valueOf(max)));
            return 0;
        }

        // Messages show only the key's path, such as sharpness, without its namespace.
        String key = enchantment.getKey().getKey();
        if (level == 0) {
            // Level 0 removes the enchantment without checking that the item had it.
            item.removeEnchantment(enchantment);
            messages.send(player, "enchant.removed", Placeholder.unparsed("name", key));
        } else {
            // The unsafe variant skips the item-type and vanilla level checks, so any held item
            // can take any level up to the cap.
            item.addUnsafeEnchantment(enchantment, level);
            messages.send(player, "enchant.applied",
                    Placeholder.unparsed("name", key),
                    Placeholder.unparsed("level", String.valueOf(level)));
        }
        return 1;
    }

    private static Enchantment resolve(String raw) {
        // Lowercasing and trimming make Sharpness and minecraft:SHARPNESS resolve alike; a bare
        // name gets the minecraft namespace.
        String input = raw.toLowerCase(Locale.ROOT).trim();
        NamespacedKey key = input.contains(":") ? NamespacedKey.fromString(input) : NamespacedKey.minecraft(input);
        // fromString gives null for text it cannot parse as a key, and the registry gives null for
        // unknown keys; apply turns either case into the unknown message.
        if (key == null) {
            return null;
        }
        return Registry.ENCHANTMENT.get(key);
    }

    private SuggestionProvider<CommandSourceStack> enchantSuggestions() {
        return (ctx, builder) -> {
            // Matching uses only the key path, so suggestions never include a namespace.
            String remaining = builder.getRemainingLowerCase();
            for (Enchantment enchantment : Registry.ENCHANTMENT) {
                String name = enchantment.getKey().getKey();
                if (name.startsWith(remaining)) {
                    builder.suggest(name);
                }
            }
            return builder.buildFuture();
        };
    }

    /**
     * Returns null after sending the players-only message, and the caller stops on that null.
     */
    private Player requirePlayer(CommandSender sender) {
        if (sender instanceof Player player) {
            return player;
        }
        messages.send(sender, "generic.players-only");
        return null;
    }
}
