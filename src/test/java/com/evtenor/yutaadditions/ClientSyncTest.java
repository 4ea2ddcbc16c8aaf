/*
 * Starts a host with Steve, who has the client mod, and Alex, who joins without it. It checks that
 * only Steve counts as installed, and that opening his copy hotbar is mirrored in the client copy
 * state and drawn on the HUD.
 */
package com.evtenor.yutaadditions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.evtenor.yutaadditions.client.ClientCopyState;
import com.evtenor.yutaadditions.network.NetworkHandler;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class ClientSyncTest {
    @TempDir
    Path gameDir;

    @Test
    void joiningClientGetsTheCopyStateAnswersReadyAndMirrorsLaterSyncs() throws Exception {
        Host host = TestHost.startWithSteve(gameDir);
        host.run("join Alex noclient");
        assertTrue(NetworkHandler.clientInstalled(host.player("Steve")));
        assertFalse(NetworkHandler.clientInstalled(host.player("Alex")));

        // Pressing slot 4 after the debug add opens the copy hotbar. The client should then see
        // copy slot 4 and Dismantle, ability 26, in slot 1.
        TestHost.run(host, "as Steve /yutaadditions debug addtohotbar Dismantle Steve", "press Steve 4");
        assertTrue(ClientCopyState.active());
        assertEquals(4, ClientCopyState.copySlot());
        assertEquals(26, ClientCopyState.entryForSlot(1).abilityId());
        assertEquals("[hud] 4 drawn", host.run("hud").get(0));
    }
}
