/**
 * Lets the player pick an item from one of five bag categories and move a chosen quantity of it
 * into the warehouse store held by ItemStore. setTab works out a layout of a tab strip, a slot
 * grid below it and a description box below that. render draws that layout from the current bag,
 * and accept moves the selection on key messages, opens a quantity dialog on confirm, and stores
 * the item when that dialog replies. m_itemIndex of -1 means focus is on the category tabs, where
 * sideways moves change m_category; setExtra and onHide manage the back request through
 * closeOnBack.
 */
public final class WarehouseScreen extends GameMenuScreen {

    /**
     * Indexes both ItemStore.bags and m_categoryNames; accept keeps it in 0..4 by wrapping modulo
     * 5.
     */
    private int  m_category; // 0:装备, 1:材料, 2:药品, 3:任务, 4:其他
    /**
     * -1 means focus is on the tabs; otherwise a row-major index, row * m_cols + col, into the
     * current bag. It may run past the bag's length, up to m_cols times the larger of the used and
     * visible row counts, minus 1.
     */
    private int  m_itemIndex;
    private int  m_labelW;
    private int  m_labelH;

    /**
     * Top-left of the tab strip; setTab places the grid and the description box relative to it.
     */
    private int  m_listX;
    private int  m_listY;
    private int  m_listW;
    private int  m_listH;

    private int  m_gridX;
    private int  m_gridY;

    private int  m_descX;
    private int  m_descY;
    private int  m_descW;
    private int  m_descH;
    /**
     * Size of the visible slot grid in 22-pixel cells; rows past m_rows are reached by scrolling.
     */
    private int  m_cols;
    private int  m_rows;

    /**
     * One label per tab, drawn in render at the index of that tab.
     */
    private String[] m_categoryNames = {
        "\u88c5\u5907", // Equip
        "\u6750\u6599", // Material
        "\u836f\u54c1", // Drug
        "\u4efb\u52a1", // Mission
        "\u5176\u4ed6"  // Other
    };

    @Override
    public void onOpen() {
        super.onOpen();
        // Calls the base setExtra directly, so this class's override and its back handling do not
        // run on open.
        super.setExtra(2);

        m_category = 0;
        // Focus starts on the tabs, with no slot selected.
        m_itemIndex = -1;
        setTab(10);
    }

    @Override
    public void setTab(int tab) {
        super.setTab(tab);
        // Height left after fixed bands of 31, 25 and 12 pixels; the 31 + 12 also offsets the top
        // of the content from y in m_listY.
        int areaH = (height - 31) - 25 - 12;
        int areaW = width - 24;
        int innerH = areaH - 2;
        // Half of the inner height goes to the tab label and grid, the rest to the description
        // box.
        int halfH = innerH * 50 / 100;

        // Subtracts the 16-pixel label and a 4-pixel gap, leaving the height for grid cells.
        int gridAreaH = halfH - 16 - 4;
        // Each cell steps 22 pixels, but the last needs only 18, so a remainder of 18 or more fits
        // one more cell; for a width of 216, 216 / 22 = 9 and 18 / 18 = 1 give 10 columns, and 10
        // * 22 - 4 = 216 fills it exactly.
        m_rows = gridAreaH / 22 + gridAreaH % 22 / 18;
        m_cols = areaW / 22 + areaW % 22 / 18;

        m_labelW = 152;
        m_labelH = 16;

        // Equals m_cols * 22, the full step width of the grid.
        m_listW = m_cols * 22 - 4 + 4;
        m_listH = m_rows * 22 - 4 + 4;
        int descH = innerH - m_labelH - m_listH;
        // The block is centred on the wider of the tab strip and the grid.
        int boxW = m_labelW > m_listW ? m_labelW : m_listW;
        m_listX = x + (width - boxW >> 1);
        // Because descH is innerH minus the label and grid heights, the bracket always reduces to
        // -4, so m_listY ends up at y + 41.
        m_listY = y + 31 + 12 + (areaH - m_labelH - m_listH - 4 - 2 - descH >> 1);

        // slot grid sits below the category tabs
        m_gridX = m_listX;
        m_gridY = m_listY + m_labelH + 4;

        // The description box is as wide as the wider of the tab strip and the grid.
        m_descW = m_labelW > m_listW ? m_labelW : m_listW;
        m_descH = descH;
        m_descX = m_gridX;
        // The box starts 2 pixels below the grid's full step height.
        m_descY = m_gridY + m_listH + 2;
    }

