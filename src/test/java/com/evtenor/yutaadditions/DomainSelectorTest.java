/*
 * Presses a copied LimitLess domain move and checks that it opens the base mod's domain selector
 * with the technique temporarily overridden. A variant is then chosen with another slot key, and
 * on release that variant is cast and the technique is restored.
 */
package com.evtenor.yutaadditions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import com.evtenor.yutaadditions.client.ClientCopyState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class DomainSelectorTest {
    @TempDir
    Path gameDir;

    @Test
    void copiedDomainMoveOpensTheBaseSelectorUnderItsTechniqueAndCastsTheChosenVariant() throws Exception {
        Host host = TestHost.startWithSteve(gameDir);
        TestHost.run(host, "as Steve /yutaadditions debug addtohotbar LimitLess: 6 Steve",
                "as Steve /yutaadditions debug addtohotbar Dismantle Steve", "press Steve 4", "press Steve 1");
        // The press only opens the selector. The variant number starts at 0.
        assertEquals(List.of("[vars Steve] Technique=LimitLess SelectDomainVarient=true DomainVarientNumber=0"),
                host.run("vars Steve Technique SelectDomainVarient DomainVarientNumber"));
        // The override keeps the original technique so it can be restored after the cast.
        assertTrue(host.run("state Steve").get(0).contains("techniqueOverride:{technique:\"LimitLess\",original:\"Cursed Partners\""));
        assertTrue(ClientCopyState.copiedDomainSelector());
        assertEquals("limitless", ClientCopyState.copiedDomainSelectorKind());
        host.run("press Steve 1");
        // While the selector is open, slot 2 picks variant 1 silently instead of casting the
        // copied move in that slot.
        assertEquals(List.of(), host.run("press Steve 2"));
        assertEquals(List.of("[vars Steve] DomainVarientNumber=1"), host.run("vars Steve DomainVarientNumber"));

        // Releasing prints nothing. The cast lands on the next tick with variant 1.
        assertEquals(List.of(), host.run("release Steve 1"));
        assertTrue(host.run("tick 1").contains("[cursedfate] Steve casts ability 6 (LimitLess), cursed energy spent 10, domain variant 1"));
        // After the cast the technique is back to Cursed Partners and the selector flag is off.
        assertEquals(List.of("[vars Steve] Technique=Cursed Partners SelectDomainVarient=false"), host.run("vars Steve Technique SelectDomainVarient"));
    }
}
