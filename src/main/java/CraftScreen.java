/*
 * Shows the recipes of one compose table, chosen by GameMenuScreen.pendingTab, as a scrolling icon
 * grid with a detail panel for the selected result. Confirming a cell switches to a list of its
 * materials with owned and needed counts and the gold cost. onOpen loads the rows, setTab then
 * lays out the grid, panel and list from the screen size, and the detail fields are filled last.
 * Key messages move selectedItem or scrollOffset and reload the details, and command message 118
 * tries the compose. The selecting flag decides which view render draws and what setExtra does on
 * back.
 */
import javax.microedition.lcdui.Graphics;

public final class CraftScreen extends GameMenuScreen {
   private int infoX;
   private int infoY;
   private int infoWidth;
   private int infoHeight;
   private int gridX;
   private int gridY;
   private int gridWidth;
   private int gridHeight;
   /**
    * Visible grid rows, computed once in setTab; the grid scrolls when itemRows is larger.
    */
   private int gridRows;
   private int gridCols;
   /**
    * Rows the items fill; together with gridRows it bounds the cursor in accept.
    */
   private int itemRows;
   private int listX;
   private int listY;
   private int listHeight;
   /**
    * Material lines shown at once: capped at 4 in setTab, then reset to at most listCount when the
    * list opens.
    */
   private int listRows;
   /**
    * Index of the highlighted material line; reset to 0 each time the list opens.
    */
   private int scrollOffset;
   /**
    * True while the material list is shown instead of the grid; cleared on hide and on back.
    */
   private boolean selecting;
   /**
    * Materials in the opened recipe: 4 minus the slots whose id or amount is negative.
    */
   private int listCount;
   /**
    * One entry per material slot, each {materialId, needed, owned}, rebuilt when the list opens.
    */
   private int[][] requirements = new int[4][];
   /**
    * Recipe rows from ItemCompose: [0] is the result item id, [1] the gold cost, and the four
    * material (id, amount) pairs start at [3].
    */
   private int[][] items;
   private int itemCount;
   /**
    * Flat grid index (row * gridCols + col); it may point past the last item at an empty cell.
    */
   private int selectedItem;
   private String description = "";
   private String itemName = "";
   private String category = "";
   private String jobName = "";
   private String element = "";
   private String grade = "";
   private int levelRequirement;
   private int categoryId;
   private int[] bonuses = null;
   private short[] descriptionLines = null;
   /**
    * Set before the screen opens and cleared in onHide; while set, confirming in the list calls
    * setExtra(1) instead of opening the compose popup.
    */
   public static boolean queryMode;
   private boolean levelMet = false;
   private boolean jobMet = false;

   /**
    * The tab argument is only passed up; layout depends on width, height and itemCount.
    */
   public final void setTab(int tab) {
      super.setTab(tab);
      // 31 px are kept for the title bar and 30 px for the bottom edge.
      int areaH = this.height - 31 - 30;
      int gridAreaW = this.width - 24;
      int gridAreaH = areaH - 2;
      // The grid gets 40% of the height and the info panel gets the rest.
      this.gridRows = gridAreaH * 40 / 100;
      // A row is a 22 px slot; a leftover of 18 px or more fits one more slot. For example, 62 px
      // gives 2 + (18 / 18) = 3 rows, and 80 px gives 3 + (14 / 18) = 3.
      this.gridRows = this.gridRows / 22 + this.gridRows % 22 / 18;
      this.gridCols = gridAreaW / 22 + gridAreaW % 22 / 18;
      // This is the number of grid rows the items need: ceil(itemCount / gridCols). For
      // example, 10 items in 4 columns gives 3 rows. It must be computed after items is loaded,
      // which is why onOpen fills items before calling setTab.
      this.itemRows = this.itemCount / this.gridCols + (this.itemCount % this.gridCols != 0 ? 1 : 0);
      this.gridWidth = this.gridCols * 22 - 4 + 4;
      this.gridHeight = this.gridRows * 22 - 4 + 4;
      this.gridX = this.x + ((this.width - this.gridWidth) >> 1);
      int infoAreaH = gridAreaH - this.gridHeight;
      // Because infoAreaH takes all the height left under the grid, the centring term is zero and
      // the grid sits right under the title bar.
      this.gridY = this.y + 31 + (areaH - this.gridHeight - 2 - infoAreaH >> 1);
      this.infoWidth = this.gridWidth;
      this.infoHeight = infoAreaH;
      this.infoX = this.gridX;
      this.infoY = this.gridY + this.gridHeight + 2;
      // The list area also leaves 16 px for the result name at the top, 20 px for the gold line
      // and a 4 px gap.
      int listAreaH = this.height - 31 - 30 - 16 - 20 - 4;
      this.listRows = listAreaH / 22 + listAreaH % 22 / 18;
      // A recipe has at most four materials.
      if (this.listRows > 4) {
         this.listRows = 4;
      }

      this.listHeight = this.listRows * 22 - 4 + 4;
      this.listX = this.gridX;
      this.listY = this.y + 31 + 16 + 4 + (listAreaH - this.listHeight >> 1);
   }

