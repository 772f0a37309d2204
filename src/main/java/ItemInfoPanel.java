/*
 * Shows a shop's wares as an icon grid above an information box and lets the player buy them.
 * onOpen takes the shop number from GameMenuScreen.pendingTab, finds or loads that shop's item
 * list, lays out the grid with setTab and loads the first item. onHide drops the list, so the next
 * opening reads it again. accept moves itemIndex around the grid and refreshes the cached item
 * fields through loadItemInfo and the preview through updatePreview. It also opens a buy dialog;
 * its type 3 branch treats a message with first parameter 116 as the reply and takes the count
 * from the second. render draws the details from the fields that loadItemInfo caches, reading only
 * the price from the item data itself.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * Layout fields (info*, grid*, rowCount, colCount, itemRows) are set by setTab; the fields from
 * itemName to jobMatch hold the selected item's details as cached by loadItemInfo.
 */
public final class ItemInfoPanel extends GameMenuScreen {
   private int infoX;
   private int infoY;
   private int infoWidth;
   private int infoHeight;
   private int gridX;
   private int gridY;
   private int gridWidth;
   private int gridHeight;
   private int rowCount;
   private int colCount;
   /**
    * Rows the whole list needs; when this exceeds the visible rowCount the grid scrolls and a
    * scroll bar is drawn.
    */
   private int itemRows;
   private int[] itemIds = null;
   private int itemCount;
   /**
    * Selected cell in reading order over the whole list, not just the visible rows; it can point
    * past itemCount at an empty cell.
    */
   private int itemIndex;
   private String description = "";
   private String itemName = "";
   private String categoryName = "";
   private String jobName = "";
   private String elementName = "";
   private String gradeName = "";
   private int requirement;
   private int category;
   private int[] stats = null;
   private short[] descriptionLines = null;
   private int priceOffset = 0;
   private boolean levelMet = false;
   private boolean jobMatch = false;

   public final void setTab(int tab) {
      super.setTab(tab);
      // 31 pixels at the top, 25 at the bottom and 24 across are kept out of the usable area, and
      // 4 more of the height is the gap between grid and info box.
      int areaHeight = this.height - 31 - 25;
      int areaWidth = this.width - 24;
      int innerHeight = areaHeight - 4;
      // the item grid takes 40% of the inner height
      int listHeight = innerHeight * 40 / 100;
      // Cells are 22 pixels apart and a leftover of at least 18 pixels still fits one more: a
      // 56-pixel list height gives 56 / 22 = 2 plus 12 / 18 = 0, so 2 rows, and a 152-pixel width
      // gives 6 plus 20 / 18 = 1, so 7 columns.
      this.rowCount = listHeight / 22 + listHeight % 22 / 18;
      this.colCount = areaWidth / 22 + areaWidth % 22 / 18;
      // Ceiling of itemCount / colCount, e.g. 10 items over 7 columns give 1 + 1 = 2 rows;
      // itemCount must be set before this runs and colCount must be at least 1.
      this.itemRows = this.itemCount / this.colCount + (this.itemCount % this.colCount != 0?1:0);
      // The -4 and +4 cancel, so the grid is exactly 22 pixels per cell.
      this.gridWidth = this.colCount * 22 - 4 + 4;
      this.gridHeight = this.rowCount * 22 - 4 + 4;
      this.gridX = this.x + (this.width - this.gridWidth >> 1);
      // The info box takes whatever inner height the grid leaves.
      int infoArea = innerHeight - this.gridHeight;
      // The offset (areaHeight - gridHeight - 4 - infoArea) >> 1 always comes to 0 because
      // infoArea is innerHeight - gridHeight, e.g. 144 - 44 - 4 - 96 = 0, so the grid starts right
      // below the 31-pixel top.
      this.gridY = this.y + 31 + (areaHeight - this.gridHeight - 4 - infoArea >> 1);
      this.infoWidth = this.gridWidth;
      this.infoHeight = infoArea;
      this.infoX = this.gridX;
      this.infoY = this.gridY + this.gridHeight + 4;
   }

