// Stand-in for Minecraft's Level: game time, entities, random, registries and sounds of one world.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/**
 * A world that holds entities and game time but never ticks.
 */
public abstract class Level implements LevelAccessor {
    /** random */
    public final RandomSource f_46441_ = new RandomSource(0L);
    private final boolean clientSide;
    private final RegistryAccess registryAccess;
    protected final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private long gameTime;

    protected Level(boolean clientSide, RegistryAccess registryAccess) {
        this.clientSide = clientSide;
        this.registryAccess = registryAccess;
    }

    @Override
    public boolean m_5776_() {
        return clientSide;
    }

    /** getGameTime */
    public long m_46467_() {
        return gameTime;
    }

    /**
     * Game time changes only through this setter, since nothing here advances it each tick as
     * Minecraft does.
     */
    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    /** registryAccess */
    public RegistryAccess m_9598_() {
        return registryAccess;
    }

    /** getServer */
    public abstract MinecraftServer m_7654_();

    /** the entities still in this level */
    public List<Entity> entities() {
        // Removed entities are pruned only when this list is asked for.
        entities.values().removeIf(Entity::m_213877_);
        return new ArrayList<>(entities.values());
    }

    /** addFreshEntity */
    public boolean m_7967_(Entity entity) {
        if (entities.containsKey(entity.m_20148_())) {
            return false;
        }
        entity.setLevel(this);
        entities.put(entity.m_20148_(), entity);
        return true;
    }

    /** getEntitiesOfClass: living entries whose box meets the given box */
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities()) {
            if (type.isInstance(entity) && entity.m_20191_().m_82381_(box) && filter.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    /** playSound */
    public void m_5594_(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    /** playLocalSound */
    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean delayed) {
    }
}
