/*
 * Works the moves page of the balance screen. All Off on page 1 must reach page 2, and All On on
 * page 2 must reach page 1. A multiplier of 25 typed on the Shrine page must be shown and saved as
 * 10, and a Shrine move turned off must leave the copyable list and be stored as a removal.
 */
package com.evtenor.yutaadditions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class BalanceScreenMovesModeTest {
    @TempDir
    Path gameDir;

    @Test
    void movesModeSavesRemovalsAndClampedMultipliersAndBulkTogglesReachEveryPage() throws Exception {
        Host host = TestHost.startWithSteve(gameDir);
        // Button 9 turns every move off, and button 7 moves to page 2, where button 17 already
        // reads Off.
        TestHost.run(host, "as Steve /yutaadditions", "click 9", "click 7");
        assertTrue(host.run("screen").containsAll(List.of("  6 button 2/2", "  17 button Off")));
        // Button 8 turns all on from page 2, and button 5 returns to page 1, where button 40 reads
        // On.
        TestHost.run(host, "click 8", "click 5");
        assertTrue(host.run("screen").containsAll(List.of("  6 button 1/2", "  25 box [1] Multiplier", "  40 button On")));
        // Box 17 sits on the Cleave row, and button 16 is the Dismantle toggle, which is why
        // Dismantle leaves the list and Cleave's multiplier is saved as 10.0.
        TestHost.run(host, "click 4", "click Shrine", "type 17 25", "click 16", "click Save");
        assertTrue(host.run("screen").containsAll(List.of("  13 button Off", "  14 box [10] Multiplier")));
        assertFalse(host.run("as Steve /yutaadditions copyable list").contains("[Steve] Shrine Dismantle 26"));
        String moves = Files.readString(gameDir.resolve("config/yuta_additions_moves.json"));
        assertTrue(moves.contains("\"label\": \"Cleave\",\n      \"ceMultiplier\": 10.0") && moves.contains("\"removedMoves\": [\n    {\n      \"technique\": \"Shrine\",\n      \"abilityId\": 26"), moves);
    }
}
