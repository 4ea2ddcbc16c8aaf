/*
 * Joins Steve with the client mod and Alex without it, both at operator level 2. Alex's command
 * gets an install message and opens no screen. Steve's plain command opens the moves page of the
 * balance screen, and each of the two config commands opens its config page. Forty further ticks
 * must produce no output.
 */
package com.evtenor.yutaadditions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class BalanceScreenCommandTest {
    @TempDir
    Path gameDir;

    @Test
    void commandsOpenTheBalanceScreenAndClientsWithoutTheModAreToldToInstallIt() throws Exception {
        Host host = TestHost.start(gameDir);
        TestHost.run(host, "join Steve", "op Steve 2", "join Alex noclient", "op Alex 2");
        // Alex joined with "noclient", so the server holds no client-installed mark for Alex and
        // sends the message instead of a screen.
        assertEquals(List.of("[Alex !] install yuta additions client side to use the balance gui"), host.run("as Alex /yutaadditions"));
        assertEquals(List.of("[screen] none"), host.run("screen"));

        host.run("as Steve /yutaadditions");
        List<String> moves = host.run("screen");
        assertTrue(moves.containsAll(List.of("[screen] Yuta Additions Balance", "  text \"Yuta Additions Moves\" at 16,14",
                "  0 button Save", "  1 button Close", "  8 button All On", "  9 button All Off", "  10 button > Blood Manipulation",
                "  20 button On", "  25 button Off", "  text \"Supernova (89)\" at 161,122")), moves.toString());

        // Both command roots must open the same config layout, with the Core tab selected.
        for (String command : List.of("as Steve /yutaadditions config", "as Steve /yutacopybalance config")) {
            host.run(command);
            List<String> config = host.run("screen");
            assertTrue(config.containsAll(List.of("  text \"Server Config\" at 16,26", "  0 button > Core", "  1 button Cooldowns",
                    "  2 button Domain", "  5 button On", "  6 box [3] No Ring Slots", "  7 box [4] Ring Slots")), config.toString());
        }
        // An empty list means nothing was queued or printed during those ticks.
        assertEquals(List.of(), host.run("tick 40"));
    }
}
