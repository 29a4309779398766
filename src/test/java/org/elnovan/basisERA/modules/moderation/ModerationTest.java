/*
 * Drives the moderation commands through scripted server input and checks what each side receives.
 * It covers bans, temporary bans, kicks, mutes, shadow mutes, warnings and punishment history,
 * including refused and lapsing durations. It also calls the command-root parser directly and
 * checks when a Punishment counts as active.
 */
package org.elnovan.basisERA.modules.moderation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.elnovan.basisERA.ServerTest;
import org.junit.jupiter.api.Test;

class ModerationTest extends ServerTest {

    /**
     * True if any line sent so far to the recipient contains the fragment; used to prove a message
     * never arrived.
     */
    private boolean got(String name, String fragment) {
        return server.sent(name).stream().anyMatch(line -> line.contains(fragment));
    }

    @Test
    void banKicksAndRefusesLoginUntilUnbanned() {
        run("join Bob", "/ban Bob griefing");
        await("CONSOLE", "Bob has been banned.");
        await("Bob", "Kicked: You are banned from this server.");
        // The kicked player leaves after a short delay, so the check is retried until player
        // returns null.
        eventually(() -> assertNull(player("Bob")));
        run("join Bob");
        assertTrue(await("Bob", "Login refused: You are banned").contains("Reason: griefing"));
        run("/checkban Bob");
        // A permanent ban shows "-" as its time left.
        await("CONSOLE", "Bob is banned by Console. Reason: griefing. Time left: -");
        run("/unban Bob");
        await("CONSOLE", "Bob has been unbanned.");
        run("/checkban Bob");
        await("CONSOLE", "Bob is not banned.");
        run("join Bob", "/tempban Bob 1h spam");
        await("CONSOLE", "Bob has been banned for ");
        // Just after a one-hour ban the time left reads 59m, so the shown value rounds down.
        assertTrue(await("Bob", "Kicked: You are banned").contains("Time left: 59m"));
        eventually(() -> assertNull(player("Bob")));
        run("join Bob");
        await("Bob", "Login refused: You are banned");
        assertNull(player("Bob"));
    }

    @Test
    void kickDisconnectsAnOnlinePlayer() {
        run("join Bob", "/kick Bob bye");
        await("CONSOLE", "Bob has been kicked.");
        assertTrue(await("Bob", "Kicked: You have been kicked.").contains("Reason: bye"));
        eventually(() -> assertNull(player("Bob")));
        run("/kick Bob");
        await("CONSOLE", "That player is not online.");
    }

    @Test
    void muteSilencesChatAndBlockedCommandsUntilUnmuted() {
        run("join Bob", "join Carol", "/mute Bob");
        await("CONSOLE", "Bob has been muted.");
        // Both chat and /msg are stopped for a muted player, each with its own reply, and Carol
        // sees neither.
        run("Bob hello", "Bob /msg Carol psst");
        await("Bob", "You are muted.");
        await("Bob", "You are muted.");
        assertFalse(got("Carol", "hello") || got("Carol", "psst"));
        run("/checkmute Bob");
        await("CONSOLE", "Bob is muted by Console.");
        run("/unmute Bob");
        await("CONSOLE", "Bob has been unmuted.");
        run("Bob hello again");
        await("Carol", "hello again");
        run("/tempmute Bob 10m");
        await("CONSOLE", "Bob has been muted for ");
        // The timed mute outlasts a quit and rejoin and reports the remaining time.
        run("quit Bob", "join Bob", "Bob hi");
        await("Bob", "You are muted for another 9m");
        // A second login ends the first session after its pre-login, and the mute holds.
        run("join Bob", "Bob hey");
        await("Bob", "You are muted for another 9m");
    }

