/*
 * Sends a compound tag from server to client, where it is passed to the static syncCopyState
 * method of a client handler class looked up by name.
 */
package com.evtenor.yutaadditions.network;

import com.evtenor.yutaadditions.YutaAdditionsMod;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class SyncCopyStateS2CPacket {
    private final CompoundTag state;

    public SyncCopyStateS2CPacket(CompoundTag state) {
        // Null becomes an empty tag, the same rule decode applies to a null read, so state is
        // never null.
        this.state = state == null ? new CompoundTag() : state;
    }

    public static void encode(SyncCopyStateS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130079_(packet.state);
    }

    public static SyncCopyStateS2CPacket decode(FriendlyByteBuf buffer) {
        CompoundTag tag = buffer.m_130260_();
        return new SyncCopyStateS2CPacket(tag == null ? new CompoundTag() : tag);
    }

    public static void handle(SyncCopyStateS2CPacket packet, Supplier<NetworkEvent.Context> context) {
        // enqueueWork defers the call to the main thread, and unsafeRunWhenOn skips it outside the
        // client dist.
        context.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> invokeClient("syncCopyState", packet.state)));
        context.get().setPacketHandled(true);
    }

    private static void invokeClient(String method, CompoundTag tag) {
        try {
            Class<?> handlers = Class.forName("com.evtenor.yutaadditions.client.ClientPacketHandlers");
            // invoke is called with a null receiver, which works only for a static method taking
            // one CompoundTag.
            handlers.getMethod(method, CompoundTag.class).invoke(null, tag);
        } catch (ReflectiveOperationException exception) {
            YutaAdditionsMod.LOGGER.warn("failed to handle client packet {}", method, exception);
        }
    }
}
