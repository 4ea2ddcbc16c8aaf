/*
 * Keeps the catalog of copyable moves, each a technique plus ability id with a label, three
 * multipliers and a max-output flag, built from hard-coded defaults and a JSON file that holds
 * only the differences. The static block fills the defaults, and rebuild() layers EXTRA_MOVES over
 * them, drops REMOVED_MOVES and the reserved id, and swaps in the two read views byTechnique and
 * byId that every lookup reads. loadCustomMoves, applyScreenTag, addCopyableMove and
 * removeCopyableMove change the two difference sets and then call rebuild(); all but the
 * failed-load path and an unchanged remove then save. The public methods that touch this shared
 * state are synchronized on the class. A separate chant-flow table, keyed by technique and id,
 * also decides each move's default max-output flag.
 */
package com.evtenor.yutaadditions;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import cursedfate.entity.ShinjukuShowdownGojoaEntity;
import cursedfate.entity.ShinjukuShowdownSukunaaEntity;
import cursedfate.entity.ShrineSpiritEntity;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.fml.loading.FMLPaths;

public final class YutaAdditionsCatalog {
   /**
    * isReservedAbilityId compares against this value, every lookup and mutator refuses it, and
    * rebuild() strips it, so no move with this id ever reaches byTechnique or byId.
    */
   public static final int COPY_ABILITY_ID = 53;
   /**
    * Ids that defaultMaxOutputCapable(int) treats as max-output whatever their technique; it is
    * consulted only when no chant-flow marker and no custom slot decide the case.
    */
   private static final Set<Integer> DEFAULT_MAX_OUTPUT_MOVES = Set.of(1, 3, 4, 54, 56, 71, 72, 77, 78, 80, 88, 89, 92, 95, 97);
   /**
    * Must initialise before the static block: move() builds MoveSpec through the three-argument
    * constructor, which reads this table through defaultMaxOutputCapable. Static field
    * initialisers run in textual order, so it is ready.
    */
   private static final Map<YutaAdditionsAbilityKey, Integer> DEFAULT_CHANT_FLOW = defaultChantFlowMap();
   private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
   private static final Path MOVES_FILE = FMLPaths.CONFIGDIR.get().resolve("yuta_additions_moves.json");
   private static final Path LEGACY_MOVES_FILE = FMLPaths.CONFIGDIR.get().resolve("yuta_copy_menu_moves.json");
   /**
    * Filled once by addDefault in the static block; insertion order follows the block, and each
    * list is immutable.
    */
   private static final Map<String, List<MoveSpec>> DEFAULT_BY_TECHNIQUE = new LinkedHashMap<>();
   /**
    * Moves that add to or differ from a default, keyed by technique-scoped key; the sorted map
    * gives the saved file a stable order.
    */
   private static final Map<YutaAdditionsAbilityKey, MoveSpec> EXTRA_MOVES = new TreeMap<>();
   /**
    * Default keys the user has switched off; rebuild() deletes them after the extras are merged.
    */
   private static final Set<YutaAdditionsAbilityKey> REMOVED_MOVES = new TreeSet<>();
   /**
    * Derived view, never edited in place: rebuild() builds a new map of immutable lists and swaps
    * the reference, so movesForTechnique can hand out the lists directly.
    */
   private static Map<String, List<MoveSpec>> byTechnique = new LinkedHashMap<>();
   /**
    * First move per ability id in the rebuild sort order, so with the defaults alone id 26 maps to
    * the Shrine entry and id 39 to PrivatePureLoveTrain, since those names sort before Vessel and
    * Puppet Manipulation.
    */
   private static Map<Integer, MoveSpec> byId = new LinkedHashMap<>();

   static {
      // Shrine and Vessel share ids 26 to 30, as do the two puppet techniques for 39 to 41; the
      // keys differ by technique, so both sets stay copyable.
      addDefault("LimitLess", move(1, "Lapse Blue"), move(3, "Reversal Red"), move(4, "Hollow Purple"));
      addDefault("Shrine", move(26, "Dismantle"), move(27, "Cleave"), move(28, "Spiderweb"), move(30, "Cleave Rush"));
      addDefault("Vessel", move(26, "Dismantle"), move(27, "Cleave"), move(28, "Spiderweb"), move(30, "Cleave Rush"));
      addDefault("WoggieBoggie", move(32, "Clap"), move(33, "Block Clap"), move(37, "Clap Downslam"));
      addDefault("PrivatePureLoveTrain", move(39, "Shutter Doors"), move(40, "Container Slam"), move(41, "Rough Energy Barrage"));
      addDefault("Puppet Manipulation", move(39, "Shutter Doors"), move(40, "Container Slam"), move(41, "Rough Energy Barrage"));
      addDefault("Star Rage", move(71, "Saturn"), move(72, "Jupiter"));
      addDefault("Disaster Flames", move(75, "Ember Insects"), move(76, "Molten Ground"), move(77, "Eruption"), move(78, "Lava Palm"));
      addDefault("Blood Manipulation", move(87, "Blood Meteorite"), move(88, "Slicing Exorcism"), move(90, "Convergence"), move(92, "Piercing Blood"));
      // Populates the views at class load so lookups work before any file is read.
      rebuild();
   }

   private YutaAdditionsCatalog() {
   }

