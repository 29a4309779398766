/*
 * Exercises the utility commands through scripted server input and checks the resulting player
 * state or messages. It covers healing, feeding, flight, god mode, game modes and speeds, and
 * private messages with reply, social spy and ignores. It also covers inventory views, held-item
 * commands, inventory clearing, /top, broadcast, /me, ping and sudo. The tests after the Rules
 * marker check argument parsing and refusals.
 */
package org.elnovan.basisERA.modules.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Objects;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.Damageable;
import org.elnovan.basisERA.ServerTest;
import org.junit.jupiter.api.Test;

class UtilityTest extends ServerTest {

    /**
     * True when every slot in the contents array is null, so nothing is held anywhere.
     */
    private boolean inventoryEmpty(String name) {
        return Arrays.stream(player(name).getInventory().getContents()).allMatch(Objects::isNull);
    }

    @Test
    void healRestoresHealthAndFoodFeedRestoresFood() {
        // Damage and hunger come first so /heal has something to restore, and it brings both
        // health and food to 20.
        run("join Alice", "op Alice", "damage Alice 7", "hunger Alice 4", "Alice /heal");
        await("Alice", "You have been healed.");
        assertEquals(20, player("Alice").getHealth());
        assertEquals(20, player("Alice").getFoodLevel());
        run("hunger Alice 3", "Alice /feed");
        await("Alice", "Your hunger has been filled.");
        assertEquals(20, player("Alice").getFoodLevel());
    }

    @Test
    void flyTogglesFlight() {
        run("join Alice", "op Alice", "Alice /fly");
        await("Alice", "Flight enabled.");
        // Enabling sets both allow-flight and flying; disabling clears both.
        assertTrue(player("Alice").getAllowFlight() && player("Alice").isFlying());
        run("Alice /fly");
        await("Alice", "Flight disabled.");
        assertFalse(player("Alice").getAllowFlight() || player("Alice").isFlying());
    }

    @Test
    void godCancelsDamageAndHungerLossUntilToggledOff() {
        run("join Alice", "op Alice", "Alice /god", "damage Alice 5", "hunger Alice 6");
        await("Alice", "God mode enabled.");
        // While god mode is on, neither damage nor hunger changes the values.
        assertEquals(20, player("Alice").getHealth());
        assertEquals(20, player("Alice").getFoodLevel());
        run("Alice /god", "damage Alice 5");
        await("Alice", "God mode disabled.");
        // With god mode off, 5 damage takes health from 20 to 15.
        assertEquals(15, player("Alice").getHealth());
        run("Alice /god");
        await("Alice", "God mode enabled.");
        Player alice = player("Alice");
        run("quit Alice");
        // The Player captured before quitting is checked afterwards: god mode does not leave it
        // invulnerable once the player is gone.
        assertFalse(alice.isInvulnerable());
    }

    @Test
    void gamemodeSetsOwnAndOthersModeAndShortcutsWork() {
        run("join Alice", "join Bob", "op Alice", "Alice /gamemode creative");
        await("Alice", "Your game mode is now creative.");
        assertSame(GameMode.CREATIVE, player("Alice").getGameMode());
        // The number 2 selects adventure, and the second argument names a target, who is told as
        // well.
        run("Alice /gamemode 2 Bob");
        await("Alice", "Set the game mode of Bob to adventure.");
        await("Bob", "Your game mode is now adventure.");
        assertSame(GameMode.ADVENTURE, player("Bob").getGameMode());
        // Each shortcut command is paired with the mode it should set.
        String[][] shortcuts = {{"gmc", "CREATIVE"}, {"gms", "SURVIVAL"}, {"gma", "ADVENTURE"}, {"gmsp", "SPECTATOR"},
                {"gm1", "CREATIVE"}, {"gm0", "SURVIVAL"}, {"gm2", "ADVENTURE"}, {"gm3", "SPECTATOR"}};
        for (String[] s : shortcuts) {
            run("Alice /" + s[0]);
            assertSame(GameMode.valueOf(s[1]), player("Alice").getGameMode(), s[0]);
        }
    }

    @Test
    void speedSetsWalkOrFlySpeed() {
        run("join Alice", "op Alice", "Alice /speed 4");
        await("Alice", "Your walk speed is now 4.");
        // Speeds 1 to 10 map to 0.1 to 1.0, so 4 gives 0.4f and 10 gives 1.0f.
        assertEquals(0.4f, player("Alice").getWalkSpeed());
        run("Alice /speed 10 fly");
        await("Alice", "Your fly speed is now 10.");
        assertEquals(1.0f, player("Alice").getFlySpeed());
    }

