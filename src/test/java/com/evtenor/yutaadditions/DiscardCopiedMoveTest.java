/*
 * Checks that a sneaking press on a copied move discards it only after enough of the cooldown has
 * passed.
 */
package com.evtenor.yutaadditions;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class DiscardCopiedMoveTest {
    @TempDir
    Path gameDir;

    @Test
    void sneakPressDiscardsOnlyOnceTheCooldownIsNearlyOver() throws Exception {
        Host host = TestHost.startWithSteve(gameDir);
        // A sneak press ten ticks after the cast comes too early, so the Dismantle entry is kept.
        TestHost.run(host, "ring Steve on", "as Steve /yutaadditions debug addtohotbar Dismantle Steve", "press Steve 4",
                "press Steve 1", "release Steve 1", "tick 10", "sneak Steve on", "press Steve 1");
        assertTrue(host.run("state Steve").get(0).contains("abilityId:26"));

        // After 150 more ticks the same sneak press removes the entry.
        TestHost.run(host, "tick 150", "press Steve 1");
        assertTrue(host.run("state Steve").get(0).contains("entries:[]"));
    }
}
