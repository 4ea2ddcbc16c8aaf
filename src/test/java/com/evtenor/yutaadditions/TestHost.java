package com.evtenor.yutaadditions;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.Host;

/** Starts the stand-in host in this process with the mod's compiled classes, as the README's start does. */
final class TestHost {
    private TestHost() {
    }

    static Host start(Path gameDir) throws Exception {
        return Host.start(gameDir, List.of(modClasses()));
    }

    static Path modClasses() throws URISyntaxException {
        return Path.of(YutaAdditionsMod.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    /**
     * Puts the tests' own add-ons into gameDir/mods, as a player would: icemage.jar (its classes, mods.toml and ability
     * textures, plus a class file that is not a class) and phoenix.jar, beside broken.jar, which is not a zip.
     */
    static void installAddons(Path gameDir) throws Exception {
        Path testClasses = Path.of(TestHost.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path mods = Files.createDirectories(gameDir.resolve("mods"));
        for (String addon : List.of("icemage", "phoenix")) {
            try (ZipOutputStream jar = new ZipOutputStream(Files.newOutputStream(mods.resolve(addon + ".jar")))) {
                addTree(jar, testClasses, testClasses.resolve(addon));
                addTree(jar, testClasses.resolve("addon/" + addon), testClasses.resolve("addon/" + addon));
                if (addon.equals("icemage")) {
                    jar.putNextEntry(new ZipEntry("icemage/procedures/Broken.class"));
                    jar.write("not a class".getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        Files.writeString(mods.resolve("broken.jar"), "not a zip");
    }

    private static void addTree(ZipOutputStream jar, Path root, Path tree) throws IOException {
        try (Stream<Path> files = Files.walk(tree)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                jar.putNextEntry(new ZipEntry(root.relativize(file).toString().replace('\\', '/')));
                Files.copy(file, jar);
            }
        }
    }

    /** Starts the host with Steve joined as {@link #joinCursedPartner} makes him. */
    static Host startWithSteve(Path gameDir) throws Exception {
        Host host = start(gameDir);
        joinCursedPartner(host, "Steve");
        return host;
    }

    /** Joins an op, a Cursed Partners player in combat mode with 100 cursed energy, Copy on slot 4 and Rika on slot 5. */
    static void joinCursedPartner(Host host, String name) {
        run(host, "join " + name, "op " + name + " 2", "technique " + name + " Cursed Partners", "set " + name + " CombatMode true",
                "set " + name + " CursedEnegryMax 100", "set " + name + " CursedEnegry 100", "bind " + name + " 4 53", "bind " + name + " 5 51");
    }

    /** The one line that starts with the given text. */
    static String line(List<String> printed, String start) {
        return printed.stream().filter(line -> line.startsWith(start)).findFirst().orElseThrow(() -> new AssertionError(start + " not in " + printed));
    }

    /** Runs console lines in order; returns everything they printed. */
    static List<String> run(Host host, String... lines) {
        List<String> printed = new ArrayList<>();
        for (String line : lines) {
            printed.addAll(host.run(line));
        }
        return printed;
    }
}
