// Stand-in for Paper's AsyncChatEvent: fired off the server thread; the renderer draws the message for each viewer.
package io.papermc.paper.event.player;

import io.papermc.paper.chat.ChatRenderer;

import java.util.Set;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

public final class AsyncChatEvent extends PlayerEvent implements Cancellable {

    private final Set<Audience> viewers;
    private ChatRenderer renderer;
    /**
     * Only the current message is kept; Paper's event also keeps the message it started with,
     * given by originalMessage().
     */
    private Component message;
    private boolean cancelled;

    public AsyncChatEvent(Player player, Set<Audience> viewers, ChatRenderer renderer, Component message) {
        super(player);
        this.viewers = viewers;
        this.renderer = renderer;
        this.message = message;
    }

    public Set<Audience> viewers() { return viewers; }

    public ChatRenderer renderer() { return renderer; }

    public void renderer(ChatRenderer renderer) { this.renderer = renderer; }

    public Component message() { return message; }

    public void message(Component message) { this.message = message; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
