// Stand-in for the cursedfate mod's Ability7OnKeyReleasedProcedure: key 7 released, its hold flag cleared.
package cursedfate.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import standin.CursedfateHost;
import standin.Mixins;

public class Ability7OnKeyReleasedProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (Mixins.head(Ability7OnKeyReleasedProcedure.class, "execute", world, x, y, z, entity)) {
            return;
        }
        if (entity != null && !world.m_5776_()) {
            CursedfateHost.release(entity, 7);
        }
        Mixins.tail(Ability7OnKeyReleasedProcedure.class, "execute", world, x, y, z, entity);
    }
}
