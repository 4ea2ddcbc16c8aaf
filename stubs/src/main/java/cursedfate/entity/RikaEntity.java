// Stand-in for the cursedfate mod's RikaEntity: a tamable summon that plays named animations; its death runs the host's death procedure.
package cursedfate.entity;

import cursedfate.procedures.RikaEntityDiesProcedure;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;

import standin.Printed;

public class RikaEntity extends TamableAnimal {
    public RikaEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    public void m_6667_(DamageSource source) {
        super.m_6667_(source);
        RikaEntityDiesProcedure.execute(m_9236_(), this);
    }

    public void setAnimation(String animation) {
        Printed.line("[world] " + describe() + " plays animation " + animation);
    }
}
