/*
 * Runs the debug add-to-hotbar command from an operator. It checks the success reply and the
 * stored entry, the refusals for an unknown player and for a player without Cursed Partners, and
 * the suggestions.
 */
package com.evtenor.yutaadditions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class DebugAddToHotbarTest {
    @TempDir
    Path gameDir;

    @Test
    void addsACopiedMoveToTheNamedCursedPartnersPlayer() throws Exception {
        Host host = TestHost.start(gameDir);
        // Steve is made an operator and given Cursed Partners. Alex keeps another technique, which
        // sets up the refusal case.
        TestHost.run(host, "join Steve", "op Steve 2", "join Alex", "technique Steve Cursed Partners");

        assertEquals(List.of("[Steve] debug copied move added to Steve Shrine Dismantle 26"),
                host.run("as Steve /yutaadditions debug addtohotbar Dismantle Steve"));
        // The stored entry records the ability id, the label and the source technique Shrine.
        assertTrue(host.run("state Steve").get(0).contains("abilityId:26,label:\"Dismantle\",sourceTechnique:\"Shrine\""));
        // An unknown username gets the usage line instead of a specific error.
        assertEquals(List.of("[Steve !] usage /yutaadditions debug addtohotbar move username"),
                host.run("as Steve /yutaadditions debug addtohotbar Dismantle Nobody"));
        assertEquals(List.of("[Steve !] debug copy can only add moves to a cursed partners player Alex"),
                host.run("as Steve /yutaadditions debug addtohotbar Dismantle Alex"));
        // The name argument suggests every online player, Alex included, even though adding to
        // Alex is refused.
        assertEquals(List.of("[suggest] 2 suggestions", "  Dismantle Steve", "  Dismantle Alex"),
                host.run("suggest Steve /yutaadditions debug addtohotbar Dismantle "));
    }
}
