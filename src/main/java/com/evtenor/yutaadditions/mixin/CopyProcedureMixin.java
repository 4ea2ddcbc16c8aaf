/*
 * Wraps the copy procedure at both ends. At HEAD, YutaAdditionsHotbar.handleBaseCopyProcedure gets
 * the CopyId held before the call and may cancel the procedure outright. Otherwise that value is
 * kept in a thread-local so the TAIL injection can pass it to captureBaseCopy once the original
 * has run.
 */
package com.evtenor.yutaadditions.mixin;

import com.evtenor.yutaadditions.CursedFateBridge;
import com.evtenor.yutaadditions.YutaAdditionsConfig;
import com.evtenor.yutaadditions.YutaAdditionsHotbar;

import cursedfate.network.CursedfateModVariables;
import cursedfate.procedures.CopyProcedure;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CopyProcedure.class, remap = false)
public abstract class CopyProcedureMixin {
   /**
    * Carries the pre-call CopyId from HEAD to TAIL on the same thread; empty after a cancelled
    * call.
    */
   private static final ThreadLocal<Integer> YUTA_COPY_PREVIOUS = new ThreadLocal<>();

   @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
   private static void yutaCopy$head(LevelAccessor world, Entity entity, CallbackInfo callback) {
      CursedfateModVariables.PlayerVariables vars = CursedFateBridge.vars(entity);
      // With no player variables the previous id is taken as 0.
      int previousCopyId = vars == null ? 0 : (int) Math.rint(vars.CopyId);
      if (YutaAdditionsHotbar.handleBaseCopyProcedure(world, entity, previousCopyId)) {
         // Cleared so that no stale value is read by a later TAIL.
         YUTA_COPY_PREVIOUS.remove();
         callback.cancel();
      } else {
         YUTA_COPY_PREVIOUS.set(previousCopyId);
         // With the config enabled and isCursedPartners true, CopyId is reset to 0 before the
         // original body runs, but only when m_5776_ is false.
         if (vars != null && YutaAdditionsConfig.get().enabled && CursedFateBridge.isCursedPartners(entity)) {
            if (world != null && !world.m_5776_()) {
               vars.CopyId = 0.0;
            }
         }
      }
   }

   @Inject(method = "execute", at = @At("TAIL"), remap = false)
   private static void yutaCopy$tail(LevelAccessor world, Entity entity, CallbackInfo callback) {
      Integer previous = YUTA_COPY_PREVIOUS.get();
      YUTA_COPY_PREVIOUS.remove();
      // Null means HEAD set no value for this call, so nothing is captured.
      if (previous != null) {
         YutaAdditionsHotbar.captureBaseCopy(entity, previous);
      }
   }
}
