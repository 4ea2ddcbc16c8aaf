/*
 * Both tests share one host, started once in start with Steve joined as a Cursed Partners op. Red,
 * joined in the second test, therefore stays joined for any test that runs after it.
 */
package com.evtenor.yutaadditions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import com.evtenor.yutaadditions.network.NetworkHandler;

import net.minecraftforge.network.NetworkRegistry;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** The channel's version handshake and how the debug command splits and suggests its move and player. */
class NetworkCommandsRulesTest {
    @TempDir
    static Path gameDir;
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.startWithSteve(gameDir);
    }

    @Test
    void theChannelAcceptsItsOwnVersionOrAMissingModAndRefusesAnother() {
        // The handshake accepts its own version string 1 and NetworkRegistry.ABSENT, the value for
        // a side that lacks the channel, and refuses any other version such as 2.
        assertTrue(NetworkHandler.getChannel().handshake("1"));
        assertTrue(NetworkHandler.getChannel().handshake(NetworkRegistry.ABSENT));
        assertFalse(NetworkHandler.getChannel().handshake("2"));
    }

    @Test
    void theDebugArgumentEndsInAWholePlayerNameAndSuggestionsMatchTypedPrefixes() {
        host.run("join Red");
        // Move and player match regardless of case: dismantle steve resolves to Dismantle and
        // Steve, and the reply names the move as Shrine Dismantle 26.
        assertEquals(List.of("[Steve] debug copied move added to Steve Shrine Dismantle 26"), host.run("as Steve /yutaadditions debug addtohotbar dismantle steve"));
        // The last word must be a whole player name, and xSteve is not one, so only the usage line
        // comes back.
        assertEquals(List.of("[Steve !] usage /yutaadditions debug addtohotbar move username"), host.run("as Steve /yutaadditions debug addtohotbar Dismantle xSteve"));
        // A move name with a colon and spaces still gives up only its last word as the player, and
        // Red is refused because his technique was never set to Cursed Partners.
        assertEquals(List.of("[Steve !] debug copy can only add moves to a cursed partners player Red"),
                host.run("as Steve /yutaadditions debug addtohotbar LimitLess: Reversal Red Red"));

        assertEquals(List.of("[suggest] 1 suggestions", "  Dismantle Steve"), host.run("suggest Steve /yutaadditions debug addtohotbar Dismantle stevenson"));
        // A trailing space after Hollow Purple asks for moves that continue that text, and Hollow
        // Purple Hold is the only one offered.
        assertEquals(List.of("[suggest] 1 suggestions", "  Hollow Purple Hold"), host.run("suggest Steve /yutaadditions debug addtohotbar Hollow Purple "));
        // A move typed as Shrine: 26 is suggested by its name Dismantle, once for each joined
        // player, Steve before Red.
        assertEquals(List.of("[suggest] 2 suggestions", "  Dismantle Steve", "  Dismantle Red"), host.run("suggest Steve /yutaadditions debug addtohotbar Shrine: 26 "));
    }
}
