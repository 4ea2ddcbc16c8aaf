/*
 * Checks the effect of the base mod's hooks on the copy hotbar. A preset switch turns the copy
 * hotbar off and flips PresetSwich on each call, and /resetcooldown clears the global lockout.
 * Ability descriptions are replaced for the copy move 53 but not for 52, and pressing slot 5 after
 * 200 ticks sets a base cooldown of 5 there.
 */
package com.evtenor.yutaadditions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class BaseHooksTest {
    @TempDir
    Path gameDir;

    @Test
    void presetSwitchCooldownResetCopyDescriptionAndBaseCooldown() throws Exception {
        Host host = TestHost.startWithSteve(gameDir);
        // A preset switch made while the copy hotbar is shown leaves its state inactive.
        TestHost.run(host, "as Steve /yutaadditions debug addtohotbar Dismantle Steve", "press Steve 4", "presetswitch Steve");
        assertTrue(host.run("state Steve").get(0).contains("active:0"));
        assertEquals(List.of("[vars Steve] PresetSwich=true"), host.run("vars Steve PresetSwich"));
        TestHost.run(host, "presetswitch Steve");
        assertEquals(List.of("[vars Steve] PresetSwich=false"), host.run("vars Steve PresetSwich"));

        // A cast and release with the ring on sets a global lockout first, so the reset below has
        // something to clear.
        TestHost.run(host, "press Steve 4", "press Steve 1", "release Steve 1", "tick 10", "ring Steve on");
        TestHost.run(host, "/resetcooldown Steve");
        assertTrue(host.run("state Steve").get(0).contains("globalLockoutUntil:0"));

        TestHost.run(host, "set Steve AbilityToBind 53");
        assertEquals(List.of("[describe] Copy§r: Toggle the copy hotbar."), host.run("describe Steve 1"));
        assertEquals(List.of("[describe] "), host.run("describe Steve 6"));
        assertEquals(List.of("[describe] Ability 53 line 8"), host.run("describe Steve 8"));
        TestHost.run(host, "set Steve AbilityToBind 52");
        assertEquals(List.of("[describe] Ability 52 line 1"), host.run("describe Steve 1"));

        TestHost.run(host, "press Steve 4", "tick 200", "press Steve 5");
        assertTrue(host.run("vars Steve").get(0).contains("| 5: 51 flow 0 cd 5 |"));
    }
}
