/*
 * Turns on both players' domains and spawns two characters near Steve. It checks that Steve gets
 * charge-free, domain-only copies with the domain cooldown, that Alex gets no state, and that
 * those copies vanish when the domain ends. With the ring on, stored copies become permanent, and
 * they return to single charges when the ring comes off.
 */
package com.evtenor.yutaadditions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class DomainCopiesTest {
    @TempDir
    Path gameDir;

    @Test
    void domainSamplesChargeFreeCopiesWithTheDomainCooldownAndTheRingKeepsStoredOnes() throws Exception {
        Files.createDirectories(gameDir.resolve("config"));
        // A minimum copied cooldown of 0 keeps the 88-tick result below from being raised.
        Files.writeString(gameDir.resolve("config/yuta_additions.json"), "{\"minimum_copied_cooldown_seconds\": 0}");
        Host host = TestHost.startWithSteve(gameDir);
        TestHost.run(host, "join Alex", "domain Alex on", "domain Steve on", "spawn sukuna near Steve", "spawn gojo near Steve", "press Steve 4", "tick 10");
        // The nearby characters' moves fill slots 1 to 3 and 5 to 7 of the copy hotbar, and slot 4
        // stays the toggle move 53.
        assertTrue(host.run("vars Steve").get(0).contains("| 1: 26 flow 3 cd 0 | 2: 27 flow 3 cd 0 | 3: 28 flow 3 cd 0 | 4: 53 flow 0 cd 0 | 5: 30 flow 1 cd 0 | 6: 1 flow 4 cd 0 | 7: 3 flow 4 cd 0 |"));
        // Alex is not a Cursed Partners player, so no copy state is stored for him.
        assertEquals("[state Alex] {}", host.run("state Alex").get(0));

        long castAt = host.level().m_46467_();
        TestHost.run(host, "press Steve 1", "release Steve 1", "tick 10");
        // 5 s x 1.25 x 0.70 = 4.375 s = 88 ticks, counted from the finish 4 ticks after the cast.
        assertTrue(host.run("state Steve").get(0).contains("abilityId:26,label:\"Dismantle\",sourceTechnique:\"Shrine\",ceMultiplier:1.0,damageMultiplier:1.0,"
                + "cooldownMultiplier:1.0,maxOutputCapable:0,chantFlow:3,permanent:0,domainOnly:1,debugAdded:0,charges:0,cooldownUntil:" + (castAt + 4 + 88)));
        // Ending the domain drops the domain-only copies.
        TestHost.run(host, "domain Steve off", "tick 10");
        assertTrue(host.run("state Steve").get(0).contains("entries:[]"));

        TestHost.run(host, "ring Steve on", "tick 40");
        for (String move : new String[] { "Dismantle", "Spiderweb", "LimitLess: 1", "LimitLess: 3", "LimitLess: 4" }) {
            host.run("as Steve /yutaadditions debug addtohotbar " + move + " Steve");
        }
        // Five moves are added, but only four are marked permanent.
        assertEquals(4, host.run("state Steve").get(0).split("permanent:1").length - 1);
        castAt = host.level().m_46467_();
        TestHost.run(host, "press Steve 1", "release Steve 1", "tick 10");
        // With the ring, the cast leaves charges at 0 and sets a cooldown of 125 ticks from the
        // finish.
        assertTrue(host.run("state Steve").get(0).contains("charges:0,cooldownUntil:" + (castAt + 4 + 125)));
        TestHost.run(host, "ring Steve off", "tick 10");
        String reverted = host.run("state Steve").get(0);
        assertEquals(0, reverted.split("permanent:1").length - 1, reverted);
        // Taking the ring off clears every permanent flag and gives the four stored moves one
        // charge each.
        assertEquals(4, reverted.split("charges:1").length - 1, reverted);
    }
}
