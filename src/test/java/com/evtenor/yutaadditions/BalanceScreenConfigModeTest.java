/*
 * Opens the config page as Steve after binding Dismantle and showing the copy hotbar. It types
 * values, including one that does not parse, switches tabs, toggles two buttons and saves. It then
 * checks the values shown, the JSON written under config, and that after one tick Steve's hotbar
 * holds only the base slots.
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

class BalanceScreenConfigModeTest {
    @TempDir
    Path gameDir;

    @Test
    void configModeSavesClampedValuesKeepsTypedTextAcrossTabsAndDisablingRestoresTheBaseHotbar() throws Exception {
        Host host = TestHost.startWithSteve(gameDir);
        // Typing 9 into box 6 is shown as 6 after saving, "abc" in the Cooldowns box keeps the
        // saved lockout at 50, and the two clicks on the Core tab turn the copy ring permanence
        // and button 5 off.
        TestHost.run(host, "as Steve /yutaadditions debug addtohotbar Dismantle Steve", "press Steve 4", "as Steve /yutaadditions config",
                "type 6 9", "type 8 3", "click Cooldowns", "type 5 abc", "click Core", "click 9", "click 5", "click Save");
        List<String> screen = host.run("screen");
        assertTrue(screen.containsAll(List.of("  0 button > Core", "  5 button Off", "  6 box [6] No Ring Slots", "  7 box [6] Ring Slots",
                "  8 box [3] No Ring Charges", "  9 button Off")), screen.toString());
        String saved = Files.readString(gameDir.resolve("config/yuta_additions.json"));
        assertTrue(saved.contains("\"no_ring_slots\": 6") && saved.contains("\"no_ring_charges\": 3") && saved.contains("\"ring_copies_permanent\": false")
                && saved.contains("\"global_lockout_ticks\": 50"), saved);
        // Only after a tick does the hotbar show ids 53 and 51 in slots 4 and 5, with slots 1 to 3
        // empty.
        host.run("tick");
        assertTrue(host.run("vars Steve").get(0).contains("| 1: 0 flow 0 cd 0 | 2: 0 flow 0 cd 0 | 3: 0 flow 0 cd 0 | 4: 53 flow 0 cd 0 | 5: 51 flow 0 cd 0 |"));
        host.run("click Close");
        assertEquals(List.of("[screen] none"), host.run("screen"));
    }
}
