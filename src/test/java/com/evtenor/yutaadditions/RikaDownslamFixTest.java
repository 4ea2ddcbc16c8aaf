/*
 * Binds move 52 to slot 6 and checks three cases. With no Rika, the press is refused and sets
 * cooldown 4. With Rika summoned near a spawned Gojo, it sets cooldown 8 and stuns and hurts only
 * Gojo. A repeat press, even with nocooldown on, hurts nothing in the next 10 ticks.
 */
package com.evtenor.yutaadditions;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class RikaDownslamFixTest {
    @TempDir
    Path gameDir;

    @Test
    void downslamHitsAroundRikaWithItsOwnCooldowns() throws Exception {
        Host host = TestHost.startWithSteve(gameDir);
        assertTrue(host.run("bind Steve 6 52").isEmpty());
        List<String> noRika = TestHost.run(host, "press Steve 6", "release Steve 6", "vars Steve");
        assertTrue(noRika.contains("[Steve action bar] You need to summon Rika!"));
        assertTrue(TestHost.line(noRika, "[vars Steve]").contains("| 6: 52 flow 0 cd 4 |"));

        // Pressing and releasing slot 5 summons Rika, and the reset first clears the cooldown of 4
        // that the refused press left.
        TestHost.run(host, "/resetcooldown Steve", "press Steve 5", "release Steve 5", "spawn gojo near Steve", "set Steve InnateDamageBoost 13", "tick 10");
        host.run("press Steve 6");
        assertTrue(host.run("vars Steve").get(0).contains("| 6: 52 flow 0 cd 8 |"));
        List<String> slam = host.run("tick 10");
        assertTrue(TestHost.line(slam, "[world] ShinjukuShowdownGojo").endsWith("gets effect movement_stun 50 ticks, amplifier 1"), slam.toString());
        // The 10.0 damage comes as cursedfate:innate with Steve as its source, after
        // InnateDamageBoost was set to 13.
        assertTrue(slam.stream().anyMatch(line -> line.startsWith("[world] ShinjukuShowdownGojo") && line.contains("hurt 10.0 by cursedfate:innate from Steve")));
        assertFalse(slam.stream().anyMatch(line -> line.startsWith("[world] Steve hurt") || line.startsWith("[world] Rika") && line.contains("hurt")));

        TestHost.run(host, "release Steve 6", "nocooldown on", "press Steve 6", "release Steve 6");
        assertFalse(host.run("tick 10").stream().anyMatch(line -> line.contains("hurt")));
    }
}
