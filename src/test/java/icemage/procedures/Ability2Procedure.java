package icemage.procedures;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

/** The Ice Mage add-on's second ability, in the execute form that takes the level and the caster only. */
public final class Ability2Procedure {
    private Ability2Procedure() {
    }

    public static void execute(LevelAccessor world, Entity entity) {
        if (entity instanceof Player player) {
            player.m_5661_(Component.m_237113_("Glacier Crash cast"), false);
        }
    }
}