    @Override
    public void onHide() {
        super.onHide();
        // Clear closeOnBack on hide so that a close request set in setExtra does not
        // carry over.
        closeOnBack = false;
    }

    @Override
    public void render() {
        // Nothing is drawn unless flag 16 is set.
        if (!hasFlag(16)) return;
        super.render();

        // Category tabs
        for (int tab = 0; tab < 5; tab++) {
            EngineCanvas.graphics.setColor(0);
            EngineCanvas.graphics.fillRect(m_listX + tab * 30, m_listY, 28, 16);
            EngineCanvas.graphics.setColor(14606287);
            EngineCanvas.graphics.drawRect(m_listX + tab * 30, m_listY, 28, 16);
            // Only the selected tab gets colour 6, and only while the mode is 2.
            if (m_category == tab) {
                if (extra == 2)
                    GameScreen.textFont.setColorIndex(6);
                else
                    GameScreen.textFont.setColorIndex(0);
            }
            else {
                GameScreen.textFont.setColorIndex(0);
            }

            GameScreen.textFont.drawString(EngineCanvas.graphics, m_categoryNames[tab], m_listX + tab * 30 + 1, m_listY + 1, 20, true);
        }

        GameScreen.textFont.setColorIndex(0);
        GameMenuScreen.drawTitleBar(x + (width >> 1), y);
        GameScreen.textFont.drawString(EngineCanvas.graphics, "\u5b58\u5165", x + (width >> 1), y + 13, 3, true);
        GameScreen.textFont.drawString(EngineCanvas.graphics, "\u6211\u7684\u80cc\u5305", m_listX - 2, m_listY - 16, 20, true);

        // With m_itemIndex at -1 these give row 0 and column -1, but the cursor is only drawn for
        // an index of 0 or more.
        int selRow = m_itemIndex / m_cols;
        int selCol = m_itemIndex % m_cols;
        int length = ItemStore.bags[m_category].length;

        EngineCanvas.graphics.setColor(0);
        // The box is drawn 2 pixels up and left of m_descX and m_descY, so the text inside sits
        // inset.
        EngineCanvas.graphics.fillRect(m_descX - 2, m_descY - 2, m_descW, m_descH);
        EngineCanvas.graphics.setColor(7500402);
        EngineCanvas.graphics.drawRect(m_descX - 2, m_descY - 2, m_descW, m_descH);

        // A description is drawn only when the cursor is inside the bag; cells past its end show
        // none.
        if (length > 0 && m_itemIndex < length && m_itemIndex >= 0) {
            ValueSnapshot slot = ItemStore.getSlot(m_category, m_itemIndex);
            // intValues[1] holds the item id, and 0 or less means an empty slot.
            int itemId = slot.intValues[1];

            if (itemId > 0) {
                int[] data = ItemEntry.getItemData(itemId);
                String desc = TextLoader.getText(data[11]);
                String name = TextLoader.getText(data[10]);
                String attrText = "";
                String[] attrs = ItemEntry.getItemAttr(data[14]);
                if (attrs != null) {
                    // parseBonuses gets a fresh 23-element array each frame, and its text result
                    // is shown as the item's attributes.
                    attrText = GameScreen.player.stats.parseBonuses(new int[23], attrs[0], null);
                }
                int price = data[8];

                // The text is the name, the attribute text and the description, then data[8] on a
                // last line.
                StringBuffer buffer = new StringBuffer(name);
                buffer.append("\uff1a\n");
                buffer.append(attrText);
                buffer.append("\uff0c");
                buffer.append(desc);
                buffer.append("\n\\0\u51fa\u552e\u4ef7\u683c\uff1a\\2");
                buffer.append(price);
                // Line breaks are worked out for the box width less 2 and passed with the same
                // text to drawWrapped.
                short[] lines = GameScreen.textFont.wrapText(buffer.toString(), m_descW - 2);
                GameScreen.textFont.drawWrapped(EngineCanvas.graphics, buffer.toString(), lines, m_descX, m_descY, 0, -1, 20, -1);
            }
        }

        for (int row = 0; row < m_rows; row++) {
            for (int col = 0; col < m_cols; col++) {
                int cellX = m_gridX + col * 22;
                int cellY = m_gridY + row * 22;
                GameMenuScreen.drawSlot(cellX, cellY);
                GameScreen.textFont.setColorIndex(0);

                // scroll so that the selected row stays visible
                int firstRow = selRow - m_rows + 1;
                if (firstRow < 0) {
                    firstRow = 0;
                }

                // For example, with 4 visible rows and the cursor on row 6, firstRow is 3, so rows
                // 3 to 6 are shown and the cursor lands on the bottom row.
                int index = (row + firstRow) * m_cols + col;
                // Cells past the end of the bag draw an X instead of a slot's contents.
                if (index < length) {
                    ValueSnapshot cell = ItemStore.getSlot(m_category, index);
                    int cellItemId = cell.intValues[1];

                    if (cellItemId > 0) {
                        int count = cell.intValues[2];
                        GameMenuScreen.drawItemIcon(cellItemId, cellX + 2, cellY + 2);
                        GameMenuScreen.drawNumber(cellX + 19, cellY + 11, count, 5, 1);

                        // Check Equip Status (Index 3)
                        if (cell.intValues[3] == 1) {
                            GameMenuScreen.drawEquippedMark(cellX, cellY);
                        }
                    }
                }
                else {
                    GameScreen.textFont.drawString(EngineCanvas.graphics, "X", cellX + 4, cellY + 2, 20, true);
                }
            }
        }

        if (m_itemIndex >= 0) {
            EngineCanvas.graphics.setColor(16711680);
            int cursorX = m_gridX + selCol * 22;
            int cursorY = m_gridY + selRow * 22;

            // Matches the scroll above: a selection below the visible rows is always drawn on the
            // last one.
            if (selRow >= m_rows) {
                cursorY = m_gridY + (m_rows - 1) * 22;
            }

            GameMenuScreen.drawCursor(cursorX, cursorY);
        }

        // Rows needed for the whole bag, rounded up; 13 slots in 6 columns need 3 rows.
        int totalRows = length / m_cols + (length % m_cols != 0 ? 1 : 0);
        if (totalRows > m_rows) {
            // The bar appears only when the bag has more rows than fit.
            GameMenuScreen.drawScrollBar(x + width - 5 - 3, m_gridY, 3, m_rows * 22 - 4, selRow, m_rows, totalRows);
        }
    }

