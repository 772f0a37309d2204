/*
 * Loads crafting tables from /trans{id}.ini, caching one instance per id, and runs crafting or
 * exchange attempts through static methods. loadTrans flattens each loaded table into transRows;
 * tryCompose checks a recipe against blocked ids, materials, money and bag space, then spends the
 * inputs, rolls for success and adds the result. tryCompose also leaves the result id, attribute
 * slot and mode in static fields that showComposeResult reads later to grant the item again.
 */
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 物品合成系统
 * 合成配置从 /trans{id}.ini 加载。
 */
public final class ItemCompose extends Actor {

    /** 缓存的合成配置数据，按遍历顺序从末尾向前填入 */
    private int[][] transRows;

    /** 是否已初始化缓存表 */
    private static boolean cacheReady;

    /** transId -> ItemCompose 缓存表 */
    private static Hashtable instances;

    // 合成中间状态
    private static int pendingItemId = -1;
    /**
     * Starting at -1 keeps showComposeResult a no-op until tryCompose stores a result; these
     * fields are overwritten by every attempt that passes the blocked check, including attempts
     * that then fail.
     */
    private static int pendingItemSlot = -1;
    private static boolean exchangeMode = false;
    /**
     * tryCompose rejects these result ids before touching any state.
     */
    private static int[] blockedItemIds = {400, 402, 403, 404};

    /**
     * 加载合成配置
     *
     * @param id 配置编号，对应 /trans{id}.ini
     * @return ItemCompose 实例（可多次获取，内部缓存复用）
     */
    public static ItemCompose loadTrans(int id) {
        // 初始化缓存表
        if (!cacheReady) {
            instances = new Hashtable();
            cacheReady = true;
        }

        // 按 id 缓存
        Integer key = new Integer(id);

        ItemCompose config;
        // Ids already loaded return the cached instance without reading the file again.
        if ((config = (ItemCompose) instances.get(key)) == null) {
            Hashtable table = ConfigReader.loadConfig("/trans" + id + ".ini", 0, 0,
                    "TRANS" + id, "UTF-8");

            config = new ItemCompose();
            instances.put(key, config);

            // 将 Hashtable<Integer, int[]> 展开为 2D 数组 transRows[row][col]
            int rowCount = table.size();
            config.transRows = new int[rowCount][];
            // Rows are written from the last slot backwards in the Hashtable's enumeration order,
            // not key order; three entries land in slots 2, 1 and 0, and each entry is removed
            // from the loaded table once copied.
            int idx = rowCount - 1;
            for (Enumeration keys = table.keys(); keys.hasMoreElements(); ) {
                Integer rowKey = (Integer) keys.nextElement();
                config.transRows[idx--] = (int[]) table.get(rowKey);
                table.remove(rowKey);
            }
        }
        return config;
    }

    /** 获取合成配置行数据 */
    public final int[][] getRows() {
        return transRows;
    }

    // ================================================================
    //  合成静态逻辑
    // ================================================================

    public final boolean accept(Message msg) {
        return false;
    }

    /** 将待处理的合成物品添加到背包并显示提示 */
    public static void showComposeResult() {
        // Calls getRandomAttrText again for the stored slot, so this item need not match the one
        // tryCompose added; task progress code 3 applies only if the bag accepts it, but the
        // message shows either way.
        if (pendingItemId <= 0) return;

        String attrText = ItemEntry.getRandomAttrText(pendingItemSlot);
        ValueSnapshot newData = ItemEntry.buildItemInfo(pendingItemId, 1, attrText);
        if (ItemStore.addItemToBag(newData)) {
            TaskManager.applyItemProgress(pendingItemId, 1, 3);
        }

        String itemName = TextLoader.getText(ItemEntry.getItemData(pendingItemId)[10]);
        String msg;
        if (exchangeMode) {
            msg = "兑换成功！\n获得：" + itemName + "x1";
        } else {
            msg = "合成成功！\n获得：" + itemName + "x1";
        }
        GameScreen.showText(msg, 1000);
        GameScreen.showPopupCenter(EngineCanvas.screenWidth >> 1, EngineCanvas.screenHeight >> 1, 33);
    }

    /** 检查物品是否禁止合成 */
    public static boolean isBlocked(int itemId) {
        for (int k = 0, len = blockedItemIds.length; k < len; k++) {
            if (blockedItemIds[k] == itemId) return true;
        }
        return false;
    }

