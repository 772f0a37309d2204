/*
 * Plays the village as a player would, by key presses through GameDriver, and checks the game
 * menu's character, bag, skill and task tabs, potions, quest items, skill points and the job
 * change; then it checks the rules underneath by calling game methods directly on the game thread.
 * Tests run in name order and share one game: only a_ enters the village through toVillage, and
 * each later test relies on the items, skill points and hero position that earlier ones leave, so
 * renaming a test can change what it sees. k_ is declared before i_ but runs after it. closeMenus
 * runs before each test, so a menu left open by a failed test does not carry over. The helpers at
 * the end give items, find and count them in the bags, send actions to the open menu screen and
 * read the notice bubbles.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 23, 24, 26 and 31 in the village: the game menu and its character, bag, skill and task tabs, and
 * the job change; then the rules they rest on (potions, quest items, skill points, job change checks).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Local copies of the driver's key codes, so the test bodies read as key presses.
     */
    private static final int FIRE = GameDriver.FIRE, LEFT = GameDriver.LEFT, RIGHT = GameDriver.RIGHT,
            DOWN = GameDriver.DOWN, SOFT_LEFT = GameDriver.SOFT_LEFT, SOFT_RIGHT = GameDriver.SOFT_RIGHT;

    /** A failed test may leave a menu open: close it, so the next test starts in play. */
    @Before
    public void closeMenus() throws Exception {
        // game stays null until a game has started, and closeMenu presses keys, so it only runs
        // once there is a canvas.
        if (GameMidlet.game != null) {
            closeMenu();
        }
    }

    /**
     * Opens the menu with the left soft key and checks the character tab against the hero's
     * totals: index 20 as level, 10 as max HP, 17 as experience, and job class 1 for a new hero;
     * then steps right through the tabs and closes with the right soft key.
     */
    @Test
    public void a_gameMenuSwitchesTabsAndShowsTheCharacter() throws Exception {
        // Only this first test goes to the village; every later test starts where the previous one
        // left the hero.
        toVillage();
        final BattleView hero = GameScreen.player;
        // Saved so the hero is put back at the end, where later tests expect him.
        final int x = hero.getX(), y = hero.getY();
        GameDriver.moveHero(200, 300); // above the smith and the villager, who are painted after him
        GameDriver.press(SOFT_LEFT);
        assertTrue(GameMenuScreen.isOpen);
        GameMenuScreen[] tabs = tabs();
        int[] totals = GameScreen.player.stats.totalStats;
        assertEquals(0, GameMenuScreen.tabIndex);
        assertEquals(totals[20], GameDriver.field(tabs[0], "level"));
        assertEquals(1, GameDriver.field(tabs[0], "jobClass"));
        assertEquals(totals[10], GameDriver.field(tabs[0], "maxHp"));
        assertEquals(totals[17], GameDriver.field(tabs[0], "exp"));
        AnimationPlayer avatar = (AnimationPlayer) GameDriver.field(tabs[0], "avatar");
        // The same image array, so the avatar is built on the hero's loaded images.
        assertSame("the avatar shows the hero's images", GameDriver.field(hero, "images"), avatar.getSheet().images);
        // From tab 0, four right presses go to 1, 2, 3 and wrap to 0; after each, only the shown
        // tab has flag 16, and the one before it, (index + 3) % 4, has lost it.
        int[] shown = { 1, 2, 3, 0 };
        for (int i = 0; i < 4; i++) {
            GameDriver.press(RIGHT);
            assertEquals(shown[i], GameMenuScreen.tabIndex);
            assertTrue(tabs[shown[i]].hasFlag(16));
            assertFalse(tabs[(shown[i] + 3) % 4].hasFlag(16));
        }
        // From tab 0, one left press wraps to 3.
        GameDriver.press(LEFT);
        assertEquals("left wraps to the task tab", 3, GameMenuScreen.tabIndex);
        GameDriver.press(SOFT_RIGHT);
        assertFalse(GameMenuScreen.isOpen);
        assertFalse(GameScreen.appScreen.hasFlag(16));
        // Closing the menu must restore hints 11 and 12, the values toVillage waits for in play.
        assertEquals("the in-play soft keys are back", 11, GameScreen.leftHint);
        assertEquals(12, GameScreen.rightHint);
        GameDriver.moveHero(x, y);
    }

    /** Details asked for an empty bag slot, before any item's details were shown, open an empty panel. */
    @Test
    public void ab_detailsOfAnEmptySlotShowNoItem() throws Exception {
        // Bag tab, then two fire presses, leave selectedItem at 0 with slot 0 of bag 0 empty, its
        // id 0 or less.
        GameDriver.press(SOFT_LEFT);
        GameDriver.press(RIGHT);
        GameDriver.press(FIRE);
        GameDriver.press(FIRE);
        assertEquals(0, GameDriver.field(tabs()[1], "selectedItem"));
        assertTrue(ItemStore.getSlot(0, 0).intValues[1] <= 0);
        // Action 115 is sent straight to the screen, as the popup would send it, to ask for the
        // details of that empty slot; the panel must still open, with an item index of 0 or less.
        toScreen(115);
        GameDriver.frames(2);
        assertTrue(GameScreen.itemDetailPanel.hasFlag(16));
        assertTrue((Integer) GameDriver.field(GameScreen.itemDetailPanel, "itemIndex") <= 0);
        closeMenu();
    }

    @Test
    public void b_bagUsesAPotionEquipsAndDropsByKeys() throws Exception {
        // Three of item 1 land in bag 2, item 100 in bag 0 and two of item 200 in bag 1, as the
        // counts and slot lookups below show.
        give(1, 3);
        give(100, 1);
        give(200, 2);
        final BattleView hero = GameScreen.player;
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                // HP 10 with a zero cooldown makes the potion both needed and usable.
                hero.hp = 10;
                BattleView.bloodCooldown = 0;
            }
        });
        GameDriver.press(SOFT_LEFT);
        GameDriver.press(RIGHT);
        GameDriver.press(FIRE);
        GameDriver.press(RIGHT);
        GameDriver.press(RIGHT);
        GameDriver.press(FIRE);
        GameDriver.press(FIRE);
        // Flag check only: the popup opened by the key path must be up before fire confirms the
        // use.
        assertTrue("popup 30 for medicine", MenuScreen.menuActive);
        GameDriver.press(FIRE);
        // 10 + 800 = 810, capped at the hero's maximum; one of the three potions is used.
        assertEquals("the red potion heals 800", Math.min(810, hero.getMaxHp()), hero.hp);
        assertEquals(2, count(2, 1));

        // Attack (totals index 4) and the look of part 1 are saved, to check that wearing the
        // sword adds 30 and taking it off restores both.
        int attack = hero.stats.totalStats[4];
        short look = hero.getViewDef()[1];
        GameDriver.press(SOFT_RIGHT);
        GameDriver.press(LEFT);
        GameDriver.press(LEFT);
        GameDriver.press(FIRE);
        GameDriver.press(FIRE);
        GameDriver.press(FIRE);
        // equipIds[4] holds the bag slot of the worn item, -1 when none, and the bag entry's
        // intValues[3] is 1 only while it is worn.
        assertEquals("the sword in bag slot 0 is worn", 0, hero.stats.equipIds[4]);
        assertEquals(1, ItemStore.bags[0][0].intValues[3]);
        assertEquals(attack + 30, hero.stats.totalStats[4]);
        assertEquals("the sword's look on part 1", 1101, hero.getViewDef()[1]);
        GameDriver.press(FIRE);
        GameDriver.press(FIRE);
        assertEquals(-1, hero.stats.equipIds[4]);
        assertEquals(0, ItemStore.bags[0][0].intValues[3]);
        assertEquals(attack, hero.stats.totalStats[4]);
        assertEquals(look, hero.getViewDef()[1]);

        // This key path picks the hides in bag 1 and drops one of the two through the count
        // dialog.
        GameDriver.press(SOFT_RIGHT);
        GameDriver.press(RIGHT);
        GameDriver.press(FIRE);
        GameDriver.press(FIRE);
        GameDriver.press(DOWN);
        GameDriver.press(FIRE);
        GameDriver.press(RIGHT);
        GameDriver.press(FIRE);
        assertEquals("one of two hides dropped", 1, count(1, 200));
        GameDriver.press(FIRE);
        GameDriver.press(FIRE);
        assertTrue("item details", GameScreen.itemDetailPanel.hasFlag(16));
        closeMenu();
    }

    @Test
    public void c_potionsHealUpToTheMaximumOnceACooldown() throws Exception {
        // One item 2 goes to bag 2 beside the two red potions b_ left, found below by slotOf(2,
        // 2).
        give(2, 1);
        final BattleView hero = GameScreen.player;
        GameDriver.press(SOFT_LEFT);
        final int red = slotOf(2, 1), blue = slotOf(2, 2);
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                // Both cooldowns are cleared and HP and MP are full, so the first use is refused
                // for being full, not for a cooldown.
                BattleView.bloodCooldown = BattleView.blueCooldown = 0;
                hero.hp = hero.getMaxHp();
                hero.mp = hero.getMaxMp();
                hero.useBottle(red);
            }
        });
        assertEquals("血量/蓝量已满！", text(3));
        assertEquals("nothing used when full", 2, count(2, 1));
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                // 100 below the maximum: the potion heals only back up to the maximum, and one is
                // used.
                hero.hp = hero.getMaxHp() - 100;
                hero.useBottle(red);
            }
        });
        assertEquals("healed up to the maximum", hero.getMaxHp(), hero.hp);
        assertEquals(1, count(2, 1));
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                // Right after a use the red cooldown is running, so HP stays 1 and the count stays
                // 1.
                hero.hp = 1;
                hero.useBottle(red);
            }
        });
        assertEquals("血瓶使用冷却中！", text(3));
        assertEquals(1, hero.hp);
        assertEquals(1, count(2, 1));
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                // The red cooldown does not block the blue potion: MP rises from 0 to 300 or the
                // maximum.
                hero.mp = 0;
                hero.useBottle(blue);
            }
        });
        assertEquals("the MP potion has its own cooldown", Math.min(300, hero.getMaxMp()), hero.mp);
        assertEquals(0, count(2, 2));
        closeMenu();
        // The message has the cooldown running out in play, so the menu is closed before waiting
        // for bloodCooldown to reach 0.
        GameDriver.waitFor("the potion cooldown run out in play", new GameDriver.Condition() {
            public boolean holds() {
                return BattleView.bloodCooldown <= 0;
            }
        });
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                hero.hp = 1;
                // The slot is looked up again, and 1 + 800 = 801 is capped; this uses the last red
                // potion.
                hero.useBottle(slotOf(2, 1));
            }
        });
        assertEquals("used again after 5 s", Math.min(801, hero.getMaxHp()), hero.hp);
        assertEquals(0, count(2, 1));
    }

    @Test
    public void d_questItemsAreNotDropped() throws Exception {
        // Item 300 lands in bag 3, where count(3, 300) finds it below.
        give(300, 1);
        GameDriver.press(SOFT_LEFT);
        GameDriver.press(RIGHT);
        GameDriver.press(FIRE);
        GameDriver.press(LEFT);
        GameDriver.press(LEFT);
        GameDriver.press(FIRE);
        GameDriver.press(FIRE);
        // The popup for an item in this bag has one row, details only.
        assertEquals("the other bag's popup only shows details", 1, GameDriver.field(GameScreen.popupMenu, "itemCount"));
        GameDriver.press(SOFT_RIGHT);
        // The answer of a drop count dialog for the quest item.
        toScreen(110, 1);
        assertEquals("the quest item stays", 1, count(3, 300));
        closeMenu();
    }

    @Test
    public void e_skillTreeSpendsPointsAndUnlocksTheNextSkill() throws Exception {
        // Skill points are kept in getStats()[21], which a new hero starts at 0.
        final CharacterStats stats = GameScreen.player.stats;
        GameDriver.press(SOFT_LEFT);
        GameDriver.press(RIGHT);
        GameDriver.press(RIGHT);
        GameDriver.press(FIRE);
        // skillStates[0][1] is 0 while skill 4 is locked and becomes 1 once skill 3 has a level;
        // the same array is read again after the point is spent.
        int[][] states = (int[][]) GameDriver.field(tabs()[2], "skillStates");
        assertEquals("skill 4 is locked behind skill 3", 0, states[0][1]);
        assertEquals(0, stats.getStats()[21]);
        GameDriver.press(FIRE);
        // A learnable skill's popup has four rows, and its first, chosen by fire, is refused with
        // no points.
        assertEquals(4, GameDriver.field(GameScreen.popupMenu, "itemCount"));
        GameDriver.press(FIRE);
        assertEquals("技能点数不够！", text(3));
        assertEquals(0, stats.getSkill(3)[0]);

        GameDriver.press(RIGHT);
        GameDriver.press(FIRE);
        assertEquals("a locked skill only shows details", 1, GameDriver.field(GameScreen.popupMenu, "itemCount"));
        GameDriver.press(SOFT_RIGHT);
        // 114 is the add-point action; sent for a locked skill it is refused and nothing changes.
        toScreen(114);
        assertEquals("此技能还未激活！", text(3));
        GameDriver.press(LEFT);

        GameDriver.onGameThread(new Runnable() {
            public void run() {
                // Two points: one is spent now, and the last one on the step to level 3 below.
                stats.getStats()[21] = 2;
            }
        });
        GameDriver.press(FIRE);
        GameDriver.press(FIRE);
        assertEquals("加点成功！", text(3));
        assertEquals(1, stats.getSkill(3)[0]);
        assertEquals(1, stats.getStats()[21]);
        assertEquals("skill 4 can now be learnt", 1, states[0][1]);
        // 115 opens the skill's details, whose system text starts with its name and Lv 1/3.
        toScreen(115);
        assertTrue(text(2).startsWith("旋风斩\nLv：1/3\n"));
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                // Set to level 2, so one more point reaches the top level 3, and a further add is
                // refused with skill points left at 0.
                stats.getSkill(3)[0] = 2;
            }
        });
        toScreen(114);
        assertEquals(3, stats.getSkill(3)[0]);
        assertEquals(0, stats.getStats()[21]);
        toScreen(114);
        assertEquals("此技能等级已满，无法继续加点！", text(3));
        assertEquals(3, stats.getSkill(3)[0]);
        // Action 166 is refused with a notice.
        toScreen(166);
        assertEquals("washing points waits for the full game", "此功能尚未开放！", text(3));
        closeMenu();
    }

    @Test
    public void f_taskListTabShowsTheQuestOnceTaken() throws Exception {
        GameDriver.press(SOFT_LEFT);
        GameDriver.press(LEFT);
        assertEquals(3, GameMenuScreen.tabIndex);
        // Column 2 of task 1's row is 1 while offered and 2 once taken.
        assertEquals("task 1 offered", 1, taskRow(1)[2]);
        closeMenu();

        // The hero is put at (240, 210) and 5 opens the talk; the wait keeps pressing 5 through
        // talks and scripts until index 14 of task 1's data reads 2.
        GameDriver.moveHero(240, 210);
        GameDriver.press('5');
        GameDriver.waitFor("the headman's quest taken", new GameDriver.Condition() {
            public boolean holds() throws Exception {
                if (GameScreen.talkActive || GameScreen.actorScript.isPlaying()) {
                    GameDriver.press('5');
                    return false;
                }
                return TaskManager.getTaskData(1)[14] == 2;
            }
        });

        GameDriver.press(SOFT_LEFT);
        GameDriver.press(LEFT);
        assertEquals("task 1 in progress", 2, taskRow(1)[2]);
        assertEquals(1, TaskManager.getMainCount());
        TaskListScreen list = (TaskListScreen) tabs()[3];
        // Two fires open the task's details, which set tabIndex to 4; the right soft key then
        // leaves the details, and the list's extra reads 2.
        GameDriver.press(FIRE);
        GameDriver.press(FIRE);
        assertTrue((Boolean) GameDriver.field(list, "showingDetail"));
        assertEquals(4, GameMenuScreen.tabIndex);
        GameDriver.press(SOFT_RIGHT);
        assertFalse((Boolean) GameDriver.field(list, "showingDetail"));
        assertEquals(2, list.extra);
        closeMenu();
    }

    @Test
    public void g_jobChangeIsRefusedWornOrShortOfLevelMoneyOrItems() throws Exception {
        final BattleView hero = GameScreen.player;
        // The row for job 257 is edited in place, and each value is restored right after use.
        final short[] row = CharacterStats.getMcStats(257);
        final boolean[] done = new boolean[4];
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                // Item 100 must sit in slot 0 of bag 0 for wearItem(0) to wear it.
                assertEquals(0, slotOf(0, 100));
                // Worn around changeJob and taken off straight after, so only the worn-item rule
                // can refuse the change.
                hero.wearItem(0);
                done[0] = hero.changeJob(257);
                hero.takeOffItem(0);
            }
        });
        assertFalse("the sword in bag slot 0 is still worn", done[0]);
        assertEquals("身上还有装备，为了不影响转职，请全部脱下来！", text(3));
        final int money = hero.getMoney();
        // Each pair sets one requirement to an unmet value: index 14 to level 2, index 15 to one
        // more than the hero's money, index 16 to item 200.
        final int[][] needs = { { 14, 2 }, { 15, (short) (money + 1) }, { 16, 200 } };
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                for (int i = 0; i < needs.length; i++) {
                    short old = row[needs[i][0]];
                    row[needs[i][0]] = (short) needs[i][1];
                    // Index 17 asks for one more hide than the bag holds only in the item case,
                    // and 0 otherwise.
                    row[17] = (short) (i == 2 ? count(1, 200) + 1 : 0);
                    done[i + 1] = hero.changeJob(257);
                    row[needs[i][0]] = old;
                }
                row[17] = 0;
            }
        });
        assertFalse("level", done[1]);
        assertFalse("money", done[2]);
        assertFalse("hides", done[3]);
        assertEquals("条件不满足！", text(3));
        // After the three refusals the job (getStats()[19]) is still 1 and no money was taken.
        assertEquals(1, hero.stats.getStats()[19]);
        assertEquals(money, hero.getMoney());
    }

    @Test
    public void h_jobChangeByTheVillagerChangesJobLooksAndStats() throws Exception {
        final BattleView hero = GameScreen.player;
        final short[] row = CharacterStats.getMcStats(257);
        // Saved before the edit and copied back in finally, so later tests see the row as loaded.
        final short[] old = { row[15], row[16], row[17] };
        give(200, 1);
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                // The row asks for 30 money and one item 200, which the 50 extra money and
                // give(200, 1) cover; the hero is placed beside the villager.
                hero.addMoney(50);
                row[15] = 30;
                row[16] = 200;
                row[17] = 1;
                hero.setPosition(360, 335);
            }
        });
        int money = hero.getMoney(), hides = count(1, 200);
        int[] totals = hero.stats.totalStats;
        int attack = totals[4], defence = totals[5], hp = totals[10];
        try {
            // 5 is pressed until the talk opens the job change screen; then two fires choose the
            // job.
            GameDriver.press('5');
            GameDriver.waitFor("the job change screen", new GameDriver.Condition() {
                public boolean holds() throws Exception {
                    if (!GameScreen.jobChangeScreen.active) {
                        GameDriver.press('5');
                    }
                    return GameScreen.jobChangeScreen.active;
                }
            });
            GameDriver.press(FIRE);
            GameDriver.press(FIRE);
        } finally {
            System.arraycopy(old, 0, row, 15, 3);
        }
        // Both the stored job and the totals must read 257.
        assertEquals(257, hero.stats.getStats()[19]);
        assertEquals(257, totals[19]);
        assertTrue("attack, defence and HP not below the warrior's at level " + totals[20],
                totals[4] >= attack && totals[5] >= defence && totals[10] >= hp);
        assertEquals("the new job's view", 3, hero.getViewDefId());
        assertEquals(22, hero.stats.totalStats[13]);
        // Exactly the row's cost, 30 money and one hide, was taken.
        assertEquals(money - 30, hero.getMoney());
        assertEquals(hides - 1, count(1, 200));
        // extra must reach 2 before the left soft key closes the screen and the menu.
        GameDriver.waitFor("the fade to the new job", new GameDriver.Condition() {
            public boolean holds() {
                return GameScreen.jobChangeScreen.extra == 2;
            }
        });
        GameDriver.press(SOFT_LEFT);
        assertFalse(GameScreen.jobChangeScreen.active);
        assertFalse(GameMenuScreen.isOpen);
    }

    /** Job 26: a skill's level text may hold a damage field (a bare number) among other fields; each is read. */
    @Test
    public void k_skillTextReadsADamageFieldAmongOthers() throws Exception {
        final String[] text = new String[1];
        final int[] bonuses = new int[23];
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                text[0] = GameScreen.player.stats.parseBonuses(bonuses, "150|S5", CharacterStats.getSkillBonus(3));
            }
        });
        assertEquals("攻击\\2+150%\\0，力量\\2+5\\0", text[0]);
        assertEquals(5, bonuses[0]);
    }

    /** Reopened with other jobs on offer, and none marked first, the job change starts at the first job and names it. */
    @Test
    @SuppressWarnings("unchecked")
    public void i_jobChangeReopensOnTheJobsOfferedNow() throws Exception {
        final JobChangeScreen screen = GameScreen.jobChangeScreen;
        final java.util.Hashtable jobs = CharacterStats.mcStatsData;
        // Two clones of job 257's row, with intro texts 1520 and 1521, are added under ids 9001
        // and 9002 so the screen offers more jobs.
        final short[][] rows = { CharacterStats.getMcStats(257).clone(), CharacterStats.getMcStats(257).clone() };
        for (int i = 0; i < 2; i++) {
            rows[i][12] = 257;
            rows[i][13] = 1;
            rows[i][19] = (short) (1520 + i);
        }
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                // Added on the game thread, where the screen reads the table.
                jobs.put(new Integer(9001), rows[0]);
                jobs.put(new Integer(9002), rows[1]);
            }
        });
        try {
            openJobChange();
            final short[] offered = (short[]) GameDriver.field(screen, "jobIds");
            // Moves to index 1 before closing, so the reopen check proves that jobIndex is reset,
            // not kept.
            GameDriver.press(RIGHT);
            assertEquals(1, GameDriver.field(screen, "jobIndex"));
            GameDriver.press(SOFT_RIGHT);
            assertFalse(screen.active);
            GameDriver.onGameThread(new Runnable() {
                public void run() {
                    // With the first offered job removed, the reopened screen must start at index
                    // 0 and name the job that used to be second.
                    jobs.remove(new Integer(offered[0]));
                }
            });
            openJobChange();
            GameDriver.frames(2);
            assertEquals(0, GameDriver.field(screen, "jobIndex"));
            short[] kept = CharacterStats.getMcStats(offered[1]);
            assertEquals(TextLoader.getText(kept[19]), ((String[]) GameDriver.field(screen, "jobIntros"))[0]);
        } finally {
            GameDriver.onGameThread(new Runnable() {
                public void run() {
                    // Hides the screen and removes both test jobs even when an assert failed.
                    GameScreen.jobChangeScreen.onHide();
                    jobs.remove(new Integer(9001));
                    jobs.remove(new Integer(9002));
                }
            });
        }
    }

    /** Up and down in a skill tree whose rows differ land on a skill of the new row, never past its end or on a gap. */
    @Test
    public void j_skillTreeUpAndDownLandOnSkills() throws Exception {
        final CharacterStats stats = GameScreen.player.stats;
        // panelData is private, so it is swapped by reflection for three rows: skill 3, then a gap
        // (0) and skill 4, then skill 3 again.
        final java.lang.reflect.Field tree = CharacterStats.class.getDeclaredField("panelData");
        tree.setAccessible(true);
        final Object[] old = { tree.get(stats), stats.panelLineTypes };
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                try {
                    tree.set(stats, new int[][] { { 3 }, { 0, 4 }, { 3 } });
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
                stats.panelLineTypes = new int[][] { { 0 }, { 0, 0 }, { 0 } };
            }
        });
        try {
            GameDriver.press(SOFT_LEFT);
            GameDriver.press(RIGHT);
            GameDriver.press(RIGHT);
            GameDriver.press(FIRE);
            GameMenuScreen panel = tabs()[2];
            int[][] states = (int[][]) GameDriver.field(panel, "skillStates");
            // Rows 0 and 2 hold the same skill, so they must share a state.
            assertEquals("the gap is locked, the row after it set", states[0][0], states[2][0]);
            // Each move is key, row, column: down from (0, 0) lands on column 1 of row 1, past the
            // gap; down again clamps to row 2's only column 0; up returns to (1, 1) and then (0,
            // 0).
            int[][] moves = { { DOWN, 1, 1 }, { DOWN, 2, 0 }, { GameDriver.UP, 1, 1 }, { GameDriver.UP, 0, 0 } };
            for (int i = 0; i < moves.length; i++) {
                GameDriver.press(moves[i][0]);
                assertEquals("row after move " + i, moves[i][1], GameDriver.field(panel, "selectedRow"));
                assertEquals("column after move " + i, moves[i][2], GameDriver.field(panel, "selectedCol"));
            }
        } finally {
            // The original tree and line types are put back even when a move check failed.
            closeMenu();
            GameDriver.onGameThread(new Runnable() {
                public void run() {
                    try {
                        tree.set(stats, old[0]);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                    stats.panelLineTypes = (int[][]) old[1];
                }
            });
        }
    }

    /** Opens the job change screen as script command 68 {13,0} does. */
    private static void openJobChange() throws Exception {
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                // A type 3 message with 139, 13, 0; active is checked on the test thread once the
                // game-thread run has finished.
                Message.dispatch(Message.obtain(3, new int[] { 139, 13, 0 }, null, -1, -1));
            }
        });
        assertTrue(GameScreen.jobChangeScreen.active);
    }

    /** Job 24: taking off an item worn on body part 0 brings back the job's own part 0. */
    @Test
    public void ha_takingOffRestoresBodyPart0() throws Exception {
        final BattleView hero = GameScreen.player;
        give(101, 1);
        final short[] look = new short[3];
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                // Item 101's row[6] is set to 0, the body part this test needs, and restored in
                // finally for the other tests.
                int[] row = ItemEntry.getItemData(101);
                int part = row[6];
                row[6] = 0;
                try {
                    look[0] = hero.getViewDef()[0];
                    hero.wearItem(slotOf(0, 101));
                    look[1] = hero.getViewDef()[0];
                    hero.takeOffItem(slotOf(0, 101));
                    look[2] = hero.getViewDef()[0];
                } finally {
                    row[6] = part;
                }
            }
        });
        // Worn, part 0 shows 1102; taken off, it shows the look from before.
        assertEquals("worn", 1102, look[1]);
        assertEquals(look[0], look[2]);
    }

    /** Starts a new game, talks through the prologue's opening and goes to the village (1-1) as its end script does. */
    static void toVillage() throws Exception {
        // After the opening, startScene(1, 1, ...) runs on the game thread; the test then waits
        // for scene 1-1 and for hint 11 with no script or talk running.
        GameDriver.newGameAfterOpening(new Runnable() {
            public void run() {
                GameScreen.startScene(1, 1, -1, -1, 0);
            }
        });
        GameDriver.inPlay(1, 1);
        GameDriver.waitFor("the village idle", new GameDriver.Condition() {
            public boolean holds() {
                return !GameScreen.actorScript.isPlaying() && !GameScreen.talkActive && GameScreen.leftHint == 11;
            }
        });
    }

    static GameMenuScreen[] tabs() throws Exception {
        // The tabs are read by reflection from GameContext: 0 character, 1 bag, 2 skills, 3 tasks.
        return (GameMenuScreen[]) GameDriver.get(GameContext.class, "menusBasic");
    }

    static int[] taskRow(int id) throws Exception {
        // Finds the row whose first column is the task id, and fails the test if none is listed.
        int[][] rows = (int[][]) GameDriver.field(tabs()[3], "rows");
        for (int i = 0; i < rows.length; i++) {
            if (rows[i][0] == id) {
                return rows[i];
            }
        }
        throw new AssertionError("task " + id + " not listed");
    }

    static void give(final int id, final int count) throws Exception {
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                // A full bag makes addItemToBag false; the failed assert on the game thread
                // reaches the test through onGameThread.
                assertTrue(ItemStore.addItemToBag(ItemEntry.buildItemInfo(id, count, null)));
            }
        });
    }

    static int count(int bag, int id) {
        // Sums intValues[2], the amount, over every slot holding the id, so an id spread over
        // several slots is counted in full.
        int n = 0;
        for (int i = 0; i < ItemStore.bags[bag].length; i++) {
            if (ItemStore.bags[bag][i].intValues[1] == id) {
                n += ItemStore.bags[bag][i].intValues[2];
            }
        }
        return n;
    }

    static int slotOf(int bag, int id) {
        // First slot holding the id, or -1 when none does.
        for (int i = 0; i < ItemStore.bags[bag].length; i++) {
            if (ItemStore.bags[bag][i].intValues[1] == id) {
                return i;
            }
        }
        return -1;
    }

    /** Sends an action to the open game-menu screen, as its popups and count dialogs do. */
    static void toScreen(final int... params) throws Exception {
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                // Type 3 with appScreen's key as target reaches the open menu screen the way its
                // popups do, so actions can be sent without their key paths.
                Message.dispatch(Message.obtain(3, params, null, 0, GameScreen.appScreen.key));
            }
        });
    }

    /** The text of talk bubble slot 3 (short notices) or 2 (system texts). */
    static String text(int slot) throws Exception {
        // null when the slot holds no bubble.
        TalkBubble bubble = ((TalkBubble[]) GameDriver.get(GameScreen.class, "bubbles"))[slot];
        return bubble == null ? null : (String) GameDriver.field(bubble, "text");
    }

    static void closeMenu() throws Exception {
        // Up to six right soft key presses back out of nested popups and tabs; the assert then
        // fails if the game menu is still open.
        for (int i = 0; i < 6 && (GameMenuScreen.isOpen || MenuScreen.menuActive); i++) {
            GameDriver.press(SOFT_RIGHT);
        }
        assertFalse(GameMenuScreen.isOpen);
    }
}
