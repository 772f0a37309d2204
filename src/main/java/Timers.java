/*
 * Keeps timer events in a queue sorted by due time and fires them as tick advances a shared clock.
 * schedule gives each event a new handle in ints[0] and inserts it by binary search, and cancel
 * removes one by that handle. tick takes due events from the front, dispatches their message to
 * the target actor, then reschedules them or sends a closing type-4 message and recycles them.
 */
import java.util.Vector;

public final class Timers {

    public static boolean running;
    public static Vector timers;
    private static int lastId;

    /**
     * Sum of every delta passed to tick; due times in longs[0] are measured on this clock.
     */
    static long elapsed;

    public static void tick(long delta) {
        if (!running) return;

        long now = elapsed += delta;

        while (timers.size() > 0) {
            PooledEvent e = (PooledEvent) timers.elementAt(0);

            if (e == null) return;

            int[] message = e.ints;
            long[] delays = e.longs;

            // The queue is sorted, so once the front event is not due, no event behind it is due
            // either.
            if (delays[0] > now) return;

            timers.removeElementAt(0);
            int id = message[2];

            Actor target = (Actor) GameMidlet.spriteRegistry.get(id);

            DebugConsole.startTimer("Timer_process");

            // A zero longs[2] skips the dispatch, and the event then falls through to closing.
            if (delays[2] != 0) {
                if (target != null)
                    Message.dispatch(Message.obtain(message[1], e.payload, null, 0, message[2]));
            }

            DebugConsole.stopTimer("Timer_process",1);
            if (delays[1] > 0 && target != null) {
                boolean reuse = true;

                // longs[2] holds the remaining time, with -1 meaning repeat forever; for example,
                // period 100 with 250 left fires three times: 250 drops to 150, then to 50, and
                // then the event closes.
                if (delays[2] > delays[1]) delays[2] -= delays[1];
                else if (delays[2] != -1) reuse = false;

                if (reuse) {
                    delays[0] += delays[1];
                    insertSorted(e);
                } else {
                    DebugConsole.startTimer("Timer_close");
                    e.payload[0] = 2;
                    Message.dispatch(Message.obtain(4, e.payload, null, 0, message[2]));
                    PooledEvent.recycle(e);
                    DebugConsole.stopTimer("Timer_close",1);
                }
            } else if (delays[2] > 0) {
                // For a one-shot event, wait out the remaining time once; longs[2] is then zero,
                // so the next pass closes the event without dispatching.
                delays[0] += delays[2];
                delays[2] = 0;
                insertSorted(e);
            } else {
                DebugConsole.startTimer("Timer_close");
                e.payload[0] = 2;
                Message.dispatch(Message.obtain(4, e.payload, null, 0, message[2]));
                PooledEvent.recycle(e);
                DebugConsole.stopTimer("Timer_close",1);
            }
        }
    }

    public static void cancel(int handle) {
        if (!running) return;
        int size = timers.size();

        // Handles are unique, so the first match is the only one.
        for (int i = size - 1; i >= 0; i--) {
            PooledEvent e = (PooledEvent) timers.elementAt(i);

            if (e.ints[0] == handle) {
                timers.removeElementAt(i);
                PooledEvent.recycle(e);
                break;
            }
        }
    }

    public static int schedule(PooledEvent e) {
        // The first call creates the queue and starts the clock, so tick and cancel do nothing
        // before it.
        if (timers == null) {
            timers = new Vector(25);
            running = true;
        }

        e.ints[0] = ++lastId;

        insertSorted(e);
        return e.ints[0];
    }

    // Inserts the event so that the queue stays ordered by due time.
    public static void insertSorted(PooledEvent e) {
        DebugConsole.startTimer("Timer_insert");

        int size = timers.size();
        int ip = 0;
        int upper = size - 1;
        int lower = 0;
        int center = (upper + lower) >> 1;
        int oldCenter = ip;

        if (size > 0) {
            long lowValue = ((PooledEvent) timers.elementAt(0)).longs[0];
            long highValue = ((PooledEvent) timers.elementAt(upper)).longs[0];
            long centerValue = ((PooledEvent) timers.elementAt(center)).longs[0];

            long searchFor = e.longs[0];

            // An event later than the last one is appended; one earlier than the first leaves ip
            // at 0.
            if (searchFor > highValue) {
                ip = upper + 1;
            } else if (searchFor >= lowValue) {
                while (true) {
                    if (searchFor < centerValue) {
                        upper = center;
                    } else if (searchFor == centerValue) {
                        break;
                    } else {
                        lower = center;
                    }

                    oldCenter = center;
                    center = (upper + lower) >> 1;

                    // Stop once the search range no longer shrinks.
                    if ((center == oldCenter) || (center == upper)) {
                        break;
                    }

                    centerValue = ((PooledEvent) timers.elementAt(center)).longs[0];
                }

                // Step past a smaller centre value; for example, inserting 25 into [10,20,30] ends
                // with center 1 holding 20, so ip becomes 2.
                if (centerValue < searchFor) {
                    center += 1;
                }

                ip = center;
            }
        }

        timers.insertElementAt(e, ip);

        DebugConsole.stopTimer("Timer_insert", 1);
    }
}
