// Stand-in for Minecraft's EntityArgument: one entity named by player name, UUID or @s.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class EntityArgument implements ArgumentType<String> {
    /** entity */
    public static EntityArgument m_91449_() {
        return new EntityArgument();
    }

    @Override
    public boolean isGreedy() {
        return false;
    }

    @Override
    public String parse(String text) {
        return text;
    }

    /** getEntity */
    public static Entity m_91452_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        String selector = context.getArgument(name, String.class);
        CommandSourceStack source = context.getSource();
        // Only @s, an exact player name or a UUID is understood. The game's argument parses every
        // selector, such as @p, @e and bracketed filters.
        if (selector.equals("@s")) {
            if (source.m_81373_() == null) {
                throw new CommandSyntaxException("No entity was found");
            }
            return source.m_81373_();
        }
        ServerPlayer player = source.m_81377_().m_6846_().m_11255_(selector);
        if (player != null) {
            return player;
        }
        try {
            Entity entity = source.m_81377_().m_129783_().m_8791_(UUID.fromString(selector));
            if (entity != null) {
                return entity;
            }
        } catch (IllegalArgumentException ignored) {
            // not a UUID
        }
        throw new CommandSyntaxException("No entity was found");
    }
}
