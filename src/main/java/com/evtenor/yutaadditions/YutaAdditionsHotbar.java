/*
 * Runs a server-side "copy hotbar" for players whose technique is Cursed Partners, or who are
 * under a temporary technique override. Pressing a slot bound to the copy ability snapshots the
 * base hotbar into YutaAdditionsState and redraws the base player variables with copied moves.
 * Pressing one of those slots casts the move by temporarily setting the base casting fields and
 * running the base or addon ability procedure. While that runs, the thread-local RelayContext lets
 * the cooldown, damage and release hooks charge their effects to the copied entry. Every path
 * loads state from the player, changes it, saves it, and then calls sync to send it to the client;
 * serverTick keeps this revalidated and closes the session when it no longer applies.
 */
package com.evtenor.yutaadditions;

import com.evtenor.yutaadditions.network.NetworkHandler;
import com.evtenor.yutaadditions.network.SyncCopyStateS2CPacket;

import cursedfate.CursedfateMod;
import cursedfate.network.CursedfateModVariables;
import cursedfate.procedures.AbilityTicksProcedure;
import cursedfate.procedures.AbilitysProcedure;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;

public final class YutaAdditionsHotbar {
    /**
     * The three domain ids are the only moves isDomainVariantMove accepts as having a selectable
     * variant, and selectorTechniqueFor maps each one to the technique name exposed while the
     * selector is open.
     */
    private static final int LIMITLESS_DOMAIN_ABILITY_ID = 6;
    private static final int SHRINE_DOMAIN_ABILITY_ID = 31;
    private static final int CALAMITOUS_SHRINE_DOMAIN_ABILITY_ID = 100;
    private static final int BOOGIE_SWAP_ABILITY_ID = 34;
    /**
     * Grace window in ticks after a release, or after a cast starts, during which a pending cast
     * is not finished yet and cursed energy drops still count toward it. With 4, a cast started at
     * tick 100 can be finished from tick 104 onward.
     */
    private static final long RELEASE_FINISH_GRACE_TICKS = 4L;
    /**
     * Lifetime of the late cooldown relay that finishPendingCast arms. A cooldown reported up to
     * 200 ticks after the cast ended is still charged to the copied move through
     * applyRecentCooldown.
     */
    private static final long LATE_COOLDOWN_RELAY_TICKS = 200L;
    /**
     * A pending cast that was never released is force-finished once this many ticks have passed
     * since it began; the same span is passed as the length of the technique override started
     * during a cast.
     */
    private static final long STUCK_CAST_FINISH_TICKS = 200L;
    /**
     * How long a borrowed domain selector technique stays exposed, and how long
     * clearFinishedPendingCast waits before finishing a cast whose selector is still open.
     */
    private static final long DOMAIN_SELECTOR_TECHNIQUE_OVERRIDE_TICKS = 200L;
    /**
     * Persistent-data key holding the game tick until which copy procs are ignored.
     */
    private static final String RIKA_COPY_PROC_LOCKOUT_UNTIL_KEY = "yutaCopyMenuRikaCopyProcLockoutUntil";
    // Copied cast currently running on this thread, so cooldown and damage hooks can find its entry.
    private static final ThreadLocal<RelayContext> RELAY = new ThreadLocal<>();

    private YutaAdditionsHotbar() {
    }

    /**
     * Entry point for a hotbar ability key. Returns true when the copy hotbar consumed the press
     * and false when base handling should go ahead. On the client world it only predicts
     * cancellation. On the server it drops stale state for players who no longer qualify and
     * revalidates entries. It then closes the hotbar, cycles a domain variant, discards a copied
     * move or casts one; when the hotbar is closed, it opens it if the slot is bound to the copy
     * ability.
     */
    public static boolean handleAbilityKey(LevelAccessor world, double x, double y, double z, Entity entity, int hotbarSlot) {
        if (world != null && world.m_5776_())
            return shouldCancelClientAbilityKey(entity, hotbarSlot);
        if (!(entity instanceof ServerPlayer player) || !YutaAdditionsConfig.get().enabled)
            return false;

        YutaAdditionsState state = YutaAdditionsState.load(player);
        CursedfateModVariables.PlayerVariables vars = CursedFateBridge.vars(player);
        // A player who lost the technique but still holds copy data has it discarded rather than
        // restored, so base slots are not rewritten from a snapshot for the wrong technique.
        if (!isCursedPartnersOrTechniqueOverride(player, state, vars)) {
            if (state.active || state.hasBaseHotbarSnapshot() || state.hasPendingCast())
                discardCopyStateAfterTechniqueChange(player, state);
            return false;
        }

        // An inactive state that still has a snapshot or a pending cast is left over from an
        // interrupted session. Deactivation restores the base hotbar first, and the state is
        // reloaded so later checks see what was saved.
        if (!state.active && (state.hasBaseHotbarSnapshot() || state.hasPendingCast())) {
            deactivateCopyHotbar(player, state, false);
            state = YutaAdditionsState.load(player);
        }

        // The non-short-circuit |= makes every cleanup run even when an earlier one already
        // reported a change.
        boolean changed = state.clearInvalidDomain(player);
        changed |= state.clearDeadCopiedSummons(player);
        changed |= state.normalizeRingCopies(player);
        if (changed) {
            state.save(player);
            if (state.active)
                applyBaseHotbar(player, state, true);
            sync(player);
        }

        if (state.active) {
            // Pressing the slot that opened the hotbar, or any slot bound to the copy ability,
            // closes it. During a pending cast the press is swallowed instead, so the running cast
            // is not cut off.
            if (hotbarSlot == state.copySlot || CursedFateBridge.boundAbilityId(player, hotbarSlot) == YutaAdditionsCatalog.COPY_ABILITY_ID) {
                if (state.hasPendingCast())
                    return true;
                deactivateCopyHotbar(player, state, true);
                return true;
            }
            refreshDomainCopies(player, state);
            YutaAdditionsState.Entry entry = state.entryForHotbarSlot(player, hotbarSlot);
            if (entry == null)
                return true;
            // While a cast is pending, other copied slots do nothing. Only the pending domain
            // move's own slot may cycle its variant, and only while the selector is open.
            if (state.hasPendingCast()) {
                if (canCyclePendingDomainVariant(player, state, entry, hotbarSlot))
                    cyclePendingDomainVariant(player, state, entry, hotbarSlot, x, y, z);
                return true;
            }
            // With m_6144_ true the press removes the copied move instead of casting it. Its
            // summon is despawned first, then the hotbar is redrawn with names so the freed slot
            // shows as empty.
            if (player.m_6144_()) {
                if (!canDiscardCopiedMove(player, state, entry)) {
                    return true;
                }
                YutaAdditionsShikigami.discardCopiedSummon(player, entry);
                state.removeEntry(entry);
                state.save(player);
                applyBaseHotbar(player, state, true);
                sync(player);
                return true;
            }
            castEntry(player, state, entry, hotbarSlot, x, y, z);
            return true;
        }

        // Inactive path: only a slot bound to the copy ability opens the hotbar. State is reloaded
        // because the cleanups above may have saved a different copy.
        if (CursedFateBridge.boundAbilityId(player, hotbarSlot) != YutaAdditionsCatalog.COPY_ABILITY_ID)
            return false;
        state = YutaAdditionsState.load(player);
        activateCopyHotbar(player, state, hotbarSlot);
        return true;
    }

    /**
     * Client-side prediction of whether the server will consume the press. Slots outside 1..7 are
     * never intercepted. Client classes are reached by reflection, and any reflection or linkage
     * failure lets the press through. A press on the copy-bound slot plays the local chime and is
     * cancelled. While the client copy state is active, only the copy slot itself is cancelled
     * here.
     */
    private static boolean shouldCancelClientAbilityKey(Entity entity, int hotbarSlot) {
        if (entity == null || hotbarSlot < 1 || hotbarSlot > 7 || !YutaAdditionsConfig.get().enabled || !CursedFateBridge.isCursedPartners(entity)) {
            return false;
        }
        if (CursedFateBridge.boundAbilityId(entity, hotbarSlot) == YutaAdditionsCatalog.COPY_ABILITY_ID) {
            playClientCopyHotbarSound();
            return true;
        }
        try {
            Class<?> clientState = Class.forName("com.evtenor.yutaadditions.client.ClientCopyState");
            if (!Boolean.TRUE.equals(clientState.getMethod("active").invoke(null))) {
                return false;
            }
            int copySlot = ((Number) clientState.getMethod("copySlot").invoke(null)).intValue();
            if (hotbarSlot == copySlot)
                return true;
            clientState.getMethod("entryForSlot", int.class).invoke(null, hotbarSlot);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return false;
        }
        return false;
    }

    /**
     * The local chime is passed !active because the press is about to flip the client's active
     * flag. A disabled chime or any reflective failure plays nothing.
     */
    private static void playClientCopyHotbarSound() {
        try {
            Class<?> clientState = Class.forName("com.evtenor.yutaadditions.client.ClientCopyState");
            boolean playChime = Boolean.TRUE.equals(clientState.getMethod("copyHotbarChime").invoke(null));
            if (!playChime)
                return;
            boolean active = Boolean.TRUE.equals(clientState.getMethod("active").invoke(null));
            Class<?> feedback = Class.forName("com.evtenor.yutaadditions.client.YutaAdditionsHotbarFeedback");
            feedback.getMethod("playLocalCopyHotbarSound", boolean.class).invoke(null, !active);
        } catch (ReflectiveOperationException | LinkageError ignored) {
        }
    }

    /**
     * Discarding is refused only when the config flag is on and the longer of the move cooldown
     * and the global lockout has more than 20 ticks left. Example: now 1000, cooldownUntil 1030
     * and globalLockoutUntil 1010 give 30 remaining ticks, so the discard is blocked; at tick 1010
     * only 20 remain and it is allowed. Null arguments allow it.
     */
    private static boolean canDiscardCopiedMove(ServerPlayer player, YutaAdditionsState state, YutaAdditionsState.Entry entry) {
        if (!YutaAdditionsConfig.get().blockDiscardOnCooldown || player == null || state == null || entry == null)
            return true;
        long now = player.m_9236_().m_46467_();
        long remainingTicks = Math.max(entry.cooldownUntil - now, state.globalLockoutUntil - now);
        return remainingTicks <= 20L;
    }

