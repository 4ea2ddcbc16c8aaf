/*
 * Builds a replacement icon atlas for copied add-on abilities and swaps it in for the base atlas.
 * update rebuilds only when a key made from the copy state changes. A rebuild loads the base
 * atlas, padded to 2100x14. For each entry it then scores candidate textures, finds a visible
 * 14-pixel cell in the winner and pastes that cell at abilityId * 14. Candidates come from a
 * one-time scan of every mod file, which pairs technique constants read from classes with ability
 * textures in the same file; the resource manager is the fallback. The installed and lastKey
 * fields are shared by update and restore, so restore must run whenever the overlay should vanish.
 */
package com.evtenor.yutaadditions.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.evtenor.yutaadditions.YutaAdditionsAddonAbilityDispatcher;
import com.evtenor.yutaadditions.YutaAdditionsMod;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.SimpleTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.language.IModFileInfo;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Client-only cosmetic overlay for copied add-on techniques.
 *
 * While copied add-on abilities are active and no screen is open, the base
 * ability atlas is replaced by a dynamic copy in which each copied ability's
 * 14x14 cell is filled from the matching add-on's abilities/abiltiies texture.
 * Otherwise the base atlas is restored.
 */
public final class YutaAdditionsCopiedIconAtlas {
    /**
     * Both the image read as the base for each rebuild and the texture id that the dynamic copy is
     * registered under; restore registers a SimpleTexture for it again.
     */
    private static final ResourceLocation BASE_ABILITIES = new ResourceLocation("cursedfate", "textures/screens/abilities.png");
    private static final int ICON_SIZE = 14;
    /**
     * Minimum atlas width: 2100 / 14 = 150 cells, so ability ids 0 to 149 each get their own cell,
     * and larger ids are clamped onto the last cell by copyEntryIcon.
     */
    private static final int BASE_ATLAS_WIDTH = 2100;
    private static final int BASE_ATLAS_HEIGHT = ICON_SIZE;
    /**
     * Maps each technique key to its sorted texture candidates; built once by textureSources and
     * never cleared, so mod files are scanned only on the first lookup.
     */
    private static Map<String, List<TextureCandidate>> cachedSources;
    /**
     * Key of the copy state behind the installed atlas; set only after a successful install and
     * cleared by restore, so the next update always rebuilds.
     */
    private static String lastKey = "";
    /**
     * True while the dynamic atlas is registered under BASE_ABILITIES.
     */
    private static boolean installed;

    private YutaAdditionsCopiedIconAtlas() {
    }

