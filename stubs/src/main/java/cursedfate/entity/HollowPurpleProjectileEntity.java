// Stand-in for the cursedfate mod's HollowPurpleProjectileEntity: a plain entity of that kind.
package cursedfate.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class HollowPurpleProjectileEntity extends Entity {
    public HollowPurpleProjectileEntity(EntityType<?> type, Level level) {
        super(type, level);
    }
}
