// Stand-in for the cursedfate mod's GarudaSEntityDiesProcedure: when the summon dies, its owner's GaurdaUUID is cleared.
package cursedfate.procedures;

import cursedfate.network.CursedfateModVariables.PlayerVariables;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.LevelAccessor;

import standin.CursedfateHost;
import standin.Mixins;

public class GarudaSEntityDiesProcedure {
    public static void execute(LevelAccessor world, Entity entity) {
        if (Mixins.head(GarudaSEntityDiesProcedure.class, "execute", world, entity)) {
            return;
        }
        PlayerVariables owner = entity instanceof TamableAnimal tamable ? CursedfateHost.vars(tamable.m_269323_()) : null;
        if (owner != null) {
            owner.GaurdaUUID = "";
        }
        Mixins.tail(GarudaSEntityDiesProcedure.class, "execute", world, entity);
    }
}
