package com.evtenor.yutaadditions.mixin;

import com.evtenor.yutaadditions.YutaAdditionsShikigami;

import cursedfate.procedures.GarudaSEntityDiesProcedure;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = GarudaSEntityDiesProcedure.class, remap = false)
public abstract class GarudaSEntityDiesProcedureMixin {
   /**
    * Runs before the base procedure clears the owner's Garuda UUID. When shouldCancelBaseUuidClear
    * reports that this Garuda is not the one that UUID names (ability 69), the clear is cancelled.
    */
   @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
   private static void yutaCopy$execute(LevelAccessor world, Entity entity, CallbackInfo callback) {
      if (YutaAdditionsShikigami.shouldCancelBaseUuidClear(entity, YutaAdditionsShikigami.GARUDA_ABILITY_ID)) {
         callback.cancel();
      }
   }
}
