// Stand-in for Paper's LifecycleEventHandler: runs when its lifecycle event fires.
package io.papermc.paper.plugin.lifecycle.event.handler;

@FunctionalInterface
public interface LifecycleEventHandler<E> {

    void run(E event);
}