    /**
     * Hook run when the base mod registers damage values. The entry comes from this thread's
     * relay, or else from a pending cast whose ability still equals AbilityToCast. The hook then
     * multiplies the four damage fields by the entry's damageMultiplier. A multiplier of exactly
     * 1.0 writes nothing. Example: DamageValue 10 with multiplier 1.5 becomes 15.
     */
    public static void onDamageValuesRegistered(Entity entity) {
        if (!(entity instanceof ServerPlayer player) || player.m_9236_().m_5776_())
            return;
        YutaAdditionsState.Entry entry = activeRelayEntry(player);
        if (entry == null) {
            YutaAdditionsState state = YutaAdditionsState.load(player);
            CursedfateModVariables.PlayerVariables vars = CursedFateBridge.vars(player);
            if (!state.hasPendingCast() || vars == null || (int) Math.rint(vars.AbilityToCast) != state.pendingAbilityId)
                return;
            entry = state.pendingEntry();
        }
        if (entry == null || entry.damageMultiplier == 1.0D)
            return;
        CursedfateModVariables.PlayerVariables vars = CursedFateBridge.vars(player);
        if (vars == null)
            return;
        vars.InnateDamageBoost *= entry.damageMultiplier;
        vars.MeleeDamageBoost *= entry.damageMultiplier;
        vars.WeaponDamageBoost *= entry.damageMultiplier;
        vars.DamageValue *= entry.damageMultiplier;
        CursedFateBridge.syncVars(player, vars);
    }

    /**
     * Hook after the base copy step. It reads the CopyId the base mod just set and the Rika
     * target, and tries to store that exact move. Several cases fall back to
     * restoreBaseCopyIdIfAllowed with the previous id: no id, no target technique, an active proc
     * lockout, no catalog move, or a refused add. A successful add starts the proc lockout.
     */
    public static void captureBaseCopy(Entity entity, int previousCopyId) {
        if (!(entity instanceof ServerPlayer player) || !YutaAdditionsConfig.get().enabled || !CursedFateBridge.isCursedPartners(player))
            return;
        CursedfateModVariables.PlayerVariables vars = CursedFateBridge.vars(player);
        if (vars == null)
            return;
        // rint rounds the stored double to the nearest whole id, so 3.9999 reads as 4.
        int copied = (int) Math.rint(vars.CopyId);
        Entity target = CursedFateBridge.getEntity(player.m_9236_(), vars.RikaTargetUUID);
        if (copied <= 0) {
            restoreBaseCopyIdIfAllowed(player, YutaAdditionsState.load(player), previousCopyId);
            return;
        }
        String sourceTechnique = target == null ? "" : YutaAdditionsCatalog.targetTechnique(target);
        if (sourceTechnique.isBlank() || rikaCopyProcLocked(player)) {
            restoreBaseCopyIdIfAllowed(player, YutaAdditionsState.load(player), previousCopyId);
            return;
        }
        Optional<YutaAdditionsCatalog.MoveSpec> copiedMove = YutaAdditionsCatalog.moveFor(sourceTechnique, copied);
        if (copiedMove.isEmpty()) {
            restoreBaseCopyIdIfAllowed(player, YutaAdditionsState.load(player), previousCopyId);
            return;
        }
        YutaAdditionsCatalog.MoveSpec move = copiedMove.get();
        YutaAdditionsState state = YutaAdditionsState.load(player);
        // updateCopyId is false here, leaving the CopyId the base mod already wrote in place.
        if (addCopiedMove(player, state, move, sourceTechnique, sourceChantFlow(target, move, sourceTechnique), false, false, false))
            markRikaCopyProc(player);
        else
            restoreBaseCopyIdIfAllowed(player, state, previousCopyId);
    }

    /**
     * Replacement for the base copy procedure. It returns false only when this class does not take
     * over (client side, disabled, or not Cursed Partners), so the base procedure runs. Every
     * other path returns true, having copied a random move of the target's technique or restored
     * the previous CopyId. Missing player variables also return true, so nothing runs for that
     * proc.
     */
    public static boolean handleBaseCopyProcedure(LevelAccessor world, Entity entity, int previousCopyId) {
        if (!(entity instanceof ServerPlayer player) || world == null || world.m_5776_() || !YutaAdditionsConfig.get().enabled || !CursedFateBridge.isCursedPartners(player))
            return false;
        CursedfateModVariables.PlayerVariables vars = CursedFateBridge.vars(player);
        if (vars == null)
            return true;
        YutaAdditionsState state = YutaAdditionsState.load(player);
        if (rikaCopyProcLocked(player)) {
            restoreBaseCopyIdIfAllowed(player, state, previousCopyId);
            return true;
        }
        Entity target = CursedFateBridge.getEntity(player.m_9236_(), vars.RikaTargetUUID);
        if (target == null) {
            restoreBaseCopyIdIfAllowed(player, state, previousCopyId);
            return true;
        }
        // Only every other proc (at random) copies a move.
        if (player.m_217043_().m_188503_(2) != 0) {
            restoreBaseCopyIdIfAllowed(player, state, previousCopyId);
            return true;
        }
        String sourceTechnique = YutaAdditionsCatalog.targetTechnique(target);
        if (sourceTechnique.isBlank()) {
            restoreBaseCopyIdIfAllowed(player, state, previousCopyId);
            return true;
        }
        // Moves are drawn at random without replacement. A move that addCopiedMove refuses is
        // dropped and another is tried, so the loop makes at most as many tries as the technique
        // has moves.
        List<YutaAdditionsCatalog.MoveSpec> candidates = new ArrayList<>(YutaAdditionsCatalog.movesForTechnique(sourceTechnique));
        while (!candidates.isEmpty()) {
            YutaAdditionsCatalog.MoveSpec move = candidates.remove(player.m_217043_().m_188503_(candidates.size()));
            if (!addCopiedMove(player, state, move, sourceTechnique, sourceChantFlow(target, move, sourceTechnique), false, true, false))
                continue;
            markRikaCopyProc(player);
            // Shown on the action bar (second argument true) with the copied move's label.
            player.m_5661_(Component.m_237113_("Copied " + move.label()), true);
            return true;
        }
        restoreBaseCopyIdIfAllowed(player, state, previousCopyId);
        return true;
    }

    /**
     * The previous CopyId is kept only if the state still has a usable stored entry for it;
     * otherwise CopyId becomes 0, which also covers a null state.
     */
    private static void restoreBaseCopyIdIfAllowed(ServerPlayer player, YutaAdditionsState state, int copyId) {
        CursedFateBridge.setCopyId(player, state != null && state.hasUsableStoredEntry(copyId) ? copyId : 0);
    }

    /**
     * Clears the base CopyId when it names no usable stored entry, and reports whether variables
     * were changed and synced. Ids of 0 or below are left as they are.
     */
    private static boolean clearUnusableBaseCopyId(ServerPlayer player, YutaAdditionsState state) {
        CursedfateModVariables.PlayerVariables vars = CursedFateBridge.vars(player);
        if (vars == null)
            return false;
        int copyId = (int) Math.rint(vars.CopyId);
        if (copyId <= 0 || state != null && state.hasUsableStoredEntry(copyId))
            return false;
        vars.CopyId = 0.0D;
        CursedFateBridge.syncVars(player, vars);
        return true;
    }

    /**
     * A missing key reads as 0 from CompoundTag, so a player who never procced is not locked out.
     */
    private static boolean rikaCopyProcLocked(ServerPlayer player) {
        return player != null
                && player.getPersistentData().m_128454_(RIKA_COPY_PROC_LOCKOUT_UNTIL_KEY)
                        > player.m_9236_().m_46467_();
    }

    private static void markRikaCopyProc(ServerPlayer player) {
        if (player == null)
            return;
        // Negative configured cooldowns are clamped to 0, which makes the lockout expire at once.
        long cooldownTicks = Math.max(0L, YutaAdditionsConfig.get().rikaCopyProcCooldownTicks);
        player.getPersistentData().m_128356_(RIKA_COPY_PROC_LOCKOUT_UNTIL_KEY, player.m_9236_().m_46467_() + cooldownTicks);
    }

    /**
     * Command-style add that uses the catalog's default chant flow instead of the target's, and
     * flags the entry as debug-added. Stale domain and ring copies are cleaned and saved first so
     * the add works on current state.
     */
    public static boolean debugAddCopiedMove(ServerPlayer player, YutaAdditionsCatalog.MoveSpec move, String sourceTechnique) {
        if (player == null || move == null || !YutaAdditionsConfig.get().enabled || !CursedFateBridge.isCursedPartners(player))
            return false;
        YutaAdditionsState state = YutaAdditionsState.load(player);
        boolean changed = state.clearInvalidDomain(player);
        changed |= state.normalizeRingCopies(player);
        if (changed)
            state.save(player);
        return addCopiedMove(player, state, move, sourceTechnique, YutaAdditionsCatalog.defaultChantFlow(sourceTechnique, move.abilityId()), false, true, true);
    }

    /**
     * Hook run when the base mod sets an ability cooldown; true tells the caller the cooldown was
     * taken over. Without a relay for this player on this thread, the call goes to
     * applyPendingCooldown for casts that report later. With a relay, a no-cooldown world only
     * marks the cast as succeeded. Otherwise the adjusted cooldown is recorded on the pending cast
     * instead of the base slot.
     */
    public static boolean onCooldownSet(LevelAccessor world, Entity entity, double cooldownSeconds) {
        RelayContext context = RELAY.get();
        // Entities are compared by UUID, so a cooldown set on another entity during the cast is
        // not charged to this copy.
        if (context == null || entity == null || !entity.m_20148_().equals(context.player.m_20148_()))
            return applyPendingCooldown(world, entity, cooldownSeconds);
        if (CursedFateBridge.isNoCooldown(world)) {
            if (context.state.markPendingCastSucceeded()) {
                context.state.save(context.player);
                sync(context.player);
            }
            return true;
        }
        if (recordCopiedCooldown(context.state, context.entry, context.domain, cooldownSeconds)) {
            context.state.save(context.player);
            sync(context.player);
        }
        return true;
    }

