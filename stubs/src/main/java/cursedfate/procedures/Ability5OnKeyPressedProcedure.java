// Stand-in for the cursedfate mod's Ability5OnKeyPressedProcedure: key 5 pressed (nothing on the client; the cast on the server).
package cursedfate.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import standin.CursedfateHost;
import standin.Mixins;

public class Ability5OnKeyPressedProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (Mixins.head(Ability5OnKeyPressedProcedure.class, "execute", world, x, y, z, entity)) {
            return;
        }
        if (entity != null) {
            CursedfateHost.press(world, entity, 5);
        }
        Mixins.tail(Ability5OnKeyPressedProcedure.class, "execute", world, x, y, z, entity);
    }
}
