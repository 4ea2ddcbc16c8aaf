/*
 * Holds one player's copy-menu state. That state is a list of copied ability entries, a snapshot
 * of the player's own hotbar and ability menu, a pending cast record, a temporary technique
 * override and a short-lived cooldown relay. load builds a fresh state from the entity's
 * persistent data under ROOT_KEY, and save writes each part back, dropping optional parts that
 * hold nothing, so callers load, change the state through the methods here, then save. toClientTag
 * sends the same data with absolute ticks turned into ticks remaining. Entries stay sorted by
 * acquisition tick, and entriesForHotbar and entryForHotbarSlot lay that order out over the hotbar
 * around copySlot.
 */
package com.evtenor.yutaadditions;

import cursedfate.network.CursedfateModVariables;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class YutaAdditionsState {
	public static final String ROOT_KEY = "yutaCopyMenu";
	private static final String ENTRIES_KEY = "entries";
	private static final String HOTBAR_SNAPSHOT_KEY = "baseHotbar";
	private static final String HOTBAR_SNAPSHOT_SLOTS_KEY = "slots";
	private static final String HOTBAR_SNAPSHOT_ABILITY_SLOTS_KEY = "abilitySlots";
	private static final String HOTBAR_SNAPSHOT_MENU_SLOTS_KEY = "menuSlots";
	/**
	 * Base ability slots run 1..22. The per-slot snapshot arrays are one longer so they can be
	 * indexed by slot number directly, which leaves index 0 unused.
	 */
	private static final int LAST_BASE_HOTBAR_SLOT = 22;
	/**
	 * Ability menu slots run 1..6 and are indexed the same way, with index 0 unused.
	 */
	private static final int LAST_MENU_SLOT = 6;

	private final List<Entry> entries = new ArrayList<>();
	/**
	 * Maps hotbar slots 1..7 to the base slot each one showed at capture time. Index 0 is unused,
	 * and a value of 0 means no mapping.
	 */
	private final int[] snapshotBaseSlots = new int[8];
	private final int[] snapshotAbilityIds = new int[LAST_BASE_HOTBAR_SLOT + 1];
	private final int[] snapshotChantFlows = new int[LAST_BASE_HOTBAR_SLOT + 1];
	private final long[] snapshotCooldownUntil = new long[LAST_BASE_HOTBAR_SLOT + 1];
	private final boolean[] snapshotToggled = new boolean[LAST_BASE_HOTBAR_SLOT + 1];
	/**
	 * Per base slot flag saying whether the other per-slot arrays hold captured data. The
	 * ForBaseSlot readers check it and return 0 or false when it is unset.
	 */
	private final boolean[] snapshotBaseSlotCaptured = new boolean[LAST_BASE_HOTBAR_SLOT + 1];
	private final double[] snapshotMenuAbilitySlotIds = new double[LAST_MENU_SLOT + 1];
	private final double[] snapshotGuiAbilityFlowChants = new double[LAST_MENU_SLOT + 1];
	private final String[] snapshotAbilityMenuDescriptions = new String[LAST_MENU_SLOT + 1];

	/**
	 * When false, copySlot is saved and sent as 0 whatever the field holds.
	 */
	public boolean active;
	/**
	 * Hotbar slot 1..7 held by the copy control; copied entries fill the other six slots around
	 * it.
	 */
	public int copySlot;
	/**
	 * Absolute game tick. toClientTag sends the ticks remaining, floored at 0.
	 */
	public long globalLockoutUntil;

	public boolean baseHotbarCaptured;
	/**
	 * PresetSwich value seen at capture; baseHotbarSnapshotMatches compares the live value against
	 * it.
	 */
	public boolean baseHotbarPreset;
	public boolean baseVisualStateCaptured;
	public boolean baseAbilityMenuCaptured;
	public boolean snapshotMaximumOutput;
	public boolean snapshotMaximumOutputEnabled;
	public boolean snapshotFlow;
	public boolean snapshotChant;

	/**
	 * A cast counts as pending only while pendingAbilityId is positive and pendingHotbarSlot is
	 * 1..7 (see hasPendingCast). The other pending fields mean something only then.
	 */
	public int pendingAbilityId;
	public int pendingHotbarSlot;
	public long pendingAcquiredAt;
	public long pendingStartedAt;
	public long pendingReleasedAt;
	public long pendingCooldownTicks;
	public double pendingLastCursedEnergy;
	public boolean pendingDomain;
	public boolean pendingChargeConsumed;
	public boolean pendingDeferredSetup;
	public boolean pendingCastSucceeded;
	/**
	 * The technique switched to, the technique to restore afterwards, and the tick the override
	 * lasts until. An until tick of 0 means no override.
	 */
	public String techniqueOverrideTechnique = "";
	public String techniqueOverrideOriginal = "";
	public long techniqueOverrideUntil;
	/**
	 * Cooldown relay holding a copy of the pending cast's identity with an expiry tick.
	 * clearPendingCast does not touch these fields, so the relay outlives the cast. It is live
	 * while abilityId is positive and expiresAt has not passed.
	 */
	public int recentCooldownAbilityId;
	public int recentCooldownHotbarSlot;
	public long recentCooldownAcquiredAt;
	public long recentCooldownExpiresAt;
	public boolean recentCooldownDomain;
	public boolean recentCooldownChargeConsumed;

	/**
	 * Always returns a new state, with all defaults for a null entity. copySlot is clamped only
	 * when active, so an inactive state reads as slot 0. Entries with abilityId 0 or less are
	 * dropped, and the rest are sorted by acquiredAt to restore the order the other methods rely
	 * on.
	 */
	public static YutaAdditionsState load(Entity entity) {
		YutaAdditionsState state = new YutaAdditionsState();
		if (entity == null)
			return state;
		CompoundTag root = entity.getPersistentData().m_128469_(ROOT_KEY);
		state.active = root.m_128471_("active");
		state.copySlot = state.active ? clampSlot(root.m_128451_("copySlot")) : 0;
		state.globalLockoutUntil = root.m_128454_("globalLockoutUntil");
		state.pendingAbilityId = root.m_128451_("pendingAbilityId");
		state.pendingHotbarSlot = root.m_128451_("pendingHotbarSlot");
		state.pendingAcquiredAt = root.m_128454_("pendingAcquiredAt");
		state.pendingStartedAt = root.m_128454_("pendingStartedAt");
		state.pendingReleasedAt = root.m_128454_("pendingReleasedAt");
		state.pendingCooldownTicks = root.m_128454_("pendingCooldownTicks");
		state.pendingLastCursedEnergy = root.m_128459_("pendingLastCursedEnergy");
		state.pendingDomain = root.m_128471_("pendingDomain");
		state.pendingChargeConsumed = root.m_128471_("pendingChargeConsumed");
		state.pendingDeferredSetup = root.m_128471_("pendingDeferredSetup");
		state.pendingCastSucceeded = root.m_128471_("pendingCastSucceeded");
		CompoundTag techniqueOverride = root.m_128469_("techniqueOverride");
		state.techniqueOverrideTechnique = techniqueOverride.m_128461_("technique");
		state.techniqueOverrideOriginal = techniqueOverride.m_128461_("original");
		state.techniqueOverrideUntil = techniqueOverride.m_128454_("until");
		CompoundTag recentCooldown = root.m_128469_("recentCooldown");
		state.recentCooldownAbilityId = recentCooldown.m_128451_("abilityId");
		state.recentCooldownHotbarSlot = recentCooldown.m_128451_("hotbarSlot");
		state.recentCooldownAcquiredAt = recentCooldown.m_128454_("acquiredAt");
		state.recentCooldownExpiresAt = recentCooldown.m_128454_("expiresAt");
		state.recentCooldownDomain = recentCooldown.m_128471_("domain");
		state.recentCooldownChargeConsumed = recentCooldown.m_128471_("chargeConsumed");
		state.loadBaseHotbarSnapshot(root.m_128469_(HOTBAR_SNAPSHOT_KEY));

		ListTag list = root.m_128437_(ENTRIES_KEY, 10);
		for (int i = 0; i < list.size(); i++) {
			Entry entry = Entry.fromTag(list.m_128728_(i));
			if (entry.abilityId > 0)
				state.entries.add(entry);
		}
		// List.sort is stable, so entries with equal ticks keep their stored order.
		state.entries.sort(Comparator.comparingLong(entry -> entry.acquiredAt));
		return state;
	}

	/**
	 * Writes into the compound under ROOT_KEY, then puts that compound back under ROOT_KEY at the
	 * end. Optional sections are written only when they hold something. When empty, their keys are
	 * passed to m_128473_ instead of being written as zeros. The entries list is rebuilt in full
	 * on every save.
	 */
	public void save(Entity entity) {
		if (entity == null)
			return;
		CompoundTag root = entity.getPersistentData().m_128469_(ROOT_KEY);
		root.m_128379_("active", active);
		root.m_128405_("copySlot", active ? clampSlot(copySlot) : 0);
		root.m_128356_("globalLockoutUntil", globalLockoutUntil);
		// Pending fields are written only for a live cast, so a cleared cast leaves no stale keys
		// behind for load to read.
		if (hasPendingCast()) {
			root.m_128405_("pendingAbilityId", pendingAbilityId);
			root.m_128405_("pendingHotbarSlot", pendingHotbarSlot);
			root.m_128356_("pendingAcquiredAt", pendingAcquiredAt);
			root.m_128356_("pendingStartedAt", pendingStartedAt);
			root.m_128356_("pendingReleasedAt", pendingReleasedAt);
			root.m_128356_("pendingCooldownTicks", pendingCooldownTicks);
			root.m_128347_("pendingLastCursedEnergy", pendingLastCursedEnergy);
			root.m_128379_("pendingDomain", pendingDomain);
			root.m_128379_("pendingChargeConsumed", pendingChargeConsumed);
			root.m_128379_("pendingDeferredSetup", pendingDeferredSetup);
			root.m_128379_("pendingCastSucceeded", pendingCastSucceeded);
		} else {
			root.m_128473_("pendingAbilityId");
			root.m_128473_("pendingHotbarSlot");
			root.m_128473_("pendingAcquiredAt");
			root.m_128473_("pendingStartedAt");
			root.m_128473_("pendingReleasedAt");
			root.m_128473_("pendingCooldownTicks");
			root.m_128473_("pendingLastCursedEnergy");
			root.m_128473_("pendingDomain");
			root.m_128473_("pendingChargeConsumed");
			root.m_128473_("pendingDeferredSetup");
			root.m_128473_("pendingCastSucceeded");
		}
		// An override is kept only when it has a positive until tick and a technique that is not
		// blank after clean.
		if (techniqueOverrideUntil > 0L && !CursedFateBridge.clean(techniqueOverrideTechnique).isBlank()) {
			CompoundTag techniqueOverride = new CompoundTag();
			// Null strings are written as empty so the tag never receives null.
			techniqueOverride.m_128359_("technique", techniqueOverrideTechnique == null ? "" : techniqueOverrideTechnique);
			techniqueOverride.m_128359_("original", techniqueOverrideOriginal == null ? "" : techniqueOverrideOriginal);
			techniqueOverride.m_128356_("until", techniqueOverrideUntil);
			root.m_128365_("techniqueOverride", techniqueOverride);
		} else {
			root.m_128473_("techniqueOverride");
		}
		if (baseHotbarCaptured) {
			root.m_128365_(HOTBAR_SNAPSHOT_KEY, baseHotbarSnapshotTag());
		} else {
			root.m_128473_(HOTBAR_SNAPSHOT_KEY);
		}
		// The relay is written only with a positive ability id and a positive expiry tick.
		if (recentCooldownAbilityId > 0 && recentCooldownExpiresAt > 0L) {
			CompoundTag recentCooldown = new CompoundTag();
			recentCooldown.m_128405_("abilityId", recentCooldownAbilityId);
			recentCooldown.m_128405_("hotbarSlot", recentCooldownHotbarSlot);
			recentCooldown.m_128356_("acquiredAt", recentCooldownAcquiredAt);
			recentCooldown.m_128356_("expiresAt", recentCooldownExpiresAt);
			recentCooldown.m_128379_("domain", recentCooldownDomain);
			recentCooldown.m_128379_("chargeConsumed", recentCooldownChargeConsumed);
			root.m_128365_("recentCooldown", recentCooldown);
		} else {
			root.m_128473_("recentCooldown");
		}
		ListTag list = new ListTag();
		for (Entry entry : entries)
			list.add(entry.toTag());
		root.m_128365_(ENTRIES_KEY, list);
		entity.getPersistentData().m_128365_(ROOT_KEY, root);
	}

	/**
	 * Absolute ticks are turned into ticks remaining from the current game time, floored at 0. For
	 * example, globalLockoutUntil 1200 sends 200 at tick 1000 and 0 at tick 1300. Ring, domain and
	 * config flags ride along in the same tag.
	 */
	public CompoundTag toClientTag(ServerPlayer player) {
		long now = player.m_9236_().m_46467_();
		CompoundTag tag = new CompoundTag();
		tag.m_128379_("active", active);
		tag.m_128405_("copySlot", active ? clampSlot(copySlot) : 0);
		long globalLockout = globalLockoutUntil - now;
		tag.m_128405_("globalLockout", Math.max(0, (int) globalLockout));
		tag.m_128379_("hasRing", CursedFateBridge.hasRingOfPromises(player));
		tag.m_128379_("domain", CursedFateBridge.yutaDomainActive(player));
		tag.m_128379_("showCooldownNumbers", YutaAdditionsConfig.get().showCooldownNumbers);
		tag.m_128379_("copyHotbarChime", YutaAdditionsConfig.get().copyHotbarChime);
		CursedfateModVariables.PlayerVariables vars = CursedFateBridge.vars(player);
		Entry pending = pendingEntry();
		String selectorKind = copiedDomainSelectorKind(pending);
		// The domain variant selector is shown only when all of these hold: a cast is pending, the
		// player's variables have SelectDomainVarient set, and the pending entry's ability id maps
		// to a selector kind.
		boolean selectorActive = hasPendingCast() && vars != null && vars.SelectDomainVarient && !selectorKind.isBlank();
		tag.m_128379_("copiedDomainSelector", selectorActive);
		tag.m_128359_("copiedDomainSelectorKind", selectorActive ? selectorKind : "");
		// DomainVarientNumber is rounded to the nearest integer and bounded to 0..2. For example,
		// 1.6 sends 2, 3.2 sends 2, and -0.4 sends 0.
		tag.m_128405_("copiedDomainVariant", selectorActive
				? Math.max(0, Math.min(2, (int) Math.rint(vars.DomainVarientNumber))) : 0);
		ListTag list = new ListTag();
		// Only the entries that fit on the hotbar right now are sent. Each carries its remaining
		// cooldown ticks and the chant-flow marker it displays.
		for (Entry entry : entriesForHotbar(player)) {
			CompoundTag entryTag = entry.toTag();
			entryTag.m_128405_("cooldown", Math.max(0, (int) (entry.cooldownUntil - now)));
			entryTag.m_128405_("chantFlow", entry.visualChantFlow());
			list.add(entryTag);
		}
		tag.m_128365_("entries", list);
		return tag;
	}

	/**
	 * Maps the three ability ids that have a domain variant selector to their kind. Any other id,
	 * or no entry, gives an empty string, which turns the selector off in toClientTag.
	 */
	private static String copiedDomainSelectorKind(Entry entry) {
		if (entry == null)
			return "";
		return switch (entry.abilityId) {
		case 6 -> "limitless";
		case 31 -> "shrine";
		case 100 -> "calamitous";
		default -> "";
		};
	}

	public boolean hasBaseHotbarSnapshot() {
		return baseHotbarCaptured;
	}

	/**
	 * True when no snapshot exists, or when the snapshot was taken under the same PresetSwich
	 * value as vars. Null vars fails only when a snapshot exists.
	 */
	public boolean baseHotbarSnapshotMatches(CursedfateModVariables.PlayerVariables vars) {
		return !baseHotbarCaptured || (vars != null && vars.PresetSwich == baseHotbarPreset);
	}

	/**
	 * Captures once: while a snapshot exists this is a no-op, so clearBaseHotbarSnapshot must run
	 * before a fresh capture. It records the visual flags, every base slot 1..22, the base slot
	 * each hotbar slot 1..7 shows, and menu slots 1..6.
	 */
	public void captureBaseHotbar(Entity player, CursedfateModVariables.PlayerVariables vars) {
		if (player == null || vars == null || baseHotbarCaptured)
			return;
		long now = player.m_9236_().m_46467_();
		baseHotbarCaptured = true;
		baseHotbarPreset = vars.PresetSwich;
		baseVisualStateCaptured = true;
		snapshotMaximumOutput = vars.MaximumOutput;
		snapshotMaximumOutputEnabled = vars.MaximumOutputEnabled;
		snapshotFlow = vars.Flow;
		snapshotChant = vars.Chant;
		baseAbilityMenuCaptured = true;
		for (int baseSlot = 1; baseSlot <= LAST_BASE_HOTBAR_SLOT; baseSlot++) {
			snapshotBaseSlotCaptured[baseSlot] = true;
			snapshotAbilityIds[baseSlot] = CursedFateBridge.abilityNum(vars, baseSlot);
			snapshotChantFlows[baseSlot] = CursedFateBridge.abilityChantFlow(vars, baseSlot);
			// The cooldown is multiplied by 20 and stored as an absolute tick, and
			// snapshotRemainingCooldownForBaseSlot divides by 20 again. For example, 2.5 at tick
			// 1000 gives 1050. Negative values are floored to now.
			snapshotCooldownUntil[baseSlot] = now
					+ Math.max(0L, Math.round(CursedFateBridge.abilityCooldown(vars, baseSlot) * 20.0));
			snapshotToggled[baseSlot] = CursedFateBridge.abilityToggled(vars, baseSlot);
		}
		for (int hotbarSlot = 1; hotbarSlot <= 7; hotbarSlot++)
			snapshotBaseSlots[hotbarSlot] = CursedFateBridge.visibleAbilitySlot(vars, hotbarSlot);
		for (int menuSlot = 1; menuSlot <= LAST_MENU_SLOT; menuSlot++) {
			snapshotMenuAbilitySlotIds[menuSlot] = CursedFateBridge.menuAbilitySlotId(vars, menuSlot);
			snapshotGuiAbilityFlowChants[menuSlot] = CursedFateBridge.guiAbilityFlowChant(vars, menuSlot);
			snapshotAbilityMenuDescriptions[menuSlot] = CursedFateBridge.abilityMenuDescription(vars, menuSlot);
		}
	}

	/**
	 * Hotbar slots outside 1..7 map to base slot 0, which every ForBaseSlot reader treats as not
	 * captured.
	 */
	public int snapshotBaseSlot(int hotbarSlot) {
		return hotbarSlot >= 1 && hotbarSlot <= 7 ? snapshotBaseSlots[hotbarSlot] : 0;
	}

	public int snapshotAbilityId(int hotbarSlot) {
		return snapshotAbilityIdForBaseSlot(snapshotBaseSlot(hotbarSlot));
	}

	public int snapshotChantFlow(int hotbarSlot) {
		return snapshotChantFlowForBaseSlot(snapshotBaseSlot(hotbarSlot));
	}

	public double snapshotRemainingCooldown(Entity player, int hotbarSlot) {
		return snapshotRemainingCooldownForBaseSlot(player, snapshotBaseSlot(hotbarSlot));
	}

	public int snapshotAbilityIdForBaseSlot(int baseSlot) {
		return hasSnapshotForBaseSlot(baseSlot) ? snapshotAbilityIds[baseSlot] : 0;
	}

	public int snapshotChantFlowForBaseSlot(int baseSlot) {
		return hasSnapshotForBaseSlot(baseSlot) ? snapshotChantFlows[baseSlot] : 0;
	}

	public double snapshotRemainingCooldownForBaseSlot(Entity player, int baseSlot) {
		if (player == null || !hasSnapshotForBaseSlot(baseSlot))
			return 0.0D;
		// Turns the stored tick back into remaining time divided by 20. For example, until 1050 at
		// tick 1010 gives 2.0, and a tick already past gives 0.
		return Math.max(0.0D, (snapshotCooldownUntil[baseSlot] - player.m_9236_().m_46467_()) / 20.0D);
	}

	public boolean snapshotToggled(int hotbarSlot) {
		return snapshotToggledForBaseSlot(snapshotBaseSlot(hotbarSlot));
	}

	public boolean snapshotToggledForBaseSlot(int baseSlot) {
		return hasSnapshotForBaseSlot(baseSlot) && snapshotToggled[baseSlot];
	}

	public boolean hasSnapshotForBaseSlot(int baseSlot) {
		return baseSlot >= 1 && baseSlot <= LAST_BASE_HOTBAR_SLOT && snapshotBaseSlotCaptured[baseSlot];
	}

	public static int lastBaseHotbarSlot() {
		return LAST_BASE_HOTBAR_SLOT;
	}

	/**
	 * Does nothing unless a capture or load recorded the visual flags, so without a snapshot vars
	 * is left as is.
	 */
	public void restoreVisualState(CursedfateModVariables.PlayerVariables vars) {
		if (vars == null || !baseVisualStateCaptured)
			return;
		vars.MaximumOutput = snapshotMaximumOutput;
		vars.MaximumOutputEnabled = snapshotMaximumOutputEnabled;
		vars.Flow = snapshotFlow;
		vars.Chant = snapshotChant;
	}

	/**
	 * Writes all six menu slots back through the bridge. It is skipped when no menu was captured
	 * or when load found the menu rows incomplete.
	 */
	public void restoreAbilityMenuSnapshot(CursedfateModVariables.PlayerVariables vars) {
		if (vars == null || !baseAbilityMenuCaptured)
			return;
		for (int menuSlot = 1; menuSlot <= LAST_MENU_SLOT; menuSlot++) {
			CursedFateBridge.setMenuAbilitySlotId(vars, menuSlot, snapshotMenuAbilitySlotIds[menuSlot]);
			CursedFateBridge.setGuiAbilityFlowChant(vars, menuSlot, snapshotGuiAbilityFlowChants[menuSlot]);
			CursedFateBridge.setAbilityMenuDescription(vars, menuSlot, snapshotAbilityMenuDescriptions[menuSlot]);
		}
	}

	/**
	 * Resets every snapshot field so the next captureBaseHotbar can record afresh.
	 * loadBaseHotbarSnapshot starts with it too, so slots missing from a tag stay at their
	 * defaults.
	 */
	public void clearBaseHotbarSnapshot() {
		baseHotbarCaptured = false;
		baseHotbarPreset = false;
		baseVisualStateCaptured = false;
		baseAbilityMenuCaptured = false;
		snapshotMaximumOutput = false;
		snapshotMaximumOutputEnabled = false;
		snapshotFlow = false;
		snapshotChant = false;
		Arrays.fill(snapshotBaseSlots, 0);
		Arrays.fill(snapshotAbilityIds, 0);
		Arrays.fill(snapshotChantFlows, 0);
		Arrays.fill(snapshotCooldownUntil, 0L);
		Arrays.fill(snapshotToggled, false);
		Arrays.fill(snapshotBaseSlotCaptured, false);
		Arrays.fill(snapshotMenuAbilitySlotIds, 0.0D);
		Arrays.fill(snapshotGuiAbilityFlowChants, 0.0D);
		Arrays.fill(snapshotAbilityMenuDescriptions, "");
	}

	/**
	 * A slot outside 1..7 means no cast even when an id is set. beginPendingCast clamps the slot,
	 * so this check then hinges on the id alone.
	 */
	public boolean hasPendingCast() {
		return pendingAbilityId > 0 && pendingHotbarSlot >= 1 && pendingHotbarSlot <= 7;
	}

	/**
	 * Starts a cast and clears the cooldown relay first. A null entry stores id 0, so
	 * hasPendingCast stays false. The release tick, cooldown, charge, setup and success fields are
	 * reset so nothing carries over from an earlier cast.
	 */
	public void beginPendingCast(Entry entry, int hotbarSlot, boolean domain, long now, double currentCursedEnergy) {
		clearRecentCooldownRelay();
		pendingAbilityId = entry == null ? 0 : entry.abilityId;
		// clampSlot turns 0 or less into 4 and anything above 7 into 7.
		pendingHotbarSlot = clampSlot(hotbarSlot);
		pendingAcquiredAt = entry == null ? 0L : entry.acquiredAt;
		pendingStartedAt = now;
		pendingReleasedAt = 0L;
		pendingCooldownTicks = 0L;
		pendingLastCursedEnergy = currentCursedEnergy;
		pendingDomain = domain;
		pendingChargeConsumed = false;
		pendingDeferredSetup = false;
		pendingCastSucceeded = false;
	}

	/**
	 * Keeps the largest cooldown reported for this cast, with negative input counted as 0, and
	 * also marks the cast as succeeded. It returns true if either value changed. For example, a
	 * stored 40 followed by a report of 30 keeps 40 and returns false once success is already set.
	 */
	public boolean recordPendingCooldownTicks(long cooldownTicks) {
		if (!hasPendingCast())
			return false;
		boolean changed = markPendingCastSucceeded();
		long next = Math.max(pendingCooldownTicks, Math.max(0L, cooldownTicks));
		if (next != pendingCooldownTicks) {
			pendingCooldownTicks = next;
			changed = true;
		}
		return changed;
	}

	public boolean markPendingCastSucceeded() {
		if (hasPendingCast() && !pendingCastSucceeded) {
			pendingCastSucceeded = true;
			return true;
		}
		return false;
	}

	public void markPendingReleased(long now) {
		// Only the first release is recorded; later calls keep the earlier tick.
		if (hasPendingCast() && pendingReleasedAt <= 0L)
			pendingReleasedAt = now;
	}

	public void clearPendingCast() {
		pendingAbilityId = 0;
		pendingHotbarSlot = 0;
		pendingAcquiredAt = 0L;
		pendingStartedAt = 0L;
		pendingReleasedAt = 0L;
		pendingCooldownTicks = 0L;
		pendingLastCursedEnergy = 0.0D;
		pendingDomain = false;
		pendingChargeConsumed = false;
		pendingDeferredSetup = false;
		pendingCastSucceeded = false;
	}

	/**
	 * Active while the until tick has not passed and the player's Technique still equals the
	 * override technique, compared case-insensitively after clean. If the technique was changed
	 * elsewhere, this reports the override as inactive.
	 */
	public boolean techniqueOverrideActive(Entity entity, CursedfateModVariables.PlayerVariables vars) {
		if (entity == null || vars == null || techniqueOverrideUntil <= 0L)
			return false;
		String technique = CursedFateBridge.clean(techniqueOverrideTechnique);
		return !technique.isBlank() && entity.m_9236_().m_46467_() <= techniqueOverrideUntil
				&& CursedFateBridge.clean(vars.Technique).equalsIgnoreCase(technique);
	}

	/**
	 * Starts or extends an override. An original already stored is kept, so chained overrides
	 * still restore the technique from before the first one. Otherwise originalTechnique is used.
	 * If that is blank or equal to the new technique, "Cursed Partners" is the fallback. The
	 * duration is at least one tick.
	 */
	public void beginTechniqueOverride(Entity entity, String technique, String originalTechnique, long durationTicks) {
		if (entity == null)
			return;
		String cleanTechnique = CursedFateBridge.clean(technique);
		if (cleanTechnique.isBlank())
			return;
		String cleanOriginal = CursedFateBridge.clean(techniqueOverrideOriginal);
		if (cleanOriginal.isBlank())
			cleanOriginal = CursedFateBridge.clean(originalTechnique);
		if (cleanOriginal.isBlank() || cleanOriginal.equalsIgnoreCase(cleanTechnique))
			cleanOriginal = "Cursed Partners";
		techniqueOverrideTechnique = cleanTechnique;
		techniqueOverrideOriginal = cleanOriginal;
		techniqueOverrideUntil = entity.m_9236_().m_46467_() + Math.max(1L, durationTicks);
	}

	/**
	 * A domain selector technique ends when its time passes or the selector flag turns off,
	 * whichever comes first; other techniques end only when their time passes. Once ended,
	 * Technique is restored only if it still equals the override. The override is cleared either
	 * way, and the return value says whether vars changed.
	 */
	public boolean restoreTechniqueOverrideIfDone(Entity entity, CursedfateModVariables.PlayerVariables vars) {
		if (entity == null || vars == null || techniqueOverrideUntil <= 0L)
			return false;
		long now = entity.m_9236_().m_46467_();
		String cleanTechnique = CursedFateBridge.clean(techniqueOverrideTechnique);
		boolean domainSelector = isDomainSelectorOverride(cleanTechnique);
		if (domainSelector && vars.SelectDomainVarient && now <= techniqueOverrideUntil)
			return false;
		if (!domainSelector && now <= techniqueOverrideUntil)
			return false;
		boolean changed = false;
		if (!cleanTechnique.isBlank() && CursedFateBridge.clean(vars.Technique).equalsIgnoreCase(cleanTechnique)) {
			String restore = CursedFateBridge.clean(techniqueOverrideOriginal);
			vars.Technique = restore.isBlank() ? "Cursed Partners" : restore;
			changed = true;
		}
		clearTechniqueOverride();
		return changed;
	}

	/**
	 * Techniques, matched case-insensitively, whose override also ends when the domain variant
	 * selector closes.
	 */
	public static boolean isDomainSelectorOverride(String technique) {
		String cleanTechnique = CursedFateBridge.clean(technique);
		return cleanTechnique.equalsIgnoreCase("LimitLess")
				|| cleanTechnique.equalsIgnoreCase("Unsealed LimitLess")
				|| cleanTechnique.equalsIgnoreCase("Shrine")
				|| cleanTechnique.equalsIgnoreCase("Vessel")
				|| cleanTechnique.equalsIgnoreCase("Calamitous Shrine");
	}

	public void clearTechniqueOverride() {
		techniqueOverrideTechnique = "";
		techniqueOverrideOriginal = "";
		techniqueOverrideUntil = 0L;
	}

	/**
	 * Prefers the entry matching both the id and the acquisition tick. Otherwise it falls back to
	 * the first entry with the same id, which is the earliest acquired given the sort, or returns
	 * null.
	 */
	public Entry pendingEntry() {
		Entry fallback = null;
		for (Entry entry : entries) {
			if (entry.abilityId != pendingAbilityId)
				continue;
			if (entry.acquiredAt == pendingAcquiredAt)
				return entry;
			if (fallback == null)
				fallback = entry;
		}
		return fallback;
	}

	/**
	 * Copies the pending cast's identity into the relay with the given expiry tick; it is ignored
	 * when no cast is pending.
	 */
	public void rememberRecentCooldownRelay(long expiresAt, boolean chargeConsumed) {
		if (!hasPendingCast())
			return;
		recentCooldownAbilityId = pendingAbilityId;
		recentCooldownHotbarSlot = pendingHotbarSlot;
		recentCooldownAcquiredAt = pendingAcquiredAt;
		recentCooldownExpiresAt = expiresAt;
		recentCooldownDomain = pendingDomain;
		recentCooldownChargeConsumed = chargeConsumed;
	}

	public boolean recentCooldownRelayActive(long now) {
		// The expiry tick itself still counts. For example, expiry 500 is active at tick 500 and
		// is cleared by clearExpiredRecentCooldownRelay at tick 501.
		return recentCooldownAbilityId > 0 && recentCooldownExpiresAt >= now;
	}

	public boolean clearExpiredRecentCooldownRelay(long now) {
		if (recentCooldownAbilityId <= 0 || recentCooldownExpiresAt >= now)
			return false;
		clearRecentCooldownRelay();
		return true;
	}

	public void clearRecentCooldownRelay() {
		recentCooldownAbilityId = 0;
		recentCooldownHotbarSlot = 0;
		recentCooldownAcquiredAt = 0L;
		recentCooldownExpiresAt = 0L;
		recentCooldownDomain = false;
		recentCooldownChargeConsumed = false;
	}

	/**
	 * Same matching as pendingEntry, keyed on the relay's id and tick.
	 */
	public Entry recentCooldownEntry() {
		Entry fallback = null;
		for (Entry entry : entries) {
			if (entry.abilityId != recentCooldownAbilityId)
				continue;
			if (entry.acquiredAt == recentCooldownAcquiredAt)
				return entry;
			if (fallback == null)
				fallback = entry;
		}
		return fallback;
	}

	/**
	 * Walks entries in acquisition order, skipping domain-only copies while the player's domain is
	 * not active, and stops once the slot limit is reached. Older copies therefore take the
	 * visible slots first.
	 */
	public List<Entry> entriesForHotbar(Entity player) {
		int limit = activeSlotLimit(player);
		ArrayList<Entry> usable = new ArrayList<>();
		for (Entry entry : entries) {
			if (entry.domainOnly && !CursedFateBridge.yutaDomainActive(player))
				continue;
			usable.add(entry);
			if (usable.size() >= limit)
				break;
		}
		return usable;
	}

	/**
	 * Copies fill the hotbar around copySlot: slots before it use index slot-1, slots after it use
	 * slot-2. For example, with copySlot 4, slot 3 gets index 2 and slot 5 gets index 3. The copy
	 * slot itself, slots outside 1..7 and indexes past the usable list give null.
	 */
	public Entry entryForHotbarSlot(Entity player, int hotbarSlot) {
		if (hotbarSlot < 1 || hotbarSlot > 7 || copySlot < 1 || copySlot > 7 || hotbarSlot == copySlot)
			return null;
		int index = hotbarSlot < copySlot ? hotbarSlot - 1 : hotbarSlot - 2;
		List<Entry> usable = entriesForHotbar(player);
		return index >= 0 && index < usable.size() ? usable.get(index) : null;
	}

	/**
	 * An active domain takes precedence over ring state; all three counts come from config.
	 */
	public int activeSlotLimit(Entity player) {
		YutaAdditionsConfig.Values config = YutaAdditionsConfig.get();
		if (CursedFateBridge.yutaDomainActive(player))
			return config.domainSlots;
		return CursedFateBridge.hasRingOfPromises(player) ? config.ringSlots : config.noRingSlots;
	}

	/**
	 * Brings non-domain entries in line with the current ring state. With the ring and
	 * ringCopiesPermanent, each entry becomes permanent with 0 charges. Otherwise, permanent
	 * entries turn limited with at least one charge, and limited ones are left alone. Returns true
	 * if any entry changed.
	 */
	public boolean normalizeRingCopies(Entity owner) {
		if (owner == null)
			return false;
		YutaAdditionsConfig.Values config = YutaAdditionsConfig.get();
		boolean ringPermanent = CursedFateBridge.hasRingOfPromises(owner) && config.ringCopiesPermanent;
		boolean changed = false;
		for (Entry entry : entries) {
			if (entry.domainOnly)
				continue;
			if (ringPermanent) {
				if (entry.permanent && entry.charges == 0)
					continue;
				entry.permanent = true;
				entry.charges = 0;
				changed = true;
			} else if (entry.permanent) {
				entry.permanent = false;
				entry.charges = Math.max(1, config.noRingCharges);
				changed = true;
			}
		}
		return changed;
	}

	public boolean addOrRefresh(Entity owner, YutaAdditionsCatalog.MoveSpec move, String sourceTechnique, boolean domainOnly) {
		return addOrRefresh(owner, move, sourceTechnique, domainOnly, YutaAdditionsCatalog.defaultChantFlow(move), false);
	}

	public boolean addOrRefresh(Entity owner, YutaAdditionsCatalog.MoveSpec move, String sourceTechnique, boolean domainOnly, boolean debugAdded) {
		return addOrRefresh(owner, move, sourceTechnique, domainOnly, YutaAdditionsCatalog.defaultChantFlow(move), debugAdded);
	}

	/**
	 * Refreshes the copy matching ability id, domain flag and normalized source technique, or adds
	 * a new one stamped with the current tick. A new non-domain copy is refused with false once
	 * stored non-domain copies reach the ring or no-ring limit. Domain-only copies have no cap
	 * here.
	 */
	public boolean addOrRefresh(Entity owner, YutaAdditionsCatalog.MoveSpec move, String sourceTechnique, boolean domainOnly, int chantFlow, boolean debugAdded) {
		if (move == null || owner == null)
			return false;
		long now = owner.m_9236_().m_46467_();
		boolean ring = CursedFateBridge.hasRingOfPromises(owner);
		YutaAdditionsConfig.Values config = YutaAdditionsConfig.get();
		int resolvedChantFlow = resolvedChantFlow(move, sourceTechnique, chantFlow);
		String normalizedTechnique = YutaAdditionsAbilityKey.normalize(sourceTechnique);
		for (Entry entry : entries) {
			if (entry.abilityId == move.abilityId() && entry.domainOnly == domainOnly
					&& YutaAdditionsAbilityKey.normalize(entry.sourceTechnique).equals(normalizedTechnique)) {
				entry.label = move.label();
				entry.sourceTechnique = sourceTechnique;
				entry.ceMultiplier = move.ceMultiplier();
				entry.damageMultiplier = move.damageMultiplier();
				entry.cooldownMultiplier = move.cooldownMultiplier();
				entry.maxOutputCapable = move.maxOutputCapable();
				entry.chantFlow = resolvedChantFlow;
				entry.debugAdded |= debugAdded;
				// Permanence is recomputed from the current ring state on every refresh.
				entry.permanent = ring && config.ringCopiesPermanent && !domainOnly;
				if (!entry.permanent && !domainOnly)
					entry.charges = Math.max(entry.charges, config.noRingCharges);
				return true;
			}
		}
		Entry entry = new Entry();
		entry.abilityId = move.abilityId();
		entry.label = move.label();
		entry.sourceTechnique = sourceTechnique;
		entry.ceMultiplier = move.ceMultiplier();
		entry.damageMultiplier = move.damageMultiplier();
		entry.cooldownMultiplier = move.cooldownMultiplier();
		entry.maxOutputCapable = move.maxOutputCapable();
		entry.chantFlow = resolvedChantFlow;
		entry.domainOnly = domainOnly;
		entry.debugAdded = debugAdded;
		entry.permanent = ring && config.ringCopiesPermanent && !domainOnly;
		entry.charges = entry.permanent || domainOnly ? 0 : config.noRingCharges;
		entry.acquiredAt = now;
		// The limit is checked after the entry is built but before it is added, so a refused copy
		// leaves the list unchanged.
		if (!domainOnly && storedCopies() >= storedLimit(owner))
			return false;
		entries.add(entry);
		// Re-sorting keeps the acquisition order that hotbar layout and entry lookups depend on.
		entries.sort(Comparator.comparingLong(copy -> copy.acquiredAt));
		return true;
	}

	public boolean removeEntry(Entry entry) {
		// Entry does not override equals, so this removes only that exact instance.
		return entry != null && entries.remove(entry);
	}

	public boolean clearDomainEntries() {
		return clearDomainEntries(null);
	}

	/**
	 * Removes every domain-only entry, passing each one to discardCopiedSummon first. The
	 * no-argument overload passes a null owner.
	 */
	public boolean clearDomainEntries(Entity owner) {
		boolean changed = false;
		Iterator<Entry> iterator = entries.iterator();
		while (iterator.hasNext()) {
			Entry entry = iterator.next();
			if (!entry.domainOnly)
				continue;
			YutaAdditionsShikigami.discardCopiedSummon(owner, entry);
			iterator.remove();
			changed = true;
		}
		return changed;
	}

	public boolean clearInvalidDomain(Entity player) {
		// Domain copies are dropped only once the player's domain is no longer active.
		if (CursedFateBridge.yutaDomainActive(player))
			return false;
		return clearDomainEntries(player);
	}

	public boolean clearUncopyableEntries() {
		return clearUncopyableEntries(null);
	}

	/**
	 * Removes entries whose source technique and id no longer resolve in the catalog, unless they
	 * were debug-added. The rest are refreshed from their catalog move. Returns true on any
	 * removal or change.
	 */
	public boolean clearUncopyableEntries(Entity owner) {
		boolean changed = false;
		Iterator<Entry> iterator = entries.iterator();
		while (iterator.hasNext()) {
			Entry entry = iterator.next();
			Optional<YutaAdditionsCatalog.MoveSpec> move = YutaAdditionsCatalog.moveFor(entry.sourceTechnique, entry.abilityId);
			if (move.isEmpty()) {
				if (entry.debugAdded)
					continue;
				YutaAdditionsShikigami.discardCopiedSummon(owner, entry);
				iterator.remove();
				changed = true;
				continue;
			}
			changed |= entry.applyMoveSettings(move.get());
		}
		return changed;
	}

	/** Whether a non-domain stored copy of the ability exists that is debug-added or still in the catalog. */
	public boolean hasUsableStoredEntry(int abilityId) {
		if (abilityId <= 0)
			return false;
		for (Entry entry : entries) {
			if (entry.domainOnly || entry.abilityId != abilityId)
				continue;
			if (entry.debugAdded || YutaAdditionsCatalog.moveFor(entry.sourceTechnique, entry.abilityId).isPresent())
				return true;
		}
		return false;
	}

	public void consumeChargeIfNeeded(Entity player, Entry entry) {
		consumeChargeIfNeeded(player, entry, CursedFateBridge.yutaDomainActive(player));
	}

	/**
	 * Normalizes ring copies first, so a copy the ring has made permanent is not charged.
	 * Domain-only entries, permanent entries and domain-context casts when
	 * domainNoChargeConsumption is on cost nothing. Otherwise one charge is taken, and the entry
	 * is removed at 0; for example, 1 charge becomes 0 and the copy is gone.
	 */
	public void consumeChargeIfNeeded(Entity player, Entry entry, boolean domainNoChargeContext) {
		if (entry == null)
			return;
		normalizeRingCopies(player);
		if (entry.domainOnly)
			return;
		if (YutaAdditionsConfig.get().domainNoChargeConsumption && (domainNoChargeContext || CursedFateBridge.yutaDomainActive(player)))
			return;
		if (entry.permanent)
			return;
		if (entry.charges > 0)
			entry.charges--;
		if (entry.charges <= 0)
			entries.remove(entry);
	}

	/**
	 * For entries holding a copied summon, a summon that getEntity cannot find, or for which
	 * m_6084_ is false, has its UUID cleared. The entry is then charged by the same rules as
	 * consumeChargeIfNeeded, without ring normalization. The iterator allows removal during the
	 * walk.
	 */
	public boolean clearDeadCopiedSummons(Entity player) {
		if (player == null)
			return false;
		boolean changed = false;
		Iterator<Entry> iterator = entries.iterator();
		while (iterator.hasNext()) {
			Entry entry = iterator.next();
			if (!YutaAdditionsShikigami.hasCopiedSummon(entry))
				continue;
			Entity summon = CursedFateBridge.getEntity(player.m_9236_(), entry.copiedSummonUuid);
			if (summon != null && summon.m_6084_())
				continue;
			entry.copiedSummonUuid = "";
			changed = true;
			if (entry.domainOnly)
				continue;
			if (YutaAdditionsConfig.get().domainNoChargeConsumption && CursedFateBridge.yutaDomainActive(player))
				continue;
			if (entry.permanent)
				continue;
			if (entry.charges > 0)
				entry.charges--;
			if (entry.charges <= 0)
				iterator.remove();
		}
		return changed;
	}

	public boolean hasCopiedSummonUuid(String uuid) {
		// Compared case-insensitively after clean; blank input never matches.
		String cleanUuid = CursedFateBridge.clean(uuid);
		if (cleanUuid.isBlank())
			return false;
		for (Entry entry : entries) {
			if (cleanUuid.equalsIgnoreCase(CursedFateBridge.clean(entry.copiedSummonUuid)))
				return true;
		}
		return false;
	}

	/**
	 * Collects the non-blank summon UUIDs of every entry with this ability id, in list order.
	 */
	public List<String> copiedSummonUuids(int abilityId) {
		ArrayList<String> uuids = new ArrayList<>();
		for (Entry entry : entries) {
			if (entry.abilityId != abilityId)
				continue;
			String uuid = CursedFateBridge.clean(entry.copiedSummonUuid);
			if (!uuid.isBlank())
				uuids.add(uuid);
		}
		return uuids;
	}

	/**
	 * Charges at most once per pending cast. The flag is set before the lookup, so the call
	 * returns true and blocks later calls even when no matching entry remains. The cast's own
	 * domain flag decides the domain context.
	 */
	public boolean consumePendingChargeIfNeeded(Entity player) {
		if (!hasPendingCast() || pendingChargeConsumed)
			return false;
		pendingChargeConsumed = true;
		Entry entry = pendingEntry();
		if (entry != null)
			consumeChargeIfNeeded(player, entry, pendingDomain);
		return true;
	}

	/**
	 * Zeroes every cooldown held here. Returns true if the lockout, the pending cooldown, the
	 * relay id or any entry's cooldown was nonzero.
	 */
	public boolean resetCooldowns() {
		boolean changed = globalLockoutUntil != 0L || pendingCooldownTicks != 0L || recentCooldownAbilityId != 0;
		globalLockoutUntil = 0L;
		pendingCooldownTicks = 0L;
		clearRecentCooldownRelay();
		for (Entry entry : entries) {
			if (entry.cooldownUntil == 0L)
				continue;
			entry.cooldownUntil = 0L;
			changed = true;
		}
		return changed;
	}

	/**
	 * Uses the same ring and no-ring counts as activeSlotLimit but ignores domain state, so stored
	 * copies are capped by ring status alone.
	 */
	private int storedLimit(Entity owner) {
		return CursedFateBridge.hasRingOfPromises(owner) ? YutaAdditionsConfig.get().ringSlots : YutaAdditionsConfig.get().noRingSlots;
	}

	private int storedCopies() {
		int stored = 0;
		for (Entry entry : entries) {
			if (!entry.domainOnly)
				stored++;
		}
		return stored;
	}

	/**
	 * An explicit marker that is still above 0 after clamping wins. Otherwise the catalog default
	 * is used, looked up by source technique or, when that is blank, by the move's own technique.
	 */
	private static int resolvedChantFlow(YutaAdditionsCatalog.MoveSpec move, String sourceTechnique, int chantFlow) {
		int marker = CursedFateBridge.clampChantFlow(chantFlow);
		if (marker > 0 || move == null)
			return marker;
		String technique = CursedFateBridge.clean(sourceTechnique);
		if (technique.isBlank())
			technique = move.technique();
		return YutaAdditionsCatalog.defaultChantFlow(technique, move.abilityId());
	}

	/**
	 * 0 or less becomes 4, then the result is bounded to 1..7. For example, -3 gives 4 and 9 gives
	 * 7.
	 */
	public static int clampSlot(int slot) {
		return Math.max(1, Math.min(7, slot <= 0 ? 4 : slot));
	}

	/**
	 * Reads the layout baseHotbarSnapshotTag writes. Hotbar rows give each slot's base slot and
	 * data. Ability rows cover every captured base slot and overwrite any overlap. The menu counts
	 * as captured only when its flag is set and all six menu slots are present.
	 */
	private void loadBaseHotbarSnapshot(CompoundTag tag) {
		clearBaseHotbarSnapshot();
		if (tag == null || !tag.m_128471_("captured"))
			return;
		baseHotbarCaptured = true;
		baseHotbarPreset = tag.m_128471_("preset");
		baseVisualStateCaptured = tag.m_128471_("visualStateCaptured");
		if (baseVisualStateCaptured) {
			snapshotMaximumOutput = tag.m_128471_("maximumOutput");
			snapshotMaximumOutputEnabled = tag.m_128471_("maximumOutputEnabled");
			snapshotFlow = tag.m_128471_("flow");
			snapshotChant = tag.m_128471_("chant");
		}
		ListTag slots = tag.m_128437_(HOTBAR_SNAPSHOT_SLOTS_KEY, 10);
		for (int i = 0; i < slots.size(); i++) {
			CompoundTag slotTag = slots.m_128728_(i);
			int hotbarSlot = slotTag.m_128451_("hotbarSlot");
			if (hotbarSlot < 1 || hotbarSlot > 7)
				continue;
			snapshotBaseSlots[hotbarSlot] = slotTag.m_128451_("baseSlot");
			int baseSlot = snapshotBaseSlots[hotbarSlot];
			// A hotbar row fills base data only when its base slot is in range and the row carries
			// an abilityId key.
			if (baseSlot >= 1 && baseSlot <= LAST_BASE_HOTBAR_SLOT && slotTag.m_128441_("abilityId")) {
				snapshotBaseSlotCaptured[baseSlot] = true;
				snapshotAbilityIds[baseSlot] = slotTag.m_128451_("abilityId");
				snapshotChantFlows[baseSlot] = slotTag.m_128451_("chantFlow");
				snapshotCooldownUntil[baseSlot] = slotTag.m_128454_("cooldownUntil");
				snapshotToggled[baseSlot] = slotTag.m_128471_("toggled");
			}
		}
		ListTag abilitySlots = tag.m_128437_(HOTBAR_SNAPSHOT_ABILITY_SLOTS_KEY, 10);
		for (int i = 0; i < abilitySlots.size(); i++) {
			CompoundTag slotTag = abilitySlots.m_128728_(i);
			int baseSlot = slotTag.m_128451_("baseSlot");
			if (baseSlot < 1 || baseSlot > LAST_BASE_HOTBAR_SLOT)
				continue;
			snapshotBaseSlotCaptured[baseSlot] = true;
			snapshotAbilityIds[baseSlot] = slotTag.m_128451_("abilityId");
			snapshotChantFlows[baseSlot] = slotTag.m_128451_("chantFlow");
			snapshotCooldownUntil[baseSlot] = slotTag.m_128454_("cooldownUntil");
			snapshotToggled[baseSlot] = slotTag.m_128471_("toggled");
		}
		ListTag menuSlots = tag.m_128437_(HOTBAR_SNAPSHOT_MENU_SLOTS_KEY, 10);
		// An empty menu list turns the menu capture off even when the flag is set.
		baseAbilityMenuCaptured = tag.m_128471_("abilityMenuCaptured") && !menuSlots.isEmpty();
		boolean[] menuSlotLoaded = new boolean[LAST_MENU_SLOT + 1];
		for (int i = 0; i < menuSlots.size(); i++) {
			CompoundTag slotTag = menuSlots.m_128728_(i);
			int menuSlot = slotTag.m_128451_("menuSlot");
			if (menuSlot < 1 || menuSlot > LAST_MENU_SLOT)
				continue;
			menuSlotLoaded[menuSlot] = true;
			snapshotMenuAbilitySlotIds[menuSlot] = slotTag.m_128459_("menuAbilitySlotId");
			snapshotGuiAbilityFlowChants[menuSlot] = slotTag.m_128459_("guiAbilityFlowChant");
			snapshotAbilityMenuDescriptions[menuSlot] = slotTag.m_128461_("abilityMenuDescription");
		}
		// Any missing menu slot turns the whole menu capture off, so restoreAbilityMenuSnapshot
		// never writes a partial menu.
		for (int menuSlot = 1; menuSlot <= LAST_MENU_SLOT; menuSlot++)
			baseAbilityMenuCaptured &= menuSlotLoaded[menuSlot];
	}

	/**
	 * One row per hotbar slot 1..7, including slots with no mapping. Then one row per captured
	 * base slot, and menu rows only when the menu was captured, matching what load requires.
	 */
	private CompoundTag baseHotbarSnapshotTag() {
		CompoundTag tag = new CompoundTag();
		tag.m_128379_("captured", baseHotbarCaptured);
		tag.m_128379_("preset", baseHotbarPreset);
		tag.m_128379_("visualStateCaptured", baseVisualStateCaptured);
		tag.m_128379_("abilityMenuCaptured", baseAbilityMenuCaptured);
		if (baseVisualStateCaptured) {
			tag.m_128379_("maximumOutput", snapshotMaximumOutput);
			tag.m_128379_("maximumOutputEnabled", snapshotMaximumOutputEnabled);
			tag.m_128379_("flow", snapshotFlow);
			tag.m_128379_("chant", snapshotChant);
		}
		ListTag slots = new ListTag();
		for (int hotbarSlot = 1; hotbarSlot <= 7; hotbarSlot++) {
			CompoundTag slotTag = new CompoundTag();
			int baseSlot = snapshotBaseSlots[hotbarSlot];
			slotTag.m_128405_("hotbarSlot", hotbarSlot);
			slotTag.m_128405_("baseSlot", baseSlot);
			slotTag.m_128405_("abilityId", snapshotAbilityIdForBaseSlot(baseSlot));
			slotTag.m_128405_("chantFlow", snapshotChantFlowForBaseSlot(baseSlot));
			slotTag.m_128356_("cooldownUntil", baseSlot >= 1 && baseSlot <= LAST_BASE_HOTBAR_SLOT ? snapshotCooldownUntil[baseSlot] : 0L);
			slotTag.m_128379_("toggled", snapshotToggledForBaseSlot(baseSlot));
			slots.add(slotTag);
		}
		tag.m_128365_(HOTBAR_SNAPSHOT_SLOTS_KEY, slots);
		ListTag abilitySlots = new ListTag();
		for (int baseSlot = 1; baseSlot <= LAST_BASE_HOTBAR_SLOT; baseSlot++) {
			if (!hasSnapshotForBaseSlot(baseSlot))
				continue;
			CompoundTag slotTag = new CompoundTag();
			slotTag.m_128405_("baseSlot", baseSlot);
			slotTag.m_128405_("abilityId", snapshotAbilityIds[baseSlot]);
			slotTag.m_128405_("chantFlow", snapshotChantFlows[baseSlot]);
			slotTag.m_128356_("cooldownUntil", snapshotCooldownUntil[baseSlot]);
			slotTag.m_128379_("toggled", snapshotToggled[baseSlot]);
			abilitySlots.add(slotTag);
		}
		tag.m_128365_(HOTBAR_SNAPSHOT_ABILITY_SLOTS_KEY, abilitySlots);
		if (baseAbilityMenuCaptured) {
			ListTag menuSlots = new ListTag();
			for (int menuSlot = 1; menuSlot <= LAST_MENU_SLOT; menuSlot++) {
				CompoundTag slotTag = new CompoundTag();
				slotTag.m_128405_("menuSlot", menuSlot);
				slotTag.m_128347_("menuAbilitySlotId", snapshotMenuAbilitySlotIds[menuSlot]);
				slotTag.m_128347_("guiAbilityFlowChant", snapshotGuiAbilityFlowChants[menuSlot]);
				slotTag.m_128359_("abilityMenuDescription",
						snapshotAbilityMenuDescriptions[menuSlot] == null ? "" : snapshotAbilityMenuDescriptions[menuSlot]);
				menuSlots.add(slotTag);
			}
			tag.m_128365_(HOTBAR_SNAPSHOT_MENU_SLOTS_KEY, menuSlots);
		}
		return tag;
	}

	/**
	 * Non-finite values become 1.0, and the rest are bounded to 0..10. For example, 12.5 gives 10
	 * and -1 gives 0.
	 */
	private static double clampMultiplier(double value) {
		if (!Double.isFinite(value))
			return 1.0D;
		return Math.max(0.0D, Math.min(10.0D, value));
	}

	/**
	 * One copied ability. It holds multipliers from its catalog move, charge or permanence state,
	 * an absolute cooldown tick, the acquisition tick used for ordering and matching, and the UUID
	 * of any summon it owns.
	 */
	public static final class Entry {
		public int abilityId;
		public String label = "";
		public String sourceTechnique = "";
		public double ceMultiplier = 1.0D;
		public double damageMultiplier = 1.0D;
		public double cooldownMultiplier = 1.0D;
		public boolean maxOutputCapable;
		public int chantFlow;
		public boolean permanent;
		public boolean domainOnly;
		public boolean debugAdded;
		/**
		 * Remaining uses for limited copies. Permanent and domain-only entries hold 0 and are
		 * never charged.
		 */
		public int charges;
		public long cooldownUntil;
		public long acquiredAt;
		public String copiedSummonUuid = "";

		/**
		 * Multipliers and chant flow are clamped on write, so saved values fall in range even when
		 * the fields hold something outside it.
		 */
		private CompoundTag toTag() {
			CompoundTag tag = new CompoundTag();
			tag.m_128405_("abilityId", abilityId);
			tag.m_128359_("label", label == null ? "" : label);
			tag.m_128359_("sourceTechnique", sourceTechnique == null ? "" : sourceTechnique);
			tag.m_128347_("ceMultiplier", clampMultiplier(ceMultiplier));
			tag.m_128347_("damageMultiplier", clampMultiplier(damageMultiplier));
			tag.m_128347_("cooldownMultiplier", clampMultiplier(cooldownMultiplier));
			tag.m_128379_("maxOutputCapable", maxOutputCapable);
			tag.m_128405_("chantFlow", CursedFateBridge.clampChantFlow(chantFlow));
			tag.m_128379_("permanent", permanent);
			tag.m_128379_("domainOnly", domainOnly);
			tag.m_128379_("debugAdded", debugAdded);
			tag.m_128405_("charges", charges);
			tag.m_128356_("cooldownUntil", cooldownUntil);
			tag.m_128356_("acquiredAt", acquiredAt);
			tag.m_128359_("copiedSummonUuid", copiedSummonUuid == null ? "" : copiedSummonUuid);
			return tag;
		}

		/**
		 * Missing multiplier keys default to 1.0. Missing maxOutputCapable and chantFlow keys fall
		 * back to the catalog defaults for the source technique and id, so tags without them still
		 * load.
		 */
		private static Entry fromTag(CompoundTag tag) {
			Entry entry = new Entry();
			entry.abilityId = tag.m_128451_("abilityId");
			entry.label = tag.m_128461_("label");
			entry.sourceTechnique = tag.m_128461_("sourceTechnique");
			entry.ceMultiplier = clampMultiplier(tag.m_128441_("ceMultiplier") ? tag.m_128459_("ceMultiplier") : 1.0D);
			entry.damageMultiplier = clampMultiplier(tag.m_128441_("damageMultiplier") ? tag.m_128459_("damageMultiplier") : 1.0D);
			entry.cooldownMultiplier = clampMultiplier(tag.m_128441_("cooldownMultiplier") ? tag.m_128459_("cooldownMultiplier") : 1.0D);
			entry.maxOutputCapable = tag.m_128441_("maxOutputCapable") ? tag.m_128471_("maxOutputCapable")
					: YutaAdditionsCatalog.defaultMaxOutputCapable(entry.sourceTechnique, entry.abilityId);
			entry.chantFlow = tag.m_128441_("chantFlow") ? CursedFateBridge.clampChantFlow(tag.m_128451_("chantFlow"))
					: YutaAdditionsCatalog.defaultChantFlow(entry.sourceTechnique, entry.abilityId);
			entry.permanent = tag.m_128471_("permanent");
			entry.domainOnly = tag.m_128471_("domainOnly");
			entry.debugAdded = tag.m_128471_("debugAdded");
			entry.charges = tag.m_128451_("charges");
			entry.cooldownUntil = tag.m_128454_("cooldownUntil");
			entry.acquiredAt = tag.m_128454_("acquiredAt");
			entry.copiedSummonUuid = tag.m_128461_("copiedSummonUuid");
			return entry;
		}

		/**
		 * Syncs label, multipliers and the max-output flag with the catalog move, comparing
		 * doubles with Double.compare. Chant flow is filled in only when unset and the catalog has
		 * a default, and is never overwritten. Returns whether anything changed.
		 */
		private boolean applyMoveSettings(YutaAdditionsCatalog.MoveSpec move) {
			boolean changed = false;
			if (!label.equals(move.label())) {
				label = move.label();
				changed = true;
			}
			double nextCe = move.ceMultiplier();
			if (Double.compare(ceMultiplier, nextCe) != 0) {
				ceMultiplier = nextCe;
				changed = true;
			}
			double nextDamage = move.damageMultiplier();
			if (Double.compare(damageMultiplier, nextDamage) != 0) {
				damageMultiplier = nextDamage;
				changed = true;
			}
			double nextCooldown = move.cooldownMultiplier();
			if (Double.compare(cooldownMultiplier, nextCooldown) != 0) {
				cooldownMultiplier = nextCooldown;
				changed = true;
			}
			if (maxOutputCapable != move.maxOutputCapable()) {
				maxOutputCapable = move.maxOutputCapable();
				changed = true;
			}
			int defaultMarker = YutaAdditionsCatalog.defaultChantFlow(sourceTechnique, abilityId);
			if (chantFlow <= 0 && defaultMarker > 0) {
				chantFlow = defaultMarker;
				changed = true;
			}
			return changed;
		}

		/**
		 * Shows the stored marker when it is positive after clamping, and the catalog default
		 * otherwise, without changing the field.
		 */
		public int visualChantFlow() {
			int marker = CursedFateBridge.clampChantFlow(chantFlow);
			if (marker > 0)
				return marker;
			return YutaAdditionsCatalog.defaultChantFlow(sourceTechnique, abilityId);
		}
	}
}