   /**
    * The file holds only differences from the defaults. The new file is preferred and the legacy
    * file is read only when the new one is absent. The result is written back to the new file, so
    * legacy content moves over, unless the file could not be read; it is then left as it is.
    */
   public static synchronized void loadCustomMoves() {
      // Clearing first means a missing file leaves the catalog at pure defaults.
      EXTRA_MOVES.clear();
      REMOVED_MOVES.clear();
      Path loadPath = Files.exists(MOVES_FILE) ? MOVES_FILE : LEGACY_MOVES_FILE;
      if (Files.exists(loadPath)) {
         try {
            // Gson returns null for empty content, and an explicit null list overrides the field
            // default, which is why both levels are null-checked below.
            FileData data = GSON.fromJson(Files.readString(loadPath, StandardCharsets.UTF_8), FileData.class);
            if (data != null) {
               if (data.extraMoves != null) {
                  for (MoveData move : data.extraMoves) {
                     // Null entries and entries that toSpec rejects (invalid or reserved key) are
                     // skipped; a later entry for the same key replaces an earlier one.
                     MoveSpec spec = move == null ? null : move.toSpec();
                     if (spec != null) {
                        EXTRA_MOVES.put(spec.key(), spec);
                     }
                  }
               }

               if (data.removedMoves != null) {
                  for (KeyData key : data.removedMoves) {
                     YutaAdditionsAbilityKey copyKey = key == null ? null : key.toKey();
                     // Reserved ids are not filtered here, but rebuild() strips them from the
                     // views anyway.
                     if (copyKey != null && copyKey.isValid()) {
                        REMOVED_MOVES.add(copyKey);
                     }
                  }
               }
            }
         } catch (IOException | JsonSyntaxException exception) {
            YutaAdditionsMod.LOGGER.warn("could not load yuta additions move catalog {}", loadPath, exception);
            // Entries parsed before the error are discarded too, so a partly read file never takes
            // effect.
            EXTRA_MOVES.clear();
            REMOVED_MOVES.clear();
            rebuild();
            return;
         }
      }

      rebuild();
      // Writing back also normalises the file: cleaned or curated labels, clamped multipliers,
      // filled-in max-output flags, and dropped bad entries.
      saveCustomMoves();
   }

   /**
    * Serialises only the difference sets through MoveData and KeyData; an I/O failure is logged,
    * not thrown, and the in-memory catalog stays as it is.
    */
   public static synchronized void saveCustomMoves() {
      try {
         Files.createDirectories(MOVES_FILE.getParent());
         FileData data = new FileData();
         data.extraMoves = EXTRA_MOVES.values().stream().map(MoveData::from).toList();
         data.removedMoves = REMOVED_MOVES.stream().map(KeyData::from).toList();
         Files.writeString(MOVES_FILE, GSON.toJson(data), StandardCharsets.UTF_8);
      } catch (IOException exception) {
         YutaAdditionsMod.LOGGER.warn("could not save yuta additions move catalog {}", MOVES_FILE, exception);
      }
   }

   /**
    * Builds the list the editing screen shows: every move currently copyable, plus detected moves
    * not yet in the catalog. Each row carries a copyable flag, so the screen can tell the two
    * apart.
    */
   public static synchronized CompoundTag toScreenTag() {
      CompoundTag tag = new CompoundTag();
      ListTag list = new ListTag();
      Map<YutaAdditionsAbilityKey, MoveSpec> rows = new TreeMap<>();
      // Rows are keyed by scoped key, so a move present in several sources appears once.
      byTechnique.values().forEach(moves -> moves.forEach(move -> rows.put(move.key(), move)));

      for (YutaAdditionsAbilityNames.DetectedMove detected : YutaAdditionsAbilityNames.detectedMoves()) {
         if (!isReservedAbilityId(detected.key().abilityId())) {
            // putIfAbsent lets the configured entry win over the detected one; detected-only rows
            // get multipliers of 1.0 and the derived max-output flag.
            rows.putIfAbsent(
               detected.key(), new MoveSpec(detected.key().abilityId(), detected.label(), detected.key().technique())
            );
         }
      }

      // Sorted by technique ignoring case, then id, then label, so the screen order stays stable
      // between calls.
      rows.values()
         .stream()
         .sorted(
            Comparator.comparing(MoveSpec::technique, String.CASE_INSENSITIVE_ORDER)
               .thenComparingInt(MoveSpec::abilityId)
               .thenComparing(MoveSpec::label, String.CASE_INSENSITIVE_ORDER)
         )
         .forEach(move -> list.add(toScreenMoveTag(move)));
      tag.m_128365_("moves", list);
      return tag;
   }

