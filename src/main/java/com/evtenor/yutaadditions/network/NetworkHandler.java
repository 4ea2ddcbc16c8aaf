/*
 * Sets up one Forge network channel for the mod and registers its two server-to-client and two
 * client-to-server packets. It lets server code test whether a player can receive them and send a
 * packet to one player. A client having the mod is tracked in two separate ways: by the channel
 * being present on the player's nested fields, and by a UUID set that callers fill with
 * markClientInstalled and empty with clearClientInstalled. init has to run before packets are
 * sent.
 */
package com.evtenor.yutaadditions.network;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class NetworkHandler {
    private static final String VERSION = "1";
    /**
     * Both directions use acceptsRemoteVersion, so a peer is accepted if it lacks the channel or
     * reports exactly "1".
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("yuta_additions", "main"),
            () -> VERSION,
            NetworkHandler::acceptsRemoteVersion,
            NetworkHandler::acceptsRemoteVersion);
    /**
     * A concurrent key set, so membership can be changed and read from different threads without
     * extra locking.
     */
    private static final Set<UUID> CLIENTS_WITH_MOD = ConcurrentHashMap.newKeySet();
    private static boolean initialized;

    private NetworkHandler() {
    }

    public static void init() {
        // Repeat calls return early, so each packet type is registered only once.
        if (initialized) {
            return;
        }
        initialized = true;

        // Ids are given out as 0 to 3 in the order below. The last registration uses id without
        // incrementing, since nothing follows it.
        int id = 0;
        CHANNEL.registerMessage(id++, SyncCopyStateS2CPacket.class, SyncCopyStateS2CPacket::encode,
                SyncCopyStateS2CPacket::decode, SyncCopyStateS2CPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, OpenConfigScreenS2CPacket.class, OpenConfigScreenS2CPacket::encode,
                OpenConfigScreenS2CPacket::decode, OpenConfigScreenS2CPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, SaveConfigC2SPacket.class, SaveConfigC2SPacket::encode,
                SaveConfigC2SPacket::decode, SaveConfigC2SPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id, ClientReadyC2SPacket.class, ClientReadyC2SPacket::encode,
                ClientReadyC2SPacket::decode, ClientReadyC2SPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
    }

    public static SimpleChannel getChannel() {
        return CHANNEL;
    }

    public static boolean isRemotePresent(ServerPlayer player) {
        // Returns false, rather than throwing, if the player or either nested field is null.
        return player != null
                && player.f_8906_ != null
                && player.f_8906_.f_9742_ != null
                && CHANNEL.isRemotePresent(player.f_8906_.f_9742_);
    }

    public static boolean clientInstalled(ServerPlayer player) {
        return player != null && CLIENTS_WITH_MOD.contains(player.m_20148_());
    }

    public static void markClientInstalled(ServerPlayer player) {
        if (player != null) {
            CLIENTS_WITH_MOD.add(player.m_20148_());
        }
    }

    public static void clearClientInstalled(ServerPlayer player) {
        if (player != null) {
            CLIENTS_WITH_MOD.remove(player.m_20148_());
        }
    }

    public static boolean sendToPlayer(ServerPlayer player, Object packet) {
        // Returns false without sending when the channel is not present, so callers can tell
        // whether the packet went out.
        if (!isRemotePresent(player)) {
            return false;
        }
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
        return true;
    }

    private static boolean acceptsRemoteVersion(String version) {
        return NetworkRegistry.acceptMissingOr(remoteVersion -> VERSION.equals(remoteVersion)).test(version);
    }
}
