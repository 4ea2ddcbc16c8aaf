/*
 * Builds two command roots that share one subtree: opening a client screen through a network
 * packet, debug-adding a copied move to a player's hotbar, and listing, adding or removing entries
 * in the copyable-move catalog. Typed move text is resolved through YutaAdditionsAbilityNames into
 * an ability key, and that key is passed to YutaAdditionsCatalog or YutaAdditionsHotbar. Tab
 * completion is built from the same detected-move list, so the suggestions match what the
 * resolvers accept. After any add or remove in the catalog, every online player's hotbar state is
 * refreshed so their copy state follows the catalog.
 */
package com.evtenor.yutaadditions;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.evtenor.yutaadditions.network.NetworkHandler;
import com.evtenor.yutaadditions.network.OpenConfigScreenS2CPacket;

import cursedfate.CursedfateMod;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class YutaAdditionsCommands {
    private YutaAdditionsCommands() {
    }

    /**
     * Both roots come from root(), so each alias supports every subcommand and the same permission
     * check.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(root("yutaadditions"));
        dispatcher.register(root("yutacopybalance"));
    }

    /**
     * The bare command opens the screen in moves mode, and "config" opens it in config mode. The
     * move arguments are greedy strings that take the rest of the input, so move names can contain
     * spaces. Because of that, the debug argument has to be split into move and username by hand
     * in parseDebugAddInput.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> root(String name) {
        return Commands.<CommandSourceStack>m_82127_(name)
                .requires(source -> source.m_6761_(2))
                .executes(context -> openScreen(context, "moves"))
                .then(Commands.<CommandSourceStack>m_82127_("config")
                        .executes(context -> openScreen(context, "config")))
                .then(Commands.<CommandSourceStack>m_82127_("debug")
                        .then(Commands.<CommandSourceStack>m_82127_("addtohotbar")
                                .then(Commands.m_82129_("move_and_username", StringArgumentType.greedyString())
                                        .suggests(YutaAdditionsCommands::suggestDebugAddToHotbar)
                                        .executes(YutaAdditionsCommands::debugAddCopiedToHotbar))))
                .then(Commands.<CommandSourceStack>m_82127_("copyable")
                        .then(Commands.<CommandSourceStack>m_82127_("list")
                                .executes(YutaAdditionsCommands::listCopyable))
                        .then(Commands.<CommandSourceStack>m_82127_("add")
                                .then(Commands.m_82129_("move", StringArgumentType.greedyString())
                                        .suggests((context, builder) -> SharedSuggestionProvider.m_82970_(
                                                YutaAdditionsAbilityNames.suggestionsForKeys(addableKeys()),
                                                builder))
                                        .executes(YutaAdditionsCommands::addCopyable)))
                        .then(Commands.<CommandSourceStack>m_82127_("remove")
                                .then(Commands.m_82129_("move", StringArgumentType.greedyString())
                                        .suggests((context, builder) -> SharedSuggestionProvider.m_82970_(
                                                YutaAdditionsAbilityNames.suggestionsForKeys(
                                                        YutaAdditionsCatalog.copyableKeys()),
                                                builder))
                                        .executes(YutaAdditionsCommands::removeCopyable))));
    }

    /**
     * Whether the client was flagged as installed is read before sending. A failed send is
     * reported and the flag is cleared, and the method returns 0. A send that succeeds for a
     * player not yet flagged still returns 1, but a check is queued with a delay of 40. If the
     * flag is still unset when that check runs, the player is warned.
     */
    private static int openScreen(CommandContext<CommandSourceStack> context, String mode) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        boolean clientWasReady = NetworkHandler.clientInstalled(player);
        boolean sent = NetworkHandler.sendToPlayer(player, new OpenConfigScreenS2CPacket(screenPayload(mode)));
        if (!sent) {
            context.getSource().m_81352_(Component.m_237113_("install yuta additions client side to use the balance gui"));
            NetworkHandler.clearClientInstalled(player);
            return 0;
        }
        if (!clientWasReady) {
            MinecraftServer server = context.getSource().m_81377_();
            UUID playerId = player.m_20148_();
            CursedfateMod.queueServerWork(40, () -> {
                // The player is looked up again by UUID because the captured object may belong to
                // a player who has since left. A null result skips the warning.
                ServerPlayer current = server.m_6846_().m_11259_(playerId);
                if (current != null && !NetworkHandler.clientInstalled(current)) {
                    current.m_213846_(Component.m_237113_("install yuta additions client side to use the balance gui"));
                    NetworkHandler.clearClientInstalled(current);
                }
            });
        }
        return 1;
    }

    /**
     * The checks run in this order: input parse, global enabled flag, cursed-partners check, move
     * resolution, debug move spec, then a free copied-move slot. Each failure sends its own error
     * and returns 0.
     */
    private static int debugAddCopiedToHotbar(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        Optional<DebugAddInput> input = parseDebugAddInput(context);
        if (input.isEmpty()) {
            context.getSource().m_81352_(Component.m_237113_("usage /yutaadditions debug addtohotbar move username"));
            return 0;
        }
        ServerPlayer player = input.get().player();
        if (!YutaAdditionsConfig.get().enabled) {
            context.getSource().m_81352_(Component.m_237113_("yuta additions is disabled"));
            return 0;
        }
        if (!CursedFateBridge.isCursedPartners(player)) {
            context.getSource().m_81352_(Component.m_237113_("debug copy can only add moves to a cursed partners player "
                    + player.m_36316_().getName()));
            return 0;
        }

        YutaAdditionsAbilityNames.ResolveResult result = resolveDebugMove(input.get().move());
        if (!result.success()) {
            context.getSource().m_81352_(Component.m_237113_(result.error()));
            return 0;
        }

        // An empty result means the resolved key has no debug spec, even though resolution
        // succeeded.
        Optional<YutaAdditionsCatalog.MoveSpec> move = YutaAdditionsCatalog.debugMoveFor(result.key(), result.label());
        if (move.isEmpty()) {
            context.getSource().m_81352_(Component.m_237113_("that move cannot be debug added "
                    + YutaAdditionsAbilityNames.formatPlain(result.key())));
            return 0;
        }

        if (!YutaAdditionsHotbar.debugAddCopiedMove(player, move.get(), result.key().technique())) {
            context.getSource().m_81352_(Component.m_237113_("no empty copied move slot for "
                    + player.m_36316_().getName() + " "
                    + YutaAdditionsAbilityNames.formatPlain(result.key())));
            return 0;
        }

        context.getSource().m_288197_(() -> Component.m_237113_("debug copied move added to "
                + player.m_36316_().getName() + " "
                + YutaAdditionsAbilityNames.formatPlain(result.key())), true);
        return 1;
    }

    // Splits "<move> <username>" by matching the longest online player name at the end of the input.
    private static Optional<DebugAddInput> parseDebugAddInput(CommandContext<CommandSourceStack> context) {
        // Trimming first keeps trailing spaces from blocking the end-of-input name match below.
        String raw = StringArgumentType.getString(context, "move_and_username").trim();
        if (raw.isBlank()) {
            return Optional.empty();
        }

        ServerPlayer matchedPlayer = null;
        String matchedMove = "";
        for (ServerPlayer player : context.getSource().m_81377_().m_6846_().m_11314_()) {
            String name = player.m_36316_().getName();
            // Example: raw "Copy Blade Steve" has 16 chars and "Steve" has 5, so nameStart is 11.
            // The char at 10 is a space, and the case-insensitive region matches, which leaves the
            // move "Copy Blade". A nameStart of 0 or less rejects input no longer than the name
            // and keeps charAt(nameStart - 1) in range.
            int nameStart = raw.length() - name.length();
            if (nameStart <= 0
                    || !raw.regionMatches(true, nameStart, name, 0, name.length())
                    || !Character.isWhitespace(raw.charAt(nameStart - 1))) {
                continue;
            }
            String move = raw.substring(0, nameStart).trim();
            if (move.isBlank()) {
                continue;
            }
            // When several online names fit, the longest wins. Among matches of equal length, the
            // strict comparison keeps the first one seen.
            if (matchedPlayer == null || name.length() > matchedPlayer.m_36316_().getName().length()) {
                matchedPlayer = player;
                matchedMove = move;
            }
        }
        return matchedPlayer == null
                ? Optional.empty()
                : Optional.of(new DebugAddInput(matchedMove, matchedPlayer));
    }

    private static CompletableFuture<Suggestions> suggestDebugAddToHotbar(
            CommandContext<CommandSourceStack> context,
            SuggestionsBuilder builder
    ) {
        // There are three cases. Text that starts with a full suggested move label gets player
        // names completed after that label. Text that resolves as a whole to one move gets that
        // move's label plus each player. Anything else gets the full list of move labels.
        String remaining = builder.getRemaining();
        String trimmed = remaining.trim();
        List<String> moves = debugMoveSuggestions();
        String matchedMove = matchedMovePrefix(remaining, moves);
        if (!matchedMove.isBlank()) {
            // Whatever follows the matched label, trimmed, is used as a name prefix. Input that is
            // exactly the label yields "", which offers every player.
            String playerPart = remaining.length() <= matchedMove.length()
                    ? ""
                    : remaining.substring(matchedMove.length()).trim();
            return suggestPlayerSuffixes(context.getSource().m_81377_(), builder, matchedMove, playerPart);
        }

        if (!trimmed.isBlank()) {
            YutaAdditionsAbilityNames.ResolveResult result = YutaAdditionsAbilityNames.resolveCopyMove(trimmed, debugAddableKeys());
            if (result.success()) {
                // Swaps the user's typed text for the canonical suggestion label of the resolved
                // key, so the completed text matches the list. The typed text is kept if no label
                // is produced.
                String move = moveSuggestionsForKeys(List.of(result.key()), true).stream()
                        .findFirst()
                        .orElse(trimmed);
                return suggestPlayerSuffixes(context.getSource().m_81377_(), builder, move, "");
            }
        }
        return SharedSuggestionProvider.m_82970_(moves, builder);
    }

    private static List<String> debugMoveSuggestions() {
        return moveSuggestionsForKeys(debugAddableKeys(), true);
    }

    /**
     * The standard resolver, limited to debug-addable keys, is tried first. If it fails, an exact
     * normalized-label match among detected moves is tried instead. That match is accepted only
     * when all matching moves share a single ability id, and then the smallest key by compareTo is
     * chosen. Every other failure returns the original result so its error message is the one
     * shown.
     */
    private static YutaAdditionsAbilityNames.ResolveResult resolveDebugMove(String input) {
        List<YutaAdditionsAbilityKey> keys = debugAddableKeys();
        YutaAdditionsAbilityNames.ResolveResult result = YutaAdditionsAbilityNames.resolveCopyMove(input, keys);
        if (result.success()) {
            return result;
        }

        String normalized = YutaAdditionsAbilityKey.normalize(input);
        if (normalized.isBlank()) {
            return result;
        }

        List<YutaAdditionsAbilityNames.DetectedMove> matches = YutaAdditionsAbilityNames.detectedMoves().stream()
                .filter(move -> keys.contains(move.key()))
                .filter(move -> YutaAdditionsAbilityKey.normalize(move.label()).equals(normalized))
                .toList();
        if (matches.isEmpty()) {
            return result;
        }

        Set<Integer> ids = new TreeSet<>();
        // Example: two keys labeled "Slash" with ids 5 and 9 give two ids, so the label is treated
        // as ambiguous and the fallback is refused.
        matches.forEach(move -> ids.add(move.key().abilityId()));
        if (ids.size() != 1) {
            return result;
        }

        YutaAdditionsAbilityNames.DetectedMove selected = matches.stream()
                .sorted((left, right) -> left.key().compareTo(right.key()))
                .findFirst()
                .orElse(null);
        return selected == null
                ? result
                : new YutaAdditionsAbilityNames.ResolveResult(selected.key(), selected.label(), "");
    }

    /**
     * Each key maps to its detected label. If a key appears more than once in detectedMoves, the
     * last label wins.
     */
    private static List<String> moveSuggestionsForKeys(Collection<YutaAdditionsAbilityKey> keys, boolean preferPlain) {
        Map<YutaAdditionsAbilityKey, String> labels = new HashMap<>();
        for (YutaAdditionsAbilityNames.DetectedMove move : YutaAdditionsAbilityNames.detectedMoves()) {
            if (keys.contains(move.key())) {
                labels.put(move.key(), move.label());
            }
        }

        Map<String, Set<Integer>> labelIds = new HashMap<>();
        labels.forEach((key, label) -> {
            String normalized = YutaAdditionsAbilityKey.normalize(label);
            // The ability ids are grouped by normalized label. A label is only shown without a
            // prefix when exactly one id uses it.
            labelIds.computeIfAbsent(normalized, ignored -> new TreeSet<>()).add(key.abilityId());
        });

        // The case-insensitive TreeSet sorts the suggestions and collapses labels that differ only
        // in case into one entry.
        Set<String> suggestions = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (YutaAdditionsAbilityKey key : keys.stream().sorted().toList()) {
            String label = labels.get(key);
            if (label == null || label.isBlank()) {
                // A key with no label becomes "Ability N". This name is normally not in labelIds,
                // so ids is empty and the entry gets the technique prefix, as in "<technique>:
                // Ability 7".
                label = "Ability " + key.abilityId();
            }
            Set<Integer> ids = labelIds.getOrDefault(YutaAdditionsAbilityKey.normalize(label), Set.of());
            boolean plain = preferPlain && ids.size() == 1;
            suggestions.add(plain ? label : key.technique() + ": " + label);
        }
        return List.copyOf(suggestions);
    }

    /**
     * Finds which suggested move label the input begins with, so the rest can be read as the
     * player part. A case-insensitive exact match of the whole trimmed input is always taken. A
     * prefix counts only if whitespace follows it and it is longer than the best so far. Example:
     * with moves "Fire" and "Fire Wave", the input "Fire Wave Ste" matches both, and the longer
     * "Fire Wave" is chosen.
     */
    private static String matchedMovePrefix(String input, List<String> moves) {
        String trimmed = input.trim();
        String best = "";
        for (String move : moves) {
            if (trimmed.equalsIgnoreCase(move)) {
                best = move;
                continue;
            }
            if (input.length() > move.length()
                    && input.regionMatches(true, 0, move, 0, move.length())
                    && Character.isWhitespace(input.charAt(move.length()))
                    && move.length() > best.length()) {
                best = move;
            }
        }
        return best;
    }

    private static CompletableFuture<Suggestions> suggestPlayerSuffixes(MinecraftServer server,
                                                                        SuggestionsBuilder builder,
                                                                        String move,
                                                                        String playerPart) {
        // Each suggestion holds the whole argument text, move plus name, because the builder
        // covers the greedy argument from its start. A blank playerPart lists every online player.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            String name = player.m_36316_().getName();
            if (!playerPart.isBlank()
                    && !name.regionMatches(true, 0, playerPart, 0, Math.min(playerPart.length(), name.length()))) {
                continue;
            }
            builder.suggest(move + " " + name);
        }
        return builder.buildFuture();
    }

    /**
     * Only ability ids the catalog reserves are filtered out, so the debug command and the catalog
     * agree on which moves can be targeted.
     */
    private static List<YutaAdditionsAbilityKey> debugAddableKeys() {
        return YutaAdditionsAbilityNames.detectedMoves().stream()
                .map(YutaAdditionsAbilityNames.DetectedMove::key)
                .filter(key -> !YutaAdditionsCatalog.isReservedAbilityId(key.abilityId()))
                .toList();
    }

    /**
     * The command result is the number of listed lines, or 1 when the catalog is empty and only
     * the notice is sent.
     */
    private static int listCopyable(CommandContext<CommandSourceStack> context) {
        List<String> lines = YutaAdditionsCatalog.describeCopyableMoves();
        if (lines.isEmpty()) {
            context.getSource().m_288197_(() -> Component.m_237113_("no copyable moves are configured"), false);
            return 1;
        }

        context.getSource().m_288197_(() -> Component.m_237113_("copyable moves"), false);
        for (String line : lines) {
            context.getSource().m_288197_(() -> Component.m_237113_(line), false);
        }
        return lines.size();
    }

    /**
     * Resolves against all detected moves through the one-argument overload. The catalog itself
     * can still refuse the key, and that is reported as not copyable. Players are refreshed only
     * after a successful add.
     */
    private static int addCopyable(CommandContext<CommandSourceStack> context) {
        String moveInput = StringArgumentType.getString(context, "move");
        YutaAdditionsAbilityNames.ResolveResult result = YutaAdditionsAbilityNames.resolveCopyMove(moveInput);
        if (!result.success()) {
            context.getSource().m_81352_(Component.m_237113_(result.error()));
            return 0;
        }
        if (!YutaAdditionsCatalog.addCopyableMove(result.key(), result.label())) {
            context.getSource().m_81352_(Component.m_237113_("that move cannot be copied "
                    + YutaAdditionsAbilityNames.formatPlain(result.key())));
            return 0;
        }
        refreshPlayerCopyStates(context.getSource().m_81377_());
        String message = "added copyable move " + YutaAdditionsAbilityNames.formatPlain(result.key());
        context.getSource().m_288197_(() -> Component.m_237113_(message), true);
        return 1;
    }

    private static int removeCopyable(CommandContext<CommandSourceStack> context) {
        String moveInput = StringArgumentType.getString(context, "move");
        // Resolution is limited to keys already in the catalog, so only current entries can be
        // matched or suggested.
        YutaAdditionsAbilityNames.ResolveResult result = YutaAdditionsAbilityNames.resolveCopyMove(
                moveInput,
                YutaAdditionsCatalog.copyableKeys()
        );
        if (!result.success()) {
            context.getSource().m_81352_(Component.m_237113_(result.error()));
            return 0;
        }
        boolean changed = YutaAdditionsCatalog.removeCopyableMove(result.key());
        // The refresh runs before the changed check, so players are refreshed even when the
        // removal reports failure.
        refreshPlayerCopyStates(context.getSource().m_81377_());
        if (!changed) {
            context.getSource().m_81352_(Component.m_237113_("that move was not copyable "
                    + YutaAdditionsAbilityNames.formatPlain(result.key())));
            return 0;
        }
        context.getSource().m_288197_(() -> Component.m_237113_("removed copyable move "
                + YutaAdditionsAbilityNames.formatPlain(result.key())), true);
        return 1;
    }

    private static void refreshPlayerCopyStates(MinecraftServer server) {
        // Without a server there are no players to refresh, so the method returns at once.
        if (server == null) {
            return;
        }
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            YutaAdditionsHotbar.refreshAfterCatalogChange(player);
        }
    }

    /**
     * Uses the same reserved-id filter as debugAddableKeys and feeds the suggestions for "copyable
     * add".
     */
    private static List<YutaAdditionsAbilityKey> addableKeys() {
        return YutaAdditionsAbilityNames.detectedMoves().stream()
                .map(YutaAdditionsAbilityNames.DetectedMove::key)
                .filter(key -> !YutaAdditionsCatalog.isReservedAbilityId(key.abilityId()))
                .toList();
    }

    /**
     * Holds the move text and the matched player that parseDebugAddInput split from one greedy
     * argument.
     */
    private record DebugAddInput(String move, ServerPlayer player) {
    }

    public static CompoundTag screenPayload() {
        return screenPayload("moves");
    }

    /**
     * Any mode other than "config", matched case-insensitively, becomes "moves". Calling
     * equalsIgnoreCase on the constant also makes a null mode fall back to "moves". The current
     * config and catalog go in the same tag, so the client screen opens with server state.
     */
    public static CompoundTag screenPayload(String mode) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("screenMode", "config".equalsIgnoreCase(mode) ? "config" : "moves");
        tag.m_128365_("config", YutaAdditionsConfig.toTag());
        tag.m_128365_("copyCatalog", YutaAdditionsCatalog.toScreenTag());
        return tag;
    }
}
