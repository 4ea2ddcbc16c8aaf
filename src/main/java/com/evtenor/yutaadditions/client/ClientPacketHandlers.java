/*
 * Client handlers for two server packets. Both first call `markReady`, so the server gets one
 * `ClientReadyC2SPacket` per connection, then either apply the synced copy state or open the
 * config screen.
 */
package com.evtenor.yutaadditions.client;

import com.evtenor.yutaadditions.network.ClientReadyC2SPacket;
import com.evtenor.yutaadditions.network.NetworkHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;

public final class ClientPacketHandlers {
    /**
     * Held as `Object` and compared by identity, so a new connection object triggers another ready
     * packet.
     */
    private static Object readyConnection;

    private ClientPacketHandlers() {
    }

    public static void syncCopyState(CompoundTag tag) {
        markReady();
        ClientCopyState.update(tag);
    }

    public static void openConfig(CompoundTag tag) {
        markReady();
        Minecraft.m_91087_().m_91152_(new YutaAdditionsConfigScreen(tag));
    }

    private static void markReady() {
        Minecraft minecraft = Minecraft.m_91087_();
        Object connection = minecraft.m_91403_();
        // With no connection nothing is sent, and `readyConnection` stays unchanged.
        if (connection == null || connection == readyConnection)
            return;

        readyConnection = connection;
        NetworkHandler.getChannel().sendToServer(new ClientReadyC2SPacket());
    }
}
