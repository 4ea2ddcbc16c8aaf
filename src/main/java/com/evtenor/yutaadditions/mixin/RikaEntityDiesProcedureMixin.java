package com.evtenor.yutaadditions.mixin;

import com.evtenor.yutaadditions.YutaAdditionsShikigami;

import cursedfate.procedures.RikaEntityDiesProcedure;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = RikaEntityDiesProcedure.class, remap = false)
public abstract class RikaEntityDiesProcedureMixin {
   /**
    * Runs before the base procedure clears the owner's Rika UUID. When shouldCancelBaseUuidClear
    * reports that this Rika is not the one that UUID names (ability 51), the clear is cancelled.
    */
   @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
   private static void yutaCopy$execute(LevelAccessor world, Entity entity, CallbackInfo callback) {
      if (YutaAdditionsShikigami.shouldCancelBaseUuidClear(entity, YutaAdditionsShikigami.RIKA_ABILITY_ID)) {
         callback.cancel();
      }
   }
}
