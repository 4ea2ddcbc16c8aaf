/*
 * Summons, dismisses and tracks copied Rika and Garuda entities for a player's copy entries. The
 * `copiedSummonUuid` string on each entry is the shared state, and a blank value means no copied
 * summon. `toggle` picks one of three paths: clear a stale UUID, remove a live summon, or call
 * `spawn`. `spawn` tags the new entity's persistent data with its owner and ability id and returns
 * it, so `toggle` can record its UUID. `ownedSummons` merges the base UUID from
 * `CursedfateModVariables` with the UUIDs stored in `YutaAdditionsState`, then keeps only live
 * entities that `isOwnedBy` accepts.
 */
package com.evtenor.yutaadditions;

import cursedfate.init.CursedfateModEntities;
import cursedfate.network.CursedfateModVariables;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class YutaAdditionsShikigami {
    /**
     * Only the Rika and Garuda ids count as summon toggles, and `abilityIdFor` writes one of them
     * into each spawned summon's data.
     */
    public static final int RIKA_ABILITY_ID = 51;
    public static final int GARUDA_ABILITY_ID = 69;
    public static final int GARUDA_ORBIT_ABILITY_ID = 70;

    /**
     * Persistent-data keys written by `spawn`; `isOwnedBy` reads the owner key back to reject
     * summons tagged for another player.
     */
    private static final String SUMMON_OWNER_KEY = "YutaAdditionsSummonOwner";
    private static final String SUMMON_ABILITY_KEY = "YutaAdditionsSummonAbility";

    private YutaAdditionsShikigami() {
    }

    public static boolean isSummonToggle(YutaAdditionsState.Entry entry) {
        return entry != null && (entry.abilityId == RIKA_ABILITY_ID || entry.abilityId == GARUDA_ABILITY_ID);
    }

    /**
     * Checks only that a non-blank UUID is recorded, not that the entity still exists.
     */
    public static boolean hasCopiedSummon(YutaAdditionsState.Entry entry) {
        return entry != null
                && isSummonToggle(entry)
                && !CursedFateBridge.clean(entry.copiedSummonUuid).isBlank();
    }

    public static CastResult toggle(ServerPlayer player, YutaAdditionsState.Entry entry) {
        if (player == null || entry == null || !(player.m_9236_() instanceof ServerLevel level) || !isSummonToggle(entry))
            return CastResult.unhandled();

        // Looked up before branching; `current` is null when the UUID is blank or no entity
        // matches it.
        Entity current = CursedFateBridge.getEntity(level, entry.copiedSummonUuid);
        // A recorded UUID whose entity is missing or fails `m_6084_` is stale. It is cleared with
        // zero cooldown but still consumes a charge, and this check runs first so a dead entity
        // never reaches the dismiss branch.
        if (!CursedFateBridge.clean(entry.copiedSummonUuid).isBlank() && (current == null || !current.m_6084_())) {
            entry.copiedSummonUuid = "";
            return CastResult.handled(0.0, true);
        }

        // A live summon is dismissed: 5.0 cooldown, pitch 1.0, charge consumed.
        if (current != null) {
            current.m_146870_();
            entry.copiedSummonUuid = "";
            playToggleSound(level, player, 1.0F);
            return CastResult.handled(5.0, true);
        }

        // Garuda appears one block above the player's feet and Rika level with them. The `default`
        // arm cannot be reached, because `isSummonToggle` already filtered the id.
        Entity summoned = switch (entry.abilityId) {
            case RIKA_ABILITY_ID -> spawn(player, CursedfateModEntities.RIKA.get(), 0.0);
            case GARUDA_ABILITY_ID -> spawn(player, CursedfateModEntities.GARUDA_S.get(), 1.0);
            default -> null;
        };
        // A failed spawn is still reported as handled, but with no cooldown and no charge used.
        if (summoned == null)
            return CastResult.handled(0.0, false);
        // Storing the UUID makes the next toggle take the dismiss path.
        entry.copiedSummonUuid = summoned.m_20149_();
        playToggleSound(level, player, 2.0F);
        return CastResult.handled(2.0, false);
    }

    /**
     * The entry's UUID is cleared even when no entity is found, so a stale reference does not
     * outlive this call.
     */
    public static void discardCopiedSummon(Entity owner, YutaAdditionsState.Entry entry) {
        if (owner == null || entry == null || CursedFateBridge.clean(entry.copiedSummonUuid).isBlank())
            return;
        Entity summon = CursedFateBridge.getEntity(owner.m_9236_(), entry.copiedSummonUuid);
        if (summon != null)
            summon.m_146870_();
        entry.copiedSummonUuid = "";
    }

    /**
     * Runs only server-side, for a tamable summon whose `m_269323_` owner is a `ServerPlayer`. It
     * returns true when the summon is one of the player's copied summons, or when the base
     * variable holds a different non-blank UUID. For example, `RikaUUID` "abc" against summon
     * "def" gives true, while "DEF" against "def" gives false.
     */
    public static boolean shouldCancelBaseUuidClear(Entity summon, int abilityId) {
        if (summon == null || summon.m_9236_().m_5776_() || !(summon instanceof TamableAnimal tamable)
                || !(tamable.m_269323_() instanceof ServerPlayer player))
            return false;
        String summonUuid = summon.m_20149_();
        if (YutaAdditionsState.load(player).hasCopiedSummonUuid(summonUuid))
            return true;
        CursedfateModVariables.PlayerVariables vars = CursedFateBridge.vars(player);
        if (vars == null)
            return false;
        // Ability ids other than Rika and Garuda yield "", which makes the method return false.
        String baseUuid = abilityId == RIKA_ABILITY_ID
                ? vars.RikaUUID
                : abilityId == GARUDA_ABILITY_ID ? vars.GaurdaUUID : "";
        baseUuid = CursedFateBridge.clean(baseUuid);
        return !baseUuid.isBlank() && !baseUuid.equalsIgnoreCase(summonUuid);
    }

    public static List<Entity> ownedSummons(Entity owner, int abilityId) {
        if (owner == null || owner.m_9236_().m_5776_())
            return List.of();

        // `LinkedHashSet` puts the base UUID first, then the copied UUIDs in state order, and
        // drops exact duplicates. `firstOwnedSummonUuid` therefore prefers the base summon.
        Set<String> uuids = new LinkedHashSet<>();
        CursedfateModVariables.PlayerVariables vars = CursedFateBridge.vars(owner);
        if (vars != null) {
            String baseUuid = switch (abilityId) {
                case RIKA_ABILITY_ID -> vars.RikaUUID;
                case GARUDA_ABILITY_ID -> vars.GaurdaUUID;
                default -> "";
            };
            addUuid(uuids, baseUuid);
        }

        for (String uuid : YutaAdditionsState.load(owner).copiedSummonUuids(abilityId))
            addUuid(uuids, uuid);

        List<Entity> summons = new ArrayList<>();
        for (String uuid : uuids) {
            Entity summon = CursedFateBridge.getEntity(owner.m_9236_(), uuid);
            if (summon != null && summon.m_6084_() && isOwnedBy(summon, owner))
                summons.add(summon);
        }
        return summons;
    }

    /**
     * Returns "" when no owned, live summon exists.
     */
    public static String firstOwnedSummonUuid(Entity owner, int abilityId) {
        for (Entity summon : ownedSummons(owner, abilityId))
            return summon.m_20149_();
        return "";
    }

    private static void addUuid(Set<String> uuids, String uuid) {
        String clean = CursedFateBridge.clean(uuid);
        if (!clean.isBlank())
            uuids.add(clean);
    }

    /**
     * Rejects a summon whose owner tag names another entity, compared case-insensitively. A
     * tamable summon passes if it has no tame owner or the same owner. A non-tamable summon
     * without a tag passes.
     */
    private static boolean isOwnedBy(Entity summon, Entity owner) {
        if (summon == null || owner == null)
            return false;
        String copiedOwner = CursedFateBridge.clean(summon.getPersistentData().m_128461_(SUMMON_OWNER_KEY));
        if (!copiedOwner.isBlank() && !copiedOwner.equalsIgnoreCase(owner.m_20149_()))
            return false;
        if (summon instanceof TamableAnimal tamable) {
            LivingEntity tameOwner = tamable.m_269323_();
            return tameOwner == null || tameOwner.m_20148_().equals(owner.m_20148_());
        }
        return true;
    }

    /**
     * Placed three blocks along the look vector's x and z, with a random yaw in 0..360. For
     * example, a player at (10, 64, 10) looking along +x who summons Garuda gets it at (13, 65,
     * 10). Data and tame owner are set before `m_7967_`, and the method returns null if that call
     * fails.
     */
    private static Entity spawn(ServerPlayer player, EntityType<? extends Entity> type, double yOffset) {
        if (!(player.m_9236_() instanceof ServerLevel level))
            return null;
        Entity summon = type.m_20615_(level);
        if (summon == null)
            return null;

        Vec3 look = player.m_20154_();
        summon.m_7678_(player.m_20185_() + look.f_82479_ * 3.0, player.m_20186_() + yOffset,
                player.m_20189_() + look.f_82481_ * 3.0, level.f_46441_.m_188501_() * 360.0F, 0.0F);
        summon.getPersistentData().m_128359_(SUMMON_OWNER_KEY, player.m_20149_());
        summon.getPersistentData().m_128405_(SUMMON_ABILITY_KEY, abilityIdFor(type));
        if (summon instanceof TamableAnimal tamable)
            tamable.m_21828_(player);
        setAnimation(summon, "summon");
        if (!level.m_7967_(summon))
            return null;
        return summon;
    }

    /**
     * Any other type yields 0.
     */
    private static int abilityIdFor(EntityType<? extends Entity> type) {
        if (type == CursedfateModEntities.RIKA.get())
            return RIKA_ABILITY_ID;
        if (type == CursedfateModEntities.GARUDA_S.get())
            return GARUDA_ABILITY_ID;
        return 0;
    }

    private static void playToggleSound(Level level, Entity source, float pitch) {
        level.m_5594_(null, source.m_20183_(), SoundEvents.f_215778_, SoundSource.PLAYERS, 1.0F, pitch);
    }

    /**
     * Called reflectively because `Entity` has no such method. Entities lacking a public
     * `setAnimation(String)`, or whose call throws, are silently left unchanged.
     */
    private static void setAnimation(Entity entity, String animation) {
        try {
            entity.getClass().getMethod("setAnimation", String.class).invoke(entity, animation);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    public record CastResult(boolean handled, double cooldownSeconds, boolean consumeCharge) {
        private static CastResult handled(double cooldownSeconds, boolean consumeCharge) {
            return new CastResult(true, cooldownSeconds, consumeCharge);
        }

        private static CastResult unhandled() {
            return new CastResult(false, 0.0, false);
        }
    }
}
