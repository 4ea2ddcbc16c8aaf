// Stand-in for the cursedfate mod's Ability4OnKeyReleasedProcedure: key 4 released, its hold flag cleared.
package cursedfate.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import standin.CursedfateHost;
import standin.Mixins;

public class Ability4OnKeyReleasedProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (Mixins.head(Ability4OnKeyReleasedProcedure.class, "execute", world, x, y, z, entity)) {
            return;
        }
        if (entity != null && !world.m_5776_()) {
            CursedfateHost.release(entity, 4);
        }
        Mixins.tail(Ability4OnKeyReleasedProcedure.class, "execute", world, x, y, z, entity);
    }
}
