// Stand-in for the cursedfate mod's HollowPurpleProjectileNPCEntity: a plain entity of that kind.
package cursedfate.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class HollowPurpleProjectileNPCEntity extends Entity {
    public HollowPurpleProjectileNPCEntity(EntityType<?> type, Level level) {
        super(type, level);
    }
}
