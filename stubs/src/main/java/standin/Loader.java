// Stand-in for Forge's mod loader: reads each mod file's mods.toml, loads all mod files in one parent-first class loader,
// hands their MixinConfigs to the weaving, constructs each @Mod class and registers @Mod.EventBusSubscriber classes.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Unlike Forge, which loads mods through its own transforming class loader and weaves mixins into
 * their target bytecode, this stub puts every file in one plain URLClassLoader and only indexes
 * mixin configs for direct calls through Mixins.
 */
public final class Loader {
    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");

    private record ModFile(Path path, List<IModInfo> mods) implements IModFileInfo {
        @Override
        public net.minecraftforge.forgespi.locating.IModFile getFile() {
            return () -> path;
        }

        @Override
        public List<IModInfo> getMods() {
            return mods;
        }
    }

    private Loader() {
    }

    /** The mod files given, then every jar in gameDir/mods. */
    public static List<Path> modFiles(Path gameDir, List<Path> given) throws IOException {
        List<Path> files = new ArrayList<>(given);
        Path mods = gameDir.resolve("mods");
        if (Files.isDirectory(mods)) {
            try (Stream<Path> jars = Files.list(mods)) {
                jars.filter(jar -> jar.toString().endsWith(".jar")).sorted().forEach(files::add);
            }
        }
        return files;
    }

    /** Loads the mod files into this process; returns the class loader that holds them. */
    public static ClassLoader load(Path gameDir, List<Path> files, boolean client) throws Exception {
        FMLPaths.setGameDir(gameDir);
        List<IModFileInfo> infos = new ArrayList<>();
        List<URL> urls = new ArrayList<>();
        for (Path file : files) {
            String toml = read(file, "META-INF/mods.toml");
            List<IModInfo> mods = new ArrayList<>();
            // The regex takes every modId in the file, so dependency entries, which also carry a
            // modId in mods.toml, are listed as mods here, unlike Forge, which reads only the
            // [[mods]] tables.
            Matcher matcher = MOD_ID.matcher(toml == null ? "" : toml);
            while (matcher.find()) {
                String id = matcher.group(1);
                mods.add(() -> id);
            }
            infos.add(new ModFile(file.toAbsolutePath(), List.copyOf(mods)));
            urls.add(file.toUri().toURL());
        }
        ModList.set(infos);
        ClassLoader loader = new URLClassLoader(urls.toArray(URL[]::new), Loader.class.getClassLoader());
        for (Path file : files) {
            String manifest = read(file, "META-INF/MANIFEST.MF");
            String configs = manifest == null ? null
                    : new Manifest(new java.io.ByteArrayInputStream(manifest.getBytes())).getMainAttributes().getValue("MixinConfigs");
            if (configs != null) {
                for (String config : configs.split(",")) {
                    Mixins.load(loader, config.trim());
                }
            }
        }
        for (Path file : files) {
            for (String className : classNames(file)) {
                String annotation = modAnnotation(file, className);
                if ("Lnet/minecraftforge/fml/common/Mod;".equals(annotation)) {
                    Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
                } else if ("Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;".equals(annotation)) {
                    Class<?> subscriber = Class.forName(className, true, loader);
                    net.minecraftforge.fml.common.Mod.EventBusSubscriber info = subscriber.getAnnotation(net.minecraftforge.fml.common.Mod.EventBusSubscriber.class);
                    // The bus attribute is ignored and every subscriber goes to
                    // MinecraftForge.EVENT_BUS, whereas Forge puts MOD-bus subscribers on the
                    // mod's own event bus; on a server only a value of exactly CLIENT is skipped.
                    if (client || !List.of(info.value()).equals(List.of(net.minecraftforge.api.distmarker.Dist.CLIENT))) {
                        MinecraftForge.EVENT_BUS.register(subscriber);
                    }
                }
            }
        }
        return loader;
    }

    private static List<String> classNames(Path file) throws IOException {
        List<String> names = new ArrayList<>();
        if (Files.isDirectory(file)) {
            try (Stream<Path> walk = Files.walk(file)) {
                walk.filter(path -> path.toString().endsWith(".class"))
                        .forEach(path -> names.add(file.relativize(path).toString().replace('\\', '/')));
            }
        } else {
            try (ZipFile zip = new ZipFile(file.toFile())) {
                zip.stream().map(ZipEntry::getName).filter(name -> name.endsWith(".class")).forEach(names::add);
            } catch (IOException notAZip) {
                return List.of();
            }
        }
        return names.stream().map(name -> name.substring(0, name.length() - 6).replace('/', '.')).sorted().toList();
    }

    /** The @Mod or @Mod.EventBusSubscriber annotation descriptor of a class file, or null. */
    private static String modAnnotation(Path file, String className) throws IOException {
        byte[] bytes = readBytes(file, className.replace('.', '/') + ".class");
        String[] found = new String[1];
        try {
            new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    if (descriptor.startsWith("Lnet/minecraftforge/fml/common/Mod")) {
                        found[0] = descriptor;
                    }
                    return null;
                }
            }, ClassReader.SKIP_CODE);
        } catch (RuntimeException notAClass) {
            return null;
        }
        return found[0];
    }

    private static String read(Path file, String entry) throws IOException {
        byte[] bytes = readBytes(file, entry);
        return bytes == null ? null : new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
    }

    private static byte[] readBytes(Path file, String entry) throws IOException {
        if (Files.isDirectory(file)) {
            Path path = file.resolve(entry);
            return Files.isRegularFile(path) ? Files.readAllBytes(path) : null;
        }
        try (ZipFile zip = new ZipFile(file.toFile())) {
            ZipEntry zipEntry = zip.getEntry(entry);
            if (zipEntry == null) {
                return null;
            }
            try (InputStream stream = zip.getInputStream(zipEntry)) {
                return stream.readAllBytes();
            }
        } catch (java.util.zip.ZipException notAZip) {
            return null;
        }
    }
}