   /**
    * Treats the screen's list as the whole new configuration: checked rows become the catalog,
    * unchecked defaults become removals, and the difference sets are rebuilt from nothing. A tag
    * without the moves list leaves everything untouched and saves nothing.
    */
   public static synchronized void applyScreenTag(CompoundTag tag) {
      if (tag != null && tag.m_128425_("moves", 9)) {
         ListTag list = tag.m_128437_("moves", 10);
         Map<YutaAdditionsAbilityKey, MoveSpec> selected = new TreeMap<>();

         for (int i = 0; i < list.size(); i++) {
            CompoundTag moveTag = list.m_128728_(i);
            // Unchecked rows never enter selected, and for a default key that is what later turns
            // it into a removal.
            if (moveTag.m_128471_("copyable")) {
               YutaAdditionsAbilityKey key = YutaAdditionsAbilityKey.scoped(moveTag.m_128461_("technique"), moveTag.m_128451_("abilityId"));
               if (key.isValid() && !isReservedAbilityId(key.abilityId())) {
                  // Label rule shared with the other entry points: clean it, use "Ability <id>"
                  // when blank, and let a curated label replace whatever was supplied.
                  String label = CursedFateBridge.clean(moveTag.m_128461_("label"));
                  if (label.isBlank()) {
                     label = "Ability " + key.abilityId();
                  }

                  label = YutaAdditionsAbilityNames.curatedLabel(key).orElse(label);
                  selected.put(
                     key,
                     new MoveSpec(
                        key.abilityId(),
                        label,
                        key.technique(),
                        multiplier(moveTag, "ceMultiplier"),
                        multiplier(moveTag, "damageMultiplier"),
                        multiplier(moveTag, "cooldownMultiplier"),
                        moveTag.m_128441_("maxOutputCapable") ? moveTag.m_128471_("maxOutputCapable") : defaultMaxOutputCapable(key.technique(), key.abilityId())
                     )
                  );
               }
            }
         }

         EXTRA_MOVES.clear();
         REMOVED_MOVES.clear();

         // Each default missing from the selection is recorded as removed, so unticking Shrine 27
         // stores one removal entry.
         for (YutaAdditionsAbilityKey defaultKey : defaultKeys()) {
            if (!selected.containsKey(defaultKey)) {
               REMOVED_MOVES.add(defaultKey);
            }
         }

         selected.forEach((key, move) -> {
            MoveSpec defaultMove = defaultMove(key);
            // A selected default equal to its built-in form in every field is not stored, which
            // keeps the file to differences; changing only its damage multiplier to 2.0 stores it
            // as an extra.
            if (defaultMove == null || !sameMove(defaultMove, move)) {
               EXTRA_MOVES.put(key, move);
            }
         });
         rebuild();
         saveCustomMoves();
      }
   }

   /**
    * Looks up by id alone; when several techniques share an id, the one that sorts first by
    * technique wins, for example 26 gives the Shrine move.
    */
   public static synchronized Optional<MoveSpec> byId(int abilityId) {
      return Optional.ofNullable(byId.get(abilityId));
   }

   /**
    * The technique spelling is resolved through canonical() inside movesForTechnique, so
    * differences that normalize() removes do not matter.
    */
   public static synchronized Optional<MoveSpec> moveFor(String technique, int abilityId) {
      return isReservedAbilityId(abilityId)
         ? Optional.empty()
         : Optional.ofNullable(moveForKey(YutaAdditionsAbilityKey.scoped(technique, abilityId)));
   }

   /**
    * Falls back in three steps: the configured move, then the built-in default even if removed,
    * then a move built from the label. For a valid, non-reserved key it therefore never returns
    * empty.
    */
   public static synchronized Optional<MoveSpec> debugMoveFor(YutaAdditionsAbilityKey key, String label) {
      if (key != null && key.isValid() && !isReservedAbilityId(key.abilityId())) {
         MoveSpec configured = moveForKey(key);
         if (configured != null) {
            return Optional.of(configured);
         } else {
            MoveSpec defaultMove = defaultMove(key);
            if (defaultMove != null) {
               return Optional.of(defaultMove);
            } else {
               String cleanLabel = CursedFateBridge.clean(label);
               if (cleanLabel.isBlank()) {
                  cleanLabel = "Ability " + key.abilityId();
               }

               cleanLabel = YutaAdditionsAbilityNames.curatedLabel(key).orElse(cleanLabel);
               return Optional.of(new MoveSpec(key.abilityId(), cleanLabel, key.technique()));
            }
         }
      } else {
         return Optional.empty();
      }
   }

   /**
    * A target whose technique resolves to blank yields an empty list.
    */
   public static synchronized List<MoveSpec> movesForTarget(Entity target) {
      String technique = targetTechnique(target);
      return technique.isBlank() ? List.of() : movesForTechnique(technique);
   }

   public static synchronized List<MoveSpec> movesForTechnique(String technique) {
      // Maps any spelling to the stored technique name before the lookup.
      String key = canonical(technique);
      List<MoveSpec> moves = byTechnique.get(key);
      // The returned list is the immutable list from rebuild(), or an empty one.
      return moves == null ? List.of() : moves;
   }

   /**
    * Two showdown entity types resolve to fixed techniques, LimitLess for the Gojoa one and Shrine
    * for the Sukunaa and shrine-spirit ones; every other entity is resolved by CursedFateBridge.
    * Not synchronized because it reads no catalog state.
    */
   public static String targetTechnique(Entity target) {
      return target instanceof ShinjukuShowdownGojoaEntity
         ? "LimitLess"
         : (!(target instanceof ShinjukuShowdownSukunaaEntity) && !(target instanceof ShrineSpiritEntity) ? CursedFateBridge.targetTechnique(target) : "Shrine");
   }

   /**
    * The owner is only null-checked; the decision rests on whether the target's technique has at
    * least one copyable move.
    */
   public static boolean allowedTarget(Entity owner, Entity target) {
      if (owner != null && target != null) {
         String technique = targetTechnique(target);
         return technique.isBlank() ? false : !movesForTechnique(technique).isEmpty();
      } else {
         return false;
      }
   }

   /**
    * Copies because the catalog lists are immutable, and returns null when the target has nothing
    * copyable.
    */
   public static synchronized MoveSpec randomMove(Entity target, RandomSource random) {
      List<MoveSpec> moves = new ArrayList<>(movesForTarget(target));
      if (moves.isEmpty()) {
         return null;
      } else {
         // The chosen index refers to the id-ordered list, so for the LimitLess defaults 1, 3 and
         // 4, index 2 gives Hollow Purple.
         moves.sort(Comparator.comparingInt(MoveSpec::abilityId));
         return moves.get(random.m_188503_(moves.size()));
      }
   }

