import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Jobs 2-6 and 36 from the start with the sound on: the music, the logo and title intro, the main
 * menu with its help, about and sound rows, and the sound choice across pauseApp / startApp.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SystemTest {
    /**
     * These match Player.STARTED and Player.PREFETCHED. A stopped player drops back to PREFETCHED,
     * so that state reads as "music off".
     */
    private static final int STARTED = 400, PREFETCHED = 300;

    /** Job 2: row 152 of the sound question turns the sound on; the music loops from the logo scene on. */
    @Test
    public void a_soundOnPlaysTheMusic() throws Exception {
        // The tests share one running game and build on each other's state. The name-ascending
        // order set on the class is what keeps a_ through f_ in sequence.
        GameDriver.start();
        GameDriver.soundQuestion();
        assertEquals(152, selectedAction(GameScreen.class, "titleMenu"));
        GameDriver.press(GameDriver.FIRE);
        assertTrue("sound on", GameScreen.soundOn);
        GameDriver.inPlay(33, 1);
        GameDriver.frames(2);
        assertEquals("the music plays", STARTED, musicState());
        // A loop count of -1 makes the player repeat until it is stopped.
        assertEquals(-1, GameDriver.get(SoundManager.class, "currentLoops"));
    }

    /** Job 3: the logo scene leads to the title; keys do nothing until the intro's last step, then 5 shows the menu. */
    @Test
    public void b_introWaitsForItsLastStep() throws Exception {
        GameDriver.inPlay(0, 2);
        assertTrue(GameScreen.introMode);
        assertTrue("the loading tip", ((String) GameDriver.get(GameScreen.class, "loadingTip")).startsWith("\u63d0\u793a"));
        GameDriver.press('5');
        // Steps below 6 are the slide-in. A key pressed then must leave the intro unconfirmed.
        assertTrue("still sliding in", (Integer) GameDriver.get(GameScreen.class, "introStep") < 6);
        assertFalse("an early key is ignored", GameScreen.introConfirmed);
        GameDriver.waitFor("the blinking prompt", new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return (Integer) GameDriver.get(GameScreen.class, "introStep") == 6;
            }
        });
        // At step 6 only 5 or FIRE confirm, so UP must still be ignored.
        GameDriver.press(GameDriver.UP);
        assertFalse("only 5 or FIRE confirm", GameScreen.introConfirmed);
        GameDriver.press('5');
        assertTrue(GameScreen.introConfirmed);
        assertTrue(MenuScreen.menuActive);
        assertEquals(7, items().size());
        assertEquals(99, selectedAction(GameScreen.class, "overlayMenu"));
        assertEquals("music goes on", STARTED, musicState());
    }

    /** Job 4: up and down wrap round the seven rows; the left soft key runs the row as FIRE does. */
    @Test
    public void c_mainMenuWrapsAndRuns() throws Exception {
        GameDriver.press(GameDriver.UP);
        // The menu has seven rows. Up from the first row (99) wraps to the last (105).
        assertEquals("up from the first row: the last", 105, selectedAction(GameScreen.class, "overlayMenu"));
        // Two downs go last, then first, then the second row, which is help (103).
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        assertEquals("down from the last row: the first, then help", 103, selectedAction(GameScreen.class, "overlayMenu"));
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertTrue("left soft runs the help row", HelpScreen.active);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertFalse(HelpScreen.active);
    }

    /** Job 5: the help scrolls within its text and the right soft key closes it back to the menu. */
    @Test
    public void d_helpScrollsAndCloses() throws Exception {
        // Closing help in c_ left the focus on the help row, so FIRE opens it again.
        GameDriver.press(GameDriver.FIRE);
        assertTrue(HelpScreen.active);
        assertEquals("the soft keys: only back", 2, GameScreen.rightHint);
        assertEquals(-1, GameScreen.leftHint);
        HelpScreen help = GameScreen.helpScreen;
        GameDriver.press(GameDriver.UP);
        assertEquals("no scrolling above the top", 0, help.firstLine);
        // Press DOWN until firstLine stops changing. last then holds the furthest scroll.
        int last = -1;
        while (last != help.firstLine) {
            last = help.firstLine;
            GameDriver.press(GameDriver.DOWN);
        }
        assertTrue("scrolled", last > 0);
        // lines[0] is compared as the line count. At the bottom, firstLine plus the visible lines
        // reaches it.
        assertEquals("the last line is in view", help.lines[0], last + help.visibleLines);
        GameDriver.press(GameDriver.UP);
        assertEquals(last - 1, help.firstLine);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertFalse(HelpScreen.active);
        assertTrue("back at the main menu", MenuScreen.menuActive);
        assertEquals(1, GameScreen.leftHint);
        assertEquals(103, selectedAction(GameScreen.class, "overlayMenu"));
    }

    /** Job 6: the about row shows the /about.ini text; FIRE does not close it, the right soft key does. */
    @Test
    public void e_aboutShowsAndCloses() throws Exception {
        // Down from help (103) moves to about (104).
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        AboutScreen about = GameScreen.aboutScreen;
        // Flag 16 is set while the about text is open, and only the right soft key clears it.
        assertTrue(about.hasFlag(16));
        assertTrue(about.aboutText.indexOf("\u7248\u672c") >= 0);
        assertTrue("wrapped to lines", about.lines[0] > 3);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(about.hasFlag(16));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertFalse(about.hasFlag(16));
        assertEquals(104, selectedAction(GameScreen.class, "overlayMenu"));
    }

    /**
     * Jobs 2 and 36: the sound rows of the main menu stop and restart the music; pauseApp stops it,
     * startApp restarts it only when the sound is on.
     */
    @Test
    public void f_soundChoiceHoldsOnPauseAndResume() throws Exception {
        // Two rows down from about is the sound-off row (121). The row above it turns the sound
        // back on.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(121, selectedAction(GameScreen.class, "overlayMenu"));
        GameDriver.press(GameDriver.FIRE);
        assertFalse("sound off", GameScreen.soundOn);
        assertEquals(PREFETCHED, musicState());
        GameDriver.pauseAndResume();
        assertEquals("still off after resume", PREFETCHED, musicState());
        assertFalse(GameScreen.soundOn);
        assertTrue("no popup over the menu", MenuScreen.menuActive && GameScreen.popupMenu == null);

        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("sound on", GameScreen.soundOn);
        assertEquals(STARTED, musicState());
        // pauseApp runs on the game thread, so the lifecycle call does not interleave with a
        // frame.
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                MIDletBridge.getMIDletAccess().pauseApp();
            }
        });
        assertEquals("paused: the music stops", PREFETCHED, musicState());
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                try {
                    MIDletBridge.getMIDletAccess().startApp();
                } catch (Exception e) {
                    // startApp declares a checked exception that Runnable.run cannot throw, so it
                    // is wrapped.
                    throw new RuntimeException(e);
                }
            }
        });
        // The restart after startApp is polled rather than asserted at once.
        GameDriver.waitFor("the music again", new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return musicState() == STARTED;
            }
        });
    }

    private static int musicState() throws Exception {
        Player p = (Player) GameDriver.get(SoundManager.class, "player");
        assertNotNull("a music player", p);
        return p.getState();
    }

    private static Vector items() throws Exception {
        return (Vector) GameDriver.field(GameScreen.overlayMenu, "items");
    }

    /** The action of the highlighted row of a menu held in a static field, read between two frames: drawing a menu walks its focus through the rows. */
    private static int selectedAction(final Class<?> owner, final String menuField) throws Exception {
        // The one-element array carries the result out of the anonymous Runnable.
        final int[] action = new int[1];
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                try {
                    Object menu = GameDriver.get(owner, menuField);
                    Vector rows = (Vector) GameDriver.field(menu, "items");
                    // Element 4 of a row's int array is the row's action id.
                    action[0] = ((int[]) rows.elementAt((Integer) GameDriver.field(menu, "focusIndex")))[4];
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        return action[0];
    }
}
