/*
 * Forge entry point that loads the config, the move catalog and the addon tables, initialises
 * networking, and then registers this instance on the Forge event bus. The handlers drive the copy
 * hotbar through YutaAdditionsHotbar. Login and logout call clearClientInstalled and
 * deactivateIfActive. Each server-side tick end calls serverTick. A death respawn rebuilds the
 * state from the old entity onto the new one, and server shutdown calls deactivateIfActive for
 * every listed player.
 */
package com.evtenor.yutaadditions;

import com.mojang.logging.LogUtils;
import com.evtenor.yutaadditions.network.NetworkHandler;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod(YutaAdditionsMod.MODID)
public class YutaAdditionsMod {
    public static final String MODID = "yuta_additions";
    public static final Logger LOGGER = LogUtils.getLogger();

    public YutaAdditionsMod() {
        // Loading the config first means any later step that reads YutaAdditionsConfig.get() sees
        // the file's values, not the defaults.
        YutaAdditionsConfig.load();
        YutaAdditionsCatalog.loadCustomMoves();
        YutaAdditionsAbilityNames.refreshInstalledAddons();
        YutaAdditionsAddonAbilityDispatcher.refreshInstalledAddons();
        NetworkHandler.init();
        // Registering the instance, not the class, is what subscribes these non-static handlers.
        MinecraftForge.EVENT_BUS.register(this);
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        YutaAdditionsCommands.register(event.getDispatcher());
    }

    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            NetworkHandler.clearClientInstalled(player);
            YutaAdditionsHotbar.deactivateIfActive(player);
            YutaAdditionsHotbar.sync(player);
        }
    }

    @SubscribeEvent
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            NetworkHandler.clearClientInstalled(player);
            YutaAdditionsHotbar.deactivateIfActive(player);
        }
    }

    @SubscribeEvent
    public void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase on a ServerPlayer, so serverTick runs once per player tick and never
        // on the client.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) {
            YutaAdditionsHotbar.serverTick(player);
        }
    }

    @SubscribeEvent
    public void onPlayerClone(PlayerEvent.Clone event) {
        // Clone also fires for non-death copies such as leaving the End; those are left untouched
        // here.
        if (!event.isWasDeath()) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer player) {
            // State is read from the original entity and used to restore the base hotbar before
            // the clear calls below run; the reset state is then saved onto the new player.
            YutaAdditionsState state = YutaAdditionsState.load(event.getOriginal());
            YutaAdditionsHotbar.restoreBaseHotbar(player, state);
            state.active = false;
            state.clearDomainEntries(player);
            state.clearPendingCast();
            state.clearRecentCooldownRelay();
            state.clearTechniqueOverride();
            state.clearBaseHotbarSnapshot();
            state.save(player);
            YutaAdditionsHotbar.sync(player);
        }
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            YutaAdditionsHotbar.deactivateIfActive(player);
        }
    }
}
