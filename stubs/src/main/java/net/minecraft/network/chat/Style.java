// Stand-in for Minecraft's Style: a text colour (null for none).
package net.minecraft.network.chat;

public class Style {
    /** EMPTY */
    public static final Style f_131099_ = new Style(null);
    /** the red of command failures */
    public static final int FAILURE_RED = 0xFF5555;

    private final Integer color;

    private Style(Integer color) {
        this.color = color;
    }

    /** withColor */
    public Style m_178520_(int rgb) {
        return new Style(rgb);
    }

    public Integer color() {
        return color;
    }
}
