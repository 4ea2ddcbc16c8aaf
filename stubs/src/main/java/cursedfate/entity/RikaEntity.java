// Stand-in for the cursedfate mod's RikaEntity: a tamable summon that plays named animations.
package cursedfate.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;

import standin.Printed;

public class RikaEntity extends TamableAnimal {
    public RikaEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public void setAnimation(String animation) {
        Printed.line("[world] " + describe() + " plays animation " + animation);
    }
}