   /**
    * Re-enables a removed default and records an extra only when the rebuilt spec differs from the
    * default. The new spec has multipliers of 1.0, so re-adding an existing extra resets its
    * multipliers. It returns true and saves on every valid key, even if nothing changed.
    */
   public static synchronized boolean addCopyableMove(YutaAdditionsAbilityKey key, String label) {
      if (key != null && key.isValid() && !isReservedAbilityId(key.abilityId())) {
         String cleanLabel = CursedFateBridge.clean(label);
         if (cleanLabel.isBlank()) {
            cleanLabel = "Ability " + key.abilityId();
         }

         cleanLabel = YutaAdditionsAbilityNames.curatedLabel(key).orElse(cleanLabel);
         MoveSpec spec = new MoveSpec(key.abilityId(), cleanLabel, key.technique());
         REMOVED_MOVES.remove(key);
         MoveSpec defaultMove = defaultMove(key);
         if (defaultMove == null || !sameMove(defaultMove, spec)) {
            EXTRA_MOVES.put(key, spec);
         }

         rebuild();
         saveCustomMoves();
         return true;
      } else {
         return false;
      }
   }

   /**
    * Drops any extra for the key and, for a default key, marks it removed. changed is true only if
    * one of these actually altered state, and only then is the file written.
    */
   public static synchronized boolean removeCopyableMove(YutaAdditionsAbilityKey key) {
      if (key != null && key.isValid() && !isReservedAbilityId(key.abilityId())) {
         boolean changed = EXTRA_MOVES.remove(key) != null;
         if (defaultMove(key) != null) {
            changed |= REMOVED_MOVES.add(key);
         }

         rebuild();
         if (changed) {
            saveCustomMoves();
         }

         return changed;
      } else {
         return false;
      }
   }

   public static synchronized boolean isCopyable(String technique, int abilityId) {
      // Copyable means present in the rebuilt view under the canonical technique name.
      return isReservedAbilityId(abilityId) ? false : moveForKey(YutaAdditionsAbilityKey.scoped(technique, abilityId)) != null;
   }

   /**
    * Returns a fresh sorted set, so callers may change it without touching the catalog.
    */
   public static synchronized Set<YutaAdditionsAbilityKey> copyableKeys() {
      Set<YutaAdditionsAbilityKey> keys = new TreeSet<>();
      byTechnique.values().forEach(moves -> moves.forEach(move -> keys.add(move.key())));
      return keys;
   }

   /**
    * One line per move, formatted as technique, label and id, in technique order and then id
    * order.
    */
   public static synchronized List<String> describeCopyableMoves() {
      List<String> lines = new ArrayList<>();
      byTechnique.forEach((technique, moves) -> {
         if (!moves.isEmpty()) {
            for (MoveSpec move : moves) {
               lines.add(technique + " " + move.label() + " " + move.abilityId());
            }
         }
      });
      return lines;
   }

   /**
    * Maps any spelling to the stored technique name by comparing normalize() forms. It tries the
    * live view first, then the defaults, which also covers a technique whose defaults were all
    * removed, then the extras. If none match, it returns the cleaned input unchanged.
    */
   public static synchronized String canonical(String technique) {
      String clean = CursedFateBridge.clean(technique);

      for (String key : byTechnique.keySet()) {
         if (YutaAdditionsAbilityKey.normalize(key).equals(YutaAdditionsAbilityKey.normalize(clean))) {
            return key;
         }
      }

      for (String key : DEFAULT_BY_TECHNIQUE.keySet()) {
         if (YutaAdditionsAbilityKey.normalize(key).equals(YutaAdditionsAbilityKey.normalize(clean))) {
            return key;
         }
      }

      for (MoveSpec move : EXTRA_MOVES.values()) {
         if (YutaAdditionsAbilityKey.normalize(move.technique()).equals(YutaAdditionsAbilityKey.normalize(clean))) {
            return move.technique();
         }
      }

      return clean;
   }

   /**
    * Layers in a fixed order: defaults first, then extras overwrite the same key, then removals
    * delete it, and reserved ids go last. Swapping the order of the extras and the removals would
    * let a removed default come back.
    */
   private static void rebuild() {
      Map<YutaAdditionsAbilityKey, MoveSpec> moves = new TreeMap<>();
      DEFAULT_BY_TECHNIQUE.values().forEach(list -> list.forEach(move -> moves.put(move.key(), move)));
      EXTRA_MOVES.values().forEach(move -> moves.put(move.key(), move));
      REMOVED_MOVES.forEach(moves::remove);
      moves.keySet().removeIf(key -> isReservedAbilityId(key.abilityId()));
      Map<String, List<MoveSpec>> nextByTechnique = new LinkedHashMap<>();
      Map<Integer, MoveSpec> nextById = new LinkedHashMap<>();
      // Sorting here leaves each technique's list in id order and decides which technique byId
      // keeps for a shared id.
      moves.values().stream().sorted(Comparator.comparing(MoveSpec::technique, String.CASE_INSENSITIVE_ORDER).thenComparingInt(MoveSpec::abilityId)).forEach(move -> {
         nextByTechnique.computeIfAbsent(move.technique(), ignored -> new ArrayList<>()).add(move);
         nextById.putIfAbsent(move.abilityId(), move);
      });
      // Each list is frozen with List.copyOf; the HashMap::putAll combiner is only used by
      // parallel streams, and this stream is sequential.
      byTechnique = nextByTechnique.entrySet()
         .stream()
         .collect(LinkedHashMap::new, (map, entry) -> map.put(entry.getKey(), List.copyOf(entry.getValue())), HashMap::putAll);
      byId = nextById;
   }

