/*
 * Checks how resolveCopyMove turns typed move text into a technique-scoped key and label, and how
 * YutaAdditionsAbilityKey compares techniques that differ only in case, quoting or separators. The
 * host is started once into a static temp directory before any test runs. Every resolution is
 * checked through the single-line string that resolve builds, so a success and an error can be
 * compared the same way.
 */
package com.evtenor.yutaadditions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** How typed move names resolve to technique-scoped keys, in the started host's mod. */
class AbilityNamesRulesTest {
    @TempDir
    static Path gameDir;

    @BeforeAll
    static void start() throws Exception {
        TestHost.start(gameDir);
    }

    /**
     * An empty varargs list is passed as null, not as an empty list, so the no-preference case
     * reaches resolveCopyMove as null. A non-blank error wins; otherwise the result reads
     * "technique/id label", for example "Shrine/27 Cleave Hold".
     */
    static String resolve(String input, YutaAdditionsAbilityKey... preferred) {
        YutaAdditionsAbilityNames.ResolveResult result = YutaAdditionsAbilityNames.resolveCopyMove(input, preferred.length == 0 ? null : List.of(preferred));
        return result.error() != null && !result.error().isBlank() ? result.error() : result.key().technique() + "/" + result.key().abilityId() + " " + result.label();
    }

    @Test
    void qualifiedNumericPlaceholderAndFormattedInputResolveUnderTheTypedTechnique() {
        assertEquals("Vessel/26 Dismantle", resolve("Vessel: Dismantle"));
        assertEquals("Shrine/26 Dismantle", resolve("\"Shrine: Dismantle (26)\""));
        // A bare number after the technique resolves by id, and the label comes from the catalog,
        // not from the typed text.
        assertEquals("Shrine/27 Cleave Hold", resolve("Shrine: 27"));
        // The "ability N" form resolves under any technique and carries the placeholder label
        // "Ability 7".
        assertEquals("LimitLess/7 Ability 7", resolve("LimitLess: ability 7"));
        assertEquals("ability id must be greater than 0", resolve("Shrine: 0"));
        assertEquals("missing technique before separator", resolve("\"\": Dismantle"));
        assertEquals("unknown move Frobnicate use a numeric id an autocomplete suggestion or the moves tab", resolve("Shrine: Frobnicate"));
    }

    @Test
    void unqualifiedInputNeedsExactlyOnePreferredKeyAndAmbiguousNamesAreRefused() {
        YutaAdditionsAbilityKey shrine = YutaAdditionsAbilityKey.scoped("Shrine", 26);
        assertEquals("copyable moves need a technique use a technique qualified suggestion", resolve("Dismantle"));
        assertEquals("Shrine/26 Dismantle", resolve("Dismantle", shrine));
        // Two preferred keys that share id 26 are not one unique preference, so the input fails
        // exactly as it does with none.
        assertEquals("copyable moves need a technique use a technique qualified suggestion", resolve("26", shrine, YutaAdditionsAbilityKey.scoped("Vessel", 26)));
        assertEquals("move name Maximum Output is ambiguous use a technique qualified suggestion", resolve("Maximum Output"));
    }

    @Test
    void keysCompareByNormalisedTechniqueAndId() {
        // Quotes and surrounding spaces are stripped from the shown technique, while case,
        // underscores, hyphens and spaces are ignored by equals, hashCode and compareTo; a
        // different id still makes the keys unequal.
        YutaAdditionsAbilityKey key = YutaAdditionsAbilityKey.scoped(" \"Cursed Partners\" ", 51);
        assertEquals("Cursed Partners", key.technique());
        assertEquals(YutaAdditionsAbilityKey.scoped("cursed_partners", 51), key);
        assertEquals(YutaAdditionsAbilityKey.scoped("CURSED-PARTNERS", 51).hashCode(), key.hashCode());
        assertEquals(0, key.compareTo(YutaAdditionsAbilityKey.scoped("cursedpartners", 51)));
        assertNotEquals(YutaAdditionsAbilityKey.scoped("Cursed Partners", 52), key);
    }
}
