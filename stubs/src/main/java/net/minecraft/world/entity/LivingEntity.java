// Stand-in for Minecraft's LivingEntity: health, effects, damage and death.
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.Level;

import standin.Printed;

public class LivingEntity extends Entity {
    /**
     * Every living entity starts at 20 health, regardless of its type's attributes.
     */
    private float health = 20.0F;
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();

    public LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public float getHealth() {
        return health;
    }

    /** hasEffect */
    public boolean m_21023_(MobEffect effect) {
        MobEffectInstance instance = effects.get(effect);
        return instance != null && instance.endTick() > m_9236_().m_46467_();
    }

    /** addEffect */
    public boolean m_7292_(MobEffectInstance instance) {
        instance.start(m_9236_().m_46467_());
        effects.put(instance.m_19544_(), instance);
        Printed.line("[world] " + describe() + " gets effect " + instance);
        return true;
    }

    public void removeEffect(MobEffect effect) {
        effects.remove(effect);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (!m_6084_()) {
            return false;
        }
        // Damage is subtracted as given, with no armor or invulnerability time as in Minecraft.
        health -= amount;
        Printed.line(String.format("[world] %s hurt %.1f by %s, health %.1f", describe(), amount, source, health));
        if (health <= 0.0F) {
            m_6667_(source);
        }
        return true;
    }

    /** die */
    public void m_6667_(DamageSource source) {
        // Death removes the entity at once, with no drops and no death delay as in Minecraft.
        markRemoved();
        Printed.line("[world] " + describe() + " died");
    }
}
