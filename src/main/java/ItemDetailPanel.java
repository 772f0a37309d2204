/*
 * Shows a centred pop-up box describing one item. show reads the item's config row, attribute
 * string and job mask into display fields and sizes the box, and render draws the box each frame
 * from those fields. Visibility rests on flag 16, which show sets and onHide clears, and on the
 * shared static hideTimer: -1 while shown with no limit, positive while counting down, and 0 once
 * hidden. While the timer is negative, accept takes input and closes the panel on one key bit.
 * show swaps in its own hint ids, and onHide restores the ones it saved.
 */
import javax.microedition.lcdui.Graphics;

public final class ItemDetailPanel extends GameMenuScreen {
   /**
    * Item id taken from the snapshot's second int. render draws only when it is above 0, and
    * onHide sets it to -1.
    */
   private int itemIndex;
   /**
    * Static, so resetHideTimer, show, onHide and render change the same timer for every panel
    * instance.
    */
   private static int hideTimer = -1;
   private ValueSnapshot item;
   private String titleText = "";
   private String jobText = "";
   private String typeText = "";
   private String gradeText = "";
   private String elementText = "";
   private String description = "";
   /**
    * One value per bonus slot, filled from the item's attribute string. Only positive values are
    * listed.
    */
   private int[] attrValues = new int[0];
   private int requiredLevel;
   private int category;
   /**
    * The level and job flags pick colour index 8 instead of 0 for their values, so an unmet
    * requirement stands out.
    */
   private boolean levelMet = false;
   private boolean jobMatch = false;
   private short[] wrapLines = null;
   /**
    * Hint ids that were active before show. onHide puts them back.
    */
   private int[] savedHints = new int[2];
   private int boxX;
   private int boxY;
   private int contentWidth;
   /**
    * Inner height of the box. The bottom border is drawn at boxY + boxHeight, 2 px below it.
    */
   private int boxHeight;
   private int contentX;
   private int contentY;
   private int descriptionHeight;

   public ItemDetailPanel() {
      this.setFlag(32, true);
      int[] ids = new int[]{2};
      // Registers for message type 2, the only type accept acts on.
      this.actionIds = ids;
   }

   public final void onHide() {
      // The check on flag 16 means a second onHide call does nothing.
      if(this.hasFlag(16)) {
         this.setFlag(16, false);
         Message.unregister(this);
         GameScreen.showHint(this.savedHints, true);
         this.itemIndex = -1;
         // A value of 0 stops render from drawing and makes accept refuse messages until show sets
         // -1 again.
         hideTimer = 0;
      }
   }

   public final boolean accept(Message message) {
      // Messages are taken only while the panel is open with no countdown, which is when hideTimer
      // is -1.
      if(hideTimer >= 0) {
         return false;
      } else {
         switch(message.type) {
         case 2:
            int keys = message.params[1];
            // Only params[0] == 0 with bit 524288 set in the keys closes the panel. Other type-2
            // messages fall through to default, so every message still returns true.
            if(message.params[0] == 0) {
               if((keys & 524288) != 0) {
                  this.onHide();
               }

               return true;
            }
         default:
            return true;
         }
      }
   }

   public static void resetHideTimer(int unused) {
      // The argument is ignored. A value of 3000 starts a countdown that render reduces by
      // EngineCanvas.frameTime on each frame.
      hideTimer = 3000;
   }