   public final void onOpen() {
      super.onOpen();
      // Mode 2 makes AppScreen.accept forward the navigation and confirm keys here instead of
      // using them to switch sub-screens.
      super.setExtra(2);
      this.itemIndex = 0;
      // With closeOnBack set, the 0x80000 key in AppScreen.accept closes the whole screen instead
      // of only switching to mode 1.
      this.closeOnBack = true;
      int shopId = GameMenuScreen.pendingTab;
      // The shared registry is created on the first opening of any shop.
      if(!ShopWares.ready) {
         ShopWares.registry = new Hashtable();
         ShopWares.ready = true;
      }

      Integer shopKey = new Integer(shopId);
      ShopWares shop;
      // Each shop number is loaded at most once; later openings reuse the cached ShopWares, even
      // one whose list is null.
      if((shop = (ShopWares)ShopWares.registry.get(shopKey)) == null) {
         Hashtable config = ConfigReader.loadConfig(new StringBuffer().append("/vnd").append(shopId).append(".ini").toString(), 0, 0, "VND", "UTF-8");
         shop = new ShopWares();
         ShopWares.registry.put(shopKey, shop);
         // A shop without a /vndN.ini keeps null itemIds, as one without the item row does.
         if(config != null) {
            // Key 0 of the parsed file holds the item id array.
            shop.itemIds = (int[])config.get(new Integer(0));
         }
      }

      // this.itemIds is normally null here because onHide clears it.
      if(this.itemIds == null) {
         this.itemIds = shop.itemIds;
      }

      if(this.itemIds == null) {
         // A shop that defines no items opens empty.
         new StringBuffer().append("\u672a\u5b9a\u4e49\u5546\u94fa\uff1a").append(GameMenuScreen.pendingTab);
         this.itemCount = 0;
      } else {
         this.itemCount = this.itemIds.length;
      }

      // Layout must come after itemCount is known, since itemRows uses it, and before
      // loadItemInfo, which wraps the description to infoWidth.
      this.setTab(6);
      this.loadItemInfo();
      this.updatePreview();
   }

   public final void onHide() {
      super.onHide();
      // Clearing the list lets the next onOpen take the list of whatever shop pendingTab then
      // names.
      this.itemIds = null;
   }

