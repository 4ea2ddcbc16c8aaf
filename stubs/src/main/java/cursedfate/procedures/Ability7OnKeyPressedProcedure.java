// Stand-in for the cursedfate mod's Ability7OnKeyPressedProcedure: key 7 pressed (nothing on the client; the cast on the server).
package cursedfate.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import standin.CursedfateHost;
import standin.Mixins;

public class Ability7OnKeyPressedProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (Mixins.head(Ability7OnKeyPressedProcedure.class, "execute", world, x, y, z, entity)) {
            return;
        }
        if (entity != null) {
            CursedfateHost.press(world, entity, 7);
        }
        Mixins.tail(Ability7OnKeyPressedProcedure.class, "execute", world, x, y, z, entity);
    }
}
