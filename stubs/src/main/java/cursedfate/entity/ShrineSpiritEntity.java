// Stand-in for the cursedfate mod's ShrineSpiritEntity: a plain entity of that kind.
package cursedfate.entity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ShrineSpiritEntity extends LivingEntity {
    public ShrineSpiritEntity(EntityType<?> type, Level level) {
        super(type, level);
    }
}
