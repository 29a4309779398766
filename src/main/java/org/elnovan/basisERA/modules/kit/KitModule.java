/*
 * Adds four commands that claim, list, create and delete item kits, with definitions and
 * per-player last-use times held in KitStorage. onEnable starts schema creation and registers the
 * commands on Paper's command lifecycle event, and each handler replies through Messages once its
 * storage future completes. Claiming checks the per-kit permission, loads the kit, then loads the
 * stored last use and decides the cooldown under a lock on the in-memory claim map, so a claim
 * counts before its time is written. Items are deserialized off the entity thread and handed out
 * through the player's entity scheduler, with overflow dropped at the player's feet.
 */
package org.elnovan.basisERA.modules.kit;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.elnovan.basisERA.BasisERA;
import org.elnovan.basisERA.core.command.Suggest;
import org.elnovan.basisERA.core.i18n.Messages;
import org.elnovan.basisERA.core.module.BasisModule;
import org.elnovan.basisERA.core.scheduler.Schedulers;

public final class KitModule extends BasisModule {

    private final Messages messages;
    private final KitStorage storage;
    /** Claim times let through, by player and kit, which count before their stored time is written. */
    private final Map<String, Long> claimed = new ConcurrentHashMap<>();

    public KitModule(BasisERA plugin) {
        super(plugin);
        this.messages = plugin.messages();
        // Storage is built here from the plugin's database, but its tables are only requested in
        // onEnable, so every query below depends on that step having run.
        this.storage = new KitStorage(plugin.database());
    }

    @Override
    public String id() {
        return "kit";
    }

    @Override
    public void onEnable() {
        // A schema failure is only logged and swallowed here; command registration below still
        // runs either way.
        storage.initSchema().exceptionally(ex -> {
            plugin.getLogger().severe("Failed to init kit schema: " + ex.getMessage());
            return null;
        });

        // Each call of this handler builds fresh command nodes from the factory methods below.
        plugin.getLifecycleManager().registerEventHandler(
                LifecycleEvents.COMMANDS,
                event -> {
                    Commands c = event.registrar();
                    c.register(kitCommand(), "Claim a kit");
                    c.register(kitsCommand(), "List kits you can claim");
                    c.register(createKitCommand(), "Save your inventory as a kit");
                    c.register(delKitCommand(), "Delete a kit");
                });
    }

    private LiteralCommandNode<CommandSourceStack> kitCommand() {
        return Commands.literal("kit")
                .requires(src -> src.getSender().hasPermission("basisera.kit.use"))
                .then(Commands.argument("name", StringArgumentType.word())
                        .suggests(kitNames())
                        .executes(ctx -> {
                            // Console senders get the players-only message and a 0 result; the
                            // name is lowercased to match how createkit stores it.
                            Player player = requirePlayer(ctx.getSource().getSender());
                            if (player == null) return 0;
                            claimKit(player, StringArgumentType.getString(ctx, "name").toLowerCase());
                            return Command.SINGLE_SUCCESS;
                        }))
                .build();
    }

