//Inventory
public final class BagScreen extends GameMenuScreen {

      /**
       * Index into the five category tabs and ItemStore.bags; 0 is the equipment tab, where
       * previews and equip popups apply.
       */
      private int selectedTab;
      /**
       * -1 means focus is on the tab row. Otherwise it is a linear grid index row * visibleCols +
       * col into the current bag, and it may point past the bag's end.
       */
      private int selectedItem;
      /**
       * The player's equipIds, read on each open. A negative entry is an empty slot; any other
       * entry is an index into bag 0.
       */
      private int[] slots;
      private int slotCount;
      private int panelWidth;
      private int panelHeight;
      private int originX;
      private int originY;
      /**
       * Rows and columns of the six-cell attribute panel that setTab derives from the panel width.
       */
      private int attrRows;
      private int columns;
      private int equipRowWidth;
      private int equipRowHeight;
      private int equipX;
      private int equipY;
      private int tabHeight;
      private int tabStartX;
      private int tabY;
      private int gridWidth;
      private int gridHeight;
      private int gridStartX;
      private int gridStartY;
      private int visibleRows;
      private int visibleCols;
      private int borderX;
      private int borderY;
      private int borderWidth;
      private int borderHeight;
      //属性名
      private String[] attrNames = new String[] {
          "攻击", "防御", "闪避", "命中", "暴击", "韧性"
      };
      /**
       * Tab labels, in the same order as the selectedTab values and the popup choice in accept.
       */
      private String[] category = new String[] {
          "装备", "材料", "药品", "其他", "宝物"
      };

      /**
       * Recomputes the whole layout top to bottom: attribute panel, equipment row 6 px below it,
       * tabs 6 px below that, then the item grid 4 px below the tabs. Each y is derived from the
       * one above, so they must be computed in this order.
       */
      public final void setTab(int flags) {
          super.setTab(flags);
          this.panelWidth = this.width - 20;
          // Each attribute cell is 70 px wide. For example, width 200 gives panelWidth 180, 2
          // columns and 40 px left over.
          this.columns = this.panelWidth / 70;
          int inset = this.panelWidth % 70;
          // Rounds 6 / columns up: 4 columns gives 1 + 1 = 2 rows. Six or more columns fit
          // everything in one row.
          if(this.columns < 6) {
              this.attrRows = 6 / this.columns + (6 % this.columns != 0?1:0);
          } else {
              this.attrRows = 1;
          }

          // Rows sit 19 px apart and the last row's 4 px gap is dropped; 2 rows give 34 px.
          this.panelHeight = this.attrRows * 19 - 4;
          // Half the leftover width shifts the columns so they sit centred; 40 spare px move them
          // 20 px right.
          this.originX = this.x + 8 + 2 + (inset >> 1);
          this.originY = this.y + 31;
          // Boxes sit 26 px apart and the trailing 8 px gap is removed; 6 slots give 148 px.
          this.equipRowWidth = GameScreen.player.stats.equipIds.length * 26 - 8;
          this.equipRowHeight = 18;
          // The x of the first equipment box, centring the row horizontally.
          this.equipX = this.x + (this.width - this.equipRowWidth >> 1);
          this.equipY = this.originY + this.panelHeight + 6;
          this.tabStartX = this.x + 8 + 2;
          this.tabY = this.equipY + this.equipRowHeight + 6;
          this.tabHeight = 16;
          this.gridStartX = this.x + 8 + 2;
          this.gridStartY = this.tabY + this.tabHeight + 4;
          this.gridWidth = this.width - 20;
          // The grid takes whatever height is left below gridStartY, keeping 30 px free at the
          // bottom.
          this.gridHeight = this.height - (this.gridStartY - this.y) - 30;
          // Cells sit 22 px apart, and a leftover of at least 18 px still holds one more cell.
          // Height 100 gives 4 rows (remainder 12); height 106 gives 5 (remainder 18).
          this.visibleRows = this.gridHeight / 22 + this.gridHeight % 22 / 18;
          this.visibleCols = this.gridWidth / 22 + this.gridWidth % 22 / 18;
          // A frame 2 px larger on every side than the attribute panel.
          this.borderX = this.x + 8 + 2 - 2;
          this.borderY = this.originY - 2;
          this.borderWidth = this.panelWidth + 4;
          this.borderHeight = this.panelHeight + 4;
      }