    @Override
    public void setExtra(int mode) {
        // Mode 1 is a back request. When an item is selected, it becomes mode 2 so focus returns
        // to the tabs; with no selection it sets closeOnBack. In both cases the selection is
        // cleared.
        if (mode == 1) {
            if (m_itemIndex >= 0) {
                mode = 2;
            }
            else {
                closeOnBack = true;
            }
        }
        // Runs for every mode, so any setExtra call drops the grid selection.
        m_itemIndex = -1;
        super.setExtra(mode);
    }

    @Override
    public boolean accept(Message message) {
        int[] params = message.params;

        switch (message.type) {
            case 2: {
                int keys = params[1];
                int length = ItemStore.bags[m_category].length;
                int cols = m_cols;
                int usedRows = length / m_cols + (length % m_cols != 0 ? 1 : 0);
                // The cursor may roam the whole visible grid even when the bag is smaller, or
                // every used row when it is larger.
                int totalRows = usedRows > m_rows ? usedRows : m_rows;

                if ((keys & 0x102) != 0) {
                    if (m_itemIndex >= 0) {
                        // Moves one row back; from the first row the move is undone, so the index
                        // stays put.
                        m_itemIndex -= cols;

                        if (m_itemIndex < 0) {
                            m_itemIndex += cols;
                        }
                    }
                }
                else if ((keys & 0x4004) != 0) {
                    if (m_itemIndex >= 0) {
                        m_itemIndex += cols;

                        // A move past the last allowed cell is undone, leaving the cursor on its
                        // row.
                        if (m_itemIndex > cols * totalRows - 1) {
                            m_itemIndex -= cols;
                        }
                    }
                }
                else if ((keys & 0x408) != 0) {
                    if (m_itemIndex >= 0) {
                        m_itemIndex--;

                        if (m_itemIndex < 0) {
                            m_itemIndex = 0;
                        }
                    }
                    else {
                        // On the tabs this steps the category back, and adding 5 keeps the result
                        // non-negative, so 0 wraps to 4.
                        m_category = (m_category - 1 + 5) % 5;
                    }
                }
                else if ((keys & 0x1010) != 0) {
                    if (m_itemIndex >= 0) {
                        m_itemIndex++;

                        if (m_itemIndex > cols * totalRows - 1) {
                            m_itemIndex = cols * totalRows - 1;
                        }
                    }
                    else {
                        // Steps the category forward, so 4 wraps to 0.
                        m_category = (m_category + 1 + 5) % 5;
                    }
                }
                else if ((keys & 0x40820) != 0) {
                    if (m_itemIndex < 0) {
                        m_itemIndex = 0;
                        // Entering the grid clears closeOnBack, so an earlier close request no
                        // longer applies while a slot is selected.
                        closeOnBack = false;
                    }
                    else if (m_itemIndex < length) {
                        ValueSnapshot slot = ItemStore.getSlot(m_category, m_itemIndex);
                        int itemId = slot.intValues[1];

                        if (itemId > 0) {
                            // Category 3 items are refused with a message, and no dialog opens.
                            if (m_category == 3) {
                                GameScreen.showText("\u4efb\u52a1\u7269\u54c1\u8bf7\u52ff\u653e\u5165\u4ed3\u5e93\uff01", 1000);
                                GameScreen.showPopupCenter(EngineCanvas.screenWidth >> 1, EngineCanvas.screenHeight >> 1, 33);
                            }
                            else if (slot.intValues[3] == 1) {
                                GameScreen.showText("\u8bf7\u5148\u628a\u8be5\u88c5\u5907\u5378\u9664\uff01", 1000);
                                GameScreen.showPopupCenter(EngineCanvas.screenWidth >> 1, EngineCanvas.screenHeight >> 1, 33);
                            }
                            else {
                                int nameId = ItemEntry.getItemData(itemId)[10];
                                int count = ItemStore.getSlotCount(m_category, m_itemIndex);
                                // Opens a quantity dialog with 0 and the slot's count, tagged 142;
                                // that same number is checked in the reply case.
                                GameScreen.showDialog("-\u5b58\u5165-", TextLoader.getText(nameId), 0, count, 142, GameScreen.appScreen.key);
                            }
                        }
                    }
                }
                break;
            }

            case 3: {
                // The reply reads the slot at m_itemIndex again, so the cursor must still be on
                // the slot that opened the dialog.
                if (params[0] == 142) {
                    int count = params[1];
                    ValueSnapshot slot = ItemStore.getSlot(m_category, m_itemIndex);
                    int itemId = slot.intValues[1];
                    String[] strings = slot.stringValues;
                    String extra = null;

                    // The third string is carried over only when present and non-null; otherwise
                    // null is passed.
                    if (strings.length > 2 && strings[2] != null) {
                        extra = strings[2];
                    }

                    ValueSnapshot stored = ItemEntry.buildItemInfo(itemId, count, extra);
                    String msg = "\u5b58\u5165\u6210\u529f\uff01";

                    // The item is added to the store first, and the bag loses the count only when
                    // that succeeds, so a failure leaves the bag unchanged.
                    if (ItemStore.addItem(stored)) {
                        ItemStore.takeFromBag(m_category, count, m_itemIndex);
                        // Task progress is applied with code 2 and the stored count.
                        TaskManager.applyItemProgress(itemId, count, 2);
                    }
                    else {
                        msg = "\u5b58\u5165\u5931\u8d25\uff01\u8bf7\u68c0\u67e5\u4ed3\u5e93\u5269\u4f59\u5bb9\u91cf\uff01";
                    }

                    GameScreen.showText(msg, 1000);
                    GameScreen.showPopupCenter(EngineCanvas.screenWidth >> 1, EngineCanvas.screenHeight >> 1, 33);
                }
                break;
            }

            default:
                break;
        }

        // Every message is reported as handled, whatever its type.
        return true;
    }

}
