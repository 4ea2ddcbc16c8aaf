/*
 * Spawns a copied Rika and Steve's own Rika and checks that each summon's UUID goes to its own
 * store. Killing one must not touch the other's record. A copied Garuda from Star Rage is then
 * checked the same way against the base Garuda variable.
 */
package com.evtenor.yutaadditions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class CopiedSummonsTest {
    @TempDir
    Path gameDir;

    /**
     * Takes the fourth space-separated word of the first "[world] spawned " line, which the
     * asserts use as the spawned entity's UUID.
     */
    private static String spawned(List<String> printed) {
        return TestHost.line(printed, "[world] spawned ").split(" ")[3];
    }

    @Test
    void copiedRikaAndGarudaKeepTheBaseSummonUuidsApart() throws Exception {
        Host host = TestHost.startWithSteve(gameDir);
        TestHost.run(host, "as Steve /yutaadditions debug addtohotbar Cursed Partners: 51 Steve", "press Steve 4");
        String copiedRika = spawned(host.run("press Steve 1"));
        // The copied Rika is recorded in the mod's own state under copiedSummonUuid, not in the
        // base RikaUUID.
        assertTrue(host.run("state Steve").get(0).contains("copiedSummonUuid:\"" + copiedRika + "\""));
        TestHost.run(host, "release Steve 1", "press Steve 4", "tick 60");
        // After the copy hotbar is closed, slot 5 is the base hotbar's own Rika move, and its UUID
        // alone reaches RikaUUID.
        String ownRika = spawned(host.run("press Steve 5"));
        TestHost.run(host, "release Steve 5", "tick 10");
        assertEquals(List.of("[vars Steve] RikaUUID=" + ownRika), host.run("vars Steve RikaUUID"));

        // Killing the copied Rika removes its copied entry but leaves RikaUUID pointing at the
        // player's own Rika.
        TestHost.run(host, "kill " + copiedRika, "tick 10");
        assertEquals(List.of("[vars Steve] RikaUUID=" + ownRika), host.run("vars Steve RikaUUID"));
        assertTrue(host.run("state Steve").get(0).contains("entries:[]"));
        TestHost.run(host, "kill " + ownRika);
        assertEquals(List.of("[vars Steve] RikaUUID="), host.run("vars Steve RikaUUID"));

        // Ability 69 spawns Garuda. Ability 70 must still find that copied Garuda to make it
        // orbit.
        TestHost.run(host, "technique Steve Cursed Partners", "as Steve /yutaadditions debug addtohotbar Star Rage: 69 Steve",
                "as Steve /yutaadditions debug addtohotbar Star Rage: 70 Steve", "press Steve 4");
        String garuda = spawned(host.run("press Steve 1"));
        TestHost.run(host, "release Steve 1", "tick 60");
        assertTrue(TestHost.line(host.run("press Steve 2"), "[cursedfate] Steve casts ability 70").endsWith("Garuda orbits " + garuda));
        TestHost.run(host, "release Steve 2", "tick 20");
        // The copied Garuda never fills the base GaurdaUUID variable.
        assertEquals(List.of("[vars Steve] GaurdaUUID="), host.run("vars Steve GaurdaUUID"));
    }
}
