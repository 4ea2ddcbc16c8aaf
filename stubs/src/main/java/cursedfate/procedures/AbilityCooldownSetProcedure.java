// Stand-in for the cursedfate mod's AbilityCooldownSetProcedure: puts the held slot on cooldown (unless NoCooldown).
package cursedfate.procedures;

import cursedfate.network.CursedfateModVariables.MapVariables;
import cursedfate.network.CursedfateModVariables.PlayerVariables;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import standin.CursedfateHost;
import standin.Mixins;

public class AbilityCooldownSetProcedure {
    public static void execute(LevelAccessor world, Entity entity, double cooldown) {
        if (Mixins.head(AbilityCooldownSetProcedure.class, "execute", world, entity, cooldown)) {
            return;
        }
        PlayerVariables vars = CursedfateHost.vars(entity);
        int held = vars == null ? 0 : (int) Math.rint(vars.AbilityNumHeld);
        if (held >= 1 && held <= 7 && !MapVariables.get(world).NoCooldown) {
            CursedfateHost.set(vars, "abilitycooldown" + CursedfateHost.visibleSlot(vars, held), cooldown);
        }
        Mixins.tail(AbilityCooldownSetProcedure.class, "execute", world, entity, cooldown);
    }
}
