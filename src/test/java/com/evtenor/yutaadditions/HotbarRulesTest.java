/*
 * Shares one host across all tests. The setup allows discarding on cooldown and gives Cleave and
 * Spiderweb their multipliers. The tests check CE costs, cooldown lengths with and without the
 * domain, the relay of a late base-mod cooldown, the end of a pending cast, preset switches and a
 * lapsed copied technique.
 */
package com.evtenor.yutaadditions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cursedfate.procedures.AbilityCooldownSetProcedure;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** Cooldowns, cursed energy, the end of a pending cast, preset switches and discards of copied moves, with Cleave at CE x0.5 and CD x2 and Spiderweb at CE x2. */
class HotbarRulesTest {
    /**
     * The host is static, so each later test joins its own player to avoid Steve's state.
     */
    @TempDir
    static Path gameDir;
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        Files.createDirectories(gameDir.resolve("config"));
        // Turning this setting off lets the second test discard a move that is still cooling down.
        Files.writeString(gameDir.resolve("config/yuta_additions.json"), "{\"block_discard_on_cooldown\": false}");
        Files.writeString(gameDir.resolve("config/yuta_additions_moves.json"), "{\"extraMoves\": [{\"technique\": \"Shrine\", \"abilityId\": 27,"
                + " \"label\": \"Cleave\", \"ceMultiplier\": 0.5, \"cooldownMultiplier\": 2.0}, {\"technique\": \"Shrine\", \"abilityId\": 28, \"label\": \"Spiderweb\", \"ceMultiplier\": 2.0}]}");
        host = TestHost.startWithSteve(gameDir);
    }

    /**
     * Finds the state entry with the given ability id and reads the cooldownUntil inside the same
     * braces. The test fails if no such entry exists.
     */
    static long cooldownUntil(String player, int abilityId) {
        Matcher matcher = Pattern.compile("\\{abilityId:" + abilityId + ",[^}]*cooldownUntil:(\\d+)").matcher(host.run("state " + player).get(0));
        assertTrue(matcher.find());
        return Long.parseLong(matcher.group(1));
    }

    @Test
    void cooldownsScaleByConfigMoveAndDomainWithAMinimumAndALateCooldownIsRelayedOnce() {
        TestHost.run(host, "ring Steve on", "as Steve /yutaadditions debug addtohotbar Shrine: 27 Steve",
                "as Steve /yutaadditions debug addtohotbar Shrine: 28 Steve", "press Steve 4", "press Steve 1");
        // Cleave's x0.5 cost takes 5 from Steve's 100 cursed energy.
        assertEquals(List.of("[vars Steve] CursedEnegry=95"), host.run("vars Steve CursedEnegry"));
        TestHost.run(host, "release Steve 1", "tick 4");
        long finished = host.level().m_46467_();
        // The cooldown counts from the finish, 4 ticks after release, and runs 250 ticks.
        assertEquals(finished + 250, cooldownUntil("Steve", 27));

        // Two late cooldown sets from the base procedure arrive after the cast ended. Together
        // they move the copy's end to 1000 ticks after the finish.
        AbilityCooldownSetProcedure.execute(host.level(), host.player("Steve"), 20);
        AbilityCooldownSetProcedure.execute(host.level(), host.player("Steve"), 40);
        assertEquals(finished + 1000, cooldownUntil("Steve", 27));

        TestHost.run(host, "/resetcooldown Steve", "domain Steve on", "tick 60", "set Steve CursedEnegry 100", "press Steve 1", "release Steve 1", "tick 4");
        // With the domain on, the same cast ends 175 ticks later instead of 250.
        assertEquals(host.level().m_46467_() + 175, cooldownUntil("Steve", 27));
        TestHost.run(host, "tick 60", "press Steve 2");
        // Spiderweb's x2 cost takes 25 from 100.
        assertEquals(List.of("[vars Steve] CursedEnegry=75"), host.run("vars Steve CursedEnegry"));
        TestHost.run(host, "release Steve 2", "tick 4");
        assertEquals(host.level().m_46467_() + 160, cooldownUntil("Steve", 28));
    }

    @Test
    void aHeldCastBlocksThePresetSwitchEndsFourTicksAfterReleaseAndMayBeDiscardedOnCooldown() {
        TestHost.joinCursedPartner(host, "Alex");
        TestHost.run(host, "ring Alex on", "as Steve /yutaadditions debug addtohotbar Shrine: 28 Alex",
                "press Alex 4", "press Alex 1", "presetswitch Alex");
        assertEquals(List.of("[vars Alex] PresetSwich=false"), host.run("vars Alex PresetSwich"));
        TestHost.run(host, "release Alex 1", "tick 3");
        // Three ticks after release the cast is still pending. One more tick clears it.
        assertTrue(host.run("state Alex").get(0).contains("pendingAbilityId:28"), host.run("state Alex").get(0));
        host.run("tick 1");
        assertFalse(host.run("state Alex").get(0).contains("pendingAbilityId"));
        TestHost.run(host, "sneak Alex on", "press Alex 1");
        // Because discarding on cooldown is allowed, the sneak press removes the entry right away.
        assertTrue(host.run("state Alex").get(0).contains("entries:[]"));
    }

    @Test
    void aLapsedCastTechniqueGivesBackCursedPartnersAndKeepsTheBaseHotbar() {
        TestHost.joinCursedPartner(host, "Eve");
        // Slot 6 is bound to 52 on the base hotbar. The 210-tick wait lets the Star Rage cast's
        // borrowed technique lapse.
        TestHost.run(host, "bind Eve 6 52", "ring Eve on", "as Steve /yutaadditions debug addtohotbar Star Rage: 72 Eve",
                "press Eve 4", "release Eve 4", "press Eve 1", "release Eve 1", "tick 210");
        // The technique is back to Cursed Partners while the copy hotbar, with 72 in slot 1, stays
        // open.
        assertEquals(List.of("[vars Eve] Technique=Cursed Partners AbilityNum1=72 AbilityNum4=53"), host.run("vars Eve Technique AbilityNum1 AbilityNum4"));
        TestHost.run(host, "press Eve 4", "release Eve 4", "tick 10");
        // Closing the copy hotbar puts back the base slots 53, 51 and 52.
        assertEquals(List.of("[vars Eve] AbilityNum4=53 AbilityNum5=51 AbilityNum6=52"), host.run("vars Eve AbilityNum4 AbilityNum5 AbilityNum6"));
    }
}
