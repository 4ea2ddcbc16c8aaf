/*
 * One host, with the add-ons and Steve, is started for the whole class, so a move added as
 * copyable in one test stays in the catalog for the other. The first test checks which scanned
 * description strings become suggestible names and which ids they get. The second binds four
 * add-on moves to a cursed partner's hotbar and checks how each slot's cast is dispatched.
 */
package com.evtenor.yutaadditions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** What the scanner and the dispatcher make of the tests' add-ons: names kept and refused, ids, techniques and execute forms. */
class AddonScanRulesTest {
    @TempDir
    static Path gameDir;
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        TestHost.installAddons(gameDir);
        host = TestHost.startWithSteve(gameDir);
    }

    @Test
    void descriptionStringsGiveNamesBySetabilityAndReleaseFormsAndRefuseCommandsRangesAndKeys() {
        // The first line gives the count, so exactly these four Ice Mage names are suggested and
        // no others.
        assertEquals(List.of("[suggest] 4 suggestions", "  Ice Mage: Frost Lance", "  Ice Mage: Glacier Crash", "  Ice Mage: Hail Storm", "  Ice Mage: Winter's End"),
                host.run("suggest Steve /yutaadditions copyable add Ice Mage:"));
        // The scan gives Hail Storm and Winter's End ids 115 and 116, after Frost Lance 113 and
        // Glacier Crash 114.
        assertEquals(List.of("[Steve] added copyable move Ice Mage Hail Storm 115"), host.run("as Steve /yutaadditions copyable add Ice Mage: Hail Storm"));
        assertEquals(List.of("[Steve] added copyable move Ice Mage Winter's End 116"), host.run("as Steve /yutaadditions copyable add Ice Mage: Winter's End"));
        // Ember yields no names, yet its id 113 can still be bound by number further down.
        assertEquals(List.of("[suggest] 0 suggestions"), host.run("suggest Steve /yutaadditions copyable add Ember:"));
    }

    @Test
    void castsDispatchBySlotAndModuleTechniqueOnlyForSupportedExecuteForms() {
        // Alex joins as Steve's cursed partner and turns the ring on before Steve binds four moves
        // to Alex. Pressing 4 then shows the copy hotbar, so the fourth binding is reached with
        // key 5.
        TestHost.joinCursedPartner(host, "Alex");
        TestHost.run(host, "ring Alex on", "as Steve /yutaadditions debug addtohotbar Ice Mage: Glacier Crash Alex",
                "as Steve /yutaadditions debug addtohotbar Ice Mage: Hail Storm Alex", "as Steve /yutaadditions debug addtohotbar Phoenix: 113 Alex",
                "as Steve /yutaadditions debug addtohotbar Ember: 113 Alex", "press Alex 4");
        assertEquals(List.of("[Alex] Glacier Crash cast"), host.run("press Alex 1"));
        // Each later press comes after a release and 60 ticks.
        TestHost.run(host, "release Alex 1", "tick 60");
        // Hail Storm is dispatched to the base ability with its id and technique, which spends
        // cursed energy, unlike Glacier Crash's own cast message.
        assertEquals(List.of("[cursedfate] Alex casts ability 115 (Ice Mage), cursed energy spent 10"), host.run("press Alex 2"));
        TestHost.run(host, "release Alex 2", "tick 60");
        assertEquals(List.of("[Alex] Phoenix ability 1 cast"), host.run("press Alex 3"));
        TestHost.run(host, "release Alex 3", "tick 60");
        assertEquals(List.of("[Alex] Ember ability 1 cast"), host.run("press Alex 5"));
    }
}
