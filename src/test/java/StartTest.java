/*
 * Boots the emulated game and walks it from the first screen into the prologue, checking static
 * game state directly and by reflection. The four tests share one running game and run in name
 * order: boot, new game, the pause checks, then key sequences typed during the prologue. Each test
 * relies on where the previous one left the game. idle() gathers the flags that must all be clear
 * before a resume opens the system menu. type() presses a string's characters one at a time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 1 (the boot up to the sound question), the new game into the prologue, and in the prologue
 * job 36 (the system menu on return from a pause) and job 39 (the debug key sequences).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    /** Job 1: the boot state loads texts, sound, font and payment slots, then asks menu 110 with its two rows. */
    @Test
    public void bootAsksTheSoundQuestion() throws Exception {
        GameDriver.start();
        GameDriver.soundQuestion();
        GameDriver.frames(1);
        assertNotNull(GameScreen.gameContext);
        assertNotNull(GameScreen.textFont);
        assertEquals("\u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f", TextLoader.getText(100));
        // Thirteen payment slots are created, and the midlet itself is their listener.
        assertEquals(13, StateSlot.slots.length);
        assertSame(GameMidlet.game, StateSlot.listener);
        assertEquals("bgm.mid", ((String[]) GameDriver.get(SoundManager.class, "soundNames"))[0]);
        Object menu = GameDriver.get(GameScreen.class, "titleMenu");
        // Each title menu row keeps its action in its fifth value.
        Vector rows = (Vector) GameDriver.field(menu, "items");
        assertEquals(2, rows.size());
        assertEquals(152, ((int[]) rows.elementAt(0))[4]);
        assertEquals(153, ((int[]) rows.elementAt(1))[4]);
        assertEquals("only the left soft key", 1, GameScreen.leftHint);
        assertEquals(-1, GameScreen.rightHint);
        // Sound stays off until the question is answered.
        assertFalse("no sound before the answer", GameScreen.soundOn);
    }

    @Test
    public void newGameReachesThePrologue() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.newGame();
    }

    /** Job 36: a return from pauseApp opens the system menu (popup 20) only when the game is idle. */
    @Test
    public void pauseInPlayReopensTheSystemMenuWhenIdle() throws Exception {
        GameDriver.waitFor("the opening script", new GameDriver.Condition() {
            public boolean holds() {
                return GameScreen.actorScript.isPlaying();
            }
        });
        // A pause while the opening script plays brings up no popup.
        GameDriver.pauseAndResume();
        assertFalse("no popup over a script", MenuScreen.menuActive);
        // Presses FIRE up to 40 times to get through the script and talk. The assertion below
        // fails if 40 presses are not enough to reach free play.
        for (int i = 0; i < 40 && !idle(); i++) {
            GameDriver.press(GameDriver.FIRE);
        }
        assertTrue("free play", idle());
        GameDriver.pauseAndResume();
        assertTrue("the system menu", MenuScreen.menuActive);
        Vector rows = (Vector) GameDriver.field(GameScreen.popupMenu, "items");
        assertEquals("first row: save", 96, ((int[]) rows.elementAt(0))[4]);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertFalse(MenuScreen.menuActive);
    }

    /** Job 39: key sequences toggle the timer overlay and run cheats 10-13 on the hero; a slip starts over. */
    @Test
    public void secretKeySequencesRunCheats() throws Exception {
        type("*#**0#");
        assertTrue("timer overlay", (Boolean) GameDriver.get(DebugConsole.class, "overlayVisible"));
        type("*#**0#");
        assertFalse((Boolean) GameDriver.get(DebugConsole.class, "overlayVisible"));

        // During the prologue the hero fights on its own at the cap, so the +5 cheat stays at
        // level 60 and grants no skill points.
        assertTrue("the prologue fights at level 99", GameScreen.player.isAutoFight());
        int[] stats = GameScreen.player.stats.getStats();
        int points = stats[21];
        type("*#1929#");
        assertEquals("+5 levels stop at the cap of 60", 60, stats[20]);
        assertEquals("no skill points past the cap", points, stats[21]);
        // With auto-fight off, the same cheat later gives level 6 and five skill points, one per
        // level.
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                GameScreen.player.setAutoFight(false);
            }
        });
        final int money = GameScreen.player.getMoney();
        // The extra leading '*' breaks the sequence, which starts over, so no money is added and
        // no cheat message is set.
        type("**#1939#");
        assertEquals("a slipped sequence grants nothing", money, GameScreen.player.getMoney());
        assertNull(GameDriver.get(DebugConsole.class, "cheatMessage"));
        // Cheat 13 adds 10000 money and sets the message checked below.
        type("*#1939#");
        assertEquals(money + 10000, GameScreen.player.getMoney());
        assertEquals("Cheat [13] Enabled!", GameDriver.get(DebugConsole.class, "cheatMessage"));
        points = stats[21];
        type("*#1929#");
        assertEquals(6, GameScreen.player.getLevel());
        assertEquals("a skill point a level", points + 5, stats[21]);
        type("*#1379#");
        assertTrue("god mode", BattleView.godMode);
        type("*#1919#");
        assertTrue("through walls", BattleView.forceMove);
        // Typing the same sequence again turns god mode back off.
        type("*#1379#");
        assertFalse("entered again: off", BattleView.godMode);
    }

    private static boolean idle() {
        // Free play needs no open talk, popup, game menu, running script or QTE success flag.
        return !GameScreen.talkActive && !MenuScreen.menuActive && !GameMenuScreen.isOpen
                && !GameScreen.actorScript.isPlaying() && !QteScreen.qteSuccess;
    }

    private static void type(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            GameDriver.press(keys.charAt(i));
        }
    }
}
