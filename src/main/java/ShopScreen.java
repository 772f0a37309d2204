/*
 * Runs a sell screen for the player's bag, with a row of five category tabs, a scrolling grid of
 * item slots and a detail panel for the selected item. setTab computes the layout fields that
 * render and showPriceTip read. accept moves focus between the tab row (selectedSlot -1) and the
 * grid, and after each move calls showPriceTip, loadItemInfo and showSelectedItem, so render finds
 * the cached name, level, job, element and attributes of the current slot. Confirming on an item
 * opens a count dialog with id 117. Its reply arrives as a type 3 message, which removes the
 * items, pays the player and updates task progress.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Uses the inherited x, y, width, height, extra, closeOnBack and attributeDeltas. selectedSlot is
 * a flat index into the current bag, laid out row by row with gridCols cells per row.
 */
public final class ShopScreen extends GameMenuScreen {

    private int selectedCategory;           // 当前选中的分类
    private int selectedSlot;              // 当前选中的物品槽位索引 (分类内) -1表示在分类标签上
    /**
     * The tab, grid and detail rectangles below are recomputed by setTab from the panel's x, y,
     * width and height, and render and showPriceTip only read them.
     */
    private int tabBarWidth;
    private int tabBarHeight;
    private int tabX;
    private int tabY;
    private int gridWidth;
    private int gridHeight;
    private int gridX;
    private int gridY;
    private int gridRows;                    // 背包行数
    private int gridCols;                   // 背包列数
    private int detailX;
    private int detailY;
    private int detailWidth;
    private int detailHeight;
    /**
     * The index into this array is the same as selectedCategory and as the first index of
     * ItemStore.bags.
     */
    private String[] tabNames = {"装备", "材料", "药品", "其他", "宝物"};
    private String descriptionText;

    private String selectedItemName;
    private String typeName; // 物品所属类型
    private String jobName; // 职业要求
    private String elementName; // 物品属性
    private String gradeName; // 物品品级
    private int requiredLevel; // 需求等级
    private int itemSubType; // 物品二级分类

    /**
     * Rebuilt with 23 entries by each loadItemInfo call for an item. Only entries above zero are
     * listed in the detail panel.
     */
    private int[] attributeValues;         // 物品属性列表
    /**
     * Line-break data for descriptionText, made by wrapText at detailWidth - 2. It is passed back
     * to drawWrapped together with the same string.
     */
    private short[] wrappedDescription;
    private boolean levelMet;   // 等级是否满足
    private boolean characterMatches; // 职业是否匹配

