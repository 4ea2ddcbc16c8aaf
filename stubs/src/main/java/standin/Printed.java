// Stand-in host's output: every line the stand-in world prints (messages, sounds, damage, drawing) goes through here.
package standin;

import java.util.ArrayList;
import java.util.List;

public final class Printed {
    private static final List<String> LINES = new ArrayList<>();

    private Printed() {
    }

    public static synchronized void line(String text) {
        LINES.add(text);
        System.out.println(text);
    }

    /** Every line printed since the last call, then forgets them. */
    public static synchronized List<String> take() {
        List<String> lines = List.copyOf(LINES);
        LINES.clear();
        return lines;
    }
}
