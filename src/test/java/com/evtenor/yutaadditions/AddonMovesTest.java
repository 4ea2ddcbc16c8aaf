/*
 * Drives the host end to end with the tests' add-ons installed. It checks that scanned add-on
 * moves are suggested under their technique, that one can be added as copyable and is shown in the
 * moves screen with its id, and that two can be bound to Steve's hotbar. It then casts and
 * releases slot 1 and checks that, ten ticks later, the innate menu is laid out afresh without the
 * copied entry. The temp directory is an instance field, so this test gets a fresh one.
 */
package com.evtenor.yutaadditions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class AddonMovesTest {
    @TempDir
    Path gameDir;

    @Test
    void scannedAddonMovesAreNamedCopiedCastReleasedAndShownInTheInnateMenu() throws Exception {
        TestHost.installAddons(gameDir);
        Host host = TestHost.startWithSteve(gameDir);
        assertTrue(host.run("suggest Steve /yutaadditions copyable add Ice Mage:").containsAll(List.of("  Ice Mage: Frost Lance", "  Ice Mage: Glacier Crash")));
        List<String> phoenix = host.run("suggest Steve /yutaadditions copyable add Phoenix:");
        // The Phoenix list must include the scanned name and must not mention "Fire Bird"; the
        // list's text is passed as the failure message.
        assertTrue(phoenix.contains("  Phoenix: Hourai Cinderfall") && !phoenix.toString().contains("Fire Bird"), phoenix.toString());
        assertEquals(List.of("[Steve] added copyable move Ice Mage Frost Lance 113"), host.run("as Steve /yutaadditions copyable add Ice Mage: Frost Lance"));
        // A name known only under Ice Mage is refused when typed under Phoenix.
        assertEquals(List.of("[Steve !] unknown move Frost Lance for Phoenix use a technique qualified suggestion"),
                host.run("as Steve /yutaadditions copyable add Phoenix: Frost Lance"));
        TestHost.run(host, "as Steve /yutaadditions", "click Ice Mage");
        assertTrue(host.run("screen").containsAll(List.of("  text \"Frost Lance (113)\" at 161,81", "  text \"Glacier Crash (114)\" at 161,103")));

        TestHost.run(host, "click Close", "as Steve /yutaadditions debug addtohotbar Ice Mage: Frost Lance Steve",
                "as Steve /yutaadditions debug addtohotbar Ice Mage: Glacier Crash Steve", "press Steve 4");
        // After the copy hotbar is shown, slot 1 holds id 113 with chant flow 0, and slot 3 holds
        // 115 with description "-".
        assertEquals(List.of("[vars Steve] MenuAbilitySlotId1=113 GuiAbilityFlowChant1=0 AbilityMenuDescribsion1=Frost Lance MenuAbilitySlotId3=115 AbilityMenuDescribsion3=-"),
                host.run("vars Steve MenuAbilitySlotId1 GuiAbilityFlowChant1 AbilityMenuDescribsion1 MenuAbilitySlotId3 AbilityMenuDescribsion3"));
        assertEquals(List.of("[Steve] Frost Lance cast under Ice Mage / Innate"), host.run("press Steve 1"));
        // Casting from the copy hotbar leaves the Menu variable empty.
        assertEquals(List.of("[vars Steve] Menu="), host.run("vars Steve Menu"));
        assertEquals(List.of("[Steve] Ice Mage ability released"), host.run("release Steve 1"));
        // The ten ticks come between the release and the next press, so the rebuilt innate menu
        // appears only on that later press.
        host.run("tick 10");
        assertTrue(host.run("press Steve 4").contains("[cursedfate] Innate menu of Steve laid out afresh"));
        assertFalse(host.run("vars Steve AbilityMenuDescribsion1").get(0).contains("Frost Lance"));
    }
}