    /**
     * All strings start empty rather than null, so the gradeName.equals call in render and the
     * string concatenation have a value before any item is loaded.
     */
    public ShopScreen() {
        this.descriptionText = "";
        this.selectedItemName = "";
        this.typeName = "";
        this.jobName = "";
        this.elementName = "";
        this.gradeName = "";
        this.attributeValues = null;
        this.wrappedDescription = null;
        this.levelMet = false;
        this.characterMatches = false;
    }
    public final void onOpen() {
        super.onOpen();
        // Mode 2 is set before the selection is reset. In render, mode 2 is what lights the
        // selected tab label with colour index 6.
        super.setExtra(2);
        this.selectedCategory = 0;
        this.selectedSlot = -1;
        // Starts on the first category with focus on the tab row, then builds the layout.
        setTab(7);
    }
    public final void setTab(int tab) {
        super.setTab(tab);

        // 计算可用区域 (保留底部空间用于显示物品详情)
        final int availableHeight = (this.height - 31) - 25;
        final int availableWidth = this.width - 24;

        int contentHeight = availableHeight - 2;
        // Half of the content height goes to the tabs plus the grid. Example: contentHeight 262
        // gives 131, and gridAreaHeight = 131 - 16 - 4 = 111.
        int totalGridHeight = (contentHeight * 50) / 100; // 标签和格子占据的总高度
        int gridAreaHeight = (totalGridHeight - 16) - 4; // 计算格子可以占据的高度
        // Cells repeat every 22 px, and a leftover of at least 18 px still adds a row or column.
        // Example: 111 = 5*22 + 1 gives 5 rows, and 216 = 9*22 + 18 gives 10 columns.
        this.gridRows = gridAreaHeight / 22;
        if (gridAreaHeight % 22 >= 18) {
            this.gridRows++;
        }
        this.gridCols = availableWidth / 22;
        if (availableWidth % 22 >= 18) {
            this.gridCols++;
        }
        this.tabBarWidth = 152;
        this.tabBarHeight = 16;
        // The -4 and +4 cancel, so the grid is exactly 22 px per cell (220 px for 10 columns).
        this.gridWidth = this.gridCols * 22 - 4 + 4;
        this.gridHeight = this.gridRows * 22 - 4 + 4;
        // The detail panel gets whatever height the tabs and grid leave. Example: 262 - 16 - 110 =
        // 136.
        int detailAreaHeight = contentHeight - this.tabBarHeight - this.gridHeight;

        // The panel is centred horizontally on the wider of the tab strip and the grid, and the
        // detail box uses the same width.
        final int maxWidth = tabBarWidth > gridWidth ? tabBarWidth : gridWidth;
        this.tabX = x + ((width - maxWidth) >> 1); // 整个面板区域的起始X坐标
        // Centres the stack vertically. With the example numbers, 264 - 16 - 110 - 4 - 2 - 136 =
        // -4, so tabY ends up at y + 29.
        this.tabY = (y + 31) + ((availableHeight - tabBarHeight - gridHeight - 4 - 2 - detailAreaHeight) >> 1);

        this.gridX = tabX; // 格子区域的起始X
        this.gridY = tabY + tabBarHeight + 4; // 格子区域的起始Y
        this.detailWidth = maxWidth;
        this.detailHeight = detailAreaHeight;
        this.detailX = gridX;
        this.detailY = gridY + gridHeight + 2; // 详情文字的起始Y
    }
    public final void onHide() {
        super.onHide();
        // Clearing closeOnBack on hide means a stale request is not carried into the next time the
        // screen is shown.
        this.closeOnBack = false;
    }
    //绘制
    public final void render() {
        // Nothing is drawn, not even the base screen, until flag 16 is set.
        if (!hasFlag(16)) {  //不显示
            return;
        }
        super.render();

        final int rectWidth = 28;
        final int rectHeight = 16;
        final int colSpacing = 30;
        // Five tabs, each 28x16 px, placed every 30 px from tabX.
        for (int tabIndex = 0; tabIndex < 5; tabIndex++) {
            EngineCanvas.graphics.setColor(0);
            EngineCanvas.graphics.fillRect(tabX + tabIndex * colSpacing, tabY, rectWidth, rectHeight);
            EngineCanvas.graphics.setColor(0xdedfcf);
            EngineCanvas.graphics.drawRect(tabX + tabIndex * colSpacing, tabY, rectWidth, rectHeight);

            // 绘制标签文字
            if (selectedCategory == tabIndex) {
                // The selected tab is highlighted only while the screen is in mode 2. Otherwise
                // every label uses colour 0.
                if (extra == 2) {
                    GameScreen.textFont.setColorIndex(6);
                } else {
                    GameScreen.textFont.setColorIndex(0);
                }
            } else {
                GameScreen.textFont.setColorIndex(0);
            }

            GameScreen.textFont.drawString(EngineCanvas.graphics, tabNames[tabIndex], tabX + tabIndex * colSpacing + 1, tabY + 1, Graphics.LEFT | Graphics.TOP, true);
        }
        // 绘制“卖”标题
        GameScreen.textFont.setColorIndex(0);

        GameMenuScreen.drawTitleBar(x + (width >> 1), y);
        GameScreen.textFont.drawString(EngineCanvas.graphics, "卖", x + (width >> 1), y + 13, Graphics.HCENTER | Graphics.VCENTER, true);

        // With selectedSlot -1, selRow is 0 and selCol is -1. The cursor below is only drawn for a
        // slot of 0 or more.
        int selRow = selectedSlot / gridCols; // 行
        int selCol = selectedSlot % gridCols; // 列
        // Number of slots in the current bag. It bounds both the detail panel and which grid cells
        // show an item.
        int itemCount = ItemStore.bags[selectedCategory].length;

        EngineCanvas.graphics.setColor(0);
        // The box is drawn 2 px up and left of detailX and detailY, so text at detailX has a 2 px
        // margin.
        EngineCanvas.graphics.fillRect(detailX - 2, detailY - 2, detailWidth, detailHeight);
        EngineCanvas.graphics.setColor(0x727272);
        EngineCanvas.graphics.drawRect(detailX - 2, detailY - 2, detailWidth, detailHeight);
        // The detail panel shows only for a selected index inside the bag, and only if that slot
        // holds an item id above zero. The text comes from the fields cached by loadItemInfo.
        if (itemCount > 0 && selectedSlot < itemCount && selectedSlot >= 0) {
            ValueSnapshot slotItem = ItemStore.getSlot(selectedCategory, selectedSlot);
            int itemId;
            if ((itemId = slotItem.intValues[1]) > 0) {
                // Start of the right-hand column of label pairs, 80 px in from the panel's right
                // edge.
                final int rightX = detailX + detailWidth - 80;
                //物品名字
                GameScreen.textFont.drawString(EngineCanvas.graphics, selectedItemName, detailX + (detailWidth >> 1), detailY, 17, true);
                // Anchor 17 is HCENTER|TOP, 24 is RIGHT|TOP and 20 is LEFT|TOP in MIDP Graphics.
                // An empty grade is shown as the plain label "普通".
                if (gradeName.equals("")) { // 物品品级为空
                    GameScreen.textFont.drawString(EngineCanvas.graphics, "普通", detailX + detailWidth - 4, detailY, 24, true);
                } else {
                    GameScreen.textFont.drawString(EngineCanvas.graphics, gradeName + "" + "级", detailX + detailWidth - 4, detailY, 24, true);
                }

                GameScreen.textFont.setColorIndex(6);
                //等级
                GameScreen.textFont.drawString(EngineCanvas.graphics, "等级：", detailX, detailY + 14, 20, true);
                //职业
                GameScreen.textFont.drawString(EngineCanvas.graphics, "职业：", rightX, detailY + 14, 20, true);
                //类型
                switch (itemSubType) {
                    // Subtypes 0 to 4 and 10 to 13 set a type label. Any other value leaves
                    // typeName as it was.
                    case 0:
                        typeName = "武器";
                        break;
                    case 1:
                        typeName = "材料";
                        break;
                    case 2:
                        typeName = "药水";
                        break;
                    case 3:
                        typeName = "任务";
                        break;
                    case 4:
                        typeName = "其他";
                        break;
                    case 10:
                        typeName = "铠甲";
                        break;
                    case 11:
                        typeName = "鞋子";
                        break;
                    case 12:
                        typeName = "戒指";
                        break;
                    case 13:
                        typeName = "护手";
                        break;
                    default:
                        break;
                }
                //类型
                GameScreen.textFont.drawString(EngineCanvas.graphics, "类型：", detailX, detailY + 28, 20, true);
                //属性
                GameScreen.textFont.drawString(EngineCanvas.graphics, "属性：", rightX, detailY + 28, 20, true);
                // Colour index 8 marks an unmet level, and index 0 is used otherwise. The job text
                // below is coloured the same way by characterMatches.
                if (!levelMet) {
                    GameScreen.textFont.setColorIndex(8);
                } else {
                    GameScreen.textFont.setColorIndex(0);
                }

                String levelString = "" + requiredLevel;
                GameScreen.textFont.drawString(EngineCanvas.graphics, levelString, detailX + 35, detailY + 14, 20, true);
                if (!characterMatches) {
                    GameScreen.textFont.setColorIndex(8);
                } else {
                    GameScreen.textFont.setColorIndex(0);
                }
                GameScreen.textFont.drawString(EngineCanvas.graphics, jobName, rightX + 35, detailY + 14, 20, true);

                GameScreen.textFont.setColorIndex(0);
                GameScreen.textFont.drawString(EngineCanvas.graphics, typeName, detailX + 35, detailY + 28, 20, true);
                GameScreen.textFont.drawString(EngineCanvas.graphics, elementName, rightX + 35, detailY + 28, 20, true);
               //装备属性分割线
                EngineCanvas.graphics.setColor(0xffffff);
                // One-pixel rule under the three text rows (14 px apart), separating the header
                // from the description or attribute area.
                EngineCanvas.graphics.fillRect(detailX - 2, detailY + 42, detailWidth, 1);

                String propertyName = "";
                int leftMargin = 0;
                int attrCount = 0; //计数
                // Subtypes 1 to 4 show the wrapped description. Subtype 0, subtypes of 10 and up,
                // and any other value show the attribute list instead.
                if (itemSubType <= 4 && itemSubType > 0) {
                    int descY = detailY + 42 + 1; // 描述起始Y坐标

                    GameScreen.textFont.setColorIndex(0);
                    // The description is only drawn when wrap data was built for it.
                    if (descriptionText != "" && wrappedDescription != null) {
                        GameScreen.textFont.drawWrapped(
                                EngineCanvas.graphics,
                                descriptionText,
                                wrappedDescription,
                                detailX,
                                descY,
                                0,
                                -1,
                                20,
                                -1
                              );
                    }

                } else {
                    // Only indexes 0 to 11 have labels, although attributeValues has 23 entries. A
                    // positive value at a higher index is skipped.
                    for (int attrIndex = 0; attrIndex < attributeValues.length; attrIndex++) {
                        int itemValue;
                        if ((itemValue = attributeValues[attrIndex]) > 0) {
                            // Labels alternate between two columns: an even attrCount goes left at
                            // detailX, an odd one goes right at rightX.
                            leftMargin = detailX;
                            if (attrCount % 2 != 0) {
                                leftMargin = rightX;
                            }

                            // Rows start at the fourth text line. Example: the third labelled
                            // attribute (attrCount 2) is drawn on the left at detailY + 14*4 + 1 =
                            // detailY + 57.
                            int attrY = detailY + 14 * (3 + attrCount / 2) + 1;
                            switch (attrIndex) {
                                case 0:
                                    propertyName = "力量";
                                    break;
                                case 1:
                                    propertyName = "敏捷";
                                    break;
                                case 2:
                                    propertyName = "体力";
                                    break;
                                case 3:
                                    propertyName = "幸运";
                                    break;
                                case 4:
                                    propertyName = "攻击";
                                    break;
                                case 5:
                                    propertyName = "防御";
                                    break;
                                case 6:
                                    propertyName = "闪避";
                                    break;
                                case 7:
                                    propertyName = "命中";
                                    break;
                                case 8:
                                    propertyName = "暴击";
                                    break;
                                case 9:
                                    propertyName = "韧性";
                                    break;
                                case 10:
                                    propertyName = "血量";
                                    break;
                                case 11:
                                    propertyName = "蓝量";
                                    break;
                                default:
                                    propertyName = "";
                                    break;
                            }

                            GameScreen.textFont.setColorIndex(0);
                            // attrCount only grows for labelled indexes, so an unlabelled positive
                            // entry leaves no gap in the two-column layout.
                            if (!propertyName.equals("")) {
                                attrCount++;
                                // 绘制属性名称
                                GameScreen.textFont.drawString(EngineCanvas.graphics, propertyName + "：", leftMargin, attrY, 20, true);
                                // The value is drawn 33 px to the right of the label start, and
                                // the trend arrow 32 px beyond that.
                                leftMargin += 33;
                                // The trend marker only shows for indexes covered by attributeDeltas. -1
                                // and 1 each draw an arrow frame and set a colour for the value.
                                if (attrIndex < attributeDeltas.length) {
                                    // 与当前装备比较的升降标记
                                    switch (attributeDeltas[attrIndex]) {
                                        case -1:
                                            GameScreen.textFont.setColorIndex(1);
                                            GameMenuScreen.spriteSheet.drawFrame(EngineCanvas.graphics, 91, leftMargin + 32, attrY + 2,
                                                    0, 0, 0);
                                            break;
                                        case 0:
                                            GameScreen.textFont.setColorIndex(0);
                                            break;
                                        case 1:
                                            GameScreen.textFont.setColorIndex(2);
                                            GameMenuScreen.spriteSheet.drawFrame(EngineCanvas.graphics, 90, leftMargin + 32, attrY + 2,
                                                    0, 0, 0);
                                            break;
                                    }
                                }

                                // The value is drawn after the delta switch, so it uses the colour
                                // that the switch set (1, 0 or 2).
                                String valueText = "" + itemValue;
                                GameScreen.textFont.drawString(EngineCanvas.graphics, valueText, leftMargin, attrY, 20, true);
                            }
                        }
                    }
                }
            }
        }

        // Every visible cell gets a slot frame. Cells past the end of the bag show "X".
        for (int row = 0; row < this.gridRows; row++) {
            for (int col = 0; col < this.gridCols; col++) {
                final int drawX = gridX + col * 22;
                final int drawY = gridY + row * 22;
                GameMenuScreen.drawSlot(drawX, drawY);
                GameScreen.textFont.setColorIndex(0);
                // 选中行超出可见区域时向下滚动
                int firstRow;
                // Scrolls so the selected row is the last visible row. Example: with 5 rows and
                // selRow 7, firstRow is 3 and rows 3 to 7 are shown.
                if ((firstRow = selRow - gridRows + 1) < 0) {
                    firstRow = 0;
                }
                int slotIndex;
                // The slot index adds the scroll offset, so screen row 0 shows bag row firstRow.
                if ((slotIndex = (row + firstRow) * gridCols + col) < itemCount) {
                    ValueSnapshot slotItem = ItemStore.getSlot(selectedCategory, slotIndex);
                    int itemId;
                    if ((itemId = slotItem.intValues[1]) > 0) {
                        final int stackCount = slotItem.intValues[2];
                        GameMenuScreen.drawItemIcon(itemId, drawX + 2, drawY + 2);
                        // Stack count is intValues[2]. A slot with intValues[3] equal to 1 also
                        // gets the equipped mark.
                        GameMenuScreen.drawNumber(drawX + 18 + 1, drawY + 9 + 2, stackCount, 5, 1);
                        if (slotItem.intValues[3] == 1) {
                            GameMenuScreen.drawEquippedMark(drawX, drawY);
                        }
                    }
                } else {
                    GameScreen.textFont.drawString(EngineCanvas.graphics, "X", drawX + 4, drawY + 2, 20, true);
                }
            }
        }
        if (selectedSlot >= 0) {
            EngineCanvas.graphics.setColor(0xff0000);
            int drawX = gridX + selCol * 22;
            int drawY = gridY + selRow * 22;
            // Once the list has scrolled, the cursor stays pinned on the last visible row,
            // matching the firstRow computed above.
            if (selRow >= this.gridRows) {
                drawY = gridY + (this.gridRows - 1) * 22;
            }
            GameMenuScreen.drawCursor(drawX, drawY);
        }
        int totalRows;
        // Rounds the row count up. Example: 23 items in 10 columns gives 3 rows. The scroll bar
        // appears only when that exceeds the visible rows.
        if ((totalRows = itemCount / this.gridCols + (itemCount % this.gridCols != 0 ? 1 : 0)) > this.gridRows) {
            GameMenuScreen.drawScrollBar(this.x + this.width - 5 - 3, gridY, 3, this.gridRows * 22 - 4,
                    selRow, this.gridRows, totalRows);
        }
    }
    public final void setExtra(int extra) {
        // A back action (1) while a slot is selected switches to mode 2 and clears the selection,
        // returning focus to the tabs. From the tab row it sets closeOnBack and passes 1 on.
        if (extra == 1) {
            if (this.selectedSlot >= 0) {
                extra = 2;
            } else {
                closeOnBack = true;
            }
        }
        // Any mode change drops the grid selection, so focus always returns to the tab row.
        this.selectedSlot = -1;
        super.setExtra(extra);
        // Also hides any price tip left over from the grid.
        GameScreen.closePopup();
    }