   public final void onOpen() {
      super.onOpen();
      // This call goes through the override below, so it runs the back-key check against the
      // current extra.
      super.setExtra(2);
      this.selectedItem = 0;
      // pendingTab picks the recipe table; tab 1 is the treasure shop, whose compose is later run
      // with the exchange flag set.
      ItemCompose compose = ItemCompose.loadTrans(GameMenuScreen.pendingTab);
      if (!queryMode) {
         switch (GameMenuScreen.pendingTab) {
            case 1:
               this.setTitle("宝物商店");
               break;
            default:
               this.setTitle("合成");
         }
      } else {
         this.setTitle("合成查询");
      }

      this.items = compose.getRows();
      this.itemCount = this.items.length;
      // items must be loaded before setTab, which derives itemRows from itemCount, and the layout
      // must exist before loadItemDetails wraps text to infoWidth.
      this.setTab(8);
      this.loadItemDetails();
      this.refreshItem();
   }

   public final void onHide() {
      super.onHide();
      // Resetting these static and shared flags keeps the next opening of the screen from
      // inheriting the list view or query mode.
      super.closeOnBack = false;
      this.selecting = false;
      queryMode = false;
   }

   public final void render() {
      super.render();
      if (this.selecting) {
         EngineCanvas.graphics.setColor(0);
         // The black box covers the whole content area below the title bar, with a 2 px border.
         int boxX = this.x + 10;
         int boxY = this.y + 31;
         int boxW = this.width - 20;
         int boxH = this.height - 31 - 30;
         byte border = 2;
         EngineCanvas.graphics.fillRect(boxX - border, boxY - border, boxW + border * 2, boxH + border * 2);
         EngineCanvas.graphics.setColor(7500402);
         EngineCanvas.graphics.drawRect(boxX - border, boxY - border, boxW + border * 2, boxH + border * 2);
         GameScreen.textFont.setColorIndex(0);
         GameMenuScreen.drawTitleBar(this.x + (this.width >> 1), this.y);
         GameScreen.textFont.drawString(EngineCanvas.graphics, this.title, this.x + (this.width >> 1), this.y + 13, 3, true);
         EngineCanvas.graphics.setColor(16777215);
         GameScreen.textFont.setColorIndex(0);
         if (this.itemCount > 0 && this.selectedItem < this.itemCount && this.selectedItem >= 0) {
            int[] row;
            int itemId;
            if ((itemId = (row = this.items[this.selectedItem])[0]) > 0) {
               // Name of the result item, drawn centred above the material list.
               GameScreen.textFont.drawString(EngineCanvas.graphics, TextLoader.getText(ItemEntry.getItemData(itemId)[10]), this.infoX + (this.infoWidth >> 1), this.y + 31 + 2, 17, true);
            }

            int firstLine;
            // The window scrolls so the highlighted line stays in the bottom slot. With listRows 3
            // and scrollOffset 3, firstLine is 1 and materials 1 to 3 are shown.
            if ((firstLine = this.scrollOffset - this.listRows + 1) < 0) {
               firstLine = 0;
            }

            for(int line = 0; line < this.listRows; ++line) {
               // each material takes two ints (id, amount) starting at index 3
               int slot = line + firstLine << 1;
               int materialId = row[slot + 3];
               int needed = row[slot + 4];
               // Counts are read live each frame, so they update after a compose without reopening
               // the list.
               int owned = ItemStore.countItem(materialId);
               String materialName = TextLoader.getText(ItemEntry.getItemData(materialId)[10]);
               // The owned count uses marker \1 when short and \2 when enough; \0 ends the
               // coloured span.
               String amountText = "\\1" + owned + "\\0/\\2" + needed + "\\0";
               if (owned >= needed) {
                  amountText = "\\2" + owned + "\\0/\\2" + needed + "\\0";
               }

               GameMenuScreen.drawSlot(this.listX, this.listY + line * 22);
               GameMenuScreen.drawItemIcon(materialId, this.listX + 2, this.listY + line * 22 + 2);
               GameScreen.textFont.drawString(EngineCanvas.graphics, materialName, this.listX + 1 + 18 + 2, this.listY + 3 + line * 22, 20, true);
               GameScreen.textFont.drawString(EngineCanvas.graphics, amountText, this.x + this.width - 20, this.listY + 3 + line * 22, 24, true);
            }

            int gold;
            if ((gold = row[1]) > 0) {
               String goldColor = "\\2";
               // The cost is drawn with \1 instead of \2 when the player has less gold than
               // needed.
               if (GameScreen.player.getMoney() < gold) {
                  goldColor = "\\1";
               }

               GameScreen.textFont.drawString(EngineCanvas.graphics, "需要金币：" + goldColor + row[1] + "\\0", this.x + (this.width >> 1), this.y + this.height - 30 - 20, 17, true);
            }

            int visibleLines = this.listRows;
            int totalLines = this.listCount;
            // A scroll bar appears only when some materials are hidden, for example 4 materials in
            // 3 lines.
            if (totalLines > visibleLines) {
               GameMenuScreen.drawScrollBar(this.x + this.width - 5 - 3, this.listY, 3, visibleLines * 22 - 4, this.scrollOffset, visibleLines, totalLines);
            }
         }
      } else {
         // Row and column of the cursor in the whole item list, not in the visible window.
         int selectedRow = this.selectedItem / this.gridCols;
         int selectedCol = this.selectedItem % this.gridCols;
         EngineCanvas.graphics.setColor(0);
         GameScreen.textFont.setColorIndex(0);
         GameMenuScreen.drawTitleBar(this.x + (this.width >> 1), this.y);
         GameScreen.textFont.drawString(EngineCanvas.graphics, this.title, this.x + (this.width >> 1), this.y + 13, 3, true);
         EngineCanvas.graphics.setColor(0);
         int panelX = this.infoX - 2;
         int panelY = this.infoY - 2;
         int panelW = this.infoWidth;
         int panelH = this.infoHeight + 4;
         EngineCanvas.graphics.fillRect(panelX, panelY, panelW, panelH);
         EngineCanvas.graphics.setColor(7500402);
         EngineCanvas.graphics.drawRect(panelX, panelY, panelW, panelH);
         int[] row;
         int itemId;
         // Details are drawn only for a selection that points at a real row with a positive item
         // id; empty cells leave the panel blank.
         if (this.itemCount > 0 && this.selectedItem < this.itemCount && this.selectedItem >= 0 && (itemId = (row = this.items[this.selectedItem])[0]) > 0) {
            // The right column starts 77 px from the panel's right edge.
            int rightX = this.infoX + this.infoWidth - 77;
            GameScreen.textFont.drawString(EngineCanvas.graphics, this.itemName, this.infoX + (this.infoWidth >> 1), this.infoY, 17, true);
            // An empty grade means data[12] was outside 1 to 5 and shows the ordinary label.
            if (this.grade.equals("")) {
               GameScreen.textFont.drawString(EngineCanvas.graphics, "普通", this.infoX + this.infoWidth - 4, this.infoY, 24, true);
            } else {
               GameScreen.textFont.drawString(EngineCanvas.graphics, this.grade + "级", this.infoX + this.infoWidth - 4, this.infoY, 24, true);
            }

            GameScreen.textFont.setColorIndex(6);
            GameScreen.textFont.drawString(EngineCanvas.graphics, "等级：", this.infoX, this.infoY + 14, 20, true);
            GameScreen.textFont.drawString(EngineCanvas.graphics, "职业：", rightX, this.infoY + 14, 20, true);
            GameScreen.textFont.drawString(EngineCanvas.graphics, "类型：", this.infoX, this.infoY + 28, 20, true);
            GameScreen.textFont.drawString(EngineCanvas.graphics, "属性：", rightX, this.infoY + 28, 20, true);
            // Colour index 8 marks an unmet requirement; levelMet and jobMet are computed in
            // loadItemDetails.
            if (!this.levelMet) {
               GameScreen.textFont.setColorIndex(8);
            } else {
               GameScreen.textFont.setColorIndex(0);
            }

            GameScreen.textFont.drawString(EngineCanvas.graphics, "" + this.levelRequirement, this.infoX + 35, this.infoY + 14, 20, true);
            if (!this.jobMet) {
               GameScreen.textFont.setColorIndex(8);
            } else {
               GameScreen.textFont.setColorIndex(0);
            }

            GameScreen.textFont.drawString(EngineCanvas.graphics, this.jobName, rightX + 35, this.infoY + 14, 20, true);
            GameScreen.textFont.setColorIndex(0);
            GameScreen.textFont.drawString(EngineCanvas.graphics, this.category, this.infoX + 35, this.infoY + 28, 20, true);
            GameScreen.textFont.drawString(EngineCanvas.graphics, this.element, rightX + 35, this.infoY + 28, 20, true);
            EngineCanvas.graphics.setColor(16777215);
            int lineX = this.infoX - 2;
            int lineY = this.infoY + 42;
            int lineW = this.infoWidth;
            // A 1 px separator below the three header lines; the description or the attributes
            // start under it.
            EngineCanvas.graphics.fillRect(lineX, lineY, lineW, 1);
            int attributeCount = this.bonuses.length;
            int shown = 0;
            String label = "";
            // categories 1..4 show the description text instead of attributes
            if (this.categoryId <= 4 && this.categoryId > 0) {
               int textY = this.infoY + 42 + 1;
               if (this.description != null && this.descriptionLines != null && this.description != "") {
                  GameScreen.textFont.setColorIndex(0);
                  // The text is wrapped again every frame with the current width before it is
                  // drawn.
                  this.descriptionLines = GameScreen.textFont.wrapText(this.description, this.infoWidth - 2);
                  GameScreen.textFont.drawWrapped(EngineCanvas.graphics, this.description, this.descriptionLines, this.infoX, textY, 0, -1, 20, -1);
               }
            } else {
               // Only the first 12 of the 23 parsed attribute slots have labels; a positive value
               // in a later slot is skipped. Shown values fill two columns, left then right, one
               // 14 px line per pair.
               for(int attr = 0; attr < attributeCount; ++attr) {
                  int value;
                  if ((value = this.bonuses[attr]) > 0) {
                     int textX = this.infoX;
                     if (shown % 2 != 0) {
                        textX = rightX;
                     }

                     // Lines start at header row 3. shown 0 and 1 share y = infoY + 43; shown 2
                     // moves to infoY + 57 in the left column.
                     int textY = this.infoY + 14 * (3 + shown / 2) + 1;
                     switch (attr) {
                        case 0:
                           label = "力量";
                           break;
                        case 1:
                           label = "敏捷";
                           break;
                        case 2:
                           label = "体力";
                           break;
                        case 3:
                           label = "幸运";
                           break;
                        case 4:
                           label = "攻击";
                           break;
                        case 5:
                           label = "防御";
                           break;
                        case 6:
                           label = "闪避";
                           break;
                        case 7:
                           label = "命中";
                           break;
                        case 8:
                           label = "暴击";
                           break;
                        case 9:
                           label = "韧性";
                           break;
                        case 10:
                           label = "血量";
                           break;
                        case 11:
                           label = "蓝量";
                           break;
                        default:
                           label = "";
                     }

                     GameScreen.textFont.setColorIndex(0);
                     if (!label.equals("")) {
                        ++shown;
                        GameScreen.textFont.drawString(EngineCanvas.graphics, label + "：", textX, textY, 20, true);
                        // Values are drawn 33 px right of the label; an arrow frame goes 32 px
                        // further right.
                        textX += 33;
                        // attributeDeltas holds one entry per attribute; the bounds check lets it
                        // be shorter than bonuses.
                        if (attr < this.attributeDeltas.length) {
                           // -1: lower than equipped, 1: higher than equipped
                           switch (this.attributeDeltas[attr]) {
                              case -1:
                                 GameScreen.textFont.setColorIndex(1);
                                 GameMenuScreen.spriteSheet.drawFrame(EngineCanvas.graphics, 91, textX + 32, textY + 2, 0, 0, 0);
                                 break;
                              case 0:
                                 GameScreen.textFont.setColorIndex(0);
                                 break;
                              case 1:
                                 GameScreen.textFont.setColorIndex(2);
                                 GameMenuScreen.spriteSheet.drawFrame(EngineCanvas.graphics, 90, textX + 32, textY + 2, 0, 0, 0);
                           }
                        }

                        GameScreen.textFont.drawString(EngineCanvas.graphics, "" + value, textX, textY, 20, true);
                     }
                  }
               }
            }
         }

         for(int gridRow = 0; gridRow < this.gridRows; ++gridRow) {
            for(int gridCol = 0; gridCol < this.gridCols; ++gridCol) {
               int cellX = this.gridX + gridCol * 22;
               int cellY = this.gridY + gridRow * 22;
               GameMenuScreen.drawSlot(cellX, cellY);
               GameScreen.textFont.setColorIndex(0);
               int firstRow;
               // Same scrolling as the material list: once the cursor row passes the window, it
               // stays in the last visible row. With gridRows 3 and selectedRow 5, rows 3 to 5 are
               // shown.
               if ((firstRow = selectedRow - this.gridRows + 1) < 0) {
                  firstRow = 0;
               }

               int index;
               // Every slot is drawn, but an icon only where the index maps to an item.
               if ((index = (gridRow + firstRow) * this.gridCols + gridCol) < this.itemCount) {
                  GameMenuScreen.drawItemIcon(this.items[index][0], cellX + 2, cellY + 2);
               }
            }
         }

         if (this.selectedItem >= 0) {
            EngineCanvas.graphics.setColor(16711680);
            int cursorX = this.gridX + selectedCol * 22;
            int cursorY = this.gridY + selectedRow * 22;
            // Keeps the cursor on the last visible row, to match the window offset used above.
            if (selectedRow >= this.gridRows) {
               cursorY = this.gridY + (this.gridRows - 1) * 22;
            }

            GameMenuScreen.drawCursor(cursorX, cursorY);
         }

         int visibleRows = this.gridRows;
         int totalRows = this.itemRows;
         if (totalRows > visibleRows) {
            // The position passed is the cursor row, scaled over all item rows.
            GameMenuScreen.drawScrollBar(this.x + this.width - 5 - 3, this.gridY, 3, visibleRows * 22 - 4, selectedRow, visibleRows, totalRows);
         }
      }

   }

