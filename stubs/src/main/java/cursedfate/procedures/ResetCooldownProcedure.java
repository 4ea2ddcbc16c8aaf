// Stand-in for the cursedfate mod's ResetCooldownProcedure: /resetcooldown <name> zeroes that entity's ability cooldowns.
package cursedfate.procedures;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import cursedfate.network.CursedfateModVariables.PlayerVariables;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;

import standin.CursedfateHost;
import standin.Mixins;
import standin.Printed;

public class ResetCooldownProcedure {
    public static void execute(CommandContext<CommandSourceStack> arguments) {
        if (Mixins.head(ResetCooldownProcedure.class, "execute", arguments)) {
            return;
        }
        try {
            PlayerVariables vars = CursedfateHost.vars(EntityArgument.m_91452_(arguments, "name"));
            for (int slot = 1; vars != null && slot <= 22; slot++) {
                CursedfateHost.set(vars, "abilitycooldown" + slot, 0.0D);
            }
            Printed.line("[cursedfate] cooldowns reset");
        } catch (CommandSyntaxException ignored) {
            // no such entity: nothing to reset
        }
        Mixins.tail(ResetCooldownProcedure.class, "execute", arguments);
    }
}