    private void claimKit(Player player, String name) {
        // Each kit needs its own permission node: basisera.kit.<name>.
        if (!player.hasPermission("basisera.kit." + name)) {
            messages.send(player, "kit.no-access", Placeholder.unparsed("name", name));
            return;
        }

        storage.getKit(name).thenAccept(kit -> {
            if (kit == null) {
                messages.send(player, "kit.unknown", Placeholder.unparsed("name", name));
                return;
            }
            // Bypass is read once here and skips only the cooldown test; the claim time is still
            // held and written for that player.
            boolean bypass = player.hasPermission("basisera.kit.cooldown.bypass");

            storage.lastUsed(player.getUniqueId(), name).thenAccept(stored -> {
                long now = System.currentTimeMillis();
                // One key per player and lowercased kit name, shared by the held map and the
                // remove after a failed deserialize.
                String key = player.getUniqueId() + ":" + name;
                // Checking and taking the claim is one step, so of two quick claims whose reads
                // both came before either write, the second sees the first.
                synchronized (claimed) {
                    Long held = claimed.get(key);
                    // Whichever of held and stored is later wins: stored 1000 with held 5000 gives
                    // 5000, and a null held falls back to stored, which is itself null on a first
                    // claim.
                    Long last = held != null && (stored == null || held > stored) ? held : stored;
                    // No cooldown applies when bypassed, when the player never claimed this kit,
                    // or when the kit's cooldown is 0.
                    if (!bypass && last != null && kit.cooldownSeconds() > 0) {
                        // Multiplying by 1000L keeps the product in long; last 10000 with a
                        // 60-second cooldown gives readyAt 70000.
                        long readyAt = last + kit.cooldownSeconds() * 1000L;
                        if (readyAt > now) {
                            messages.send(player, "kit.cooldown",
                                    Placeholder.unparsed("name", name),
                                    Placeholder.unparsed("time", formatDuration((readyAt - now + 999) / 1000)));
                            return;
                        }
                    }
                    // Taking the claim inside the lock means a racing second claim for a kit with
                    // a cooldown finds this time as held and is refused.
                    claimed.put(key, now);
                }

                ItemStack[] items;
                try {
                    items = ItemStack.deserializeItemsFromBytes(kit.items());
                } catch (Throwable t) {
                    plugin.getLogger().warning("Corrupt kit '" + name + "': " + t.getMessage());
                    // The two-argument remove drops the entry only if it still holds this claim's
                    // time, so a newer claim under the same key stays; returning before markUsed
                    // leaves no stored use, so no cooldown starts for a kit that was never given.
                    claimed.remove(key, now);
                    messages.send(player, "kit.corrupt", Placeholder.unparsed("name", name));
                    return;
                }

                // Inventory mutation must run on the player's region thread.
                Schedulers.onEntity(plugin, player, () -> {
                    giveItems(player, items);
                    messages.send(player, "kit.claimed", Placeholder.unparsed("name", name));
                });
                // This records the time taken before the cooldown check, which claimed holds until
                // the write lands. It is written without waiting for the entity task that hands
                // out the items.
                storage.markUsed(player.getUniqueId(), name, now);
            });
        });
    }