   public final void setExtra(int mode) {
      // The back key while the material list is open returns to the grid (mode 2, tab 8) instead
      // of closing the screen. Only from the grid does it set closeOnBack.
      if (extra == 2) {
         if (this.selecting) {
            mode = 2;
            this.selecting = false;
            GameMenuScreen.tabIndex = 8;
         } else {
            super.closeOnBack = true;
         }
      }

      super.setExtra(mode);
   }

   public final boolean accept(Message msg) {
      int[] params = msg.params;
      switch(msg.type) {
      case 2:
         int keys = params[1];
         // The cursor may move over all gridRows even when the items fill fewer rows, so it can
         // rest on empty cells. For example, 10 items, 4 columns and 4 visible rows allow index
         // 15.
         int maxRows = this.itemRows > this.gridRows ? this.itemRows : this.gridRows;

         // Each mask is a set of key bits from params[1]; the first moves up a row or scrolls the
         // list back.
         if ((keys & 258) != 0) {
            if (!this.selecting) {
               if (this.selectedItem >= 0) {
                  this.selectedItem -= this.gridCols;
                  // A move above the top row is undone, so the cursor keeps its column.
                  if (this.selectedItem < 0) {
                     this.selectedItem += this.gridCols;
                  }
               }

               // Both reload steps check the index against items.length, so they do nothing on an
               // empty cell.
               this.refreshItem();
               this.loadItemDetails();
            } else if (this.scrollOffset > 0) {
               --this.scrollOffset;
            }
         } else if ((keys & 16388) != 0) {
            if (!this.selecting) {
               if (this.selectedItem >= 0) {
                  this.selectedItem += this.gridCols;
                  // A move below the last allowed row is undone, the same as at the top.
                  if (this.selectedItem > this.gridCols * maxRows - 1) {
                     this.selectedItem -= this.gridCols;
                  }
               }

               this.refreshItem();
               this.loadItemDetails();
            } else if (this.scrollOffset < this.listCount - 1) {
               ++this.scrollOffset;
            }
         } else if ((keys & 1032) != 0) {
            // Left and right step the flat index, so they wrap to the end of the previous row or
            // the start of the next.
            if (!this.selecting) {
               if (this.selectedItem >= 0) {
                  --this.selectedItem;
                  if (this.selectedItem < 0) {
                     this.selectedItem = 0;
                  }
               }

               this.refreshItem();
               this.loadItemDetails();
            }
         } else if ((keys & 4112) != 0) {
            if (!this.selecting) {
               if (this.selectedItem >= 0) {
                  ++this.selectedItem;
                  if (this.selectedItem > this.gridCols * maxRows - 1) {
                     this.selectedItem = this.gridCols * maxRows - 1;
                  }
               }

               this.refreshItem();
               this.loadItemDetails();
            }
         } else if ((keys & 264224) != 0 && this.selectedItem < this.itemCount) {
            if (this.selecting) {
               if (queryMode) {
                  this.setExtra(1);
                  break;
               }

               // The popup gets id 95; in the shop tab its hint asks to confirm the exchange.
               GameScreen.showPopup(95, GameScreen.appScreen.key);
               if (GameMenuScreen.pendingTab == 1) {
                  GameScreen.popupMenu.setHintText("确定兑换吗？");
               }
            } else {
               this.scrollOffset = 0;
               int[] row = this.items[this.selectedItem];
               int materialCount = 4;

               for(int slot = 0; slot < 4; ++slot) {
                  int offset = slot << 1;
                  int materialId = row[offset + 3];
                  int needed = row[offset + 4];
                  int owned = ItemStore.countItem(materialId);
                  // A negative id or amount marks an unused slot; it still gets an entry in
                  // requirements.
                  if (materialId < 0 || needed < 0) {
                     --materialCount;
                  }

                  this.requirements[slot] = new int[]{materialId, needed, owned};
               }

               this.listCount = materialCount;
               int listAreaH = this.height - 31 - 30 - 16 - 20 - 4;
               this.listRows = listAreaH / 22 + listAreaH % 22 / 18;
               // Unlike setTab, the row count is capped at the number of real materials, so a
               // two-material recipe shows two lines.
               if (this.listRows > this.listCount) {
                  this.listRows = this.listCount;
               }

               this.listHeight = this.listRows * 22 - 4 + 4;
               // The list is indented 10 px from the grid edge.
               this.listX = this.gridX + 10;
               this.listY = this.y + 31 + 16 + 4 + (listAreaH - this.listHeight >> 1);
            }

            // After either branch selecting is true, so tabIndex always ends at 9 here; setExtra
            // puts it back to 8 on back.
            if (!this.selecting) {
               this.selecting = true;
            }

            if (this.selecting) {
               GameMenuScreen.tabIndex = 9;
            } else {
               GameMenuScreen.tabIndex = 8;
            }
         }

         String debugText = "m_itemIndex = " + this.selectedItem;
         break;
      case 3:
         int command;
         // Command 118 composes the item under the cursor; other commands are ignored and the
         // message still counts as handled.
         if ((command = params[0]) == 118) {
            int[] row;
            int itemId = (row = this.items[this.selectedItem])[0];
            String composeText = "合成物品 item:" + itemId;
            // Blocked items show a notice for 1000 and popup 33 in the middle of the screen
            // instead of composing.
            if (!ItemCompose.isBlocked(itemId)) {
               ItemCompose.tryCompose(row, GameMenuScreen.pendingTab == 1);
            } else {
               GameScreen.showText("此物品还未开放！", 1000);
               GameScreen.showPopupCenter(EngineCanvas.screenWidth >> 1, EngineCanvas.screenHeight >> 1, 33);
            }

            // Only the detail fields are reloaded, since render reads the material counts live.
            this.loadItemDetails();
         }
      }

      return true;
   }

