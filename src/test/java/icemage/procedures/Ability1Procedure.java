package icemage.procedures;

import cursedfate.network.CursedfateModVariables;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

/** The Ice Mage add-on's first ability: tells the caster it ran, with the technique and menu it ran under. */
public final class Ability1Procedure {
    private Ability1Procedure() {
    }

    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        CursedfateModVariables.PlayerVariables vars = entity.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new CursedfateModVariables.PlayerVariables());
        if (entity instanceof Player player) {
            player.m_5661_(Component.m_237113_("Frost Lance cast under " + vars.Technique + " / " + vars.Menu), false);
        }
    }
}
