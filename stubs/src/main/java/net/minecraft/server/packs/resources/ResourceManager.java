// Stand-in for Minecraft's ResourceManager: finds assets/<namespace>/<path> in the mod files, then in the host's assets.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.resources.ResourceLocation;

/**
 * Looks up assets in plain directories and zip files, then on the class path, rather than in
 * loaded resource packs.
 */
public class ResourceManager {
    private final List<Path> roots;

    /** roots: mod jars or class directories, searched in order, then the host's own class path */
    public ResourceManager(List<Path> roots) {
        this.roots = roots;
    }

    /** getResource */
    public Optional<Resource> m_213713_(ResourceLocation location) {
        String name = "assets/" + location.m_135827_() + "/" + location.m_135815_();
        for (Path root : roots) {
            if (Files.isDirectory(root) && Files.isRegularFile(root.resolve(name))) {
                return Optional.of(new Resource(() -> Files.newInputStream(root.resolve(name))));
            }
            if (Files.isRegularFile(root) && zipHas(root, name)) {
                return Optional.of(new Resource(() -> openZipEntry(root, name)));
            }
        }
        // A file found in no root still resolves through the class loader, so the host's own
        // assets fill any gap.
        if (ResourceManager.class.getClassLoader().getResource(name) != null) {
            return Optional.of(new Resource(() -> ResourceManager.class.getClassLoader().getResourceAsStream(name)));
        }
        return Optional.empty();
    }

    /** listResources: every file under assets/<namespace>/<folder> whose location passes the filter */
    public Map<ResourceLocation, Resource> m_214159_(String folder, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>();
        for (Path root : roots) {
            for (String name : names(root)) {
                String[] parts = name.split("/", 3);
                if (parts.length == 3 && parts[0].equals("assets") && parts[2].startsWith(folder + "/")) {
                    ResourceLocation location = new ResourceLocation(parts[1], parts[2]);
                    if (filter.test(location)) {
                        found.putIfAbsent(location, m_213713_(location).orElseThrow());
                    }
                }
            }
        }
        return found;
    }

    private static List<String> names(Path root) {
        try {
            if (Files.isDirectory(root)) {
                try (Stream<Path> files = Files.walk(root)) {
                    return files.filter(Files::isRegularFile).map(file -> root.relativize(file).toString().replace('\\', '/')).toList();
                }
            }
            try (ZipFile zip = new ZipFile(root.toFile())) {
                return zip.stream().filter(entry -> !entry.isDirectory()).map(ZipEntry::getName).toList();
            }
        } catch (IOException exception) {
            // A root that cannot be read adds no files, and no error is raised.
            return List.of();
        }
    }

    private static boolean zipHas(Path jar, String name) {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            return zip.getEntry(name) != null;
        } catch (IOException exception) {
            return false;
        }
    }

    private static InputStream openZipEntry(Path jar, String name) throws IOException {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            return new java.io.ByteArrayInputStream(zip.getInputStream(zip.getEntry(name)).readAllBytes());
        } catch (UncheckedIOException exception) {
            throw exception.getCause();
        }
    }
}
