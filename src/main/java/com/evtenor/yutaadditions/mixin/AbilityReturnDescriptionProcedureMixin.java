/*
 * Replaces the ability description text with copy hotbar help when the entity's AbilityToBind
 * matches the copy ability; each numbered line gets its own fixed string.
 */
package com.evtenor.yutaadditions.mixin;

import com.evtenor.yutaadditions.CursedFateBridge;
import com.evtenor.yutaadditions.YutaAdditionsCatalog;

import cursedfate.network.CursedfateModVariables;
import cursedfate.procedures.AbilityReturnDescrisionProcedure;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = AbilityReturnDescrisionProcedure.class, remap = false)
public abstract class AbilityReturnDescriptionProcedureMixin {
   @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
   private static void yutaCopy$copyDescription(Entity entity, double returnTextLine, CallbackInfoReturnable<String> callback) {
      CursedfateModVariables.PlayerVariables vars = CursedFateBridge.vars(entity);
      // Falls through to the original description when there are no player variables or a
      // different ability is bound; rint rounds the stored double, so 2.9999 counts as 3.
      if (vars == null || (int) Math.rint(vars.AbilityToBind) != YutaAdditionsCatalog.COPY_ABILITY_ID) {
         return;
      }

      // Setting a return value on a cancellable HEAD injection skips the original; lines outside
      // 1..7 set nothing, so the original text is used for them.
      int line = (int) Math.rint(returnTextLine);
      if (line == 1) {
         callback.setReturnValue("Copy§r: Toggle the copy hotbar.");
      } else if (line == 2) {
         callback.setReturnValue("Press Copy again to return to your normal");
      } else if (line == 3) {
         callback.setReturnValue("hotbar.");
      } else if (line == 4) {
         callback.setReturnValue("In the copy hotbar, hold Shift and press a");
      } else if (line == 5) {
         callback.setReturnValue("copied move to discard it.");
      } else if (line >= 6 && line <= 7) {
         callback.setReturnValue("");
      }
   }
}