   /**
    * The copyable flag is computed live, so rows that toScreenTag took only from detected moves
    * report false.
    */
   private static CompoundTag toScreenMoveTag(MoveSpec move) {
      CompoundTag tag = new CompoundTag();
      tag.m_128359_("technique", move.technique());
      tag.m_128405_("abilityId", move.abilityId());
      tag.m_128359_("label", move.label());
      tag.m_128347_("ceMultiplier", move.ceMultiplier());
      tag.m_128347_("damageMultiplier", move.damageMultiplier());
      tag.m_128347_("cooldownMultiplier", move.cooldownMultiplier());
      tag.m_128379_("maxOutputCapable", move.maxOutputCapable());
      tag.m_128379_("copyable", isCopyable(move.technique(), move.abilityId()));
      return tag;
   }

   private static double multiplier(CompoundTag tag, String key) {
      // A missing key means 1.0, and the result then goes through the same clamp as MoveSpec.
      return clampMultiplier(tag != null && tag.m_128441_(key) ? tag.m_128459_(key) : 1.0);
   }

   /**
    * Non-finite input becomes 1.0, and other values are held to the range 0 to 10, so 12.5 gives
    * 10 and -2 gives 0.
    */
   private static double clampMultiplier(double value) {
      if (!Double.isFinite(value)) {
         return 1.0;
      } else {
         return Math.max(0.0, Math.min(10.0, value));
      }
   }

   public static boolean isReservedAbilityId(int abilityId) {
      return abilityId == COPY_ABILITY_ID;
   }

   /**
    * Because && binds tighter than ||, the scanner is asked only for ids with no custom slot, and
    * the listed ids are true regardless of any slot.
    */
   public static boolean defaultMaxOutputCapable(int abilityId) {
      return DEFAULT_MAX_OUTPUT_MOVES.contains(abilityId)
         || YutaAdditionsAddonAbilityDispatcher.customSlotForAbility(abilityId) <= 0
            && YutaAdditionsAddonAbilityScanner.detectedMaxOutputAbility(abilityId);
   }

   /**
    * A chant-flow marker decides first, with 4 or 5 meaning max-output: LimitLess 4 has marker 5
    * and is true, LimitLess 2 has marker 2 and is false. Without a marker, custom-slot ids ask the
    * scanner per technique and the rest fall back to the id-only rule.
    */
   public static boolean defaultMaxOutputCapable(String technique, int abilityId) {
      int marker = defaultChantFlowMarker(technique, abilityId);
      if (marker >= 0) {
         return marker == 4 || marker == 5;
      } else if (YutaAdditionsAddonAbilityDispatcher.customSlotForAbility(abilityId) > 0) {
         return YutaAdditionsAddonAbilityScanner.detectedMaxOutputAbility(technique, abilityId);
      } else {
         return defaultMaxOutputCapable(abilityId);
      }
   }

   /**
    * Returns the table marker when one applies; otherwise a move judged max-output gets 5 and any
    * other move gets 0, and the reserved id is always 0.
    */
   public static int defaultChantFlow(String technique, int abilityId) {
      if (isReservedAbilityId(abilityId)) {
         return 0;
      } else {
         int marker = defaultChantFlowMarker(technique, abilityId);
         if (marker >= 0) {
            return marker;
         } else if (YutaAdditionsAddonAbilityDispatcher.customSlotForAbility(abilityId) > 0) {
            return YutaAdditionsAddonAbilityScanner.detectedMaxOutputAbility(technique, abilityId) ? 5 : 0;
         } else {
            return defaultMaxOutputCapable(abilityId) ? 5 : 0;
         }
      }
   }

   /**
    * Matches the normalized technique and id exactly first; -1 means no marker.
    */
   private static int defaultChantFlowMarker(String technique, int abilityId) {
      String normalizedTechnique = YutaAdditionsAbilityKey.normalize(technique);

      for (Entry<YutaAdditionsAbilityKey, Integer> entry : DEFAULT_CHANT_FLOW.entrySet()) {
         YutaAdditionsAbilityKey key = entry.getKey();
         if (key.abilityId() == abilityId && YutaAdditionsAbilityKey.normalize(key.technique()).equals(normalizedTechnique)) {
            return entry.getValue();
         }
      }

      // For ids with a custom slot the search ends here; the id-only fallback below would
      // otherwise take another technique's marker for a shared id.
      if (YutaAdditionsAddonAbilityDispatcher.customSlotForAbility(abilityId) > 0) {
         return -1;
      } else {
         // Id-only fallback: an id listed under a single technique lends that marker to any
         // spelling, so id 95 resolves to 4 under any name when 95 has no custom slot.
         for (Entry<YutaAdditionsAbilityKey, Integer> entry : DEFAULT_CHANT_FLOW.entrySet()) {
            if (entry.getKey().abilityId() == abilityId) {
               return entry.getValue();
            }
         }

         return -1;
      }
   }

