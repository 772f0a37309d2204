/**
 * Shows the items kept in ItemStore.items and lets the player move a chosen quantity of one back
 * into the bag. onOpen counts the filled slots before setTab, because setTab uses that count to
 * size the grid and its used rows. render draws a scrolling slot grid, a description box with
 * level, job and price for the selected item, and a cursor and scroll bar. accept moves the cursor
 * on key messages, opens a quantity dialog on confirm, and on the dialog's reply adds to the bag,
 * removes from the store and re-counts the slots.
 */
public final class WithdrawScreen extends GameMenuScreen {

    /**
     * Top-left and size of the slot grid; the description box sits 4 pixels below it.
     */
    private int  m_listX;
    private int  m_listY;
    private int  m_listW;
    private int  m_listH;

    private int  m_descX;

    private int  m_descY;

    private int  m_descW;

    private int  m_descH;

    private int  m_cols;

    private int  m_rows;

    /**
     * Rows holding items, rounded up; it sets the scroll range and the scroll bar's length.
     */
    private int  m_usedRows;
    /**
     * Number of entries at the start of ItemStore.items that the grid and description treat as
     * stored items.
     */
    private int  m_slotCount;

    /**
     * Row-major index into ItemStore.items; it may point past m_slotCount, and then nothing is
     * described and confirm is ignored.
     */
    private int  m_itemIndex;

    @Override
    public void setTab(int tab) {
        super.setTab(tab);
        int areaH = (height - 31) - 25 - 12;
        int areaW = width - 24;
        // Four pixels less than the band, which is the gap between the grid and the description
        // box.
        int innerH = areaH - 4;
        // The grid takes 40 percent of the inner height; with 200 that is 80, giving 80 / 22 = 3
        // rows since the remainder 14 is under 18.
        int gridAreaH = innerH * 40 / 100;

        m_rows = gridAreaH / 22 + gridAreaH % 22 / 18;
        // Counts 22-pixel steps plus one more when the remainder still fits an 18-pixel cell.
        m_cols = areaW / 22 + areaW % 22 / 18;
        // m_usedRows counts rows of content. For example, 13 slots with 6 columns give 3.
        m_usedRows = m_slotCount / m_cols + (m_slotCount % m_cols != 0 ? 1 : 0);

        m_listW = m_cols * 22 - 4 + 4;
        m_listH = m_rows * 22 - 4 + 4;

        // Centres the grid horizontally in the screen's width.
        m_listX = x + (width - m_listW >> 1);

        int descH = innerH - m_listH;
        // descH already takes up the rest of innerH, so the bracket reduces to 0 and m_listY is
        // always y + 43.
        m_listY = y + 31 + 12 + (areaH - m_listH - 4 - descH >> 1);

        // The description box matches the grid's width and left edge.
        m_descW = m_listW;
        m_descH = descH;
        m_descX = m_listX;
        m_descY = m_listY + m_listH + 4;
    }

    @Override
    public void onOpen() {
        super.onOpen();
        // Calls the base setExtra directly with mode 2.
        super.setExtra(2);
        m_itemIndex = 0;
        // Focus starts in the grid on the first slot, and closeOnBack is set from the start.
        closeOnBack = true;
        // The slot count must be known before setTab, because m_usedRows is worked out from it.
        m_slotCount = ItemStore.countFilledSlots();
        setTab(11);
    }

    @Override
    public void onHide() {
        super.onHide();
    }

