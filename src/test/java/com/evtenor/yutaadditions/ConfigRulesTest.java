/*
 * Writes JSON into the config file the started mod reads, reloads it and checks the resulting
 * values. It covers clamping, fallbacks to defaults, how far a broken read gets, and when the file
 * is written back.
 */
package com.evtenor.yutaadditions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The config's rules, on the file the started host's mod reads from its game dir. */
class ConfigRulesTest {
    @TempDir
    static Path gameDir;
    static Path file;

    @BeforeAll
    static void start() throws Exception {
        TestHost.start(gameDir);
        file = gameDir.resolve("config/yuta_additions.json");
    }

    /**
     * Replaces the whole file before reloading, so keys the JSON leaves out come back as defaults,
     * not as values from a previous test.
     */
    static YutaAdditionsConfig.Values load(String json) throws Exception {
        Files.writeString(file, json);
        YutaAdditionsConfig.load();
        return YutaAdditionsConfig.get();
    }

    @Test
    void slotCountsClampInOrderNonFiniteMultipliersTakeTheMinimumAndNullOrWrongShapesKeepDefaults() throws Exception {
        // Expected results: ring_slots 2 is raised to the no_ring_slots 5, domain_slots 9 is cut
        // to 6, and charges 0 is raised to 1. NaN takes the multiplier minimum 0.05. null and the
        // array [false] keep their defaults 0.70 and true. 5000 lockout ticks is cut to 1200.
        YutaAdditionsConfig.Values values = load("{\"no_ring_slots\": 5, \"ring_slots\": 2, \"domain_slots\": 9, \"no_ring_charges\": 0,"
                + " \"copied_cooldown_multiplier\": NaN, \"domain_cooldown_multiplier\": null, \"enabled\": [false], \"global_lockout_ticks\": 5000}");
        assertEquals(5, values.noRingSlots);
        assertEquals(5, values.ringSlots);
        assertEquals(6, values.domainSlots);
        assertEquals(1, values.noRingCharges);
        assertEquals(0.05, values.copiedCooldownMultiplier);
        assertEquals(0.70, values.domainCooldownMultiplier);
        assertTrue(values.enabled);
        assertEquals(1200, values.globalLockoutTicks);
        // The clamped value is written back to the file, not the 2 that was read.
        assertTrue(Files.readString(file).contains("\"ring_slots\": 5"));
    }

    @Test
    void aValueOfTheWrongTypeStopsTheReadAndAnUnreadableFileGivesDefaultsAndIsLeftAsItIs() throws Exception {
        // no_ring_slots comes before the string "soon", so its 2 is kept. The lockout stays at its
        // default 50, and the later rika key is never read, so it stays at 160 instead of 5.
        YutaAdditionsConfig.Values values = load("{\"no_ring_slots\": 2, \"global_lockout_ticks\": \"soon\", \"rika_copy_proc_cooldown_ticks\": 5}");
        assertEquals(2, values.noRingSlots);
        assertEquals(50, values.globalLockoutTicks);
        assertEquals(160, values.rikaCopyProcCooldownTicks);

        // Truncated JSON yields all defaults (3 slots), and the broken text is left in the file
        // unchanged.
        values = load("{\"no_ring_slots\": 2,");
        assertEquals(3, values.noRingSlots);
        assertEquals("{\"no_ring_slots\": 2,", Files.readString(file));
    }

    @Test
    void applyingATagResetsAbsentKeysToDefaultsAndClamps() throws Exception {
        // Loads charges 3 and show_cooldown_numbers false, so the next asserts can show that the
        // tag resets keys it does not carry.
        load("{\"no_ring_charges\": 3, \"show_cooldown_numbers\": false}");
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("noRingSlots", 9);
        tag.m_128347_("domainCooldownMultiplier", Double.POSITIVE_INFINITY);
        YutaAdditionsConfig.apply(tag);
        YutaAdditionsConfig.Values values = YutaAdditionsConfig.get();
        // The tag's 9 is cut to 6. ringSlots is absent from the tag and still ends at 6, level
        // with the clamped noRingSlots.
        assertEquals(6, values.noRingSlots);
        assertEquals(6, values.ringSlots);
        // Both file-loaded values go back to their defaults, 1 and true, because the tag lacks
        // them. The infinite multiplier takes the 0.05 minimum.
        assertEquals(1, values.noRingCharges);
        assertTrue(values.showCooldownNumbers);
        assertEquals(0.05, values.domainCooldownMultiplier);
        // Applying a tag also rewrites the config file.
        assertTrue(Files.readString(file).contains("\"no_ring_charges\": 1"));
    }
}
