package com.evtenor.yutaadditions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Loader;

class ModStartTest {
    @TempDir
    Path gameDir;

    @Test
    void startWritesConfigAndCatalogAndMovesTheLegacyFileOver() throws Exception {
        Path config = gameDir.resolve("config");
        Files.createDirectories(config);
        Files.writeString(config.resolve("yuta_copy_menu.json"), "{\"no_ring_slots\": 9}");
        Path modClasses = Path.of(YutaAdditionsMod.class.getProtectionDomain().getCodeSource().getLocation().toURI());

        Loader.load(gameDir, List.of(modClasses), true);

        JsonObject written = JsonParser.parseString(Files.readString(config.resolve("yuta_additions.json"))).getAsJsonObject();
        assertEquals(6, written.get("no_ring_slots").getAsInt());
        assertEquals(6, written.get("ring_slots").getAsInt());
        assertEquals(6, written.get("domain_slots").getAsInt());
        assertTrue(written.get("enabled").getAsBoolean());
        assertTrue(Files.exists(config.resolve("yuta_additions_moves.json")));
    }
}
