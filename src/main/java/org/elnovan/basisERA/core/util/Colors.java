package org.elnovan.basisERA.core.util;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

/** Turns user-supplied MiniMessage markup (colours, decorations) into a component. */
public final class Colors {

    private static final MiniMessage MINI = MiniMessage.miniMessage();

    private Colors() {
    }

    /** The text's MiniMessage tags are applied; text without tags comes back unstyled. */
    public static Component parse(String text) {
        return MINI.deserialize(text);
    }
}
