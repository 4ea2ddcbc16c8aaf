/*
 * Hooks the duel procedure's backup and restore of a player. The mod's hotbar is deactivated
 * before the backup is taken, and its runtime is dropped after a successful restore, so the
 * restored hotbar is left alone.
 */
package com.evtenor.yutaadditions.mixin.cursedworld;

import com.evtenor.yutaadditions.YutaAdditionsHotbar;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.mcreator.vanidump.procedures.CtDuelProcedure", remap = false)
public abstract class CtDuelProcedureMixin {
    @Inject(method = "backupPlayerPreDuel", at = @At("HEAD"), remap = false)
    private static void yutaCopy$restoreHotbarBeforeBackup(ServerPlayer player, CallbackInfoReturnable<Boolean> callback) {
        YutaAdditionsHotbar.deactivateIfActive(player);
    }

    @Inject(method = "restorePlayerPostDuel", at = @At("RETURN"), remap = false)
    private static void yutaCopy$clearRuntimeAfterRestore(ServerPlayer player, CallbackInfoReturnable<Boolean> callback) {
        // Boolean.TRUE.equals skips a null or false result, so the runtime is cleared only when
        // the restore reported success.
        if (Boolean.TRUE.equals(callback.getReturnValue())) {
            YutaAdditionsHotbar.clearRuntimeWithoutRestoringHotbar(player);
        }
    }
}
