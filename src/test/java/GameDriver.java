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
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static boolean started;

    interface Condition {
        boolean holds() throws Exception;
    }

    static synchronized void start() throws Exception {
        if (!started) {
            started = true;
            Headless.main(new String[] {"--usesystemclassloader", "--device", "device/device240x320.xml", "GameMidlet"});
        }
        waitFor("the game canvas", new Condition() {
            public boolean holds() {
                return GameMidlet.game != null && Display2.isActive && Display2.frameCount > 0;
            }
        });
    }

    static void waitFor(String what, Condition c) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    static void frames(int n) throws Exception {
        final int target = Display2.frameCount + n;
        waitFor(n + " frames", new Condition() {
            public boolean holds() {
                return Display2.frameCount >= target;
            }
        });
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, with two frames after each. */
    static void press(int keyCode) throws Exception {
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
        final Throwable[] failure = new Throwable[1];
        final boolean[] done = new boolean[1];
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
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    /** From the start: answers the sound question with "off", waits for the logo and the title, and opens the main menu. */
    static void toMainMenu() throws Exception {
        start();
        waitFor("the sound question", new Condition() {
            public boolean holds() throws Exception {
                return state() == 1 && MenuScreen.menuActive;
            }
        });
        press(DOWN);
        press(FIRE);
        waitFor("the title scene", new Condition() {
            public boolean holds() throws Exception {
                return state() == 4 && GameScreen.chapter == 0 && GameScreen.stage == 2;
            }
        });
        while (!GameScreen.introConfirmed) {
            press('5');
        }
        waitFor("the main menu", new Condition() {
            public boolean holds() {
                return MenuScreen.menuActive;
            }
        });
    }

    /** From the main menu: chooses the first hero and starts a new game; returns in the prologue. */
    static void newGame() throws Exception {
        press(FIRE);
        waitFor("the hero choice", new Condition() {
            public boolean holds() {
                return GameMenuScreen.isOpen;
            }
        });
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

    static Object call(Object target, Class<?> type, String name, Class<?>[] types, Object... args) throws Exception {
        Method m = type.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(target, args);
    }
}
