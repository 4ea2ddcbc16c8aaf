/*
 * Static helpers that read and write a player's cursedfate PlayerVariables and answer gameplay
 * questions from them. Most methods first fetch the variables through vars and return a neutral
 * value (null, 0, false or "") when the entity or its variables are missing. Fixed fields are read
 * directly, while numbered per-slot fields such as cooldowns, chant flows, toggles and menu
 * entries are reached by building a name like "abilitycooldown3" and going through reflection
 * helpers that turn every failure into a default. Higher-level checks build on these:
 * combat-ability gating, hotbar-to-ability mapping with a preset offset, and domain detection that
 * can end in a world search for an owned domain entity. Only setCopyId calls syncPlayerVariables
 * itself, so after any other setter callers run syncVars.
 */
package com.evtenor.yutaadditions;

import static cursedfate.network.CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY;

import com.mojang.util.UUIDTypeAdapter;

import cursedfate.entity.DomainExpansionEntityEntity;
import cursedfate.init.CursedfateModItems;
import cursedfate.init.CursedfateModMobEffects;
import cursedfate.network.CursedfateModVariables.MapVariables;
import cursedfate.network.CursedfateModVariables.PlayerVariables;

import java.lang.reflect.Field;
import java.util.Comparator;
import java.util.UUID;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;

public final class CursedFateBridge {
	private CursedFateBridge() {
	}

