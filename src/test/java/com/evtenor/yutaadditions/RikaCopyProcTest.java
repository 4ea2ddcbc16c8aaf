/*
 * Fires the copy proc at a spawned Gojo twelve times, 160 ticks apart. The test expects at least
 * three copies, nothing from a plain player, nothing from a second proc inside the lockout, and
 * exactly three stored LimitLess entries at the end.
 */
package com.evtenor.yutaadditions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class RikaCopyProcTest {
    @TempDir
    Path gameDir;

    @Test
    void procCopiesSomeTimesRespectsTheLockoutAndTheSlotLimit() throws Exception {
        Host host = TestHost.startWithSteve(gameDir);
        // The fourth space-separated word of the spawn reply is the name that the later rikacopy
        // lines use for the spawned entity.
        String gojo = host.run("spawn gojo near Steve").get(0).split(" ")[3];
        host.run("join Bob");
        assertEquals(List.of(), host.run("rikacopy Steve Bob"));

        List<String> copied = new ArrayList<>();
        for (int proc = 0; proc < 12; proc++) {
            List<String> printed = host.run("rikacopy Steve " + gojo);
            copied.addAll(printed);
            if (!printed.isEmpty()) {
                assertEquals(List.of(), host.run("rikacopy Steve " + gojo), "copied again inside the lockout");
            }
            host.run("tick 160");
        }
        assertTrue(copied.size() >= 3 && copied.stream().allMatch(line -> line.startsWith("[Steve action bar] Copied ")), copied.toString());
        String state = host.run("state Steve").get(0);
        // Splitting on the marker and subtracting one counts how often it appears: two markers
        // give three pieces, so the count is 2.
        assertEquals(3, state.split("sourceTechnique:\"LimitLess\"").length - 1, state);
    }
}
