package com.evtenor.yutaadditions;

import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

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

    /** Steve: an op, a Cursed Partners player in combat mode with 100 cursed energy, Copy on slot 4 and Rika on slot 5. */
    static Host startWithSteve(Path gameDir) throws Exception {
        Host host = start(gameDir);
        run(host, "join Steve", "op Steve 2", "technique Steve Cursed Partners", "set Steve CombatMode true",
                "set Steve CursedEnegryMax 100", "set Steve CursedEnegry 100", "bind Steve 4 53", "bind Steve 5 51");
        return host;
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
