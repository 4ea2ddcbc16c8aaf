/*
 * Before the preset switch key procedure runs, YutaAdditionsHotbar.handlePresetSwitch may take
 * over and cancel it.
 */
package com.evtenor.yutaadditions.mixin;

import com.evtenor.yutaadditions.YutaAdditionsHotbar;

import cursedfate.procedures.PresetSwichOnKeyPressedProcedure;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = PresetSwichOnKeyPressedProcedure.class, remap = false)
public abstract class PresetSwitchProcedureMixin {
   @Inject(
      method = "execute",
      at = @At("HEAD"),
      remap = false,
      cancellable = true
   )
   private static void yutaCopy$restoreBeforePresetSwitch(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo callback) {
      // Only when m_5776_ is false and the entity is a ServerPlayer; for any other world or
      // entity, and when handlePresetSwitch returns false, the original procedure runs unchanged.
      if (world != null && !world.m_5776_() && entity instanceof ServerPlayer) {
         if (YutaAdditionsHotbar.handlePresetSwitch((ServerPlayer)entity)) {
            callback.cancel();
         }
      }
   }
}