    /** 尝试合成，返回 true 表示成功 */
    public static boolean tryCompose(int[] recipe, boolean exchange) {
        // recipe must hold at least 12 entries. Index 0 is the result item, 1 the coin cost, 2 the
        // success rate checked against random(0, 100), 3 to 10 are up to four (item id,
        // count) pairs, and 11 is the slot passed to getRandomAttrText.
        int finalItemId = recipe[0];
        int cost = recipe[1];
        int composeRate = recipe[2];
        int uniqueSlot = recipe[11];

        // 禁止合成检查
        if (isBlocked(finalItemId)) return false;

        // 临时保存，供 showComposeResult 使用
        pendingItemId = finalItemId;
        pendingItemSlot = uniqueSlot;
        exchangeMode = exchange;

        // 检查材料：recipe[3..10] 为 (物品ID, 数量) 成对排列
        for (int i = 3, materialId; i <= 10 && (materialId = recipe[i]) > 0; i += 2) {
            int bagCount = ItemStore.countUsableItem(materialId);
            int need = recipe[i + 1];
            if (bagCount <= 0 || bagCount < need) {
                String matName = TextLoader.getText(ItemEntry.getItemData(materialId)[10]);
                if (exchange) {
                    int paySwitch = 8;
                    // With pay switch 8 on and the game unlocked, scheduleLoad(8) replaces the
                    // shortage message; crafting uses switch 7 and its message adds the unequip
                    // hint.
                    if (PurchaseForm.isPaySwitchOn(paySwitch) && GameScreen.gameUnlocked) {
                        GameScreen.scheduleLoad(paySwitch);
                    } else {
                        GameScreen.showText(matName + "数目不够！", 1000);
                        GameScreen.showPopupCenter(
                                EngineCanvas.screenWidth >> 1, EngineCanvas.screenHeight >> 1, 33);
                    }
                } else {
                    int paySwitch = 7;
                    if (PurchaseForm.isPaySwitchOn(paySwitch) && GameScreen.gameUnlocked) {
                        GameScreen.scheduleLoad(paySwitch);
                    } else {
                        GameScreen.showText(matName + "数目不够！\n如果身上装备有该物品，请先卸除！",
                                1000);
                        GameScreen.showPopupCenter(
                                EngineCanvas.screenWidth >> 1, EngineCanvas.screenHeight >> 1, 33);
                    }
                }
                return false;
            }
        }

        // 检查金币
        int coins = GameScreen.player.getMoney();
        // Reached only after every material passes; the same switch-or-message choice is made with
        // code 3.
        if (coins < cost) {
            int coinSwitch = 3;
            if (PurchaseForm.isPaySwitchOn(coinSwitch) && GameScreen.gameUnlocked) {
                GameScreen.scheduleLoad(coinSwitch);
            } else {
                GameScreen.showText("金钱不够！", 1000);
                GameScreen.showPopupCenter(
                        EngineCanvas.screenWidth >> 1, EngineCanvas.screenHeight >> 1, 33);
            }
            return false;
        }

        // 检查背包空间
        if (ItemStore.queryAddResult(finalItemId, 1) != 1) {
            GameScreen.showText("背包已满！", 1000);
            GameScreen.showPopupCenter(
                    EngineCanvas.screenWidth >> 1, EngineCanvas.screenHeight >> 1, 33);
            return false;
        }

        // 消耗材料（全部 4 组）
        for (int i = 3; i <= 10; i += 2) {
            // Each removal is matched by task progress code 2 for the same id and count.
            ItemStore.removeItemCount(recipe[i], recipe[i + 1]);
            TaskManager.applyItemProgress(recipe[i], recipe[i + 1], 2);
        }

        // 消耗金钱
        GameScreen.player.spendMoney(cost);

        // 成功/失败判定
        if (composeRate < EngineCanvas.random(0, 100) && !exchange) {
            GameScreen.showText("合成失败！", 1000);
            GameScreen.showPopupCenter(
                    EngineCanvas.screenWidth >> 1, EngineCanvas.screenHeight >> 1, 33);
            return false;
        }

        // 合成成功，添加入背包
        ItemEntry.getItemData(finalItemId);
        ValueSnapshot newData = ItemEntry.buildItemInfo(finalItemId, 1,
                ItemEntry.getRandomAttrText(uniqueSlot));
        // Task progress code 3 follows only a successful add, yet the success message and true are
        // returned either way.
        if (ItemStore.addItemToBag(newData)) {
            TaskManager.applyItemProgress(finalItemId, 1, 3);
        }

        new StringBuffer().append("合成成功：item = ").append(finalItemId);
        String itemName = TextLoader.getText(ItemEntry.getItemData(finalItemId)[10]);
        String resultMsg;
        if (exchange) {
            resultMsg = "兑换成功！\n获得：" + itemName + "x1";
        } else {
            resultMsg = "合成成功！\n获得：" + itemName + "x1";
        }
        GameScreen.showText(resultMsg, 1000);
        GameScreen.showPopupCenter(
                EngineCanvas.screenWidth >> 1, EngineCanvas.screenHeight >> 1, 33);
        return true;
    }
}
