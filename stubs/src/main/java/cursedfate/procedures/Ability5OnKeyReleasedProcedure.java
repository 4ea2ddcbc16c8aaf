// Stand-in for the cursedfate mod's Ability5OnKeyReleasedProcedure: key 5 released, its hold flag cleared.
package cursedfate.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import standin.CursedfateHost;
import standin.Mixins;

public class Ability5OnKeyReleasedProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (Mixins.head(Ability5OnKeyReleasedProcedure.class, "execute", world, x, y, z, entity)) {
            return;
        }
        if (entity != null && !world.m_5776_()) {
            CursedfateHost.release(entity, 5);
        }
        Mixins.tail(Ability5OnKeyReleasedProcedure.class, "execute", world, x, y, z, entity);
    }
}
