/*
 * Wires the economy into the server: the constructor builds a storage layer over the plugin
 * database and a service over it, and onEnable creates the schema, loads balances for players
 * already online, and registers join/quit listeners, the balance, pay, baltop and eco commands,
 * and a Vault provider when Vault is installed. Each command resolves a typed name to a UUID
 * through resolve, then chains asynchronous service calls whose completions send the replies.
 * Joining loads the account into the service cache and announces queued offline payments; quitting
 * drops the cache entry. A payment withdraws from the payer first and deposits only after that
 * withdrawal succeeds.
 */
package org.elnovan.basisERA.modules.economy;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.math.BigDecimal;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.elnovan.basisERA.BasisERA;
import org.elnovan.basisERA.core.command.Suggest;
import org.elnovan.basisERA.core.i18n.Messages;
import org.elnovan.basisERA.core.module.BasisModule;
import org.elnovan.basisERA.modules.economy.vault.VaultHook;

/**
 * Bukkit wiring for the economy: resolves player names to UUIDs, registers the money
 * commands, manages the cached-balance lifecycle around join/quit, delivers pending
 * offline payments, and registers the Vault provider when Vault is present.
 */
public final class EconomyModule extends BasisModule implements Listener {

    /** Resolved player reference carried through async command continuations. */
    private record ResolvedTarget(UUID uuid, String name) {}

    private final Messages messages;
    /**
     * One storage instance is shared with the service, so the module's schema setup and the
     * service's reads and writes go through the same database wrapper.
     */
    private final EconomyStorage storage;
    private final EconomyService service;

    public EconomyModule(BasisERA plugin) {
        super(plugin);
        this.messages = plugin.messages();
        this.storage = new EconomyStorage(plugin.database());
        // The service constructor calls reload, which reads the economy config section, so the
        // config must already be loaded when this module is built.
        this.service = new EconomyService(plugin, storage);
    }

    @Override
    public String id() {
        return "economy";
    }

    /** Exposes the economy service. */
    public EconomyService service() {
        return service;
    }

    @Override
    public void onReload() {
        // Only the starting balance, currency symbol and number pattern are re-read; balances
        // already in the cache are left as they are.
        service.reload();
    }

    @Override
    public void onEnable() {
        // Schema first; once it lands, warm the cache for anyone already online (reload case).
        storage.initSchema()
                .thenRun(() -> {
                    // Runs only after the schema future completes, so accounts for players online
                    // during a reload are loaded after the schema step; the futures returned by
                    // load are not awaited.
                    for (Player player : Bukkit.getOnlinePlayers()) {
                        service.load(player.getUniqueId(), player.getName());
                    }
                })
                .exceptionally(ex -> {
                    // The failure is only logged; onEnable does not wait for this chain, so the
                    // listeners and commands below are registered whatever the outcome.
                    plugin.getLogger().severe("Failed to init economy schema: " + ex.getMessage());
                    return null;
                });

        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        // Command nodes are built inside the lifecycle handler, so each time the handler runs it
        // gets freshly built trees.
        plugin.getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> {
            Commands c = event.registrar();
            c.register(balanceCommand(), "Check a balance");
            c.register(payCommand(), "Pay another player");
            c.register(baltopCommand(), "Richest players");
            c.register(ecoCommand(), "Admin economy management");
        });

