/*
 * Sends an edited config from client to server. A sender that passes m_20310_(2) has the config
 * and an optional catalog applied, then receives a fresh config screen payload. Packets from any
 * other sender are ignored.
 */
package com.evtenor.yutaadditions.network;

import com.evtenor.yutaadditions.YutaAdditionsCatalog;
import com.evtenor.yutaadditions.YutaAdditionsCommands;
import com.evtenor.yutaadditions.YutaAdditionsConfig;
import com.evtenor.yutaadditions.YutaAdditionsHotbar;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public final class SaveConfigC2SPacket {
    private final CompoundTag config;

    public SaveConfigC2SPacket(CompoundTag config) {
        this.config = config == null ? new CompoundTag() : config;
    }

    public static void encode(SaveConfigC2SPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130079_(packet.config);
    }

    public static SaveConfigC2SPacket decode(FriendlyByteBuf buffer) {
        CompoundTag tag = buffer.m_130260_();
        return new SaveConfigC2SPacket(tag == null ? new CompoundTag() : tag);
    }

    public static void handle(SaveConfigC2SPacket packet, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            ServerPlayer sender = context.get().getSender();
            // A missing sender or a failed m_20310_(2) check ends the work before anything is
            // applied.
            if (sender == null || !sender.m_20310_(2)) {
                return;
            }

            // A nested "config" compound is used when present; otherwise the whole payload is
            // applied. For example, a payload with no "config" key passes every key, screenMode
            // included, to apply.
            CompoundTag configTag = packet.config.m_128441_("config")
                    ? packet.config.m_128469_("config")
                    : packet.config;
            YutaAdditionsConfig.apply(configTag);

            // The catalog is applied and players are refreshed only when the payload contains
            // "copyCatalog".
            if (packet.config.m_128441_("copyCatalog")) {
                YutaAdditionsCatalog.applyScreenTag(packet.config.m_128469_("copyCatalog"));
                refreshPlayerCopyStates(sender);
            }

            // The reply is the payload built for screenMode, with the client's selectedTechnique,
            // techniquePage, movePage and tab values echoed back on top.
            CompoundTag response = YutaAdditionsCommands.screenPayload(packet.config.m_128461_("screenMode"));
            response.m_128359_("selectedTechnique", packet.config.m_128461_("selectedTechnique"));
            response.m_128405_("techniquePage", packet.config.m_128451_("techniquePage"));
            response.m_128405_("movePage", packet.config.m_128451_("movePage"));
            response.m_128405_("tab", packet.config.m_128451_("tab"));
            NetworkHandler.sendToPlayer(sender, new OpenConfigScreenS2CPacket(response));
        });
        context.get().setPacketHandled(true);
    }

    private static void refreshPlayerCopyStates(ServerPlayer sender) {
        // Without f_8924_ there is no player list to walk, so no one is refreshed. Otherwise every
        // player in the list is refreshed, not only the sender.
        if (sender.f_8924_ == null) {
            return;
        }
        for (ServerPlayer player : sender.f_8924_.m_6846_().m_11314_()) {
            YutaAdditionsHotbar.refreshAfterCatalogChange(player);
        }
    }
}
