// Stand-in for the cursedfate mod's RikaEntityDiesProcedure: when the summon dies, its owner's RikaUUID is cleared.
package cursedfate.procedures;

import cursedfate.network.CursedfateModVariables.PlayerVariables;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.LevelAccessor;

import standin.CursedfateHost;
import standin.Mixins;

public class RikaEntityDiesProcedure {
    public static void execute(LevelAccessor world, Entity entity) {
        if (Mixins.head(RikaEntityDiesProcedure.class, "execute", world, entity)) {
            return;
        }
        PlayerVariables owner = entity instanceof TamableAnimal tamable ? CursedfateHost.vars(tamable.m_269323_()) : null;
        if (owner != null) {
            owner.RikaUUID = "";
        }
        Mixins.tail(RikaEntityDiesProcedure.class, "execute", world, entity);
    }
}
