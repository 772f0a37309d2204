/*
 * Drives the title menu, the hero choice and the system menu with key presses to choose a hero,
 * save, return to the title, continue, start a new game over a save, and delete a save. The tests
 * run in name order, and each one starts from what the last left behind: a starts hero 1's game, b
 * saves it and continues, c starts over that save, and d saves again and then deletes. The helpers
 * wrap the key sequences. inPlay also waits out the black frames after a scene loads, because key
 * presses during them are dropped. exists checks record store names through MIDP RecordStore.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 8-11: choose a hero, save from the system menu, return to the title, continue, start again
 * over a save, delete a save. Hero 1 is job 1, so its records end in "1".
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    /**
     * These are the record stores a save of hero 1 writes and a deletion removes. GZ-RMSSTORAGE is
     * not listed because deleting a save keeps it.
     */
    private static final String[] HERO_RECORDS = { "GZ2-MCVIEW1", "GZ2-MCBA1", "GZ2-MCSK1", "GZ-RMSPACK_01",
        "GZ-RMSPACK_41", "GZ2_TASK1", "GZ-CDRM1", "GZ-RMSHK1", "ULNR_RMS" };

    @Test
    public void a_heroChoiceOffersTwoHeroesAndKeepsTheSecondLocked() throws Exception {
        GameDriver.toMainMenu();
        openHeroChoice();
        CharacterSelectScreen screen = GameScreen.characterSelectScreen;
        assertEquals(0, GameDriver.field(screen, "selectedIndex"));
        // extra == 1 is the settled state that openHeroChoice also waits for, so the wait ends
        // when the slide is over.
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.waitFor("the slide to hero 2", new GameDriver.Condition() {
            public boolean holds() {
                return GameScreen.characterSelectScreen.extra == 1;
            }
        });
        assertEquals(1, GameDriver.field(screen, "selectedIndex"));
        BattleView[] heroes = (BattleView[]) GameDriver.field(screen, "heroes");
        assertEquals(2, ((Battler) heroes[1]).stats.jobType);
        // Stats index 20 holds the level, which the info text shows as 1.
        assertEquals(1, ((Battler) heroes[1]).stats.getStats()[20]);
        // The info texts are read after two frames, once the selection has had time to build them.
        GameDriver.frames(2);
        String info = ((String[]) GameDriver.field(screen, "infoTexts"))[1];
        assertTrue(info, info.startsWith("\\2职业：\\0法师\n\\2等级：\\01\n\\2简介：\\0"));
        // Pressing FIRE on the locked hero sets extra to 2. A second FIRE shows the locked
        // message, and chapter stays at 0 because no game has started.
        GameDriver.press(GameDriver.FIRE);
        assertEquals(2, screen.extra);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForText("通关后可选择或正版激活后可直接购买！");
        assertEquals(2, screen.extra);
        assertEquals(0, GameScreen.chapter);
        // The soft key closes the message, and LEFT slides back to hero 1.
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.waitFor("the slide back to hero 1", new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return GameScreen.characterSelectScreen.extra == 1
                        && ((Integer) GameDriver.field(GameScreen.characterSelectScreen, "selectedIndex")) == 0;
            }
        });
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        // A new game with hero 1 opens in scene 26, stage 1.
        inPlay(26, 1);
        assertEquals(1, ((Battler) GameScreen.player).stats.jobType);
    }

    @Test
    public void b_saveReturnToTitleAndContinueBringsTheGameBackWhole() throws Exception {
        GameDriver.endOpening(null);
        final BattleView hero = GameScreen.player;
        final int money = hero.getMoney();
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                // The level goes from 1 to 3, which is checked later as stats index 20 and as
                // saved.getStats()[20].
                hero.addLevel(2);
                ItemStore.addItemToBag(ItemEntry.buildItemInfo(2, 3, null));
                ItemStore.addItem(ItemEntry.buildItemInfo(200, 2, null));
                GameScreen.hotkeyPanel.setSlot(1, 1, 2);
                int[] task = TaskManager.getTaskData(1);
                task[14] = 2;
                task[16] = 1;
                ((Battler) hero).stats.getSkill(3)[0] = 1;
                GameScreen.markProgress(1, 2);
            }
        });
        // Row 0 saves the game, and the loop below checks that each of hero 1's records now
        // exists.
        systemMenuRow(0);
        GameDriver.waitForText("存档成功！");
        for (int i = 0; i < HERO_RECORDS.length; i++) {
            assertTrue(HERO_RECORDS[i], exists(HERO_RECORDS[i]));
        }
        // Money won after that save is kept by the save that "返回标题" makes.
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                hero.addMoney(1234);
            }
        });
        // Row 6 ("返回标题") saves again, so the 1234 added after the first save comes back too. Row 0
        // of the popup then continues.
        savedHeroRow(0);
        inPlay(1, 1);
        assertTrue(GameScreen.player.hasSave());

        assertEquals(3, ((Battler) GameScreen.player).stats.getStats()[20]);
        assertEquals(money + 1234, GameScreen.player.getMoney());
        assertEquals(3, countInBag(2, 2));
        int[][] slots = (int[][]) GameDriver.field(GameScreen.hotkeyPanel, "slots");
        assertEquals(1, slots[1][0]);
        assertEquals(2, slots[1][1]);
        assertEquals(2, TaskManager.getTaskData(1)[14]);
        assertEquals(1, TaskManager.getTaskData(1)[16]);
        assertEquals(1, ((Battler) GameScreen.player).stats.getSkill(3)[0]);
        assertTrue(GameScreen.isStageComplete(1, 2));
        // An item entry keeps its id in intValues[1] and its count in intValues[2], the same
        // layout countInBag reads.
        assertEquals(200, ItemStore.items[0].intValues[1]);
        assertEquals(2, ItemStore.items[0].intValues[2]);
        // A hero built from the records, as the hero choice does on the next start.
        final SkillRecords saved = new SkillRecords(null);
        saved.jobType = 1;
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                saved.loadState();
            }
        });
        assertEquals(3, saved.getStats()[20]);
        assertEquals(money + 1234, saved.getStats()[18]);
        assertEquals(1, saved.getSkill(3)[0]);
    }

    @Test
    public void c_newGameOverASaveDeletesTheHerosRecords() throws Exception {
        // Row 1 starts a new game over the save: the hero's records go, and the bag, task 1 and
        // stage progress read as new.
        savedHeroRow(1);
        inPlay(26, 1);
        assertFalse(exists("GZ2-MCVIEW1"));
        assertFalse(exists("GZ2-MCBA1"));
        assertFalse(exists("GZ2_TASK1"));
        assertEquals(0, countInBag(2, 2));
        assertEquals(1, TaskManager.getTaskData(1)[14]);
        assertFalse(GameScreen.isStageComplete(1, 2));
        // Level and skill are checked only after the opening ends.
        GameDriver.endOpening(null);
        assertEquals(1, ((Battler) GameScreen.player).stats.getStats()[20]);
        assertEquals(0, ((Battler) GameScreen.player).stats.getSkill(3)[0]);
    }

    @Test
    public void d_deleteSaveRemovesTheHerosRecordsAndKeepsTheWarehouse() throws Exception {
        // c removed the save, so a new save is made before the delete and GZ-RMSSTORAGE can be
        // seen before and after it.
        systemMenuRow(0);
        GameDriver.waitForText("存档成功！");
        assertTrue(exists("GZ-RMSSTORAGE"));
        savedHeroRow(2);
        GameDriver.waitForText("删除存档成功！");
        for (int i = 0; i < HERO_RECORDS.length; i++) {
            assertFalse(HERO_RECORDS[i], exists(HERO_RECORDS[i]));
        }
        assertTrue(exists("GZ-RMSSTORAGE"));
        assertFalse(GameScreen.player.hasSave());
        assertEquals(0, GameScreen.chapter);
    }

    /** Returns to the title, chooses the saved hero and runs row n of its popup 99 (0 continue, 1 new game, 2 delete). */
    private static void savedHeroRow(int n) throws Exception {
        systemMenuRow(6);
        toTitleMenu();
        openHeroChoice();
        // FIRE on the saved hero opens popup 99 instead of starting at once.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForMenu();
        for (int i = 0; i < n; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
    }

    /** From the title menu: runs "开始游戏" and waits for the loaded hero choice. */
    static void openHeroChoice() throws Exception {
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the hero choice", new GameDriver.Condition() {
            public boolean holds() {
                // Both conditions are needed: the menu is open and the selection has settled.
                return GameMenuScreen.isOpen && GameScreen.characterSelectScreen.extra == 1;
            }
        });
    }

    /** After "返回标题": waits for the title scene's main menu. */
    static void toTitleMenu() throws Exception {
        // The title is scene 0, stage 2.
        inPlay(0, 2);
        GameDriver.waitForMenu();
    }

    /** Waits for the scene and for the black frames after its load, which drop key presses. */
    static void inPlay(int chapter, int stage) throws Exception {
        GameDriver.inPlay(chapter, stage);
        GameDriver.waitFor("the end of the black frames", new GameDriver.Condition() {
            public boolean holds() throws Exception {
                // blankFrames counts down to 0, and key presses are taken again only after that.
                return ((Integer) GameDriver.get(GameScreen.class, "blankFrames")) == 0;
            }
        });
    }

    /** Opens the system menu (popup 20) and runs its row n (0 save, 6 return to title). */
    static void systemMenuRow(int n) throws Exception {
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForMenu();
        for (int i = 0; i < n; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
    }

    private static int countInBag(int bag, int id) {
        int n = 0;
        // This assumes no slot in the bag is null. Counts are added up over every stack with the
        // id, so 3 can come from one stack or several.
        for (int i = 0; i < ItemStore.bags[bag].length; i++) {
            if (ItemStore.bags[bag][i].intValues[1] == id) {
                n += ItemStore.bags[bag][i].intValues[2];
            }
        }
        return n;
    }

    static boolean exists(String name) {
        // listRecordStores returns null when no record store exists, which the loop treats as none
        // found.
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(name)) {
                return true;
            }
        }
        return false;
    }
}
