// Stand-in for the duel mod's CtDuelProcedure: saves a player's host state before a duel and puts it back after.
package net.mcreator.vanidump.procedures;

import cursedfate.network.CursedfateModVariables.PlayerVariables;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import net.minecraft.server.level.ServerPlayer;

import standin.CursedfateHost;
import standin.Mixins;
import standin.Printed;

public class CtDuelProcedure {
    private static final Map<UUID, PlayerVariables> BACKUPS = new HashMap<>();

    public static boolean backupPlayerPreDuel(ServerPlayer player) {
        CallbackInfoReturnable<Boolean> head = Mixins.headReturnable(CtDuelProcedure.class, "backupPlayerPreDuel", player);
        if (head.isCancelled()) {
            return head.getReturnValue();
        }
        PlayerVariables backup = new PlayerVariables();
        backup.copyFrom(CursedfateHost.vars(player));
        BACKUPS.put(player.m_20148_(), backup);
        Printed.line("[duel] backed up " + player.m_6302_());
        return Mixins.returning(CtDuelProcedure.class, "backupPlayerPreDuel", true, player);
    }

    public static boolean restorePlayerPostDuel(ServerPlayer player) {
        CallbackInfoReturnable<Boolean> head = Mixins.headReturnable(CtDuelProcedure.class, "restorePlayerPostDuel", player);
        if (head.isCancelled()) {
            return head.getReturnValue();
        }
        PlayerVariables backup = BACKUPS.remove(player.m_20148_());
        if (backup != null) {
            CursedfateHost.vars(player).copyFrom(backup);
            Printed.line("[duel] restored " + player.m_6302_());
        }
        return Mixins.returning(CtDuelProcedure.class, "restorePlayerPostDuel", backup != null, player);
    }
}
