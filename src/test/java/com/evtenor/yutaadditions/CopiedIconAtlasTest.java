/*
 * Installs the addon techniques, copies two Ice Mage moves and opens Steve's copy hotbar. It then
 * reads single pixels of the base ability atlas to check that the addon icons are painted into it.
 * They should disappear while a screen is open or the hotbar is closed, and come back on the next
 * HUD frame.
 */
package com.evtenor.yutaadditions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class CopiedIconAtlasTest {
    @TempDir
    Path gameDir;

    @Test
    void openCopyHotbarPutsAddonIconsByChantFlowIntoTheBaseAtlasUntilAScreenOpensOrItCloses() throws Exception {
        TestHost.installAddons(gameDir);
        Host host = TestHost.startWithSteve(gameDir);
        TestHost.run(host, "as Steve /yutaadditions debug addtohotbar Ice Mage: Frost Lance Steve",
                "as Steve /yutaadditions debug addtohotbar Ice Mage: Glacier Crash Steve", "press Steve 4", "hud");
        // Both addon icons are expected at their atlas positions once the HUD has drawn with the
        // copy hotbar open.
        assertEquals(List.of("[pixel] cursedfate:textures/screens/abilities.png 1582,0 = ffff9933 (ABGR)"), host.run("pixel cursedfate:textures/screens/abilities.png 1582 0"));
        assertEquals(List.of("[pixel] cursedfate:textures/screens/abilities.png 1609,13 = ffccff66 (ABGR)"), host.run("pixel cursedfate:textures/screens/abilities.png 1609 13"));

        // Opening the config screen and letting a tick pass clears the painted pixel back to
        // transparent.
        TestHost.run(host, "as Steve /yutaadditions config", "tick");
        assertEquals(List.of("[pixel] cursedfate:textures/screens/abilities.png 1582,0 = 00000000 (ABGR)"), host.run("pixel cursedfate:textures/screens/abilities.png 1582 0"));
        // Closing the screen and drawing the HUD again repaints the icon, because the copy hotbar
        // is still open.
        TestHost.run(host, "click Close", "hud");
        assertEquals(List.of("[pixel] cursedfate:textures/screens/abilities.png 1582,0 = ffff9933 (ABGR)"), host.run("pixel cursedfate:textures/screens/abilities.png 1582 0"));
        // A second press of slot 4 closes the copy hotbar, and the pixel is cleared again.
        TestHost.run(host, "press Steve 4", "hud");
        assertEquals(List.of("[pixel] cursedfate:textures/screens/abilities.png 1582,0 = 00000000 (ABGR)"), host.run("pixel cursedfate:textures/screens/abilities.png 1582 0"));
    }
}
