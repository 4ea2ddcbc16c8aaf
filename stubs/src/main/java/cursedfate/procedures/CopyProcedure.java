// Stand-in for the cursedfate mod's CopyProcedure: Rika's copy proc takes one ability bound on RikaTargetUUID into CopyId.
package cursedfate.procedures;

import cursedfate.network.CursedfateModVariables.PlayerVariables;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

import standin.CursedfateHost;
import standin.Mixins;
import standin.Printed;

public class CopyProcedure {
    public static void execute(LevelAccessor world, Entity entity) {
        if (Mixins.head(CopyProcedure.class, "execute", world, entity)) {
            return;
        }
        PlayerVariables vars = CursedfateHost.vars(entity);
        if (vars != null && world instanceof Level level) {
            Entity target = level.entities().stream().filter(other -> other.m_20149_().equals(vars.RikaTargetUUID)).findFirst().orElse(null);
            PlayerVariables targetVars = CursedfateHost.vars(target);
            List<Integer> bound = new ArrayList<>();
            for (int slot = 1; targetVars != null && slot <= 22; slot++) {
                int id = (int) Math.rint(CursedfateHost.number(targetVars, "AbilityNum" + slot));
                if (id > 0) {
                    bound.add(id);
                }
            }
            if (!bound.isEmpty()) {
                vars.CopyId = bound.get(level.f_46441_.m_188503_(bound.size()));
                Printed.line("[cursedfate] Rika copies ability " + (int) vars.CopyId + " from " + target.m_6302_());
            }
        }
        Mixins.tail(CopyProcedure.class, "execute", world, entity);
    }
}
