// Stand-in for Minecraft's ClientLevel: the client's copy of the world, where local sounds are played.
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;

import standin.Printed;

public class ClientLevel extends Level {
    public ClientLevel() {
        super(true, new RegistryAccess());
    }

    @Override
    public MinecraftServer m_7654_() {
        return null;
    }

    @Override
    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean delayed) {
        // Prints the sound instead of playing it. The game's ClientLevel plays it through the
        // sound manager.
        Printed.line(String.format("[client sound] %s volume %.2f pitch %.2f", sound, volume, pitch));
    }
}
