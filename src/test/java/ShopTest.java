/*
 * Drives the running game through the merchant, the smith, the treasure exchange and the
 * warehouse, pressing keys or calling game code on the game thread, then checks the messages,
 * money and bag counts. The tests run in name order and build on one another. Each starts from the
 * bag and money the previous one left: the three potions bought in a are topped up in b and sold
 * down to one in c. Later tests undo what they add: b removes the extra stacks, d takes off the
 * worn item and h removes its filler. Before each test any open menu is closed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 27-30 in the village: buying and selling at the merchant, crafting at the smith and the treasure
 * shop's exchange, and the warehouse; then their rules: prices, counts and refusals.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
    private static final int FIRE = GameDriver.FIRE, LEFT = GameDriver.LEFT, RIGHT = GameDriver.RIGHT,
            DOWN = GameDriver.DOWN, SOFT_RIGHT = GameDriver.SOFT_RIGHT;

    @Before
    public void closeMenus() throws Exception {
        // When no game exists yet there is no menu to close.
        if (GameMidlet.game != null) {
            MenuTest.closeMenu();
        }
    }

    @Test
    public void a_buyThreePotionsAtTheMerchant() throws Exception {
        MenuTest.toVillage();
        // With 100 in hand, three potions at 10 each leave the 70 checked below.
        setMoney(100);
        openShop(0);
        assertTrue(GameMenuScreen.isOpen);
        assertEquals("the buy panel", 6, GameMenuScreen.tabIndex);
        // The shop opens on the buy panel's first row. pickCount(3) then opens the count picker,
        // raises it three times and confirms.
        pickCount(3);
        assertEquals("购买成功！", MenuTest.text(3));
        assertEquals("3 at 10", 70, GameScreen.player.getMoney());
        assertEquals(3, MenuTest.count(2, 1));
    }

    @Test
    public void b_buyingNeedsTheMoneyAndRoomInTheBag() throws Exception {
        openShop(0);
        setMoney(25);
        // Asks for 3 potions, 30 at 10 each, with only 25 in hand.
        MenuTest.toScreen(116, 3);
        assertEquals("short of money, trial locked", "金钱不够！", MenuTest.text(3));
        // Repeats the same request with JYWrapper.payConfig cleared, which gives a different
        // short-money message. The old value is put back in the same game-thread run, so later
        // steps see it unchanged.
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                JYWrapper pay = JYWrapper.payConfig;
                JYWrapper.payConfig = null;
                Message.dispatch(Message.obtain(3, new int[] { 116, 3 }, null, 0, GameScreen.appScreen.key));
                JYWrapper.payConfig = pay;
            }
        });
        assertEquals("short of money, gold offer switched off", "金币不足！", MenuTest.text(3));
        assertEquals(25, GameScreen.player.getMoney());
        assertEquals(3, MenuTest.count(2, 1));
        // Exactly 30 buys the three, leaving 0 and taking the stack from 3 to 6.
        setMoney(30);
        MenuTest.toScreen(116, 3);
        assertEquals("exactly enough", 0, GameScreen.player.getMoney());
        assertEquals(6, MenuTest.count(2, 1));

        // Fills the bag so that only the potion stack's own spare places remain. With one slot
        // already used by potions, (length - 1) * 99 occupies the rest at 99 each, leaving 93
        // spare on the stack of 6.
        setMoney(1000);
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                int room = (ItemStore.bags[2].length - 1) * 99;
                assertTrue(ItemStore.addItemToBag(ItemEntry.buildItemInfo(2, room, null)));
            }
        });
        // 94 potions do not fit, so the purchase is refused before any money is taken.
        MenuTest.toScreen(116, 94);
        assertEquals("the red stack has room for 93", "请确认背包空间足够！", MenuTest.text(3));
        assertEquals("a full bag costs nothing", 1000, GameScreen.player.getMoney());
        // 93 fit: 1000 - 93 * 10 = 70, and the stack reaches 99.
        MenuTest.toScreen(116, 93);
        assertEquals(70, GameScreen.player.getMoney());
        assertEquals(99, MenuTest.count(2, 1));
        // Undoes the setup: removes every filler item 2 and 96 potions, so 99 - 96 = 3 are left
        // for the sell test.
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                ItemStore.removeItemCount(2, MenuTest.count(2, 2));
                ItemStore.removeItemCount(1, 96);
            }
        });
        assertEquals(3, MenuTest.count(2, 1));
    }

    @Test
    public void c_sellTwoPotionsToTheMerchant() throws Exception {
        openShop(1);
        assertEquals("the sell screen", 7, GameMenuScreen.tabIndex);
        int money = GameScreen.player.getMoney();
        // Two RIGHTs reach the potion slot. Two FIREs choose it and open the count picker. Two
        // RIGHTs set the count to 2, and FIRE sells.
        GameDriver.press(RIGHT);
        GameDriver.press(RIGHT);
        GameDriver.press(FIRE);
        GameDriver.press(FIRE);
        GameDriver.press(RIGHT);
        GameDriver.press(RIGHT);
        GameDriver.press(FIRE);
        // Two potions at a sell price of 5 bring in 10.
        assertEquals("2 at the sell price 5", money + 10, GameScreen.player.getMoney());
        // 3 - 2 leaves one potion.
        assertEquals(1, MenuTest.count(2, 1));
    }

    @Test
    public void d_questAndWornItemsAreNotSold() throws Exception {
        // Gives one quest item (300) and one piece of equipment (100), then wears the equipment so
        // both refusals can be reached.
        MenuTest.give(300, 1);
        MenuTest.give(100, 1);
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                GameScreen.player.wearItem(MenuTest.slotOf(0, 100));
            }
        });
        int money = GameScreen.player.getMoney();
        openShop(1);
        // The same select-and-open pair as in c, but on the quest item: the refusal replaces the
        // count picker.
        GameDriver.press(LEFT);
        GameDriver.press(LEFT);
        GameDriver.press(FIRE);
        GameDriver.press(FIRE);
        assertEquals("任务物品无法出售！", MenuTest.text(3));
        assertFalse("no count dialog", picking());
        // SOFT_RIGHT leaves the refusal; three LEFTs then reach the worn item.
        GameDriver.press(SOFT_RIGHT);
        for (int i = 0; i < 3; i++) {
            GameDriver.press(LEFT);
        }
        GameDriver.press(FIRE);
        GameDriver.press(FIRE);
        assertEquals("请先把该装备卸除！", MenuTest.text(3));
        assertFalse(picking());
        assertEquals(1, MenuTest.count(3, 300));
        assertEquals(1, MenuTest.count(0, 100));
        // Neither refusal changes the money.
        assertEquals(money, GameScreen.player.getMoney());
        // Takes the item off again, so later tests find it unworn in the bag.
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                GameScreen.player.takeOffItem(MenuTest.slotOf(0, 100));
            }
        });
    }

    @Test
    public void e_craftASwordAtTheSmith() throws Exception {
        // Two hides and 10 gold: the sword recipe uses up both hides and all of the gold, as the
        // last three checks show.
        MenuTest.give(200, 2);
        setMoney(10);
        // Walks the hero to the smith and talks with '5'.
        GameDriver.moveHero(120, 335);
        GameDriver.press('5');
        assertEquals("the craft screen", 8, GameMenuScreen.tabIndex);
        // Reads the craft rows by reflection and presses RIGHT once for each row before the one
        // whose first value is 500. The loop has no bound, so a table without 500 ends in an index
        // exception.
        int[][] rows = (int[][]) GameDriver.field(GameContext.menusCraft[0], "items");
        for (int i = 0; rows[i][0] != 500; i++) {
            GameDriver.press(RIGHT);
        }
        GameDriver.press(FIRE);
        assertEquals("the materials", 9, GameMenuScreen.tabIndex);
        GameDriver.press(FIRE);
        GameDriver.press(FIRE);
        assertEquals("合成成功！\n获得：精钢剑x1", MenuTest.text(3));
        assertEquals(1, MenuTest.count(0, 500));
        assertEquals(0, MenuTest.count(1, 200));
        assertEquals(0, GameScreen.player.getMoney());
    }

    @Test
    public void f_craftNeedsMaterialsAndGoldMayFailButExchangesDoNot() throws Exception {
        // Takes the sword recipe rows from table 0 (the smith) and table 1 (the exchange). Each
        // tryCompose result is stored in done at the call's index.
        final int[] sword = recipe(0, 500), exchange = recipe(1, 500);
        final boolean[] done = new boolean[4];
        MenuTest.give(200, 1);
        setMoney(10);
        // One hide is short of the two the recipe needs.
        compose(sword, false, done, 0);
        assertEquals("兽皮数目不够！\n如果身上装备有该物品，请先卸除！", MenuTest.text(3));
        // Two hides but 9 gold: refused, and neither the hides nor the gold are taken.
        MenuTest.give(200, 1);
        setMoney(9);
        compose(sword, false, done, 1);
        assertEquals("金钱不够！", MenuTest.text(3));
        assertEquals("nothing taken", 2, MenuTest.count(1, 200));
        assertEquals(9, GameScreen.player.getMoney());

        setMoney(10);
        MenuTest.give(364, 1);
        // Saves the third value of each row and sets it to -1. With that value the smith's craft
        // fails while the exchange still succeeds. The finally block restores the rows even if an
        // assertion in between throws.
        int[] rates = { sword[2], exchange[2] };
        sword[2] = exchange[2] = -1;
        try {
            compose(sword, false, done, 2);
            assertEquals("合成失败！", MenuTest.text(3));
            compose(exchange, true, done, 3);
        } finally {
            sword[2] = rates[0];
            exchange[2] = rates[1];
        }
        // The failed craft still takes both hides and the 10 gold.
        assertEquals("a failure still uses up the hides and the gold", 0, MenuTest.count(1, 200));
        assertEquals(0, GameScreen.player.getMoney());
        assertEquals("兑换成功！\n获得：精钢剑x1", MenuTest.text(3));
        assertEquals(0, MenuTest.count(4, 364));
        assertEquals("one sword from the smith, one exchanged", 2, MenuTest.count(0, 500));
        // tryCompose returned false for both refusals and for the failed craft, and true only for
        // the exchange.
        assertFalse(done[0] || done[1] || done[2]);
        assertTrue(done[3]);
    }

    @Test
    public void g_warehouseStoresAndGivesBackButNotQuestItems() throws Exception {
        // Three DOWNs in the system menu reach the equipment station, which is refused in this
        // game.
        GameDriver.press(SOFT_RIGHT);
        for (int i = 0; i < 3; i++) {
            GameDriver.press(DOWN);
        }
        GameDriver.press(FIRE);
        assertEquals("the equipment station needs the full game", "此功能尚未开放！", MenuTest.text(3));
        assertFalse(GameMenuScreen.isOpen);

        // Five hides to deposit.
        MenuTest.give(200, 5);
        station(155);
        assertEquals("deposit", 10, GameMenuScreen.tabIndex);
        // RIGHT reaches the hides. FIRE then pickCount(3) stores three, leaving 5 - 3 = 2 in the
        // bag.
        GameDriver.press(RIGHT);
        GameDriver.press(FIRE);
        pickCount(3);
        assertEquals("存入成功！", MenuTest.text(3));
        assertEquals(2, MenuTest.count(1, 200));
        // The first warehouse slot now holds item 200 with a count of 3.
        assertEquals(200, ItemStore.items[0].intValues[1]);
        assertEquals(3, ItemStore.items[0].intValues[2]);
        GameDriver.press(SOFT_RIGHT);
        GameDriver.press(RIGHT);
        GameDriver.press(RIGHT);
        GameDriver.press(FIRE);
        GameDriver.press(FIRE);
        assertEquals("任务物品请勿放入仓库！", MenuTest.text(3));
        assertEquals(1, MenuTest.count(3, 300));
        MenuTest.closeMenu();

        // Withdrawing the three brings the bag back to 5 and empties the warehouse.
        station(156);
        assertEquals("withdraw", 11, GameMenuScreen.tabIndex);
        pickCount(3);
        assertEquals("成功取出！", MenuTest.text(3));
        assertEquals(5, MenuTest.count(1, 200));
        assertEquals(0, ItemStore.countFilledSlots());
    }

    /** With the equipment bag full the smith refuses and keeps the hides and the gold. */
    @Test
    public void h_craftWithAFullBagTakesNothing() throws Exception {
        final boolean[] done = new boolean[1];
        final int[] added = new int[1];
        MenuTest.give(200, 2);
        setMoney(10);
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                // Adds item 100 until addItemToBag returns false. added counts the items so
                // exactly that many are removed at the end.
                while (ItemStore.addItemToBag(ItemEntry.buildItemInfo(100, 1, null))) {
                    added[0]++;
                }
            }
        });
        // Snapshots the counts so the refusal can be shown to take nothing.
        int hides = MenuTest.count(1, 200), swords = MenuTest.count(0, 500);
        compose(recipe(0, 500), false, done, 0);
        assertEquals("背包已满！", MenuTest.text(3));
        assertFalse(done[0]);
        assertEquals(hides, MenuTest.count(1, 200));
        assertEquals(10, GameScreen.player.getMoney());
        assertEquals(swords, MenuTest.count(0, 500));
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                ItemStore.removeItemCount(100, added[0]);
            }
        });
    }

    /** After the merchant's wares, a shop that defines none (no /vnd2.ini) opens empty and sells nothing. */
    @Test
    public void i_shopWithoutWaresOpensEmpty() throws Exception {
        openShop(0);
        MenuTest.closeMenu();
        int money = GameScreen.player.getMoney();
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                // Opens another shop by dispatching its message directly, with no popup involved.
                Message.dispatch(Message.obtain(3, new int[] { 139, 5, 2 }, null, -1, -1));
            }
        });
        assertEquals("the buy panel", 6, GameMenuScreen.tabIndex);
        // The buy panel has no rows, so FIRE below opens no count picker and spends nothing.
        assertEquals(0, GameDriver.field(GameContext.menusItemInfo[0], "itemCount"));
        GameDriver.press(FIRE);
        assertFalse("no count dialog", picking());
        assertEquals(money, GameScreen.player.getMoney());
        MenuTest.closeMenu();
    }

    /** FIRE opens the count picker of the chosen row, RIGHT raises the count n times, FIRE confirms. */
    private static void pickCount(int n) throws Exception {
        GameDriver.press(FIRE);
        for (int i = 0; i < n; i++) {
            GameDriver.press(RIGHT);
        }
        GameDriver.press(FIRE);
    }

    /** Runs a row of the equipment station's popup 131 (155 deposit, 156 withdraw) as the popup does. */
    private static void station(final int action) throws Exception {
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                Message.dispatch(Message.obtain(3, new int[] { action, 0, 0 }, null, 0, GameScreen.gameContext.key));
            }
        });
    }

    /**
     * The picker counts as open only when it exists and has flag 16 set. The about screen uses the
     * same flag to tell whether it is showing.
     */
    private static boolean picking() throws Exception {
        CountPicker picker = (CountPicker) GameDriver.get(GameScreen.class, "countPicker");
        return picker != null && picker.hasFlag(16);
    }

    /**
     * Scans the table for the first row whose first value is result. It returns that row itself,
     * so changes to it, as in f, act on what loadTrans returned.
     */
    private static int[] recipe(int table, int result) {
        int[][] rows = ItemCompose.loadTrans(table).getRows();
        for (int i = 0; i < rows.length; i++) {
            if (rows[i][0] == result) {
                return rows[i];
            }
        }
        throw new AssertionError("no recipe for " + result);
    }

    /**
     * Runs tryCompose on the game thread. The Runnable cannot return a value, so the result goes
     * into done[i].
     */
    private static void compose(final int[] row, final boolean exchange, final boolean[] done, final int i) throws Exception {
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                done[i] = ItemCompose.tryCompose(row, exchange);
            }
        });
    }

    /** Opens the merchant's popup 80 and runs row n (0 buy, 1 sell). */
    private static void openShop(int n) throws Exception {
        // Moves the hero to the merchant, talks with '5', moves DOWN n rows and runs the chosen
        // row with FIRE.
        GameDriver.moveHero(360, 268);
        GameDriver.press('5');
        assertTrue("popup 80", MenuScreen.menuActive);
        for (int i = 0; i < n; i++) {
            GameDriver.press(DOWN);
        }
        GameDriver.press(FIRE);
    }

    private static void setMoney(final int money) throws Exception {
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                // Writes stat 18 directly; the tests read it back through getMoney.
                GameScreen.player.stats.getStats()[18] = money;
            }
        });
    }
}
