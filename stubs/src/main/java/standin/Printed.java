// Stand-in host's output: every line the stand-in world prints (messages, sounds, damage, drawing) goes through here.
package standin;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

public final class Printed {
    private static final List<String> LINES = new ArrayList<>();

    private Printed() {
    }

    public static synchronized void line(String text) {
        LINES.add(text);
        System.out.println(text);
    }

    /** A chat message to who; a failure (shown in the failure red) is marked with "!". */
    public static void message(String who, Component component) {
        Integer color = component.m_7383_().color();
        boolean failure = color != null && color == Style.FAILURE_RED;
        line("[" + who + (failure ? " !" : "") + "] " + component.getString());
    }

    /** Every line printed since the last call, then forgets them. */
    public static synchronized List<String> take() {
        List<String> lines = List.copyOf(LINES);
        LINES.clear();
        return lines;
    }
}