    @Test
    void shadowMuteShowsChatOnlyToTheSender() {
        run("join Bob", "join Carol", "/shadowmute Bob");
        await("CONSOLE", "Bob has been shadow-muted.");
        run("Bob secret");
        // The shadow-muted sender still sees his own line, while Carol and the console get nothing
        // and no mute notice is sent.
        await("Bob", "secret");
        assertFalse(got("Carol", "secret") || got("CONSOLE", "secret") || got("Bob", "muted"));
        run("/unmute Bob", "wait 0.2", "Bob open");
        await("Carol", "open");
    }

    @Test
    void warnsAreStoredListedAndCleared() {
        run("join Bob", "/warns Bob");
        await("CONSOLE", "Bob has no warnings.");
        run("/warn Bob be nice");
        await("CONSOLE", "Bob has been warned.");
        await("Bob", "You have been warned: be nice");
        run("/warns Bob");
        await("CONSOLE", "Warnings of Bob (1):");
        await("CONSOLE", "- be nice by Console, ");
        run("/delwarns Bob");
        await("CONSOLE", "Cleared the warnings of Bob.");
        run("/warns Bob");
        await("CONSOLE", "Bob has no warnings.");
    }

    @Test
    void historyListsPunishmentsNewestFirst() {
        run("join Bob", "/history Bob");
        await("CONSOLE", "Bob has no punishment history.");
        run("/warn Bob spam");
        await("CONSOLE", "Bob has been warned.");
        run("/kick Bob bye", "/history Bob");
        await("CONSOLE", "History of Bob (last 2):");
        String kick = await("CONSOLE", "- kick bye by Console");
        String warn = await("CONSOLE", "- warn spam by Console");
        // The kick line comes directly before the warn line in the console output, which shows
        // newest first.
        assertEquals(server.sent("CONSOLE").indexOf(kick) + 1, server.sent("CONSOLE").indexOf(warn));
        run("/history Nobody");
        await("CONSOLE", "No player called Nobody has played here.");
    }

    @Test
    void commandRootDropsSlashNamespaceArgumentsAndCase() {
        // The root drops the slash, any namespace before a colon, everything after the first
        // space, and the case, so "/Minecraft:Msg Bob a:b" gives "msg"; a colon in the arguments
        // is ignored and "/" alone gives "".
        assertEquals("msg", ModerationModule.commandRoot("/Minecraft:Msg Bob a:b"));
        assertEquals("msg", ModerationModule.commandRoot("msg"));
        assertEquals("tell", ModerationModule.commandRoot("/tell a:b"));
        assertEquals("", ModerationModule.commandRoot("/"));
    }

    @Test
    void punishmentIsActiveUntilItsExpiryUnlessPermanent() {
        // An expiry of 0 means permanent and active at any time; with expiry 1000 it is active at
        // 999 but not at 1000, so the expiry instant is already over.
        assertTrue(new Punishment(null, "x", 0, 0).active(Long.MAX_VALUE));
        assertTrue(new Punishment(null, "x", 0, 1000).active(999));
        assertFalse(new Punishment(null, "x", 0, 1000).active(1000));
        assertFalse(new Punishment(null, "x", 0, 1000).permanent());
    }

    @Test
    void badDurationsAreRefusedAndTimedPunishmentsLapse() {
        // "1x", "0m" and "2y" are each refused, so three refusals come back and Bob stays online.
        run("join Bob", "join Carol", "/tempban Bob 1x", "/tempmute Bob 0m", "/shadowmute Bob 2y");
        for (int i = 0; i < 3; i++) {
            await("CONSOLE", "Invalid duration.");
        }
        assertNotNull(player("Bob"));
        run("/tempmute Bob 1s");
        await("CONSOLE", "Bob has been muted for");
        // Waiting 1.1 seconds outlasts the one-second mute, so Bob's next line reaches Carol.
        run("wait 1.1", "Bob free");
        await("Carol", "free");
        run("/tempban Bob 1s");
        await("CONSOLE", "Bob has been banned for");
        eventually(() -> assertNull(player("Bob")));
        run("wait 1.1", "join Bob");
        assertNotNull(player("Bob"));
    }
}
