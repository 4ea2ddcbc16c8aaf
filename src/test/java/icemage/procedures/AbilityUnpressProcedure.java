package icemage.procedures;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/** The Ice Mage add-on's key release: tells the caster it ran. */
public final class AbilityUnpressProcedure {
    private AbilityUnpressProcedure() {
    }

    public static void execute(Entity entity) {
        if (entity instanceof Player player) {
            player.m_5661_(Component.m_237113_("Ice Mage ability released"), false);
        }
    }
}
