// Stand-in for Paper's LifecycleEventManager: where a plugin registers lifecycle event handlers.
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;

public interface LifecycleEventManager<O> {

    <E> void registerEventHandler(LifecycleEventType<? super O, E> eventType, LifecycleEventHandler<? super E> handler);
}
