/*
 * Client-side mirror of the copy state, overwritten entirely by `update` from a synced tag and
 * read through static getters. After refilling the fields and entry list, `update` passes the
 * active flag, copy slot and chime setting to `YutaAdditionsHotbarFeedback`. `entryForSlot` maps
 * hotbar slots 1..7 onto the entry list, skipping the copy slot itself.
 */
package com.evtenor.yutaadditions.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public final class ClientCopyState {
    private static final List<Entry> ENTRIES = new ArrayList<>();
    private static boolean active;
    private static boolean hasRing;
    private static boolean domain;
    private static boolean showCooldownNumbers = true;
    private static boolean copyHotbarChime = true;
    private static boolean copiedDomainSelector;
    private static String copiedDomainSelectorKind = "";
    private static int copiedDomainVariant;
    private static int copySlot;
    private static int globalLockout;

    private ClientCopyState() {
    }

    public static void update(CompoundTag tag) {
        active = tag.m_128471_("active");
        hasRing = tag.m_128471_("hasRing");
        domain = tag.m_128471_("domain");
        // An absent key leaves the option on, so a tag without these flags keeps both cooldown
        // numbers and the chime enabled.
        showCooldownNumbers = !tag.m_128441_("showCooldownNumbers") || tag.m_128471_("showCooldownNumbers");
        copyHotbarChime = !tag.m_128441_("copyHotbarChime") || tag.m_128471_("copyHotbarChime");
        copiedDomainSelector = tag.m_128471_("copiedDomainSelector");
        copiedDomainSelectorKind = tag.m_128461_("copiedDomainSelectorKind");
        // Clamped to 0..2: a synced 5 becomes 2 and a -1 becomes 0.
        copiedDomainVariant = Math.max(0, Math.min(2, tag.m_128451_("copiedDomainVariant")));
        int syncedCopySlot = tag.m_128451_("copySlot");
        // While active, the copy slot is kept within 1..7, falling back to slot 4 when none was synced.
        copySlot = active ? Math.max(1, Math.min(7, syncedCopySlot <= 0 ? 4 : syncedCopySlot)) : 0;
        globalLockout = tag.m_128451_("globalLockout");
        // Cleared before refilling so entries never pile up across syncs.
        ENTRIES.clear();
        ListTag list = tag.m_128437_("entries", 10);
        for (int i = 0; i < list.size(); i++)
            ENTRIES.add(Entry.fromTag(list.m_128728_(i)));
        // Runs after every field is set, so the feedback sees the new slot and settings.
        YutaAdditionsHotbarFeedback.onStateSynced(active, copySlot, copyHotbarChime);
    }

    public static boolean active() {
        return active;
    }

    public static boolean hasRing() {
        return hasRing;
    }

    public static boolean domain() {
        return domain;
    }

    public static boolean showCooldownNumbers() {
        return showCooldownNumbers;
    }

    public static boolean copyHotbarChime() {
        return copyHotbarChime;
    }

    public static int copySlot() {
        return copySlot;
    }

    public static int globalLockout() {
        return globalLockout;
    }

    public static boolean copiedDomainSelector() {
        return copiedDomainSelector;
    }

    public static String copiedDomainSelectorKind() {
        return copiedDomainSelectorKind;
    }

    public static int copiedDomainVariant() {
        return copiedDomainVariant;
    }

    /**
     * Entries fill the slots around the copy slot. With `copySlot` 4, slots 1, 3, 5 and 7 map to
     * indexes 0, 2, 3 and 5, and slot 4 returns null. It also returns null when the index is past
     * the end of the list.
     */
    public static Entry entryForSlot(int hotbarSlot) {
        if (!active || hotbarSlot < 1 || hotbarSlot > 7 || copySlot < 1 || copySlot > 7 || hotbarSlot == copySlot)
            return null;
        int index = hotbarSlot < copySlot ? hotbarSlot - 1 : hotbarSlot - 2;
        return index >= 0 && index < ENTRIES.size() ? ENTRIES.get(index) : null;
    }

    /**
     * A read-only view, so callers see later syncs without being able to change the list.
     */
    public static List<Entry> entries() {
        return Collections.unmodifiableList(ENTRIES);
    }

    public record Entry(
            int abilityId,
            String label,
            String sourceTechnique,
            boolean permanent,
            boolean domainOnly,
            int charges,
            int cooldown,
            int chantFlow
    ) {
        /**
         * Reads each field with the same key names the entries list uses.
         */
        private static Entry fromTag(CompoundTag tag) {
            return new Entry(
                    tag.m_128451_("abilityId"),
                    tag.m_128461_("label"),
                    tag.m_128461_("sourceTechnique"),
                    tag.m_128471_("permanent"),
                    tag.m_128471_("domainOnly"),
                    tag.m_128451_("charges"),
                    tag.m_128451_("cooldown"),
                    tag.m_128451_("chantFlow")
            );
        }
    }
}
