/*
 * One host, started once with Steve, serves both tests. The first test builds a full state on
 * Steve, copies it through load and save onto a second player and compares the two tags piece by
 * piece. The second fills Bob's stored copies to the limit and toggles the ring.
 */
package com.evtenor.yutaadditions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** The copy state stored on a player: its round trip, entry order, stored limits, charges and ring permanence. */
class StateRulesTest {
    @TempDir
    static Path gameDir;
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.startWithSteve(gameDir);
    }

    @Test
    void stateSurvivesALoadAndSaveWithItsSnapshotMenuSlotsPendingCastAndOverride() {
        // Menu slot 2 gets id 7 and a description, two moves are added a tick apart, and pressing
        // slot 4 then slot 1 leaves move 26 as the pending cast asserted below.
        TestHost.run(host, "set Steve MenuAbilitySlotId2 7", "set Steve AbilityMenuDescribsion2 Blue", "as Steve /yutaadditions debug addtohotbar Dismantle Steve",
                "tick 5", "as Steve /yutaadditions debug addtohotbar LimitLess: Lapse Blue Steve", "press Steve 4", "press Steve 1");
        ServerPlayer steve = host.player("Steve");
        host.run("join Alex noclient");
        ServerPlayer alex = host.player("Alex");
        // Alex is a separate player that receives the saved state, so his tag can be compared with
        // Steve's own.
        YutaAdditionsState.load(steve).save(alex);
        String saved = alex.getPersistentData().toString();
        assertEquals(fields(steve.getPersistentData().toString()), fields(saved));
        assertTrue(saved.contains("menuSlots:[{menuSlot:1,menuAbilitySlotId:0.0,guiAbilityFlowChant:0.0,abilityMenuDescription:\"\"}, {menuSlot:2,menuAbilitySlotId:7.0"), saved);
        assertTrue(saved.contains("pendingAbilityId:26") && saved.contains("techniqueOverride:{technique:\"Shrine\",original:\"Cursed Partners\""), saved);
        // Move 26 was added first, so its entry must be written before the entry with abilityId 1.
        assertTrue(saved.indexOf("abilityId:26,") < saved.indexOf("abilityId:1,"), saved);
    }

    /** The key:value pieces of a tag's text, in order, for tags whose top-level keys were written in another order. */
    static List<String> fields(String tag) {
        // Splits on braces, brackets and commas, drops blank pieces and sorts the rest, so the
        // comparison ignores order: {a:1,b:[2]} gives 2, a:1, b:.
        return Arrays.stream(tag.split("[{},\\[\\]]")).filter(part -> !part.isBlank()).sorted().toList();
    }

    @Test
    void storedCopiesStopAtTheSlotLimitRefreshKeepsOrderAndTheRingMakesCopiesPermanent() {
        TestHost.joinCursedPartner(host, "Bob");
        TestHost.run(host, "as Steve /yutaadditions debug addtohotbar Dismantle Bob", "tick 1", "as Steve /yutaadditions debug addtohotbar Shrine: 27 Bob",
                "tick 1", "as Steve /yutaadditions debug addtohotbar Shrine: 28 Bob", "tick 1");
        // Three moves fill the stored slots, so a fourth add is refused with a line that contains
        // !.
        assertTrue(String.join("", host.run("as Steve /yutaadditions debug addtohotbar Shrine: 30 Bob")).contains("!"));
        host.run("as Steve /yutaadditions debug addtohotbar Dismantle Bob");
        host.run("press Bob 4");
        // Re-adding Dismantle did not reorder anything: slots 1 to 3 still hold 26, 27 and 28 in
        // the order they were added.
        assertEquals(List.of("[vars Bob] AbilityNum1=26 AbilityNum2=27 AbilityNum3=28 AbilityNum5=0"), host.run("vars Bob AbilityNum1 AbilityNum2 AbilityNum3 AbilityNum5"));

        TestHost.run(host, "ring Bob on", "tick 10", "as Steve /yutaadditions debug addtohotbar Shrine: 30 Bob");
        String state = host.run("state Bob").get(0);
        // With the ring on, the previously refused move 30 is stored as permanent with 0 charges.
        // Turning the ring off leaves it non-permanent with 1 charge.
        assertTrue(state.contains("abilityId:30,") && state.contains("permanent:1,domainOnly:0,debugAdded:1,charges:0"), state);
        TestHost.run(host, "ring Bob off", "tick 10");
        state = host.run("state Bob").get(0);
        assertTrue(state.contains("permanent:0,domainOnly:0,debugAdded:1,charges:1") && !state.contains("permanent:1"), state);
    }
}