   /**
    * A null move counts as 0.
    */
   public static int defaultChantFlow(MoveSpec move) {
      return move == null ? 0 : defaultChantFlow(move.technique(), move.abilityId());
   }

   private static Set<YutaAdditionsAbilityKey> defaultKeys() {
      Set<YutaAdditionsAbilityKey> keys = new TreeSet<>();
      DEFAULT_BY_TECHNIQUE.values().forEach(moves -> moves.forEach(move -> keys.add(move.key())));
      return keys;
   }

   /**
    * Goes through movesForTechnique, so the key's technique is canonicalised, then scans that
    * technique's list for the id.
    */
   private static MoveSpec moveForKey(YutaAdditionsAbilityKey key) {
      for (MoveSpec move : movesForTechnique(key.technique())) {
         if (move.abilityId() == key.abilityId()) {
            return move;
         }
      }

      return null;
   }

   /**
    * Reads the built-in table directly and ignores REMOVED_MOVES, so it still answers for a
    * removed default; callers use it to ask whether a key is a default at all.
    */
   private static MoveSpec defaultMove(YutaAdditionsAbilityKey key) {
      for (Entry<String, List<MoveSpec>> entry : DEFAULT_BY_TECHNIQUE.entrySet()) {
         if (YutaAdditionsAbilityKey.normalize(entry.getKey()).equals(YutaAdditionsAbilityKey.normalize(key.technique()))) {
            for (MoveSpec move : entry.getValue()) {
               if (move.abilityId() == key.abilityId()) {
                  return move;
               }
            }
         }
      }

      return null;
   }

   /**
    * Labels must match exactly, including case, and techniques only after normalize(); multipliers
    * go through Double.compare, so any difference in their values counts.
    */
   private static boolean sameMove(MoveSpec left, MoveSpec right) {
      return left.abilityId() == right.abilityId()
         && left.label().equals(right.label())
         && YutaAdditionsAbilityKey.normalize(left.technique()).equals(YutaAdditionsAbilityKey.normalize(right.technique()))
         && Double.compare(left.ceMultiplier(), right.ceMultiplier()) == 0
         && Double.compare(left.damageMultiplier(), right.damageMultiplier()) == 0
         && Double.compare(left.cooldownMultiplier(), right.cooldownMultiplier()) == 0
         && left.maxOutputCapable() == right.maxOutputCapable();
   }

   /**
    * The empty technique is a placeholder that addDefault replaces, and the max-output flag is
    * computed with that empty technique.
    */
   private static MoveSpec move(int abilityId, String label) {
      return new MoveSpec(abilityId, label, "");
   }

   /**
    * Each move is re-stamped with this technique, and a second call for the same technique
    * replaces the first list.
    */
   private static void addDefault(String technique, MoveSpec... moves) {
      List<MoveSpec> list = new ArrayList<>();

      for (MoveSpec move : moves) {
         list.add(move.withTechnique(technique));
      }

      DEFAULT_BY_TECHNIQUE.put(technique, List.copyOf(list));
   }