        // Register this economy as the Vault provider when Vault is installed.
        if (plugin.getServer().getPluginManager().getPlugin("Vault") != null) {
            try {
                // Uses the same economy.decimals key and default of 2 that the service uses for
                // display formatting.
                int digits = plugin.getConfig().getInt("economy.decimals", 2);
                VaultHook.register(plugin, service, digits);
                plugin.getLogger().info("Registered BasisERA as the Vault economy provider.");
            } catch (Throwable t) {
                plugin.getLogger().warning("Vault present but economy hook failed: " + t.getMessage());
            }
        }
    }

    // ---------------------------------------------------------------- lifecycle

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        service.load(player.getUniqueId(), player.getName());
        // The pending lookup is started without waiting for load; an empty list sends nothing, and
        // each entry produces one message with its scaled units formatted as currency.
        service.takePending(player.getUniqueId()).thenAccept(pending -> {
            for (EconomyStorage.Pending p : pending) {
                messages.send(player, "economy.pay-offline-received",
                        Placeholder.unparsed("amount", service.format(p.units())),
                        Placeholder.unparsed("player", p.fromName()));
            }
        });
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Only the cache entry is removed; the stored balance stays in the database.
        service.unload(event.getPlayer().getUniqueId());
    }

    // ---------------------------------------------------------------- /balance

    private LiteralCommandNode<CommandSourceStack> balanceCommand() {
        // With no argument the sender sees their own balance; the player argument needs an extra
        // permission and shows someone else's.
        return Commands.literal("balance")
                .requires(src -> src.getSender().hasPermission("basisera.economy.balance"))
                .executes(ctx -> {
                    Player player = requirePlayer(ctx.getSource().getSender());
                    // Returning 0 tells Brigadier the command failed, after requirePlayer has
                    // already told a non-player sender why.
                    if (player == null) return 0;
                    service.balance(player.getUniqueId(), player.getName()).thenAccept(balance ->
                            messages.send(player, "economy.balance-self",
                                    Placeholder.unparsed("amount", service.format(balance))));
                    // Returns success at once; the balance message is sent later, when the storage
                    // future completes.
                    return 1;
                })
                .then(Commands.argument("player", StringArgumentType.word())
                        .requires(src -> src.getSender().hasPermission("basisera.economy.balance.others"))
                        .suggests(Suggest.PLAYERS)
                        .executes(ctx -> {
                            CommandSender sender = ctx.getSource().getSender();
                            String target = StringArgumentType.getString(ctx, "player");
                            resolve(target).thenAccept(resolved -> {
                                // A null result means the name matched neither an online player
                                // nor an entry in the profile store.
                                if (resolved == null) {
                                    messages.send(sender, "economy.player-unknown", Placeholder.unparsed("player", target));
                                    return;
                                }
                                // service.balance uses getOrCreate, so checking a resolved player
                                // who has no account creates one with the starting balance.
                                service.balance(resolved.uuid(), resolved.name()).thenAccept(balance ->
                                        messages.send(sender, "economy.balance-other",
                                                Placeholder.unparsed("player", resolved.name()),
                                                Placeholder.unparsed("amount", service.format(balance))));
                            });
                            return 1;
                        }))
                .build();
    }

    // ---------------------------------------------------------------- /pay

    private LiteralCommandNode<CommandSourceStack> payCommand() {
        return Commands.literal("pay")
                .requires(src -> src.getSender().hasPermission("basisera.economy.pay"))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(Suggest.PLAYERS)
                        .then(Commands.argument("amount", DoubleArgumentType.doubleArg(0.0001))
                                .executes(ctx -> {
                                    Player payer = requirePlayer(ctx.getSource().getSender());
                                    if (payer == null) return 0;
                                    String targetName = StringArgumentType.getString(ctx, "player");
                                    // BigDecimal.valueOf goes through the double's shortest
                                    // decimal string, so an input of 0.1 becomes exactly 0.1
                                    // rather than its binary expansion.
                                    BigDecimal amount = BigDecimal.valueOf(DoubleArgumentType.getDouble(ctx, "amount"));
                                    double min = plugin.getConfig().getDouble("economy.minimum-payment", 0.01);
                                    // Brigadier already rejects amounts below 0.0001; this applies
                                    // the configured floor, for example with the default 0.01 an
                                    // amount of 0.005 compares below it and the payer is told the
                                    // minimum formatted as $0.01.
                                    if (amount.compareTo(BigDecimal.valueOf(min)) < 0) {
                                        messages.send(payer, "economy.pay-too-small",
                                                Placeholder.unparsed("amount", service.format(BigDecimal.valueOf(min))));
                                        return 0;
                                    }
                                    doPay(payer, targetName, amount);
                                    return 1;
                                })))
                .build();
    }

    private void doPay(Player payer, String targetName, BigDecimal amount) {
        resolve(targetName).thenAccept(target -> {
            if (target == null) {
                messages.send(payer, "economy.player-unknown", Placeholder.unparsed("player", targetName));
                return;
            }
            // Compared by UUID, so paying yourself is refused even when the typed name differs in
            // letter case from the canonical one.
            if (target.uuid().equals(payer.getUniqueId())) {
                messages.send(payer, "economy.pay-self");
                return;
            }
            service.withdraw(payer.getUniqueId(), payer.getName(), amount, "pay:" + target.name())
                    .thenAccept(afterWithdraw -> {
                        // withdraw completes with null when the payer's balance cannot cover the
                        // amount, and nothing has been taken in that case.
                        if (afterWithdraw == null) {
                            messages.send(payer, "economy.insufficient-funds");
                            return;
                        }
                        // The deposit runs only inside the successful withdrawal's continuation,
                        // so money is never credited without first being taken from the payer.
                        service.deposit(target.uuid(), target.name(), amount, "pay-from:" + payer.getName())
                                .whenComplete((afterDeposit, error) -> {
                                    // A failed credit gives the withdrawn amount back to the payer.
                                    if (error != null) {
                                        plugin.getLogger().warning("Payment to " + target.name()
                                                + " failed: " + error.getMessage());
                                        // The refund goes back through deposit under a pay-refund
                                        // reason, and the failure message waits until that refund
                                        // completes.
                                        service.deposit(payer.getUniqueId(), payer.getName(), amount,
                                                        "pay-refund:" + target.name())
                                                .thenRun(() -> messages.send(payer, "economy.pay-failed"));
                                        return;
                                    }
                                    messages.send(payer, "economy.pay-sent",
                                            Placeholder.unparsed("amount", service.format(amount)),
                                            Placeholder.unparsed("player", target.name()));
                                    // Either branch runs only after the deposit has succeeded, so
                                    // the target's balance is already credited here.
                                    Player online = Bukkit.getPlayer(target.uuid());
                                    if (online != null && online.isOnline()) {
                                        messages.send(online, "economy.pay-received",
                                                Placeholder.unparsed("amount", service.format(amount)),
                                                Placeholder.unparsed("player", payer.getName()));
                                    } else {
                                        // Target offline: queue for delivery on next join.
                                        service.addPending(target.uuid(), amount, payer.getName());
                                    }
                                });
                    });
        });
    }

    // ---------------------------------------------------------------- /baltop

    private LiteralCommandNode<CommandSourceStack> baltopCommand() {
        return Commands.literal("baltop")
                .requires(src -> src.getSender().hasPermission("basisera.economy.baltop"))
                .executes(ctx -> {
                    CommandSender sender = ctx.getSource().getSender();
                    // Default list size is 10 when economy.baltop-size is not set.
                    int limit = plugin.getConfig().getInt("economy.baltop-size", 10);
                    service.top(limit).thenAccept(entries -> {
                        messages.send(sender, "economy.baltop-header");
                        // Ranks count up from 1 in the order storage returns the entries, one per
                        // entry.
                        int rank = 1;
                        for (EconomyStorage.Entry entry : entries) {
                            messages.sendRaw(sender, "economy.baltop-entry",
                                    Placeholder.unparsed("rank", String.valueOf(rank++)),
                                    Placeholder.unparsed("player", entry.name()),
                                    Placeholder.unparsed("amount", service.format(entry.units())));
                        }
                    });
                    return 1;
                })
                .build();
    }

    // ---------------------------------------------------------------- /eco

    private LiteralCommandNode<CommandSourceStack> ecoCommand() {
        // All three subcommands reuse one argument tree and pass their literal as the action
        // string that applyEco switches on.
        return Commands.literal("eco")
                .requires(src -> src.getSender().hasPermission("basisera.economy.admin"))
                .then(Commands.literal("give").then(ecoAmountArg("give")))
                .then(Commands.literal("take").then(ecoAmountArg("take")))
                .then(Commands.literal("set").then(ecoAmountArg("set")))
                .build();
    }

    /** Shared {@code <player> <amount>} structure for give/take/set. */
    private RequiredArgumentBuilder<CommandSourceStack, String> ecoAmountArg(String action) {
        return Commands.argument("player", StringArgumentType.word())
                .suggests(Suggest.PLAYERS)
                .then(Commands.argument("amount", DoubleArgumentType.doubleArg(0D))
                        .executes(ctx -> {
                            CommandSender sender = ctx.getSource().getSender();
                            String targetName = StringArgumentType.getString(ctx, "player");
                            BigDecimal amount = BigDecimal.valueOf(DoubleArgumentType.getDouble(ctx, "amount"));
                            resolve(targetName).thenAccept(target -> {
                                if (target == null) {
                                    messages.send(sender, "economy.player-unknown", Placeholder.unparsed("player", targetName));
                                    return;
                                }
                                applyEco(sender, target, action, amount);
                            });
                            return 1;
                        }));
    }

    /** Run the eco give/take/set for an already-resolved target and report the result. */
    private void applyEco(CommandSender sender, ResolvedTarget target, String action, BigDecimal amount) {
        // Every branch reports the target's resulting balance under the same admin-set message
        // key; the default branch does nothing because ecoCommand only passes give, take or set.
        switch (action) {
            case "give" -> service.deposit(target.uuid(), target.name(), amount, "admin-give")
                    .thenAccept(balance -> messages.send(sender, "economy.admin-set",
                            Placeholder.unparsed("player", target.name()),
                            Placeholder.unparsed("amount", service.format(balance))));
            case "take" -> service.withdraw(target.uuid(), target.name(), amount, "admin-take")
                    .thenAccept(balance -> {
                        // As in /pay, null means the target's balance could not cover the amount
                        // and nothing was taken.
                        if (balance == null) {
                            messages.send(sender, "economy.insufficient-funds");
                        } else {
                            messages.send(sender, "economy.admin-set",
                                    Placeholder.unparsed("player", target.name()),
                                    Placeholder.unparsed("amount", service.format(balance)));
                        }
                    });
            case "set" -> service.set(target.uuid(), target.name(), amount, "admin-set")
                    .thenAccept(balance -> messages.send(sender, "economy.admin-set",
                            Placeholder.unparsed("player", target.name()),
                            Placeholder.unparsed("amount", service.format(balance))));
            default -> { }
        }
    }

    // ---------------------------------------------------------------- helpers

    /** Online players resolve instantly; offline ones are looked up through the profile store. */
    private CompletableFuture<ResolvedTarget> resolve(String name) {
        // An online match yields the player's canonical name and needs no database lookup, so the
        // future is already complete.
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            return CompletableFuture.completedFuture(new ResolvedTarget(online.getUniqueId(), online.getName()));
        }
        // The profile store returns only a UUID, so offline targets keep the name as typed; /pay
        // steve 5 to an offline player named Steve records and displays steve.
        return plugin.profiles().findUuidByName(name).thenApply(uuid ->
                uuid == null ? null : new ResolvedTarget(uuid, name));
    }

    /**
     * Returns null for consoles and other non-player senders after sending them the players-only
     * message; callers then return 0.
     */
    private Player requirePlayer(CommandSender sender) {
        if (sender instanceof Player player) return player;
        messages.send(sender, "generic.players-only");
        return null;
    }
}