    @Override
    public boolean accept(Message message) {
        int[] params = message.params;

        switch (message.type) {
            case 2: {
                int keys = params[1];
                int cols = m_cols;
                // The cursor may cover every visible cell, or every used row when there are more
                // used rows than visible ones.
                int totalRows = m_usedRows > m_rows ? m_usedRows : m_rows;

                if ((keys & 0x102) != 0) {
                    if (m_itemIndex >= 0) {
                        // Moves one row back; from the top row the move is undone.
                        m_itemIndex -= cols;

                        if (m_itemIndex < 0) {
                            m_itemIndex += cols;
                        }
                    }
                }
                else if ((keys & 0x4004) != 0) {
                    if (m_itemIndex >= 0) {
                        m_itemIndex += cols;

                        if (m_itemIndex > cols * totalRows - 1) {
                            // A move past the last allowed cell is undone.
                            m_itemIndex -= cols;
                        }
                    }
                }
                else if ((keys & 0x408) != 0) {
                    if (m_itemIndex >= 0) {
                        m_itemIndex--;

                        if (m_itemIndex < 0) {
                            // There are no tabs here, so moving left from slot 0 stays on slot 0.
                            m_itemIndex = 0;
                        }
                    }
                }
                else if ((keys & 0x1010) != 0) {
                    if (m_itemIndex >= 0) {
                        m_itemIndex++;

                        if (m_itemIndex > cols * totalRows - 1) {
                            // Moving right stops at the last allowed cell.
                            m_itemIndex = cols * totalRows - 1;
                        }
                    }
                }
                else if ((keys & 0x40820) != 0 && m_itemIndex < m_slotCount) {
                    ValueSnapshot item = ItemStore.items[m_itemIndex];
                    int itemId = item.intValues[1];
                    int count = item.intValues[2];
                    int nameId = ItemEntry.getItemData(itemId)[10];
                    // Opens a quantity dialog tagged 143 with 0 and the slot's count; the reply
                    // case checks for that number.
                    GameScreen.showDialog("-\u53d6\u51fa-", TextLoader.getText(nameId), 0, count, 143, GameScreen.appScreen.key);
                }
                new StringBuffer().append("m_itemIndex = ").append(m_itemIndex);
                break;
            }

            case 3: {
                // The reply reads items[m_itemIndex], so the cursor must still be on the slot that
                // opened the dialog.
                if (params[0] == 143) {
                    int count = params[1];
                    ValueSnapshot item = ItemStore.items[m_itemIndex];
                    int itemId = item.intValues[1];
                    String msg = "\u6210\u529f\u53d6\u51fa\uff01";
                    String[] strings = item.stringValues;
                    String extra = null;

                    // Only a present, non-null third string is passed to buildItemInfo.
                    if (strings.length > 2 && strings[2] != null) {
                        extra = strings[2];
                    }

                    ValueSnapshot taken = ItemEntry.buildItemInfo(itemId, count, extra);

                    // The item goes into the bag first, and the store loses the count only on
                    // success, so a full bag leaves the store unchanged.
                    if (ItemStore.addItemToBag(taken)) {
                        ItemStore.removeItem(m_itemIndex, count);
                        // Task progress is applied with code 3 for a withdrawal.
                        TaskManager.applyItemProgress(itemId, count, 3);
                    }
                    else {
                        msg = "\u53d6\u51fa\u5931\u8d25\uff01\u8bf7\u68c0\u67e5\u80cc\u5305\u5269\u4f59\u7a7a\u95f4\uff01";
                    }

                    // The count and its row count are read again because removeItem can empty a
                    // slot. The cursor is not clamped, so it may now be past the end, and then no
                    // description is shown.
                    m_slotCount = ItemStore.countFilledSlots();
                    m_usedRows = m_slotCount / m_cols + (m_slotCount % m_cols != 0 ? 1 : 0);
                    GameScreen.showText(msg, 1000);
                    GameScreen.showPopupCenter(EngineCanvas.screenWidth >> 1, EngineCanvas.screenHeight >> 1, 33);
                }
                break;
            }

            default:
                break;
        }

        // Every message is reported as handled.
        return true;
    }

