/*
 * Turns off the chime in the config screen, then opens the copy hotbar and counts the HUD frames
 * that outline the copy slot. It also checks that nothing is drawn once the hotbar is closed and a
 * screen is open.
 */
package com.evtenor.yutaadditions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class HotbarPulseTest {
    @TempDir
    Path gameDir;

    @Test
    void syncThatOpensTheCopyHotbarPulsesTheCopySlotForTwelveFramesAndTheChimeFollowsItsSetting() throws Exception {
        Host host = TestHost.startWithSteve(gameDir);
        // Option 10 is the chime toggle: after saving, opening the hotbar plays no sound.
        TestHost.run(host, "as Steve /yutaadditions config", "click 10", "click Save", "click Close");
        assertEquals(List.of(), host.run("press Steve 4"));
        // The first frame draws four fills that outline the 20x20 copy slot at 203,218.
        assertEquals(List.of("[hud] 4 drawn", "  fill 203,218 to 223,219 color 9058d4e5", "  fill 203,237 to 223,238 color 9058d4e5",
                "  fill 203,218 to 204,238 color 9058d4e5", "  fill 222,218 to 223,238 color 9058d4e5"), host.run("hud"));
        for (int frame = 2; frame <= 11; frame++) {
            host.run("hud");
        }
        // The twelfth frame still draws the outline, in the same colour with a lower alpha byte.
        assertEquals("  fill 203,218 to 223,219 color 0c58d4e5", host.run("hud").get(1));
        // From the thirteenth frame on, the outline is no longer drawn.
        assertEquals(List.of("[hud] 0 drawn"), host.run("hud"));

        TestHost.run(host, "press Steve 4", "as Steve /yutaadditions config");
        assertEquals(List.of("[hud] 0 drawn"), host.run("hud"));
    }
}
