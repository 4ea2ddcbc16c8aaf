package com.evtenor.yutaadditions.mixin;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.evtenor.yutaadditions.YutaAdditionsHotbar;

import cursedfate.procedures.ResetCooldownProcedure;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Runs at TAIL, so the original procedure's own reset has already happened before the copied
 * cooldowns are reset.
 */
@Mixin(value = ResetCooldownProcedure.class, remap = false)
public abstract class ResetCooldownProcedureMixin {

    /**
     * Runs after the original cooldown reset and also resets the copied cooldowns
     * of the entity named in the command.
     */
    @Inject(method = "execute", at = @At("TAIL"), remap = false)
    private static void yutaCopy$execute(CommandContext<CommandSourceStack> arguments, CallbackInfo callback) {
        // If "name" does not resolve to an entity, only the original reset takes effect and copied
        // cooldowns stay as they were.
        try {
            YutaAdditionsHotbar.resetCopiedCooldowns(EntityArgument.m_91452_(arguments, "name"));
        } catch (CommandSyntaxException ignored) {
            // No target entity could be resolved; nothing to reset.
        }
    }
}
