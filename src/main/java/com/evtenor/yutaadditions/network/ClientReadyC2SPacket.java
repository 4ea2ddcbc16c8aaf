package com.evtenor.yutaadditions.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client-to-server packet with no payload. It tells the server that the sender has the client mod.
 */
public final class ClientReadyC2SPacket {
    public static void encode(ClientReadyC2SPacket packet, FriendlyByteBuf buffer) {
    }

    public static ClientReadyC2SPacket decode(FriendlyByteBuf buffer) {
        return new ClientReadyC2SPacket();
    }

    public static void handle(ClientReadyC2SPacket packet, Supplier<NetworkEvent.Context> context) {
        // Queued onto the main thread. A packet with no sending player marks nobody.
        context.get().enqueueWork(() -> NetworkHandler.markClientInstalled(context.get().getSender()));
        context.get().setPacketHandled(true);
    }
}
