/*
 * Value key pairing a technique name with an ability id, whose equality, hash and ordering ignore
 * case, spaces and punctuation in the technique.
 */
package com.evtenor.yutaadditions;

import java.util.Locale;
import java.util.Objects;

public record YutaAdditionsAbilityKey(String technique, int abilityId) implements Comparable<YutaAdditionsAbilityKey> {
	public YutaAdditionsAbilityKey {
		// Null becomes "" here, so technique is never null after construction.
		technique = CursedFateBridge.clean(technique);
	}

	public static YutaAdditionsAbilityKey scoped(String technique, int abilityId) {
		return new YutaAdditionsAbilityKey(technique, abilityId);
	}

	public boolean isValid() {
		// Validity checks the cleaned technique, not the normalized one.
		return abilityId > 0 && !technique.isBlank();
	}

	@Override
	public int compareTo(YutaAdditionsAbilityKey other) {
		if (other == null)
			return 1;
		int techniqueCompare = normalize(technique).compareTo(normalize(other.technique));
		return techniqueCompare != 0 ? techniqueCompare : Integer.compare(abilityId, other.abilityId);
	}

	@Override
	public boolean equals(Object object) {
		if (this == object)
			return true;
		if (object instanceof YutaAdditionsAbilityKey other)
			return abilityId == other.abilityId && normalize(technique).equals(normalize(other.technique));
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(normalize(technique), abilityId);
	}

	public static String normalize(String value) {
		// Keeps only ASCII letters and digits, lowercased, so "Cursed Partners" and
		// "cursed_partners" compare equal.
		return CursedFateBridge.clean(value).replaceAll("[^A-Za-z0-9]", "").toLowerCase(Locale.ROOT);
	}
}
