// Stand-in for the cursedfate mod's DamageValuesRegisterProcedure: registers the cast's damage value.
package cursedfate.procedures;

import cursedfate.network.CursedfateModVariables.PlayerVariables;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import standin.CursedfateHost;
import standin.Mixins;

public class DamageValuesRegisterProcedure {
    public static void execute(LevelAccessor world, Entity entity) {
        if (Mixins.head(DamageValuesRegisterProcedure.class, "execute", world, entity)) {
            return;
        }
        PlayerVariables vars = CursedfateHost.vars(entity);
        if (vars != null) {
            vars.DamageValue = 10.0D;
        }
        Mixins.tail(DamageValuesRegisterProcedure.class, "execute", world, entity);
    }
}
