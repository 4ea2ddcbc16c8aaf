/*
 * Opens Steve's copy hotbar, then starts and ends a duel. It checks that the duel closes the copy
 * hotbar and that afterwards the base hotbar is back with no leftover backup.
 */
package com.evtenor.yutaadditions;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class DuelHooksTest {
    @TempDir
    Path gameDir;

    @Test
    void duelBacksUpTheBaseHotbarAndItsRestoreStands() throws Exception {
        Host host = TestHost.startWithSteve(gameDir);
        TestHost.run(host, "as Steve /yutaadditions debug addtohotbar Dismantle Steve", "press Steve 4", "duel start Steve");
        // Starting the duel leaves the copy hotbar inactive, and the copied move is gone from slot
        // 1.
        assertTrue(host.run("state Steve").get(0).contains("active:0"));
        assertTrue(host.run("vars Steve").get(0).contains("| 1: 0 flow 0 cd 0 |"));

        TestHost.run(host, "press Steve 4", "duel end Steve");
        String state = host.run("state Steve").get(0);
        // After the duel no baseHotbar backup remains in the state, and base slots 4 and 5 hold 53
        // and 51 again.
        assertTrue(state.contains("active:0") && !state.contains("baseHotbar"), state);
        assertTrue(host.run("vars Steve").get(0).contains("| 1: 0 flow 0 cd 0 | 2: 0 flow 0 cd 0 | 3: 0 flow 0 cd 0 | 4: 53 flow 0 cd 0 | 5: 51 flow 0 cd 0 |"));
    }
}
