/*
 * Gives players offline mail through a /mail command with read, clear and send branches, plus a
 * notice on join when stored mail is waiting. Each command handler first checks that the sender is
 * a player, then calls MailStorage, whose methods return futures, and sends its reply from a
 * callback once that future completes, so the handler returns before the database work finishes.
 * Sending first resolves the target name to a UUID from online players or stored profiles, stores
 * the trimmed text, then tells the sender and, if online, the recipient. The join listener and the
 * command exist only after onEnable registers them, and onEnable also starts schema creation
 * without waiting for it.
 */
package org.elnovan.basisERA.modules.mail;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.elnovan.basisERA.BasisERA;
import org.elnovan.basisERA.core.command.Suggest;
import org.elnovan.basisERA.core.i18n.Messages;
import org.elnovan.basisERA.core.module.BasisModule;

/** Persistent offline messaging: {@code /mail send|read|clear}. */
public final class MailModule extends BasisModule implements Listener {

  /**
   * Cap in UTF-16 chars applied by trim to the message argument; it matches the VARCHAR(256)
   * message column that MailStorage creates.
   */
  private static final int MAX_LENGTH = 256;

  private final Messages messages;
  private final MailStorage storage;

  public MailModule(BasisERA plugin) {
    super(plugin);
    this.messages = plugin.messages();
    // The storage object wraps the plugin's shared Database, and this module builds its own
    // MailStorage over it.
    this.storage = new MailStorage(plugin.database());
  }

  @Override
  public String id() {
    return "mail";
  }

  @Override
  public void onEnable() {
    // Schema creation is started but not awaited, and a failure is only logged because the
    // exceptionally handler returns null, so the module still finishes enabling.
    storage
        .initSchema()
        .exceptionally(
            ex -> {
              plugin.getLogger().severe("Failed to init mail schema: " + ex.getMessage());
              return null;
            });
    plugin.getServer().getPluginManager().registerEvents(this, plugin);
    // The command tree is handed to Paper's lifecycle COMMANDS event, so registration happens
    // whenever the registrar gets that event, not right here.
    plugin
        .getLifecycleManager()
        .registerEventHandler(
            LifecycleEvents.COMMANDS,
            event ->
                event
                    .registrar()
                    .register(mailCommand(), "Send and read mail"));
  }

  /** Unread-mail notice on join. */
  @EventHandler
  public void onJoin(PlayerJoinEvent event) {
    Player player = event.getPlayer();
    // The count arrives asynchronously and the notice is skipped at zero; for example, three
    // stored rows give a single notice with count=3.
    storage
        .count(player.getUniqueId())
        .thenAccept(
            count -> {
              if (count > 0) {
                messages.send(
                    player, "mail.unread-notice", Placeholder.unparsed("count", String.valueOf(count)));
              }
            });
  }

