/*
 * Starts one host with the add-ons and Steve for all three tests. The first test feeds
 * ClientCopyState tags built by synced and reads where the HUD draws a slot pulse. The second
 * types text, some of it unparseable, into config and multiplier boxes and checks what is kept.
 * The third binds two add-on moves, draws a frame, and reads pixels from the abilities atlas.
 */
package com.evtenor.yutaadditions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import com.evtenor.yutaadditions.client.ClientCopyState;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** The client's copy-state mirror and slot pulse, the balance screen's reading of typed text, and the copied icon atlas's sources. */
class ClientRulesTest {
    @TempDir
    static Path gameDir;
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        TestHost.installAddons(gameDir);
        host = TestHost.startWithSteve(gameDir);
    }

    /**
     * copiedDomainVariant is always sent as 7, which the mirror reports as 2, and each id becomes
     * one entry in order.
     */
    static CompoundTag synced(boolean active, int copySlot, int... abilityIds) {
        CompoundTag tag = new CompoundTag();
        tag.m_128379_("active", active);
        tag.m_128405_("copySlot", copySlot);
        tag.m_128405_("copiedDomainVariant", 7);
        ListTag entries = new ListTag();
        for (int abilityId : abilityIds) {
            CompoundTag entry = new CompoundTag();
            entry.m_128405_("abilityId", abilityId);
            entries.add(entry);
        }
        tag.m_128365_("entries", entries);
        return tag;
    }

    /** The x of the first pulse outline the next HUD frame draws, or -1 for none; then the rest of the pulse is drawn away. */
    static int pulseX() {
        List<String> frame = host.run("hud");
        // Twelve more frames let the current pulse finish, so the next call starts clear.
        for (int i = 0; i < 12; i++) {
            host.run("hud");
        }
        // A frame of fewer than two lines means no outline. Otherwise the number after "  fill "
        // is taken, so a line "  fill 203,..." gives 203.
        return frame.size() < 2 ? -1 : Integer.parseInt(frame.get(1).replaceAll("  fill (\\d+),.*", "$1"));
    }

    @Test
    void theMirrorClampsWhatItIsSentMapsSlotsAroundTheCopySlotAndPulsesOnlyOnAChange() {
        // Resetting to an empty tag and draining the pulse means the next change is measured from
        // an empty state.
        ClientCopyState.update(new CompoundTag());
        pulseX();
        // copySlot 0 is reported as 4. Ids 26, 27 and 28 fill slots 1 to 3, slot 4 is the copy
        // slot with no entry, and slot 5 is past the entries, so both are null; the change pulses
        // at x 203.
        ClientCopyState.update(synced(true, 0, 26, 27, 28));
        assertEquals(4, ClientCopyState.copySlot());
        assertEquals(2, ClientCopyState.copiedDomainVariant());
        assertTrue(ClientCopyState.showCooldownNumbers());
        assertEquals(28, ClientCopyState.entryForSlot(3).abilityId());
        assertNull(ClientCopyState.entryForSlot(4));
        assertNull(ClientCopyState.entryForSlot(5));
        assertEquals(203, pulseX());
        // Sending 4 explicitly reproduces the state already held, so no pulse is drawn.
        ClientCopyState.update(synced(true, 4, 26, 27, 28));
        assertEquals(-1, pulseX());

        // copySlot 9 is reported as 7, slot 2 still maps to 27, and the pulse moves to x 287.
        ClientCopyState.update(synced(true, 9, 26, 27, 28));
        assertEquals(7, ClientCopyState.copySlot());
        assertEquals(27, ClientCopyState.entryForSlot(2).abilityId());
        assertEquals(287, pulseX());
        // Going inactive reports copySlot 0 and maps no entries, yet the change still pulses at x
        // 287.
        ClientCopyState.update(synced(false, 9, 26));
        assertEquals(0, ClientCopyState.copySlot());
        assertNull(ClientCopyState.entryForSlot(1));
        assertEquals(287, pulseX());
        // Still inactive with only the copySlot number changed, no pulse is drawn.
        ClientCopyState.update(synced(false, 2, 26));
        assertEquals(-1, pulseX());
    }

    @Test
    void typedTextThatDoesNotParseKeepsTheOldValueAndMultipliersClampAcrossPages() {
        // "1.5" in the tick box keeps 50, "2.5" is shown as 2.50, and "abc" keeps 8.
        TestHost.run(host, "as Steve /yutaadditions config", "click Cooldowns", "type 5 1.5", "type 6 2.5", "type 7 abc", "click Save");
        assertTrue(host.run("screen").containsAll(List.of("  5 box [50] Copied Ability Global CD Ticks", "  6 box [2.50] Copied CD Multiplier",
                "  7 box [8] Minimum Copied CD")));
        // On the moves page, -1 becomes 0, "NaN" and "abc" keep 1, and 3.456 is shown as 3.46. The
        // values survive a page forward and back.
        TestHost.run(host, "as Steve /yutaadditions", "type 17 -1", "type 18 NaN", "type 19 abc", "type 21 3.456", "click 7", "click 5");
        assertTrue(host.run("screen").containsAll(List.of("  17 box [0] Multiplier", "  18 box [1] Multiplier", "  19 box [1] Multiplier",
                "  21 box [3.46] Multiplier")));
        host.run("click Close");
    }

    @Test
    void eachCopiedAddonIconComesFromItsBestScoredTextureInTheFirstLayoutWithPixels() {
        // Phoenix 113 and Ember 114 are bound and the copy hotbar is shown before one HUD frame,
        // so the two atlas pixels read below are written by that frame.
        TestHost.run(host, "as Steve /yutaadditions debug addtohotbar Phoenix: 113 Steve", "as Steve /yutaadditions debug addtohotbar Ember: 114 Steve",
                "press Steve 4", "hud");
        assertEquals(List.of("[pixel] cursedfate:textures/screens/abilities.png 1582,0 = ff0088ff (ABGR)"), host.run("pixel cursedfate:textures/screens/abilities.png 1582 0"));
        assertEquals(List.of("[pixel] cursedfate:textures/screens/abilities.png 1609,13 = ff000088 (ABGR)"), host.run("pixel cursedfate:textures/screens/abilities.png 1609 13"));
    }
}
