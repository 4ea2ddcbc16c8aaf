/*
 * Copies a LimitLess domain and a Calamitous Shrine domain and presses each. It checks, through
 * the HUD draw list, that each overlay lays out its technique's variant icons with holder frames
 * and marks the current variant as selected.
 */
package com.evtenor.yutaadditions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class DomainSelectorOverlayTest {
    @TempDir
    Path gameDir;

    @Test
    void overlayDrawsTheVariantIconsWithTheCurrentOneSelected() throws Exception {
        Host host = TestHost.startWithSteve(gameDir);
        TestHost.run(host, "as Steve /yutaadditions debug addtohotbar Calamitous Shrine: 100 Steve",
                "as Steve /yutaadditions debug addtohotbar LimitLess: 6 Steve", "press Steve 4", "press Steve 2", "press Steve 2");
        // Each holder frame is 40x40 and sits 2 pixels up and left of its 36x36 icon, for example
        // icon 168,133 and holder 166,131.
        assertEquals(List.of("[hud] 8 drawn",
                "  blit cursedfate:textures/screens/02uvdomainvarient.png at 168,133 size 36x36",
                "  blit cursedfate:textures/screens/normaluvdomainvarient.png at 223,133 size 36x36",
                "  blit cursedfate:textures/screens/domainvarientholder.png at 166,131 size 40x40",
                "  blit cursedfate:textures/screens/domainvarientholderselected.png at 221,131 size 40x40"), host.run("hud").subList(0, 5));

        // After release and a 60-tick wait, slot 1 opens the Shrine selector with three variants,
        // and the first is selected.
        TestHost.run(host, "release Steve 2", "tick 60", "press Steve 1");
        assertEquals(List.of("[hud] 10 drawn",
                "  blit cursedfate:textures/screens/closedshrinevarient.png at 132,134 size 36x36",
                "  blit cursedfate:textures/screens/openshrinevarient.png at 195,134 size 36x36",
                "  blit cursedfate:textures/screens/incompleteshrinevarient.png at 258,134 size 36x36",
                "  blit cursedfate:textures/screens/domainvarientholderselected.png at 130,132 size 40x40",
                "  blit cursedfate:textures/screens/domainvarientholder.png at 193,132 size 40x40",
                "  blit cursedfate:textures/screens/domainvarientholder.png at 256,132 size 40x40"), host.run("hud").subList(0, 7));
    }
}