    public final boolean accept(Message msg) {
        int[] params = msg.params;
        switch (msg.type) {
            case 2: { // 按键事件
                int key = params[1];
                int len = ItemStore.bags[selectedCategory].length;//物品数量
                // totalRows is at least gridRows, so the cursor can move onto the empty "X" cells
                // of the visible grid as well as the used rows.
                int usedRows = len / this.gridCols + (len % this.gridCols != 0 ? 1 : 0);
                int totalRows = usedRows > this.gridRows ? usedRows : this.gridRows;
                //上
                if ((key & 0x102) != 0) {
                    if (selectedSlot >= 0) {
                        // Moving up from the top row adds the columns back, so the cursor stays
                        // where it was.
                        selectedSlot -= this.gridCols;
                        if (selectedSlot < 0) {
                            selectedSlot += this.gridCols;
                        }
                        // The same three refresh calls follow every move: the price tip, then the
                        // cached detail fields, then the equipment preview.
                        showPriceTip();
                        loadItemInfo();
                        showSelectedItem();
                    }
                    //下
                } else if ((key & 0x4004) != 0) {
                    if (selectedSlot >= 0) {
                        selectedSlot += this.gridCols;
                        // Down stops at the last cell of totalRows. Example: 10 columns and 5 rows
                        // make 49 the highest reachable slot.
                        if (selectedSlot > this.gridCols * totalRows - 1) {
                            selectedSlot -= this.gridCols;
                        }
                        showPriceTip();
                        loadItemInfo();
                        showSelectedItem();
                    }
                    //左
                } else if ((key & 0x408) != 0) {
                    if (selectedSlot >= 0) {
                        // Left stops at slot 0 and does not return focus to the tabs. Only the
                        // back path in setExtra does that.
                        selectedSlot--;
                        if (selectedSlot < 0) {
                            selectedSlot = 0;
                        }
                        showPriceTip();
                        loadItemInfo();
                        showSelectedItem();
                    } else {
                        // On the tab row, left and right wrap around the five categories. Example:
                        // (0 - 1 + 5) % 5 = 4.
                        selectedCategory = (selectedCategory - 1 + 5) % 5;
                    }
                    //右
                } else if ((key & 0x1010) != 0) {
                    if (selectedSlot >= 0) {
                        selectedSlot++;
                        // Right clamps to the last cell of totalRows instead of wrapping.
                        if (selectedSlot > this.gridCols * totalRows - 1) {
                            selectedSlot = this.gridCols * totalRows - 1;
                        }
                        showPriceTip();
                        loadItemInfo();
                        showSelectedItem();
                    } else {
                        selectedCategory = (selectedCategory + 1 + 5) % 5;
                    }
                    //确定
                } else if ((key & 0x40820) != 0) {
                    // Confirming on the tab row enters the grid at slot 0 and cancels a pending
                    // closeOnBack request.
                    if (selectedSlot < 0) {
                        selectedSlot = 0;
                        this.closeOnBack = false;
                        showPriceTip();
                        loadItemInfo();
                        showSelectedItem();
                    } else if (selectedSlot < len) {
                        ValueSnapshot slotItem = ItemStore.getSlot(selectedCategory, selectedSlot);
                        int itemId = slotItem.intValues[1];
                        GameScreen.closePopup();
                        if (itemId > 0) {
                            // Category index 3 can never be sold, and neither can a slot marked as
                            // equipped (intValues[3] equal to 1). Both cases show a centred text
                            // popup and stop.
                            if (selectedCategory == 3) {
                                GameScreen.showText("任务物品无法出售！", 1000);
                                GameScreen.showPopupCenter(EngineCanvas.screenWidth >> 1, EngineCanvas.screenHeight >> 1, 33);
                                return true;
                            }
                            if (slotItem.intValues[3] == 1) {
                                GameScreen.showText("请先把该装备卸除！", 1000);
                                GameScreen.showPopupCenter(EngineCanvas.screenWidth >> 1, EngineCanvas.screenHeight >> 1, 33);
                                return true;
                            }
                            int[] itemData = ItemEntry.getItemData(itemId);
                            int nameID = itemData[10];
                            int price = itemData[8];
                            // The dialog gets the item name, the unit price from itemData[8], the
                            // slot's count and id 117. Its reply is handled in the type 3 case
                            // below.
                            int slotCount = ItemStore.getSlotCount(selectedCategory, selectedSlot);
                            GameScreen.showDialog("-卖出-", TextLoader.getText(nameID), price, slotCount, 117, GameScreen.appScreen.key);
                        }
                    }
                }
                break;
            }
            case 3: { // 菜单事件
                // Reply from the sell dialog. params[1] is the count chosen. The slot is read
                // again by the current selectedCategory and selectedSlot, so those must not have
                // changed while the dialog was open.
                if (params[0] == 117) {
                    int count = params[1];
                    ValueSnapshot slotItem = ItemStore.getSlot(selectedCategory, selectedSlot);
                    int itemId;
                    final int sellPrice = ItemEntry.getItemData(itemId = slotItem.intValues[1])[8];
                    // The payout is the unit price times the count. Example: price 15 and count 4
                    // give 60.
                    int sellMoney = sellPrice * count;
                    ItemStore.takeFromBag(selectedCategory, count, selectedSlot);
                    TaskManager.applyItemProgress(itemId, count, 2);
                    GameScreen.player.addMoney(sellMoney);

                    // The refresh runs after the sale because the slot may now hold fewer items, a
                    // different item, or nothing. For an empty slot, showPriceTip closes the tip.
                    showPriceTip();
                    loadItemInfo();
                    showSelectedItem();
                }
                break;
            }
            default:
                break;
        }
        return true;
    }
    //展示选中物品
    private void showSelectedItem() {
        // Passes the current slot's snapshot to the base screen's equipment preview.
        super.previewEquip(ItemStore.getSlot(selectedCategory, selectedSlot));
    }