    /**
     * Handles release of the slot holding a pending copied cast; returns false for any other
     * release. It clears hold flags and, if the pending ability is still the active one, ends it.
     * While a domain selector is open the cast keeps running and only the hotbar is redrawn.
     * Otherwise one release tick runs so charged moves fire, cursed energy spent there is
     * rescaled, and a deferred-setup cast is finished at once.
     */
    public static boolean handleAbilityRelease(Entity entity, int hotbarSlot) {
        if (!(entity instanceof ServerPlayer player) || player.m_9236_().m_5776_())
            return false;
        YutaAdditionsState state = YutaAdditionsState.load(player);
        if (!state.hasPendingCast() || state.pendingHotbarSlot != hotbarSlot)
            return false;
        CursedfateModVariables.PlayerVariables vars = CursedFateBridge.vars(player);
        boolean endedAbility = false;
        boolean domainSelectorActive = isPendingDomainSelectorActive(state, vars);
        if (vars != null) {
            if ((int) Math.rint(vars.CopyNumHeld) == hotbarSlot)
                vars.CopyNumHeld = 0.0D;
            // Zeroing AbilityToCast is what ends the held base cast; endedAbility records it so
            // the release tick below runs.
            if (!domainSelectorActive && (int) Math.rint(vars.AbilityToCast) == state.pendingAbilityId) {
                vars.AbilityToCast = 0.0D;
                endedAbility = true;
            }
            CursedFateBridge.clearHeldAbilityFlag(vars, hotbarSlot);
            CursedFateBridge.syncVars(player, vars);
        }
        if (domainSelectorActive) {
            state.save(player);
            if (state.active)
                applyBaseHotbar(player, state, false);
            sync(player);
            return true;
        }
        // Records the release tick, which opens the RELEASE_FINISH_GRACE_TICKS window used by
        // applyPendingCeMultiplier and clearFinishedPendingCast.
        state.markPendingReleased(player.m_9236_().m_46467_());
        YutaAdditionsState.Entry entry = state.pendingEntry();
        boolean addonPending = entry != null && YutaAdditionsAddonAbilityDispatcher.hasCastInvoker(entry.sourceTechnique, entry.abilityId);
        if (endedAbility || addonPending) {
            runReleaseTick(player, state);
            // Reloaded because the release tick may have changed cursed energy through its own
            // reference.
            vars = CursedFateBridge.vars(player);
            applyPendingCeMultiplier(player, state, vars);
        }
        // pendingDeferredSetup is true only when castEntry saw Boogie Swap become armed, so this
        // release applies its cooldown and charge straight away.
        if (state.pendingDeferredSetup)
            finishPendingCast(player, state);
        state.save(player);
        if (state.active)
            applyBaseHotbar(player, state, false);
        sync(player);
        return true;
    }

