/*
 * Checks teleports through scripted server input: direct forms, random teleport, homes with group
 * limits, warps with optional per-warp permission and spawn. It also covers requests with accept,
 * deny and timeout, /back, and warmup, cooldown and safe landing, plus how group settings are
 * resolved. Several tests restart the plugin, either to show stored data is loaded again or to
 * change config before enable.
 */
package org.elnovan.basisERA.modules.teleport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Location;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.elnovan.basisERA.ServerTest;
import org.elnovan.basisERA.modules.teleport.TeleportSettings.Effective;
import org.junit.jupiter.api.Test;

class TeleportTest extends ServerTest {

    /** Waits until the player stands at the block "x y z". */
    private void at(String name, String xyz) {
        // Polled until it matches; block coordinates ignore any fraction within a block.
        eventually(() -> {
            Location l = player(name).getLocation();
            assertEquals(xyz, l.getBlockX() + " " + l.getBlockY() + " " + l.getBlockZ());
        });
    }

    /** Lets a non-op player teleport without warmup and cooldown. */
    private void noWaits(String name) {
        run("perm " + name + " basisera.teleport.bypass.warmup true", "perm " + name + " basisera.teleport.bypass.cooldown true");
    }

    @Test
    void tpFormsTphereTpposAndTpall() {
        run("join Alice", "op Alice", "join Bob", "join Carol", "move Bob 10 65 10", "move Carol 20 65 20");
        // In order: self to a player, a player to another, self to coordinates, then a player to
        // coordinates.
        run("Alice /tp Bob");
        await("Alice", "Teleported to Bob.");
        at("Alice", "10 65 10");
        run("Alice /tp Bob Carol");
        await("Alice", "Teleported Bob to Carol.");
        at("Bob", "20 65 20");
        run("Alice /tp 5 70 5");
        at("Alice", "5 70 5");
        run("Alice /tp Carol 1 66 1");
        await("Alice", "Teleported Carol to coords.");
        at("Carol", "1 66 1");
        run("Alice /tphere Bob");
        await("Alice", "Teleported Bob to you.");
        at("Bob", "5 70 5");
        run("Alice /tppos 3 80 3");
        at("Alice", "3 80 3");
        // /tpall moves both other players, so the count is 2 and does not include Alice.
        run("Alice /tpall");
        await("Alice", "Teleported 2 players to you.");
        at("Bob", "3 80 3");
        at("Carol", "3 80 3");
    }

    @Test
    void rtpLandsOnTheGroundWithinTheRadius() {
        run("join Alice", "op Alice", "Alice /rtp");
        await("Alice", "Teleported to a random location.");
        Location l = player("Alice").getLocation();
        // The landing is at y 65, within 5001 blocks on each axis, and never in the origin block
        // column.
        assertEquals(65, l.getY());
        assertTrue(Math.abs(l.getX()) <= 5001 && Math.abs(l.getZ()) <= 5001 && !(l.getBlockX() == 0 && l.getBlockZ() == 0), l.toString());
    }

    @Test
    void homesWithGroupLimitSurviveRestart() {
        // The vip group allows 3 homes, and re-setting an existing name such as b2 still works at
        // the limit.
        run("join Alice", "perm Alice basisera.group.vip true", "move Alice 10 65 10", "Alice /sethome");
        await("Alice", "Home home set.");
        run("move Alice 20 65 20", "Alice /sethome Base");
        await("Alice", "Home base set.");
        run("Alice /sethome b2");
        await("Alice", "Home b2 set.");
        run("Alice /sethome b3");
        await("Alice", "You have reached your limit of 3 homes.");
        run("move Alice 30 65 30", "Alice /sethome b2");
        await("Alice", "Home b2 set.");
        run("Alice /delhome b2");
        await("Alice", "Home b2 deleted.");
        run("Alice /homes");
        // "Base" is stored as "base", and the list is sorted by name rather than by creation
        // order.
        await("Alice", "Your homes: base, home");
        restart(config -> { });
        run("join Alice", "Alice /home base");
        // Without bypass permissions a 3 second warmup runs before arrival.
        await("Alice", "Teleporting in 3 seconds.");
        await("Alice", "Teleported to home base.");
        at("Alice", "20 65 20");
        run("Alice /home b2");
        await("Alice", "You have no home called b2.");
    }

    @Test
    void warpsWithPerWarpPermissionSurviveRestart() {
        run("join Alice", "op Alice", "join Bob", "move Alice 30 65 -30", "Alice /setwarp Shop");
        await("Alice", "Warp shop set.");
        run("Bob /warps");
        await("Bob", "Warps: shop");
        // With per-warp permission on, /warps hides the warp from Bob and /warp refuses it until
        // basisera.warp.shop is granted.
        restart(config -> config.set("teleport.per-warp-permission", true));
        run("join Alice", "op Alice", "join Bob", "Bob /warps");
        await("Bob", "There are no warps.");
        run("Bob /warp shop");
        await("Bob", "You may not use warp shop.");
        noWaits("Bob");
        run("perm Bob basisera.warp.shop true", "Bob /warp shop");
        await("Bob", "Teleported to warp shop.");
        at("Bob", "30 65 -30");
        run("Alice /delwarp shop");
        await("Alice", "Warp shop deleted.");
        run("Alice /warp shop");
        await("Alice", "There is no warp called shop.");
    }