    /**
     * Meant to be called repeatedly. Each failed guard restores the base atlas, and an unchanged
     * key with an atlas already installed returns without touching any image.
     */
    public static void update() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.m_91098_() == null) {
            restore();
            return;
        }
        if (minecraft.f_91080_ != null) {
            // Keep the base atlas while any screen is open.
            restore();
            return;
        }
        if (!ClientCopyState.active()) {
            restore();
            return;
        }

        List<ClientCopyState.Entry> entries = ClientCopyState.entries();
        String key = stateKey(entries);
        // Skipping needs both conditions, so a key that matches only because nothing was ever
        // installed still leads to a build.
        if (key.equals(lastKey) && installed) {
            return;
        }

        NativeImage atlas = loadImage(BASE_ABILITIES);
        // If the base image cannot be read, nothing changes and lastKey stays as it was, so the
        // next call tries again.
        if (atlas == null) {
            return;
        }

        try {
            // Entries are applied in list order, so a later entry with the same ability id
            // overwrites the cell written by an earlier one.
            for (ClientCopyState.Entry entry : entries) {
                copyEntryIcon(atlas, entry);
            }

            TextureManager textureManager = minecraft.m_91097_();
            // The texture manager is called on the id first only when one of this class's atlases
            // is already registered there; a first install registers straight over the base
            // texture.
            if (installed) {
                textureManager.m_118513_(BASE_ABILITIES);
            }
            textureManager.m_118495_(BASE_ABILITIES, new DynamicTexture(atlas));
            installed = true;
            lastKey = key;
        } catch (RuntimeException exception) {
            atlas.close();
            YutaAdditionsMod.LOGGER.warn("could not build copied add-on ability icon atlas", exception);
        }
    }

    /**
     * Puts a SimpleTexture for the base atlas back under the id. When nothing is installed it only
     * clears lastKey, so calling it on every update is cheap.
     */
    public static void restore() {
        if (!installed) {
            lastKey = "";
            return;
        }
        // Errors while re-registering are swallowed; installed is cleared regardless, so update
        // will rebuild from scratch.
        try {
            TextureManager textureManager = Minecraft.m_91087_().m_91097_();
            textureManager.m_118513_(BASE_ABILITIES);
            textureManager.m_118495_(BASE_ABILITIES, new SimpleTexture(BASE_ABILITIES));
        } catch (RuntimeException ignored) {
        }
        installed = false;
        lastKey = "";
    }

    /**
     * The key covers the copy slot plus each entry's id, normalized technique and chantFlow in
     * list order, e.g. slot 2 with one entry gives "2|37:shadows:1|". Any change to these values
     * triggers a rebuild.
     */
    private static String stateKey(List<ClientCopyState.Entry> entries) {
        StringBuilder builder = new StringBuilder();
        builder.append(ClientCopyState.copySlot()).append('|');
        for (ClientCopyState.Entry entry : entries) {
            builder.append(entry.abilityId()).append(':')
                    .append(normalize(entry.sourceTechnique())).append(':')
                    .append(entry.chantFlow()).append('|');
        }
        return builder.toString();
    }

    /**
     * Entries are skipped when the ability id has no positive custom slot, no texture resolves for
     * the technique, or the texture has no visible cell; the base icon then stays in that cell.
     */
    private static void copyEntryIcon(NativeImage atlas, ClientCopyState.Entry entry) {
        if (atlas == null || entry == null) {
            return;
        }
        int customSlot = YutaAdditionsAddonAbilityDispatcher.customSlotForAbility(entry.abilityId());
        if (customSlot <= 0) {
            return;
        }

        ResourceLocation sourceTexture = sourceTextureFor(entry.sourceTechnique(), entry.chantFlow());
        if (sourceTexture == null) {
            return;
        }

        NativeImage source = loadImage(sourceTexture);
        if (source == null) {
            return;
        }
        try {
            // -1 means no layout had visible pixels, so the cell is left untouched rather than
            // cleared.
            int sourceX = sourceXForIcon(source, entry.abilityId(), customSlot);
            if (sourceX < 0) {
                return;
            }
            // Clear this entry's 14x14 cell before writing the source icon,
            // but only once a visible source icon has been found.
            int destinationX = Math.max(0, Math.min(entry.abilityId() * ICON_SIZE, Math.max(0, atlas.m_84982_() - ICON_SIZE)));
            // Copy size is capped at 14 and by what remains in both images, so a source cell
            // starting at 154 in a 160-wide sheet copies 6 columns.
            int copyWidth = Math.min(ICON_SIZE, Math.min(source.m_84982_() - sourceX, atlas.m_84982_() - destinationX));
            int copyHeight = Math.min(ICON_SIZE, Math.min(source.m_85084_(), atlas.m_85084_()));
            if (copyWidth <= 0 || copyHeight <= 0) {
                return;
            }
            // Clearing first means columns or rows a small source cannot fill are left zeroed
            // instead of showing the base icon's pixels.
            clearIcon(atlas, destinationX);
            for (int y = 0; y < copyHeight; y++) {
                for (int x = 0; x < copyWidth; x++) {
                    atlas.m_84988_(destinationX + x, y, source.m_84985_(sourceX + x, y));
                }
            }
        } finally {
            // Runs on every path after a successful load, including the early returns above.
            source.close();
        }
    }

    /**
     * Writes 0 into up to 14x14 pixels starting at destinationX, clipped to the atlas width and
     * height.
     */
    private static void clearIcon(NativeImage atlas, int destinationX) {
        int copyWidth = Math.min(ICON_SIZE, Math.max(0, atlas.m_84982_() - destinationX));
        int copyHeight = Math.min(ICON_SIZE, atlas.m_85084_());
        for (int y = 0; y < copyHeight; y++) {
            for (int x = 0; x < copyWidth; x++) {
                atlas.m_84988_(destinationX + x, y, 0);
            }
        }
    }

    /**
     * Tries source layouts in a fixed order and returns the first x whose cell has a visible
     * pixel, or -1: the full-atlas position, a compact six-column position, slot * 14, then (slot
     * - 1) * 14.
     */
    private static int sourceXForIcon(NativeImage source, int abilityId, int customSlot) {
        if (source == null || source.m_84982_() < 1 || source.m_85084_() < 1) {
            return -1;
        }
        // Source laid out like the full atlas.
        int fullAtlasX = abilityId * ICON_SIZE;
        if (hasVisiblePixels(source, fullAtlasX)) {
            return fullAtlasX;
        }
        // Compact sheets up to 160 px wide: six columns, custom slot 1 in column 0.
        // Each candidate is checked for visible pixels so an empty cell is never copied.
        if (source.m_84982_() <= 160 && customSlot >= 1 && customSlot <= 6) {
            // The cell is width / 6 but at least 14. A 96-wide sheet gives 16, so slot 3 starts at
            // 32, within the clamp of width - 14 = 82.
            int cell = Math.max(ICON_SIZE, source.m_84982_() / 6);
            int compactX = Math.min(Math.max(0, (customSlot - 1) * cell), Math.max(0, source.m_84982_() - ICON_SIZE));
            if (hasVisiblePixels(source, compactX)) {
                return compactX;
            }
        }
        // Strip fallbacks, first treating the cell at x 0 as unused, then starting slot 1 at x 0;
        // for slot 2 this tries 28 and then 14.
        int oneBasedSlotX = customSlot * ICON_SIZE;
        if (hasVisiblePixels(source, oneBasedSlotX)) {
            return oneBasedSlotX;
        }
        int zeroBasedSlotX = (customSlot - 1) * ICON_SIZE;
        if (hasVisiblePixels(source, zeroBasedSlotX)) {
            return zeroBasedSlotX;
        }
        return -1;
    }

    /**
     * Checks only the top 14 rows of a cell up to 14 wide, clipped to the image; an x outside the
     * image counts as empty.
     */
    private static boolean hasVisiblePixels(NativeImage image, int sourceX) {
        if (image == null || sourceX < 0 || sourceX >= image.m_84982_()) {
            return false;
        }
        int width = Math.min(ICON_SIZE, image.m_84982_() - sourceX);
        int height = Math.min(ICON_SIZE, image.m_85084_());
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The top 8 bits of the packed pixel hold alpha, and any nonzero alpha counts as
                // visible.
                if (((image.m_84985_(sourceX + x, y) >>> 24) & 0xFF) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each candidate is scored as its namespace match plus its variant match. The highest score
     * wins, and on ties the earlier candidate is kept.
     */
    private static ResourceLocation sourceTextureFor(String technique, int chantFlow) {
        String key = normalize(technique);
        if (key.isBlank()) {
            return null;
        }

        List<TextureCandidate> candidates = textureSources().get(key);
        if (candidates == null || candidates.isEmpty()) {
            // The resource manager is queried only when the scan found no candidates for this key.
            candidates = fallbackResourceTextures(key);
        }

        TextureCandidate best = null;
        // Starting at 0 rejects only candidates whose total is zero; a plain abilities.png scores
        // 20 from its variant alone, even with no namespace match.
        int bestScore = 0;
        for (TextureCandidate candidate : candidates) {
            int score = matchScore(key, candidate.namespaceKey()) + variantScore(candidate.location(), chantFlow);
            if (score > bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        return best == null ? null : best.location();
    }

    /**
     * Fallback discovery from the loaded resource manager: ability textures
     * whose namespace matches the technique key.
     */
    private static List<TextureCandidate> fallbackResourceTextures(String techniqueKey) {
        try {
            // Locations are turned back into asset paths so the same file-name filter as the mod
            // scan applies. Only namespaces with a positive match score are kept, and any runtime
            // error gives an empty list.
            return Minecraft.m_91087_().m_91098_()
                .m_214159_("textures/screens", location -> isAbilityTexture("assets/" + location.m_135827_() + "/" + location.m_135815_()))
                .keySet()
                .stream()
                .map(location -> new TextureCandidate(location, normalize(location.m_135827_())))
                .filter(candidate -> matchScore(techniqueKey, candidate.namespaceKey()) > 0)
                .toList();
        } catch (RuntimeException exception) {
            return List.of();
        }
    }

    /**
     * For each mod file holding both technique constants and ability textures, every technique in
     * it maps to all of that file's textures, sorted by descending namespace match. A technique
     * found in several files keeps only the last file's list.
     */
    private static Map<String, List<TextureCandidate>> textureSources() {
        if (cachedSources != null) {
            return cachedSources;
        }

        Map<String, List<TextureCandidate>> discovered = new LinkedHashMap<>();
        for (IModFileInfo modFile : ModList.get().getModFiles()) {
            Path path = modFile.getFile().getFilePath();
            ScanResult result = scanPath(path);
            if (result.techniques().isEmpty() || result.textures().isEmpty()) {
                continue;
            }
            for (String technique : result.techniques()) {
                String techniqueKey = normalize(technique);
                if (techniqueKey.isBlank()) {
                    continue;
                }
                List<TextureCandidate> sorted = new ArrayList<>(result.textures());
                // The sort is stable, so candidates with equal scores keep their scan order.
                sorted.sort(Comparator.comparingInt((TextureCandidate candidate) -> -matchScore(techniqueKey, candidate.namespaceKey())));
                discovered.put(techniqueKey, sorted);
            }
        }

        cachedSources = discovered;
        return discovered;
    }

    /**
     * A regular file is read as a jar and a directory as an unpacked mod; anything else gives an
     * empty result.
     */
    private static ScanResult scanPath(Path path) {
        if (path == null) {
            return ScanResult.empty();
        }
        if (Files.isRegularFile(path)) {
            return scanJar(path);
        }
        if (Files.isDirectory(path)) {
            return scanDirectory(path);
        }
        return ScanResult.empty();
    }

    private static ScanResult scanJar(Path path) {
        Set<String> techniques = new LinkedHashSet<>();
        List<TextureCandidate> textures = new ArrayList<>();
        // A single pass over the archive collects technique names from class files and texture
        // locations. Unreadable classes are skipped one by one, while a failure to open the
        // archive returns empty collections.
        try (ZipFile zipFile = new ZipFile(path.toFile())) {
            for (ZipEntry entry : Collections.list(zipFile.entries())) {
                String name = entry.getName();
                if (name.endsWith(".class")) {
                    try (InputStream stream = zipFile.getInputStream(entry)) {
                        scanTechniqueClass(stream, techniques);
                    } catch (IOException | RuntimeException ignored) {
                    }
                } else if (isAbilityTexture(name)) {
                    ResourceLocation location = resourceLocation(name);
                    if (location != null) {
                        textures.add(new TextureCandidate(location, normalize(location.m_135827_())));
                    }
                }
            }
        } catch (IOException ignored) {
        }
        return new ScanResult(techniques, textures);
    }

    private static ScanResult scanDirectory(Path root) {
        Set<String> techniques = new LinkedHashSet<>();
        List<TextureCandidate> textures = new ArrayList<>();
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path path : paths.filter(Files::isRegularFile).toList()) {
                // Relative paths with forward slashes let the same name checks as jar entries
                // apply.
                String name = root.relativize(path).toString().replace('\\', '/');
                if (name.endsWith(".class")) {
                    try (InputStream stream = Files.newInputStream(path)) {
                        scanTechniqueClass(stream, techniques);
                    } catch (IOException | RuntimeException ignored) {
                    }
                } else if (isAbilityTexture(name)) {
                    ResourceLocation location = resourceLocation(name);
                    if (location != null) {
                        textures.add(new TextureCandidate(location, normalize(location.m_135827_())));
                    }
                }
            }
        } catch (IOException ignored) {
        }
        return new ScanResult(techniques, textures);
    }

    private static void scanTechniqueClass(InputStream stream, Set<String> techniques) throws IOException {
        ClassReader reader = new ClassReader(stream);
        // Only field declarations and their constant values are visited, so method bodies, debug
        // info and frames are skipped.
        reader.accept(new TechniqueVisitor(techniques), ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }

    /**
     * Accepts, ignoring case, a .png directly under a textures/screens folder whose file name is
     * abilities.png or abiltiies.png, or starts with either base name plus an underscore. A slash
     * is required before "textures", so a name that starts with textures/ does not match.
     */
    private static boolean isAbilityTexture(String entryName) {
        if (entryName == null) {
            return false;
        }
        String lower = entryName.toLowerCase(Locale.ROOT).replace('\\', '/');
        if (!lower.endsWith(".png")) {
            return false;
        }
        int marker = lower.lastIndexOf("/textures/screens/");
        if (marker < 0) {
            return false;
        }
        String file = lower.substring(marker + "/textures/screens/".length());
        return file.equals("abilities.png")
            || file.equals("abiltiies.png")
            || file.startsWith("abilities_")
            || file.startsWith("abiltiies_");
    }

    /**
     * Uses the segment after the first "assets/" as the namespace and the rest as the path, e.g.
     * assets/mymod/textures/screens/abilities.png becomes mymod:textures/screens/abilities.png.
     * Names the constructor rejects give null.
     */
    private static ResourceLocation resourceLocation(String entryName) {
        if (entryName == null) {
            return null;
        }
        String normalized = entryName.replace('\\', '/');
        int assets = normalized.indexOf("assets/");
        if (assets < 0) {
            return null;
        }
        String relative = normalized.substring(assets + "assets/".length());
        int slash = relative.indexOf('/');
        if (slash <= 0 || slash + 1 >= relative.length()) {
            return null;
        }
        try {
            return new ResourceLocation(relative.substring(0, slash), relative.substring(slash + 1));
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Rewards paths whose words fit the chantFlow mode. By these flags, 1 is chant, 2 is flow, 3
     * is flow and chant, 4 is max with both, 5 is max with flow, 6 and above are flow only, and 0
     * or below sets nothing. The first matching check wins: chantFlow 4 with a path containing max
     * and flow scores 55, and a plain abilities.png scores 20.
     */
    private static int variantScore(ResourceLocation location, int chantFlow) {
        String path = location == null ? "" : location.m_135815_().toLowerCase(Locale.ROOT);
        boolean flow = chantFlow == 2 || chantFlow >= 3;
        boolean chant = chantFlow == 1 || chantFlow == 3 || chantFlow == 4;
        boolean max = chantFlow == 4 || chantFlow == 5;
        if (max && flow && path.contains("max") && path.contains("flow")) {
            return 55;
        }
        if (max && chant && path.contains("max") && path.contains("chant")) {
            return 55;
        }
        if (max && path.contains("max")) {
            return 45;
        }
        if (flow && chant && path.contains("flow") && path.contains("chant")) {
            return 40;
        }
        if (flow && path.contains("flow") && !path.contains("chant")) {
            return 30;
        }
        if (chant && path.contains("chant") && !path.contains("flow")) {
            return 30;
        }
        return path.endsWith("abilities.png") || path.endsWith("abiltiies.png") ? 20 : 0;
    }

    /**
     * Returns null if the resource is missing or cannot be decoded; the caller owns the returned
     * image and must close it.
     */
    private static NativeImage loadImage(ResourceLocation location) {
        try {
            Optional<Resource> resource = Minecraft.m_91087_().m_91098_().m_213713_(location);
            if (resource.isEmpty()) {
                return null;
            }
            try (InputStream stream = resource.get().m_215507_()) {
                NativeImage image = NativeImage.m_85058_(stream);
                // A base atlas smaller in either dimension is copied onto a new 2100x14 image so
                // that ids up to 149 have a cell; a larger base image is returned as it is.
                if (BASE_ABILITIES.equals(location) && (image.m_84982_() < BASE_ATLAS_WIDTH || image.m_85084_() < BASE_ATLAS_HEIGHT)) {
                    NativeImage expanded = new NativeImage(BASE_ATLAS_WIDTH, BASE_ATLAS_HEIGHT, true);
                    int width = Math.min(image.m_84982_(), expanded.m_84982_());
                    int height = Math.min(image.m_85084_(), expanded.m_85084_());
                    for (int y = 0; y < height; y++) {
                        for (int x = 0; x < width; x++) {
                            expanded.m_84988_(x, y, image.m_84985_(x, y));
                        }
                    }
                    image.close();
                    return expanded;
                }
                return image;
            }
        } catch (IOException | RuntimeException exception) {
            return null;
        }
    }

    /**
     * Scores two normalized keys: 100 if equal, 85 if one contains the other, otherwise 35 plus
     * the shared prefix length capped at 35 once at least 5 characters match. A 6-character prefix
     * gives 41 and a 40-character one gives 70; blank or null keys give 0.
     */
    private static int matchScore(String left, String right) {
        if (left == null || right == null || left.isBlank() || right.isBlank()) {
            return 0;
        }
        if (left.equals(right)) {
            return 100;
        }
        if (left.contains(right) || right.contains(left)) {
            return 85;
        }
        int common = commonPrefix(left, right);
        return common >= 5 ? 35 + Math.min(35, common) : 0;
    }

    private static int commonPrefix(String left, String right) {
        int max = Math.min(left.length(), right.length());
        int index = 0;
        while (index < max && left.charAt(index) == right.charAt(index)) {
            index++;
        }
        return index;
    }

    /**
     * Lowercases the text and keeps only letters and digits, so "Ten Shadows" and "ten_shadows"
     * both become "tenshadows"; null gives the empty string.
     */
    private static String normalize(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = Character.toLowerCase(value.charAt(i));
            if (Character.isLetterOrDigit(c)) {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * namespaceKey is the normalized namespace, computed once so scoring can compare it directly.
     */
    private record TextureCandidate(ResourceLocation location, String namespaceKey) {
    }

    private record ScanResult(Set<String> techniques, List<TextureCandidate> textures) {
        private static ScanResult empty() {
            return new ScanResult(Set.of(), List.of());
        }
    }

    /**
     * Collects the trimmed value of every field named TECHNIQUE_NAME whose constant value is a
     * non-blank String; fields with no compile-time constant arrive with a null value and are
     * ignored.
     */
    private static final class TechniqueVisitor extends ClassVisitor {
        private final Set<String> techniques;

        private TechniqueVisitor(Set<String> techniques) {
            super(Opcodes.ASM9);
            this.techniques = techniques;
        }

        @Override
        public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
            if ("TECHNIQUE_NAME".equals(name) && value instanceof String technique && !technique.isBlank()) {
                techniques.add(technique.trim());
            }
            return super.visitField(access, name, descriptor, signature, value);
        }
    }
}
