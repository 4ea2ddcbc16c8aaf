/*
 * Calls the bridge directly on Steve's own variables. It checks the accepted ranges for slot
 * numbers, the clamping of chant flow, null descriptions, the mapping of a visible slot after a
 * preset switch, and the cleaning of quoted names.
 */
package com.evtenor.yutaadditions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import cursedfate.network.CursedfateModVariables.PlayerVariables;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** The bridge's reads and writes of the host mod's player variables, on a joined player's own variables. */
class CursedFateBridgeRulesTest {
    @TempDir
    Path gameDir;

    @Test
    void slotFieldsAreReadAndWrittenByNameWithinTheirRangesAndTheFlowIsClamped() throws Exception {
        Host host = TestHost.startWithSteve(gameDir);
        PlayerVariables vars = CursedFateBridge.vars(host.player("Steve"));
        // Slot 22 is accepted and 23 is refused, so the ability slots end at 22. A refused write
        // returns false.
        assertTrue(CursedFateBridge.setAbilityNum(vars, 22, 26));
        assertEquals(26, CursedFateBridge.abilityNum(vars, 22));
        assertFalse(CursedFateBridge.setAbilityNum(vars, 23, 26));
        // A negative flow is stored as 0. clampChantFlow caps 7 at 5.
        assertTrue(CursedFateBridge.setAbilityChantFlow(vars, 2, -3));
        assertEquals(0, CursedFateBridge.abilityChantFlow(vars, 2));
        assertEquals(5, CursedFateBridge.clampChantFlow(7));
        // Menu slot 7 is out of range, so the write reports false.
        assertFalse(CursedFateBridge.setMenuAbilitySlotId(vars, 7, 113));
        // A null description is accepted and reads back as an empty string.
        assertTrue(CursedFateBridge.setAbilityMenuDescription(vars, 6, null));
        assertEquals("", CursedFateBridge.abilityMenuDescription(vars, 6));

        host.run("presetswitch Steve");
        // After a preset switch, visible slot 5 maps to slot 12.
        assertEquals(12, CursedFateBridge.visibleAbilitySlot(vars, 5));
        assertEquals(0, CursedFateBridge.boundAbilityId(host.player("Steve"), 5));
        vars.AbilityNum12 = 51.5;
        // The bound id is read from AbilityNum12, and 51.5 rounds to 52.
        assertEquals(52, CursedFateBridge.boundAbilityId(host.player("Steve"), 5));
    }

    @Test
    void cleanTrimsAndStripsNestedQuotePairsOnly() {
        // Trims spaces and peels off each surrounding pair of quotes, however deeply nested. A
        // lone leading quote is kept, and null gives an empty string.
        assertEquals("Shrine", CursedFateBridge.clean("  \" \"Shrine\" \"  "));
        assertEquals("\"Shrine", CursedFateBridge.clean("\"Shrine"));
        assertEquals("", CursedFateBridge.clean(null));
    }
}