    /**
     * Runs the release inside a relay context so the cooldown and damage hooks charge their work
     * to the pending entry. The finally block puts the earlier context back, or removes the
     * ThreadLocal value when there was none, so nested casts on one thread keep their own context.
     */
    private static void runReleaseTick(ServerPlayer player, YutaAdditionsState state) {
        if (player == null || state == null)
            return;
        YutaAdditionsState.Entry entry = state.pendingEntry();
        if (entry == null)
            return;
        RelayContext previous = RELAY.get();
        RELAY.set(new RelayContext(player, state, entry, state.pendingDomain));
        try {
            if (!runAddonRelease(player, entry))
                AbilityTicksProcedure.execute(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
        } finally {
            if (previous == null)
                RELAY.remove();
            else
                RELAY.set(previous);
        }
    }

    /**
     * Per-tick upkeep. It ends expired technique overrides and tears down copy state once the
     * player no longer qualifies. It hands interrupted sessions to deactivateCopyHotbar, rescales
     * a pending cast's cursed energy, and drops invalid domain entries and dead summons straight
     * away. While a cast is pending, the hotbar is redrawn every tick to catch its end. A full
     * revalidation runs on every tenth tick.
     */
    public static void serverTick(ServerPlayer player) {
        if (player == null || player.m_9236_().m_5776_())
            return;
        YutaAdditionsState state = YutaAdditionsState.load(player);
        CursedfateModVariables.PlayerVariables vars = CursedFateBridge.vars(player);
        boolean changed = restoreTechniqueOverrideIfDone(player, state, vars);
        boolean cursedPartners = isCursedPartnersOrTechniqueOverride(player, state, vars);
        if (!YutaAdditionsConfig.get().enabled || !cursedPartners) {
            if (state.active || state.hasBaseHotbarSnapshot() || state.hasPendingCast()) {
                // A player still on Cursed Partners, with the mod disabled, gets the base hotbar
                // restored. One who changed technique has the copy state discarded without the
                // snapshot being written back.
                if (CursedFateBridge.isCursedPartners(player))
                    deactivateCopyHotbar(player, state, false);
                else
                    discardCopyStateAfterTechniqueChange(player, state);
            }
            return;
        }
        if (!state.active && (state.hasBaseHotbarSnapshot() || state.hasPendingCast())) {
            deactivateCopyHotbar(player, state, false);
            return;
        }
        changed |= applyPendingCeMultiplier(player, state, vars);
        changed |= state.clearExpiredRecentCooldownRelay(player.m_9236_().m_46467_());
        if (state.clearInvalidDomain(player)) {
            changed = true;
            if (state.active)
                applyBaseHotbar(player, state, true);
            state.save(player);
            sync(player);
        }
        if (state.clearDeadCopiedSummons(player)) {
            changed = true;
            if (state.active)
                applyBaseHotbar(player, state, true);
            state.save(player);
            sync(player);
        }
        if (state.active && state.hasPendingCast()) {
            changed |= clearFinishedPendingCast(player, state, vars);
            // Runs even when nothing changed so the shown cooldowns keep ticking down; the changed
            // flag only decides whether names refresh and whether cooldowns may rise.
            applyBaseHotbar(player, state, changed);
            if (changed) {
                state.save(player);
                sync(player);
            }
            if ((player.f_19797_ % 10) != 0)
                return;
        }
        // Full revalidation only runs every 10 ticks.
        if ((player.f_19797_ % 10) != 0) {
            if (changed)
                state.save(player);
            return;
        }
        // A base hotbar that no longer matches the captured snapshot was edited outside this
        // class, so the copy hotbar is closed to put the base slots back.
        if (state.active && !state.baseHotbarSnapshotMatches(vars)) {
            deactivateCopyHotbar(player, state, true);
            return;
        }
        changed |= clearFinishedPendingCast(player, state, vars);
        changed |= restoreTechniqueOverrideIfDone(player, state, vars);
        // Comparing hotbar entry counts before and after catches changes that are not reported,
        // such as those from refreshDomainCopies, which returns nothing.
        int before = state.entriesForHotbar(player).size();
        changed |= state.clearInvalidDomain(player);
        changed |= state.normalizeRingCopies(player);
        changed |= state.clearUncopyableEntries(player);
        changed |= clearUnusableBaseCopyId(player, state);
        if (CursedFateBridge.yutaDomainActive(player))
            refreshDomainCopies(player, state);
        int after = state.entriesForHotbar(player).size();
        if (before != after)
            changed = true;
        if (state.active)
            applyBaseHotbar(player, state, changed);
        if (changed) {
            state.save(player);
            sync(player);
        }
    }

    /**
     * Always reloads state from the player rather than taking it as an argument, so callers must
     * save first or the client receives stale data. Ring copies are normalized and saved before
     * the tag is built.
     */
    public static void sync(ServerPlayer player) {
        if (player == null)
            return;
        YutaAdditionsState state = YutaAdditionsState.load(player);
        if (state.normalizeRingCopies(player))
            state.save(player);
        NetworkHandler.sendToPlayer(player, new SyncCopyStateS2CPacket(state.toClientTag(player)));
    }

    /**
     * Ends a copy session from outside, choosing between restoring and discarding the same way
     * serverTick does; does nothing when no session data exists.
     */
    public static void deactivateIfActive(ServerPlayer player) {
        if (player == null)
            return;
        YutaAdditionsState state = YutaAdditionsState.load(player);
        if (!state.active && !state.hasBaseHotbarSnapshot() && !state.hasPendingCast())
            return;
        if (CursedFateBridge.isCursedPartners(player))
            deactivateCopyHotbar(player, state, false);
        else
            discardCopyStateAfterTechniqueChange(player, state);
    }

    /**
     * Ends copy runtime state without writing the base hotbar snapshot back. It clears ability
     * state, undoes any technique override and drops the snapshot. It also runs when only an
     * override remains (techniqueOverrideUntil above 0).
     */
    public static void clearRuntimeWithoutRestoringHotbar(ServerPlayer player) {
        if (player == null || player.m_9236_().m_5776_())
            return;
        YutaAdditionsState state = YutaAdditionsState.load(player);
        if (!state.active && !state.hasBaseHotbarSnapshot() && !state.hasPendingCast() && state.techniqueOverrideUntil <= 0L)
            return;
        CursedfateModVariables.PlayerVariables vars = CursedFateBridge.vars(player);
        if (vars != null) {
            CursedFateBridge.clearAbilityState(vars);
            restoreTechniqueOverrideNow(player, state, vars);
            CursedFateBridge.syncVars(player, vars);
        }
        state.active = false;
        state.clearDomainEntries(player);
        state.clearPendingCast();
        state.clearRecentCooldownRelay();
        state.clearTechniqueOverride();
        state.clearBaseHotbarSnapshot();
        state.save(player);
        sync(player);
    }

    /**
     * Preset switch hook; returns false when no copy session exists so the base switch proceeds.
     * While any ability is held, the switch is refused, but variables and state are resent so the
     * client redraws. Otherwise the session is closed first and PresetSwich is flipped here, so
     * the switch acts on the restored base hotbar.
     */
    public static boolean handlePresetSwitch(ServerPlayer player) {
        if (player == null)
            return false;
        YutaAdditionsState state = YutaAdditionsState.load(player);
        if (!state.active && !state.hasBaseHotbarSnapshot() && !state.hasPendingCast())
            return false;
        CursedfateModVariables.PlayerVariables vars = CursedFateBridge.vars(player);
        if (vars != null && CursedFateBridge.anyAbilityHeld(vars)) {
            CursedFateBridge.syncVars(player, vars);
            sync(player);
            return true;
        }
        if (isCursedPartnersOrTechniqueOverride(player, state, vars))
            deactivateCopyHotbar(player, state, false);
        else
            discardCopyStateAfterTechniqueChange(player, state);
        // Reloaded because deactivation has already synced the variables.
        vars = CursedFateBridge.vars(player);
        if (vars != null) {
            vars.PresetSwich = !vars.PresetSwich;
            CursedFateBridge.syncVars(player, vars);
        }
        return true;
    }

    /**
     * Revalidates entries after the catalog changes. Entries that can no longer be copied, dead
     * summons and a CopyId naming nothing usable are removed, and the client is always synced even
     * when nothing changed.
     */
    public static void refreshAfterCatalogChange(ServerPlayer player) {
        if (player == null)
            return;
        YutaAdditionsState state = YutaAdditionsState.load(player);
        boolean changed = state.normalizeRingCopies(player);
        changed |= state.clearDeadCopiedSummons(player);
        changed |= state.clearUncopyableEntries(player);
        changed |= clearUnusableBaseCopyId(player, state);
        if (state.active)
            applyBaseHotbar(player, state, changed);
        if (changed)
            state.save(player);
        sync(player);
    }

    /**
     * Cooldown reset hook. Copied cooldowns are cleared together with the late relay, so a
     * cooldown reported afterwards cannot bring one back.
     */
    public static void resetCopiedCooldowns(Entity entity) {
        if (!(entity instanceof ServerPlayer player) || player.m_9236_().m_5776_())
            return;
        YutaAdditionsState state = YutaAdditionsState.load(player);
        if (!state.resetCooldowns())
            return;
        state.clearRecentCooldownRelay();
        state.save(player);
        if (state.active)
            applyBaseHotbar(player, state, true);
        sync(player);
    }

    /**
     * Opening snapshots the base hotbar before any slot is overwritten. The four-argument
     * applyBaseHotbar is told not to clear hold state, so the press that opened the hotbar keeps
     * its held flags.
     */
    private static void activateCopyHotbar(ServerPlayer player, YutaAdditionsState state, int hotbarSlot) {
        CursedfateModVariables.PlayerVariables vars = CursedFateBridge.vars(player);
        if (vars == null)
            return;
        state.captureBaseHotbar(player, vars);
        state.normalizeRingCopies(player);
        state.active = true;
        state.copySlot = hotbarSlot;
        refreshDomainCopies(player, state);
        applyBaseHotbar(player, state, true, false);
        state.save(player);
        sync(player);
        playCopyHotbarSound(player, true);
    }

    /**
     * Order matters when closing. The pending cast and its ability state are cleared before the
     * snapshot is written back, so the restored slots are not overwritten afterwards. Hold flags
     * are cleared after a pending cast, and the technique override ends only once the session
     * flags are reset. Variables are synced only if the technique was actually switched back.
     */
    private static void deactivateCopyHotbar(ServerPlayer player, YutaAdditionsState state, boolean announce) {
        boolean hadPendingCast = state.hasPendingCast();
        if (hadPendingCast)
            clearCopiedCastState(player, state);
        restoreBaseHotbar(player, state);
        if (hadPendingCast) {
            CursedfateModVariables.PlayerVariables vars = CursedFateBridge.vars(player);
            if (vars != null) {
                clearIdleCopyHoldState(vars);
                CursedFateBridge.syncVars(player, vars);
            }
        }
        state.active = false;
        state.clearDomainEntries(player);
        state.clearPendingCast();
        state.clearRecentCooldownRelay();
        if (restoreTechniqueOverrideNow(player, state, CursedFateBridge.vars(player)))
            CursedFateBridge.syncVars(player, CursedFateBridge.vars(player));
        state.save(player);
        sync(player);
        refreshBaseAddonNames(player);
        if (announce)
            playCopyHotbarSound(player, false);
    }

    /**
     * Teardown for a player whose technique changed. Copied visuals are blanked in the base slots
     * instead of restoring the snapshot, and the snapshot is thrown away.
     */
    private static void discardCopyStateAfterTechniqueChange(ServerPlayer player, YutaAdditionsState state) {
        if (player == null || state == null)
            return;
        CursedfateModVariables.PlayerVariables vars = CursedFateBridge.vars(player);
        if (vars != null) {
            clearCopiedVisualSlots(player, state, vars);
            CursedFateBridge.clearAbilityState(vars);
            restoreTechniqueOverrideNow(player, state, vars);
            CursedFateBridge.syncVars(player, vars);
        }
        state.active = false;
        state.clearDomainEntries(player);
        state.clearPendingCast();
        state.clearRecentCooldownRelay();
        state.clearTechniqueOverride();
        state.clearBaseHotbarSnapshot();
        state.save(player);
        sync(player);
        refreshBaseAddonNames(player);
    }

    /**
     * Blanks each visible slot that showed copy content: all seven while active, otherwise only
     * the copy slot and slots with an entry. The base slot comes from the snapshot mapping and
     * falls back to the visible mapping. A slot with neither mapping is skipped.
     */
    private static void clearCopiedVisualSlots(ServerPlayer player, YutaAdditionsState state, CursedfateModVariables.PlayerVariables vars) {
        if (vars == null || state == null)
            return;
        for (int hotbarSlot = 1; hotbarSlot <= 7; hotbarSlot++) {
            boolean copiedSlot = state.active || hotbarSlot == state.copySlot || state.entryForHotbarSlot(player, hotbarSlot) != null;
            if (!copiedSlot)
                continue;
            int baseSlot = state.snapshotBaseSlot(hotbarSlot);
            if (baseSlot <= 0)
                baseSlot = CursedFateBridge.visibleAbilitySlot(vars, hotbarSlot);
            if (baseSlot <= 0)
                continue;
            CursedFateBridge.setAbilityNum(vars, baseSlot, 0);
            CursedFateBridge.setAbilityChantFlow(vars, baseSlot, 0);
            CursedFateBridge.setAbilityToggled(vars, baseSlot, false);
            setVisibleCooldown(vars, baseSlot, 0.0D, true);
        }
    }

    /**
     * Server-played chime for players without the mod on their client; pitch 1.35 when opening and
     * 1.05 when closing.
     */
    private static void playCopyHotbarSound(ServerPlayer player, boolean active) {
        if (player == null || !YutaAdditionsConfig.get().copyHotbarChime)
            return;
        // Clients with the mod installed play the chime locally.
        if (NetworkHandler.isRemotePresent(player))
            return;
        player.m_6330_(SoundEvents.f_144243_, SoundSource.PLAYERS, 0.28F, active ? 1.35F : 1.05F);
    }

    /**
     * Default form that also clears idle hold state.
     */
    private static void applyBaseHotbar(ServerPlayer player, YutaAdditionsState state, boolean updateNames) {
        applyBaseHotbar(player, state, updateNames, true);
    }

    /**
     * Writes the copy hotbar into the base player variables, mapping each of the seven visible
     * slots to its base slot. The copy slot shows its snapshot ability, so it still looks like the
     * copy ability. Slots without an entry are blanked, and slots with an entry get its id, chant
     * flow and cooldown. Idle hold flags are cleared only when no cast is pending, so a running
     * cast keeps its hold.
     */
    private static void applyBaseHotbar(ServerPlayer player, YutaAdditionsState state, boolean updateNames, boolean clearIdleHoldState) {
        CursedfateModVariables.PlayerVariables vars = CursedFateBridge.vars(player);
        if (vars == null)
            return;
        state.captureBaseHotbar(player, vars);
        if (clearIdleHoldState && !state.hasPendingCast())
            clearIdleCopyHoldState(vars);
        // The shown cooldown may rise only on a full refresh or during a cast. On other calls it
        // may only fall, so routine ticks never push a display up.
        boolean allowCooldownIncrease = updateNames || state.hasPendingCast();
        long now = player.m_9236_().m_46467_();
        for (int hotbarSlot = 1; hotbarSlot <= 7; hotbarSlot++) {
            int baseSlot = state.snapshotBaseSlot(hotbarSlot);
            if (baseSlot <= 0)
                baseSlot = CursedFateBridge.visibleAbilitySlot(vars, hotbarSlot);
            if (hotbarSlot == state.copySlot) {
                CursedFateBridge.setAbilityNum(vars, baseSlot, state.snapshotAbilityId(hotbarSlot));
                CursedFateBridge.setAbilityChantFlow(vars, baseSlot, state.snapshotChantFlow(hotbarSlot));
                CursedFateBridge.setAbilityToggled(vars, baseSlot, state.snapshotToggled(hotbarSlot));
                setVisibleCooldown(vars, baseSlot, 0.0D, true);
                continue;
            }
            YutaAdditionsState.Entry entry = state.entryForHotbarSlot(player, hotbarSlot);
            if (entry == null) {
                CursedFateBridge.setAbilityNum(vars, baseSlot, 0);
                CursedFateBridge.setAbilityChantFlow(vars, baseSlot, 0);
                CursedFateBridge.setAbilityToggled(vars, baseSlot, false);
                setVisibleCooldown(vars, baseSlot, 0.0D, true);
                continue;
            }
            CursedFateBridge.setAbilityNum(vars, baseSlot, entry.abilityId);
            CursedFateBridge.setAbilityChantFlow(vars, baseSlot, entry.visualChantFlow());
            CursedFateBridge.setAbilityToggled(vars, baseSlot, false);
            // The shown value is the longer of the entry cooldown and the global lockout, in whole
            // seconds rounded up. Example: 41 ticks left gives 2.05, shown as 3; a negative
            // remainder shows 0.
            long globalCooldownTicks = state.globalLockoutUntil - now;
            long cooldownTicks = Math.max(entry.cooldownUntil - now, globalCooldownTicks);
            setVisibleCooldown(vars, baseSlot, Math.ceil(Math.max(0.0D, cooldownTicks) / 20.0D), allowCooldownIncrease);
        }
        // Addon menu names are rewritten when asked, or whenever they have drifted from what the
        // current entries expect.
        boolean refreshAddonNames = updateNames || addonMenuNeedsRefresh(player, state, vars);
        CursedFateBridge.syncVars(player, vars);
        if (refreshAddonNames)
            applyBaseAddonNames(player, state);
    }

    /**
     * Writes the value when it is zero, when increases are allowed, or when it is below the
     * current display. A higher value without permission is dropped.
     */
    private static void setVisibleCooldown(CursedfateModVariables.PlayerVariables vars, int baseSlot, double seconds, boolean allowIncrease) {
        double next = Math.max(0.0D, seconds);
        if (next <= 0.0D || allowIncrease || next < CursedFateBridge.abilityCooldown(vars, baseSlot))
            CursedFateBridge.setAbilityCooldown(vars, baseSlot, next);
    }

    /**
     * Clears every hold marker so no base slot stays flagged as held while no copied cast runs.
     */
    private static void clearIdleCopyHoldState(CursedfateModVariables.PlayerVariables vars) {
        vars.AbilityNumHeld = 0.0D;
        vars.CopyNumHeld = 0.0D;
        CursedFateBridge.clearHeldAbilityFlags(vars);
    }

    /**
     * Writes the snapshot back into the base slots and then clears it. Base slots without a
     * snapshot are left untouched. Reserved ability ids get cooldown 0, and the others get their
     * remaining snapshot cooldown. With no variables or no snapshot, the snapshot is still
     * cleared, so nothing stale can be applied later.
     */
    static void restoreBaseHotbar(ServerPlayer player, YutaAdditionsState state) {
        CursedfateModVariables.PlayerVariables vars = CursedFateBridge.vars(player);
        if (vars == null || !state.hasBaseHotbarSnapshot()) {
            state.clearBaseHotbarSnapshot();
            return;
        }
        state.restoreVisualState(vars);
        state.restoreAbilityMenuSnapshot(vars);
        for (int baseSlot = 1; baseSlot <= YutaAdditionsState.lastBaseHotbarSlot(); baseSlot++) {
            if (!state.hasSnapshotForBaseSlot(baseSlot))
                continue;
            int abilityId = state.snapshotAbilityIdForBaseSlot(baseSlot);
            CursedFateBridge.setAbilityNum(vars, baseSlot, abilityId);
            CursedFateBridge.setAbilityChantFlow(vars, baseSlot, state.snapshotChantFlowForBaseSlot(baseSlot));
            CursedFateBridge.setAbilityToggled(vars, baseSlot, state.snapshotToggledForBaseSlot(baseSlot));
            double cooldown = YutaAdditionsCatalog.isReservedAbilityId(abilityId)
                    ? 0.0D
                    : state.snapshotRemainingCooldownForBaseSlot(player, baseSlot);
            CursedFateBridge.setAbilityCooldown(vars, baseSlot, cooldown);
        }
        state.clearBaseHotbarSnapshot();
        CursedFateBridge.syncVars(player, vars);
    }

    /**
     * Resets the six addon menu slots to consecutive custom ids, with flow 0 and description "-".
     * Each entry that has an addon cast invoker then overwrites its own slot. Slot n holds
     * FIRST_CUSTOM_ABILITY_ID + n - 1, so slot 1 holds the first custom id.
     */
    private static void applyBaseAddonNames(ServerPlayer player, YutaAdditionsState state) {
        CursedfateModVariables.PlayerVariables vars = CursedFateBridge.vars(player);
        if (vars == null)
            return;
        for (int slot = 1; slot <= 6; slot++) {
            CursedFateBridge.setMenuAbilitySlotId(vars, slot, YutaAdditionsAddonAbilityDispatcher.FIRST_CUSTOM_ABILITY_ID + slot - 1);
            CursedFateBridge.setGuiAbilityFlowChant(vars, slot, 0.0D);
            CursedFateBridge.setAbilityMenuDescription(vars, slot, "-");
        }
        for (YutaAdditionsState.Entry entry : state.entriesForHotbar(player)) {
            int addonSlot = YutaAdditionsAddonAbilityDispatcher.customSlotForAbility(entry.abilityId);
            if (addonSlot <= 0 || !YutaAdditionsAddonAbilityDispatcher.hasCastInvoker(entry.sourceTechnique, entry.abilityId))
                continue;
            CursedFateBridge.setMenuAbilitySlotId(vars, addonSlot, entry.abilityId);
            CursedFateBridge.setGuiAbilityFlowChant(vars, addonSlot, entry.visualChantFlow());
            CursedFateBridge.setAbilityMenuDescription(vars, addonSlot, commandText(entry.label));
        }
        CursedFateBridge.syncVars(player, vars);
    }

    /**
     * Builds the same expected menu as applyBaseAddonNames in arrays of size 7, using indexes 1..6
     * and leaving 0 unused. It returns true at the first slot whose id, flow or cleaned
     * description differs. Only an active session is checked.
     */
    private static boolean addonMenuNeedsRefresh(ServerPlayer player, YutaAdditionsState state, CursedfateModVariables.PlayerVariables vars) {
        if (player == null || state == null || vars == null || !state.active)
            return false;
        int[] expectedIds = new int[7];
        int[] expectedFlow = new int[7];
        String[] expectedDescriptions = new String[7];
        for (int slot = 1; slot <= 6; slot++) {
            expectedIds[slot] = YutaAdditionsAddonAbilityDispatcher.FIRST_CUSTOM_ABILITY_ID + slot - 1;
            expectedFlow[slot] = 0;
            expectedDescriptions[slot] = "-";
        }
        for (YutaAdditionsState.Entry entry : state.entriesForHotbar(player)) {
            int addonSlot = YutaAdditionsAddonAbilityDispatcher.customSlotForAbility(entry.abilityId);
            if (addonSlot <= 0 || !YutaAdditionsAddonAbilityDispatcher.hasCastInvoker(entry.sourceTechnique, entry.abilityId))
                continue;
            expectedIds[addonSlot] = entry.abilityId;
            expectedFlow[addonSlot] = entry.visualChantFlow();
            expectedDescriptions[addonSlot] = commandText(entry.label);
        }
        for (int slot = 1; slot <= 6; slot++) {
            if ((int) Math.rint(CursedFateBridge.menuAbilitySlotId(vars, slot)) != expectedIds[slot])
                return true;
            if ((int) Math.rint(CursedFateBridge.guiAbilityFlowChant(vars, slot)) != expectedFlow[slot])
                return true;
            if (!CursedFateBridge.clean(CursedFateBridge.abilityMenuDescription(vars, slot)).equals(expectedDescriptions[slot]))
                return true;
        }
        return false;
    }

    /**
     * Runs the base mod's menu command for the player so base technique names replace the addon
     * names once the session ends.
     */
    private static void refreshBaseAddonNames(ServerPlayer player) {
        CursedFateBridge.run(player, "/cursedfate Addon InnateMenuControl @s");
    }

    /**
     * Domain-sampling form. Domain copies never touch CopyId, other copies do, and the result is
     * ignored.
     */
    private static void addCopiedMove(ServerPlayer player, YutaAdditionsState state, Entity target, YutaAdditionsCatalog.MoveSpec move, boolean domainOnly) {
        String sourceTechnique = YutaAdditionsCatalog.targetTechnique(target);
        addCopiedMove(player, state, move, sourceTechnique, sourceChantFlow(target, move, sourceTechnique), domainOnly, !domainOnly, false);
    }

    private static boolean addCopiedMove(ServerPlayer player, YutaAdditionsState state, YutaAdditionsCatalog.MoveSpec move, String sourceTechnique, boolean domainOnly, boolean updateCopyId) {
        // Both of these forms use the catalog's default chant flow, and a null move asks for
        // ability 0 before the central add rejects it.
        return addCopiedMove(player, state, move, sourceTechnique, YutaAdditionsCatalog.defaultChantFlow(sourceTechnique, move == null ? 0 : move.abilityId()), domainOnly, updateCopyId, false);
    }

    private static boolean addCopiedMove(ServerPlayer player, YutaAdditionsState state, YutaAdditionsCatalog.MoveSpec move, String sourceTechnique, boolean domainOnly, boolean updateCopyId, boolean debugAdded) {
        return addCopiedMove(player, state, move, sourceTechnique, YutaAdditionsCatalog.defaultChantFlow(sourceTechnique, move == null ? 0 : move.abilityId()), domainOnly, updateCopyId, debugAdded);
    }

    /**
     * Central add. A blank source technique falls back to the move's own technique. If
     * addOrRefresh refuses, nothing is saved and false is returned. Otherwise the state is saved,
     * an active hotbar is redrawn with names, and the client is synced. CopyId is set to the move
     * only when requested and the copy is not domain-only.
     */
    private static boolean addCopiedMove(ServerPlayer player, YutaAdditionsState state, YutaAdditionsCatalog.MoveSpec move, String sourceTechnique, int chantFlow, boolean domainOnly, boolean updateCopyId, boolean debugAdded) {
        if (player == null || state == null || move == null)
            return false;
        String technique = CursedFateBridge.clean(sourceTechnique);
        if (technique.isBlank())
            technique = move.technique();
        if (!state.addOrRefresh(player, move, technique, domainOnly, chantFlow, debugAdded))
            return false;
        state.save(player);
        if (state.active)
            applyBaseHotbar(player, state, true);
        sync(player);
        if (updateCopyId && !domainOnly)
            CursedFateBridge.setCopyId(player, move.abilityId());
        return true;
    }

    /**
     * Prefers the chant flow found on the target for this ability; 0 or below falls back to the
     * catalog default.
     */
    private static int sourceChantFlow(Entity target, YutaAdditionsCatalog.MoveSpec move, String sourceTechnique) {
        if (move == null)
            return 0;
        int marker = CursedFateBridge.findAbilityChantFlow(target, move.abilityId());
        if (marker > 0)
            return marker;
        return YutaAdditionsCatalog.defaultChantFlow(sourceTechnique, move.abilityId());
    }

    /**
     * Runs an addon release with Menu and Technique switched to the entry's source technique. The
     * finally block puts the non-casting fields back even if the release throws. Returns false
     * when no addon invoker exists, so the caller runs the base tick procedure instead.
     */
    private static boolean runAddonRelease(ServerPlayer player, YutaAdditionsState.Entry entry) {
        if (player == null || entry == null
                || !YutaAdditionsAddonAbilityDispatcher.hasCastInvoker(entry.sourceTechnique, entry.abilityId))
            return false;
        CursedfateModVariables.PlayerVariables vars = CursedFateBridge.vars(player);
        if (vars == null)
            return false;
        BaseSnapshot snapshot = BaseSnapshot.capture(vars);
        try {
            vars.Menu = "Innate";
            vars.Technique = entry.sourceTechnique;
            CursedFateBridge.syncVars(player, vars);
            return YutaAdditionsAddonAbilityDispatcher.release(
                    player, entry.sourceTechnique, player.m_20185_(), player.m_20186_(), player.m_20189_());
        } finally {
            snapshot.restoreNonCastingState(vars);
            CursedFateBridge.syncVars(player, vars);
        }
    }

    /**
     * True for Cursed Partners, or while a technique override is active, which keeps the session
     * alive while Technique temporarily names another technique.
     */
    private static boolean isCursedPartnersOrTechniqueOverride(ServerPlayer player, YutaAdditionsState state, CursedfateModVariables.PlayerVariables vars) {
        return CursedFateBridge.isCursedPartners(player)
                || state != null && state.techniqueOverrideActive(player, vars);
    }

    /**
     * Reports a change when variables were restored, or when an override that existed has now
     * ended, so callers save the cleared override even if Technique was already back.
     */
    private static boolean restoreTechniqueOverrideIfDone(ServerPlayer player, YutaAdditionsState state, CursedfateModVariables.PlayerVariables vars) {
        if (player == null || state == null || vars == null)
            return false;
        boolean hadOverride = state.techniqueOverrideUntil > 0L;
        boolean varsChanged = state.restoreTechniqueOverrideIfDone(player, vars);
        if (varsChanged)
            CursedFateBridge.syncVars(player, vars);
        return varsChanged || hadOverride && state.techniqueOverrideUntil <= 0L;
    }

    /**
     * Ends the override at once. Technique is switched back only if it still equals the override,
     * ignoring case, so a technique changed in the meantime is kept. A blank original falls back
     * to "Cursed Partners". Past the guard, the override record is always cleared.
     */
    private static boolean restoreTechniqueOverrideNow(ServerPlayer player, YutaAdditionsState state, CursedfateModVariables.PlayerVariables vars) {
        if (player == null || state == null || vars == null || state.techniqueOverrideUntil <= 0L)
            return false;
        boolean changed = false;
        String override = CursedFateBridge.clean(state.techniqueOverrideTechnique);
        if (!override.isBlank() && CursedFateBridge.clean(vars.Technique).equalsIgnoreCase(override)) {
            String original = CursedFateBridge.clean(state.techniqueOverrideOriginal);
            vars.Technique = original.isBlank() ? "Cursed Partners" : original;
            changed = true;
        }
        state.clearTechniqueOverride();
        return changed;
    }

    /**
     * Cycling is allowed only on the pending cast's own slot and ability, and only while its
     * domain selector is open.
     */
    private static boolean canCyclePendingDomainVariant(ServerPlayer player, YutaAdditionsState state, YutaAdditionsState.Entry entry, int hotbarSlot) {
        if (player == null || state == null || entry == null || state.pendingHotbarSlot != hotbarSlot || state.pendingAbilityId != entry.abilityId)
            return false;
        return isPendingDomainSelectorActive(state, CursedFateBridge.vars(player));
    }

    /**
     * Re-runs the base ability procedure with the same casting fields castEntry sets, so the base
     * selector moves to the next variant. Afterwards the non-casting fields are restored and the
     * slot's held flag is cleared. The selector technique is then exposed again, which starts a
     * new override.
     */
    private static void cyclePendingDomainVariant(ServerPlayer player, YutaAdditionsState state, YutaAdditionsState.Entry entry, int hotbarSlot, double x, double y, double z) {
        CursedfateModVariables.PlayerVariables base = CursedFateBridge.vars(player);
        if (base == null || !isPendingDomainSelectorActive(state, base))
            return;
        BaseSnapshot snapshot = BaseSnapshot.capture(base);
        try {
            base.Menu = "Innate";
            base.Technique = selectorTechniqueFor(entry);
            base.CopyId = entry.abilityId;
            base.CopyNumHeld = hotbarSlot;
            base.AbilityToCast = entry.abilityId;
            base.AbilityNumHeld = hotbarSlot;
            markHeldAbility(base, hotbarSlot);
            CursedFateBridge.syncVars(player, base);
            AbilitysProcedure.execute(player.m_9236_(), x, y, z, player);
        } finally {
            snapshot.restoreNonCastingState(base);
            base.CopyNumHeld = 0.0D;
            CursedFateBridge.clearHeldAbilityFlag(base, hotbarSlot);
            exposeDomainSelectorTechnique(player, state, entry, snapshot, base);
            CursedFateBridge.syncVars(player, base);
        }
        state.save(player);
        if (state.active)
            applyBaseHotbar(player, state, false);
        sync(player);
    }

    /**
     * The base SelectDomainVarient flag counts only for a pending move that has domain variants.
     */
    private static boolean isPendingDomainSelectorActive(YutaAdditionsState state, CursedfateModVariables.PlayerVariables vars) {
        return state != null && state.hasPendingCast() && vars != null && vars.SelectDomainVarient && isDomainVariantMove(state.pendingEntry());
    }

    private static boolean isDomainVariantMove(YutaAdditionsState.Entry entry) {
        if (entry == null)
            return false;
        return switch (entry.abilityId) {
            case LIMITLESS_DOMAIN_ABILITY_ID, SHRINE_DOMAIN_ABILITY_ID, CALAMITOUS_SHRINE_DOMAIN_ABILITY_ID -> true;
            default -> false;
        };
    }

    /**
     * A LimitLess domain copied from an Unsealed LimitLess source keeps that name; any other
     * source maps to "LimitLess". Non-domain ids give a blank string.
     */
    private static String selectorTechniqueFor(YutaAdditionsState.Entry entry) {
        if (entry == null)
            return "";
        String technique = CursedFateBridge.clean(entry.sourceTechnique);
        return switch (entry.abilityId) {
            case LIMITLESS_DOMAIN_ABILITY_ID -> technique.equalsIgnoreCase("Unsealed LimitLess")
                    ? "Unsealed LimitLess"
                    : "LimitLess";
            case SHRINE_DOMAIN_ABILITY_ID -> "Shrine";
            case CALAMITOUS_SHRINE_DOMAIN_ABILITY_ID -> "Calamitous Shrine";
            default -> "";
        };
    }

    /**
     * Leaves Technique set to the selector technique after the procedure so the base selector
     * keeps seeing it. It starts an override for DOMAIN_SELECTOR_TECHNIQUE_OVERRIDE_TICKS that
     * stores the snapshot's technique for the later restore.
     */
    private static void exposeDomainSelectorTechnique(ServerPlayer player, YutaAdditionsState state, YutaAdditionsState.Entry entry, BaseSnapshot snapshot, CursedfateModVariables.PlayerVariables base) {
        if (player == null || state == null || base == null || !base.SelectDomainVarient || !isDomainVariantMove(entry))
            return;
        String selectorTechnique = selectorTechniqueFor(entry);
        if (selectorTechnique.isBlank())
            return;
        base.Technique = selectorTechnique;
        state.beginTechniqueOverride(player, selectorTechnique, snapshot == null ? "" : snapshot.technique(), DOMAIN_SELECTOR_TECHNIQUE_OVERRIDE_TICKS);
    }

    /**
     * Casts a copied move by making the base mod treat the slot as holding that ability. A cast is
     * refused when combat is blocked, another cast is pending, the global lockout runs, or the
     * entry is on cooldown. Summon toggles take their own path. Other moves record a pending cast
     * and set the casting fields. The addon or base procedure then runs inside a relay, and the
     * non-casting fields are restored.
     */
    private static void castEntry(ServerPlayer player, YutaAdditionsState state, YutaAdditionsState.Entry entry, int hotbarSlot, double x, double y, double z) {
        if (!CursedFateBridge.canUseCombatAbility(player))
            return;
        long now = player.m_9236_().m_46467_();
        if (state.hasPendingCast())
            return;
        if (state.globalLockoutUntil > now)
            return;
        if (entry.cooldownUntil > now)
            return;
        CursedfateModVariables.PlayerVariables base = CursedFateBridge.vars(player);
        if (base == null)
            return;
        boolean domain = CursedFateBridge.yutaDomainActive(player);
        if (YutaAdditionsShikigami.isSummonToggle(entry)) {
            castShikigamiEntry(player, state, entry, hotbarSlot, domain);
            return;
        }
        boolean addonDispatch = YutaAdditionsAddonAbilityDispatcher.hasCastInvoker(entry.sourceTechnique, entry.abilityId);
        String castTechnique = castTechniqueFor(entry);
        boolean keepTechniqueOverride = !castTechnique.isBlank();
        SummonUuidOverride garudaOverride = applyGarudaOrbitSummonOverride(player, entry, base);
        BaseSnapshot snapshot = BaseSnapshot.capture(base);
        // Boogie Swap defers its cooldown and charge only if it is unarmed when the cast starts.
        // After the procedure, deferral stays on only if the cast armed it, and the release then
        // finishes it.
        boolean deferChargeIfSetupCompletes = isDeferredSetupMove(entry) && !boogieSwapArmed(player);
        RelayContext previous = RELAY.get();
        RelayContext context = new RelayContext(player, state, entry, domain);
        RELAY.set(context);
        try {
            // Saved before the procedure runs so hooks that load state from the player during it,
            // such as applyPendingCooldown, find the pending cast.
            state.beginPendingCast(entry, hotbarSlot, domain, now, base.CursedEnegry);
            state.pendingDeferredSetup = deferChargeIfSetupCompletes;
            state.save(player);
            base.Menu = "Innate";
            // When a cast technique exists, Technique is switched for the procedure and an
            // override begins. The finally block then keeps that technique for the rest of the
            // hold instead of restoring it.
            if (keepTechniqueOverride) {
                base.Technique = castTechnique;
                state.beginTechniqueOverride(player, castTechnique, snapshot.technique(), STUCK_CAST_FINISH_TICKS);
            }
            base.CopyId = entry.abilityId;
            base.CopyNumHeld = hotbarSlot;
            base.AbilityToCast = entry.abilityId;
            base.AbilityNumHeld = hotbarSlot;
            markHeldAbility(base, hotbarSlot);
            base.syncPlayerVariables(player);
            // Addon moves try their own invoker first; when it is missing or returns false, the
            // base ability procedure runs.
            if (!addonDispatch
                    || !YutaAdditionsAddonAbilityDispatcher.execute(player, entry.sourceTechnique, entry.abilityId, x, y, z))
                AbilitysProcedure.execute(player.m_9236_(), x, y, z, player);
        } finally {
            // The earlier relay is put back before the fields are restored, so hooks fired later
            // are not charged to this entry.
            if (previous == null)
                RELAY.remove();
            else
                RELAY.set(previous);
            if (keepTechniqueOverride)
                snapshot.restoreNonCastingStateExceptTechnique(base);
            else
                snapshot.restoreNonCastingState(base);
            // Cleared so the copy slot does not stay marked as held once the procedure has
            // returned.
            base.CopyNumHeld = 0.0D;
            exposeDomainSelectorTechnique(player, state, entry, snapshot, base);
            base.syncPlayerVariables(player);
            restoreGarudaOverrideAfterOrbit(player, garudaOverride);
        }
        // Stays true only if Boogie Swap went from unarmed at the start to armed now;
        // handleAbilityRelease then completes the deferred charge.
        state.pendingDeferredSetup = deferChargeIfSetupCompletes && boogieSwapArmed(player);
        // Rescales any cursed energy the procedure spent against the baseline taken when the cast
        // began.
        applyPendingCeMultiplier(player, state, base);
        if (state.active)
            applyBaseHotbar(player, state, true);
        state.save(player);
        sync(player);
    }

    /**
     * A Vessel source with a shrine ability casts under "Shrine". Other entries cast under their
     * cleaned source technique, and a blank result means Technique is not switched.
     */
    private static String castTechniqueFor(YutaAdditionsState.Entry entry) {
        if (entry == null)
            return "";
        String technique = CursedFateBridge.clean(entry.sourceTechnique);
        if (technique.equalsIgnoreCase("Vessel") && isShrineAbility(entry.abilityId))
            return "Shrine";
        return technique;
    }

    private static boolean isShrineAbility(int abilityId) {
        return abilityId >= 26 && abilityId <= 31;
    }

    /**
     * For Garuda Orbit, points GaurdaUUID at the player's own Garuda summon when the field holds
     * something else. Returns the old and new values so they can be put back; null means nothing
     * changed.
     */
    private static SummonUuidOverride applyGarudaOrbitSummonOverride(ServerPlayer player, YutaAdditionsState.Entry entry, CursedfateModVariables.PlayerVariables base) {
        if (player == null || entry == null || base == null || entry.abilityId != YutaAdditionsShikigami.GARUDA_ORBIT_ABILITY_ID)
            return null;
        String garudaUuid = YutaAdditionsShikigami.firstOwnedSummonUuid(player, YutaAdditionsShikigami.GARUDA_ABILITY_ID);
        if (garudaUuid.isBlank() || garudaUuid.equalsIgnoreCase(CursedFateBridge.clean(base.GaurdaUUID)))
            return null;
        String previousUuid = base.GaurdaUUID == null ? "" : base.GaurdaUUID;
        base.GaurdaUUID = garudaUuid;
        CursedFateBridge.syncVars(player, base);
        return new SummonUuidOverride(previousUuid, garudaUuid);
    }

    /**
     * Puts the old UUID back 20 ticks later, but only if the field still holds the override, so a
     * value changed in the meantime is kept.
     */
    private static void restoreGarudaOverrideAfterOrbit(ServerPlayer player, SummonUuidOverride override) {
        if (player == null || override == null)
            return;
        CursedfateMod.queueServerWork(20, () -> {
            CursedfateModVariables.PlayerVariables vars = CursedFateBridge.vars(player);
            if (vars == null || !override.overrideUuid().equalsIgnoreCase(CursedFateBridge.clean(vars.GaurdaUUID)))
                return;
            vars.GaurdaUUID = override.previousUuid();
            CursedFateBridge.syncVars(player, vars);
        });
    }

    /**
     * Summon toggles finish within the call. A pending cast is opened so hooks fired by the toggle
     * can find the entry, then closed again. An unhandled toggle costs nothing. A handled one
     * applies its adjusted cooldown when positive and cooldowns are on, consumes a charge when
     * asked, and extends the global lockout.
     */
    private static void castShikigamiEntry(ServerPlayer player, YutaAdditionsState state, YutaAdditionsState.Entry entry, int hotbarSlot, boolean domain) {
        long now = player.m_9236_().m_46467_();
        state.beginPendingCast(
                entry,
                hotbarSlot,
                domain,
                now,
                CursedFateBridge.vars(player) == null ? 0.0D : CursedFateBridge.vars(player).CursedEnegry);
        YutaAdditionsShikigami.CastResult result = YutaAdditionsShikigami.toggle(player, entry);
        if (!result.handled()) {
            state.clearPendingCast();
            state.save(player);
            sync(player);
            return;
        }
        if (!CursedFateBridge.isNoCooldown(player.m_9236_()) && result.cooldownSeconds() > 0.0D) {
            // Example: a toggle cooldown adjusted to 6 seconds gives 120 ticks. Math.max keeps a
            // longer existing cooldown instead of shortening it.
            long cooldownTicks = Math.max(
                    0L,
                    Math.round(adjustedCooldown(result.cooldownSeconds(), entry, domain) * 20.0D));
            entry.cooldownUntil = Math.max(entry.cooldownUntil, now + cooldownTicks);
        }
        if (result.consumeCharge()) {
            state.consumeChargeIfNeeded(player, entry, domain);
            clearUnusableBaseCopyId(player, state);
        }
        state.globalLockoutUntil = Math.max(
                state.globalLockoutUntil,
                now + YutaAdditionsConfig.get().globalLockoutTicks);
        state.clearPendingCast();
        state.save(player);
        if (state.active)
            applyBaseHotbar(player, state, true);
        sync(player);
    }

    /**
     * Auto-samples nearby targets' moves while the Yuta domain is active and sampling is enabled;
     * otherwise it only drops invalid domain entries. It fills the hotbar up to domainSlots
     * entries and skips keys already present, keyed by source technique and ability id. The search
     * box is the domain entity's bounds, or the player's if none, grown by domainSampleRadius.
     */
    private static void refreshDomainCopies(ServerPlayer player, YutaAdditionsState state) {
        if (!YutaAdditionsConfig.get().domainAutoSampleEnemies || !CursedFateBridge.yutaDomainActive(player)) {
            if (state.clearInvalidDomain(player)) {
                state.save(player);
                sync(player);
            }
            return;
        }
        int limit = YutaAdditionsConfig.get().domainSlots;
        if (state.entriesForHotbar(player).size() >= limit)
            return;
        Set<YutaAdditionsAbilityKey> seen = new HashSet<>();
        for (YutaAdditionsState.Entry entry : state.entriesForHotbar(player)) {
            seen.add(YutaAdditionsAbilityKey.scoped(entry.sourceTechnique, entry.abilityId));
        }
        int radius = YutaAdditionsConfig.get().domainSampleRadius;
        Entity domain = CursedFateBridge.activeAuthenticMutualLoveDomain(player);
        AABB box = (domain == null ? player.m_20191_() : domain.m_20191_()).m_82400_(radius);
        for (LivingEntity target : player.m_9236_().m_6443_(LivingEntity.class, box, e -> e != player)) {
            if (!YutaAdditionsCatalog.allowedTarget(player, target))
                continue;
            String sourceTechnique = YutaAdditionsCatalog.targetTechnique(target);
            for (YutaAdditionsCatalog.MoveSpec move : YutaAdditionsCatalog.movesForTarget(target)) {
                YutaAdditionsAbilityKey key = YutaAdditionsAbilityKey.scoped(sourceTechnique, move.abilityId());
                if (seen.contains(key))
                    continue;
                // The key is marked seen even when the add is refused, so it is not retried in
                // this scan; the size check stops the scan once the limit is reached.
                addCopiedMove(player, state, target, move, true);
                seen.add(key);
                if (state.entriesForHotbar(player).size() >= limit)
                    return;
            }
        }
    }

    /**
     * Flattens line breaks, trims, and cuts to 32 characters for the command text. Example:
     * "Hollow\nPurple" becomes "Hollow Purple"; a null or blank value becomes "-".
     */
    private static String commandText(String value) {
        String clean = value == null ? "" : value.replace('\n', ' ').replace('\r', ' ').trim();
        if (clean.length() > 32)
            clean = clean.substring(0, 32).trim();
        return clean.isBlank() ? "-" : clean;
    }

    /**
     * Scales the reported cooldown by the global and per-move multipliers, and by the domain
     * multiplier inside a domain, then raises it to the configured minimum. Example: 10 seconds
     * with copied multiplier 1.5, move multiplier 2 and domain multiplier 0.5 gives 15 seconds.
     * Negative input counts as 0.
     */
    private static double adjustedCooldown(double originalSeconds, YutaAdditionsState.Entry entry, boolean domain) {
        YutaAdditionsConfig.Values config = YutaAdditionsConfig.get();
        double moveMultiplier = entry == null ? 1.0D : entry.cooldownMultiplier;
        double seconds = Math.max(0.0D, originalSeconds) * config.copiedCooldownMultiplier * moveMultiplier;
        if (domain)
            seconds *= config.domainCooldownMultiplier;
        return Math.max(config.minimumCopiedCooldownSeconds, seconds);
    }

    /**
     * Returns the relay entry only when this thread's relay belongs to the same player, compared
     * by UUID.
     */
    private static YutaAdditionsState.Entry activeRelayEntry(ServerPlayer player) {
        RelayContext context = RELAY.get();
        if (context == null || player == null || !player.m_20148_().equals(context.player.m_20148_()))
            return null;
        return context.entry;
    }

    /**
     * Rescales cursed energy spent by a pending cast against pendingLastCursedEnergy, moving that
     * baseline on every change. Drops count only while AbilityToCast still names the pending
     * ability, or within the grace after release. Any other change only moves the baseline.
     * Returns true when the baseline or energy changed, so callers know to save.
     */
    private static boolean applyPendingCeMultiplier(ServerPlayer player, YutaAdditionsState state, CursedfateModVariables.PlayerVariables vars) {
        if (player == null || state == null || vars == null || !state.hasPendingCast())
            return false;
        YutaAdditionsState.Entry entry = state.pendingEntry();
        if (entry == null) {
            if (Double.compare(state.pendingLastCursedEnergy, vars.CursedEnegry) != 0) {
                state.pendingLastCursedEnergy = vars.CursedEnegry;
                return true;
            }
            return false;
        }
        long now = player.m_9236_().m_46467_();
        boolean releasedRecently = state.pendingReleasedAt > 0L && now - state.pendingReleasedAt <= RELEASE_FINISH_GRACE_TICKS;
        if ((int) Math.rint(vars.AbilityToCast) != state.pendingAbilityId && !releasedRecently) {
            if (Double.compare(state.pendingLastCursedEnergy, vars.CursedEnegry) != 0) {
                state.pendingLastCursedEnergy = vars.CursedEnegry;
                return true;
            }
            return false;
        }
        double previous = state.pendingLastCursedEnergy;
        double current = vars.CursedEnegry;
        // Scale whatever the cast spent by the copied move's cursed energy multiplier.
        if (current < previous) {
            double spent = previous - current;
            // Example: previous 100, current 70, ceMultiplier 0.5 gives spent 30 and new energy
            // 85; multiplier 2 would give 40. The result is clamped between 0 and CursedEnegryMax.
            vars.CursedEnegry = Math.max(0.0D, Math.min(vars.CursedEnegryMax, previous - spent * entry.ceMultiplier));
            state.pendingLastCursedEnergy = vars.CursedEnegry;
            state.markPendingCastSucceeded();
            CursedFateBridge.syncVars(player, vars);
            return true;
        }
        if (current != previous) {
            state.pendingLastCursedEnergy = current;
            return true;
        }
        return false;
    }

    /**
     * Cooldown hook used when no relay is active. Without a pending cast it tries the late relay.
     * With one, a cooldown is claimed only while AbilityNumHeld equals the pending slot. Returning
     * false leaves the cooldown to the base mod.
     */
    private static boolean applyPendingCooldown(LevelAccessor world, Entity entity, double cooldownSeconds) {
        if (!(entity instanceof ServerPlayer player) || player.m_9236_().m_5776_())
            return false;
        YutaAdditionsState state = YutaAdditionsState.load(player);
        if (!state.hasPendingCast())
            return applyRecentCooldown(world, player, state, cooldownSeconds);
        CursedfateModVariables.PlayerVariables vars = CursedFateBridge.vars(player);
        if (vars == null || (int) Math.rint(vars.AbilityNumHeld) != state.pendingHotbarSlot)
            return false;
        YutaAdditionsState.Entry entry = state.pendingEntry();
        boolean changed = false;
        if (entry != null) {
            if (CursedFateBridge.isNoCooldown(world))
                changed = state.markPendingCastSucceeded();
            else
                changed = recordCopiedCooldown(state, entry, state.pendingDomain, cooldownSeconds);
        }
        if (changed)
            state.save(player);
        if (changed && state.active)
            applyBaseHotbar(player, state, false);
        if (changed)
            sync(player);
        return true;
    }

    /**
     * Late cooldown path. An expired relay is cleared and the cooldown is left to the base mod. An
     * active relay applies the adjusted cooldown to the remembered entry. Unless the relay already
     * consumed a charge, it also sets the global lockout and consumes one. The relay is then
     * closed, so only the first late report counts.
     */
    private static boolean applyRecentCooldown(LevelAccessor world, ServerPlayer player, YutaAdditionsState state, double cooldownSeconds) {
        if (player == null || state == null)
            return false;
        long now = player.m_9236_().m_46467_();
        if (state.clearExpiredRecentCooldownRelay(now)) {
            state.save(player);
            sync(player);
            return false;
        }
        if (!state.recentCooldownRelayActive(now))
            return false;
        YutaAdditionsState.Entry entry = state.recentCooldownEntry();
        if (!CursedFateBridge.isNoCooldown(world) && entry != null) {
            double seconds = adjustedCooldown(cooldownSeconds, entry, state.recentCooldownDomain);
            long cooldownTicks = Math.max(0L, Math.round(seconds * 20.0D));
            entry.cooldownUntil = Math.max(entry.cooldownUntil, now + cooldownTicks);
        }
        if (!state.recentCooldownChargeConsumed && entry != null) {
            state.globalLockoutUntil = Math.max(state.globalLockoutUntil, now + YutaAdditionsConfig.get().globalLockoutTicks);
            state.consumeChargeIfNeeded(player, entry, state.recentCooldownDomain);
            clearUnusableBaseCopyId(player, state);
        }
        state.clearRecentCooldownRelay();
        state.save(player);
        if (state.active)
            applyBaseHotbar(player, state, true);
        sync(player);
        return true;
    }

    /**
     * Converts the adjusted cooldown to ticks and stores it on the pending cast instead of
     * applying it; finishPendingCast applies it. Example: 3.2 seconds becomes 64 ticks.
     */
    private static boolean recordCopiedCooldown(YutaAdditionsState state, YutaAdditionsState.Entry entry, boolean domain, double cooldownSeconds) {
        if (state == null || !state.hasPendingCast())
            return false;
        double seconds = adjustedCooldown(cooldownSeconds, entry, domain);
        return state.recordPendingCooldownTicks(Math.max(0L, Math.round(seconds * 20.0D)));
    }

    /**
     * Applies the recorded cooldown. On success it also arms the late relay, extends the global
     * lockout and consumes the charge. A deferred setup skips all of this, and the pending cast is
     * cleared in every case past the guard.
     */
    private static void finishPendingCast(ServerPlayer player, YutaAdditionsState state) {
        if (player == null || state == null || !state.hasPendingCast())
            return;
        long now = player.m_9236_().m_46467_();
        YutaAdditionsState.Entry entry = state.pendingEntry();
        boolean deferredSetup = state.pendingDeferredSetup;
        boolean succeeded = state.pendingCastSucceeded;
        if (!deferredSetup && !CursedFateBridge.isNoCooldown(player.m_9236_()) && entry != null && state.pendingCooldownTicks > 0L)
            entry.cooldownUntil = Math.max(entry.cooldownUntil, now + state.pendingCooldownTicks);
        if (!deferredSetup && succeeded) {
            state.rememberRecentCooldownRelay(now + LATE_COOLDOWN_RELAY_TICKS, true);
            state.globalLockoutUntil = Math.max(state.globalLockoutUntil, now + YutaAdditionsConfig.get().globalLockoutTicks);
            state.consumePendingChargeIfNeeded(player);
            clearUnusableBaseCopyId(player, state);
        }
        state.clearPendingCast();
    }

    private static boolean isDeferredSetupMove(YutaAdditionsState.Entry entry) {
        return entry != null && entry.abilityId == BOOGIE_SWAP_ABILITY_ID;
    }

    /**
     * Boogie Swap counts as armed while the entity named by BoggieWoggieUUID can be found in the
     * player's level.
     */
    private static boolean boogieSwapArmed(ServerPlayer player) {
        if (player == null)
            return false;
        CursedfateModVariables.PlayerVariables vars = CursedFateBridge.vars(player);
        if (vars == null)
            return false;
        return CursedFateBridge.getEntity(player.m_9236_(), vars.BoggieWoggieUUID) != null;
    }

    /**
     * Decides whether a pending cast is over. An open domain selector holds the cast for 200
     * ticks. The cast ends once AbilityToCast drops it and 4 ticks have passed since the start. A
     * held slot keeps it, and so does the 4 ticks after a release. An unreleased cast ends after
     * 200 ticks. Example: a cast started at tick 100 with no release is force-finished at tick
     * 300.
     */
    private static boolean clearFinishedPendingCast(ServerPlayer player, YutaAdditionsState state, CursedfateModVariables.PlayerVariables vars) {
        if (!state.hasPendingCast())
            return false;
        long now = player.m_9236_().m_46467_();
        if (isPendingDomainSelectorActive(state, vars)
                && now - state.pendingStartedAt < DOMAIN_SELECTOR_TECHNIQUE_OVERRIDE_TICKS)
            return false;
        boolean stillCasting = vars != null && (int) Math.rint(vars.AbilityToCast) == state.pendingAbilityId;
        if (!stillCasting && now - state.pendingStartedAt >= RELEASE_FINISH_GRACE_TICKS) {
            if (vars != null) {
                CursedFateBridge.clearHeldAbilityFlag(vars, state.pendingHotbarSlot);
                CursedFateBridge.syncVars(player, vars);
            }
            finishPendingCastAndRestoreTechnique(player, state, vars);
            return true;
        }
        if (vars != null && CursedFateBridge.isAbilityHeld(vars, state.pendingHotbarSlot))
            return false;
        if (state.pendingReleasedAt > 0L && now - state.pendingReleasedAt < RELEASE_FINISH_GRACE_TICKS)
            return false;
        if (state.pendingReleasedAt <= 0L && now - state.pendingStartedAt < STUCK_CAST_FINISH_TICKS)
            return false;
        finishPendingCastAndRestoreTechnique(player, state, vars);
        return true;
    }

    /**
     * Ends the pending cast and clears base ability state and any technique override, without
     * touching the snapshot.
     */
    private static void clearCopiedCastState(ServerPlayer player, YutaAdditionsState state) {
        CursedfateModVariables.PlayerVariables vars = CursedFateBridge.vars(player);
        if (vars != null) {
            CursedFateBridge.clearAbilityState(vars);
            restoreTechniqueOverrideNow(player, state, vars);
            CursedFateBridge.syncVars(player, vars);
        }
        state.clearPendingCast();
    }

    /**
     * Overrides from the domain selector end together with the cast; other overrides are left to
     * run out on their own timer.
     */
    private static void finishPendingCastAndRestoreTechnique(ServerPlayer player, YutaAdditionsState state, CursedfateModVariables.PlayerVariables vars) {
        finishPendingCast(player, state);
        if (!YutaAdditionsState.isDomainSelectorOverride(state.techniqueOverrideTechnique))
            return;
        if (restoreTechniqueOverrideNow(player, state, vars))
            CursedFateBridge.syncVars(player, vars);
    }

    /**
     * Sets the general hold flag and the flag for the slot. A slot outside 1..7 sets only the
     * general flag.
     */
    private static void markHeldAbility(CursedfateModVariables.PlayerVariables base, int hotbarSlot) {
        base.holdability = true;
        switch (hotbarSlot) {
            case 1 -> base.holdability1 = true;
            case 2 -> base.holdability2 = true;
            case 3 -> base.holdability3 = true;
            case 4 -> base.holdability4 = true;
            case 5 -> base.holdability5 = true;
            case 6 -> base.holdability6 = true;
            case 7 -> base.holdability7 = true;
        }
    }

    /**
     * Context for a copied cast running on this thread. state is the same object the hooks change
     * and save, so their changes reach the caller.
     */
    private static final class RelayContext {
        private final ServerPlayer player;
        private final YutaAdditionsState state;
        private final YutaAdditionsState.Entry entry;
        private final boolean domain;

        private RelayContext(ServerPlayer player, YutaAdditionsState state, YutaAdditionsState.Entry entry, boolean domain) {
            this.player = player;
            this.state = state;
            this.entry = entry;
            this.domain = domain;
        }
    }

    /**
     * The summon UUID that was in place before the Garuda Orbit cast, and the one written for it.
     */
    private record SummonUuidOverride(String previousUuid, String overrideUuid) {
    }

    /**
     * Only these six non-casting fields are captured. CopyId, AbilityToCast and the hold flags set
     * for a cast therefore survive a restore.
     */
    private record BaseSnapshot(String technique, String menu, boolean maximumOutput, boolean maximumOutputEnabled,
                                boolean flow, boolean chant) {
        private static BaseSnapshot capture(CursedfateModVariables.PlayerVariables base) {
            return new BaseSnapshot(
                    base.Technique,
                    base.Menu,
                    base.MaximumOutput,
                    base.MaximumOutputEnabled,
                    base.Flow,
                    base.Chant);
        }

        private void restoreNonCastingState(CursedfateModVariables.PlayerVariables base) {
            base.Technique = technique;
            restoreNonCastingStateExceptTechnique(base);
        }

        private void restoreNonCastingStateExceptTechnique(CursedfateModVariables.PlayerVariables base) {
            base.Menu = menu;
            base.MaximumOutput = maximumOutput;
            base.MaximumOutputEnabled = maximumOutputEnabled;
            base.Flow = flow;
            base.Chant = chant;
        }
    }
}
