/**
 * 数量选择控件。
 * 左右键在 0~maxCount 之间循环切换数量；
 * 确定时若数量大于 0，发送 {itemId, count} 消息后关闭；取消时直接关闭。
 */
public final class CountPicker extends Actor {
    /**
     * The 100x80 panel is centred by halving the spare screen space: with a 240-pixel-wide screen,
     * panelX is (240 - 100) >> 1 = 70.
     */
    private static final int panelX = (EngineCanvas.screenWidth - 100) >> 1;
    private static final int panelY = (EngineCanvas.screenHeight - 80) >> 1;
    private static final int panelW = 100;
    private static final int panelH = 80;
    /**
     * All text shares the horizontal screen centre; only the offsets below panelTop differ.
     */
    private static final int titleX = EngineCanvas.screenWidth >> 1;
    private static final int titleY = panelY + 10;
    private static final int subtitleX = EngineCanvas.screenWidth >> 1;
    private static final int subtitleY = panelY + 28;
    private static final int countX = EngineCanvas.screenWidth >> 1;
    private static final int countY = panelY + 48;
    private static final int costX = EngineCanvas.screenWidth >> 1;
    private static final int costY = panelY + 70;

    private String title;
    private String subtitle;
    private int unitCost;
    /**
     * Held within 0..maxCount; the arrow keys wrap it at both ends instead of clamping.
     */
    private int count;
    private int maxCount;
    /**
     * close does not clear itemId or eventMode, so a reused picker sends the previous values
     * unless they are set again.
     */
    private int itemId;
    /** 确定时随消息一起发送的模式值 */
    private int eventMode = 0;

    // ----- 工厂 -----

    public static CountPicker create(String title, String subtitle, int unitCost, int maxCount) {
        CountPicker picker = new CountPicker();
        picker.setup(title, subtitle, unitCost, maxCount);
        return picker;
    }

    /**
     * Leaves count untouched; a non-positive maxCount becomes 99, so setup(..., 0) gives 0..99.
     * Because close zeroes maxCount, a closed picker needs setup again before it is reopened.
     */
    public final void setup(String title, String subtitle, int unitCost, int maxCount) {
        this.title = title;
        this.subtitle = subtitle;
        this.unitCost = unitCost;
        this.maxCount = (maxCount > 0) ? maxCount : 99;
    }

    /** 设置当前模式 */
    public final void setMode(int mode) {
        this.eventMode = mode;
    }

    /** 设置关联的物品 ID（确定时随消息发送） */
    public final void setItemId(int itemId) {
        this.itemId = itemId;
    }

    // ----- 生命周期 -----

    public CountPicker() {
        // Holds 2 and 3, the message type accept handles and the type it dispatches on confirm.
        actionIds = new int[]{2, 3};
    }

    public final void open() {
        // Flag 0x10 marks the picker as shown; render and close do nothing until it is set.
        setFlag(0x10, true);
        Message.register(this);
    }

    private void close() {
        // Makes a repeated close a no-op, so unregister runs once per open.
        if (!hasFlag(0x10)) return;

        setFlag(0x10, false);
        Message.unregister(this);

        title = null;
        subtitle = null;
        unitCost = 0;
        count = 0;
        maxCount = 0;
    }

    // ----- 渲染 -----

    public final void render() {
        if (!hasFlag(0x10)) return;

        int panelLeft = panelX;
        int panelTop = panelY;

        EngineCanvas.setFillColor(-1358954496);
        EngineCanvas.fillRect(EngineCanvas.graphics, panelLeft, panelTop, panelW, panelH);

        // 白色边框
        EngineCanvas.graphics.setColor(16777215);
        EngineCanvas.graphics.fillRect(panelLeft, panelTop, panelW, 2);
        // Because the lines start at panelTop + panelH and panelLeft + panelW, the bottom
        // and right borders fall just outside the filled background area.
        EngineCanvas.graphics.fillRect(panelLeft, panelTop + panelH, panelW, 2);
        EngineCanvas.graphics.fillRect(panelLeft, panelTop, 2, panelH);
        EngineCanvas.graphics.fillRect(panelLeft + panelW, panelTop, 2, panelH);

        // 标题
        GameScreen.textFont.setColorIndex(0);
        GameScreen.textFont.drawString
                (EngineCanvas.graphics, title, titleX, titleY, 3, true);
        // 说明
        GameScreen.textFont.drawString
                (EngineCanvas.graphics, subtitle, subtitleX, subtitleY, 3, true);

        // 数量选择器
        GameScreen.textFont.setColorIndex(0);
        GameScreen.textFont.drawString
                (EngineCanvas.graphics, "<<[ ", countX - 15, countY, 3, true);
        // Only the number uses colour index 2; the brackets, 15 pixels either side of centre, use
        // index 0.
        GameScreen.textFont.setColorIndex(2);
        GameScreen.textFont.drawString
                (EngineCanvas.graphics, "" + count, countX, countY, 3, true);
        GameScreen.textFont.setColorIndex(0);
        GameScreen.textFont.drawString
                (EngineCanvas.graphics, " ]>>", countX + 15, countY, 3, true);

        // 费用
        if (unitCost > 0) {
            GameScreen.textFont.setColorIndex(6);
            // Drawn only for a positive unitCost: 50 per unit at count 3 gives 150, and the "\\2"
            // prefix becomes "\\1" when the player's money is below that total.
            int totalCost = unitCost * count;
            String costStr = "\\2";
            if (GameScreen.player.getMoney() < totalCost) {
                costStr = "\\1";
            }

            GameScreen.textFont.drawString(
                    EngineCanvas.graphics,
                    "金币：" + costStr + totalCost + "\\0",
                    costX,
                    costY,
                    3,
                    true
            );
        }
    }

    // ----- 事件处理 -----

    public final boolean accept(Message msg) {
        int[] params;
        // Returns true for every message. Only type 2 is handled, and only when params[0] is 1 and
        // the key code matches neither 0x102 nor 0x4004; the key branches are tried in order, so a
        // code matching several masks takes the first.
        switch (msg.type) {
            case 2:
                int keyCode;
                if ((params = msg.params)[0] == 1
                        && ((keyCode = params[1]) & 0x102) == 0
                        && (keyCode & 0x4004) == 0) {
                    // 左键：减少数量
                    if ((keyCode & 0x408) != 0) {
                        // With maxCount 5, left at 0 jumps to 5.
                        if (count > 0) {
                            --count;
                        } else {
                            count = maxCount;
                        }
                    // 右键：增加数量
                    } else if ((keyCode & 0x1010) != 0) {
                        // Right at maxCount wraps back to 0.
                        if (count < maxCount) {
                            ++count;
                        } else {
                            count = 0;
                        }
                    // 确定：发送消息，然后关闭
                    } else if ((keyCode & 0x40820) != 0) {
                        new StringBuffer().append("count = ").append(count);
                        // Confirming a zero count sends nothing but still closes; otherwise a type
                        // 3 message carries {itemId, count} with eventMode as its last argument.
                        if (count > 0) {
                            Message.dispatch(Message.obtain(
                                    3,
                                    new int[]{itemId, count},
                                    null, 0, eventMode));
                        }
                        close();
                    // 取消：直接关闭
                    } else if ((keyCode & 0x80000) != 0) {
                        close();
                    }
                }
        }
        return true;
    }
}