   public final boolean accept(Message msg) {
      int[] params = msg.params;
      switch(msg.type) {
      case 2:
         int key = params[1];
         int cols = this.colCount;
         // Movement is bounded by the larger of the list's rows and the visible rows, so the
         // cursor reaches every cell of a short grid and every row of a long list.
         int rows = this.itemRows > this.rowCount?this.itemRows:this.rowCount;
         if((key & 258) != 0) {
            if(this.itemIndex >= 0) {
               // Moving up from the top row is undone: with 7 columns, index 3 becomes -4 and goes
               // back to 3.
               this.itemIndex -= cols;
               if(this.itemIndex < 0) {
                  this.itemIndex += cols;
               }
            }

            // Both refresh calls return early when the index is past the last item, leaving the
            // previous item's fields in place.
            this.loadItemInfo();
            this.updatePreview();
         } else if((key & 16388) != 0) {
            if(this.itemIndex >= 0) {
               this.itemIndex += cols;
               // Moving down past the last cell is undone: with 7 columns and 2 rows, index 10
               // becomes 17, beyond 13, and goes back to 10.
               if(this.itemIndex > cols * rows - 1) {
                  this.itemIndex -= cols;
               }
            }

            this.loadItemInfo();
            this.updatePreview();
         } else if((key & 1032) != 0) {
            // Left stops at index 0 and does not wrap to the end of the previous row; right
            // likewise stops at cols * rows - 1.
            if(this.itemIndex >= 0) {
               this.itemIndex += -1;
               if(this.itemIndex < 0) {
                  this.itemIndex = 0;
               }
            }

            this.loadItemInfo();
            this.updatePreview();
         } else if((key & 4112) != 0) {
            if(this.itemIndex >= 0) {
               this.itemIndex += 1;
               if(this.itemIndex > cols * rows - 1) {
                  this.itemIndex = cols * rows - 1;
               }
            }

            this.loadItemInfo();
            this.updatePreview();
         } else if((key & 264224) != 0 && this.itemIndex < this.itemCount) {
            int[] data = ItemEntry.getItemData(this.itemIds[this.itemIndex]);
            int nameId = data[10];
            int price = data[9];
            GameScreen.showDialog("-\u4e70\u5165-", TextLoader.getText(nameId), price, -1, 116, GameScreen.appScreen.key);
         }

         new StringBuffer().append("m_itemIndex = ").append(this.itemIndex);
         break;
      case 3:
         if(params[0] == 116) {
            int count = params[1];
            int itemId = this.itemIds[this.itemIndex];
            int[] data = ItemEntry.getItemData(itemId);
            // Total cost is the unit price times the count, e.g. 50 × 3 = 150.
            int cost = data[9] * count;
            new StringBuffer().append("buy item:").append(itemId).append(" conut :").append(count).append(", need cost :").append(cost);
            String message = "\u91d1\u5e01\u4e0d\u8db3\uff01";
            if(GameScreen.player.canAfford(cost)) {
               ValueSnapshot item = ItemEntry.buildItemInfo(itemId, count, null);
               String result = "\u8bf7\u786e\u8ba4\u80cc\u5305\u7a7a\u95f4\u8db3\u591f\uff01";
               // The item goes into the bag before money is taken, so a full bag costs nothing and
               // result keeps its default text.
               if(ItemStore.addItemToBag(item)) {
                  GameScreen.player.spendMoney(cost);
                  // Task progress is credited only for a completed purchase.
                  TaskManager.applyItemProgress(itemId, count, 3);
                  result = "\u8d2d\u4e70\u6210\u529f\uff01";
               }

               GameScreen.showText(result, 1000);
               GameScreen.showPopupCenter(EngineCanvas.screenWidth >> 1, EngineCanvas.screenHeight >> 1, 33);
               break;
            }

            // When the player cannot pay and pay switch 3 is on, an unlocked game schedules load 3
            // with no message, while a locked one shows the second shortage text; with the switch
            // off the first text is shown.
            if(PurchaseForm.isPaySwitchOn(3)) {
               if(GameScreen.gameUnlocked) {
                  GameScreen.scheduleLoad(3);
                  break;
               }

               message = "\u91d1\u94b1\u4e0d\u591f\uff01";
            }

            GameScreen.showText(message, 1000);
            GameScreen.showPopupCenter(EngineCanvas.screenWidth >> 1, EngineCanvas.screenHeight >> 1, 33);
         }
         break;
      default:
         break;
      }

      // Every message is reported as consumed.
      return true;
   }