    private void giveItems(Player player, ItemStack[] items) {
        // Skip null/AIR slots; anything that doesn't fit is dropped at the player's feet.
        List<ItemStack> toGive = new ArrayList<>();
        for (ItemStack item : items) {
            if (item != null && !item.getType().isAir()) toGive.add(item);
        }
        // addItem returns the stacks it could not place, keyed by their index in the passed array;
        // only those leftovers are dropped.
        Map<Integer, ItemStack> overflow = player.getInventory().addItem(toGive.toArray(new ItemStack[0]));
        for (ItemStack leftover : overflow.values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), leftover);
        }
    }

    private LiteralCommandNode<CommandSourceStack> kitsCommand() {
        return Commands.literal("kits")
                .requires(src -> src.getSender().hasPermission("basisera.kit.use"))
                .executes(ctx -> {
                    CommandSender sender = ctx.getSource().getSender();
                    storage.kitNames().thenAccept(names -> {
                        List<String> allowed = new ArrayList<>();
                        for (String name : names) {
                            // Names are filtered by each kit's own permission node, the same node
                            // claimKit checks, so only kits that pass that check are listed.
                            if (sender.hasPermission("basisera.kit." + name)) allowed.add(name);
                        }
                        if (allowed.isEmpty()) {
                            messages.send(sender, "kit.list-empty");
                        } else {
                            messages.send(sender, "kit.list", Placeholder.unparsed("kits", String.join(", ", allowed)));
                        }
                    });
                    // Success is returned at once; the reply arrives later, when the name query
                    // completes.
                    return Command.SINGLE_SUCCESS;
                })
                .build();
    }

    /**
     * Without the cooldown argument the kit gets 0, meaning no cooldown, and integer(0) rejects
     * negative values when the command is parsed.
     */
    private LiteralCommandNode<CommandSourceStack> createKitCommand() {
        return Commands.literal("createkit")
                .requires(src -> src.getSender().hasPermission("basisera.kit.admin"))
                .then(Commands.argument("name", StringArgumentType.word())
                        .executes(ctx -> runCreateKit(ctx.getSource().getSender(),
                                StringArgumentType.getString(ctx, "name"), 0))
                        .then(Commands.argument("cooldown", IntegerArgumentType.integer(0))
                                .executes(ctx -> runCreateKit(ctx.getSource().getSender(),
                                        StringArgumentType.getString(ctx, "name"),
                                        IntegerArgumentType.getInteger(ctx, "cooldown")))))
                .build();
    }

    private int runCreateKit(CommandSender sender, String rawName, int cooldown) {
        Player player = requirePlayer(sender);
        if (player == null) return 0;
        // Lowercased so that /kit and /delkit, which lowercase their argument too, find the same
        // row.
        String name = rawName.toLowerCase();

        List<ItemStack> contents = new ArrayList<>();
        // Empty and air slots are left out, so the count sent back is the number of non-empty
        // stacks, not the total item amount.
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && !item.getType().isAir()) contents.add(item);
        }
        if (contents.isEmpty()) {
            messages.send(player, "kit.empty-inventory");
            return 0;
        }

        // claimKit turns this same byte array back into an ItemStack array with
        // deserializeItemsFromBytes.
        byte[] bytes = ItemStack.serializeItemsAsBytes(contents.toArray(new ItemStack[0]));
        // An existing kit with this name is replaced outright; the created message is sent only if
        // the save future completes normally.
        storage.saveKit(name, bytes, cooldown).thenRun(() ->
                messages.send(player, "kit.created",
                        Placeholder.unparsed("name", name),
                        Placeholder.unparsed("count", String.valueOf(contents.size()))));
        return Command.SINGLE_SUCCESS;
    }

    private LiteralCommandNode<CommandSourceStack> delKitCommand() {
        return Commands.literal("delkit")
                .requires(src -> src.getSender().hasPermission("basisera.kit.admin"))
                .then(Commands.argument("name", StringArgumentType.word())
                        .suggests(kitNames())
                        .executes(ctx -> {
                            CommandSender sender = ctx.getSource().getSender();
                            String name = StringArgumentType.getString(ctx, "name").toLowerCase();
                            // deleted is false when no row had this name, and that case gets the
                            // same unknown-kit message claimKit uses.
                            storage.deleteKit(name).thenAccept(deleted ->
                                    messages.send(sender, deleted ? "kit.deleted" : "kit.unknown",
                                            Placeholder.unparsed("name", name)));
                            return Command.SINGLE_SUCCESS;
                        }))
                .build();
    }

    private SuggestionProvider<CommandSourceStack> kitNames() {
        // Suggestions draw on every stored kit name; the supplier passed here applies no
        // permission filter.
        return Suggest.names(ctx -> storage.kitNames());
    }

    private Player requirePlayer(CommandSender sender) {
        // Callers treat null as stop-and-return-0, because the reply has already been sent here.
        if (sender instanceof Player player) return player;
        messages.send(sender, "generic.players-only");
        return null;
    }

    /**
     * Splits seconds into hours, minutes and seconds, always ending with seconds and showing
     * minutes whenever hours show: 3725 gives "1h 2m 5s", 65 gives "1m 5s", 3600 gives "1h 0m 0s",
     * 0 gives "0s".
     */
    static String formatDuration(long totalSeconds) {
        long h = totalSeconds / 3600;
        long m = (totalSeconds % 3600) / 60;
        long s = totalSeconds % 60;
        StringBuilder sb = new StringBuilder();
        if (h > 0) sb.append(h).append("h ");
        if (h > 0 || m > 0) sb.append(m).append("m ");
        sb.append(s).append('s');
        return sb.toString();
    }
}