    @Test
    void msgReplyAndSocialSpy() {
        // Carol holds only the social spy permission and gets a copy of each message while spy is
        // on.
        run("join Alice", "join Bob", "join Carol", "perm Carol basisera.utility.socialspy true", "Carol /socialspy",
                "Alice /msg Bob hi there");
        await("Carol", "Social spy enabled.");
        await("Alice", "[You → Bob] hi there");
        await("Bob", "[Alice → You] hi there");
        await("Carol", "[Spy] Alice → Bob: hi there");
        // Bob's reply goes to Alice, the last player who messaged him.
        run("Bob /reply hello");
        await("Alice", "[Bob → You] hello");
        // With spy off, Carol gets no copy of the later reply.
        run("Carol /socialspy", "Alice /reply again");
        await("Carol", "Social spy disabled.");
        await("Bob", "[Alice → You] again");
        assertTrue(server.sent("Carol").stream().noneMatch(l -> l.contains("again")));
    }

    @Test
    void ignoreIsStoredAndBlocksMsgUntilUnignored() {
        run("join Alice", "join Bob", "Bob /ignores");
        await("Bob", "You are not ignoring anyone.");
        run("Bob /ignore Alice");
        await("Bob", "You are now ignoring Alice.");
        // The ignore list is read back after a restart.
        restart(config -> { });
        run("join Alice", "join Bob", "Bob /ignores");
        await("Bob", "Ignored players: Alice");
        run("Alice /msg Bob hi");
        await("Alice", "Bob is ignoring you.");
        run("Bob /unignore Alice");
        await("Bob", "You are no longer ignoring Alice.");
        run("Alice /msg Bob hi");
        await("Bob", "[Alice → You] hi");
    }

    @Test
    void inventoryCommandsOpenTheirViews() {
        run("join Alice", "join Bob", "op Alice", "Alice /enderchest");
        // The ender chest view is the player's own ender chest inventory, and invsee opens Bob's
        // own inventory.
        assertSame(player("Alice").getEnderChest(), player("Alice").getOpenInventory());
        for (String view : new String[] {"workbench", "anvil", "grindstone"}) {
            run("Alice /" + view);
            assertEquals(view, player("Alice").getOpenInventory());
        }
        run("Alice /invsee Bob");
        assertSame(player("Bob").getInventory(), player("Alice").getOpenInventory());
    }

    @Test
    void moreHatAndRepairWorkOnTheHeldItem() {
        run("join Alice", "op Alice", "give Alice stone 5", "Alice /more");
        await("Alice", "Your stack has been filled.");
        // /more fills the stack of 5 stone up to 64.
        assertEquals(64, player("Alice").getInventory().getItemInMainHand().getAmount());
        run("Alice /hat");
        await("Alice", "Enjoy your new hat.");
        // /hat moves the whole held stack to the helmet slot and leaves the hand empty.
        assertEquals("STONE x64", player("Alice").getInventory().getHelmet().toString());
        assertTrue(player("Alice").getInventory().getItemInMainHand().getType().isAir());
        // The sword is given with damage 100, and /repair brings it to 0.
        run("give Alice diamond_sword 1 100", "Alice /repair");
        await("Alice", "The item in your hand has been repaired.");
        var meta = (Damageable) player("Alice").getInventory().getItemInMainHand().getItemMeta();
        assertEquals(0, meta.getDamage());
    }

    @Test
    void clearInventoryClearsOwnOrAnothersInventory() {
        run("join Alice", "join Bob", "op Alice", "give Alice stone", "give Bob dirt", "Alice /clearinventory");
        await("Alice", "Your inventory has been cleared.");
        assertTrue(inventoryEmpty("Alice"));
        // Clearing Alice's own inventory leaves Bob's untouched.
        assertFalse(inventoryEmpty("Bob"));
        run("Alice /clearinventory Bob");
        await("Alice", "Cleared the inventory of Bob.");
        assertTrue(inventoryEmpty("Bob"));
    }

    @Test
    void topTeleportsOnTopOfTheHighestBlock() {
        // With stone as the highest block at y 80, /top places Alice at y 81, one block above it.
        run("join Alice", "op Alice", "block world 0 80 0 stone", "Alice /top");
        await("Alice", "Teleported to the highest block.");
        assertEquals(81, player("Alice").getLocation().getY());
    }

