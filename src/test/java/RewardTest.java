import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 21 and 33 in stage 1-2: the wolves' drops are picked up (or left when the bag is full, until
 * they expire), the second kill opens the gate, and the gate shows the stage reward; then the
 * money rules.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RewardTest {
    private static final int WOLF = 1, RED_POTION = 1, BLUE_POTION = 2;

    /** Jobs 21 and 19: the boss bar; walking over a wolf's 红药水 puts it in the bag with "获得："; the wolf respawns. */
    @Test
    public void a_dropIsPickedUp() throws Exception {
        GameDriver.newGameAfterOpening(new Runnable() {
            public void run() {
                // as the village's quest leaves them; the hero starts away from the gate, which would
                // show the stage reward as soon as the second wolf dies
                GameScreen.markProgress(1, 1);
                GameScreen.markProgress(1, 2);
                GameScreen.startScene(1, 2, 120, 300, 16);
            }
        });
        GameDriver.inPlay(1, 2);
        GameDriver.settle();
        // Stage 1-2 has one boss bar.
        assertEquals("the boss bar", 1, ((Integer) GameDriver.get(EnemyActor.class, "bossCount")).intValue());
        // the other wolf first, so that no bite stops the walk to the drop
        CombatTest.fight(CombatTest.nearest(WOLF));
        final int count = ItemStore.countItem(RED_POTION);
        final EnemyActor wolf = CombatTest.nearest(WOLF);
        CombatTest.fight(wolf);
        // The drop nearest the hero, from the wolf just killed.
        final ItemEntry drop = drop(RED_POTION);
        // the first wolf's potion may be picked up in the fight, its line gone by now: wait for a line too
        stepOnto(drop, new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return ItemStore.countItem(RED_POTION) > count && CombatTest.hasLine("获得：红药水\\1x\\01");
            }
        });
        // a drop that lands under the hero is picked up at once, a recycled entry too
        for (int n = 0; n < 2; n++) {
            final int before = ItemStore.countItem(RED_POTION);
            dropUnderHero();
            GameDriver.waitFor("the pickup", new GameDriver.Condition() {
                public boolean holds() {
                    return ItemStore.countItem(RED_POTION) > before;
                }
            });
        }

        // job 19: the dead wolf comes back at its spawn point with full HP once its 15 s are up
        final java.lang.reflect.Field start = EnemyActor.class.getDeclaredField("cooldownStart");
        start.setAccessible(true);
        // Flag 8 marks the wolf as dead.
        assertTrue("still dead", wolf.hasFlag(8));
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                try {
                    // Moving the cooldown start back 15000 ms makes the 15 s respawn due at once.
                    start.setLong(wolf, EngineCanvas.tickCount - 15000L);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        GameDriver.waitFor("the respawn", new GameDriver.Condition() {
            public boolean holds() {
                return !wolf.hasFlag(8);
            }
        });
        assertEquals(GameDriver.field(wolf, "spawnX"), new Integer(wolf.getX()));
        assertEquals(wolf.stats.totalStats[10], wolf.hp);
    }

    /** Job 21: with the potion bag full a drop stays ("背包已满！") and vanishes when its time is up. */
    @Test
    public void b_fullBagLeavesTheDropUntilItExpires() throws Exception {
        final int[] added = new int[2];
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                // Fill the potion bag with both potions so neither has room; the 20000 bounds the
                // loop.
                while (added[0] < 20000 && ItemStore.addItemToBag(ItemEntry.buildItemInfo(RED_POTION, 1, null))) {
                    added[0]++;
                }
                while (added[1] < 20000 && ItemStore.addItemToBag(ItemEntry.buildItemInfo(BLUE_POTION, 1, null))) {
                    added[1]++;
                }
            }
        });
        int count = ItemStore.countItem(RED_POTION);
        final ItemEntry drop = dropUnderHero();
        GameDriver.waitFor("the pickup tried", new GameDriver.Condition() {
            public boolean holds() throws Exception {
                // pickupTried is set once the hero has touched the drop.
                return (Boolean) GameDriver.field(drop, "pickupTried");
            }
        });
        assertTrue(CombatTest.hasLine("\\1背包已满！\\0"));
        assertEquals(count, ItemStore.countItem(RED_POTION));
        assertTrue("the drop stays", listeners().contains(drop));
        java.lang.reflect.Field left = ItemEntry.class.getDeclaredField("timeLeft");
        left.setAccessible(true);
        // Shorten the drop's time to 1.5 s so the expiry comes within the wait.
        left.set(drop, new Long(1500L));
        GameDriver.waitFor("the drop to expire", new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return !listeners().contains(drop);
            }
        });
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                // Take back what was added so the later tests see the bag as before.
                ItemStore.removeItemCount(RED_POTION, added[0]);
                ItemStore.removeItemCount(BLUE_POTION, added[1]);
            }
        });
    }

    /**
     * Job 33: two kills open the gate; the gate grades the stage (the worst grade shown as D, the best as S), fills
     * chests by grade and gives the chosen item.
     */
    @Test
    public void c_gateShowsTheStageReward() throws Exception {
        final Actor gate = (Actor) GameMidlet.layerRegistry.get(402);
        // Flag 4 clear means the gate is open.
        assertFalse("the gate is open", gate.hasFlag(4));
        final StageRewardScreen screen = GameScreen.rewardScreen;
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                // 60 hurts is not under 60, so the hurts grade is 1, the worst.
                StageRewardScreen.hurtCount = 60;
            }
        });
        // Step toward the gate, at most 150 times, until the reward screen (flag 16) shows.
        for (int i = 0; i < 150 && !screen.hasFlag(16); i++) {
            CombatTest.step(gate.getX(), gate.getY(), 0);
        }
        assertTrue("the reward screen at the gate; hero at " + GameScreen.player.getX() + "," + GameScreen.player.getY(), screen.hasFlag(16));
        int[] ratings = (int[]) GameDriver.field(screen, "ratings");
        int hurts = StageRewardScreen.hurtCount, combo = StageRewardScreen.maxCombo;
        assertEquals(hurts < 20 ? 5 : hurts < 30 ? 4 : hurts < 40 ? 3 : hurts < 60 ? 2 : 1, ratings[0]);
        assertEquals(combo >= 50 ? 5 : combo >= 35 ? 4 : combo >= 20 ? 3 : combo >= 10 ? 2 : 1, ratings[1]);
        assertEquals("cleared in under 240 s", 5, ratings[2]);
        // For example, grades 1, 1 and 5 give (1 + 1 + 5 + 2) / 3 = 3.
        assertEquals("the grade is the rounded-up mean", (ratings[0] + ratings[1] + ratings[2] + 2) / 3, ratings[3]);
        final int[] rewards = (int[]) GameDriver.field(screen, "rewards");
        // Grades 1 and 2 give no chests, 3 and 4 give one, and 5 gives two. With none, rewards is
        // null.
        assertEquals(new int[] {0, 0, 1, 1, 2}[ratings[3] - 1], rewards == null ? 0 : rewards.length);
        GameDriver.waitFor("the chests open", new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return (Boolean) GameDriver.field(screen, "selectionActive");
            }
        });
        AnimationPlayer[] shown = (AnimationPlayer[]) GameDriver.field(screen, "ratingFrames");
        // Frame 24 is grade 1's letter and frame 20 is grade 5's.
        assertEquals("the hurts' worst grade shows D", 24, shown[0].getSheet().getFrameIndex(shown[0].getAnimation(), 0));
        assertEquals("the time's best grade shows S", 20, shown[2].getSheet().getFrameIndex(shown[2].getAnimation(), 0));
        int item = rewards[0];
        int count = ItemStore.countItem(item);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForText("您获得了:\n" + TextLoader.getText(ItemEntry.getItemData(item)[10]) + "x1");
        assertEquals(count + 1, ItemStore.countItem(item));
        // A taken reward is marked -1.
        assertEquals(-1, rewards[0]);
        // After the reward, play resumes in scene 1-1.
        GameDriver.inPlay(1, 1);
        assertFalse(screen.hasFlag(16));
        assertEquals("counters reset", 0, StageRewardScreen.hurtCount);
    }

    /** Money counts x1 with "获得金钱：", stops at 100,000,000, and spending takes it back. */
    @Test
    public void d_moneyRules() throws Exception {
        final int[] got = new int[5];
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                BattleView p = GameScreen.player;
                int m = p.getMoney();
                p.addMoney(100);
                got[0] = p.getMoney() - m;
                p.spendMoney(30);
                got[1] = p.getMoney() - m;
                got[2] = p.canAfford(p.getMoney() + 1) ? 1 : 0;
                // This passes the cap, so the money stops at 100,000,000.
                p.addMoney(100000000);
                got[3] = p.getMoney();
                // At the cap, addMoney refuses and returns false.
                got[4] = p.addMoney(5) ? 1 : 0;
            }
        });
        assertEquals("x1", 100, got[0]);
        assertEquals(70, got[1]);
        assertEquals(0, got[2]);
        assertEquals("capped", 100000000, got[3]);
        assertEquals("refused at the cap", 0, got[4]);
        assertTrue(CombatTest.hasLine("获得金钱：\\3100"));
    }

    /** Job 21: the room a count needs counts the whole count, and an emptied last slot of the bag is free again. */
    @Test
    public void e_bagRoomForACount() throws Exception {
        final int[] got = new int[3];
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                // room is the potion bag's slots times 99 per stack.
                int red = ItemStore.countItem(RED_POTION), blue = ItemStore.countItem(BLUE_POTION), room = ItemStore.bags[2].length * 99;
                ItemStore.removeItemCount(BLUE_POTION, blue);
                // Fill the bag wholly with red, then empty it, so the last slot has been used and
                // freed.
                assertTrue(ItemStore.addItemToBag(ItemEntry.buildItemInfo(RED_POTION, room - red, null)));
                ItemStore.removeItemCount(RED_POTION, room);
                got[0] = ItemStore.queryAddResult(BLUE_POTION, 1);
                ItemStore.addItemToBag(ItemEntry.buildItemInfo(RED_POTION, 1, null));
                // 99 * 30 is 2970, 30 full stacks. A result of 1 means the count fits and 4 means
                // it does not.
                got[1] = ItemStore.queryAddResult(RED_POTION, 99 * 30);
                got[2] = ItemStore.queryAddResult(BLUE_POTION, 99 * 30);
                // red - 1 because one potion was added above.
                ItemStore.addItemToBag(ItemEntry.buildItemInfo(RED_POTION, red - 1, null));
                ItemStore.addItemToBag(ItemEntry.buildItemInfo(BLUE_POTION, blue, null));
            }
        });
        assertEquals("the emptied bag takes a potion", 1, got[0]);
        assertEquals("30 stacks beside a stack of 1 need more than 21 slots", 4, got[1]);
        assertEquals("30 stacks of a new potion need more than 21 slots", 4, got[2]);
    }

    /**
     * Job 21: after the scene change a drop from the pool (reset by the change) lies, is painted and
     * is picked up; picked up after it lay painted, it comes back from the pool with its overlay painted again.
     */
    @Test
    public void da_reusedDropPaintsItsOverlay() throws Exception {
        // This runs between d_ and e_ by name order, with the hero back in the village after c_.
        assertTrue("the pool holds stage 1-2's drops", (Integer) GameDriver.get(ItemEntry.class, "poolSize") > 0);
        // the drop lies just below the hero (the village's spawn by its north exit); a step down picks it up
        final int x = GameScreen.player.getX(), y = GameScreen.player.getY();
        ItemEntry drop = dropAt(x, y + 44);
        // Let three frames pass so the drop is painted.
        GameDriver.frames(3);
        assertTrue(((AnimationPlayer) GameDriver.field(drop, "animation")).getSheet() != null);
        pickUp(x, y);
        ItemEntry again = dropAt(x, y + 44);
        // The same object comes back from the pool, so its overlay has to be set up again.
        assertTrue("from the pool", again == drop);
        GameDriver.frames(3);
        AnimationPlayer overlay = (AnimationPlayer) GameDriver.field(again, "animation");
        assertTrue("the overlay painted again", overlay != null && overlay.getSheet() != null);
        pickUp(x, y);
    }

    private static ItemEntry dropAt(final int x, final int y) throws Exception {
        final ItemEntry[] drop = new ItemEntry[1];
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                drop[0] = ItemEntry.create(RED_POTION, new int[] { x, y });
            }
        });
        return drop[0];
    }

    /** Steps the hero 8 pixels down from the point, onto the drop below it, and back. */
    private static void pickUp(int x, int y) throws Exception {
        final int count = ItemStore.countItem(RED_POTION);
        GameDriver.moveHero(x, y + 8);
        GameDriver.waitFor("the pickup", new GameDriver.Condition() {
            public boolean holds() {
                return ItemStore.countItem(RED_POTION) > count;
            }
        });
        GameDriver.moveHero(x, y);
    }

    private static Vector listeners() throws Exception {
        // Slot 5 of the listeners holds the drops on the ground.
        return ((Vector[]) GameDriver.get(Message.class, "listeners"))[5];
    }

    /** A 红药水 dropped where the hero stands, as a kill beside him leaves it. */
    private static ItemEntry dropUnderHero() throws Exception {
        final ItemEntry[] drop = new ItemEntry[1];
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                drop[0] = ItemEntry.create(RED_POTION, new int[] { GameScreen.player.getX(), GameScreen.player.getY() });
            }
        });
        return drop[0];
    }

    /** The nearest live drop of the item, or null. */
    private static ItemEntry drop(int item) throws Exception {
        Vector v = listeners();
        ItemEntry best = null;
        for (int i = 0; i < v.size(); i++) {
            Object o = v.elementAt(i);
            if (o instanceof ItemEntry && ((Integer) GameDriver.field(o, "itemId")).intValue() == item
                    && (best == null || CombatTest.distance((ItemEntry) o) < CombatTest.distance(best))) {
                best = (ItemEntry) o;
            }
        }
        return best;
    }

    /** Steps toward the drop (or stands) until the condition holds. */
    private static void stepOnto(ItemEntry drop, GameDriver.Condition until) throws Exception {
        // Aim at the middle of the drop's tile.
        int half = GameScreen.tileSize >> 1;
        // At most 150 steps. A null drop skips the loop and fails the assert with a message.
        for (int i = 0; i < 150 && drop != null && !until.holds(); i++) {
            CombatTest.step(drop.getX() + half, drop.getY() + half, 4);
        }
        assertTrue("at the drop " + (drop == null ? "" : drop.getX() + "," + drop.getY()) + "; hero at "
                + GameScreen.player.getX() + "," + GameScreen.player.getY(), until.holds());
    }
}
