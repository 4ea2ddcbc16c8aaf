// Stand-in for Minecraft's CommandSourceStack: who runs a command, where, and at what permission level.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private final CommandSource source;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final MinecraftServer server;
    private final Entity entity;

    public CommandSourceStack(CommandSource source, Vec3 position, Vec2 rotation, ServerLevel level, int permissionLevel,
            String textName, Component displayName, MinecraftServer server, Entity entity) {
        // The rotation and display name are accepted but not kept. The game's stack stores both
        // and has getters for them.
        this.source = source;
        this.position = position;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.server = server;
        this.entity = entity;
    }

    /** the stack a player's own typed command runs with */
    public static CommandSourceStack of(ServerPlayer player) {
        return new CommandSourceStack(player, player.m_20182_(), player.m_20155_(), (ServerLevel) player.m_9236_(),
                player.f_8924_.m_129944_(player.m_20148_()), player.m_6302_(), player.m_5446_(), player.f_8924_, player);
    }

    /** getServer */
    public MinecraftServer m_81377_() {
        return server;
    }

    /** getLevel */
    public ServerLevel m_81372_() {
        return level;
    }

    /** getEntity */
    public Entity m_81373_() {
        return entity;
    }

    /** getPlayerOrException */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    /** hasPermission */
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** sendSuccess */
    public void m_288197_(Supplier<Component> message, boolean informAdmins) {
        // informAdmins is ignored. The game's stack also sends the message to operators who accept
        // admin feedback.
        if (source.m_6999_()) {
            source.m_213846_(message.get());
        }
    }

    /** sendFailure: shown in red */
    public void m_81352_(Component message) {
        if (source.m_7028_()) {
            source.m_213846_(message.m_6881_().m_130938_(style -> style.m_178520_(Style.FAILURE_RED)));
        }
    }

    public String getTextName() {
        return textName;
    }

    public Vec3 getPosition() {
        return position;
    }
}
