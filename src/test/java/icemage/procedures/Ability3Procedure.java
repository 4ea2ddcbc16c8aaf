package icemage.procedures;

import net.minecraft.world.entity.Entity;

/** The Ice Mage add-on's third ability, in an execute form the copy mod does not call. */
public final class Ability3Procedure {
    private Ability3Procedure() {
    }

    public static void execute(Entity entity, double power) {
        throw new IllegalStateException("Hail Storm takes a power the copy mod never passes");
    }
}