  private LiteralCommandNode<CommandSourceStack> mailCommand() {
    // Every subcommand sits under this basisera.mail.use requirement, so a sender without it
    // cannot reach read, clear or send.
    return Commands.literal("mail")
        .requires(src -> src.getSender().hasPermission("basisera.mail.use"))
        .then(
            Commands.literal("read")
                .executes(
                    ctx -> {
                      // A non-player sender already got the players-only message inside
                      // requirePlayer, and returning 0 instead of 1 reports no success.
                      Player player = requirePlayer(ctx);
                      if (player == null) {
                        return 0;
                      }
                      // Reading deletes nothing, so mail stays until /mail clear; entries arrive
                      // oldest first because the storage query orders by ts.
                      storage.inbox(player.getUniqueId()).thenAccept(inbox -> {
                        if (inbox.isEmpty()) {
                          messages.send(player, "mail.empty");
                          return;
                        }
                        messages.send(
                            player, "mail.read-header", Placeholder.unparsed("count", String.valueOf(inbox.size())));
                        for (MailStorage.Mail mail : inbox) {
                          // Sender name and mail body are untrusted free text → inserted unparsed.
                          messages.sendRaw(
                              player,
                              "mail.entry",
                              Placeholder.unparsed("player", mail.fromName()),
                              Placeholder.unparsed("message", mail.message()));
                        }
                      });
                      // The value 1 is returned as soon as the lookup is started; the header and
                      // entries are sent later from the callback.
                      return 1;
                    }))
        .then(
            Commands.literal("clear")
                .executes(
                    ctx -> {
                      Player player = requirePlayer(ctx);
                      if (player == null) {
                        return 0;
                      }
                      // Every row of the player is deleted, and the confirmation runs only if the
                      // delete future completes normally; thenRun skips it on failure.
                      storage
                          .clear(player.getUniqueId())
                          .thenRun(() -> messages.send(player, "mail.cleared"));
                      return 1;
                    }))
        .then(
            Commands.literal("send")
                .then(
                    Commands.argument("player", StringArgumentType.word())
                        .suggests(Suggest.PLAYERS)
                        .then(
                            Commands.argument("message", StringArgumentType.greedyString())
                                .executes(
                                    ctx -> {
                                      Player sender = requirePlayer(ctx);
                                      if (sender == null) {
                                        return 0;
                                      }
                                      // The target is a single word, and the message is the greedy
                                      // remainder of the input.
                                      String targetName = StringArgumentType.getString(ctx, "player");
                                      // Example: a 300-char message keeps its first 256 chars,
                                      // while a 40-char message passes unchanged.
                                      String message = trim(StringArgumentType.getString(ctx, "message"));
                                      sendMail(sender, targetName, message);
                                      return 1;
                                    }))))
        .build();
  }

  private void sendMail(Player sender, String targetName, String message) {
    // Resolution completes at once for an online player or later from the profile lookup; a null
    // UUID ends with the unknown-player message and nothing is stored.
    resolve(targetName)
        .thenAccept(
            targetId -> {
              if (targetId == null) {
                messages.send(
                    sender, "mail.player-unknown", Placeholder.unparsed("player", targetName));
                return;
              }
              // Only the sender's current name is stored, not their UUID, so the recipient's inbox
              // later shows the name that was used at sending time.
              storage
                  .send(targetId, sender.getName(), message)
                  .thenRun(
                      () -> {
                        messages.send(
                            sender,
                            "mail.sent",
                            Placeholder.unparsed("player", targetName));
                        // The recipient is looked up again after the insert, since they may have
                        // joined or left meanwhile; an offline recipient learns of the mail from
                        // the join notice.
                        Player online = Bukkit.getPlayer(targetId);
                        if (online != null && online.isOnline()) {
                          messages.send(
                              online, "mail.received", Placeholder.unparsed("player", sender.getName()));
                        }
                      });
            });
  }

  /** Looks up the target UUID from the online players or the stored profiles. */
  private CompletableFuture<UUID> resolve(String name) {
    // An exact-name match among online players avoids a database round trip; otherwise the profile
    // store decides, and sendMail treats a null result as an unknown player.
    Player online = Bukkit.getPlayerExact(name);
    if (online != null) {
      return CompletableFuture.completedFuture(online.getUniqueId());
    }
    return plugin.profiles().findUuidByName(name);
  }

  private static String trim(String message) {
    // Strings of at most MAX_LENGTH chars come back unchanged; longer ones keep only their first
    // MAX_LENGTH chars.
    return message.length() > MAX_LENGTH ? message.substring(0, MAX_LENGTH) : message;
  }

  private Player requirePlayer(CommandContext<CommandSourceStack> ctx) {
    // The pattern match binds the sender as a Player; any other sender gets the players-only
    // message and null, which each handler checks before doing any work.
    if (ctx.getSource().getSender() instanceof Player player) {
      return player;
    }
    messages.send(ctx.getSource().getSender(), "generic.players-only");
    return null;
  }
}
