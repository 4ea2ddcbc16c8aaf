// Stand-in for Minecraft's ServerLevel: the server's world, with the damage types it knows.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import standin.Printed;

/**
 * A world with a tiny registry and printed output, not a ticking, networked level.
 */
public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server) {
        super(false, new RegistryAccess());
        this.server = server;
        // Only these two damage types are registered, unlike Minecraft, whose level gets every
        // damage type from the loaded data.
        for (ResourceLocation type : new ResourceLocation[] { new ResourceLocation("cursedfate", "innate"), new ResourceLocation("generic_kill") }) {
            m_9598_().m_175515_(Registries.f_268580_).register(ResourceKey.m_135785_(Registries.f_268580_, type), new DamageType(type.m_135815_()));
        }
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    /** getEntity */
    public Entity m_8791_(UUID id) {
        Entity entity = entities.get(id);
        return entity == null || entity.m_213877_() ? null : entity;
    }

    @Override
    public boolean m_7967_(Entity entity) {
        boolean added = super.m_7967_(entity);
        if (added && !(entity instanceof Player)) {
            Printed.line("[world] spawned " + entity.describe());
        }
        return added;
    }

    @Override
    public void m_5594_(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        // Only prints the sound, whereas Minecraft sends a sound packet to nearby players.
        Printed.line(String.format("[world sound] %s at %s volume %.2f pitch %.2f", sound, pos, volume, pitch));
    }
}
