// Stand-in for Minecraft's EntityType: a named factory of entities.
package net.minecraft.world.entity;

import java.util.function.BiFunction;

import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    private final String name;
    private final BiFunction<EntityType<T>, Level, T> factory;

    public EntityType(String name, BiFunction<EntityType<T>, Level, T> factory) {
        this.name = name;
        this.factory = factory;
    }

    /** create */
    public T m_20615_(Level level) {
        // Never returns null, unlike Minecraft for a disabled type.
        return factory.apply(this, level);
    }

    public String name() {
        return name;
    }
}
