/*
 * Delivers event messages, reusing up to 20 Message objects from a pool: obtain takes one, and
 * dispatch or flushPending puts it back after delivery. A message's target id is resolved through
 * GameMidlet.spriteRegistry; dispatch falls back to defaultHandler at once, while enqueue parks
 * unresolved messages until flushPending offers them to the listeners of their type. The listener
 * lists are indexed by event type from 0 to 7. Type 5 lists hold handler objects for tickAll, and
 * other types hold handler ids that are resolved at delivery time.
 */
import java.util.Vector;

/**
 * Pooled event message.
 * dispatch() delivers to the target actor or the default handler;
 * enqueue() defers messages whose target cannot be resolved, and
 * flushPending() offers them to registered listeners of their type
 * before the default handler.
 */
public final class Message {

    /**
     * Selects the listener list in flushPending, so it must be below 8.
     */
    int type;

    int[] params;

    /**
     * Looked up in GameMidlet.spriteRegistry each time a delivery is attempted.
     */
    private int targetId;

    private Handler resolveHandler() {
        return (Actor) GameMidlet.spriteRegistry.get(targetId);
    }

    // ── Pool ──────────────────────────────────────────────────────────
    private static Vector pendingEvents = new Vector(30, 5);

    /**
     * Free messages occupy pool[0] to pool[poolSize - 1].
     */
    private static int poolSize = 0;
    private static Message[] pool  = new Message[20];
    /**
     * Once the pool is full, recycled messages are simply dropped and not stored.
     */
    private static final int POOL_CAP = 20;

    /**
     * Must be set before any message that cannot be resolved is delivered.
     */
    static Handler defaultHandler;

    private Message() {

    }

    public static final Message obtain(int type, int[] params,
                                       String[] strParams, int evtType, int targetId) {
        Message evt;
        if (poolSize > 0) {
            // Takes the last pooled message and clears its slot so the pool keeps no stale
            // reference.
            evt = pool[--poolSize];
            pool[poolSize] = null;
        } else {
            evt = new Message();
        }
        if (evt == null) {
            return null;
        }
        evt.type = type;
        evt.params = params;
        evt.targetId = targetId;
        return evt;
    }

    private static void recycle(Message evt) {
        if (poolSize < POOL_CAP) {
            // params and target are cleared, while type stays until the next obtain overwrites it.
            evt.params = null;
            evt.targetId = 0;
            pool[poolSize++] = evt;
        }
    }

    /** Dispatch immediately to the target actor, or to the default handler. */
    public static final void dispatch(Message evt) {
        if (evt == null) {
            return;
        }
        Handler handler = evt.resolveHandler();
        if (handler == null) {
            handler = defaultHandler;
        }
        // The message is recycled right after accept returns, so a handler must not keep it.
        handler.accept(evt);
        recycle(evt);
    }

    /**
     * Enqueue for deferred delivery when the target cannot be resolved;
     * otherwise pass it on to the default handler.
     */
    public static final void enqueue(Message evt) {
        if (evt == null) {
            return;
        }
        Handler handler = evt.resolveHandler();
        if (handler == null) {
            // A queued message stays out of the pool until flushPending delivers it.
            pendingEvents.addElement(evt);
        } else {
            // A resolved target is not used here; the message is passed to
            // defaultHandler.dispatch.
            defaultHandler.dispatch(evt);
        }
    }

    // ── Listener dispatch ─────────────────────────────────────────────
    private static Vector[] listeners = new Vector[8];

    /** Updates every actor registered for event type 5. */
    public static void tickAll() {
        Vector tickers = listeners[5];
        if (tickers == null) {
            return;
        }
        // Walking from last to first means that removing the current entry during update does not
        // skip the others.
        for (int i = tickers.size() - 1; i >= 0; i--) {
            Actor spr = (Actor) tickers.elementAt(i);
            if (spr != null) {
                spr.update();
            }
        }
    }

    /**
     * Register a Handler for all event types it declares.
     * Type 5 keeps the handler itself, other types keep its id.
     */
    public static final void register(Handler entry) {
        // A handler whose id is zero or less is first passed to GameMidlet.register, before its id
        // is stored.
        if (entry.getId() <= 0) {
            GameMidlet.register(entry);
        }
        int[] types = entry.getArgs();
        if (types != null) {
            for (int idx = types.length - 1; idx >= 0; idx--) {
                // Each declared type indexes listeners, so it must be between 0 and 7.
                Vector evts = listeners[types[idx]];
                if (evts == null) {
                    if (types[idx] == 5) {
                        evts = new Vector(60, 2);
                    } else {
                        evts = new Vector(30, 2);
                    }
                    listeners[types[idx]] = evts;
                }
                if (types[idx] == 5) {
                    evts.addElement(entry);
                } else {
                    // Storing the boxed id lets flushPending look the actor up at delivery time
                    // and drop ids that no longer resolve.
                    evts.addElement(new Integer(entry.getId()));
                }
            }
        }
    }

    /** Unregister a Handler. */
    public static final void unregister(Handler entry) {
        int[] types = entry.getArgs();
        if (types != null) {
            for (int idx = types.length - 1; idx >= 0; idx--) {
                Vector evts = listeners[types[idx]];
                if (evts != null) {
                    if (types[idx] == 5) {
                        evts.removeElement(entry);
                    } else {
                        // removeElement compares with equals, so a new Integer with the same value
                        // matches the stored one.
                        evts.removeElement(new Integer(entry.getId()));
                    }
                }
            }
        }
    }

    public static void flushPending() {
        while (pendingEvents.size() > 0) {
            // Pending messages are delivered oldest first.
            Message evt = (Message) pendingEvents.elementAt(0);
            pendingEvents.removeElementAt(0);
            Handler handler = evt.resolveHandler();
            if (handler == null) {
                boolean handled = false;
                Vector evtList = listeners[evt.type];
                if (evtList != null) {
                    // Listeners are tried from the most recently registered; the first one that
                    // returns true stops the search, and ids with no registered actor are removed
                    // along the way.
                    for (int idx = evtList.size() - 1; idx >= 0; idx--) {
                        int id = ((Integer) evtList.elementAt(idx)).intValue();
                        Actor spr = (Actor) GameMidlet.spriteRegistry.get(id);
                        if (spr == null) {
                            evtList.removeElementAt(idx);
                        } else if (spr.accept(evt)) {
                            handled = true;
                            break;
                        }
                    }
                }
                if (!handled) {
                    defaultHandler.accept(evt);
                }
            } else {
                handler.accept(evt);
            }
            // Every path recycles the message once it has been delivered.
            recycle(evt);
        }
    }
}
