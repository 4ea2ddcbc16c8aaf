package com.evtenor.yutaadditions.mixin;

import com.evtenor.yutaadditions.YutaAdditionsHotbar;

import cursedfate.procedures.AbilityCooldownSetProcedure;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = AbilityCooldownSetProcedure.class, remap = false)
public abstract class AbilityCooldownSetProcedureMixin {
   /**
    * Runs before the base cooldown is set. When onCooldownSet takes the cooldown over, the base
    * procedure is cancelled. Otherwise it runs unchanged.
    */
   @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
   private static void yutaCopy$execute(LevelAccessor world, Entity entity, double cooldownSeconds, CallbackInfo callback) {
      if (YutaAdditionsHotbar.onCooldownSet(world, entity, cooldownSeconds)) {
         callback.cancel();
      }
   }
}
