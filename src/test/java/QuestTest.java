import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 16: the village elder's task from offer to reward, the task list tab, the task rules
 * (TaskManager and the hero's task commands), and continuing a game with a finished task.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuestTest {
    /**
     * Layer registry key of the elder; waitForIcon reads the quest mark from this layer's iconId.
     */
    private static final int ELDER = 201;

    /** Offer, accept (item, ticker, marks), a kill, hand-in (exp, money), all by the elder's scripts. */
    @Test
    public void a_elderOffersTheTaskAndPaysForIt() throws Exception {
        toVillage();
        // Index 14 holds the task state as these tests drive it: 1 offered, 2 accepted, 3 target
        // reached, 4 done. Index 15 is the bound NPC (-1 for none), and index 16 is the count.
        final int[] task = TaskManager.getTaskData(1);
        assertEquals(1, task[14]);
        // Mark 9 shows while the task is offered, 11 while it is accepted, and 0 once it is done.
        waitForIcon(9);
        // Walk up until the hero is within talking reach of the elder.
        GameDriver.hold(GameDriver.UP, "the elder", new GameDriver.Condition() {
            public boolean holds() {
                return GameScreen.player.getY() <= 212;
            }
        });
        talkUntil(task, 2);
        assertEquals(1, task[15]);
        assertEquals(1, ItemStore.countItem(300));
        assertTrue(GameScreen.hasStageProgress(1, 2));
        // The ticker shows 0 of 1 kills, each number behind a colour code.
        assertTrue(ticker(), ticker().indexOf("杀敌\\60\\0/\\11\\0") > 0);
        waitForIcon(11);

        // This stands in for a kill; it runs on the game thread because it changes task state the
        // game loop also reads.
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                TaskManager.updateActions(1);
            }
        });
        assertEquals(1, task[16]);
        // The first kill meets the target of 1, so the state moves to 3.
        assertEquals(3, task[14]);
        assertTrue(ticker(), ticker().indexOf("杀敌\\61\\0/\\11\\0") > 0);

        final int level = GameScreen.player.getLevel();
        final int money = GameScreen.player.getMoney();
        talkUntil(task, 4);
        assertEquals(level + 1, GameScreen.player.getLevel());
        assertEquals(money + 100, GameScreen.player.getMoney());
        String lines = java.util.Arrays.toString((String[]) GameDriver.get(GameScreen.class, "messageLines"));
        // Handing in pays 100 exp and 100 money, which is enough for one level.
        assertTrue(lines, lines.indexOf("获得经验：\\3100") >= 0 && lines.indexOf("获得金钱：\\3100") >= 0);
        assertNull(ticker());
        // The NPC holds no task once it is done, so the lookup gives null.
        assertNull(TaskManager.getNpcTasks(1));
        waitForIcon(0);
    }

    /** Job 37: once the task is done, the villager's linked script (command 80) unlocks the second hero. */
    @Test
    public void a_villagerUnlocksTheSecondHeroOnceTheTaskIsDone() throws Exception {
        // This runs after a_elderOffers... only because of the name order, and it needs that task
        // finished.
        assertFalse(GameScreen.extraCharacterUnlocked);
        GameDriver.walkTo(80, 172);
        // The talk can take several presses; the ten presses bound the wait.
        for (int i = 0; i < 10 && !GameScreen.extraCharacterUnlocked; i++) {
            GameDriver.press(GameDriver.FIRE);
        }
        assertTrue("hero at " + GameScreen.player.getX() + "," + GameScreen.player.getY(), GameScreen.extraCharacterUnlocked);
        GameDriver.settle();
    }

    /** The task list tab lists the done main task and leaves out the hidden one never offered. */
    @Test
    public void b_taskListTab() throws Exception {
        // Open the menu and move one tab left to the task list, menusBasic[3].
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.press(GameDriver.LEFT);
        final GameMenuScreen list = ((GameMenuScreen[]) GameDriver.get(GameContext.class, "menusBasic"))[3];
        GameDriver.waitFor("the task list", new GameDriver.Condition() {
            public boolean holds() throws Exception {
                // rows stays null until the list is built, so wait for it as well as for the open
                // menu.
                return GameMenuScreen.isOpen && GameDriver.field(list, "rows") != null;
            }
        });
        int[][] rows = (int[][]) GameDriver.field(list, "rows");
        assertEquals(1, rows.length);
        // The only row is the done task 1, ending in its state 4.
        assertArrayEquals(new int[] { 1, 1, 4 }, new int[] { rows[0][0], rows[0][1], rows[0][2] });
        assertEquals(1, TaskManager.getMainCount());
        assertEquals(1, TaskManager.getHiddenCount());
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitFor("the menu to close", new GameDriver.Condition() {
            public boolean holds() {
                // Right hint 12 shows again only when play resumes.
                return !GameMenuScreen.isOpen && !MenuScreen.menuActive && GameScreen.rightHint == 12;
            }
        });
    }

    /** An NPC's task in state 1 or 3 plays its script and leaves the NPC; state 2 stays; others give -1. */
    @Test
    public void c_npcTaskStates() throws Exception {
        final int[] results = new int[8];
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                int[] task = TaskManager.getTaskData(1);
                int[] states = { 1, 2, 3, 4 };
                for (int i = 0; i < states.length; i++) {
                    task[14] = states[i];
                    task[15] = 1;
                    // Rebuild the NPC indexes after every edit of state or NPC, or the lookups
                    // would still see the old binding.
                    TaskManager.buildIndexes();
                    results[2 * i] = TaskManager.removeNpcTask(1);
                    results[2 * i + 1] = (TaskManager.getNpcTasks(1) == null ? 0 : 1) + (GameScreen.actorScript.isPlaying() ? 2 : 0);
                    if (GameScreen.actorScript.isPlaying()) {
                        // Stop the script here so the next state's check sees only its own script.
                        GameScreen.actorScript.stopCurrent();
                    }
                }
                // Put task 1 back as done with no NPC; g_continueWithAFinishedTask expects state
                // 4.
                task[14] = 4;
                task[15] = -1;
                TaskManager.buildIndexes();
            }
        });
        // {result, 1 still on the NPC + 2 script playing} for states 1, 2, 3, 4
        assertArrayEquals(new int[] { 1, 2, 2, 1, 1, 2, -1, 0 }, results);
    }

    /** Kills count only in state 2 up to the target; item counts follow the bag both ways. */
    @Test
    public void d_killAndItemCounts() throws Exception {
        final int[] seen = new int[10];
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                int[] kill = TaskManager.getTaskData(1);
                kill[15] = 1;
                // In state 1 nothing counts.
                kill[14] = 1;
                kill[16] = 0;
                TaskManager.updateActions(1);
                seen[0] = kill[16];
                // In state 2 the kill reaches the target of 1 and the state turns to 3. The next
                // call in state 3 adds nothing.
                kill[14] = 2;
                TaskManager.updateActions(1);
                seen[1] = kill[14];
                TaskManager.updateActions(1);
                seen[2] = kill[16];
                // a task bound to no NPC is done at once
                kill[14] = 2;
                // With NPC -1 there is no one to hand in to, so the task goes straight to 4.
                kill[15] = -1;
                kill[16] = 0;
                TaskManager.updateActions(1);
                seen[9] = kill[14];
                if (GameScreen.actorScript.isPlaying()) {
                    GameScreen.actorScript.stopCurrent();
                }

                int[] items = TaskManager.getTaskData(8);
                // Keep a copy of task 8 so its data can be restored after this run.
                int[] saved = (int[]) items.clone();
                // Task 8 is set to ask for item 200, target 2, accepted, and bound to NPC 1.
                items[8] = 1;
                items[9] = 200;
                items[10] = 2;
                items[14] = 2;
                items[15] = 1;
                TaskManager.buildIndexes();
                TaskManager.applyItemProgress(200, 1, 1);
                seen[3] = items[16];
                seen[4] = items[14];
                TaskManager.applyItemProgress(200, 1, 3);
                seen[5] = items[16];
                seen[6] = items[14];
                // A third argument of 2 takes items away, while 1 and 3 add them. One taken from 2
                // of 2 drops the state back to 2.
                TaskManager.applyItemProgress(200, 1, 2);
                seen[7] = items[14];
                // Taking 5 from a count of 1 leaves 0, never a negative count.
                TaskManager.applyItemProgress(200, 5, 2);
                seen[8] = items[16];
                items[14] = 4;
                TaskManager.refreshAll();
                // Restore task 8, then rebuild the indexes so no NPC keeps the test binding.
                System.arraycopy(saved, 0, items, 0, saved.length);
                TaskManager.buildIndexes();
            }
        });
        // no count unless accepted; the target turns it to 3; no count past it;
        // 1 of 2 items, 2 of 2 -> 3, one dropped -> back to 2, never below 0; no NPC -> done
        assertArrayEquals(new int[] { 0, 3, 1, 1, 2, 2, 3, 2, 0, 4 }, seen);
    }

    /** A finished task takes no new state; a repeatable one (kind bit 2) is offered again after it pays. */
    @Test
    public void e_finishedAndRepeatableTasks() throws Exception {
        final int[] seen = new int[3];
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                BattleView hero = GameScreen.player;
                // Command 7 with {1, task, state, npc} asks task 1 to go to state 2. Being
                // finished, it stays at 4.
                Message.dispatch(Message.obtain(7, new int[] { 1, 1, 2, 1 }, null, -1, hero.key));
                seen[0] = TaskManager.getTaskData(1)[14];
                int[] task = TaskManager.getTaskData(8);
                int[] saved = (int[]) task.clone();
                // Kind 2 makes task 8 repeatable, and index 12 is its money, 50.
                task[3] = 2;
                task[12] = 50;
                task[14] = 2;
                int money = hero.getMoney();
                // Finishing task 8 pays the 50 and, being repeatable, sets it back to 1 (offered).
                Message.dispatch(Message.obtain(7, new int[] { 1, 8, 4, -1 }, null, -1, hero.key));
                seen[1] = task[14];
                seen[2] = hero.getMoney() - money;
                System.arraycopy(saved, 0, task, 0, saved.length);
            }
        });
        assertArrayEquals(new int[] { 4, 1, 50 }, seen);
    }

    /** NPC positions (by NPC id) set by scripts are saved and loaded with the tasks, and deleted with them. */
    @Test
    public void f_npcPositionsSaveAndLoad() throws Exception {
        final Object[] seen = new Object[3];
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                TaskManager.setPositionInfo(1, 1, 1, 100, 120, 3, 1);
                TaskManager.saveProgress(1);
                // Zero the position so that only loadProgress can bring the saved values back.
                TaskManager.setPositionInfo(1, 1, 1, 0, 0, 0, 0);
                TaskManager.loadProgress(1);
                // Clone the array so the check holds the values read right after loading.
                seen[0] = TaskManager.getPositionInfo(1, 1, 1).clone();
                TaskManager.clearSavedProgress(1);
                // Both records of slot 1 must be gone after clearSavedProgress.
                seen[1] = RecordStorage.load("GZ-RAIFN1");
                seen[2] = RecordStorage.load("GZ2_TASK1");
            }
        });
        assertArrayEquals(new int[] { 100, 120, 3, 1 }, (int[]) seen[0]);
        assertNull(seen[1]);
        assertNull(seen[2]);
    }

    /** Save, return to the title, continue: the finished task comes back and the world map loads. */
    @Test
    public void g_continueWithAFinishedTask() throws Exception {
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForMenu();
        // Six steps down the menu reach the entry that saves and leads to the title.
        for (int i = 0; i < 6; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
        GameDriver.inPlay(0, 2);
        GameDriver.settle();
        GameDriver.waitForMenu();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the hero choice", new GameDriver.Condition() {
            public boolean holds() {
                // Hero choice value 1 shows only because a_villager... unlocked the second hero.
                return GameMenuScreen.isOpen && GameScreen.characterSelectScreen.extra == 1;
            }
        });
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForMenu();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.inPlay(1, 1);
        GameDriver.settle();
        // The finished task must come back from the save before the map change and also after it.
        assertEquals(4, TaskManager.getTaskData(1)[14]);
        GameDriver.hold(GameDriver.RIGHT, "the portal to the world map", new GameDriver.Condition() {
            public boolean holds() throws Exception {
                // State 3 is the world map.
                return GameDriver.state() == 3;
            }
        });
        GameDriver.inPlay(0, 1);
        assertEquals(4, TaskManager.getTaskData(1)[14]);
    }

    /** New game, skip the opening, then the prologue's closing script takes the hero to the village. */
    private static void toVillage() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.newGame();
        GameDriver.waitFor("the opening talk", new GameDriver.Condition() {
            public boolean holds() {
                return GameScreen.talkActive;
            }
        });
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                // Skip to the opening's closing actor. The loop then presses until the chapter
                // leaves 26.
                GameScreen.actorScript.jumpToActor(1);
            }
        });
        for (int i = 0; i < 20 && GameScreen.chapter == 26; i++) {
            GameDriver.press(GameDriver.FIRE);
        }
        GameDriver.inPlay(1, 1);
        GameDriver.settle();
    }

    /** Talks to the NPC in reach until the task reaches the state, then closes what is still open. */
    private static void talkUntil(int[] task, int state) throws Exception {
        for (int i = 0; i < 10 && task[14] != state; i++) {
            GameDriver.press(GameDriver.FIRE);
        }
        assertEquals(state, task[14]);
        // Close the bubbles and scripts still open so the next step starts in free play.
        for (int i = 0; i < 6 && (TalkBubble.showing || GameScreen.actorScript.isPlaying()); i++) {
            GameDriver.press(GameDriver.FIRE);
        }
    }

    private static void waitForIcon(final int icon) throws Exception {
        GameDriver.waitFor("quest mark " + icon, new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return ((Integer) GameDriver.field(GameMidlet.layerRegistry.get(ELDER), "iconId")) == icon;
            }
        });
    }

    private static String ticker() throws Exception {
        String[] lines = (String[]) GameDriver.get(HudPanel.class, "scrollLines");
        // There is no ticker (null) once the task is done.
        return lines == null ? null : lines[0];
    }
}
