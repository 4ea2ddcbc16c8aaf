// Stand-in for the cursedfate mod's main class: its delayed server work queue.
package cursedfate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CursedfateMod {
    public static final String MODID = "cursedfate";
    private static final List<Object[]> WORK = new ArrayList<>();

    /** Runs the task that many server ticks later. */
    public static void queueServerWork(int ticks, Runnable task) {
        WORK.add(new Object[] { ticks, task });
    }

    /** Called by the server once per tick: counts every task down and runs those that are due. */
    public static void tickServerWork() {
        List<Runnable> due = new ArrayList<>();
        for (Iterator<Object[]> iterator = WORK.iterator(); iterator.hasNext();) {
            Object[] work = iterator.next();
            work[0] = (Integer) work[0] - 1;
            if ((Integer) work[0] <= 0) {
                due.add((Runnable) work[1]);
                iterator.remove();
            }
        }
        due.forEach(Runnable::run);
    }
}
