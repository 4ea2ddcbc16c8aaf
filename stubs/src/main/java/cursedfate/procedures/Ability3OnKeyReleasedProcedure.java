// Stand-in for the cursedfate mod's Ability3OnKeyReleasedProcedure: key 3 released, its hold flag cleared.
package cursedfate.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import standin.CursedfateHost;
import standin.Mixins;

public class Ability3OnKeyReleasedProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (Mixins.head(Ability3OnKeyReleasedProcedure.class, "execute", world, x, y, z, entity)) {
            return;
        }
        if (entity != null && !world.m_5776_()) {
            CursedfateHost.release(entity, 3);
        }
        Mixins.tail(Ability3OnKeyReleasedProcedure.class, "execute", world, x, y, z, entity);
    }
}
