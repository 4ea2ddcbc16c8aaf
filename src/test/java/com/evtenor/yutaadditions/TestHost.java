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

    /** Runs console lines in order; returns everything they printed. */
    static List<String> run(Host host, String... lines) {
        List<String> printed = new ArrayList<>();
        for (String line : lines) {
            printed.addAll(host.run(line));
        }
        return printed;
    }
}
