// Stand-in for the cursedfate mod's AbilityReturnDescrisionProcedure: a line of the description of AbilityToBind.
package cursedfate.procedures;

import cursedfate.network.CursedfateModVariables.PlayerVariables;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import net.minecraft.world.entity.Entity;

import standin.CursedfateHost;
import standin.Mixins;

public class AbilityReturnDescrisionProcedure {
    public static String execute(Entity entity, double returnTextLine) {
        CallbackInfoReturnable<String> head = Mixins.headReturnable(AbilityReturnDescrisionProcedure.class, "execute", entity, returnTextLine);
        if (head.isCancelled()) {
            return head.getReturnValue();
        }
        PlayerVariables vars = CursedfateHost.vars(entity);
        String text = vars == null ? "" : "Ability " + (int) Math.rint(vars.AbilityToBind) + " line " + (int) Math.rint(returnTextLine);
        return Mixins.returning(AbilityReturnDescrisionProcedure.class, "execute", text, entity, returnTextLine);
    }
}
