/*
 * After the damage value registration procedure finishes,
 * YutaAdditionsHotbar.onDamageValuesRegistered is called with the same entity, so it sees the
 * values the original body just wrote.
 */
package com.evtenor.yutaadditions.mixin;

import com.evtenor.yutaadditions.YutaAdditionsHotbar;

import cursedfate.procedures.DamageValuesRegisterProcedure;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = DamageValuesRegisterProcedure.class, remap = false)
public abstract class DamageValuesRegisterProcedureMixin {
   /**
    * Not cancellable: the original always runs first, and this hook only adds work after it.
    */
   @Inject(method = "execute", at = @At("TAIL"), remap = false)
   private static void yutaCopy$execute(LevelAccessor world, Entity entity, CallbackInfo callback) {
      YutaAdditionsHotbar.onDamageValuesRegistered(entity);
   }
}