      //装备标签下，读取指定物品的预览数据
      private void previewItem(int index) {
          if(this.selectedTab != 0) {
              return;
          } else {
              super.previewEquip(ItemStore.getSlot(0, index));
              return;
          }
      }
      //背包打开
      public final void onOpen() {
          // Focus goes back to the tab row of the equipment tab; setTab then rebuilds the layout
          // from the current bounds.
          super.onOpen();
          //计算基本属性数值
          this.loadAttributes();
          //初始化
          this.selectedTab = 0;
          this.selectedItem = -1;
          slots = GameScreen.player.stats.equipIds;
          slotCount = slots.length;
          setTab(1);
      }

      public final void setExtra(int flags) {
          // With extra at 2 and an item selected, the flags passed in are replaced by 2, and the
          // equipment preview is cleared. In every case the selection returns to the tab row and
          // any popup is closed.
          if(this.extra == 2 && this.selectedItem >= 0) {
              flags = 2;
              if(this.selectedTab == 0) {
                  this.clearPreview();
              }
          }

          this.selectedItem = -1;
          super.setExtra(flags);
          GameScreen.closePopup();
      }
      //渲染背包界面
      public final void render() {
          // Nothing is drawn unless flag 16 is set.
          if(!this.hasFlag(16)) {
              return;
          }

          super.render();
          //左侧能力值
          EngineCanvas.graphics.setColor(0);
          EngineCanvas.graphics.fillRect(this.borderX, this.borderY, this.borderWidth, this.borderHeight);
          EngineCanvas.graphics.setColor(7500402);
          EngineCanvas.graphics.drawRect(this.borderX, this.borderY, this.borderWidth, this.borderHeight);

          // Six attributes laid out row by row: attribute i sits at column i % columns and row i /
          // columns. With 4 columns, attribute 5 is at (originX + 70, originY + 19).
          for(int attr = 0; attr < 6; ++attr) {
              GameScreen.textFont.setColorIndex(3);
              GameScreen.textFont.drawString(EngineCanvas.graphics, this.attrNames[attr],
                      this.originX + attr % this.columns * 70, this.originY + attr / this.columns * 19, 20, true);
              //数值升降标识
              switch(attributeDeltas[attr + 4]) {
              case -1:
                  GameScreen.textFont.setColorIndex(1);
                  GameMenuScreen.spriteSheet.drawFrame(EngineCanvas.graphics, 91,
                          this.originX + 30 + 30 + attr % this.columns * 70,
                          this.originY + 3 + attr / this.columns * 19, 0, 0, 0);
                  break;
              case 0:
                  GameScreen.textFont.setColorIndex(0);
                  break;
              case 1:
                  GameScreen.textFont.setColorIndex(2);
                  GameMenuScreen.spriteSheet.drawFrame(EngineCanvas.graphics, 90,
                          this.originX + 30 + 30 + attr % this.columns * 70,
                          this.originY + 3 + attr / this.columns * 19, 0, 0, 0);
                  break;
              default:
                  break;
              }

              //属性值
              GameScreen.textFont.drawString(EngineCanvas.graphics, "" + super.attributes[attr + 4],
                      this.originX + 30 + attr % this.columns * 70, this.originY + attr / this.columns * 19, 20, true);
          }

          EngineCanvas.graphics.setColor(16777215);
          //顶部装备框，选中的加黄色边框
          for(int slot = 0; slot < this.slotCount; ++slot) {
              GameMenuScreen.drawSlot(this.equipX + slot * 26, this.equipY);
              // A negative id leaves the box empty; otherwise the icon is the item id from bag 0.
              if(this.slots[slot] >= 0) {
                  int equipId = ItemStore.getSlot(0, this.slots[slot]).intValues[1];
                  GameMenuScreen.drawItemIcon(equipId, this.equipX + slot * 26 + 2, this.equipY + 2);
              }

              // The slot currently previewed, held by the superclass, gets a yellow outline.
              if(this.previewSlot == slot) {
                  EngineCanvas.graphics.setColor(16773666);
                  EngineCanvas.graphics.drawRect(this.equipX + slot * 26, this.equipY, 19, 19);
              }
          }

          EngineCanvas.graphics.setColor(16777215);
          //中部渲染背包框5个选择标签
          for(int tab = 0; tab < 5; ++tab) {
              EngineCanvas.graphics.setColor(0);
              EngineCanvas.graphics.fillRect(this.tabStartX + tab * 30, this.tabY, 28, 16);
              EngineCanvas.graphics.setColor(14606287);
              EngineCanvas.graphics.drawRect(this.tabStartX + tab * 30, this.tabY, 28, 16);
              // Colour 6 marks the selected tab only while extra is 2.
              if(this.selectedTab == tab) {
                  if(this.extra == 2) {
                      GameScreen.textFont.setColorIndex(6);
                  } else {
                      GameScreen.textFont.setColorIndex(0);
                  }
              } else {
                  GameScreen.textFont.setColorIndex(0);
              }

              GameScreen.textFont.drawString(EngineCanvas.graphics, this.category[tab],
                      this.tabStartX + tab * 30 + 1, this.tabY + 1, 20, true);
          }

          // Java division truncates toward zero, so selectedItem -1 gives row 0 and the grid is
          // drawn unscrolled.
          int currentRow = this.selectedItem / this.visibleCols;
          int itemCount = ItemStore.bags[this.selectedTab].length;
          int rows = this.visibleRows;
          int cols = this.visibleCols;
          int startX = this.gridStartX;
          int startY = this.gridStartY;

          for(int row = 0; row < rows; ++row) {
              for(int col = 0; col < cols; ++col) {
                  int cellX = startX + col * 22;
                  int cellY = startY + row * 22;
                  GameMenuScreen.drawSlot(cellX, cellY);
                  GameScreen.textFont.setColorIndex(0);
                  //滚动后第一行对应的物品行
                  int firstRow = currentRow - rows + 1;
                  if(firstRow < 0) {
                      firstRow = 0;
                  }

                  int index = (row + firstRow) * cols + col;
                  // Cells past the bag's length show "X"; cells whose item id is 0 or less stay
                  // empty.
                  if(index < itemCount) {
                      ValueSnapshot item = ItemStore.getSlot(this.selectedTab, index);
                      int itemId = item.intValues[1];
                      if(itemId > 0) {
                          int amount = item.intValues[2];
                          GameMenuScreen.drawItemIcon(itemId, cellX + 2, cellY + 2);
                          // Stack counts are drawn on every tab except equipment.
                          if(this.selectedTab != 0) {
                              GameMenuScreen.drawNumber(cellX + 19, cellY + 11, amount, 5, 1);
                          }

                          // intValues[3] == 1 marks an item as equipped (see the accept handler). It
                          // gets an extra marker.
                          if(item.intValues[3] == 1) {
                              GameMenuScreen.drawEquippedMark(cellX, cellY);
                          }
                      }
                  } else {
                      GameScreen.textFont.drawString(EngineCanvas.graphics, "X", cellX + 4, cellY + 2, 20, true);
                  }
              }
          }

          if(this.selectedItem >= 0) {
              EngineCanvas.graphics.setColor(16711680);
              // Matches the scrolling above: with 4 rows and cursor row 6, the cursor is pinned at
              // (4 - 1) * 22 = 66.
              int offsetY = currentRow * 22;
              if(currentRow >= rows) {
                  offsetY = (rows - 1) * 22;
              }
              GameMenuScreen.drawCursor(startX + this.selectedItem % cols * 22, startY + offsetY);
          }

          // Rounds itemCount / cols up; the scroll bar appears only when more rows exist than fit.
          int totalRows = itemCount / cols + (itemCount % cols != 0?1:0);
          if(totalRows > rows) {
              GameMenuScreen.drawScrollBar(this.x + this.width - 5 - 3, startY, 3, rows * 22 - 4, currentRow, rows, totalRows);
          }
      }
      //背包按物品按钮点击事件
      public final boolean accept(Message msg) {
          int[] params = msg.params;
          switch(msg.type) {
          case 2: {
              int keyCode = params[1];
              //物品实际数量
              int itemCount = ItemStore.bags[this.selectedTab].length;
              //每行显示个数
              int colCount = this.visibleCols;
              //该标签物品行数
              int rows = itemCount / this.visibleCols;
              if(itemCount % this.visibleCols != 0) {
                  ++rows;
              }
              //取大 保持界面的物品正常显示
              int maxRows;
              // The cursor range is the larger of the used rows and the visible rows, so empty
              // cells in a part-filled view can still be reached. With 7 items, 5 columns and 4
              // visible rows the cursor spans 0 to 19.
              if(rows > this.visibleRows) {
                  maxRows = rows;
              } else {
                  maxRows = this.visibleRows;
              }

              // Key masks are tested in this order: up, down, left, right, select; the first match
              // wins. Moving up from the top row undoes the step, so the cursor stays there and
              // never returns to the tab row.
              if((keyCode & 258) != 0) {
                  if(this.selectedItem >= 0) {
                      this.selectedItem -= colCount;
                      if(this.selectedItem < 0) {
                          this.selectedItem += colCount;
                      }

                      this.previewItem(this.selectedItem);
                      showItemTooltip();
                  }

                  break;
              }
              if((keyCode & 16388) != 0) {
                  if(this.selectedItem >= 0) {
                      this.selectedItem += colCount;
                      // A step past the last reachable cell is undone.
                      if(this.selectedItem > colCount * maxRows - 1) {
                          this.selectedItem -= colCount;
                      }
                      this.previewItem(this.selectedItem);
                      showItemTooltip();
                  }
                  break;
              }
              //向左移动或切换标签
              if((keyCode & 1032) != 0) {
                  if(this.selectedItem < 0) {
                      // On the tab row, left and right cycle the tabs with wrap-around: (0 - 1 +
                      // 5) % 5 = 4.
                      this.selectedTab = (this.selectedTab-1+5)%5;
                  } else {
                      // Moves one linear index, so leaving a row's first column lands on the
                      // previous row's last column; index 0 is the floor.
                      --this.selectedItem;
                      if(this.selectedItem < 0) {
                          this.selectedItem = 0;
                      }

                      this.previewItem(this.selectedItem);
                      this.showItemTooltip();
                  }
                  break;
              }
              //右
              if((keyCode & 4112) != 0) {
                  if(this.selectedItem < 0) {
                      this.selectedTab = (this.selectedTab + 1+5) % 5;
                  } else {
                      ++this.selectedItem;
                      // Clamped at the last reachable cell, colCount * maxRows - 1.
                      if(this.selectedItem > colCount * maxRows - 1) {
                          this.selectedItem = colCount * maxRows - 1;
                      }

                      this.previewItem(this.selectedItem);
                      this.showItemTooltip();
                  }
                  break;
              }
              //选择
              if((keyCode & 264224) != 0) {
                  // From the tab row, select enters the grid at cell 0. On a filled cell it opens
                  // the popup menu for that tab; empty cells and cells past the end open nothing.
                  if(this.selectedItem < 0) {
                      this.selectedItem = 0;
                      if(this.selectedTab == 0) {
                          this.previewItem(this.selectedItem);
                      }

                      this.showItemTooltip();
                  } else if(this.selectedItem < itemCount) {
                      int popupId = -1;
                      ValueSnapshot itemData = ItemStore.getSlot(this.selectedTab, this.selectedItem);
                      int itemID = itemData.intValues[1];
                      if(itemID > 0) {
                          // The tooltip is closed before the menu popup opens.
                          GameScreen.closePopup();
                          switch(this.selectedTab) {
                          case 0:
                              //未装备
                              if(itemData.intValues[3] == 0) {
                                  popupId = 40;
                              } else {
                                  popupId = 47;
                              }
                              break;
                          case 1:
                              popupId = 84;
                              break;
                          case 2:
                              popupId = 30;
                              break;
                          case 3:
                              popupId = 56;
                              break;
                          case 4:
                              popupId = 84;
                              break;
                          default:
                              break;
                          }
                      }

                      if(popupId > 0) {
                          GameScreen.showPopup(popupId, GameScreen.appScreen.key);
                      }
                  }
              }
              break;
          }
          case 3: {
              int code = params[0];
              // The codes here are the replies from the popups opened above; each one acts on the
              // current tab and selectedItem.
              if(code == 113) {
                  //this.selectedTab = 物品类型 0装备 1材料 2药品 3其它 4宝物
                  //this.selectedItem = 物品栏位置
                  int itemId = ItemStore.getSlot(this.selectedTab, this.selectedItem).intValues[1];
                  GameScreen.hotkeyPanel.enterHotkeyMode(itemId, 1);
              } else if(code == 109) {
                  //药品使用消息
                  if(this.selectedTab == 2) {
                      // Only the medicine tab uses a bottle, but the tooltip is refreshed for any
                      // tab.
                      GameScreen.player.useBottle(this.selectedItem);
                  }
                  showItemTooltip();
              } else if(code == 111) {
                  //物品使用消息
                  GameScreen.player.wearItem(this.selectedItem);
                  // Attributes are reloaded so that the panel's values and arrows reflect the
                  // change.
                  this.loadAttributes();
              } else if(code == 112) {
                  //物品卸下消息
                  GameScreen.player.takeOffItem(this.selectedItem);
                  this.loadAttributes();
              } else if(code == 119) {
                  //丢弃物品确认提示
                  ValueSnapshot itemData = ItemStore.getSlot(this.selectedTab, this.selectedItem);
                  int[] itemInfo = ItemEntry.getItemData(itemData.intValues[1]);
                  String itemInfoText = TextLoader.getText(itemInfo[10]);
                  // The dialog's upper limit is the stack size intValues[2]. Its answer comes back as
                  // message 110 with the chosen count in params[1].
                  GameScreen.showDialog("-丢弃-", itemInfoText, -1, itemData.intValues[2], 110, GameScreen.appScreen.key);
              } else if(code == 110) {
                  //丢弃物品消息
                  if(this.selectedTab != 3) {
                      //确认丢弃的数量
                      int dropCount = params[1];
                      int dropId = ItemStore.getSlot(this.selectedTab, this.selectedItem).intValues[1];
                      ItemStore.takeFromSlot(this.selectedTab, dropCount, this.selectedItem);
                      TaskManager.applyItemProgress(dropId, dropCount, 2);
                  } else {
                      GameScreen.showText("任务物品无法丢弃！", 1000);
                      GameScreen.showPopupCenter(EngineCanvas.screenWidth >> 1, EngineCanvas.screenHeight >> 1, 33);
                  }

                  // The slot may now be empty or hold fewer items, so the preview and tooltip are
                  // refreshed.
                  this.previewItem(this.selectedItem);
                  this.showItemTooltip();
              } else if(code == 115) {
                  ValueSnapshot slotData = ItemStore.getSlot(this.selectedTab, this.selectedItem);
                  GameScreen.itemDetailPanel.show(slotData);
              }
              break;
          }
          default:
              break;
          }

          return true;
      }

