// Stand-in for Minecraft's Connection: one player's link, with the channels its client registered.
package net.minecraft.network;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public class Connection {
    private final Set<ResourceLocation> remoteChannels = new HashSet<>();
    private ServerPlayer player;

    public Connection(ServerPlayer player) {
        this.player = player;
    }

    /** the server player at the server end of this link */
    public ServerPlayer player() {
        return player;
    }

    /** After a respawn the link carries on with the new player. */
    public void setPlayer(ServerPlayer player) {
        this.player = player;
    }

    public Set<ResourceLocation> remoteChannels() {
        return remoteChannels;
    }
}
