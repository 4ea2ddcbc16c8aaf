/*
 * At the start of the cursed partners ability procedure, YutaAdditionsRikaDownslamFix.tryHandle
 * receives the same world, position and entity; when it returns true the original body is
 * cancelled, and otherwise the procedure runs unchanged.
 */
package com.evtenor.yutaadditions.mixin;

import com.evtenor.yutaadditions.YutaAdditionsRikaDownslamFix;

import cursedfate.procedures.CursedPartnersAbiltiyProcedure;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CursedPartnersAbiltiyProcedure.class, remap = false)
public abstract class CursedPartnersAbilityProcedureMixin {
   @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
   private static void yutaCopy$fixRikaDownslam(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo callback) {
      if (YutaAdditionsRikaDownslamFix.tryHandle(world, x, y, z, entity)) {
         callback.cancel();
      }
   }
}
