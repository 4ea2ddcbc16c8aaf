package phoenix.ember;

/** The Phoenix add-on's second technique. */
public final class EmberTechnique {
    public static final String TECHNIQUE_NAME = "Ember";

    private EmberTechnique() {
    }
}
