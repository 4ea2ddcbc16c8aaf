// Stand-in for Minecraft's ServerPlayer: a player on the server, whose messages and sounds are printed.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSource;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;

import standin.Printed;

/**
 * A player with no network output: chat, action bar and sounds are printed.
 */
public class ServerPlayer extends Player implements CommandSource {
    /** connection */
    public ServerGamePacketListenerImpl f_8906_;
    /** server */
    public final MinecraftServer f_8924_;
    /** gameMode */
    public final ServerPlayerGameMode f_8941_ = new ServerPlayerGameMode();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.f_8924_ = server;
    }

    @Override
    public boolean m_20310_(int level) {
        return f_8924_.m_129944_(m_20148_()) >= level;
    }

    /** playNotifySound: heard by this player alone */
    public void m_6330_(SoundEvent sound, SoundSource source, float volume, float pitch) {
        // Printed only, whereas Minecraft sends the sound as a packet to this player's client.
        Printed.line(String.format("[%s sound] %s volume %.2f pitch %.2f", name(), sound, volume, pitch));
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        // Minecraft sends action bar text as a packet to the client; here it becomes a printed
        // line.
        if (actionBar) {
            Printed.line("[" + name() + " action bar] " + message.getString());
        } else {
            m_213846_(message);
        }
    }

    @Override
    public void m_213846_(Component component) {
        Printed.message(name(), component);
    }

    @Override
    public boolean m_6999_() {
        return true;
    }

    @Override
    public boolean m_7028_() {
        return true;
    }

    @Override
    public boolean m_6102_() {
        return true;
    }

    private String name() {
        return m_36316_().getName();
    }
}
