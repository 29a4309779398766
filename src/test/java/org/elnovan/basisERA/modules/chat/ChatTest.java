/*
 * Restarts with chat settings edited, sends chat lines as players and checks what another player
 * receives.
 */
package org.elnovan.basisERA.modules.chat;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.elnovan.basisERA.ServerTest;
import org.junit.jupiter.api.Test;

class ChatTest extends ServerTest {

    @Test
    void chatUsesDefaultOrLastMatchingGroupFormatWithColourPermissionAndPlaceholders() {
        restart(config -> {
            config.set("chat.groups.vip.format", "[VIP] <name>: <message>");
            config.set("chat.groups.mvp.format", "[MVP] <name> afk=%basisera_afk%: <message>");
            config.set("chat.groups.staff.prefix", "no format");
        });
        // Carol holds vip, mvp and staff, but staff has no format, so the last matching group that
        // has one, mvp, applies, and its placeholder resolves to no.
        run("join Alice", "join Bob", "join Carol", "perm Bob basisera.chat.group.vip true",
                "perm Carol basisera.chat.group.vip true", "perm Carol basisera.chat.group.mvp true",
                "perm Carol basisera.chat.group.staff true", "perm Carol basisera.chat.color true");
        // Without basisera.chat.color, Alice's <red> stays literal in the default name » message
        // format.
        run("Alice <red>hi", "Bob hello", "Carol <red>hey");
        await("Alice", "Alice » <red>hi");
        await("Alice", "[VIP] Bob: hello");
        await("Alice", "[MVP] Carol afk=no: hey");
    }

    @Test
    void filterCancelsListedWordsInAnyCaseInsideWordsUnlessBypassed() {
        restart(config -> {
            config.set("chat.filter.enabled", true);
            config.set("chat.filter.words", List.of("BadWord"));
        });
        // Bob is an op and passes the filter; Alice's message is withheld from everyone and only
        // she is told.
        run("join Alice", "join Bob", "op Bob", "Alice so BADWORDy", "Bob a badword");
        await("Alice", "Your message contains a blocked word.");
        await("Alice", "Bob » a badword");
        assertFalse(server.sent("Bob").toString().contains("so BADWORDy"));
        // A tag inside the word is applied before the filter looks, as the renderer applies it.
        run("perm Alice basisera.chat.color true", "Alice bad<b>word");
        assertFalse(server.sent("Bob").toString().contains("Alice » badword"));
    }
}
