package com.evtenor.yutaadditions.mixin;

import com.evtenor.yutaadditions.YutaAdditionsHotbar;

import cursedfate.procedures.Ability7OnKeyReleasedProcedure;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Ability7OnKeyReleasedProcedure.class, remap = false)
public abstract class Ability7OnKeyReleasedProcedureMixin {
   /**
    * Runs before the base key release. When handleAbilityRelease reports slot 7 handled, the base
    * procedure is cancelled. Otherwise it runs unchanged.
    */
   @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
   private static void yutaCopy$execute(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo callback) {
      if (YutaAdditionsHotbar.handleAbilityRelease(entity, 7)) {
         callback.cancel();
      }
   }
}