    @Test
    void spawnSetUsedOnFirstJoinAndRespawnAfterRestart() {
        run("join Alice", "op Alice", "move Alice 40 65 40", "Alice /setspawn");
        await("Alice", "Spawn set at your location.");
        restart(config -> {
            config.set("teleport.spawn.on-first-join", true);
            config.set("teleport.spawn.on-death", true);
        });
        // The stored spawn is loaded asynchronously at enable.
        run("wait 0.5", "join Alice", "op Alice", "move Alice -50 65 -50", "Alice /spawn");
        await("Alice", "Teleported to spawn.");
        at("Alice", "40 65 40");
        run("join Bob");
        // With on-first-join set, Bob's first join places him at the stored spawn, and with
        // on-death set, so does his death.
        at("Bob", "40 65 40");
        run("move Bob 5 65 5", "die Bob");
        at("Bob", "40 65 40");
    }

    @Test
    void tpaAndTpahereAcceptDenyAndTimeout() {
        // A one-second request timeout means the request is gone after the 1.2 second wait.
        restart(config -> config.set("teleport.request-timeout-seconds", 1));
        run("join Alice", "join Bob", "move Alice 10 65 10");
        noWaits("Bob");
        run("Bob /tpa Alice");
        await("Alice", "Bob wants to teleport to you.");
        run("Alice /tpaccept");
        await("Bob", "Alice accepted your teleport request.");
        at("Bob", "10 65 10");
        // tpahere moves the player who accepts to the requester, here Bob to 20 65 20.
        run("move Alice 20 65 20", "Alice /tpahere Bob");
        await("Bob", "Alice wants you to teleport to them.");
        run("Bob /tpaccept");
        at("Bob", "20 65 20");
        run("Alice /tpahere Bob", "wait 1.2", "Bob /tpaccept");
        await("Bob", "You have no pending teleport request.");
        run("Alice /tpahere Bob", "Bob /tpdeny");
        await("Alice", "Bob denied your teleport request.");
    }

    @Test
    void backAfterTeleportAndAfterDeath() {
        run("join Alice", "Alice /back");
        await("Alice", "You have no previous location to return to.");
        noWaits("Alice");
        run("move Alice 10 65 10", "Alice /spawn");
        await("Alice", "Teleported to spawn.");
        run("Alice /back");
        await("Alice", "Returned to your previous location.");
        at("Alice", "10 65 10");
        // Death also records a position for /back.
        run("move Alice 20 65 20", "die Alice", "Alice /back");
        await("Alice", "Returned to your previous location.");
        at("Alice", "20 65 20");
    }

    @Test
    void warmupCancelledByMovingCooldownAndSafeLanding() {
        restart(config -> config.set("teleport.warmup-seconds", 1));
        run("join Alice", "move Alice 10 65 10", "Alice /sethome");
        await("Alice", "Home home set.");
        // Stone at 10 65 10 and 10 66 10 fills the home spot, so the landing is raised to 10 67
        // 10.
        run("block world 10 65 10 stone", "block world 10 66 10 stone", "move Alice 30 65 30");
        // A second /home replaces the first warmup; moving within the block keeps it, to another cancels it.
        run("Alice /home", "Alice /home");
        await("Alice", "Teleporting in 1 seconds.");
        await("Alice", "Teleporting in 1 seconds.");
        run("move Alice 30.7 65 30.2", "move Alice 31 65 30");
        await("Alice", "Teleport cancelled because you moved.");
        // After the cancel, waiting past the 1 second warmup leaves Alice at 31 65 30.
        run("wait 1.3");
        at("Alice", "31 65 30");
        run("Alice /home");
        await("Alice", "Teleported to home home.");
        at("Alice", "10 67 10");
        run("Alice /home");
        // The arrival starts a cooldown, so an immediate /home is refused.
        await("Alice", "seconds before teleporting again.");
    }

    @Test
    void settingsTakeBestPermittedGroupOverDefault() {
        // The values are written to the live config and read by a fresh TeleportSettings;
        // Effective holds home limit, warmup and cooldown in that order.
        FileConfiguration c = plugin().getConfig();
        c.set("teleport.groups.default.home-limit", 2);
        c.set("teleport.groups.default.warmup-seconds", 4);
        c.set("teleport.groups.default.cooldown-seconds", 6);
        c.set("teleport.groups.low.home-limit", 3);
        c.set("teleport.groups.low.cooldown-seconds", -2);
        c.set("teleport.groups.high.home-limit", 5);
        c.set("teleport.groups.high.warmup-seconds", 1);
        c.set("teleport.groups.tie.home-limit", 5);
        c.set("teleport.groups.tie.warmup-seconds", 9);
        run("join Alice");
        Player alice = player("Alice");
        TeleportSettings settings = new TeleportSettings(plugin());
        // With no group permissions the default gives (2, 4, 6).
        assertEquals(new Effective(2, 4, 6), settings.resolve(alice));
        run("perm Alice basisera.group.low true");
        // low gives home limit 3 and a cooldown of -2 that comes out as 0, and its warmup falls
        // back to the default 4.
        assertEquals(new Effective(3, 4, 0), settings.resolve(alice));
        run("perm Alice basisera.group.tie true", "perm Alice basisera.group.high true");
        // tie and high both give home limit 5, and high's warmup of 1 wins over tie's 9. The
        // cooldown is the default 6 rather than low's 0, so values come from one chosen group,
        // with the default filling its gaps.
        assertEquals(new Effective(5, 1, 6), settings.resolve(alice));
        noWaits("Alice");
        // The bypass permissions zero the warmup and cooldown but keep the home limit.
        assertEquals(new Effective(5, 0, 0), settings.resolve(alice));
    }
}
