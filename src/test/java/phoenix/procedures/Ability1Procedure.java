package phoenix.procedures;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/** The Phoenix technique's first ability in the Phoenix add-on: tells the caster which technique's procedure ran. */
public final class Ability1Procedure {
    private Ability1Procedure() {
    }

    public static void execute(Entity entity) {
        if (entity instanceof Player player) {
            player.m_5661_(Component.m_237113_("Phoenix ability 1 cast"), false);
        }
    }
}
