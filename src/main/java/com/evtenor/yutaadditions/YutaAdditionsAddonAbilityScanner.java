/*
 * Reads the bytecode of installed mod files with ASM to collect add-on move names by technique and
 * ability id, and to note which ability ids touch a MaximumOutput field. scanInstalled goes
 * through each mod file, skipping those made only of listed mod ids, and scans each jar or
 * directory in two passes. The first pass over every class records TECHNIQUE_NAME constants by
 * owning class, and the second pass over ability-description classes reads string constants as
 * move names. Per-file ScanResults merge into the returned map and into two static sets, which the
 * detectedMaxOutputAbility queries read until the next scan replaces them.
 */
package com.evtenor.yutaadditions;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public final class YutaAdditionsAddonAbilityScanner {
    /**
     * Lower bound of the id range this scanner accepts for add-on abilities; ids below it only
     * count when they arrive as custom slots 1 to 6.
     */
    private static final int MIN_ADDON_ABILITY_ID = 100;
    private static final int MAX_ABILITY_ID = 9999;
    /**
     * A mod file is skipped only when every mod id it declares is in this set.
     */
    private static final Set<String> SKIPPED_MOD_IDS = Set.of(
            "minecraft", "forge", "javafml", "fmlcore", "mclanguage", "lowcodefml",
            "cursedfate", "yuta_additions"
    );
    /**
     * Replaced wholesale at the end of each scanInstalled call; until the first call both sets are
     * empty, so the queries return false.
     */
    private static Set<Integer> detectedMaxOutputAbilities = Set.of();
    private static Set<YutaAdditionsAbilityKey> detectedMaxOutputKeys = Set.of();

    private YutaAdditionsAddonAbilityScanner() {
    }

    /**
     * Returns names keyed by technique and ability id, merged across files in mod-list order. A
     * RuntimeException stops the loop, but whatever was merged so far is still returned and
     * published to the static sets.
     */
    public static Map<YutaAdditionsAbilityKey, Set<String>> scanInstalled() {
        Map<YutaAdditionsAbilityKey, Set<String>> names = new LinkedHashMap<>();
        Set<Integer> maxOutputAbilities = new TreeSet<>();
        Set<YutaAdditionsAbilityKey> maxOutputKeys = new TreeSet<>();
        try {
            for (IModFileInfo modFile : ModList.get().getModFiles()) {
                if (shouldSkip(modFile)) {
                    continue;
                }

                // Each file gets its own ScanResult, so a technique found in one file never scopes
                // move names found in another.
                ScanResult result = scanPath(modFile.getFile().getFilePath());
                result.copyTo(names);
                result.copyMaxOutputTo(maxOutputAbilities, maxOutputKeys);
            }
        } catch (RuntimeException exception) {
            YutaAdditionsMod.LOGGER.warn("could not scan installed Cursed Fate add-on moves", exception);
        }
        detectedMaxOutputAbilities = Set.copyOf(maxOutputAbilities);
        detectedMaxOutputKeys = Set.copyOf(maxOutputKeys);
        return names;
    }

    public static boolean detectedMaxOutputAbility(int abilityId) {
        return detectedMaxOutputAbilities.contains(abilityId);
    }

    /**
     * Matches only keys that were scoped, either by a method that referenced a technique or by a
     * file that declared exactly one technique.
     */
    public static boolean detectedMaxOutputAbility(String technique, int abilityId) {
        return detectedMaxOutputKeys.contains(YutaAdditionsAbilityKey.scoped(technique, abilityId));
    }

    /**
     * Returns false as soon as one mod id is outside the skip set; a file that declares no mods
     * falls through the loop and is skipped.
     */
    private static boolean shouldSkip(IModFileInfo modFile) {
        for (IModInfo modInfo : modFile.getMods()) {
            if (!SKIPPED_MOD_IDS.contains(modInfo.getModId())) {
                return false;
            }
        }
        return true;
    }

    /**
     * A null path, or a path that is neither a regular file nor a directory, yields an empty
     * result.
     */
    private static ScanResult scanPath(Path path) {
        ScanResult result = new ScanResult();
        if (path == null) {
            return result;
        }

        if (Files.isRegularFile(path)) {
            scanJar(path, result);
        } else if (Files.isDirectory(path)) {
            scanDirectory(path, result);
        }
        return result;
    }

    /**
     * Two passes are needed because the second pass resolves technique names by owning class and
     * by value, and those are filled in while the first pass walks every class. A class that fails
     * to read is skipped on its own; a jar that cannot be opened gives an empty result.
     */
    private static void scanJar(Path path, ScanResult result) {
        try (ZipFile zipFile = new ZipFile(path.toFile())) {
            List<? extends ZipEntry> entries = Collections.list(zipFile.entries()).stream()
                    .filter(entry -> isClass(entry.getName()))
                    .toList();
            for (ZipEntry entry : entries) {
                try (InputStream stream = zipFile.getInputStream(entry)) {
                    scanClass(stream, result, false);
                } catch (IOException | RuntimeException ignored) {
                }
            }
            for (ZipEntry entry : entries) {
                if (isAbilityDescriptionClass(entry.getName())) {
                    try (InputStream stream = zipFile.getInputStream(entry)) {
                        scanClass(stream, result, true);
                    } catch (IOException | RuntimeException ignored) {
                    }
                }
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Works like scanJar for exploded directories; names are tested relative to the root so that
     * path segments above the root never count toward the class-name checks.
     */
    private static void scanDirectory(Path root, ScanResult result) {
        try (Stream<Path> paths = Files.walk(root)) {
            List<Path> classFiles = paths.filter(Files::isRegularFile)
                    .filter(file -> isClass(root.relativize(file).toString()))
                    .toList();
            for (Path path : classFiles) {
                try (InputStream stream = Files.newInputStream(path)) {
                    scanClass(stream, result, false);
                } catch (IOException | RuntimeException ignored) {
                }
            }
            for (Path path : classFiles) {
                if (isAbilityDescriptionClass(root.relativize(path).toString())) {
                    try (InputStream stream = Files.newInputStream(path)) {
                        scanClass(stream, result, true);
                    } catch (IOException | RuntimeException ignored) {
                    }
                }
            }
        } catch (IOException ignored) {
        }
    }

    private static void scanClass(InputStream stream, ScanResult result, boolean abilityDescriptionClass) throws IOException {
        ClassReader reader = new ClassReader(stream);
        // Debug info and stack map frames are skipped because only class names, field constants,
        // field instructions and constant loads are inspected.
        reader.accept(new AbilityNameVisitor(result, abilityDescriptionClass), ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }

    private static boolean isClass(String name) {
        return name.replace('\\', '/').toLowerCase(Locale.ROOT).endsWith(".class");
    }

    /**
     * Only called on names that passed isClass, so the suffix cut is in bounds. For example,
     * "com/x/AbilityDescriptionHelper.class" gives the simple name "abilitydescriptionhelper",
     * which matches.
     */
    private static boolean isAbilityDescriptionClass(String name) {
        String normalized = name.replace('\\', '/').toLowerCase(Locale.ROOT);
        String simple = normalized.substring(normalized.lastIndexOf('/') + 1, normalized.length() - ".class".length());
        return simple.contains("abilitydescription") || simple.contains("abilitydescrision")
                || simple.contains("abilityreturndescription") || simple.contains("abilityreturndescrision")
                || simple.contains("abilitydescriptionhelper") || simple.contains("abilitydescrisionhelper")
                || simple.contains("abilitynames") || simple.contains("abilitiesnames")
                || simple.contains("abiltiesnames");
    }

    private static boolean isTechniqueNameClass(String name) {
        return simpleName(name).equalsIgnoreCase("TechniqueNameProcedure");
    }

    /**
     * Accepts both internal names and file paths: "com/x/TechniqueNameProcedure.class" and
     * "com/x/TechniqueNameProcedure" both give "TechniqueNameProcedure"; null gives "".
     */
    private static String simpleName(String name) {
        String normalized = name == null ? "" : name.replace('\\', '/');
        if (normalized.toLowerCase(Locale.ROOT).endsWith(".class")) {
            normalized = normalized.substring(0, normalized.length() - ".class".length());
        }
        int index = normalized.lastIndexOf('/');
        return index >= 0 ? normalized.substring(index + 1) : normalized;
    }

    /**
     * Tries the "Name: description" form first and the setability command form second, then
     * rejects the result unless the id lies in 100 to 9999.
     */
    private static String validMoveName(int abilityId, String rawName) {
        String name = extractMoveName(rawName);
        if (name.isEmpty()) {
            name = extractSetAbilityMoveName(rawName);
        }
        if (abilityId < MIN_ADDON_ABILITY_ID || abilityId > MAX_ABILITY_ID || name.isEmpty()) {
            return "";
        }
        return name;
    }

    /**
     * Takes the first run of digits after the first "ability", skipping any non-digits before it.
     * For "castAbility3" the digit 3 maps to FIRST_CUSTOM_ABILITY_ID + 2, "ability150" gives 150,
     * and "ability42" gives 0. A run too long for an int throws in parseInt and also gives 0.
     */
    private static int abilityIdFromMethodName(String methodName) {
        String lowered = methodName.toLowerCase(Locale.ROOT);
        int index = lowered.indexOf("ability");
        if (index < 0) {
            return 0;
        }

        StringBuilder digits = new StringBuilder();
        for (int i = index + "ability".length(); i < lowered.length(); i++) {
            char c = lowered.charAt(i);
            if (Character.isDigit(c)) {
                digits.append(c);
            } else if (!digits.isEmpty()) {
                break;
            }
        }

        if (digits.isEmpty()) {
            return 0;
        }

        try {
            int id = Integer.parseInt(digits.toString());
            // Slots 1 to 6 map to consecutive ids starting at FIRST_CUSTOM_ABILITY_ID.
            if (id >= 1 && id <= 6) {
                return YutaAdditionsAddonAbilityDispatcher.FIRST_CUSTOM_ABILITY_ID + id - 1;
            }
            return id >= MIN_ADDON_ABILITY_ID && id <= MAX_ABILITY_ID ? id : 0;
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Constants can be stored as several numeric types; floating values truncate, so 150.7 gives
     * 150. Longs above Integer.MAX_VALUE and every other type give 0.
     */
    private static int numericAbilityId(Object value) {
        if (value instanceof Integer integer) {
            return integer;
        }
        if (value instanceof Double doubleValue) {
            return doubleValue.intValue();
        }
        if (value instanceof Float floatValue) {
            return floatValue.intValue();
        }
        if (value instanceof Long longValue) {
            return longValue > Integer.MAX_VALUE ? 0 : longValue.intValue();
        }
        return 0;
    }

    /**
     * Only slot numbers 1 to 6 are accepted: "setability 3 ..." gives FIRST_CUSTOM_ABILITY_ID + 2,
     * while slot 0 or 7 gives 0. Non-digits between the keyword and the first digit are skipped.
     */
    private static int abilityIdFromSetAbilityCommand(String input) {
        String lowered = input == null ? "" : input.toLowerCase(Locale.ROOT);
        int index = lowered.indexOf("setability");
        if (index < 0) {
            return 0;
        }

        StringBuilder digits = new StringBuilder();
        for (int i = index + "setability".length(); i < lowered.length(); i++) {
            char c = lowered.charAt(i);
            if (Character.isDigit(c)) {
                digits.append(c);
            } else if (!digits.isEmpty()) {
                break;
            }
        }

        if (digits.isEmpty()) {
            return 0;
        }
        try {
            int slot = Integer.parseInt(digits.toString());
            return slot >= 1 && slot <= 6 ? YutaAdditionsAddonAbilityDispatcher.FIRST_CUSTOM_ABILITY_ID + slot - 1 : 0;
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Handles strings of the form "Name: description". "Red Burst: deals damage" gives "Red
     * Burst". Any string containing "ability." is rejected outright.
     */
    private static String extractMoveName(String input) {
        if (input == null || input.indexOf(':') < 0 || input.contains("ability.")) {
            return "";
        }
        // Strips section-sign formatting codes and turns non-breaking spaces into spaces, so
        // "§6Red Burst§r: ..." still gives "Red Burst".
        String line = input.replaceAll("(?i)§[0-9A-FK-OR]", "").replace('\u00A0', ' ').trim();
        int colon = line.indexOf(':');
        // After the trim, a colon at index 0 leaves no name before it.
        if (colon <= 0) {
            return "";
        }
        String name = line.substring(0, colon).replaceAll("\\s+", " ").trim();
        // For "Technique Release: Red Burst: text", the name is the text between the first and
        // second colons; if those colons are adjacent, the label itself is kept and then tested
        // against the filters.
        if (name.equalsIgnoreCase("Technique Release")) {
            int secondColon = line.indexOf(':', colon + 1);
            if (secondColon > colon + 1) {
                name = line.substring(colon + 1, secondColon).replaceAll("\\s+", " ").trim();
            }
        }
        String lowered = name.toLowerCase(Locale.ROOT);
        // Rejects labels, command fragments, control words and numeric ranges such as "10 - 20
        // damage", keeping only plausible display names of 2 to 60 characters.
        if (name.length() < 2
                || name.length() > 60
                || name.indexOf('/') >= 0
                || name.indexOf('@') >= 0
                || name.indexOf('_') >= 0
                || lowered.startsWith("effect ")
                || lowered.startsWith("execute ")
                || lowered.startsWith("photon ")
                || lowered.equals("minecraft")
                || lowered.equals("error")
                || lowered.contains("test failed")
                || lowered.contains("return route")
                || lowered.equals("shift")
                || lowered.startsWith("shift ")
                || lowered.startsWith("shift+")
                || lowered.contains("flow&chant")
                || lowered.matches("\\d+\\s*-\\s*\\d+.*")
                || lowered.equals("chant")
                || lowered.equals("flow")
                || lowered.equals("nothing")
                || lowered.equals("maximum&chant")
                || lowered.equals("maximum&flow")
                || lowered.equals("maximum & chant")
                || lowered.equals("maximum & flow")
                || lowered.equals("maximum")
                || lowered.equals("passive")
                || lowered.equals("domain")) {
            return "";
        }
        return name;
    }

    /**
     * Everything from "setability" on is collapsed to single spaces and split into at most four
     * parts, and the fourth part is the name. "setability 2 150 Red Burst" gives "Red Burst";
     * fewer than four parts gives "".
     */
    private static String extractSetAbilityMoveName(String input) {
        String clean = input == null ? "" : input.replace("\\'", "'").replace('\u00A0', ' ').trim();
        String lowered = clean.toLowerCase(Locale.ROOT);
        int index = lowered.indexOf("setability");
        if (index < 0) {
            return "";
        }

        String[] parts = clean.substring(index).replaceAll("\\s+", " ").split(" ", 4);
        if (parts.length < 4 || !parts[0].toLowerCase(Locale.ROOT).startsWith("setability")) {
            return "";
        }
        String name = parts[3].replaceAll("\\s+", " ").trim();
        String nameLowered = name.toLowerCase(Locale.ROOT);
        if (name.length() < 2
                || name.length() > 60
                || name.indexOf('/') >= 0
                || name.indexOf('@') >= 0
                || name.indexOf('_') >= 0
                || nameLowered.equals("shift")
                || nameLowered.startsWith("shift ")
                || nameLowered.startsWith("shift+")
                || nameLowered.equals("chant")
                || nameLowered.equals("flow")
                || nameLowered.equals("nothing")
                || nameLowered.equals("maximum")
                || nameLowered.equals("passive")
                || nameLowered.equals("domain")) {
            return "";
        }
        return name;
    }

    /**
     * Per-file collector. Names and max-output ids go into scoped collections when a technique is
     * known for the method that produced them, and into fallback collections keyed by id alone
     * otherwise.
     */
    private static final class ScanResult {
        /**
         * Case-insensitive ordering, so "Foo" and "foo" count as one technique.
         */
        private final Set<String> techniques = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        /**
         * Keyed by the internal class name that declared the technique; a later technique from the
         * same class replaces an earlier one.
         */
        private final Map<String, String> techniquesByOwner = new HashMap<>();
        private final Map<YutaAdditionsAbilityKey, Set<String>> scopedNames = new LinkedHashMap<>();
        private final Map<Integer, Set<String>> fallbackNames = new LinkedHashMap<>();
        private final Set<Integer> maxOutputAbilities = new TreeSet<>();
        private final Set<YutaAdditionsAbilityKey> scopedMaxOutputAbilities = new TreeSet<>();

        private void addTechnique(String owner, String rawTechnique) {
            String technique = cleanTechnique(rawTechnique);
            if (!technique.isEmpty()) {
                techniques.add(technique);
                if (owner != null && !owner.isBlank()) {
                    techniquesByOwner.put(owner, technique);
                }
            }
        }

        private Optional<String> techniqueForOwner(String owner) {
            return Optional.ofNullable(techniquesByOwner.get(owner));
        }

        /**
         * Compares normalized forms and returns the first known technique in case-insensitive
         * order whose normal form equals the value's; a value that normalizes to "" matches
         * nothing.
         */
        private Optional<String> matchingTechnique(String rawValue) {
            String normalized = YutaAdditionsAbilityKey.normalize(rawValue);
            if (normalized.isEmpty()) {
                return Optional.empty();
            }
            for (String technique : techniques) {
                if (YutaAdditionsAbilityKey.normalize(technique).equals(normalized)) {
                    return Optional.of(technique);
                }
            }
            return Optional.empty();
        }

        private void addMove(String technique, int abilityId, String moveName) {
            scopedNames.computeIfAbsent(YutaAdditionsAbilityKey.scoped(technique, abilityId), ignored ->
                    new TreeSet<>(String.CASE_INSENSITIVE_ORDER)).add(moveName);
        }

        /**
         * No range check here, because ids reach it only from names already accepted by
         * validMoveName.
         */
        private void addFallbackMove(int abilityId, String moveName) {
            fallbackNames.computeIfAbsent(abilityId, ignored ->
                    new TreeSet<>(String.CASE_INSENSITIVE_ORDER)).add(moveName);
        }

        private void addFallbackMaxOutputAbility(int abilityId) {
            if (abilityId >= MIN_ADDON_ABILITY_ID && abilityId <= MAX_ABILITY_ID) {
                maxOutputAbilities.add(abilityId);
            }
        }

        private void addMaxOutputAbility(String technique, int abilityId) {
            if (abilityId >= MIN_ADDON_ABILITY_ID && abilityId <= MAX_ABILITY_ID) {
                scopedMaxOutputAbilities.add(YutaAdditionsAbilityKey.scoped(technique, abilityId));
            }
        }

        /**
         * Fallback names are attached to a technique only when the file declared exactly one; with
         * none, or with two or more, they are left out of the target. This mutates scopedNames
         * before copying.
         */
        private void copyTo(Map<YutaAdditionsAbilityKey, Set<String>> target) {
            if (techniques.size() == 1) {
                String technique = techniques.iterator().next();
                fallbackNames.forEach((abilityId, names) -> names.forEach(name -> addMove(technique, abilityId, name)));
            }
            scopedNames.forEach((key, moveNames) -> target.computeIfAbsent(
                    key,
                    ignored -> new TreeSet<>(String.CASE_INSENSITIVE_ORDER)
            ).addAll(moveNames));
        }

        /**
         * Unscoped ids are always kept for the id-only query, and they are also scoped when the
         * file has exactly one technique.
         */
        private void copyMaxOutputTo(Set<Integer> target, Set<YutaAdditionsAbilityKey> scopedTarget) {
            if (techniques.size() == 1) {
                String technique = techniques.iterator().next();
                maxOutputAbilities.forEach(abilityId -> scopedTarget.add(YutaAdditionsAbilityKey.scoped(technique, abilityId)));
            }
            target.addAll(maxOutputAbilities);
            scopedTarget.addAll(scopedMaxOutputAbilities);
        }
    }

    /**
     * One instance reads one class; the same ScanResult is shared across all classes of a file and
     * across both passes.
     */
    private static final class AbilityNameVisitor extends ClassVisitor {
        private final ScanResult result;
        private final boolean abilityDescriptionClass;
        private String className = "";

        private AbilityNameVisitor(ScanResult result, boolean abilityDescriptionClass) {
            super(Opcodes.ASM9);
            this.result = result;
            this.abilityDescriptionClass = abilityDescriptionClass;
        }

        @Override
        public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
            // ASM calls visit before any field or method, so className is the internal
            // slash-separated name whenever the later callbacks run.
            className = name;
            super.visit(version, access, name, signature, superName, interfaces);
        }

        @Override
        public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
            // Only fields with a constant initial value receive a non-null value, so only static
            // final String constants are recorded.
            if ("TECHNIQUE_NAME".equals(name) && value instanceof String stringValue) {
                result.addTechnique(className, stringValue);
            }
            return super.visitField(access, name, descriptor, signature, value);
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
            // When the method name carries no id, the class's internal name is searched, including
            // its package segments.
            int methodAbilityId = abilityIdFromMethodName(name);
            if (methodAbilityId <= 0) {
                methodAbilityId = abilityIdFromMethodName(className);
            }
            final int initialAbilityId = methodAbilityId;
            return new MethodVisitor(Opcodes.ASM9) {
                // Captures are held per method and flushed in visitEnd, once it is known which
                // techniques the method referenced.
                private final Map<Integer, Set<String>> capturedNames = new LinkedHashMap<>();
                private final Set<Integer> capturedMaxOutputAbilities = new TreeSet<>();
                private final Set<String> methodTechniques = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
                private int lastAbilityId = initialAbilityId;
                // Set by an AbilityToCast field access and cleared by the next constant load, so
                // only the constant right after that access becomes the current id.
                private boolean lastFieldWasAbilityToCast;

                @Override
                public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
                    if ("TECHNIQUE_NAME".equals(name)) {
                        // Resolves only owners recorded earlier; during the first pass a class not
                        // yet visited resolves to nothing.
                        result.techniqueForOwner(owner).ifPresent(methodTechniques::add);
                    }
                    if ("AbilityToCast".equals(name)) {
                        lastFieldWasAbilityToCast = true;
                    } else if ("MaximumOutput".equals(name)
                            && lastAbilityId >= MIN_ADDON_ABILITY_ID
                            && lastAbilityId <= MAX_ABILITY_ID) {
                        capturedMaxOutputAbilities.add(lastAbilityId);
                    }
                }

                @Override
                public void visitLdcInsn(Object value) {
                    int numericId = numericAbilityId(value);
                    if (numericId >= MIN_ADDON_ABILITY_ID && numericId <= MAX_ABILITY_ID) {
                        // Outside description classes, an in-range number becomes current only
                        // after AbilityToCast or when it equals the id from the names; in
                        // description classes any in-range number becomes current.
                        if (lastFieldWasAbilityToCast || initialAbilityId == numericId) {
                            lastAbilityId = numericId;
                        }
                        lastFieldWasAbilityToCast = false;
                        if (!abilityDescriptionClass) {
                            return;
                        }
                        lastAbilityId = numericId;
                        return;
                    }
                    lastFieldWasAbilityToCast = false;

                    // Every string constant in a TechniqueNameProcedure class counts as a
                    // technique name, in either pass.
                    if (value instanceof String stringValue && isTechniqueNameClass(className)) {
                        result.addTechnique(className, stringValue);
                    }

                    if (!abilityDescriptionClass) {
                        return;
                    }

                    if (value instanceof String stringValue) {
                        result.matchingTechnique(stringValue).ifPresent(methodTechniques::add);
                        // A setability command switches the current id before its own text is
                        // parsed, so its move name is filed under the slot it names.
                        int commandAbilityId = abilityIdFromSetAbilityCommand(stringValue);
                        if (commandAbilityId > 0) {
                            lastAbilityId = commandAbilityId;
                        }
                        // A name is kept only if the current id is in range; before any id is
                        // seen, a method whose names give none has lastAbilityId 0, and its names
                        // are dropped.
                        String moveName = validMoveName(lastAbilityId, stringValue);
                        if (!moveName.isEmpty()) {
                            capturedNames.computeIfAbsent(lastAbilityId, ignored ->
                                    new TreeSet<>(String.CASE_INSENSITIVE_ORDER)).add(moveName);
                        }
                    }
                }

                @Override
                public void visitEnd() {
                    // A method that referenced no technique sends its captures to the fallback
                    // collections; otherwise each capture is recorded once for every technique it
                    // referenced.
                    capturedMaxOutputAbilities.forEach(abilityId -> {
                        if (methodTechniques.isEmpty()) {
                            result.addFallbackMaxOutputAbility(abilityId);
                        } else {
                            methodTechniques.forEach(technique -> result.addMaxOutputAbility(technique, abilityId));
                        }
                    });
                    capturedNames.forEach((abilityId, names) -> {
                        if (methodTechniques.isEmpty()) {
                            names.forEach(moveName -> result.addFallbackMove(abilityId, moveName));
                        } else {
                            methodTechniques.forEach(technique -> names.forEach(moveName -> result.addMove(technique, abilityId, moveName)));
                        }
                    });
                }
            };
        }
    }

    /**
     * Control characters become spaces and whitespace runs collapse; a result shorter than 2 or
     * longer than 60 characters is rejected as "".
     */
    private static String cleanTechnique(String input) {
        if (input == null) {
            return "";
        }
        String technique = input.replaceAll("\\p{Cntrl}", " ")
                .replaceAll("\\s+", " ")
                .trim();
        return technique.length() < 2 || technique.length() > 60 ? "" : technique;
    }
}
