// Stand-in for the cursedfate mod's PresetSwichOnKeyPressedProcedure: flips the hotbar preset.
package cursedfate.procedures;

import cursedfate.network.CursedfateModVariables.PlayerVariables;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import standin.CursedfateHost;
import standin.Mixins;

public class PresetSwichOnKeyPressedProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (Mixins.head(PresetSwichOnKeyPressedProcedure.class, "execute", world, x, y, z, entity)) {
            return;
        }
        PlayerVariables vars = CursedfateHost.vars(entity);
        if (vars != null) {
            vars.PresetSwich = !vars.PresetSwich;
        }
        Mixins.tail(PresetSwichOnKeyPressedProcedure.class, "execute", world, x, y, z, entity);
    }
}
