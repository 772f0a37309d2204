/*
 * Drives the game through its purchase flows and checks what each answer grants and saves. The
 * tests run in name order and share one game session: the first starts a new game and checks that
 * unpaid answers change nothing, the second turns paid answers on for the trial end and a gold
 * buy, and the third returns to the title to buy the second hero. Every purchase passes through
 * answerPurchaseForm, and savedCounters reads the saved purchase counters straight from their
 * record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 37: the payment stand-in answers unpaid, so the trial gate (feature 1) holds and nothing is
 * granted; a purchase the test itself marks paid takes effect and is saved.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {

    @Test
    public void a_unpaidTrialEndAndLockedShopGrantNothing() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.newGame();
        GameDriver.skipOpening();
        GameDriver.settle();
        // While the game is locked, the shop row only shows a message and opens no form, so no
        // form may be active afterwards.
        shopRow(0);
        GameDriver.waitForText("此功能尚未开放！");
        assertNull(Launcher.activeForm);

        // Kept so the test can check that the unpaid trial end pushes the hero 50 back along x
        // while money stays the same.
        final int x = GameScreen.player.getX();
        int money = GameScreen.player.getMoney();
        trialEnd();
        answerPurchaseForm();
        assertFalse(GameScreen.gameUnlocked || GameScreen.equipStationOpen || GameScreen.extraCharacterUnlocked
                || GameScreen.tripleExp || GameScreen.levelCapBroken || GameScreen.goldBox || GameScreen.tripleBox);
        assertEquals(x - 50, GameScreen.player.getX());
        assertEquals(money, GameScreen.player.getMoney());
        // All state slots 1 to 13 must stay 0 after the unpaid answer.
        for (int id = 1; id <= 13; id++) {
            assertEquals(0, StateSlot.valueOf(id));
        }
        // Null means the counter store was never created, so nothing was saved.
        assertNull(savedCounters());
        GameDriver.frames(5);
    }

    @Test
    public void b_paidPurchasesTakeEffectAndAreSaved() throws Exception {
        // Makes the form answer paid; the finally turns it back off so later tests start unpaid.
        GameInfo.setPurchaseOk(true);
        try {
            trialEnd();
            answerPurchaseForm();
            assertTrue(GameScreen.gameUnlocked);
            // The first saved counter counts game unlocks.
            assertEquals(1, savedCounters()[0]);
            // Not auto-saved during the prologue's auto fight, which would save a level-99 hero.
            assertFalse(GameScreen.player.hasSave());

            // The opening has to end before the shop row can be reached.
            GameDriver.endOpening(null);
            int money = GameScreen.player.getMoney();
            shopRow(0);
            answerPurchaseForm();
            GameDriver.waitForText("购买金币成功！获得\\210000\\0金币。");
            // Buying gold adds exactly 10000, and the second counter counts gold buys.
            assertEquals(money + 10000, GameScreen.player.getMoney());
            int[] counters = savedCounters();
            assertEquals(1, counters[0]);
            assertEquals(1, counters[1]);
            assertTrue(GameScreen.player.hasSave());
        } finally {
            GameInfo.setPurchaseOk(false);
        }
    }

    @Test
    public void c_paidSecondHeroIsUnlockedAndSavedWithoutTheFirstHerosGame() throws Exception {
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                ItemStore.addItemToBag(ItemEntry.buildItemInfo(2, 3, null));
            }
        });
        SaveTest.systemMenuRow(6);
        SaveTest.toTitleMenu();
        SaveTest.openHeroChoice();
        GameDriver.press(GameDriver.RIGHT);
        // RIGHT moves the choice to the second hero, seen as extra == 1.
        GameDriver.waitFor("hero 2", new GameDriver.Condition() {
            public boolean holds() {
                return GameScreen.characterSelectScreen.extra == 1;
            }
        });
        GameDriver.press(GameDriver.FIRE);
        GameInfo.setPurchaseOk(true);
        try {
            // Sent as raw key events with no frame wait, because the purchase form pauses the
            // game.
            GameDriver.display().keyPressed(GameDriver.FIRE);
            GameDriver.display().keyReleased(GameDriver.FIRE);
            answerPurchaseForm();
        } finally {
            GameInfo.setPurchaseOk(false);
        }
        GameDriver.waitForText("成功激活新角色莉莉娜！");
        assertTrue(GameScreen.extraCharacterUnlocked);
        assertEquals(1, RecordStorage.load("ULNR_RMS")[0]);
        // The unlock must not create the first hero's save pack.
        assertFalse(SaveTest.exists("GZ-RMSPACK_02"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForMenu();
        GameDriver.press(GameDriver.FIRE);
        SaveTest.inPlay(26, 1);
        // Job type 2 confirms that play started with the second hero.
        assertEquals(2, ((Battler) GameScreen.player).stats.jobType);
    }

    /** The trial end, as script command 74 runs it while the game is not unlocked. */
    private static void trialEnd() throws Exception {
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                // Same guard as the script: it only schedules load 1 while pay switch 1 is on and
                // the game is still locked.
                if (PurchaseForm.isPaySwitchOn(1) && !GameScreen.gameUnlocked) {
                    GameScreen.scheduleLoad(1);
                }
            }
        });
    }

    /** Opens the system menu's shop (menu 121) and runs its row n (0 = buy gold, command 160). */
    private static void shopRow(int n) throws Exception {
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForMenu();
        // Five DOWN presses move to the shop row of the system menu.
        for (int i = 0; i < 5; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
        for (int i = 0; i < n; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        // No frames are awaited after this press: a purchase form pauses the game.
        GameDriver.display().keyPressed(GameDriver.FIRE);
        GameDriver.display().keyReleased(GameDriver.FIRE);
    }

    /** Waits for the stand-in's purchase form, takes its Back command, and waits for the result. */
    static void answerPurchaseForm() throws Exception {
        GameDriver.waitFor("the purchase form", new GameDriver.Condition() {
            public boolean holds() {
                return Launcher.activeForm != null && GameDriver.display().getCurrent() == Launcher.activeForm;
            }
        });
        final Displayable form = Launcher.activeForm;
        // getCommands is not public, so it is reached by reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        // The first command added to the form is taken as Back.
        final Command back = (Command) ((Vector) commands.invoke(form)).elementAt(0);
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                // Run on the game thread so the command is handled where the game runs its own
                // events.
                GameDriver.display().commandAction(back, form);
            }
        });
        GameDriver.waitFor("the purchase result", new GameDriver.Condition() {
            public boolean holds() throws Exception {
                // Done only when the game screen is current again, no form is counted and no
                // purchase is pending.
                return GameDriver.display().getCurrent() == GameMidlet.game && PurchaseForm.getCount() == 0
                        && !((Boolean) GameDriver.get(GameScreen.class, "purchasePending"));
            }
        });
        // Two more frames let the result settle before the caller checks it.
        GameDriver.frames(2);
    }

    /** The purchase counters as saved in their record store, or null when never saved. */
    private static int[] savedCounters() throws Exception {
        RecordStore store;
        try {
            // With false, a missing store throws instead of being created, which the catch turns
            // into null.
            store = RecordStore.openRecordStore(StateSlot.storeName, false);
        } catch (Exception e) {
            return null;
        }
        // Record 1 holds a count and then that many ints; a count of 2 followed by 1 and 1 gives
        // {1, 1}.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        // Closing is done here because the record bytes were already copied into the stream.
        store.closeRecordStore();
        int[] counters = new int[in.readInt()];
        for (int i = 0; i < counters.length; i++) {
            counters[i] = in.readInt();
        }
        return counters;
    }
}