   public final void render() {
      if(!this.hasFlag(16)) {
         return;
      }

      super.render();
      // Row and column of the selection in the full list; selectedRow can lie beyond the visible
      // rows, which the grid scroll and the cursor clamp below handle.
      int selected = this.itemIndex;
      int cols = this.colCount;
      int selectedRow = selected / cols;
      int selectedCol = selected % cols;
      EngineCanvas.graphics.setColor(7500402);
      GameScreen.textFont.setColorIndex(0);
      GameMenuScreen.drawTitleBar(this.x + (this.width >> 1), this.y);
      GameScreen.textFont.drawString(EngineCanvas.graphics, "\u4e70", this.x + (this.width >> 1), this.y + 13, 3, true);
      EngineCanvas.graphics.setColor(0);
      // The info box is cleared and outlined every frame, even when no item details are drawn into
      // it.
      EngineCanvas.graphics.fillRect(this.infoX - 2, this.infoY - 2, this.infoWidth, this.infoHeight);
      EngineCanvas.graphics.setColor(7500402);
      EngineCanvas.graphics.drawRect(this.infoX - 2, this.infoY - 2, this.infoWidth, this.infoHeight);
      int itemId;
      // Details are drawn only for a selection on a real item with a positive id, so an empty cell
      // leaves the box blank.
      if(this.itemCount > 0 && selected < this.itemCount && selected >= 0 && (itemId = this.itemIds[selected]) > 0) {
         int rightColumnX = this.infoX + this.infoWidth - 77;
         GameScreen.textFont.drawString(EngineCanvas.graphics, this.itemName, this.infoX + (this.infoWidth >> 1), this.infoY, 17, true);
         if(this.gradeName.equals("")) {
            GameScreen.textFont.drawString(EngineCanvas.graphics, "\u666e\u901a", this.infoX + this.infoWidth - 4, this.infoY, 24, true);
         } else {
            String grade = new StringBuffer().append(this.gradeName).append("\u7ea7").toString();
            GameScreen.textFont.drawString(EngineCanvas.graphics, grade, this.infoX + this.infoWidth - 4, this.infoY, 24, true);
         }

         GameScreen.textFont.setColorIndex(6);
         GameScreen.textFont.drawString(EngineCanvas.graphics, "\u7b49\u7ea7\uff1a", this.infoX, this.infoY + 14, 20, true);
         GameScreen.textFont.drawString(EngineCanvas.graphics, "\u804c\u4e1a\uff1a", rightColumnX, this.infoY + 14, 20, true);
         // A category outside the listed values keeps the name of the previous item drawn.
         switch(this.category) {
         case 0:
            this.categoryName = "\u6b66\u5668";
            break;
         case 1:
            this.categoryName = "\u6750\u6599";
            break;
         case 2:
            this.categoryName = "\u836f\u6c34";
            break;
         case 3:
            this.categoryName = "\u4efb\u52a1";
            break;
         case 4:
            this.categoryName = "\u5176\u4ed6";
            break;
         case 10:
            this.categoryName = "\u94e0\u7532";
            break;
         case 11:
            this.categoryName = "\u978b\u5b50";
            break;
         case 12:
            this.categoryName = "\u6212\u6307";
            break;
         case 13:
            this.categoryName = "\u62a4\u624b";
            break;
         default:
            break;
         }

         GameScreen.textFont.drawString(EngineCanvas.graphics, "\u7c7b\u578b\uff1a", this.infoX, this.infoY + 28, 20, true);
         GameScreen.textFont.drawString(EngineCanvas.graphics, "\u5c5e\u6027\uff1a", rightColumnX, this.infoY + 28, 20, true);
         // The level number turns to colour index 8 when the player is below the requirement; the
         // job name below does the same when the job does not fit.
         if(!this.levelMet) {
            GameScreen.textFont.setColorIndex(8);
         } else {
            GameScreen.textFont.setColorIndex(0);
         }

         String required = new StringBuffer().append("").append(this.requirement).toString();
         GameScreen.textFont.drawString(EngineCanvas.graphics, required, this.infoX + 35, this.infoY + 14, 20, true);
         if(!this.jobMatch) {
            GameScreen.textFont.setColorIndex(8);
         } else {
            GameScreen.textFont.setColorIndex(0);
         }

         int rightValueX = rightColumnX + 35;
         GameScreen.textFont.drawString(EngineCanvas.graphics, this.jobName, rightValueX, this.infoY + 14, 20, true);
         GameScreen.textFont.setColorIndex(0);
         GameScreen.textFont.drawString(EngineCanvas.graphics, this.categoryName, this.infoX + 35, this.infoY + 28, 20, true);
         GameScreen.textFont.drawString(EngineCanvas.graphics, this.elementName, rightValueX, this.infoY + 28, 20, true);
         EngineCanvas.graphics.setColor(16777215);
         // One-pixel divider under the three 14-pixel header lines.
         EngineCanvas.graphics.fillRect(this.infoX - 2, this.infoY + 42, this.infoWidth, 1);

         int statCount = this.stats.length;
         int shown = 0;
         String statName = "";
         // Without a stat line the price takes the first stat line, below the divider.
         int lineY = this.infoY + 14 * 2 + 1;
         // Categories 1 to 4 show text; category 0 and higher ones such as 10 to 13 show stats.
         if(this.category <= 4 && this.category > 0) {
            // consumables and the like show their wrapped description
            lineY = this.infoY + 42 + 1;
            GameScreen.textFont.setColorIndex(0);
            // The description is wrapped again on each frame with the current infoWidth before it
            // is drawn.
            if(this.description != "" && this.descriptionLines != null) {
               this.descriptionLines = GameScreen.textFont.wrapText(this.description, this.infoWidth - 2);
               GameScreen.textFont.drawWrapped(EngineCanvas.graphics, this.description, this.descriptionLines, this.infoX, lineY, 0, -1, 20, -1);
            }
         } else {
            // equipment lists its non-zero stats in two columns
            for(int stat = 0; stat < statCount; ++stat) {
               int value;
               // Only positive stats are listed, and only indices 0 to 11 have names; each named
               // stat advances shown.
               if((value = this.stats[stat]) > 0) {
                  int textX = this.infoX;
                  if(shown % 2 != 0) {
                     textX = rightColumnX;
                  }

                  // Stats fill two columns, left then right, from the fourth line down: the third
                  // stat drawn (shown = 2) goes in the left column at infoY + 14 * 4 + 1 = infoY +
                  // 57.
                  lineY = this.infoY + 14 * (3 + shown / 2) + 1;
                  switch(stat) {
                  case 0:
                     statName = "\u529b\u91cf";
                     break;
                  case 1:
                     statName = "\u654f\u6377";
                     break;
                  case 2:
                     statName = "\u4f53\u529b";
                     break;
                  case 3:
                     statName = "\u5e78\u8fd0";
                     break;
                  case 4:
                     statName = "\u653b\u51fb";
                     break;
                  case 5:
                     statName = "\u9632\u5fa1";
                     break;
                  case 6:
                     statName = "\u95ea\u907f";
                     break;
                  case 7:
                     statName = "\u547d\u4e2d";
                     break;
                  case 8:
                     statName = "\u66b4\u51fb";
                     break;
                  case 9:
                     statName = "\u97e7\u6027";
                     break;
                  case 10:
                     statName = "\u8840\u91cf";
                     break;
                  case 11:
                     statName = "\u84dd\u91cf";
                     break;
                  default:
                     statName = "";
                     break;
                  }

                  GameScreen.textFont.setColorIndex(0);
                  if(!statName.equals("")) {
                     ++shown;
                     String label = new StringBuffer().append(statName).append("\uff1a").toString();
                     GameScreen.textFont.drawString(EngineCanvas.graphics, label, textX, lineY, 20, true);
                     textX += 33;
                     // An entry of -1 or 1 draws the value in colour index 1 or 2 with sprite
                     // frame 91 or 90 beside it; 0, any other value or an index past the array
                     // leaves colour index 0.
                     if(stat < this.attributeDeltas.length) {
                        switch(this.attributeDeltas[stat]) {
                        case -1:
                           GameScreen.textFont.setColorIndex(1);
                           GameMenuScreen.spriteSheet.drawFrame(EngineCanvas.graphics, 91, textX + 32, lineY + 2, 0, 0, 0);
                           break;
                        case 0:
                           GameScreen.textFont.setColorIndex(0);
                           break;
                        case 1:
                           GameScreen.textFont.setColorIndex(2);
                           GameMenuScreen.spriteSheet.drawFrame(EngineCanvas.graphics, 90, textX + 32, lineY + 2, 0, 0, 0);
                           break;
                        default:
                           break;
                        }
                     }

                     String valueText = new StringBuffer().append("").append(value).toString();
                     GameScreen.textFont.drawString(EngineCanvas.graphics, valueText, textX, lineY, 20, true);
                  }
               }
            }
         }

         // The price is read from the item data on every frame rather than cached by loadItemInfo.
         int price = ItemEntry.getItemData(itemId)[9];
         String priceText = new StringBuffer().append("\\0\u4ef7\u683c\uff1a\\2").append(price).toString();
         // The price goes under the last line drawn. priceOffset is the height of the wrapped
         // description plus line spacing, or a fixed 14 for stat lines.
         GameScreen.textFont.drawString(EngineCanvas.graphics, priceText, this.infoX, lineY + this.priceOffset, 20, true);
      }

      int rows = this.rowCount;
      int gridX = this.gridX;
      int gridY = this.gridY;
      int count = this.itemCount;

      for(int row = 0; row < rows; ++row) {
         for(int col = 0; col < cols; ++col) {
            int cellX = gridX + col * 22;
            int cellY = gridY + row * 22;
            GameMenuScreen.drawSlot(cellX, cellY);
            GameScreen.textFont.setColorIndex(0);
            // scroll so that the selected row stays visible
            int firstRow;
            // firstRow = selectedRow - rows + 1: with 2 visible rows and the selection on row 3
            // the grid shows rows 2 and 3, and while the selection is in the first rows it stays
            // 0.
            if((firstRow = selectedRow - rows + 1) < 0) {
               firstRow = 0;
            }

            int index;
            // Cells past the end of the list are drawn as empty slots.
            if((index = (row + firstRow) * cols + col) < count) {
               GameMenuScreen.drawItemIcon(this.itemIds[index], cellX + 2, cellY + 2);
            }
         }
      }

      if(selected >= 0) {
         EngineCanvas.graphics.setColor(16711680);
         int cursorX = gridX + selectedCol * 22;
         int cursorY = gridY + selectedRow * 22;
         // Once the grid has scrolled, the selected row is always the bottom visible one, so the
         // cursor is pinned to the last row.
         if(selectedRow >= rows) {
            cursorY = gridY + (rows - 1) * 22;
         }

         GameMenuScreen.drawCursor(cursorX, cursorY);
      }

      int totalRows;
      // The scroll bar appears only when the list has more rows than fit.
      if((totalRows = this.itemRows) > rows) {
         int sliderX = this.x + this.width - 5 - 3;
         GameMenuScreen.drawScrollBar(sliderX, gridY, 3, rows * 22 - 4, selectedRow, rows, totalRows);
      }
   }

