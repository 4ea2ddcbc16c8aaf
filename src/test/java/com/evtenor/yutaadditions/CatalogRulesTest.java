/*
 * Installs the tests' add-ons and starts the host once, sharing the catalog's loaded state and the
 * moves JSON path across all three tests. Custom moves are read from that file by loadCustomMoves,
 * and applyScreenTag both replaces the copyable set and writes the file. The tests cover load
 * precedence, the screen's full-state replacement, and where chant flow and Maximum Output
 * defaults come from.
 */
package com.evtenor.yutaadditions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The move catalog's rules, with the tests' add-ons installed beside the started host's mod. */
class CatalogRulesTest {
    @TempDir
    static Path gameDir;
    static Path file;

    @BeforeAll
    static void start() throws Exception {
        TestHost.installAddons(gameDir);
        TestHost.start(gameDir);
        file = gameDir.resolve("config/yuta_additions_moves.json");
    }

    /**
     * Keeps only the describeCopyableMoves lines that begin with "Shrine ", each of the form
     * "technique label id", so assertions can compare one technique's whole list in order.
     */
    static List<String> shrine() {
        return YutaAdditionsCatalog.describeCopyableMoves().stream().filter(line -> line.startsWith("Shrine ")).toList();
    }

    @Test
    void removalsBeatExtrasThatBeatDefaultsNullEntriesAndTheReservedIdAreDroppedAndAFileOfBadJsonIsLeftAsItIs() throws Exception {
        // Two null entries are dropped. Shrine 26 appears twice, and the later label "Later
        // Dismantle" wins. The entry for 53 is dropped. Shrine 29 has an empty label and is also
        // removed, and 27 is removed outright, leaving 26, 28 and 30.
        Files.writeString(file, "{\"extraMoves\": [null, {\"technique\": \"Shrine\", \"abilityId\": 26, \"label\": \"Big Dismantle\"},"
                + " {\"technique\": \"Shrine\", \"abilityId\": 53, \"label\": \"Copy\"}, {\"technique\": \"Shrine\", \"abilityId\": 26, \"label\": \"Later Dismantle\", \"ceMultiplier\": 25},"
                + " {\"technique\": \"Shrine\", \"abilityId\": 29, \"label\": \"\"}, {\"technique\": \"Phoenix\", \"abilityId\": 113, \"label\": \"Fire Bird\"}],"
                + " \"removedMoves\": [null, {\"technique\": \"Shrine\", \"abilityId\": 27}, {\"technique\": \"Shrine\", \"abilityId\": 29}]}");
        YutaAdditionsCatalog.loadCustomMoves();
        assertEquals(List.of("Shrine Later Dismantle 26", "Shrine Spiderweb 28", "Shrine Cleave Rush 30"), shrine());
        // The entry's multiplier of 25 is read back as 10.0, and the lower-case technique "shrine"
        // still finds the entry.
        assertEquals(10.0, YutaAdditionsCatalog.moveFor("shrine", 26).orElseThrow().ceMultiplier());
        // The scanned Phoenix name for 113 is still listed after the file's Phoenix entry is
        // loaded.
        assertTrue(YutaAdditionsCatalog.describeCopyableMoves().contains("Phoenix Hourai Cinderfall 113"));

        // Truncated JSON makes the next load give the default Shrine list, and the file keeps its
        // exact bytes.
        Files.writeString(file, "{\"extraMoves\": [");
        YutaAdditionsCatalog.loadCustomMoves();
        assertEquals(List.of("Shrine Dismantle 26", "Shrine Cleave 27", "Shrine Spiderweb 28", "Shrine Cleave Rush 30"), shrine());
        assertEquals("{\"extraMoves\": [", Files.readString(file));
    }

    @Test
    void theScreenListIsTheWholeDesiredStateAndOnlyDifferencesAreStored() throws Exception {
        // A tag with no moves list leaves Shrine 26 copyable, because the tag from the previous
        // test's state is not cleared by it.
        YutaAdditionsCatalog.applyScreenTag(new CompoundTag());
        assertTrue(YutaAdditionsCatalog.isCopyable("Shrine", 26));

        ListTag moves = new ListTag();
        moves.add(row("LimitLess", 1, "Lapse Blue"));
        // Id 53 is in the list but is missing from the resulting key set.
        moves.add(row("Cursed Partners", 53, "Copy"));
        moves.add(row("Ice Mage", 113, ""));
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("moves", moves);
        YutaAdditionsCatalog.applyScreenTag(tag);
        // Only the two remaining rows are copyable afterwards, so every move absent from the list,
        // Shrine 26 included, is no longer copyable.
        assertEquals(Set.of(YutaAdditionsAbilityKey.scoped("LimitLess", 1), YutaAdditionsAbilityKey.scoped("Ice Mage", 113)), YutaAdditionsCatalog.copyableKeys());
        // An empty label falls back to "Ability 113".
        assertEquals("Ability 113", YutaAdditionsCatalog.moveFor("Ice Mage", 113).orElseThrow().label());
        String saved = Files.readString(file);
        // "Lapse Blue" is not written, while Shrine 26 is, as a change from the defaults.
        assertFalse(saved.contains("\"label\": \"Lapse Blue\""), saved);
        assertTrue(saved.contains("\"technique\": \"Shrine\",\n      \"abilityId\": 26"), saved);
    }

    static CompoundTag row(String technique, int abilityId, String label) {
        CompoundTag row = new CompoundTag();
        row.m_128359_("technique", technique);
        row.m_128405_("abilityId", abilityId);
        row.m_128359_("label", label);
        row.m_128379_("copyable", true);
        return row;
    }

    @Test
    void defaultChantFlowAndMaxOutputComeFromTheTableThenTheAddonScanThenTheIdAlone() {
        // Star Rage 71 takes 4 and Maximum Output from the table. Unknown 30 takes 1 from its id
        // alone. Phoenix 115 and Ice Mage 114 take 5 from the add-on scan. Ice Mage 113, Unknown
        // 115, Cursed Partners 53 and Unknown 200 all give 0.
        assertEquals(4, YutaAdditionsCatalog.defaultChantFlow("Star Rage", 71));
        assertTrue(YutaAdditionsCatalog.defaultMaxOutputCapable("Star Rage", 71));
        assertEquals(1, YutaAdditionsCatalog.defaultChantFlow("Unknown", 30));
        assertEquals(5, YutaAdditionsCatalog.defaultChantFlow("Phoenix", 115));
        assertEquals(5, YutaAdditionsCatalog.defaultChantFlow("Ice Mage", 114));
        assertTrue(YutaAdditionsCatalog.defaultMaxOutputCapable("Ice Mage", 114));
        assertEquals(0, YutaAdditionsCatalog.defaultChantFlow("Ice Mage", 113));
        assertEquals(0, YutaAdditionsCatalog.defaultChantFlow("Unknown", 115));
        assertEquals(0, YutaAdditionsCatalog.defaultChantFlow("Cursed Partners", 53));
        assertEquals(0, YutaAdditionsCatalog.defaultChantFlow("Unknown", 200));
    }
}