    /**
     * Caches the selected item's display data for render. Item table fields used: 0 subtype, 4
     * level, 5 job, 10 name text, 11 description text, 12 grade and 14 attribute row.
     */
    private void loadItemInfo() {
        ValueSnapshot slotItem = ItemStore.getSlot(selectedCategory, selectedSlot);
        int itemId;
        if ((itemId = slotItem.intValues[1]) > 0) {//有物品
            int[] itemData = ItemEntry.getItemData(itemId);
            this.selectedItemName = TextLoader.getText(itemData[10]);
            this.descriptionText = TextLoader.getText(itemData[11]);
            this.itemSubType = itemData[0];
            // The wrap width is detailWidth - 2, matching the 2 px margin of the detail box.
            this.wrappedDescription = GameScreen.textFont.wrapText(
                this.descriptionText,
                detailWidth - 2
            );
            this.requiredLevel = itemData[4];
            // This check runs before requiredLevel is raised to at least 1 below. A requirement of 0
            // or less therefore always passes, and then displays as 1.
            if (GameScreen.player.getLevel() >= requiredLevel) {
                levelMet = true;
            } else {
                levelMet = false;
            }
            // Grades 1 to 5 become D, C, B, A and S. Any other value gives an empty grade, which
            // render shows as "普通".
            switch (itemData[12]) {
                case 1:
                    this.gradeName = "D";
                    break;
                case 2:
                    this.gradeName = "C";
                    break;
                case 3:
                    this.gradeName = "B";
                    break;
                case 4:
                    this.gradeName = "A";
                    break;
                case 5:
                    this.gradeName = "S";
                    break;
                default:
                    this.gradeName = "";
                    break;
            }

            if (requiredLevel <= 0) {
                requiredLevel = 1;
            }

            int element = 0;
            // A new array is built on each call, so values from the previous item never carry
            // over. parseBonuses fills it from the attribute row's first field.
            this.attributeValues = new int[23];
            String[] attrInfo;
            if ((attrInfo = ItemEntry.getItemAttr(itemData[14])) != null) {
                GameScreen.player.stats.parseBonuses(attributeValues, attrInfo[0], null);
                // attrInfo[2] must be a decimal integer, or Integer.valueOf throws
                // NumberFormatException. If there is no attribute row, element stays 0 and the
                // element shows as "无".
                element = Integer.valueOf(attrInfo[2]).intValue();
            }
            switch (element) {
                case 0:
                    this.elementName = "无";
                    break;
                case 1:
                    this.elementName = "金";
                    break;
                case 2:
                    this.elementName = "木";
                    break;
                case 3:
                    this.elementName = "水";
                    break;
                case 4:
                    this.elementName = "火";
                    break;
                case 5:
                    this.elementName = "土";
                    break;
                case 6:
                    this.elementName = "风";
                    break;
                case 7:
                    this.elementName = "电";
                    break;
            }
            final int itemJobID = itemData[5];
            // The player's job flags are read from totalStats[19] and tested against the item's
            // job id.
            final int jobID = GameScreen.player.stats.totalStats[19];
            // Job ids are bit flags: the item fits if any bit is shared with the player's job
            // flags, or with any job for an item job id of 0 or less.
            if (ItemEntry.fitsJob(itemJobID, jobID)) {
                this.characterMatches = true;
            } else {
                this.characterMatches = false;
            }
            // The job label is picked by exact id. Any id not listed here is shown as "任意". Each
            // case returns at once.
            switch (itemJobID) {
                case 0:
                    this.jobName = "初心者";
                    return;
                case 1:
                    this.jobName = "战士";
                    return;
                case 2:
                    this.jobName = "法师";
                    return;
                case 5:
                    this.jobName = "怒战士";
                    return;
                case 9:
                    this.jobName = "狂战士";
                    return;
                case 17:
                    this.jobName = "冰魔剑士";
                    return;
                case 33:
                    this.jobName = "火魔勇士";
                    return;
                case 65:
                    this.jobName = "混沌骑士";
                    return;
                case 129:
                    this.jobName = "狂魔斗士";
                    return;
                case 257:
                    this.jobName = "狂战士";
                    return;
                case 513:
                    this.jobName = "魔战士";
                    return;
                case 1026:
                    this.jobName = "寒冰魔导";
                    return;
                case 2050:
                    this.jobName = "火焰魔导";
                    return;
                default:
                    this.jobName = "任意";
                    return;

            }
        } else {
            // An empty slot only clears the description. The other cached fields keep their old
            // values, but render does not show them because its own item id check fails.
            this.descriptionText = "";
        }
        return;

    }

