// Stand-in for the cursedfate mod's shared game rules (key presses, casts, the player tick) and its two commands.
package standin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import cursedfate.network.CursedfateModVariables;
import cursedfate.network.CursedfateModVariables.PlayerVariables;
import cursedfate.procedures.AbilityCooldownSetProcedure;
import cursedfate.procedures.AbilitysProcedure;
import cursedfate.procedures.DamageValuesRegisterProcedure;
import cursedfate.procedures.ResetCooldownProcedure;

import java.lang.reflect.Field;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public final class CursedfateHost {
    private CursedfateHost() {
    }

    public static PlayerVariables vars(Entity entity) {
        return entity == null ? null : entity.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
    }

    public static double number(PlayerVariables vars, String field) {
        try {
            return PlayerVariables.class.getField(field).getDouble(vars);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalArgumentException(field, exception);
        }
    }

    public static void set(PlayerVariables vars, String field, Object value) {
        try {
            Field target = PlayerVariables.class.getField(field);
            target.set(vars, value);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalArgumentException(field, exception);
        }
    }

    /** The ability slot a hotbar key shows: 8..14 with the preset switched. */
    public static int visibleSlot(PlayerVariables vars, int hotbarSlot) {
        return vars.PresetSwich ? hotbarSlot + 7 : hotbarSlot;
    }

    /** A key press on the server: unless its slot is on cooldown, hold it and cast what it is bound to. */
    public static void press(LevelAccessor world, Entity entity, int hotbarSlot) {
        PlayerVariables vars = vars(entity);
        if (world.m_5776_() || vars == null) {
            return;
        }
        int slot = visibleSlot(vars, hotbarSlot);
        if (!CursedfateModVariables.MapVariables.get(world).NoCooldown && number(vars, "abilitycooldown" + slot) > 0) {
            return;
        }
        set(vars, "holdability" + hotbarSlot, true);
        vars.holdability = true;
        vars.AbilityNumHeld = hotbarSlot;
        vars.AbilityToCast = number(vars, "AbilityNum" + slot);
        AbilitysProcedure.execute(world, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity);
    }

    /** A key release: the slot is no longer held. */
    public static void release(Entity entity, int hotbarSlot) {
        PlayerVariables vars = vars(entity);
        if (vars == null) {
            return;
        }
        set(vars, "holdability" + hotbarSlot, false);
        boolean any = false;
        for (int slot = 1; slot <= 11; slot++) {
            any |= held(vars, slot);
        }
        vars.holdability = any;
    }

    /** A plain cast: 10 cursed energy, the damage values, a 5 s cooldown on the held slot. */
    public static void cast(LevelAccessor world, Entity entity, PlayerVariables vars, int abilityId, String extra) {
        vars.CursedEnegry -= 10.0D;
        DamageValuesRegisterProcedure.execute(world, entity);
        AbilityCooldownSetProcedure.execute(world, entity, 5.0D);
        Printed.line("[cursedfate] " + entity.m_6302_() + " casts ability " + abilityId + " (" + vars.Technique
                + "), cursed energy spent 10" + extra);
    }

    /** The host's own player tick: cooldowns count down each second, released casts end, a released domain selector casts. */
    public static void playerTick(LevelAccessor world, Entity entity, long gameTime) {
        PlayerVariables vars = vars(entity);
        if (vars == null) {
            return;
        }
        if (gameTime % 20 == 0) {
            for (int slot = 1; slot <= 22; slot++) {
                set(vars, "abilitycooldown" + slot, Math.max(0.0D, number(vars, "abilitycooldown" + slot) - 1.0D));
            }
        }
        cursedfate.procedures.AbilityTicksProcedure.execute(world, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity);
    }

    /** Whether the slot of AbilityNumHeld is still held. */
    public static boolean held(PlayerVariables vars) {
        return held(vars, (int) Math.rint(vars.AbilityNumHeld));
    }

    private static boolean held(PlayerVariables vars, int slot) {
        if (slot < 1 || slot > 11) {
            return false;
        }
        try {
            return PlayerVariables.class.getField("holdability" + slot).getBoolean(vars);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /** /resetcooldown <name> and /cursedfate Addon InnateMenuControl <target>, both at permission level 2. */
    public static void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.<CommandSourceStack>m_82127_("resetcooldown").requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("name", EntityArgument.m_91449_()).executes(context -> {
                    ResetCooldownProcedure.execute(context);
                    return 1;
                })));
        dispatcher.register(Commands.<CommandSourceStack>m_82127_("cursedfate").requires(source -> source.m_6761_(2))
                .then(Commands.<CommandSourceStack>m_82127_("Addon")
                        .then(Commands.<CommandSourceStack>m_82127_("InnateMenuControl")
                                .then(Commands.m_82129_("target", EntityArgument.m_91449_()).executes(context -> {
                                    layOutInnateMenu(EntityArgument.m_91452_(context, "target"));
                                    return 1;
                                })))));
    }

    private static void layOutInnateMenu(Entity target) throws CommandSyntaxException {
        PlayerVariables vars = vars(target);
        if (vars == null) {
            throw new CommandSyntaxException("No player variables on " + target.m_6302_());
        }
        for (int slot = 1; slot <= 6; slot++) {
            set(vars, "MenuAbilitySlotId" + slot, 112.0D + slot);
            set(vars, "GuiAbilityFlowChant" + slot, 0.0D);
            set(vars, "AbilityMenuDescribsion" + slot, "-");
        }
        Printed.line("[cursedfate] Innate menu of " + target.m_6302_() + " laid out afresh");
    }
}
