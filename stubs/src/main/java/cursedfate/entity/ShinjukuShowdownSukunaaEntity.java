// Stand-in for the cursedfate mod's ShinjukuShowdownSukunaaEntity: a plain entity of that kind.
package cursedfate.entity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ShinjukuShowdownSukunaaEntity extends LivingEntity {
    public ShinjukuShowdownSukunaaEntity(EntityType<?> type, Level level) {
        super(type, level);
    }
}
