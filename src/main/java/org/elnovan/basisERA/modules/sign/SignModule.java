package org.elnovan.basisERA.modules.sign;

import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.elnovan.basisERA.BasisERA;
import org.elnovan.basisERA.core.i18n.Messages;
import org.elnovan.basisERA.core.module.BasisModule;

/**
 * Action signs. A sign whose first line is {@code [warp]} / {@code [kit]} /
 * {@code [home]} / {@code [spawn]} / {@code [heal]} / {@code [feed]} runs the
 * command built from its second line when right-clicked. Use requires
 * {@code basisera.sign.use.<type>}; creating requires
 * {@code basisera.sign.create.<type>}.
 */
public final class SignModule extends BasisModule implements Listener {

    /**
     * Plain text drops colour and formatting, so a header that has been recoloured (as onCreate
     * does) still parses as the same type.
     */
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();
    /** type -> command template; {@code %1} is replaced with line 1 of the sign. */
    private static final Map<String, String> TYPES = Map.of(
            "warp", "warp %1",
            "kit", "kit %1",
            "home", "home %1",
            "spawn", "spawn",
            "heal", "heal",
            "feed", "feed");
    private final Messages messages;

    public SignModule(BasisERA plugin) {
        super(plugin);
        this.messages = plugin.messages();
    }

    @Override
    public String id() {
        return "sign";
    }

    @Override
    public void onEnable() {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCreate(SignChangeEvent event) {
        // Only line 0 decides whether this is an action sign; any other sign is left untouched.
        String type = parseType(PLAIN.serialize(event.line(0)));
        if (type == null) {
            return;
        }
        Player player = event.getPlayer();
        if (!player.hasPermission("basisera.sign.create." + type)) {
            messages.send(player, "sign.no-create");
            // Cancelling keeps the unauthorised text off the sign, so it never becomes a usable
            // action sign.
            event.setCancelled(true);
            return;
        }
        // Normalise the header so it reliably matches on use.
        event.line(0, Component.text("[" + capitalize(type) + "]", NamedTextColor.GREEN));
        messages.send(player, "sign.created", Placeholder.unparsed("type", type));
    }

    @EventHandler(ignoreCancelled = true)
    public void onUse(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null) {
            return;
        }
        Block block = event.getClickedBlock();
        Material type = block.getType();
        // The cheap material tag check runs first so most clicks skip reading the block state.
        if (!Tag.ALL_SIGNS.isTagged(type) && !Tag.ALL_HANGING_SIGNS.isTagged(type)) {
            return;
        }
        if (!(block.getState(false) instanceof Sign sign)) {
            return;
        }
        // Only the front side is read; text on the back never triggers a command.
        SignSide front = sign.getSide(Side.FRONT);
        String key = parseType(PLAIN.serialize(front.line(0)));
        if (key == null) {
            return; // not one of our signs; leave it alone
        }
        Player player = event.getPlayer();
        if (!player.hasPermission("basisera.sign.use." + key)) {
            messages.send(player, "sign.no-use");
            event.setCancelled(true);
            return;
        }
        // The argument is trimmed, so "  shop " becomes "shop".
        String argument = PLAIN.serialize(front.line(1)).trim();
        String format = TYPES.get(key);
        // A templated type with an empty line 1 does nothing, and the click is not cancelled, so
        // normal interaction goes ahead.
        if (format.contains("%1") && argument.isEmpty()) {
            return; // needs an argument but the sign has none
        }
        // For example, a [Warp] sign with "shop" on line 1 runs "warp shop"; types without %1
        // ignore line 1.
        String command = format.replace("%1", argument);
        // Cancel before running the command so the click does not also perform the normal sign
        // interaction.
        event.setCancelled(true);
        player.performCommand(command);
    }

    /** Returns the sign type for a {@code [type]} header line, or null if not ours. */
    private static String parseType(String header) {
        // Matching ignores case and surrounding spaces, so " [WARP] " yields "warp".
        String h = header.trim().toLowerCase();
        if (h.startsWith("[") && h.endsWith("]")) {
            String inner = h.substring(1, h.length() - 1);
            if (TYPES.containsKey(inner)) {
                return inner;
            }
        }
        return null;
    }

    private static String capitalize(String s) {
        // Needs a non-empty string; only TYPES keys reach here. "heal" becomes "Heal".
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
