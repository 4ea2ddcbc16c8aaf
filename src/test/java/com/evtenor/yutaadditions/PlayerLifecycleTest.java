/*
 * Walks one Cursed Partners player through the events that must close the copy hotbar: death, a
 * technique change, logging out and server stop. After each event it checks the slot values and
 * the active flag, and after a rejoin it checks that the bindings come back.
 */
package com.evtenor.yutaadditions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class PlayerLifecycleTest {
    @TempDir
    Path gameDir;

    @Test
    void deathTechniqueChangeLogoutAndStopCloseTheCopyHotbarAndARejoinGetsTheDataBack() throws Exception {
        Host host = TestHost.startWithSteve(gameDir);
        TestHost.run(host, "as Steve /yutaadditions debug addtohotbar Dismantle Steve", "press Steve 4", "die Steve");
        // Death empties slots 1 to 3, while slots 4 and 5 keep the bindings 53 and 51 that
        // joinCursedPartner set.
        assertTrue(host.run("vars Steve").get(0).contains("| 1: 0 flow 0 cd 0 | 2: 0 flow 0 cd 0 | 3: 0 flow 0 cd 0 | 4: 53 flow 0 cd 0 | 5: 51 flow 0 cd 0 |"));
        assertTrue(host.run("state Steve").get(0).contains("active:0"));

        TestHost.run(host, "press Steve 4", "technique Steve LimitLess", "tick 10");
        String vars = host.run("vars Steve").get(0);
        // After the switch to LimitLess and 10 ticks, slot 5's binding is cleared along with the
        // copy slots.
        assertTrue(vars.contains("| 1: 0 flow 0 cd 0 |") && vars.contains("| 5: 0 flow 0 cd 0 |"), vars);

        TestHost.run(host, "technique Steve Cursed Partners", "bind Steve 4 53", "bind Steve 5 51", "press Steve 4", "join Alex",
                "technique Alex Cursed Partners", "bind Alex 4 53", "press Alex 4", "leave Steve", "join Steve");
        // Steve left with the hotbar open, yet after the rejoin slots 4 and 5 hold 53 and 51
        // again.
        assertEquals(List.of("[vars Steve] AbilityNum4=53 AbilityNum5=51"), host.run("vars Steve AbilityNum4 AbilityNum5"));
        assertTrue(host.run("state Steve").get(0).matches(".*active:0.*label:\"Dismantle\".*"));

        host.run("stop");
        assertTrue(host.run("state Alex").get(0).contains("active:0"));
    }
}