      //显示选中物品的说明
      private void showItemTooltip() {
          ValueSnapshot slot = ItemStore.getSlot(this.selectedTab, this.selectedItem);
          int itemID = slot.intValues[1];
          if(itemID > 0) {
              String itemText = TextLoader.getText(ItemEntry.getItemData(itemID)[10]);
              int cols = this.visibleCols;
              int rows = this.visibleRows;
              int col = this.selectedItem % cols;
              int row = this.selectedItem / cols;
              int halfCols = cols >> 1;
              int halfRows = rows >> 1;
              // Pins the row to the last visible row, like the cursor in render.
              int offsetY = row >= this.visibleRows?(this.visibleRows - 1) * 22:row * 22;
              int cellX = this.gridStartX + this.selectedItem % this.visibleCols * 22;
              int cellY = this.gridStartY + offsetY;
              int anchor = 20;
              // measureText leaves its result in TextRenderer.maxLineWidth, so that value is read
              // right after the call.
              GameScreen.textFont.measureText(itemText, null);
              int textWidth = TextRenderer.maxLineWidth;
              int popupX;
              int popupY;
              //根据格子位置决定弹出窗口位置
              if(col < halfCols) {
                  popupX = cellX + 18 + 3 + 2;
                  popupY = cellY + 9 * (row < halfRows?1:-1);
              } else {
                  popupX = cellX - 3;
                  popupY = cellY + 9 * (row < halfRows?1:-1);
                  anchor = 24;
              }
              GameScreen.showText(itemText, 2000);
              GameScreen.showPopupCustom(popupX, popupY, textWidth + 2, -1, anchor);
          } else {
              GameScreen.closePopup();
          }
      }
  }