   public final void render() {
      // The box draws while the timer is -1 or positive. On the frame where the countdown reaches
      // 0 the box still draws, and it stops from the next frame.
      if(this.hasFlag(16) && hideTimer != 0) {
         if(hideTimer > 0) {
            hideTimer -= EngineCanvas.frameTime;
            if(hideTimer <= 0) {
               hideTimer = 0;
            }
         }

         if(this.itemIndex > 0) {
            EngineCanvas.setFillColor(-1358954496);
            EngineCanvas.fillRect(EngineCanvas.graphics, this.boxX, this.boxY, 160, this.boxHeight);
            EngineCanvas.graphics.setColor(16777215);
            EngineCanvas.graphics.fillRect(this.boxX, this.boxY, 160, 2);
            EngineCanvas.graphics.fillRect(this.boxX, this.boxY, 2, this.boxHeight);
            EngineCanvas.graphics.fillRect(this.boxX + 160, this.boxY, 2, this.boxHeight);
            EngineCanvas.graphics.fillRect(this.boxX, this.boxY + this.boxHeight, 160, 2);
            GameScreen.textFont.setColorIndex(0);
            // The right column starts 75 px left of the content's right edge. For example,
            // contentX 44 and width 152 give 121.
            int rightColumnX = this.contentX + this.contentWidth - 75;
            // Anchors follow MIDP Graphics: 17 is HCENTER|TOP, 24 is RIGHT|TOP and 20 is LEFT|TOP.
            GameScreen.textFont.drawString(EngineCanvas.graphics, this.titleText, this.contentX + (this.contentWidth >> 1), this.contentY, 17, true);
            // When data[12] falls outside 1..5 the grade is empty, and the plain label is
            // right-aligned 4 px in from the edge.
            if(this.gradeText.equals("")) {
               GameScreen.textFont.drawString(EngineCanvas.graphics, "普通", this.contentX + this.contentWidth - 4, this.contentY, 24, true);
            } else {
               String grade = this.gradeText + "级";
               GameScreen.textFont.drawString(EngineCanvas.graphics, grade, this.contentX + this.contentWidth, this.contentY, 24, true);
            }

            GameScreen.textFont.setColorIndex(6);
            GameScreen.textFont.drawString(EngineCanvas.graphics, "等级：", this.contentX, this.contentY + 14, 20, true);
            GameScreen.textFont.drawString(EngineCanvas.graphics, "职业：", rightColumnX, this.contentY + 14, 20, true);
            GameScreen.textFont.drawString(EngineCanvas.graphics, "类型：", this.contentX, this.contentY + 28, 20, true);
            GameScreen.textFont.drawString(EngineCanvas.graphics, "属性：", rightColumnX, this.contentY + 28, 20, true);
            if(!this.levelMet) {
               GameScreen.textFont.setColorIndex(8);
            } else {
               GameScreen.textFont.setColorIndex(0);
            }

            // Each row label takes 35 px, so its value starts at +35 from the label's x.
            GameScreen.textFont.drawString(EngineCanvas.graphics, "" + this.requiredLevel, this.contentX + 35, this.contentY + 14, 20, true);
            if(!this.jobMatch) {
               GameScreen.textFont.setColorIndex(8);
            } else {
               GameScreen.textFont.setColorIndex(0);
            }

            GameScreen.textFont.drawString(EngineCanvas.graphics, this.jobText, rightColumnX + 35, this.contentY + 14, 20, true);
            GameScreen.textFont.setColorIndex(0);
            GameScreen.textFont.drawString(EngineCanvas.graphics, this.typeText, this.contentX + 35, this.contentY + 28, 20, true);
            GameScreen.textFont.drawString(EngineCanvas.graphics, this.elementText, rightColumnX + 35, this.contentY + 28, 20, true);
            EngineCanvas.graphics.setColor(16777215);
            // A 1 px separator sits under the three 14 px header rows. Stats or the description
            // start just below it.
            EngineCanvas.graphics.fillRect(this.boxX, this.contentY + 42, 160, 1);
            int count = this.attrValues.length;
            int shown = 0;
            String label = "";
            // Category 0 and categories above 4 list their stats. Categories 1 to 4 show the
            // description text instead.
            if(this.category > 4 || this.category <= 0) {
               // attributes are laid out in two columns, one row per pair
               for(int index = 0; index < count; ++index) {
                  int value;
                  // Zero and negative values are skipped and take no cell in the grid.
                  if((value = this.attrValues[index]) > 0) {
                     int x = this.contentX;
                     if(shown % 2 != 0) {
                        x = rightColumnX;
                     }

                     // Position comes from shown before it is incremented. For example, the third
                     // listed stat (shown 2) goes in the left column at contentY + 14*4 + 1 =
                     // contentY + 57.
                     int y = this.contentY + 14 * (3 + shown / 2) + 1;
                     switch(index) {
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
                     // Slots from 12 to 22 have no label, so a positive value there is skipped.
                     if(!label.equals("")) {
                        ++shown;
                        GameScreen.textFont.drawString(EngineCanvas.graphics, label + "：", x, y, 20, true);
                        x += 33;
                        // attributeDeltas is an inherited per-slot marker. The bound check covers
                        // an array shorter than the 23 slots.
                        if(index < this.attributeDeltas.length) {
                           switch(this.attributeDeltas[index]) {
                           case -1:
                              GameScreen.textFont.setColorIndex(1);
                              // Frames 91 and 90 are drawn just right of the number for -1 and 1.
                              // A value of 0 draws plain text with no frame.
                              GameMenuScreen.spriteSheet.drawFrame(EngineCanvas.graphics, 91, x + 32, y + 2, 0, 0, 0);
                              break;
                           case 0:
                              GameScreen.textFont.setColorIndex(0);
                              break;
                           case 1:
                              GameScreen.textFont.setColorIndex(2);
                              GameMenuScreen.spriteSheet.drawFrame(EngineCanvas.graphics, 90, x + 32, y + 2, 0, 0, 0);
                           }
                        }

                        GameScreen.textFont.drawString(EngineCanvas.graphics, "" + value, x, y, 20, true);
                     }
                  }
               }
            } else if(this.description != null && !this.description.equals("")) {
               GameScreen.textFont.setColorIndex(0);
               // The text is wrapped again every frame at 152 px, the same width show used to
               // measure descriptionHeight.
               this.wrapLines = GameScreen.textFont.wrapText(this.description, 152);
               GameScreen.textFont.drawWrapped(EngineCanvas.graphics, this.description, this.wrapLines, this.contentX, this.contentY + 42 + 1, 0, -1, 20, -1);
            }
         }
      }

   }

   public final void show(ValueSnapshot snapshot) {
      // Sets flag 16 and registers for messages, so render draws and accept receives input until
      // onHide undoes both.
      this.setFlag(16, true);
      Message.register(this);
      this.item = snapshot;
      // Setting -1 cancels any countdown left from an earlier showing, so the box stays up with no
      // time limit.
      hideTimer = -1;
      // Index 1 holds the item id, as ItemEntry.buildItemInfo fills it.
      this.itemIndex = this.item.intValues[1];
      if(this.itemIndex > 0) {
         this.clearPreview();
         this.previewEquip(this.item);
         // Columns read from the row: 10 and 11 are text ids for title and description, 4 is
         // required level, 12 is grade, 14 is the attribute key, 0 is category and 5 is job mask.
         int[] data = ItemEntry.getItemData(this.itemIndex);
         this.titleText = TextLoader.getText(data[10]);
         this.description = TextLoader.getText(data[11]);
         this.wrapLines = GameScreen.textFont.wrapText(this.description, 152);
         // The height of all wrapped description lines plus one line spacing.
         this.descriptionHeight = GameScreen.textFont.getLinesHeight(this.wrapLines[0]) + GameScreen.textFont.lineSpacing;
         this.requiredLevel = data[4];
         if(GameScreen.player.getLevel() >= this.requiredLevel) {
            this.levelMet = true;
         } else {
            this.levelMet = false;
         }

         // Grades 1 to 5 map to D, C, B, A and S. Any other value leaves the grade empty.
         switch(data[12]) {
         case 1:
            this.gradeText = "D";
            break;
         case 2:
            this.gradeText = "C";
            break;
         case 3:
            this.gradeText = "B";
            break;
         case 4:
            this.gradeText = "A";
            break;
         case 5:
            this.gradeText = "S";
            break;
         default:
            this.gradeText = "";
         }

         // Required level is clamped to 1 after levelMet is computed, so a row value of 0 always
         // counts as met.
         if(this.requiredLevel <= 0) {
            this.requiredLevel = 1;
         }

         int element = 0;
         // Sized to 23 slots to match what parseBonuses fills; render labels only the first 12.
         this.attrValues = new int[23];
         String[] attr;
         // With no attribute row, all slots stay 0 and the element stays 0.
         if((attr = ItemEntry.getItemAttr(data[14])) != null) {
            GameScreen.player.stats.parseBonuses(this.attrValues, attr[0], null);
            // attr[2] must be a decimal integer. Otherwise Integer.valueOf throws
            // NumberFormatException.
            element = Integer.valueOf(attr[2]).intValue();
         }

         // There is no default case, so an element outside 0..7 keeps the elementText from an
         // earlier show.
         switch(element) {
         case 0:
            this.elementText = "无";
            break;
         case 1:
            this.elementText = "金";
            break;
         case 2:
            this.elementText = "木";
            break;
         case 3:
            this.elementText = "水";
            break;
         case 4:
            this.elementText = "火";
            break;
         case 5:
            this.elementText = "土";
            break;
         case 6:
            this.elementText = "风";
            break;
         case 7:
            this.elementText = "电";
         }

         this.category = data[0];
         // Categories not listed also keep the typeText from an earlier show.
         switch(this.category) {
         case 0:
            this.typeText = "武器";
            break;
         case 1:
            this.typeText = "材料";
            break;
         case 2:
            this.typeText = "药水";
            break;
         case 3:
            this.typeText = "任务";
            break;
         case 4:
            this.typeText = "其他";
            break;
         case 10:
            this.typeText = "铠甲";
            break;
         case 11:
            this.typeText = "鞋子";
            break;
         case 12:
            this.typeText = "戒指";
            break;
         case 13:
            this.typeText = "护手";
         }

         // Slot 19 of totalStats is used as the player's job mask for the bit test.
         int playerJob = GameScreen.player.stats.totalStats[19];
         int jobs = data[5];
         // The match is a bit test, but the label below needs an exact value. For example, a mask
         // of 3 fits job masks 1 and 2 yet gets the default label.
         if(ItemEntry.fitsJob(jobs, playerJob)) {
            this.jobMatch = true;
         } else {
            this.jobMatch = false;
         }

         switch(jobs) {
         case 0:
            this.jobText = "初心者";
            break;
         case 1:
            this.jobText = "战士";
            break;
         case 2:
            this.jobText = "法师";
            break;
         case 5:
            this.jobText = "怒战士";
            break;
         case 9:
            this.jobText = "狂战士";
            break;
         case 17:
            this.jobText = "冰魔剑士";
            break;
         case 33:
            this.jobText = "火魔勇士";
            break;
         case 65:
            this.jobText = "混沌骑士";
            break;
         case 129:
            this.jobText = "狂魔斗士";
            break;
         case 257:
            this.jobText = "狂战士";
            break;
         case 513:
            this.jobText = "魔战士";
            break;
         case 1026:
            this.jobText = "寒冰魔导";
            break;
         case 2050:
            this.jobText = "火焰魔导";
            break;
         default:
            this.jobText = "任意";
         }
      } else {
         // For a non-item snapshot only the description is cleared. render draws nothing because
         // itemIndex is 0 or less.
         this.description = "";
      }

      int length = this.attrValues.length;
      int count = 0;
      // The count uses render's category rule, so the rows in the height match the stat rows that
      // can be drawn.
      if(this.category > 4 || this.category <= 0) {
         for(int index = 0; index < length; ++index) {
            if(this.attrValues[index] > 0) {
               ++count;
            }
         }
      }

      // Three header rows plus half the stat count rounded up, then the description height and
      // padding. Example: 5 stats give 14*(3+3) = 84 + descriptionHeight + 8.
      this.boxHeight = 14 * (3 + count / 2 + count % 2) + this.descriptionHeight + 8;
      // Subtraction binds before >>, so this is (screenHeight - boxHeight) / 2. For example, 320
      // and 118 give 101.
      this.boxY = EngineCanvas.screenHeight - this.boxHeight >> 1;
      // The box is 160 px wide, plus a 2 px right border drawn at boxX + 160.
      this.boxX = EngineCanvas.screenWidth - 160 >> 1;
      this.contentWidth = 152;
      this.contentX = this.boxX + 4;
      this.contentY = this.boxY + 4;
      // Hints are saved before any change, so onHide can restore them.
      this.savedHints = GameScreen.getHintIds();
      // Hints are only switched here when StageRewardScreen.layoutReady is false.
      if(!StageRewardScreen.layoutReady) {
         GameScreen.setHintsEnabled(-1, 2, true);
      }

   }
}