   private void updatePreview() {
      // Also returns for an empty list, where itemCount - 1 is -1.
      if(this.itemIndex > this.itemCount - 1) {
         return;
      }

      // Previews a single unit of the selected item through the inherited previewEquip.
      super.previewEquip(ItemEntry.buildItemInfo(this.itemIds[this.itemIndex], 1, null));
   }

   private void loadItemInfo() {
      // An index on an empty cell keeps the fields of the last item loaded.
      if(this.itemIndex > this.itemCount - 1) {
         return;
      }

      int itemId;
      if((itemId = this.itemIds[this.itemIndex]) > 0) {
         // Item data read here: 0 category, 4 level requirement, 5 job mask, 10 and 11 name and
         // description text ids, 12 grade, 14 attribute id.
         int[] data = ItemEntry.getItemData(itemId);
         this.itemName = TextLoader.getText(data[10]);
         this.description = TextLoader.getText(data[11]);
         this.category = data[0];
         // Needs infoWidth from setTab.
         this.descriptionLines = GameScreen.textFont.wrapText(this.description, this.infoWidth - 2);
         if(this.category <= 4 && this.category > 0) {
            // The price is placed the wrapped description's height plus spacing below its top.
            this.priceOffset = GameScreen.textFont.getLinesHeight(this.descriptionLines[0]) + GameScreen.textFont.lineSpacing;
         } else {
            this.priceOffset = 14;
         }

         this.requirement = data[4];
         if(GameScreen.player.getLevel() >= this.requirement) {
            this.levelMet = true;
         } else {
            this.levelMet = false;
         }

         // Grades 1 to 5 become the letters D, C, B, A and S; any other value leaves gradeName
         // empty, which render replaces with its fixed default text.
         switch(data[12]) {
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
         }

         // Applied after levelMet is computed, so a stored level of 0 still passes the check but
         // is displayed as 1.
         if(this.requirement <= 0) {
            this.requirement = 1;
         }

         int element = 0;
         // A fresh array for each item, so the previous item's stats never carry over; it stays
         // all zero when the item has no attribute entry.
         this.stats = new int[23];
         String[] attrs;
         if((attrs = ItemEntry.getItemAttr(data[14])) != null) {
            GameScreen.player.stats.parseBonuses(this.stats, attrs[0], null);
            // attrs[2] is parsed as the element number; Integer.valueOf throws
            // NumberFormatException if it is not a number.
            element = Integer.valueOf(attrs[2]).intValue();
         }

         // Element numbers outside 0 to 7 keep the previous elementName.
         switch(element) {
         case 0:
            this.elementName = "\u65e0";
            break;
         case 1:
            this.elementName = "\u91d1";
            break;
         case 2:
            this.elementName = "\u6728";
            break;
         case 3:
            this.elementName = "\u6c34";
            break;
         case 4:
            this.elementName = "\u706b";
            break;
         case 5:
            this.elementName = "\u571f";
            break;
         case 6:
            this.elementName = "\u98ce";
            break;
         case 7:
            this.elementName = "\u7535";
            break;
         default:
            break;
         }

         int jobMask = data[5];
         // The item's job mask is tested against the player's stat 19 bits; a job it fits draws the
         // job text in the normal colour.
         if(ItemEntry.fitsJob(jobMask, GameScreen.player.stats.totalStats[19])) {
            this.jobMatch = true;
         } else {
            this.jobMatch = false;
         }

         // Matched on the exact mask value, so any mask not listed here gets the default text,
         // whatever fitsJob decided.
         switch(jobMask) {
         case 0:
            this.jobName = "\u521d\u5fc3\u8005";
            break;
         case 1:
            this.jobName = "\u6218\u58eb";
            break;
         case 2:
            this.jobName = "\u6cd5\u5e08";
            break;
         case 5:
            this.jobName = "\u6012\u6218\u58eb";
            break;
         case 9:
            this.jobName = "\u72c2\u6218\u58eb";
            break;
         case 17:
            this.jobName = "\u51b0\u9b54\u5251\u58eb";
            break;
         case 33:
            this.jobName = "\u706b\u9b54\u52c7\u58eb";
            break;
         case 65:
            this.jobName = "\u6df7\u6c8c\u9a91\u58eb";
            break;
         case 129:
            this.jobName = "\u72c2\u9b54\u6597\u58eb";
            break;
         case 257:
            this.jobName = "\u72c2\u6218\u58eb";
            break;
         case 513:
            this.jobName = "\u9b54\u6218\u58eb";
            break;
         case 1026:
            this.jobName = "\u5bd2\u51b0\u9b54\u5bfc";
            break;
         case 2050:
            this.jobName = "\u706b\u7130\u9b54\u5bfc";
            break;
         default:
            this.jobName = "\u4efb\u610f";
         }
      } else {
         // Only the description is cleared; render skips the details anyway for an id that is not
         // positive.
         this.description = "";
      }
   }
}
