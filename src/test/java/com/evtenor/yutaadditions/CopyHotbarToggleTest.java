/*
 * Toggles Steve's copy hotbar with slot 4 and checks the chime, the copy slot layout, the backup
 * of the base slot and the restore. It then checks that Alex, without the client mod, still gets
 * the open chime.
 */
package com.evtenor.yutaadditions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class CopyHotbarToggleTest {
    @TempDir
    Path gameDir;

    @Test
    void copyKeyOpensTheCopyHotbarAndRestoresTheBaseOneWithAChime() throws Exception {
        Host host = TestHost.startWithSteve(gameDir);
        TestHost.run(host, "as Steve /yutaadditions debug addtohotbar Dismantle Steve",
                "as Steve /yutaadditions debug addtohotbar LimitLess: Lapse Blue Steve");

        // The open chime plays at pitch 1.35. The close chime later plays at 1.05.
        assertEquals(List.of("[client sound] minecraft:block.amethyst_block.chime volume 0.28 pitch 1.35"), host.run("press Steve 4"));
        String open = host.run("vars Steve").get(0);
        // Copied moves fill slots 1 and 2, slot 4 keeps the toggle move 53, and slot 5 is emptied.
        assertTrue(open.contains("| 1: 26 flow 3 cd 0 | 2: 1 flow 4 cd 0 | 3: 0 flow 0 cd 0 | 4: 53 flow 0 cd 0 | 5: 0 flow 0 cd 0 |"), open);
        // Base slot 5, which held ability 51, is saved in the state so it can be put back on
        // close.
        assertTrue(host.run("state Steve").get(0).contains("{hotbarSlot:5,baseSlot:5,abilityId:51"));
        assertTrue(host.run("press Steve 4").contains("[client sound] minecraft:block.amethyst_block.chime volume 0.28 pitch 1.05"));
        // After closing, the copied slots are empty again and slot 5 has 51 back.
        assertTrue(host.run("vars Steve").get(0).contains("| 1: 0 flow 0 cd 0 | 2: 0 flow 0 cd 0 | 3: 0 flow 0 cd 0 | 4: 53 flow 0 cd 0 | 5: 51 flow 0 cd 0 |"));

        TestHost.run(host, "join Alex noclient", "technique Alex Cursed Partners", "bind Alex 4 53");
        // Alex has no client mod, so the chime is played for him from outside the client and shows
        // under his name.
        assertEquals(List.of("[Alex sound] minecraft:block.amethyst_block.chime volume 0.28 pitch 1.35"), host.run("press Alex 4"));
    }
}
