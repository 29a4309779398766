/*
 * Checks nicknames through scripted input: setting one, finding the real name from it, keeping it
 * across rejoin and removing it. It also checks whether colour tags are honoured and that long
 * nicknames are cut.
 */
package org.elnovan.basisERA.modules.nick;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.elnovan.basisERA.ServerTest;
import org.junit.jupiter.api.Test;

class NickTest extends ServerTest {

    /**
     * Plain text of the display name, with formatting stripped.
     */
    private String shown(String name) {
        return PlainTextComponentSerializer.plainText().serialize(player(name).displayName());
    }

    @Test
    void nickIsShownFoundByRealnameReappliedOnJoinAndRemovedByOff() {
        // Messages give the nickname lowercased as "ally" and /realname matches it in any case,
        // while the shown name keeps "Ally".
        run("join Alice", "op Alice", "Alice /nick Ally", "Alice /realname ALLY");
        await("Alice", "Your nickname is now ally.");
        await("Alice", "ally is Alice.");
        run("quit Alice", "join Alice");
        eventually(() -> assertEquals("Ally", shown("Alice")));
        run("Alice /nick off");
        await("Alice", "Your nickname has been removed.");
        assertEquals("Alice", shown("Alice"));
        run("quit Alice", "join Alice", "wait 0.5", "Alice /realname ally");
        await("Alice", "Nobody online is called ally.");
        assertEquals("Alice", shown("Alice"));
    }

    @Test
    void colourFollowsTheSendersPermissionAndLongNicksAreCut() {
        // Alice, an op, has her tags parsed so only "Ally" shows; Bob, with just the use
        // permission, keeps the tag as literal text.
        run("join Alice", "join Bob", "op Alice", "perm Bob basisera.nick.use true",
                "Alice /nick \"<red>Ally</red>\"", "Bob /nick \"<red>Bo\"", "Alice /realname ally");
        await("Alice", "ally is Alice.");
        assertEquals("Ally", shown("Alice"));
        assertEquals("<red>Bo", shown("Bob"));
        // A 40-character nickname set for Bob is cut to 32.
        run("Alice /nick " + "x".repeat(40) + " Bob");
        await("Alice", "Nickname of Bob is now " + "x".repeat(32) + ".");
    }
}
