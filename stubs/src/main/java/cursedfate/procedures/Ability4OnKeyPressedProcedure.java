// Stand-in for the cursedfate mod's Ability4OnKeyPressedProcedure: key 4 pressed (nothing on the client; the cast on the server).
package cursedfate.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import standin.CursedfateHost;
import standin.Mixins;

public class Ability4OnKeyPressedProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (Mixins.head(Ability4OnKeyPressedProcedure.class, "execute", world, x, y, z, entity)) {
            return;
        }
        if (entity != null) {
            CursedfateHost.press(world, entity, 4);
        }
        Mixins.tail(Ability4OnKeyPressedProcedure.class, "execute", world, x, y, z, entity);
    }
}
