/*
 * Registers Dismantle with CE x0.5 and damage x1.5 through the moves file, opens Steve's copy
 * hotbar and casts it. The asserts follow the cast from the technique switch, through the takeover
 * of the pending cooldown, to the spent charge and a later ring-enabled recast.
 */
package com.evtenor.yutaadditions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class CopiedCastTest {
    @TempDir
    Path gameDir;

    @Test
    void castUsesTheMovesMultipliersTakesOverTheCooldownAndSpendsTheCharge() throws Exception {
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/yuta_additions_moves.json"),
                "{\"extraMoves\":[{\"technique\":\"Shrine\",\"abilityId\":26,\"label\":\"Dismantle\",\"ceMultiplier\":0.5,\"damageMultiplier\":1.5}]}");
        Host host = TestHost.startWithSteve(gameDir);
        TestHost.run(host, "as Steve /yutaadditions debug addtohotbar Dismantle Steve",
                "as Steve /yutaadditions debug addtohotbar LimitLess: Lapse Blue Steve", "press Steve 4");

        // Slot 3 of the copy hotbar is empty, so pressing it produces no output.
        assertEquals(List.of(), host.run("press Steve 3"));
        host.run("press Steve 1");
        String casting = host.run("vars Steve").get(0);
        // While the press is held, the player runs as Shrine with copy id 26, and the multiplied
        // CE and damage values are in place.
        assertTrue(casting.contains("Technique=Shrine") && casting.contains("CursedEnegry=95 DamageValue=15 CopyId=26 AbilityToCast=26"), casting);
        // The cooldown to hand to the copied entry is kept as pending until the cast ends.
        assertTrue(host.run("state Steve").get(0).contains("pendingCooldownTicks:160"));

        TestHost.run(host, "release Steve 1", "tick 10");
        String after = host.run("vars Steve").get(0);
        // Ten ticks after release the technique is back to Cursed Partners, the copy ids are
        // cleared, and slot 1 shows a cooldown of 3.
        assertTrue(after.contains("Technique=Cursed Partners | 1: 1 flow 4 cd 3 | 2: 0 flow 0") && after.contains("CopyId=0 AbilityToCast=0"), after);
        // A press while the copied move is spent or cooling down does nothing.
        assertEquals(List.of(), host.run("press Steve 1"));

        // With the ring on and 60 ticks waited, the move can be cast again. Slot 1 now shows 7,
        // and the count drops by one over the next 20 ticks.
        TestHost.run(host, "ring Steve on", "tick 60", "press Steve 1", "release Steve 1", "tick 10");
        assertTrue(host.run("vars Steve").get(0).contains("| 1: 1 flow 4 cd 7 |"));
        host.run("tick 20");
        assertTrue(host.run("vars Steve").get(0).contains("| 1: 1 flow 4 cd 6 |"));
    }
}