   private void refreshItem() {
      // An index past the last row, such as an empty grid cell, leaves the previous preview in
      // place.
      if (this.selectedItem > this.items.length - 1) {
         ;
      } else {
         int itemId = this.items[this.selectedItem][0];
         // Builds item info for one copy of the result and hands it to previewEquip; the result
         // presumably supplies the attributeDeltas used in render.
         super.previewEquip(ItemEntry.buildItemInfo(itemId, 1, null));
      }
   }

   private void loadItemDetails() {
      if (this.selectedItem > this.items.length - 1) {
         ;
      } else {
         int itemId;
         // Ids of 0 or less only clear the description; the other fields keep the values of the
         // last item.
         if ((itemId = this.items[this.selectedItem][0]) > 0) {
            int[] data = ItemEntry.getItemData(itemId);
            this.itemName = TextLoader.getText(data[10]);
            this.description = TextLoader.getText(data[11]);
            // Wrapping depends on infoWidth, so setTab must have run first.
            this.descriptionLines = GameScreen.textFont.wrapText(this.description, this.infoWidth - 2);
            this.levelRequirement = data[4];
            // Decided before the clamp below, so a stored level of 0 shows as 1 but is tested as
            // 0.
            if (GameScreen.player.getLevel() >= this.levelRequirement) {
               this.levelMet = true;
            } else {
               this.levelMet = false;
            }

            switch(data[12]) {
            case 1:
               this.grade = "D";
               break;
            case 2:
               this.grade = "C";
               break;
            case 3:
               this.grade = "B";
               break;
            case 4:
               this.grade = "A";
               break;
            case 5:
               this.grade = "S";
               break;
            default:
               this.grade = "";
            }

            if (this.levelRequirement <= 0) {
               this.levelRequirement = 1;
            }

            int elementId = 0;
            // A fresh zeroed array each time, so an item without an attribute record shows no
            // bonuses.
            this.bonuses = new int[23];
            String[] attrs;
            // data[14] selects the attribute record; attrs[0] holds the bonus text and attrs[2]
            // the element id.
            if ((attrs = ItemEntry.getItemAttr(data[14])) != null) {
               GameScreen.player.stats.parseBonuses(this.bonuses, attrs[0], null);
               // attrs[2] must be a decimal integer, or Integer.parseInt throws. Element ids
               // outside 0 to 7 keep the previous item's element text.
               elementId = Integer.parseInt(attrs[2]);
            }

            switch(elementId) {
            case 0:
               this.element = "无";
               break;
            case 1:
               this.element = "金";
               break;
            case 2:
               this.element = "木";
               break;
            case 3:
               this.element = "水";
               break;
            case 4:
               this.element = "火";
               break;
            case 5:
               this.element = "土";
               break;
            case 6:
               this.element = "风";
               break;
            case 7:
               this.element = "电";
            }

            this.categoryId = data[0];
            // Ids that have no case here, such as 5 to 9, keep the previous item's category text.
            switch(this.categoryId) {
            case 0:
               this.category = "武器";
               break;
            case 1:
               this.category = "材料";
               break;
            case 2:
               this.category = "药水";
               break;
            case 3:
               this.category = "任务";
               break;
            case 4:
               this.category = "其他";
               break;
            case 10:
               this.category = "铠甲";
               break;
            case 11:
               this.category = "鞋子";
               break;
            case 12:
               this.category = "戒指";
               break;
            case 13:
               this.category = "护手";
            }

            // job requirement is a bit mask checked against the player's job bits
            int jobMask = data[5];
            // totalStats[19] holds the player's job bits.
            if (ItemEntry.fitsJob(jobMask, GameScreen.player.stats.totalStats[19])) {
               this.jobMet = true;
            } else {
               this.jobMet = false;
            }

            // Only these exact masks have names; any other value, including masks that combine
            // other bits, shows the any-job label.
            switch(jobMask) {
            case 0:
               this.jobName = "初心者";
               break;
            case 1:
               this.jobName = "战士";
               break;
            case 2:
               this.jobName = "法师";
               break;
            case 5:
               this.jobName = "怒战士";
               break;
            case 9:
               this.jobName = "狂战士";
               break;
            case 17:
               this.jobName = "冰魔剑士";
               break;
            case 33:
               this.jobName = "火魔勇士";
               break;
            case 65:
               this.jobName = "混沌骑士";
               break;
            case 129:
               this.jobName = "狂魔斗士";
               break;
            case 257:
               this.jobName = "狂战士";
               break;
            case 513:
               this.jobName = "魔战士";
               break;
            case 1026:
               this.jobName = "寒冰魔导";
               break;
            case 2050:
               this.jobName = "火焰魔导";
               break;
            default:
               this.jobName = "任意";
            }
         } else {
            this.description = "";
         }
      }
   }
}
