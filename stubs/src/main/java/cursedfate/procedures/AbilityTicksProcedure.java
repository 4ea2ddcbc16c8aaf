// Stand-in for the cursedfate mod's AbilityTicksProcedure: a cast whose slot is released ends; a released domain selector casts its variant.
package cursedfate.procedures;

import cursedfate.network.CursedfateModVariables.PlayerVariables;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import standin.CursedfateHost;
import standin.Printed;

public class AbilityTicksProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        PlayerVariables vars = CursedfateHost.vars(entity);
        if (world.m_5776_() || vars == null || vars.AbilityToCast == 0 || CursedfateHost.held(vars)) {
            return;
        }
        int id = (int) Math.rint(vars.AbilityToCast);
        if (vars.SelectDomainVarient) {
            vars.SelectDomainVarient = false;
            CursedfateHost.cast(world, entity, vars, id, ", domain variant " + (int) vars.DomainVarientNumber);
        }
        vars.AbilityToCast = 0;
        Printed.line("[cursedfate] " + entity.m_6302_() + " ends ability " + id);
    }
}
