import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet once on MicroEmulator's headless device (240x320, the system class loader, so the
 * tests see the game's own classes) and drives it as a player would: key codes sent to the canvas,
 * frames run by the game's own loop, results read from the game's state.
 */
final class GameDriver {
    /**
     * Key codes as the canvas receives them from the emulator's display.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static boolean started;

    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Headless is launched only once per JVM, so later calls only wait for the canvas.
     * synchronized keeps two callers from both launching it.
     */
    static synchronized void start() throws Exception {
        if (!started) {
            started = true;
            // The system class loader makes the game's classes and statics the same ones the tests
            // read.
            Headless.main(new String[] {"--usesystemclassloader", "--device", "device/device240x320.xml", "GameMidlet"});
        }
        waitFor("the game canvas", new Condition() {
            public boolean holds() {
                return GameMidlet.game != null && EngineCanvas.isActive && EngineCanvas.frameCount > 0;
            }
        });
    }

    /**
     * 20 seconds by default.
     */
    static void waitFor(String what, Condition c) throws Exception {
        waitFor(what, c, 20000);
    }

    static void waitFor(String what, Condition c, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // An exception thrown by the condition, such as a failed assert, ends the wait at once.
        while (!c.holds()) {
            // The timeout is checked only after the condition fails, so a condition that holds at
            // the deadline still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    static void frames(int n) throws Exception {
        // The target counts from the frame count at the call, not from any earlier point.
        final int target = EngineCanvas.frameCount + n;
        waitFor(n + " frames", new Condition() {
            public boolean holds() {
                return EngineCanvas.frameCount >= target;
            }
        });
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, with two frames after each. */
    static void press(int keyCode) throws Exception {
        // Two frames after each event make sure at least one frame sees the key down and a later
        // one sees it up.
        display().keyPressed(keyCode);
        frames(2);
        display().keyReleased(keyCode);
        frames(2);
    }

    static void press(char key) throws Exception {
        press((int) key);
    }

    /** Runs r on the game's own event thread, between two frames, and waits for it. */
    static void onGameThread(final Runnable r) throws Exception {
        // The arrays carry the outcome out of the anonymous Runnable. done is set even on failure,
        // so the wait always ends.
        final Throwable[] failure = new Throwable[1];
        final boolean[] done = new boolean[1];
        // callSerially runs r on the display's event thread, in order with paint.
        display().getDisplay().callSerially(new Runnable() {
            public void run() {
                try {
                    r.run();
                } catch (Throwable t) {
                    failure[0] = t;
                }
                done[0] = true;
            }
        });
        waitFor("the game thread", new Condition() {
            public boolean holds() {
                return done[0];
            }
        });
        // A failure on the game thread is thrown again here so that the test fails.
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    /** From the start: answers the sound question with "off", waits for the logo and the title, and opens the main menu. */
    static void toMainMenu() throws Exception {
        start();
        soundQuestion();
        // DOWN then FIRE answers the sound question with "off".
        press(DOWN);
        press(FIRE);
        waitFor("the title scene", new Condition() {
            public boolean holds() throws Exception {
                return state() == 4 && GameScreen.chapter == 0 && GameScreen.stage == 2;
            }
        });
        // There is no count limit. Each press waits for frames, so a stalled game still times out.
        while (!GameScreen.introConfirmed) {
            press('5');
        }
        waitForMenu();
    }

    /** From the main menu: chooses the first hero and starts a new game; returns in the prologue. */
    static void newGame() throws Exception {
        press(FIRE);
        waitFor("the hero choice", new Condition() {
            public boolean holds() {
                return GameMenuScreen.isOpen;
            }
        });
        // FIRE is pressed until the prologue is reached or a menu opens, and then once more.
        while (GameScreen.chapter != 26 && !MenuScreen.menuActive) {
            press(FIRE);
        }
        press(FIRE);
        inPlay(26, 1);
    }

    /** Waits until scene chapter-stage is loaded and in play. */
    static void inPlay(final int chapter, final int stage) throws Exception {
        waitFor("scene " + chapter + "-" + stage, new Condition() {
            public boolean holds() throws Exception {
                return state() == 4 && GameScreen.chapter == chapter && GameScreen.stage == stage;
            }
        });
    }

    /**
     * Static fields only: the field is read with a null target.
     */
    static Object get(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(Class<?> type, String field, Object value) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    static int state() throws Exception {
        return (Integer) get(GameScreen.class, "gameState");
    }

    /**
     * getDeclaredMethod finds only methods declared on type itself, so type must be the class that
     * declares the method.
     */
    static Object call(Object target, Class<?> type, String name, Class<?>[] types, Object... args) throws Exception {
        Method m = type.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(target, args);
    }

    /** Waits for the sound question (menu 110) that the boot shows. */
    static void soundQuestion() throws Exception {
        waitFor("the sound question", new Condition() {
            public boolean holds() throws Exception {
                return state() == 1 && MenuScreen.menuActive;
            }
        });
    }

    /** Presses 5 through the prologue's opening talks and scripts. */
    static void skipOpening() throws Exception {
        // At most 40 presses, so a talk that never ends cannot hang the test.
        for (int i = 0; i < 40 && (GameScreen.talkActive || GameScreen.actorScript.isPlaying()); i++) {
            press('5');
        }
    }

    /** A new game past its opening talks, auto-fight off as the prologue's portal leaves it, then r (if any) on the game thread. */
    static void newGameAfterOpening(Runnable r) throws Exception {
        toMainMenu();
        newGame();
        endOpening(r);
    }

    /** Plays the prologue's opening talk through, ends its auto-fight as its closing script does, then runs r (if any) on the game thread. */
    static void endOpening(final Runnable r) throws Exception {
        skipOpening();
        onGameThread(new Runnable() {
            public void run() {
                GameScreen.player.setAutoFight(false);
                if (r != null) {
                    r.run();
                }
            }
        });
    }

    /** Waits for the scene's scripts, talks and black frames to end, as they drop keys. */
    static void settle() throws Exception {
        waitFor("the scene to settle", new Condition() {
            public boolean holds() throws Exception {
                return !GameScreen.actorScript.isPlaying() && !GameScreen.talkActive
                        && ((Integer) get(GameScreen.class, "blankFrames")) == 0;
            }
        });
        frames(2);
    }

    /** Holds a key down until the condition holds. */
    static void hold(int key, String what, Condition until) throws Exception {
        display().keyPressed(key);
        // The key is released even on timeout, so later steps never start with it held. The
        // timeout message adds the hero's position.
        try {
            waitFor(what, until);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ": hero at " + GameScreen.player.getX() + "," + GameScreen.player.getY());
        } finally {
            display().keyReleased(key);
            frames(2);
        }
    }

    /** Walks along x, then along y, to within 4 pixels of the point. */
    static void walkTo(final int x, final int y) throws Exception {
        final int dx = x - GameScreen.player.getX();
        // A point already within 4 pixels on an axis is left as it is.
        if (Math.abs(dx) > 4) {
            hold(dx > 0 ? RIGHT : LEFT, "x " + x, new Condition() {
                public boolean holds() {
                    // Holding stops as soon as the hero is within 4 pixels on the near side of x.
                    return dx > 0 ? GameScreen.player.getX() >= x - 4 : GameScreen.player.getX() <= x + 4;
                }
            });
        }
        final int dy = y - GameScreen.player.getY();
        if (Math.abs(dy) > 4) {
            hold(dy > 0 ? DOWN : UP, "y " + y, new Condition() {
                public boolean holds() {
                    return dy > 0 ? GameScreen.player.getY() >= y - 4 : GameScreen.player.getY() <= y + 4;
                }
            });
        }
    }

    /** Sets the hero down at the point, on the game thread, and lets two frames run. */
    static void moveHero(final int x, final int y) throws Exception {
        onGameThread(new Runnable() {
            public void run() {
                GameScreen.player.setPosition(x, y);
            }
        });
        frames(2);
    }

    /** pauseApp then startApp, as the host calls them. */
    static void pauseAndResume() throws Exception {
        // Run on the game thread so the lifecycle calls fall between frames, not inside one.
        onGameThread(new Runnable() {
            public void run() {
                try {
                    MIDletBridge.getMIDletAccess().pauseApp();
                    MIDletBridge.getMIDletAccess().startApp();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        frames(3);
    }

    static void waitForMenu() throws Exception {
        waitFor("a menu", new Condition() {
            public boolean holds() {
                return MenuScreen.menuActive;
            }
        });
    }

    /** Waits for the text in the banner bubble (slot 3). */
    static void waitForText(final String text) throws Exception {
        waitFor("the text " + text, new Condition() {
            public boolean holds() throws Exception {
                TalkBubble bubble = ((TalkBubble[]) get(GameScreen.class, "bubbles"))[3];
                return bubble != null && text.equals(field(bubble, "text"));
            }
        });
    }

    /** An instance field, declared in the object's class or a superclass. */
    static Object field(Object o, String name) throws Exception {
        // getDeclaredField sees only fields of one class, so superclasses are searched in turn.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
