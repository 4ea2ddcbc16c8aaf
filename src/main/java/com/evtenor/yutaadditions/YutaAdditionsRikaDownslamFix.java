/*
 * Takes over the Rika downslam cast on the server when fixRikaDownslamHitbox is on and the
 * caster's AbilityToCast rounds to 52. tryHandle returns false only when it leaves the cast alone,
 * and true in every other case, including casts it stops early. A full cast sets cooldowns, starts
 * the downslam animation on each owned Rika and queues finishDownslam with a delay of 10. That
 * step finds each Rika again by UUID, plays effects, and hits the entities in a box around it with
 * a stun and damage derived from InnateDamageBoost.
 */
package com.evtenor.yutaadditions;

import cursedfate.CursedfateMod;
import cursedfate.entity.HollowPurpleBigProjectileEntity;
import cursedfate.entity.HollowPurpleProjectileEntity;
import cursedfate.entity.HollowPurpleProjectileNPCEntity;
import cursedfate.init.CursedfateModMobEffects;
import cursedfate.network.CursedfateModVariables;
import cursedfate.procedures.AbilityCooldownSetProcedure;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

public final class YutaAdditionsRikaDownslamFix {
    private static final int RIKA_DOWNSLAM_ABILITY_ID = 52;

    private YutaAdditionsRikaDownslamFix() {
    }

    public static boolean tryHandle(LevelAccessor world, double x, double y, double z, Entity owner) {
        CursedfateModVariables.PlayerVariables vars = CursedFateBridge.vars(owner);
        // Math.rint rounds the double to the nearest whole value, so 51.9 and 52.2 both count as
        // 52.
        if (!YutaAdditionsConfig.get().fixRikaDownslamHitbox || vars == null || (int) Math.rint(vars.AbilityToCast) != RIKA_DOWNSLAM_ABILITY_ID) {
            return false;
        }
        // Returning true here claims the cast even though nothing is done, either on the client
        // side or when there is no owner.
        if (world == null || world.m_5776_() || !(world instanceof ServerLevel level) || owner == null) {
            return true;
        }

        List<Entity> rikas = YutaAdditionsShikigami.ownedSummons(owner, YutaAdditionsShikigami.RIKA_ABILITY_ID);
        if (rikas.isEmpty()) {
            if (owner instanceof Player player) {
                player.m_5661_(Component.m_237113_("You need to summon Rika!"), true);
            }
            AbilityCooldownSetProcedure.execute(world, owner, 4.0D);
            return true;
        }

        // This 4.0 call runs before the RikaAttack and RIKA_COOLDOWN guard, so a cast stopped
        // there still gets it; a cast that passes is followed by the 8.0 call.
        AbilityCooldownSetProcedure.execute(world, owner, 4.0D);
        if (vars.RikaAttack || (owner instanceof LivingEntity living && living.m_21023_(CursedfateModMobEffects.RIKA_COOLDOWN.get()))) {
            return true;
        }

        AbilityCooldownSetProcedure.execute(world, owner, 8.0D);
        if (owner instanceof LivingEntity livingOwner) {
            // A hidden RIKA_COOLDOWN effect lasting 35 ticks at amplifier 1. While it lasts, the
            // guard above returns early, so repeat casts in that window do nothing more.
            livingOwner.m_7292_(new MobEffectInstance(CursedfateModMobEffects.RIKA_COOLDOWN.get(), 35, 1, false, false));
        }

        // UUID strings are stored instead of entity references, so the delayed step looks each
        // Rika up again and skips any that is not found or fails m_6084_. The same set also keeps
        // the Rikas from hitting one another.
        Set<String> rikaUuids = new LinkedHashSet<>();
        for (Entity rika : rikas) {
            rikaUuids.add(rika.m_20149_());
            setRikaAnimation(rika, "downslam");
        }
        CursedfateMod.queueServerWork(10, () -> finishDownslam(level, owner, rikaUuids));
        return true;
    }

    private static void finishDownslam(ServerLevel level, Entity owner, Set<String> rikaUuids) {
        CursedfateModVariables.PlayerVariables vars = CursedFateBridge.vars(owner);
        // Vars are fetched again when the queued work runs; null stops the slam with no hit at
        // all.
        if (vars == null || rikaUuids == null || rikaUuids.isEmpty()) {
            return;
        }

        DamageSource damageSource = innateDamage(level, owner);
        for (String uuid : rikaUuids) {
            Entity rika = CursedFateBridge.getEntity(level, uuid);
            if (rika == null || !rika.m_6084_()) {
                continue;
            }
            CursedFateBridge.run(rika, "/photon fx photon:rikadownslam entity @s 0 1.02 0 0 0 0 1 1 1 0 false true");
            playSound(level, rika, "block.dripstone_block.break", 0.2F, 0.6F);
            playSound(level, rika, "block.big_dripleaf.fall", 2.2F, 0.6F);
            playSound(level, rika, "block.anvil.break", 2.2F, 0.6F);

            Vec3 center = rika.m_20182_();
            // Targets are gathered per Rika with no deduplication across Rikas, so an entity
            // inside the boxes of two Rikas is hit twice.
            level.m_6443_(Entity.class, new AABB(center, center).m_82400_(4.5D), target -> true).stream()
                    .sorted(Comparator.comparingDouble(target -> target.m_20238_(center)))
                    .forEach(target -> applyDownslamHit(level, owner, rika, rikaUuids, vars, damageSource, target));
        }
    }

    private static void applyDownslamHit(ServerLevel level, Entity owner, Entity rika, Set<String> rikaUuids,
            CursedfateModVariables.PlayerVariables vars, DamageSource damageSource, Entity target) {
        // Skips the owner, every Rika in the set, experience orbs, dropped items and the three
        // hollow purple projectile types.
        if (target == owner || target == rika || rikaUuids.contains(target.m_20149_())
                || target instanceof ExperienceOrb || target instanceof ItemEntity
                || target instanceof HollowPurpleBigProjectileEntity || target instanceof HollowPurpleProjectileEntity
                || target instanceof HollowPurpleProjectileNPCEntity) {
            return;
        }
        if (target instanceof LivingEntity living) {
            // Non-living targets skip the 50-tick hidden stun but still take the damage below.
            living.m_7292_(new MobEffectInstance(CursedfateModMobEffects.MOVEMENT_STUN.get(), 50, 1, false, false));
        }
        // Damage is InnateDamageBoost divided by 1.3, so a boost of 13 deals 10.
        target.m_6469_(damageSource, (float) (vars.InnateDamageBoost / 1.3D));
    }

    private static DamageSource innateDamage(ServerLevel level, Entity owner) {
        return new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_)
                .m_246971_(ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("cursedfate", "innate"))), owner);
    }

    private static void setRikaAnimation(Entity rika, String animation) {
        try {
            // getMethod finds only public methods, inherited ones included. An exception thrown
            // inside setAnimation arrives as InvocationTargetException, which is a
            // ReflectiveOperationException, and is swallowed as well.
            rika.getClass().getMethod("setAnimation", String.class).invoke(rika, animation);
        } catch (ReflectiveOperationException ignored) {
            // Entities without a setAnimation(String) method are left unanimated.
        }
    }

    private static void playSound(ServerLevel level, Entity source, String id, float volume, float pitch) {
        SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation(id));
        // A null lookup result skips the sound instead of failing.
        if (sound != null) {
            level.m_5594_(null, BlockPos.m_274561_(source.m_20185_(), source.m_20186_(), source.m_20189_()), sound,
                    SoundSource.PLAYERS, volume, pitch);
        }
    }
}
