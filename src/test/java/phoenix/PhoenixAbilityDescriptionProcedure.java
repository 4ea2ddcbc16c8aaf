package phoenix;

/** A second test add-on whose technique is one of the curated ones, with a move name of its own. */
public final class PhoenixAbilityDescriptionProcedure {
    public static final String TECHNIQUE_NAME = "Phoenix";

    private PhoenixAbilityDescriptionProcedure() {
    }

    public static String execute(double abilityId) {
        return abilityId == 113 ? "Fire Bird: a bird of flame" : "";
    }
}