    @Override
    public void render() {
        // Nothing is drawn unless flag 16 is set.
        if (hasFlag(16)) {
            super.render();
            // Splits the cursor index into grid row and column; the row drives both the scroll
            // offset and the scroll bar.
            int selRow = m_itemIndex / m_cols;
            int selCol = m_itemIndex % m_cols;
            EngineCanvas.graphics.setColor(7500402);
            GameScreen.textFont.setColorIndex(0);
            GameMenuScreen.drawTitleBar(x + (width >> 1), y);

            GameScreen.textFont.drawString(EngineCanvas.graphics, "\u53d6\u51fa", x + (width >> 1), y + 13, 3, true);
            GameScreen.textFont.drawString(EngineCanvas.graphics, "\u9053\u5177\u5217\u8868", m_listX - 2, m_listY - 16, 20, true);

            EngineCanvas.graphics.setColor(0);
            EngineCanvas.graphics.fillRect(m_descX - 2, m_descY - 2, m_descW, m_descH);
            EngineCanvas.graphics.setColor(7500402);
            EngineCanvas.graphics.drawRect(m_descX - 2, m_descY - 2, m_descW, m_descH);

            // A description is shown only for a cursor on a stored item.
            if (m_slotCount > 0 && m_itemIndex < m_slotCount && m_itemIndex >= 0) {
                ValueSnapshot item = ItemStore.items[m_itemIndex];
                int itemId = item.intValues[1];
                int[] data = ItemEntry.getItemData(itemId);
                String attrText = "";
                String[] attrs = null;

                // The attribute lookup is skipped when getItemData gives null.
                if (data != null) {
                    attrs = ItemEntry.getItemAttr(data[14]);
                }

                if (attrs != null) {
                    attrText = GameScreen.player.stats.parseBonuses(new int[23], attrs[0], null);
                }

                if (itemId > 0) {
                    String desc = TextLoader.getText(data[11]);
                    String name = TextLoader.getText(data[10]);
                    int level = data[4];

                    // A stored level of 0 or less is shown as level 1.
                    if (level <= 0) {
                        level = 1;
                    }

                    String job;

                    // data[5] picks the job label; unlisted codes fall to the default label, and
                    // codes 9 and 257 share one label.
                    switch (data[5]) {
                        case 0:
                            job = "\u521d\u5fc3\u8005";
                            break;

                        case 1:
                            job = "\u6218\u58eb";
                            break;

                        case 2:
                            job = "\u6cd5\u5e08";
                            break;

                        case 5:
                            job = "\u6012\u6218\u58eb";
                            break;

                        case 9:
                            job = "\u72c2\u6218\u58eb";
                            break;

                        case 17:
                            job = "\u51b0\u9b54\u5251\u58eb";
                            break;

                        case 33:
                            job = "\u706b\u9b54\u52c7\u58eb";
                            break;

                        case 65:
                            job = "\u6df7\u6c8c\u9a91\u58eb";
                            break;

                        case 129:
                            job = "\u72c2\u9b54\u6597\u58eb";
                            break;

                        case 257:
                            job = "\u72c2\u6218\u58eb";
                            break;

                        case 513:
                            job = "\u9b54\u6218\u58eb";
                            break;

                        case 1026:
                            job = "\u5bd2\u51b0\u9b54\u5bfc";
                            break;

                        case 2050:
                            job = "\u706b\u7130\u9b54\u5bfc";
                            break;

                        default:
                            job = "\u4efb\u610f";
                            break;
                    }

                    // This screen shows data[9], whereas the warehouse screen shows data[8].
                    int price = data[9];

                    // The text is the name, a line with level and job, the attribute text and the
                    // description, then the price on its own line.
                    StringBuffer stringbuffer = new StringBuffer(name);
                    stringbuffer.append("\uff1a\n");
                    StringBuffer levelLine = new StringBuffer("\u7b49\u7ea7\uff1a");
                    levelLine.append(level);
                    levelLine.append("\uff0c\u804c\u4e1a\uff1a");
                    levelLine.append(job);
                    stringbuffer.append(levelLine.toString());
                    stringbuffer.append("\n");
                    stringbuffer.append(attrText);
                    stringbuffer.append("\uff0c");
                    stringbuffer.append(desc);
                    stringbuffer.append("\n\\0\u4ef7\u683c\uff1a\\2");
                    stringbuffer.append(price);
                    // Line breaks are computed for the box width less 2 and drawn with the same
                    // text.
                    short[] lines = GameScreen.textFont.wrapText(stringbuffer.toString(), m_descW - 2);
                    GameScreen.textFont.drawWrapped(EngineCanvas.graphics, stringbuffer.toString(), lines, m_descX, m_descY, 0, -1, 20, -1);
                }
            }

            for (int row = 0; row < m_rows; row++) {
                for (int col = 0; col < m_cols; col++) {
                    int cellX = m_listX + col * 22;
                    int cellY = m_listY + row * 22;
                    GameMenuScreen.drawSlot(cellX, cellY);
                    GameScreen.textFont.setColorIndex(0);

                    // scroll so that the selected row stays visible
                    int firstRow = selRow - m_rows + 1;
                    if (firstRow < 0) {
                        firstRow = 0;
                    }

                    // For example, with 3 visible rows and the cursor on row 5, firstRow is 3 and
                    // rows 3 to 5 are shown.
                    int index = (firstRow + row) * m_cols + col;

                    // Cells past m_slotCount get only the empty slot, not an X as in the warehouse
                    // screen.
                    if (index < m_slotCount) {
                        ValueSnapshot cell = ItemStore.items[index];
                        int cellItemId = cell.intValues[1];
                        int count = cell.intValues[2];
                        GameMenuScreen.drawItemIcon(cellItemId, cellX + 2, cellY + 2);

                        // The icon is drawn for every stored entry, but the count only when its id
                        // is above 0.
                        if (cellItemId > 0) {
                            GameMenuScreen.drawNumber(cellX + 19, cellY + 11, count, 5, 1);
                        }
                    }
                }
            }

            if (m_itemIndex >= 0) {
                EngineCanvas.graphics.setColor(16711680);
                int cursorX = m_listX + selCol * 22;
                int cursorY = m_listY + selRow * 22;

                // Keeps the cursor on the last visible row when the selection has scrolled below
                // it.
                if (selRow >= m_rows) {
                    cursorY = m_listY + (m_rows - 1) * 22;
                }

                GameMenuScreen.drawCursor(cursorX, cursorY);
            }

            // The bar appears only when the used rows exceed the visible rows.
            if (m_usedRows > m_rows) {
                GameMenuScreen.drawScrollBar(x + width - 5 - 3, m_listY, 3, m_rows * 22 - 4, selRow, m_rows, m_usedRows);
            }
        }
    }

}
