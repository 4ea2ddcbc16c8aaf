/*
 * Keeps the mod's settings in one static Values object that load fills from a pretty-printed JSON
 * file in the Forge config directory and save writes back. load prefers the new file name and
 * falls back to the legacy one. It clamps every numeric field through sanitized, then saves under
 * the new name unless reading failed. toTag and apply carry the same eighteen settings as an NBT
 * compound, and apply replaces the current settings and saves them. Both load and apply fill a
 * fresh Values and only then swap the static reference, so get never returns an object that is
 * still being filled.
 */
package com.evtenor.yutaadditions;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.fml.loading.FMLPaths;

public final class YutaAdditionsConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Every save writes here, so once this file exists the legacy file below is never read again,
     * though it stays on disk.
     */
    private static final Path PATH = FMLPaths.CONFIGDIR.get().resolve("yuta_additions.json");
    private static final Path LEGACY_PATH = FMLPaths.CONFIGDIR.get().resolve("yuta_copy_menu.json");

    /**
     * Replaced as a whole by load and apply; a Values obtained from get before one of those calls
     * keeps the old settings.
     */
    private static Values values = new Values();

    private YutaAdditionsConfig() {
    }

    /**
     * Returns the live object, not a copy; writes to its public fields skip sanitized and reach
     * disk only on the next save.
     */
    public static Values get() {
        return values;
    }

    /**
     * A missing file or a parse failure is logged and the fields not yet read keep their defaults.
     * The result is saved, so the first run creates the file and legacy settings move to the new
     * name, unless the file could not be read; it is then left as it is.
     */
    public static void load() {
        // Starts from defaults, so any key the file lacks gets its default rather than the
        // previous in-memory value.
        Values loaded = new Values();
        // If neither file exists, loadPath is the legacy path, the existence check below fails,
        // and the defaults are saved under the new name.
        Path loadPath = Files.exists(PATH) ? PATH : LEGACY_PATH;
        if (Files.exists(loadPath)) {
            try (Reader reader = Files.newBufferedReader(loadPath)) {
                // getAsJsonObject throws when the top level is not an object; an empty file parses
                // to JSON null and throws here too, landing in the catch.
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                // A malformed value throws partway through fromJson, so keys read before it keep
                // their file values and the rest keep defaults.
                loaded.fromJson(json);
            } catch (RuntimeException | IOException ex) {
                YutaAdditionsMod.LOGGER.warn("failed to read yuta additions config, using defaults", ex);
                // The partly filled values are still clamped, so the slot ordering holds even
                // after a failure.
                values = loaded.sanitized();
                return;
            }
        }
        values = loaded.sanitized();
        save();
    }

    /**
     * Always writes to PATH and replaces the whole file. An IOException is only logged, so load
     * and apply carry on with the in-memory values even when the disk copy is stale.
     */
    public static void save() {
        try {
            // Creates the config directory if it is missing; nothing changes when it already
            // exists.
            Files.createDirectories(PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(PATH)) {
                GSON.toJson(values.toJson(), writer);
            }
        } catch (IOException ex) {
            YutaAdditionsMod.LOGGER.warn("failed to save yuta additions config", ex);
        }
    }

    /**
     * Uses camelCase keys, separate from the snake_case JSON keys; apply reads the same spellings
     * back through fromTag.
     */
    public static CompoundTag toTag() {
        return values.toTag();
    }

    /**
     * Starts from defaults, not from the current values, so any key missing from the tag resets
     * that setting, and a null tag resets all of them. The result is clamped and then saved to
     * disk.
     */
    public static void apply(CompoundTag tag) {
        Values next = new Values();
        next.fromTag(tag);
        values = next.sanitized();
        save();
    }

    /**
     * The field initialisers are the defaults used for any absent key. To be persisted, a new
     * field has to appear in toJson, fromJson, toTag and fromTag, and also in sanitized if it is
     * numeric.
     */
    public static final class Values {
        public boolean enabled = true;

        public int noRingSlots = 3;
        public int ringSlots = 4;
        public int domainSlots = 6;

        public int noRingCharges = 1;
        public boolean ringCopiesPermanent = true;
        public boolean domainNoChargeConsumption = true;
        public boolean domainAutoSampleEnemies = true;
        /**
         * Clamped to 4..128 by sanitized.
         */
        public int domainSampleRadius = 48;

        /**
         * After sanitized: lockout and proc cooldown are 0 to 1200, the minimum copied cooldown is
         * 0 to 600, and both multipliers are 0.05 to 10.
         */
        public int globalLockoutTicks = 50;
        public double copiedCooldownMultiplier = 1.25;
        public double domainCooldownMultiplier = 0.70;
        public int minimumCopiedCooldownSeconds = 8;
        public int rikaCopyProcCooldownTicks = 160;
        public boolean blockDiscardOnCooldown = true;
        public boolean showCooldownNumbers = true;
        public boolean copyHotbarChime = true;
        public boolean fixRikaDownslamHitbox = true;

        /**
         * Order matters. Each slot count is clamped with the previous one as its floor, giving 1
         * <= noRingSlots <= ringSlots <= domainSlots <= 6. Example: 5, 2, 9 becomes 5, 5, 6.
         * Mutates this object and returns it. No boolean is checked.
         */
        private Values sanitized() {
            this.noRingSlots = clamp(this.noRingSlots, 1, 6);
            this.ringSlots = clamp(this.ringSlots, this.noRingSlots, 6);
            this.domainSlots = clamp(this.domainSlots, this.ringSlots, 6);
            this.noRingCharges = clamp(this.noRingCharges, 1, 64);
            this.domainSampleRadius = clamp(this.domainSampleRadius, 4, 128);
            this.globalLockoutTicks = clamp(this.globalLockoutTicks, 0, 1200);
            this.copiedCooldownMultiplier = clamp(this.copiedCooldownMultiplier, 0.05D, 10.0D);
            this.domainCooldownMultiplier = clamp(this.domainCooldownMultiplier, 0.05D, 10.0D);
            this.minimumCopiedCooldownSeconds = clamp(this.minimumCopiedCooldownSeconds, 0, 600);
            this.rikaCopyProcCooldownTicks = clamp(this.rikaCopyProcCooldownTicks, 0, 1200);
            return this;
        }

        /**
         * Key names must match the ones read in fromJson; Gson writes 0.70 as 0.7.
         */
        private JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("enabled", this.enabled);
            json.addProperty("no_ring_slots", this.noRingSlots);
            json.addProperty("ring_slots", this.ringSlots);
            json.addProperty("domain_slots", this.domainSlots);
            json.addProperty("no_ring_charges", this.noRingCharges);
            json.addProperty("ring_copies_permanent", this.ringCopiesPermanent);
            json.addProperty("domain_no_charge_consumption", this.domainNoChargeConsumption);
            json.addProperty("domain_auto_sample_enemies", this.domainAutoSampleEnemies);
            json.addProperty("domain_sample_radius", this.domainSampleRadius);
            json.addProperty("global_lockout_ticks", this.globalLockoutTicks);
            json.addProperty("copied_cooldown_multiplier", this.copiedCooldownMultiplier);
            json.addProperty("domain_cooldown_multiplier", this.domainCooldownMultiplier);
            json.addProperty("minimum_copied_cooldown_seconds", this.minimumCopiedCooldownSeconds);
            json.addProperty("rika_copy_proc_cooldown_ticks", this.rikaCopyProcCooldownTicks);
            json.addProperty("block_discard_on_cooldown", this.blockDiscardOnCooldown);
            json.addProperty("show_cooldown_numbers", this.showCooldownNumbers);
            json.addProperty("copy_hotbar_chime", this.copyHotbarChime);
            json.addProperty("fix_rika_downslam_hitbox", this.fixRikaDownslamHitbox);
            return json;
        }

        /**
         * Each reader keeps the current field value when a key is missing or its value is not a
         * primitive, and on a fresh Values that value is the default. Only the integer and double
         * readers can throw, on non-numeric text. bool reads any primitive whose text is not true,
         * ignoring case, as false, so 1 becomes false.
         */
        private void fromJson(JsonObject json) {
            this.enabled = bool(json, "enabled", this.enabled);
            this.noRingSlots = integer(json, "no_ring_slots", this.noRingSlots);
            this.ringSlots = integer(json, "ring_slots", this.ringSlots);
            this.domainSlots = integer(json, "domain_slots", this.domainSlots);
            this.noRingCharges = integer(json, "no_ring_charges", this.noRingCharges);
            this.ringCopiesPermanent = bool(json, "ring_copies_permanent", this.ringCopiesPermanent);
            this.domainNoChargeConsumption = bool(json, "domain_no_charge_consumption", this.domainNoChargeConsumption);
            this.domainAutoSampleEnemies = bool(json, "domain_auto_sample_enemies", this.domainAutoSampleEnemies);
            this.domainSampleRadius = integer(json, "domain_sample_radius", this.domainSampleRadius);
            this.globalLockoutTicks = integer(json, "global_lockout_ticks", this.globalLockoutTicks);
            this.copiedCooldownMultiplier = dbl(json, "copied_cooldown_multiplier", this.copiedCooldownMultiplier);
            this.domainCooldownMultiplier = dbl(json, "domain_cooldown_multiplier", this.domainCooldownMultiplier);
            this.minimumCopiedCooldownSeconds = integer(json, "minimum_copied_cooldown_seconds", this.minimumCopiedCooldownSeconds);
            this.rikaCopyProcCooldownTicks = integer(json, "rika_copy_proc_cooldown_ticks", this.rikaCopyProcCooldownTicks);
            this.blockDiscardOnCooldown = bool(json, "block_discard_on_cooldown", this.blockDiscardOnCooldown);
            this.showCooldownNumbers = bool(json, "show_cooldown_numbers", this.showCooldownNumbers);
            this.copyHotbarChime = bool(json, "copy_hotbar_chime", this.copyHotbarChime);
            this.fixRikaDownslamHitbox = bool(json, "fix_rika_downslam_hitbox", this.fixRikaDownslamHitbox);
        }

        public CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            tag.m_128379_("enabled", this.enabled);
            tag.m_128405_("noRingSlots", this.noRingSlots);
            tag.m_128405_("ringSlots", this.ringSlots);
            tag.m_128405_("domainSlots", this.domainSlots);
            tag.m_128405_("noRingCharges", this.noRingCharges);
            tag.m_128379_("ringCopiesPermanent", this.ringCopiesPermanent);
            tag.m_128379_("domainNoChargeConsumption", this.domainNoChargeConsumption);
            tag.m_128379_("domainAutoSampleEnemies", this.domainAutoSampleEnemies);
            tag.m_128405_("domainSampleRadius", this.domainSampleRadius);
            tag.m_128405_("globalLockoutTicks", this.globalLockoutTicks);
            tag.m_128347_("copiedCooldownMultiplier", this.copiedCooldownMultiplier);
            tag.m_128347_("domainCooldownMultiplier", this.domainCooldownMultiplier);
            tag.m_128405_("minimumCopiedCooldownSeconds", this.minimumCopiedCooldownSeconds);
            tag.m_128405_("rikaCopyProcCooldownTicks", this.rikaCopyProcCooldownTicks);
            tag.m_128379_("blockDiscardOnCooldown", this.blockDiscardOnCooldown);
            tag.m_128379_("showCooldownNumbers", this.showCooldownNumbers);
            tag.m_128379_("copyHotbarChime", this.copyHotbarChime);
            tag.m_128379_("fixRikaDownslamHitbox", this.fixRikaDownslamHitbox);
            return tag;
        }

        /**
         * Unlike apply, this leaves fields whose key is absent at their current values. Nothing is
         * clamped here; apply runs sanitized afterwards.
         */
        public void fromTag(CompoundTag tag) {
            if (tag == null) {
                return;
            }
            this.enabled = tagBool(tag, "enabled", this.enabled);
            this.noRingSlots = tagInt(tag, "noRingSlots", this.noRingSlots);
            this.ringSlots = tagInt(tag, "ringSlots", this.ringSlots);
            this.domainSlots = tagInt(tag, "domainSlots", this.domainSlots);
            this.noRingCharges = tagInt(tag, "noRingCharges", this.noRingCharges);
            this.ringCopiesPermanent = tagBool(tag, "ringCopiesPermanent", this.ringCopiesPermanent);
            this.domainNoChargeConsumption = tagBool(tag, "domainNoChargeConsumption", this.domainNoChargeConsumption);
            this.domainAutoSampleEnemies = tagBool(tag, "domainAutoSampleEnemies", this.domainAutoSampleEnemies);
            this.domainSampleRadius = tagInt(tag, "domainSampleRadius", this.domainSampleRadius);
            this.globalLockoutTicks = tagInt(tag, "globalLockoutTicks", this.globalLockoutTicks);
            this.copiedCooldownMultiplier = tagDouble(tag, "copiedCooldownMultiplier", this.copiedCooldownMultiplier);
            this.domainCooldownMultiplier = tagDouble(tag, "domainCooldownMultiplier", this.domainCooldownMultiplier);
            this.minimumCopiedCooldownSeconds = tagInt(tag, "minimumCopiedCooldownSeconds", this.minimumCopiedCooldownSeconds);
            this.rikaCopyProcCooldownTicks = tagInt(tag, "rikaCopyProcCooldownTicks", this.rikaCopyProcCooldownTicks);
            this.blockDiscardOnCooldown = tagBool(tag, "blockDiscardOnCooldown", this.blockDiscardOnCooldown);
            this.showCooldownNumbers = tagBool(tag, "showCooldownNumbers", this.showCooldownNumbers);
            this.copyHotbarChime = tagBool(tag, "copyHotbarChime", this.copyHotbarChime);
            this.fixRikaDownslamHitbox = tagBool(tag, "fixRikaDownslamHitbox", this.fixRikaDownslamHitbox);
        }

        /**
         * A JSON null is not a primitive, so "key": null keeps the fallback.
         */
        private static boolean bool(JsonObject json, String key, boolean fallback) {
            return json.has(key) && json.get(key).isJsonPrimitive() ? json.get(key).getAsBoolean() : fallback;
        }

        private static double dbl(JsonObject json, String key, double fallback) {
            return json.has(key) && json.get(key).isJsonPrimitive() ? json.get(key).getAsDouble() : fallback;
        }

        /**
         * getAsInt truncates a fractional number, so 2.9 becomes 2.
         */
        private static int integer(JsonObject json, String key, int fallback) {
            return json.has(key) && json.get(key).isJsonPrimitive() ? json.get(key).getAsInt() : fallback;
        }

        private static boolean tagBool(CompoundTag tag, String key, boolean fallback) {
            return tag.m_128441_(key) ? tag.m_128471_(key) : fallback;
        }

        private static double tagDouble(CompoundTag tag, String key, double fallback) {
            return tag.m_128441_(key) ? tag.m_128459_(key) : fallback;
        }

        private static int tagInt(CompoundTag tag, String key, int fallback) {
            return tag.m_128441_(key) ? tag.m_128451_(key) : fallback;
        }

        /**
         * Caps at max first, then lifts to min, so when min is above max the result is min.
         * sanitized never does that, because every floor it passes is at most its ceiling.
         */
        private static int clamp(int value, int min, int max) {
            return Math.max(min, Math.min(max, value));
        }

        private static double clamp(double value, double min, double max) {
            // Math.max and Math.min pass NaN through, so non-finite values are mapped to min here;
            // positive infinity also ends at min, not max.
            if (!Double.isFinite(value)) {
                return min;
            }
            return Math.max(min, Math.min(max, value));
        }
    }
}
