package phoenix;

/** A second test add-on whose technique is one of the curated ones, with a move name of its own, beside a second technique, Ember. */
public final class PhoenixAbilityDescriptionProcedure {
    public static final String TECHNIQUE_NAME = "Phoenix";

    private PhoenixAbilityDescriptionProcedure() {
    }

    public static String execute(double abilityId) {
        // The jar holds two techniques, so the scanner credits this method's names only to a technique the method names itself.
        return !TECHNIQUE_NAME.isEmpty() && abilityId == 113 ? "Fire Bird: a bird of flame" : "";
    }
}
