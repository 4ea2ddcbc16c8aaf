/*
 * Keeps the tables that turn ability ids, technique-scoped keys and typed move names into display
 * labels, autocomplete suggestions and resolved keys for copying moves. The static block first
 * registers base names by id and then attaches them to the built-in techniques.
 * refreshInstalledAddons clears every table, replays the remembered base names, and merges the
 * moves the addon scanner finds, with curated labels replacing scanned ones for installed
 * techniques. resolveCopyMove parses user text through resolveAbilityPart and the name index;
 * every public method is synchronized on the class, so none can run while another is rebuilding
 * the tables.
 */
package com.evtenor.yutaadditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public final class YutaAdditionsAbilityNames {
    /**
     * Names registered without a technique, keyed by id; labelForId returns the first of them in
     * case-insensitive order.
     */
    private static final Map<Integer, Set<String>> ID_TO_NAMES = new TreeMap<>();
    /**
     * Filled only while the static block runs, so resetToBaseNames can replay the base names after
     * the other tables are cleared.
     */
    private static final Map<Integer, Set<String>> BASE_ID_TO_NAMES = new TreeMap<>();
    /**
     * Names per technique-scoped key; format, formatPlain, labelFor and suggestionsForKeys prefer
     * these over the id names.
     */
    private static final Map<YutaAdditionsAbilityKey, Set<String>> SCOPED_KEY_TO_NAMES = new TreeMap<>();
    /**
     * Index from normalized bare or "Technique: name" text to every key it was registered under; a
     * name mapped to several keys with different ids is what resolveAbilityPart reports as
     * ambiguous.
     */
    private static final Map<String, Set<YutaAdditionsAbilityKey>> NAME_TO_KEYS = new HashMap<>();
    /**
     * Everything offered for autocompletion, both bare base names and qualified scoped names, kept
     * in case-insensitive order so find and suggestions return them alphabetically.
     */
    private static final Set<String> SUGGESTIONS = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Fixed labels for known addon techniques, built once; applyCuratedAddonNames and curatedLabel
     * only read it.
     */
    private static final Map<YutaAdditionsAbilityKey, String> CURATED_ADDON_NAMES = curatedAddonNames();
    /**
     * True only during the static block; register checks it so the replay in resetToBaseNames
     * never writes into BASE_ID_TO_NAMES while that map is being iterated.
     */
    private static boolean loadingBaseNames;

    static {
        // Base names are remembered so they can be restored when addons are rescanned.
        loadingBaseNames = true;
        register(1, "Lapse Blue");
        register(2, "Infinity Hold");
        register(3, "Reversal Red Hold");
        register(4, "Hollow Purple Hold");
        register(5, "Maximum Output");
        register(6, "Infinite Void");
        register(8, "Heavy Blow");
        register(9, "Barrage Hold");
        register(10, "Uppercut");
        register(11, "Follow Up Punch");
        register(12, "Grab Hold");
        register(13, "Divergent Fist");
        register(14, "Simple Domain");
        register(15, "Chant");
        register(16, "Black Flash");
        register(17, "Reverse Curse Technique");
        register(18, "Flow");
        register(19, "Veil");
        register(20, "Heavy Slice");
        register(21, "Slice Barrage");
        register(22, "Sword Dash");
        register(23, "Sword Spin");
        register(24, "Parry");
        register(25, "Ground Slam");
        register(26, "Dismantle");
        register(27, "Cleave Hold");
        register(28, "Spiderweb");
        register(29, "Divine Flame Hold");
        register(30, "Cleave Rush Hold");
        register(31, "Malevolent Shrine");
        register(32, "Clap");
        register(33, "Block Clap");
        register(34, "Swap");
        register(35, "Faint Clap");
        register(36, "Pebble Throw");
        register(37, "Clap Downslam");
        register(38, "Pachinko Ball");
        register(39, "Shutter Doors");
        register(40, "Container Slam");
        register(41, "Rough Energy Barrage");
        register(42, "Energy Punch");
        register(43, "Idle Death Gamble");
        register(44, "Transfer");
        register(45, "Ultra Spin");
        register(46, "Ultra Shield");
        register(47, "Boost On");
        register(48, "Ultra Cannon");
        register(50, "Takeover");
        register(51, "Rika");
        register(52, "Rika Downslam");
        register(53, "Copy");
        register(54, "Energy Blast");
        register(56, "Authentic Mutual Love");
        register(57, "Immense Punch");
        register(58, "Blood Slices");
        register(59, "Quick Slash Hold");
        register(60, "Blitz");
        register(61, "Backslash Uppercut");
        register(62, "Cuts of a Thousand Miles Hold");
        register(63, "Leaping Crush");
        register(64, "Killing Slash");
        register(65, "Heavy Endurance Hold");
        register(66, "Surprise Attack");
        register(67, "Slash Run Hold");
        register(68, "Divine Slashes");
        register(69, "Garuda");
        register(70, "Garuda Orbit");
        register(71, "Saturn");
        register(72, "Jupiter");
        register(74, "Event Horizon");
        register(75, "Ember Insects");
        register(76, "Molten Ground");
        register(77, "Eruption");
        register(78, "Lava Palm");
        // Same name as id 5, so a bare "Maximum Output" maps to ids 5 and 79 and
        // resolveAbilityPart reports it as ambiguous unless a technique is typed.
        register(79, "Maximum Output");
        register(80, "Coffin of the Iron Mountain");
        register(81, "Soul Punch");
        register(82, "Dismantling Scissors");
        register(83, "Severed Soul Hold");
        register(84, "Surprise Cut");
        register(85, "Murderous Intent");
        register(86, "Domain Expansion");
        register(87, "Blood Meteorite");
        register(88, "Slicing Exorcism");
        register(89, "Supernova");
        register(90, "Convergence");
        register(91, "Flowing Red Scale");
        register(92, "Piercing Blood Hold");
        register(93, "Crimson Blood");
        register(94, "Cursed Inventory");
        register(95, "120% Dismantle");
        register(96, "Maximum Cleave Hold");
        register(97, "Enhanced Spiderweb");
        register(98, "True Divine Flame, Open Hold");
        register(99, "Chant Mastery");
        loadingBaseNames = false;
        // Scoped labels come from labelForId, so this call must follow the register calls above
        // that supply those names.
        registerBaseScopedNames();
    }

    private YutaAdditionsAbilityNames() {
    }

    /**
     * Clearing before the scan means moves from an addon that is no longer installed drop out of
     * every table. Built-in scoped names go in before the scanned ones so both are present
     * afterwards.
     */
    public static synchronized void refreshInstalledAddons() {
        resetToBaseNames();
        registerBaseScopedNames();

        Map<YutaAdditionsAbilityKey, Set<String>> scanned = YutaAdditionsAddonAbilityScanner.scanInstalled();
        // Curated labels are merged into the scan result before registration, so for an installed
        // technique the curated name replaces whatever the scanner found for that id.
        applyCuratedAddonNames(scanned);
        scanned.forEach((key, names) -> names.forEach(name -> registerScoped(key.technique(), key.abilityId(), name)));
    }

    /**
     * Matches on id and normalized technique instead of a map lookup, so a key whose technique
     * differs from the curated one only in what normalize removes still finds its label.
     */
    public static synchronized Optional<String> curatedLabel(YutaAdditionsAbilityKey key) {
        if (key == null || !key.isValid()) {
            return Optional.empty();
        }
        for (Map.Entry<YutaAdditionsAbilityKey, String> entry : CURATED_ADDON_NAMES.entrySet()) {
            YutaAdditionsAbilityKey curated = entry.getKey();
            if (curated.abilityId() == key.abilityId()
                    && YutaAdditionsAbilityKey.normalize(curated.technique()).equals(YutaAdditionsAbilityKey.normalize(key.technique()))) {
                return Optional.of(entry.getValue());
            }
        }
        return Optional.empty();
    }

    /**
     * For the built-in Shrine key with id 26 this gives "Shrine: Dismantle (26)"; the "(26)"
     * suffix is what stripTrailingFormattedId removes, so this text can be fed back into
     * resolveCopyMove. Several scoped names are joined with " / ".
     */
    public static synchronized String format(YutaAdditionsAbilityKey key) {
        if (key == null || !key.isValid()) {
            return "unknown";
        }
        Set<String> scopedNames = SCOPED_KEY_TO_NAMES.get(key);
        if (scopedNames != null && !scopedNames.isEmpty()) {
            return key.technique() + ": " + String.join(" / ", scopedNames) + " (" + key.abilityId() + ")";
        }
        Set<String> names = ID_TO_NAMES.get(key.abilityId());
        // The "Ability N" fallback is the form parseAbilityPlaceholderId reads back as an id.
        String label = names == null || names.isEmpty() ? "Ability " + key.abilityId() : String.join(" / ", names);
        return key.technique() + ": " + label + " (" + key.abilityId() + ")";
    }

    /**
     * Single-name variant separated by spaces, e.g. "Shrine Dismantle 26"; it takes only the first
     * name in case-insensitive order, and unknown ids fall back to lowercase "ability N".
     */
    public static synchronized String formatPlain(YutaAdditionsAbilityKey key) {
        if (key == null || !key.isValid()) {
            return "unknown";
        }
        Set<String> scopedNames = SCOPED_KEY_TO_NAMES.get(key);
        if (scopedNames != null && !scopedNames.isEmpty()) {
            return key.technique() + " " + scopedNames.iterator().next() + " " + key.abilityId();
        }
        Set<String> names = ID_TO_NAMES.get(key.abilityId());
        String label = names == null || names.isEmpty() ? "ability " + key.abilityId() : names.iterator().next();
        return key.technique() + " " + label + " " + key.abilityId();
    }

    public static synchronized Collection<String> suggestions() {
        // An immutable copy, so callers can iterate it after the lock is released even if a
        // refresh rebuilds the set.
        return List.copyOf(SUGGESTIONS);
    }

    /**
     * Scoped keys give one "Technique: name" entry per name, which resolveCopyMove splits at the
     * colon; keys with no scoped names fall back to format's full text, whose "(id)" suffix is
     * stripped when parsed. Null or invalid keys are skipped.
     */
    public static synchronized Collection<String> suggestionsForKeys(Collection<YutaAdditionsAbilityKey> keys) {
        Set<String> suggestions = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (YutaAdditionsAbilityKey key : keys) {
            if (key == null || !key.isValid()) {
                continue;
            }
            Set<String> names = SCOPED_KEY_TO_NAMES.get(key);
            if (names != null && !names.isEmpty()) {
                names.forEach(name -> suggestions.add(key.technique() + ": " + name));
            } else {
                suggestions.add(format(key));
            }
        }
        return List.copyOf(suggestions);
    }

    /**
     * Substring match on normalized text, walked in the case-insensitive order of SUGGESTIONS; a
     * blank query matches everything and so returns the first entries alphabetically. The loop
     * stops once limit matches are collected.
     */
    public static synchronized List<String> find(String query, int limit) {
        String normalized = YutaAdditionsAbilityKey.normalize(query);
        List<String> matches = new ArrayList<>();
        for (String suggestion : SUGGESTIONS) {
            if (normalized.isBlank() || YutaAdditionsAbilityKey.normalize(suggestion).contains(normalized)) {
                matches.add(suggestion);
                if (matches.size() >= limit) {
                    break;
                }
            }
        }
        return matches;
    }

    public static synchronized List<DetectedMove> detectedMoves() {
        List<DetectedMove> moves = new ArrayList<>();
        // One entry per scoped key, built-in and scanned alike, labelled by its first scoped name.
        SCOPED_KEY_TO_NAMES.forEach((key, names) -> {
            if (key != null && key.isValid()) {
                String label = names != null && !names.isEmpty() ? names.iterator().next() : labelForId(key.abilityId());
                moves.add(new DetectedMove(key, label));
            }
        });
        // Sorted by technique ignoring case, then by id, then by label.
        moves.sort(Comparator
                .comparing((DetectedMove move) -> move.key.technique(), String.CASE_INSENSITIVE_ORDER)
                .thenComparingInt(move -> move.key.abilityId())
                .thenComparing(DetectedMove::label, String.CASE_INSENSITIVE_ORDER));
        return List.copyOf(moves);
    }

    public static synchronized ResolveResult resolveCopyMove(String input) {
        // With no preferred keys, a bare id or a name shared by several techniques cannot be
        // pinned to one technique and comes back as an error.
        return resolveCopyMove(input, null);
    }

    public static synchronized ResolveResult resolveCopyMove(String input, Collection<YutaAdditionsAbilityKey> preferredKeys) {
        // Trims, then drops one pair of surrounding double quotes before any parsing.
        String trimmed = stripQuotes(input.trim());
        if (trimmed.isBlank()) {
            return ResolveResult.error("missing move use a technique qualified move or detected addon suggestion");
        }

        int colon = trimmed.indexOf(':');
        // Only a colon after at least one character counts as a technique separator; text starting
        // with a colon is looked up whole below. E.g. "LimitLess: Maximum Output" filters the
        // name's keys to LimitLess and yields the LimitLess key with id 5.
        if (colon > 0) {
            String technique = CursedFateBridge.clean(trimmed.substring(0, colon));
            String abilityInput = CursedFateBridge.clean(trimmed.substring(colon + 1));
            if (technique.isBlank()) {
                return ResolveResult.error("missing technique before separator");
            }
            // Only the id is taken from the ability part. The key is rebuilt with the typed
            // technique, so "Shrine: 26" gives Shrine/26 even though the number carries no
            // technique. A name that belongs to another technique only is refused.
            AbilityResolve ability = resolveAbilityPart(abilityInput, technique);
            if (!ability.success()) {
                return ResolveResult.error(ability.error());
            }
            YutaAdditionsAbilityKey key = YutaAdditionsAbilityKey.scoped(technique, ability.abilityId());
            // Refuses a name that matched exactly one key of another technique: with BombDevil
            // installed, "Ratio: Pull My Pin" finds only BombDevil/113, which differs from the
            // rebuilt Ratio/113.
            if (ability.key() != null && ability.key().isValid() && !ability.key().equals(key)) {
                return ResolveResult.error("unknown move " + abilityInput + " for " + technique + " use a technique qualified suggestion");
            }
            return ResolveResult.success(key, ability.label());
        }

        // No technique typed, so name lookup gets no technique preference.
        AbilityResolve direct = resolveAbilityPart(trimmed, "");
        // A name unique to one scoped key resolves straight to that key.
        if (direct.success() && direct.key() != null && direct.key().isValid()) {
            return ResolveResult.success(direct.key(), direct.label());
        }
        // A bare id, or a name whose keys all share one id, is narrowed to the preferred keys
        // carrying that id. E.g. "26" with only Shrine/26 preferred gives Shrine/26, but with
        // Shrine/26 and Vessel/26 both present it falls through to the error below.
        if (direct.success() && preferredKeys != null) {
            List<YutaAdditionsAbilityKey> matches = preferredKeys.stream()
                    .filter(candidate -> candidate.abilityId() == direct.abilityId())
                    .sorted()
                    .toList();
            if (matches.size() == 1) {
                return ResolveResult.success(matches.get(0), labelFor(matches.get(0), direct.abilityId(), direct.label()));
            }
        }
        if (direct.success()) {
            return ResolveResult.error("copyable moves need a technique use a technique qualified suggestion");
        }
        return ResolveResult.error(direct.error());
    }

    private static AbilityResolve resolveAbilityPart(String input, String preferredTechnique) {
        // trimmed is kept for error messages and as the fallback label; lookupText is what gets
        // parsed.
        String trimmed = stripQuotes(CursedFateBridge.clean(input));
        if (trimmed.isBlank()) {
            return AbilityResolve.error("missing ability id or name");
        }

        // Lets format output such as "Dismantle (26)" resolve by its name; the number in
        // parentheses is discarded, not compared with the name's id.
        String lookupText = stripTrailingFormattedId(trimmed);

        // "Ability 113" resolves to id 113 even when no name is known for it, matching the
        // fallback label that format and labelForId produce.
        OptionalInt placeholderId = parseAbilityPlaceholderId(lookupText);
        if (placeholderId.isPresent()) {
            int id = placeholderId.getAsInt();
            return AbilityResolve.unscoped(id, labelForId(id));
        }

        // A plain number is taken as an id with no technique; a number too large for int fails
        // parseInt and falls through to name lookup.
        try {
            int id = Integer.parseInt(lookupText);
            if (id <= 0) {
                return AbilityResolve.error("ability id must be greater than 0");
            }
            return AbilityResolve.unscoped(id, labelForId(id));
        } catch (NumberFormatException ignored) {
            // Continue with name lookup.
        }

        // Both the bare name and the "Technique: name" text were indexed, so either form typed
        // here can match.
        Set<YutaAdditionsAbilityKey> matches = NAME_TO_KEYS.get(YutaAdditionsAbilityKey.normalize(lookupText));
        if (matches == null || matches.isEmpty()) {
            return AbilityResolve.error("unknown move " + trimmed + " use a numeric id an autocomplete suggestion or the moves tab");
        }
        // With a technique given, a single match inside that technique wins even when the name
        // exists elsewhere.
        if (!CursedFateBridge.clean(preferredTechnique).isBlank()) {
            List<YutaAdditionsAbilityKey> scopedMatches = matches.stream()
                    .filter(candidate -> YutaAdditionsAbilityKey.normalize(candidate.technique()).equals(YutaAdditionsAbilityKey.normalize(preferredTechnique)))
                    .sorted()
                    .toList();
            if (scopedMatches.size() == 1) {
                YutaAdditionsAbilityKey key = scopedMatches.get(0);
                return AbilityResolve.scoped(key, labelFor(key, key.abilityId(), trimmed));
            }
        }
        // A single key overall is returned even if it belongs to another technique;
        // resolveCopyMove checks that case.
        if (matches.size() == 1) {
            YutaAdditionsAbilityKey key = matches.iterator().next();
            return AbilityResolve.scoped(key, labelFor(key, key.abilityId(), trimmed));
        }

        // Several keys sharing one id still give that id: "Dismantle" is registered for Shrine and
        // Vessel with id 26, so it resolves to an unscoped 26.
        Set<Integer> ids = new TreeSet<>();
        for (YutaAdditionsAbilityKey key : matches) {
            ids.add(key.abilityId());
        }
        if (ids.size() == 1) {
            int id = ids.iterator().next();
            return AbilityResolve.unscoped(id, labelForId(id));
        }
        return AbilityResolve.error("move name " + trimmed + " is ambiguous use a technique qualified suggestion");
    }

    /**
     * Techniques share ids (Shrine and Vessel both use 26–31; PrivatePureLoveTrain and Puppet
     * Manipulation both use 39–41), which is why a bare id needs a technique or a preferred key to
     * resolve.
     */
    private static void registerBaseScopedNames() {
        scoped("LimitLess", 1, 2, 3, 4, 5, 6);
        scoped("Shrine", 26, 27, 28, 29, 30, 31);
        scoped("Vessel", 26, 27, 28, 29, 30, 31, 50);
        scoped("WoggieBoggie", 32, 33, 34, 35, 36, 37);
        scoped("PrivatePureLoveTrain", 38, 39, 40, 41, 42, 43);
        scoped("Puppet Manipulation", 39, 40, 41, 44, 45, 46, 47, 48);
        scoped("Cursed Partners", 51, 52, 53, 54, 56);
        scoped("Heavenly Restriction", 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68);
        scoped("Star Rage", 69, 70, 71, 72, 74);
        scoped("Disaster Flames", 75, 76, 77, 78, 79, 80);
        scoped("Soul Shrine", 81, 82, 83, 84, 85, 86);
        scoped("Blood Manipulation", 87, 88, 89, 90, 91, 92, 93);
        scoped("Calamitous Shrine", 95, 96, 97, 98, 99);
    }

    /**
     * Each id gets its base name as label, or "Ability N" when none is registered.
     */
    private static void scoped(String technique, int... abilityIds) {
        for (int abilityId : abilityIds) {
            registerScoped(technique, abilityId, labelForId(abilityId));
        }
    }

    /**
     * Registers a name with no technique; the suggestion is the bare name itself.
     */
    private static void register(int id, String name) {
        YutaAdditionsAbilityKey key = YutaAdditionsAbilityKey.scoped("", id);
        registerName(key, name, name);
        if (loadingBaseNames) {
            BASE_ID_TO_NAMES.computeIfAbsent(id, ignored -> new TreeSet<>(String.CASE_INSENSITIVE_ORDER)).add(name);
        }
    }

    /**
     * Keys that fail isValid are skipped. A blank name becomes "Ability N", and the suggestion is
     * "Technique: label", e.g. "Shrine: Dismantle".
     */
    private static void registerScoped(String technique, int id, String name) {
        YutaAdditionsAbilityKey key = YutaAdditionsAbilityKey.scoped(technique, id);
        if (!key.isValid()) {
            return;
        }
        String label = name == null || name.isBlank() ? "Ability " + id : name;
        String qualifiedName = key.technique() + ": " + label;
        SCOPED_KEY_TO_NAMES.computeIfAbsent(key, ignored -> new TreeSet<>(String.CASE_INSENSITIVE_ORDER)).add(label);
        registerName(key, label, qualifiedName);
    }

    private static void registerName(YutaAdditionsAbilityKey key, String name, String suggestion) {
        // Ids of zero or below and blank names are ignored, so they never reach any table.
        if (key.abilityId() <= 0 || name == null || name.isBlank()) {
            return;
        }
        // Valid keys index both the qualified and the bare text, so either can be typed; other
        // keys go into ID_TO_NAMES as names for the id alone.
        if (key.isValid()) {
            mapNameToKey(suggestion, key);
            mapNameToKey(name, key);
        } else {
            ID_TO_NAMES.computeIfAbsent(key.abilityId(), ignored -> new TreeSet<>(String.CASE_INSENSITIVE_ORDER)).add(name);
            mapNameToKey(name, key);
        }
        SUGGESTIONS.add(suggestion);
    }

    private static void mapNameToKey(String name, YutaAdditionsAbilityKey key) {
        // Keys are collected in a TreeSet, so registering the same name for the same key twice
        // stores it once.
        NAME_TO_KEYS.computeIfAbsent(YutaAdditionsAbilityKey.normalize(name), ignored -> new TreeSet<>()).add(key);
    }

    /**
     * BASE_ID_TO_NAMES is not cleared; replaying it through register with loadingBaseNames false
     * rebuilds the id names without writing into the map being iterated.
     */
    private static void resetToBaseNames() {
        ID_TO_NAMES.clear();
        NAME_TO_KEYS.clear();
        SUGGESTIONS.clear();
        SCOPED_KEY_TO_NAMES.clear();
        BASE_ID_TO_NAMES.forEach((id, names) -> names.forEach(name -> register(id, name)));
    }

    /**
     * Prefers the key's first scoped name, then the id's base name; only when the id has no name
     * at all, so the label is "Ability N", is the caller's fallback text used instead.
     */
    private static String labelFor(YutaAdditionsAbilityKey key, int abilityId, String fallback) {
        Set<String> scoped = SCOPED_KEY_TO_NAMES.get(key);
        if (scoped != null && !scoped.isEmpty()) {
            return scoped.iterator().next();
        }
        String label = labelForId(abilityId);
        if (label.startsWith("Ability ") && fallback != null && !fallback.isBlank()) {
            return fallback;
        }
        return label;
    }

    private static String labelForId(int abilityId) {
        Set<String> names = ID_TO_NAMES.get(abilityId);
        return names == null || names.isEmpty() ? "Ability " + abilityId : names.iterator().next();
    }

    /**
     * Strips one pair of double quotes, and only when the text both starts and ends with one; a
     * lone quote character is left as is.
     */
    private static String stripQuotes(String input) {
        if (input.length() >= 2 && input.startsWith("\"") && input.endsWith("\"")) {
            return input.substring(1, input.length() - 1);
        }
        return input;
    }

    /**
     * Strips a trailing "(N)" only when N parses as an int and at least one character sits between
     * the parentheses; "Blue ()" and "Blue (x)" come back unchanged.
     */
    private static String stripTrailingFormattedId(String input) {
        if (!input.endsWith(")")) {
            return input;
        }
        int openIndex = input.lastIndexOf('(');
        if (openIndex < 0 || openIndex >= input.length() - 2) {
            return input;
        }
        try {
            Integer.parseInt(input.substring(openIndex + 1, input.length() - 1));
            return input.substring(0, openIndex).trim();
        } catch (NumberFormatException ignored) {
            return input;
        }
    }

    /**
     * Prefix test ignores case. Zero, negative or unparsable ids give empty, so text such as
     * "Ability 0" goes on to integer parsing and then name lookup.
     */
    private static OptionalInt parseAbilityPlaceholderId(String input) {
        String lower = input.toLowerCase(Locale.ROOT);
        if (!lower.startsWith("ability ")) {
            return OptionalInt.empty();
        }
        try {
            int id = Integer.parseInt(input.substring("ability ".length()).trim());
            return id > 0 ? OptionalInt.of(id) : OptionalInt.empty();
        } catch (NumberFormatException ignored) {
            return OptionalInt.empty();
        }
    }

    /**
     * Edits the scanned map in place. Curated entries apply only to techniques the scan found, so
     * a curated move never appears for an addon that is not installed.
     */
    private static void applyCuratedAddonNames(Map<YutaAdditionsAbilityKey, Set<String>> scanned) {
        if (scanned == null || scanned.isEmpty()) {
            return;
        }
        Set<String> installedTechniques = new TreeSet<>();
        scanned.keySet().forEach(key -> installedTechniques.add(YutaAdditionsAbilityKey.normalize(key.technique())));
        for (Map.Entry<YutaAdditionsAbilityKey, String> entry : CURATED_ADDON_NAMES.entrySet()) {
            YutaAdditionsAbilityKey curated = entry.getKey();
            if (!installedTechniques.contains(YutaAdditionsAbilityKey.normalize(curated.technique()))) {
                continue;
            }
            // Removal compares normalized technique and id, so a scanned key spelled differently
            // is replaced by the curated key and its label rather than kept alongside it.
            scanned.keySet().removeIf(key -> curated.abilityId() == key.abilityId()
                    && YutaAdditionsAbilityKey.normalize(curated.technique()).equals(YutaAdditionsAbilityKey.normalize(key.technique())));
            scanned.computeIfAbsent(curated, ignored -> new TreeSet<>(String.CASE_INSENSITIVE_ORDER)).add(entry.getValue());
        }
    }

    /**
     * Every technique uses ids 113–118, so the labels are keyed by technique and id; Map.copyOf
     * makes the result immutable.
     */
    private static Map<YutaAdditionsAbilityKey, String> curatedAddonNames() {
        Map<YutaAdditionsAbilityKey, String> names = new TreeMap<>();
        curated(names, "BombDevil", 113, "Pull My Pin");
        curated(names, "BombDevil", 114, "Point Blank");
        curated(names, "BombDevil", 115, "Human Warhead");
        curated(names, "BombDevil", 116, "Last Pin");
        curated(names, "BombDevil", 117, "Touch the Sky");
        curated(names, "BombDevil", 118, "All Yours");

        curated(names, "AntigravitySystem", 113, "Zero Lift");
        curated(names, "AntigravitySystem", 114, "Mass Hurl");
        curated(names, "AntigravitySystem", 115, "Hover State");
        curated(names, "AntigravitySystem", 116, "Mass Drop");
        curated(names, "AntigravitySystem", 117, "Mass Zone");
        curated(names, "AntigravitySystem", 118, "Event Horizon");

        curated(names, "Mythical Amber Beast", 113, "Thunderclap");
        curated(names, "Mythical Amber Beast", 114, "Direct Current");
        curated(names, "Mythical Amber Beast", 115, "Impulse Dash");
        curated(names, "Mythical Amber Beast", 116, "Force Conduction");
        curated(names, "Mythical Amber Beast", 117, "Feedback");
        curated(names, "Mythical Amber Beast", 118, "Technique Release: Mythical Beast Amber");

        curated(names, "Ratio", 113, "Ratio Slash");
        curated(names, "Ratio", 114, "Ratio Dash");
        curated(names, "Ratio", 115, "Collapse");
        curated(names, "Ratio", 116, "Apply Ratio");
        curated(names, "Ratio", 117, "Cut");
        curated(names, "Ratio", 118, "Revealing One's Hand");

        curated(names, "TechniqueExtinguishment", 113, "Choir of Heaven");
        curated(names, "TechniqueExtinguishment", 114, "Seventh Trumpet");
        curated(names, "TechniqueExtinguishment", 115, "Wings of Revelation");
        curated(names, "TechniqueExtinguishment", 116, "Seal of the Lamb");
        curated(names, "TechniqueExtinguishment", 117, "Maximum Output - Seraphim Manifest");
        curated(names, "TechniqueExtinguishment", 118, "God's Law");

        curated(names, "Phoenix", 113, "Hourai Cinderfall");
        curated(names, "Phoenix", 114, "Possessed by Phoenix");
        curated(names, "Phoenix", 115, "Honest Man's Death");
        curated(names, "Phoenix", 116, "Undying Phoenix Claws");
        curated(names, "Phoenix", 117, "Maximum Output - Imperishable Body");
        curated(names, "Phoenix", 118, "Crimson Lotus Phoenix Furnace");

        curated(names, "CursedSpeech", 113, "Explode");
        curated(names, "CursedSpeech", 114, "Don't Move");
        curated(names, "CursedSpeech", 115, "Blast Away");
        curated(names, "CursedSpeech", 116, "Get Twisted");
        curated(names, "CursedSpeech", 117, "Return");
        curated(names, "CursedSpeech", 118, "Die");
        return Map.copyOf(names);
    }

    private static void curated(Map<YutaAdditionsAbilityKey, String> names, String technique, int abilityId, String label) {
        // A repeated technique and id would replace the earlier label.
        names.put(YutaAdditionsAbilityKey.scoped(technique, abilityId), label);
    }

    /**
     * A scoped key paired with the label detectedMoves shows for it.
     */
    public record DetectedMove(YutaAdditionsAbilityKey key, String label) {
    }

    /**
     * Outcome of resolveCopyMove: error results carry a null key and an empty label, while success
     * results carry an empty error.
     */
    public record ResolveResult(YutaAdditionsAbilityKey key, String label, String error) {
        private static ResolveResult success(YutaAdditionsAbilityKey key, String label) {
            return new ResolveResult(key, label, "");
        }

        private static ResolveResult error(String error) {
            return new ResolveResult(null, "", error);
        }

        /**
         * Judged by the key alone, not by the error text.
         */
        public boolean success() {
            return key != null && key.isValid();
        }
    }

    /**
     * Three shapes: scoped with a key and its id, unscoped with a null key but a positive id, or
     * error with id 0.
     */
    private record AbilityResolve(YutaAdditionsAbilityKey key, int abilityId, String label, String error) {
        private static AbilityResolve scoped(YutaAdditionsAbilityKey key, String label) {
            return new AbilityResolve(key, key.abilityId(), label, "");
        }

        private static AbilityResolve unscoped(int abilityId, String label) {
            return new AbilityResolve(null, abilityId, label, "");
        }

        private static AbilityResolve error(String error) {
            return new AbilityResolve(null, 0, "", error);
        }

        /**
         * Success means no error text, so unscoped results with a null key count as success and
         * callers must check key separately.
         */
        private boolean success() {
            return error.isBlank();
        }
    }
}