	/**
	 * Returns null both for a null entity and for an entity without the capability, through
	 * orElse(null), so every caller null-checks the result.
	 */
	public static PlayerVariables vars(Entity entity) {
		if (entity == null)
			return null;
		return entity.getCapability(PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
	}

	/**
	 * NoCooldown is one world-wide flag from MapVariables rather than a per-player value; a null
	 * world reads as false.
	 */
	public static boolean isNoCooldown(LevelAccessor world) {
		return world != null && MapVariables.get(world).NoCooldown;
	}

	public static boolean isCursedPartners(Entity entity) {
		PlayerVariables vars = vars(entity);
		// The technique is cleaned before the case-insensitive match, so a stored value of
		// "cursed partners"  with quotes and spaces still counts.
		return vars != null && clean(vars.Technique).equalsIgnoreCase("Cursed Partners");
	}

	/**
	 * The gates run in order: no player or variables, SPECTATOR game type, a wrong combat mode
	 * type, combat mode off or any slot held, and finally the ABILITY_DISABLE effect check; the
	 * first one that fails returns false.
	 */
	public static boolean canUseCombatAbility(ServerPlayer player) {
		if (player == null)
			return false;
		PlayerVariables vars = vars(player);
		if (vars == null)
			return false;
		if (player.f_8941_.m_9290_() == GameType.SPECTATOR)
			return false;
		// Only combat mode types 0 and 3 pass, so type 1 returns false even when CombatMode is on.
		if (vars.CombatModeType != 0 && vars.CombatModeType != 3)
			return false;
		if (!vars.CombatMode || anyAbilityHeld(vars))
			return false;
		return !player.m_21023_(CursedfateModMobEffects.ABILITY_DISABLE.get());
	}

	/**
	 * Checks all eleven per-slot flags but not the aggregate holdability field, which
	 * clearHeldAbilityFlag derives from this result.
	 */
	public static boolean anyAbilityHeld(PlayerVariables vars) {
		return vars.holdability1 || vars.holdability2 || vars.holdability3 || vars.holdability4 || vars.holdability5
				|| vars.holdability6 || vars.holdability7 || vars.holdability8 || vars.holdability9
				|| vars.holdability10 || vars.holdability11;
	}

	/**
	 * Covers hotbar slots 1 to 7 only; slots 8 to 11 and any other value read as not held even
	 * though those flags exist.
	 */
	public static boolean isAbilityHeld(PlayerVariables vars, int hotbarSlot) {
		if (vars == null)
			return false;
		return switch (hotbarSlot) {
			case 1 -> vars.holdability1;
			case 2 -> vars.holdability2;
			case 3 -> vars.holdability3;
			case 4 -> vars.holdability4;
			case 5 -> vars.holdability5;
			case 6 -> vars.holdability6;
			case 7 -> vars.holdability7;
			default -> false;
		};
	}

	public static void clearHeldAbilityFlag(PlayerVariables vars, int hotbarSlot) {
		if (vars == null)
			return;
		switch (hotbarSlot) {
			case 1 -> vars.holdability1 = false;
			case 2 -> vars.holdability2 = false;
			case 3 -> vars.holdability3 = false;
			case 4 -> vars.holdability4 = false;
			case 5 -> vars.holdability5 = false;
			case 6 -> vars.holdability6 = false;
			case 7 -> vars.holdability7 = false;
			case 8 -> vars.holdability8 = false;
			case 9 -> vars.holdability9 = false;
			case 10 -> vars.holdability10 = false;
			case 11 -> vars.holdability11 = false;
			default -> {
			}
		}
		// The aggregate is recomputed from the remaining flags, so clearing slot 2 while slot 9 is
		// still held leaves holdability true; an out-of-range slot changes no flag but still
		// refreshes it.
		vars.holdability = anyAbilityHeld(vars);
	}

	public static void clearHeldAbilityFlags(PlayerVariables vars) {
		if (vars == null)
			return;
		// The aggregate is cleared directly here, since every per-slot flag below becomes false
		// too.
		vars.holdability = false;
		vars.holdability1 = false;
		vars.holdability2 = false;
		vars.holdability3 = false;
		vars.holdability4 = false;
		vars.holdability5 = false;
		vars.holdability6 = false;
		vars.holdability7 = false;
		vars.holdability8 = false;
		vars.holdability9 = false;
		vars.holdability10 = false;
		vars.holdability11 = false;
	}

	public static boolean hasRingOfPromises(Entity entity) {
		PlayerVariables vars = vars(entity);
		if (vars == null)
			return false;
		ItemStack stack = vars.CursedAccessories;
		// Reads the single accessory stack in CursedAccessories; missing variables give false
		// before the stack is touched.
		return !stack.m_41619_() && stack.m_41720_() == CursedfateModItems.RING_OF_PROMISES.get();
	}

	/**
	 * True only when the entity has the Cursed Partners technique or the YutaAdditionsState
	 * override applies, and the domain is authentic mutual love; after that any one active signal
	 * is enough.
	 */
	public static boolean yutaDomainActive(Entity entity) {
		PlayerVariables vars = vars(entity);
		if (vars == null)
			return false;
		if (!isCursedPartners(entity) && !YutaAdditionsState.load(entity).techniqueOverrideActive(entity, vars))
			return false;
		if (!isAuthenticMutualLove(entity, vars))
			return false;
		if (vars.DomainExpansionActive || vars.DomainExpansionBool || vars.DomainOpened)
			return true;
		if (entity.getPersistentData().m_128471_("DomainOpening")
				|| entity.getPersistentData().m_128471_("DomainLayedOut")
				|| entity.getPersistentData().m_128471_("DomainClashing"))
			return true;
		if (entity instanceof LivingEntity livingEntity
				&& livingEntity.m_21023_(CursedfateModMobEffects.DOMAIN_EXPANSION_OWN_DOMAIN.get()))
			return true;
		// The world search runs last, after the flag, persistent-data and effect checks have all
		// failed.
		return activeAuthenticMutualLoveDomain(entity) != null;
	}

	/**
	 * Resolves the player's live authentic mutual love domain entity, or null for non-server
	 * players, missing variables or another domain.
	 */
	public static Entity activeAuthenticMutualLoveDomain(Entity entity) {
		if (!(entity instanceof ServerPlayer player))
			return null;
		PlayerVariables vars = vars(player);
		if (vars == null || !isAuthenticMutualLove(player, vars))
			return null;
		// Fast path: the entity stored under DomainEntityUUID is used when it is still an owned
		// domain entity.
		Entity direct = getEntity(player.m_9236_(), vars.DomainEntityUUID);
		if (isOwnedDomainEntity(player, direct))
			return direct;
		// Fallback search over the AABB built with m_82400_(64.0D) from the player's box; among
		// matches, the one with the smallest m_20280_ value to the player wins.
		AABB search = player.m_20191_().m_82400_(64.0D);
		return player.m_9236_()
				.m_6443_(DomainExpansionEntityEntity.class,
						search, domain -> isOwnedDomainEntity(player, domain))
				.stream().min(Comparator.comparingDouble(domain -> domain.m_20280_(player))).orElse(null);
	}

	private static boolean isAuthenticMutualLove(Entity entity, PlayerVariables vars) {
		// DomainID is compared as stored, while DomainExpansion is cleaned first; either field
		// matching is enough.
		return entity.getPersistentData().m_128461_("DomainID").equalsIgnoreCase("authenticmutuallove")
				|| clean(vars.DomainExpansion).equalsIgnoreCase("authenticmutuallove");
	}

	/**
	 * Rejects entities that are not DomainExpansionEntityEntity or for which m_213877_ is true,
	 * then compares CurrentDomainOwner with the owner's m_20149_ string; a blank owner is accepted
	 * for any player.
	 */
	private static boolean isOwnedDomainEntity(ServerPlayer owner, Entity domain) {
		if (!(domain instanceof DomainExpansionEntityEntity) || domain.m_213877_())
			return false;
		String domainOwner = clean(domain.getPersistentData().m_128461_("CurrentDomainOwner"));
		return domainOwner.isBlank() || domainOwner.equals(owner.m_20149_());
	}

	public static int boundAbilityId(Entity entity, int hotbarSlot) {
		PlayerVariables vars = vars(entity);
		if (vars == null || hotbarSlot < 1 || hotbarSlot > 7)
			return 0;
		// Example: hotbar slot 3 with PresetSwich on maps to slot 10, so the result is
		// AbilityNum10 rounded.
		return abilityNum(vars, visibleAbilitySlot(vars, hotbarSlot));
	}

	public static int visibleAbilitySlot(PlayerVariables vars, int hotbarSlot) {
		if (vars == null || hotbarSlot < 1 || hotbarSlot > 7)
			return 0;
		// The second preset uses slots 8 to 14, so hotbar slot 7 maps to 14 when PresetSwich is
		// set.
		return vars.PresetSwich ? hotbarSlot + 7 : hotbarSlot;
	}

	/**
	 * AbilityNum fields are read as rounded ints; Math.rint rounds halves to even, so 2.5 gives 2
	 * and 3.5 gives 4, and slots outside 1 to 22 give 0.
	 */
	public static int abilityNum(PlayerVariables vars, int slot) {
		if (vars == null)
			return 0;
		return switch (slot) {
			case 1 -> (int) Math.rint(vars.AbilityNum1);
			case 2 -> (int) Math.rint(vars.AbilityNum2);
			case 3 -> (int) Math.rint(vars.AbilityNum3);
			case 4 -> (int) Math.rint(vars.AbilityNum4);
			case 5 -> (int) Math.rint(vars.AbilityNum5);
			case 6 -> (int) Math.rint(vars.AbilityNum6);
			case 7 -> (int) Math.rint(vars.AbilityNum7);
			case 8 -> (int) Math.rint(vars.AbilityNum8);
			case 9 -> (int) Math.rint(vars.AbilityNum9);
			case 10 -> (int) Math.rint(vars.AbilityNum10);
			case 11 -> (int) Math.rint(vars.AbilityNum11);
			case 12 -> (int) Math.rint(vars.AbilityNum12);
			case 13 -> (int) Math.rint(vars.AbilityNum13);
			case 14 -> (int) Math.rint(vars.AbilityNum14);
			case 15 -> (int) Math.rint(vars.AbilityNum15);
			case 16 -> (int) Math.rint(vars.AbilityNum16);
			case 17 -> (int) Math.rint(vars.AbilityNum17);
			case 18 -> (int) Math.rint(vars.AbilityNum18);
			case 19 -> (int) Math.rint(vars.AbilityNum19);
			case 20 -> (int) Math.rint(vars.AbilityNum20);
			case 21 -> (int) Math.rint(vars.AbilityNum21);
			case 22 -> (int) Math.rint(vars.AbilityNum22);
			default -> 0;
		};
	}

	public static boolean setAbilityNum(PlayerVariables vars, int slot, int abilityId) {
		// Goes through reflection, so a slot with no matching field, such as 23, returns false and
		// changes nothing.
		return writeNumberField(vars, "AbilityNum" + slot, abilityId);
	}

	public static int abilityChantFlow(PlayerVariables vars, int slot) {
		return (int) Math.rint(readNumberField(vars, "AbilityChantFlow" + slot));
	}

	public static boolean setAbilityChantFlow(PlayerVariables vars, int slot, int value) {
		return writeNumberField(vars, "AbilityChantFlow" + slot, Math.max(0, value));
	}

	/**
	 * Scans all 22 slots for the ability id and returns the first positive clamped chant flow; if
	 * every matching slot has none, the result is 0.
	 */
	public static int findAbilityChantFlow(Entity entity, int abilityId) {
		PlayerVariables vars = vars(entity);
		if (vars == null || abilityId <= 0)
			return 0;
		int fallback = 0;
		for (int slot = 1; slot <= 22; slot++) {
			if (abilityNum(vars, slot) != abilityId)
				continue;
			// Example: if slots 4 and 12 both hold id 7 with flows 0 and 8, slot 4 is skipped and
			// slot 12 returns 8 clamped to 5.
			int chantFlow = clampChantFlow(abilityChantFlow(vars, slot));
			if (chantFlow > 0)
				return chantFlow;
			fallback = chantFlow;
		}
		return fallback;
	}

	/**
	 * Keeps chant flow in 0 to 5, so 8 becomes 5 and -2 becomes 0.
	 */
	public static int clampChantFlow(int value) {
		return Math.max(0, Math.min(5, value));
	}

	public static double abilityCooldown(PlayerVariables vars, int slot) {
		return readNumberField(vars, "abilitycooldown" + slot);
	}

	public static boolean setAbilityCooldown(PlayerVariables vars, int slot, double seconds) {
		// Negative cooldowns are stored as 0; no upper limit applies.
		return writeNumberField(vars, "abilitycooldown" + slot, Math.max(0.0D, seconds));
	}

	public static boolean abilityToggled(PlayerVariables vars, int slot) {
		return readBooleanField(vars, "toggledability" + slot);
	}

	public static boolean setAbilityToggled(PlayerVariables vars, int slot, boolean toggled) {
		return writeBooleanField(vars, "toggledability" + slot, toggled);
	}

	/**
	 * Menu fields exist only for slots 1 to 6; menuField turns any other slot into a blank name,
	 * so reads give defaults and writes return false.
	 */
	public static double menuAbilitySlotId(PlayerVariables vars, int slot) {
		return readNumberField(vars, menuField("MenuAbilitySlotId", slot));
	}

	public static boolean setMenuAbilitySlotId(PlayerVariables vars, int slot, double value) {
		return writeNumberField(vars, menuField("MenuAbilitySlotId", slot), value);
	}

	public static String abilityMenuDescription(PlayerVariables vars, int slot) {
		return readStringField(vars, menuField("AbilityMenuDescribsion", slot));
	}

	public static boolean setAbilityMenuDescription(PlayerVariables vars, int slot, String value) {
		return writeStringField(vars, menuField("AbilityMenuDescribsion", slot), value);
	}

	public static double guiAbilityFlowChant(PlayerVariables vars, int slot) {
		return readNumberField(vars, menuField("GuiAbilityFlowChant", slot));
	}

	public static boolean setGuiAbilityFlowChant(PlayerVariables vars, int slot, double value) {
		return writeNumberField(vars, menuField("GuiAbilityFlowChant", slot), value);
	}

	/**
	 * Setters in this class change only the in-memory variables; this pushes them with
	 * syncPlayerVariables and ignores null input.
	 */
	public static void syncVars(Entity entity, PlayerVariables vars) {
		if (entity == null || vars == null)
			return;
		vars.syncPlayerVariables(entity);
	}

	/**
	 * Returns null off a ServerLevel, for a blank id, or when the cleaned text fails to parse with
	 * an IllegalArgumentException.
	 */
	public static Entity getEntity(LevelAccessor world, String uuid) {
		if (!(world instanceof ServerLevel serverLevel))
			return null;
		String clean = clean(uuid);
		if (clean.isBlank())
			return null;
		try {
			UUID id = UUIDTypeAdapter.fromString(clean);
			return serverLevel.m_8791_(id);
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}

	public static String targetTechnique(Entity entity) {
		PlayerVariables vars = vars(entity);
		return vars == null ? "" : clean(vars.Technique);
	}

	/**
	 * Unlike the other setters, this one syncs right after the write.
	 */
	public static void setCopyId(Entity entity, int abilityId) {
		PlayerVariables vars = vars(entity);
		if (vars == null)
			return;
		vars.CopyId = abilityId;
		vars.syncPlayerVariables(entity);
	}

	/**
	 * Zeroes the cast and held-ability values and every hold flag; it does not null-check vars and
	 * does not sync.
	 */
	public static void clearAbilityState(PlayerVariables vars) {
		vars.AbilityToCast = 0.0D;
		vars.AbilityNumHeld = 0.0D;
		vars.CopyNumHeld = 0.0D;
		clearHeldAbilityFlags(vars);
	}

	/**
	 * Skips when the entity is null, its level's m_5776_ is true, m_20194_ gives no server, or the
	 * cleaned command is blank.
	 */
	public static void run(Entity entity, String command) {
		if (entity == null || entity.m_9236_().m_5776_() || entity.m_20194_() == null
				|| clean(command).isBlank())
			return;
		// Command source that swallows all feedback output
		CommandSource sink = new CommandSource() {
			public void m_213846_(Component component) {
			}

			public boolean m_6999_() {
				return false;
			}

			public boolean m_7028_() {
				return false;
			}

			public boolean m_6102_() {
				return false;
			}
		};
		// The stack takes the entity's position, rotation, name, display name and the entity
		// itself, with permission level 4.
		CommandSourceStack stack = new CommandSourceStack(
				sink, entity.m_20182_(), entity.m_20155_(),
				entity.m_9236_() instanceof ServerLevel serverLevel ? serverLevel : null, 4,
				entity.m_6302_(), entity.m_5446_(), entity.m_20194_(), entity);
		// The raw command is passed on; clean was used only for the blank check, so surrounding
		// quotes are not removed.
		entity.m_20194_().m_129892_().m_230957_(stack, command);
	}

	// Trims the value and strips any surrounding double quotes
	public static String clean(String value) {
		if (value == null)
			return "";
		String result = value.trim();
		// The loop removes nested quote layers: "\"a\"" becomes "a" after two passes, while a lone
		// quote character stays because its length is under 2.
		while (result.length() >= 2 && result.startsWith("\"") && result.endsWith("\""))
			result = result.substring(1, result.length() - 1).trim();
		return result;
	}

	/**
	 * getField sees public fields only; a missing field, a non-public one or a non-Number value
	 * all read as 0.0.
	 */
	private static double readNumberField(PlayerVariables vars, String fieldName) {
		if (vars == null || clean(fieldName).isBlank())
			return 0.0D;
		try {
			Field field = vars.getClass().getField(fieldName);
			Object value = field.get(vars);
			return value instanceof Number number ? number.doubleValue() : 0.0D;
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			return 0.0D;
		}
	}

	/**
	 * Converts the double to the field's primitive type before writing and returns false on any
	 * reflective or runtime failure.
	 */
	private static boolean writeNumberField(PlayerVariables vars, String fieldName, double value) {
		if (vars == null || clean(fieldName).isBlank())
			return false;
		try {
			Field field = vars.getClass().getField(fieldName);
			Class<?> type = field.getType();
			if (type == double.class) {
				field.setDouble(vars, value);
			} else if (type == float.class) {
				field.setFloat(vars, (float) value);
			} else if (type == int.class) {
				field.setInt(vars, (int) Math.rint(value));
			} else if (type == long.class) {
				// int fields use Math.rint but long fields use Math.round, so 2.5 stores 2 into an
				// int and 3 into a long.
				field.setLong(vars, Math.round(value));
			} else {
				// Other field types receive a boxed Double; a mismatched type makes Field.set
				// throw, which is caught and returns false.
				field.set(vars, value);
			}
			return true;
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			return false;
		}
	}

	private static String readStringField(PlayerVariables vars, String fieldName) {
		if (vars == null || clean(fieldName).isBlank())
			return "";
		try {
			Field field = vars.getClass().getField(fieldName);
			Object value = field.get(vars);
			return value instanceof String string ? string : "";
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			return "";
		}
	}

	private static boolean writeStringField(PlayerVariables vars, String fieldName, String value) {
		if (vars == null || clean(fieldName).isBlank())
			return false;
		try {
			Field field = vars.getClass().getField(fieldName);
			// A null value is stored as "" so the field never holds null through this path.
			field.set(vars, value == null ? "" : value);
			return true;
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			return false;
		}
	}

	private static boolean readBooleanField(PlayerVariables vars, String fieldName) {
		if (vars == null || clean(fieldName).isBlank())
			return false;
		try {
			Field field = vars.getClass().getField(fieldName);
			Object value = field.get(vars);
			// Only a Boolean value that is true reads as true; a missing field or any other type
			// reads as false.
			return value instanceof Boolean bool && bool;
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			return false;
		}
	}

	private static String menuField(String prefix, int slot) {
		// Example: prefix "GuiAbilityFlowChant" with slot 3 gives "GuiAbilityFlowChant3", and slot
		// 7 gives "".
		return slot >= 1 && slot <= 6 ? prefix + slot : "";
	}

	private static boolean writeBooleanField(PlayerVariables vars, String fieldName, boolean value) {
		if (vars == null || clean(fieldName).isBlank())
			return false;
		try {
			Field field = vars.getClass().getField(fieldName);
			Class<?> type = field.getType();
			if (type == boolean.class) {
				field.setBoolean(vars, value);
			} else {
				// Non-primitive fields receive a boxed Boolean; a type mismatch is caught and
				// returns false.
				field.set(vars, value);
			}
			return true;
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			return false;
		}
	}
}
