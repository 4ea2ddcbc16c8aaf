/*
 * Runs the copyable-moves command under both root names as an operator and as a non-operator. It
 * checks list, add, remove, suggestions, the saved moves file and the refusal of a move given
 * without its technique.
 */
package com.evtenor.yutaadditions;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class CopyableCommandsTest {
    @TempDir
    Path gameDir;

    @Test
    void listAddRemoveAndSuggestUnderBothNames() throws Exception {
        Host host = TestHost.start(gameDir);
        // Steve gets permission level 2. Alex gets none and has no client mod.
        TestHost.run(host, "join Steve", "op Steve 2", "join Alex noclient");

        assertTrue(host.run("as Steve /yutaadditions copyable list").contains("[Steve] Shrine Dismantle 26"));
        // A move is named as "Technique: label". The reply gives the technique, label and resolved
        // ability id 29.
        assertTrue(host.run("as Steve /yutaadditions copyable add Shrine: Divine Flame Hold").contains("[Steve] added copyable move Shrine Divine Flame Hold 29"));
        assertTrue(host.run("as Steve /yutacopybalance copyable list").contains("[Steve] Shrine Divine Flame Hold 29"));
        // Adding a move persists it to the moves file in the config folder.
        assertTrue(Files.readString(gameDir.resolve("config/yuta_additions_moves.json")).contains("Divine Flame Hold"));
        // Removal also accepts "Technique: id", and the removed move drops out of the other root's
        // list.
        assertTrue(host.run("as Steve /yutacopybalance copyable remove Shrine: 29").contains("[Steve] removed copyable move Shrine Divine Flame Hold 29"));
        assertFalse(host.run("as Steve /yutaadditions copyable list").contains("[Steve] Shrine Divine Flame Hold 29"));
        assertTrue(host.run("as Steve /yutaadditions copyable add Copy").get(0).startsWith("[Steve !] copyable moves need a technique"));
        assertTrue(host.run("suggest Steve /yutaadditions copyable add Shr").contains("  Shrine: Dismantle"));
        List<String> refused = host.run("as Alex /yutaadditions copyable list");
        // Without permission, the whole copyable branch is unknown to Alex.
        assertTrue(refused.get(0).startsWith("[Alex !] Unknown or incomplete command"));
    }
}
