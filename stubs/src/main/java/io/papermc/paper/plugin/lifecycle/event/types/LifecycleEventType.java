// Stand-in for Paper's LifecycleEventType: names a lifecycle event, typed by its owner and event.
package io.papermc.paper.plugin.lifecycle.event.types;

public record LifecycleEventType<O, E>(String name) {
}
