// Stand-in for the cursedfate mod's ShinjukuShowdownGojoaEntity: a plain entity of that kind.
package cursedfate.entity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ShinjukuShowdownGojoaEntity extends LivingEntity {
    public ShinjukuShowdownGojoaEntity(EntityType<?> type, Level level) {
        super(type, level);
    }
}
