package org.elnovan.basisERA.core.util;

import net.kyori.adventure.text.Component;

import org.elnovan.basisERA.core.i18n.Messages;

/** Turns user-supplied MiniMessage markup (colours, decorations) into a component. */
public final class Colors {

    private Colors() {
    }

    /** The text's MiniMessage tags are applied; text without tags comes back unstyled. */
    public static Component parse(String text) {
        return Messages.mini(text);
    }
}