   /**
    * Collects the markers into a sorted map and returns an immutable copy; each value is passed
    * through CursedFateBridge.clampChantFlow on the way in.
    */
   private static Map<YutaAdditionsAbilityKey, Integer> defaultChantFlowMap() {
      Map<YutaAdditionsAbilityKey, Integer> values = new TreeMap<>();
      chantFlow(values, "Blood Manipulation", 87, 3);
      chantFlow(values, "Blood Manipulation", 88, 5);
      chantFlow(values, "Blood Manipulation", 89, 5);
      chantFlow(values, "Blood Manipulation", 90, 0);
      chantFlow(values, "Blood Manipulation", 91, 0);
      chantFlow(values, "Blood Manipulation", 92, 5);
      chantFlow(values, "Calamitous Shrine", 95, 4);
      chantFlow(values, "Calamitous Shrine", 96, 5);
      chantFlow(values, "Calamitous Shrine", 97, 5);
      chantFlow(values, "Calamitous Shrine", 98, 5);
      chantFlow(values, "Calamitous Shrine", 99, 0);
      chantFlow(values, "Cursed Partners", 51, 0);
      chantFlow(values, "Cursed Partners", 52, 0);
      chantFlow(values, "Cursed Partners", 54, 4);
      chantFlow(values, "Cursed Partners", 56, 4);
      chantFlow(values, "Disaster Flames", 75, 3);
      chantFlow(values, "Disaster Flames", 76, 3);
      chantFlow(values, "Disaster Flames", 77, 4);
      chantFlow(values, "Disaster Flames", 78, 5);
      chantFlow(values, "Disaster Flames", 80, 5);
      chantFlow(values, "Heavenly Restriction", 57, 0);
      chantFlow(values, "Heavenly Restriction", 58, 0);
      chantFlow(values, "Heavenly Restriction", 59, 0);
      chantFlow(values, "Heavenly Restriction", 60, 0);
      chantFlow(values, "Heavenly Restriction", 61, 0);
      chantFlow(values, "Heavenly Restriction", 62, 0);
      chantFlow(values, "LimitLess", 1, 4);
      chantFlow(values, "LimitLess", 2, 2);
      chantFlow(values, "LimitLess", 3, 4);
      chantFlow(values, "LimitLess", 4, 5);
      chantFlow(values, "LimitLess", 5, 0);
      chantFlow(values, "LimitLess", 6, 0);
      chantFlow(values, "PrivatePureLoveTrain", 38, 3);
      chantFlow(values, "PrivatePureLoveTrain", 39, 3);
      chantFlow(values, "PrivatePureLoveTrain", 40, 1);
      chantFlow(values, "PrivatePureLoveTrain", 41, 0);
      chantFlow(values, "PrivatePureLoveTrain", 42, 0);
      chantFlow(values, "PrivatePureLoveTrain", 43, 0);
      chantFlow(values, "Puppet Manipulation", 44, 0);
      chantFlow(values, "Puppet Manipulation", 45, 0);
      chantFlow(values, "Puppet Manipulation", 46, 0);
      chantFlow(values, "Puppet Manipulation", 47, 0);
      chantFlow(values, "Puppet Manipulation", 48, 0);
      chantFlow(values, "Shrine", 26, 3);
      chantFlow(values, "Shrine", 27, 3);
      chantFlow(values, "Shrine", 28, 3);
      chantFlow(values, "Shrine", 29, 0);
      chantFlow(values, "Shrine", 30, 1);
      chantFlow(values, "Shrine", 31, 0);
      chantFlow(values, "Soul Shrine", 81, 0);
      chantFlow(values, "Soul Shrine", 82, 1);
      chantFlow(values, "Soul Shrine", 83, 2);
      chantFlow(values, "Soul Shrine", 84, 1);
      chantFlow(values, "Soul Shrine", 85, 0);
      chantFlow(values, "Soul Shrine", 86, 0);
      chantFlow(values, "Star Rage", 69, 0);
      chantFlow(values, "Star Rage", 70, 0);
      chantFlow(values, "Star Rage", 71, 4);
      chantFlow(values, "Star Rage", 72, 4);
      chantFlow(values, "Star Rage", 74, 0);
      chantFlow(values, "Unsealed LimitLess", 101, 4);
      chantFlow(values, "Unsealed LimitLess", 102, 2);
      chantFlow(values, "Unsealed LimitLess", 103, 4);
      chantFlow(values, "Unsealed LimitLess", 104, 5);
      chantFlow(values, "Unsealed LimitLess", 105, 0);
      chantFlow(values, "Unsealed LimitLess", 106, 0);
      chantFlow(values, "Vessel", 26, 3);
      chantFlow(values, "Vessel", 27, 3);
      chantFlow(values, "Vessel", 28, 3);
      chantFlow(values, "Vessel", 29, 0);
      chantFlow(values, "Vessel", 31, 0);
      chantFlow(values, "Vessel", 50, 0);
      chantFlow(values, "WoggieBoggie", 32, 3);
      chantFlow(values, "WoggieBoggie", 33, 0);
      chantFlow(values, "WoggieBoggie", 34, 0);
      chantFlow(values, "WoggieBoggie", 35, 0);
      chantFlow(values, "WoggieBoggie", 36, 0);
      chantFlow(values, "WoggieBoggie", 37, 0);
      // The position in the marker list is the slot, so AuraMonster gives slot 0 marker 0 up to
      // slot 5 marker 5.
      addonChantFlow(values, "TechniqueExtinguishment", 4, 5, 5, 5, 0, 5);
      addonChantFlow(values, "MaliceAndLight", 3, 5, 4, 1, 0, 0);
      addonChantFlow(values, "BombDevil", 1, 3, 3, 3, 2, 0);
      addonChantFlow(values, "Phoenix", 4, 4, 5, 5, 2, 5);
      addonChantFlow(values, "Cursed_Papilion", 2, 5, 0, 4, 0, 0);
      addonChantFlow(values, "Mythical Amber Beast", 4, 5, 5, 5, 1, 1);
      addonChantFlow(values, "BlackBirdManipulation", 2, 2, 1, 3, 0, 0);
      addonChantFlow(values, "AuraMonster", 0, 1, 2, 3, 4, 5);
      addonChantFlow(values, "Miracles", 1, 0, 3, 0, 1, 1);
      addonChantFlow(values, "Mitosis", 0, 2, 2, 2, 0, 0);
      addonChantFlow(values, "SoulSurvivor", 4, 3, 4, 3, 0, 0);
      addonChantFlow(values, "AntigravitySystem", 3, 0, 2, 3, 1, 0);
      addonChantFlow(values, "Bookworm", 4, 4, 4, 4, 0, 5);
      addonChantFlow(values, "GWarstaff", 0, 0, 0, 0, 0, 2);
      addonChantFlow(values, "WitherRose", 3, 3, 0, 0, 1, 0);
      addonChantFlow(values, "CursedSpeech", 0, 2, 2, 2, 0, 0);
      addonChantFlow(values, "DisasterPlants", 4, 2, 5, 0, 0, 5);
      addonChantFlow(values, "HarmonyAndChaos", 2, 4, 5, 4, 0, 5);
      addonChantFlow(values, "LoudCloud", 2, 2, 3, 0, 1, 0);
      addonChantFlow(values, "ProjectionSorcery", 4, 4, 4, 0, 4, 0);
      addonChantFlow(values, "IceFormation", 1, 5, 2, 0, 5, 0);
      addonChantFlow(values, "LoveRendezvous", 1, 2, 0, 0, 0, 0);
      addonChantFlow(values, "TheStrongestOfAllTimes", 4, 4, 4, 4, 4, 5);
      addonChantFlow(values, "Ratio", 4, 4, 5, 0, 5, 0);
      addonChantFlow(values, "SoloForbiddenArea", 1, 2, 0, 0, 0, 0);
      return Map.copyOf(values);
   }

