// Stand-in for Minecraft's Component: chat text.
package net.minecraft.network.chat;

public interface Component {
    /** literal */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text, Style.f_131099_);
    }

    /** getString */
    String getString();

    Style m_7383_();

    /** copy */
    MutableComponent m_6881_();
}