    @Test
    void broadcastReachesEveryoneAndMeEmotes() {
        run("join Alice", "join Bob", "op Alice", "Alice /broadcast <red>Hello <bold>all");
        // The broadcast's markup is rendered, so each recipient sees plain "Hello all", while /me
        // keeps "<b>" as literal text.
        await("Bob", "Hello all");
        await("Alice", "Hello all");
        await("CONSOLE", "Hello all");
        run("Bob /me waves <b>");
        await("Alice", "* Bob waves <b>");
    }

    @Test
    void pingShowsOwnOrAnothersPing() {
        run("join Alice", "join Bob", "Alice /ping");
        // The test server reports 0 ms for every player.
        await("Alice", "Your ping is 0 ms.");
        run("Alice /ping Bob", "/ping Alice");
        await("Alice", "Ping of Bob: 0 ms");
        await("CONSOLE", "Ping of Alice: 0 ms");
    }

    @Test
    void sudoRunsCommandAsTarget() {
        // Bob runs /ping himself, so its reply goes to him and not to Alice.
        run("join Alice", "join Bob", "op Alice", "Alice /sudo Bob /ping");
        await("Alice", "Made Bob run: /ping");
        await("Bob", "Your ping is 0 ms.");
    }

    // Rules

    @Test
    void gamemodeParsesNamesLettersNumbersAnyCaseAndRefusesTheRest() {
        run("join Alice", "join Bob", "perm Alice basisera.utility.gamemode true");
        // Full names in any case, short letters such as "SP" and "a", and numbers all parse.
        String[][] cases = {{"SP", "SPECTATOR"}, {"Survival", "SURVIVAL"}, {"a", "ADVENTURE"}, {"1", "CREATIVE"}};
        for (String[] c : cases) {
            run("Alice /gamemode " + c[0]);
            assertSame(GameMode.valueOf(c[1]), player("Alice").getGameMode(), c[0]);
        }
        run("Alice /gamemode 4");
        // 4 is not one of the numbered modes and is refused.
        await("Alice", "Unknown game mode: 4");
        run("Alice /gamemode s Bob");
        // With only the gamemode permission Alice cannot name a target; once op, a target who is
        // offline is reported as not online.
        await("Alice", "Unknown or incomplete command");
        run("op Alice", "Alice /gamemode s Nobody");
        await("Alice", "That player is not online.");
    }

    @Test
    void speedTakesFlyWordsCurrentFlightAndBounds() {
        // "f" selects fly speed and "walk" walk speed, and while flying a bare number sets fly
        // speed: 3 gives 0.3f, 5 walk gives 0.5f, 7 gives 0.7f.
        run("join Alice", "op Alice", "Alice /speed 3 f");
        assertEquals(0.3f, player("Alice").getFlySpeed());
        run("Alice /speed 5 walk", "Alice /fly", "Alice /speed 7");
        assertEquals(0.5f, player("Alice").getWalkSpeed());
        assertEquals(0.7f, player("Alice").getFlySpeed());
        run("Alice /speed 11");
        // 11 is refused by the argument bounds, and the fly speed stays 0.7f.
        await("Alice", "Integer must not be more than 10");
        assertEquals(0.7f, player("Alice").getFlySpeed());
    }

    @Test
    void messagesRefuseSelfOfflineAndGoneReplyTargetButOpsPassIgnores() {
        run("join Alice", "join Bob", "Alice /msg Alice hi");
        await("Alice", "You cannot message yourself.");
        run("Alice /msg Nobody hi");
        await("Alice", "That player is not online.");
        run("Alice /reply hi");
        await("Alice", "You have nobody to reply to.");
        run("Alice /ignore Alice");
        await("Alice", "You cannot ignore yourself.");
        run("Alice /unignore Bob");
        await("Alice", "You are not ignoring Bob.");
        run("Bob /ignore Alice");
        await("Bob", "You are now ignoring Alice.");
        // Alice, once op, reaches Bob despite his ignore; after Bob quits she has no reply target.
        run("op Alice", "Alice /msg Bob hi", "quit Bob", "Alice /reply still there?");
        await("Bob", "[Alice → You] hi");
        await("Alice", "You have nobody to reply to.");
    }

    @Test
    void heldItemCommandsRefuseEmptyHandAndUndamagedItem() {
        // All three held-item commands refuse an empty hand, and /hat leaves the helmet empty.
        run("join Alice", "op Alice", "Alice /repair", "Alice /more", "Alice /hat");
        for (int i = 0; i < 3; i++) {
            await("Alice", "You are not holding an item.");
        }
        assertNull(player("Alice").getInventory().getHelmet());
        run("give Alice diamond_sword", "Alice /repair");
        // An undamaged sword has nothing for /repair to fix.
        await("Alice", "That item has nothing to repair.");
    }
}
