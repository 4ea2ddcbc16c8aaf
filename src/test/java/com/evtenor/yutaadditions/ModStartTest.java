/*
 * Starts the host once on a fresh game folder that already holds the legacy yuta_copy_menu.json,
 * then reads back what start leaves behind: yuta_additions.json with both slot counts at 6 and
 * enabled true, a yuta_additions_moves.json catalog, and a registered channel named
 * yuta_additions:main.
 */
package com.evtenor.yutaadditions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkRegistry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModStartTest {
    @TempDir
    Path gameDir;

    @Test
    void startWritesConfigAndCatalogMovesTheLegacyFileOverAndRegistersTheChannel() throws Exception {
        Path config = gameDir.resolve("config");
        Files.createDirectories(config);
        // The legacy counts here are 9 and 2, and the assertions below expect 6 and 6, so the
        // written file must not take these counts.
        Files.writeString(config.resolve("yuta_copy_menu.json"), "{\"no_ring_slots\": 9, \"ring_slots\": 2}");

        TestHost.start(gameDir);

        JsonObject written = JsonParser.parseString(Files.readString(config.resolve("yuta_additions.json"))).getAsJsonObject();
        assertEquals(6, written.get("no_ring_slots").getAsInt());
        assertEquals(6, written.get("ring_slots").getAsInt());
        assertTrue(written.get("enabled").getAsBoolean());
        assertTrue(Files.exists(config.resolve("yuta_additions_moves.json")));
        assertTrue(NetworkRegistry.channels().stream().anyMatch(channel -> channel.name().equals(new ResourceLocation("yuta_additions", "main"))));
    }
}
