// Stand-in for Minecraft's MinecraftServer: one integrated server with one level, its players, operators and commands.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;

import standin.Printed;

/**
 * One server with one level, whose system messages are printed instead of logged.
 */
public class MinecraftServer implements CommandSource {
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final ServerLevel overworld;
    private final Map<UUID, Integer> operators = new HashMap<>();

    public MinecraftServer() {
        this.overworld = new ServerLevel(this);
    }

    /** getPlayerList */
    public PlayerList m_6846_() {
        return playerList;
    }

    /** getCommands */
    public Commands m_129892_() {
        return commands;
    }

    /** overworld */
    public ServerLevel m_129783_() {
        return overworld;
    }

    /** getProfilePermissions */
    public int m_129944_(UUID player) {
        // Operator levels come only from this map, filled through setOperator, instead of the
        // server's ops list; an unknown player gets level 0.
        return operators.getOrDefault(player, 0);
    }

    public void setOperator(UUID player, int level) {
        operators.put(player, level);
    }

    @Override
    public void m_213846_(Component component) {
        Printed.message("Server", component);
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
        return false;
    }
}
