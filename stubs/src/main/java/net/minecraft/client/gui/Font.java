// Stand-in for Minecraft's Font: a plain width of six pixels per character.
package net.minecraft.client.gui;

public class Font {
    /** lineHeight */
    public final int f_92710_ = 9;

    /** width */
    public int m_92895_(String text) {
        return text == null ? 0 : text.length() * 6;
    }
}