   private static void chantFlow(Map<YutaAdditionsAbilityKey, Integer> values, String technique, int abilityId, int chantFlow) {
      values.put(YutaAdditionsAbilityKey.scoped(technique, abilityId), CursedFateBridge.clampChantFlow(chantFlow));
   }

   // Addon techniques use ability ids starting at 113, one per slot.
   private static void addonChantFlow(Map<YutaAdditionsAbilityKey, Integer> values, String technique, int... markers) {
      for (int slot = 0; slot < markers.length; slot++) {
         chantFlow(values, technique, YutaAdditionsAddonAbilityDispatcher.FIRST_CUSTOM_ABILITY_ID + slot, markers[slot]);
      }
   }

   /**
    * The compact constructor below runs for every construction path, including file data, screen
    * tags and withTechnique, so no MoveSpec ever holds an unclamped multiplier.
    */
   public record MoveSpec(int abilityId, String label, String technique, double ceMultiplier, double damageMultiplier, double cooldownMultiplier, boolean maxOutputCapable) {
      /**
       * Neutral multipliers of 1.0 and a max-output flag derived from the chant-flow table.
       */
      public MoveSpec(int abilityId, String label, String technique) {
         this(
            abilityId,
            label,
            technique,
            1.0,
            1.0,
            1.0,
            YutaAdditionsCatalog.defaultMaxOutputCapable(technique, abilityId)
         );
      }

      /**
       * Keeps the given multipliers, which are clamped below, and derives the max-output flag from
       * the technique and id.
       */
      public MoveSpec(int abilityId, String label, String technique, double ceMultiplier, double damageMultiplier, double cooldownMultiplier) {
         this(
            abilityId,
            label,
            technique,
            ceMultiplier,
            damageMultiplier,
            cooldownMultiplier,
            YutaAdditionsCatalog.defaultMaxOutputCapable(technique, abilityId)
         );
      }

      public MoveSpec {
         ceMultiplier = YutaAdditionsCatalog.clampMultiplier(ceMultiplier);
         damageMultiplier = YutaAdditionsCatalog.clampMultiplier(damageMultiplier);
         cooldownMultiplier = YutaAdditionsCatalog.clampMultiplier(cooldownMultiplier);
      }

      /**
       * Copies the existing max-output flag instead of deriving it again for the new technique, so
       * each default keeps the flag that move() computed.
       */
      private MoveSpec withTechnique(String technique) {
         return new MoveSpec(
            this.abilityId, this.label, technique, this.ceMultiplier, this.damageMultiplier, this.cooldownMultiplier, this.maxOutputCapable
         );
      }

      /**
       * Catalog maps and sets are keyed by this scoped key.
       */
      private YutaAdditionsAbilityKey key() {
         return YutaAdditionsAbilityKey.scoped(this.technique, this.abilityId);
      }
   }

   /**
    * Shape of the JSON file; Gson uses the field names as keys, and a field absent from the file
    * keeps its empty default.
    */
   private static final class FileData {
      private List<MoveData> extraMoves = List.of();
      private List<KeyData> removedMoves = List.of();
   }

   /**
    * A removal entry stores only the technique and id.
    */
   private static final class KeyData {
      private String technique = "";
      private int abilityId;

      private static KeyData from(YutaAdditionsAbilityKey key) {
         KeyData data = new KeyData();
         data.technique = key.technique();
         data.abilityId = key.abilityId();
         return data;
      }

      private YutaAdditionsAbilityKey toKey() {
         return YutaAdditionsAbilityKey.scoped(this.technique, this.abilityId);
      }
   }

   /**
    * maxOutputCapable is a boxed Boolean so that a file without it reads as null and toSpec
    * derives the default instead of taking false.
    */
   private static final class MoveData {
      private String technique = "";
      private int abilityId;
      private String label = "";
      private double ceMultiplier = 1.0;
      private double damageMultiplier = 1.0;
      private double cooldownMultiplier = 1.0;
      private Boolean maxOutputCapable;

      private static MoveData from(MoveSpec move) {
         MoveData data = new MoveData();
         data.technique = move.technique();
         data.abilityId = move.abilityId();
         data.label = move.label();
         data.ceMultiplier = move.ceMultiplier();
         data.damageMultiplier = move.damageMultiplier();
         data.cooldownMultiplier = move.cooldownMultiplier();
         data.maxOutputCapable = move.maxOutputCapable();
         return data;
      }

      /**
       * Returns null for an invalid or reserved key, which loadCustomMoves skips; the label
       * follows the same clean, fallback and curated rule as the screen path.
       */
      private MoveSpec toSpec() {
         YutaAdditionsAbilityKey key = YutaAdditionsAbilityKey.scoped(this.technique, this.abilityId);
         if (key.isValid() && !YutaAdditionsCatalog.isReservedAbilityId(key.abilityId())) {
            String cleanLabel = CursedFateBridge.clean(this.label);
            if (cleanLabel.isBlank()) {
               cleanLabel = "Ability " + this.abilityId;
            }

            cleanLabel = YutaAdditionsAbilityNames.curatedLabel(key).orElse(cleanLabel);
            return new MoveSpec(
               this.abilityId,
               cleanLabel,
               key.technique(),
               this.ceMultiplier,
               this.damageMultiplier,
               this.cooldownMultiplier,
               this.maxOutputCapable == null ? YutaAdditionsCatalog.defaultMaxOutputCapable(key.technique(), this.abilityId) : this.maxOutputCapable
            );
         } else {
            return null;
         }
      }
   }
}
