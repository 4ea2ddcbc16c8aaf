// Stand-in for Minecraft's Player: a living entity with a game profile.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    private final GameProfile profile;

    public Player(Level level, GameProfile profile) {
        super(null, level);
        this.profile = profile;
        setUUID(profile.getId());
    }

    /** getGameProfile */
    public GameProfile m_36316_() {
        return profile;
    }

    /** displayClientMessage: chat, or the action bar */
    public void m_5661_(Component message, boolean actionBar) {
    }

    @Override
    public String m_6302_() {
        return profile.getName();
    }

    @Override
    public String describe() {
        return profile.getName();
    }
}
