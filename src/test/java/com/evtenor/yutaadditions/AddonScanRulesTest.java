package com.evtenor.yutaadditions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** What the scanner and the dispatcher make of the tests' add-ons: names kept and refused, ids, techniques and execute forms. */
class AddonScanRulesTest {
    @TempDir
    Path gameDir;

    @Test
    void descriptionStringsGiveNamesBySetabilityAndReleaseFormsAndRefuseCommandsRangesAndKeys() throws Exception {
        TestHost.installAddons(gameDir);
        Host host = TestHost.startWithSteve(gameDir);
        assertEquals(List.of("[suggest] 4 suggestions", "  Ice Mage: Frost Lance", "  Ice Mage: Glacier Crash", "  Ice Mage: Hail Storm", "  Ice Mage: Winter's End"),
                host.run("suggest Steve /yutaadditions copyable add Ice Mage:"));
        assertEquals(List.of("[Steve] added copyable move Ice Mage Hail Storm 115"), host.run("as Steve /yutaadditions copyable add Ice Mage: Hail Storm"));
        assertEquals(List.of("[Steve] added copyable move Ice Mage Winter's End 116"), host.run("as Steve /yutaadditions copyable add Ice Mage: Winter's End"));
        assertEquals(List.of("[suggest] 0 suggestions"), host.run("suggest Steve /yutaadditions copyable add Ember:"));
    }

    @Test
    void castsDispatchBySlotAndModuleTechniqueOnlyForSupportedExecuteForms() throws Exception {
        TestHost.installAddons(gameDir);
        Host host = TestHost.startWithSteve(gameDir);
        TestHost.run(host, "ring Steve on", "as Steve /yutaadditions debug addtohotbar Ice Mage: Glacier Crash Steve",
                "as Steve /yutaadditions debug addtohotbar Ice Mage: Hail Storm Steve", "as Steve /yutaadditions debug addtohotbar Phoenix: 113 Steve",
                "as Steve /yutaadditions debug addtohotbar Ember: 113 Steve", "press Steve 4");
        assertEquals(List.of("[Steve] Glacier Crash cast"), host.run("press Steve 1"));
        TestHost.run(host, "release Steve 1", "tick 60");
        assertEquals(List.of("[cursedfate] Steve casts ability 115 (Ice Mage), cursed energy spent 10"), host.run("press Steve 2"));
        TestHost.run(host, "release Steve 2", "tick 60");
        assertEquals(List.of("[Steve] Phoenix ability 1 cast"), host.run("press Steve 3"));
        TestHost.run(host, "release Steve 3", "tick 60");
        assertEquals(List.of("[Steve] Ember ability 1 cast"), host.run("press Steve 5"));
    }
}