    /**
     * Shows the sell price next to the selected cell, or closes the tip when the slot is empty.
     */
    private void showPriceTip() {
        ValueSnapshot slotItem = ItemStore.getSlot(selectedCategory, selectedSlot);
        int itemId;
        if ((itemId = slotItem.intValues[1]) > 0) {
            String str = "\\0出售价格：\\2" + ItemEntry.getItemData(itemId)[8]
                    + "\\0";
            final int cols = this.gridCols;
            final int rows = this.gridRows;

            int offSet = 9; //偏移量

            final int col = selectedSlot % cols;
            final int row = selectedSlot / cols;
            final int halfCols = cols >> 1;

            final int halfRows = rows >> 1;
            // The row is clamped the same way as the cursor in render, so the tip follows the
            // pinned cursor once the grid scrolls.
            final int rowOffset = ((row >= this.gridRows ? this.gridRows - 1 : row) * 22);

            final int cellX = gridX + (selectedSlot % this.gridCols * 22);
            final int cellY = gridY + rowOffset;
            int anchor;
            int tipX;
            final int tipY;
            // The tip goes to the right of the cell (LEFT|TOP at cellX + 23) when the column is in
            // the left half, and to the left (RIGHT|TOP at cellX - 3) otherwise. It sits 9 px
            // below the cell top in the upper half of the rows and 9 px above it in the lower
            // half. Example: with 10 columns, column 6 puts the tip on the left.
            if (col < halfCols) {
                tipX = cellX + 18 + 3 + 2;
                if (row < halfRows) {
                    tipY = cellY + offSet;
                } else {
                    tipY = cellY - offSet;
                }
                anchor = 20;
            } else {
                tipX = cellX - 3;
                if (row < halfRows) {
                    tipY = cellY + offSet;
                } else {
                    tipY = cellY - offSet;
                }
                anchor = 24;
            }

            GameScreen.textFont.measureText(str, null);
            // The tip width is the measured widest line, read from TextRenderer.maxLineWidth right
            // after measureText, plus 2 px.
            int tipWidth = TextRenderer.maxLineWidth + 2;//最大数据宽度
            GameScreen.showText(str, 2000);
            GameScreen.showPopupCustom(tipX, tipY, tipWidth, -1, anchor);
        } else {
            GameScreen.closePopup();
        }
    }
}
