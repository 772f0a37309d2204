import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The "任务" tab of the game menu (tab 3), also opened alone by command 139 menu 3. It lists the
 * tasks of TaskManager.getSortedTasks() grouped by kind, main, side then hidden, each kind in
 * sort order, with the state of each; confirm shows the details of the selected task (tab 4,
 * which still highlights "任务") and back returns to the list. Tasks not yet offered are left
 * out, and hidden tasks only show once they are accepted.
 */
public final class TaskListScreen extends GameMenuScreen {
   /**
    * The box and list geometry below is recomputed by setTab, so it follows the screen's current
    * position and size.
    */
   private int boxX;
   private int boxY;
   private int boxWidth;
   private int boxHeight;
   private int listY;
   private int listRows;
   // Rows {taskId, type, state, order} as getSortedTasks gives them, in display order.
   private int[][] rows = null;
   /**
    * selected indexes rows; firstRow is the top visible row and moves so that selected stays
    * within listRows rows of it.
    */
   private int selected;
   private int firstRow;
   private boolean showingDetail;
   private String description = "";
   /**
    * Non-null only while the details are shown; renderDetail skips the description text and its
    * scroll bar when it is null.
    */
   private short[] descriptionLines = null;
   private int descriptionY;
   private int descriptionRows;
   private int firstLine;


   public final void setTab(int tab) {
      super.setTab(tab);
      // The same content box as CraftScreen: 10 pixels in from the sides, between the 31 pixel
      // title bar and the 30 pixel bottom bar.
      this.boxX = this.x + 10;
      this.boxY = this.y + 31;
      this.boxWidth = this.width - 20;
      this.boxHeight = this.height - 31 - 30;
      // A header line with the counts, then rows of 16 pixels.
      this.listY = this.boxY + 19;
      // For example, a 320 pixel high screen gives boxHeight 320 - 61 = 259 and (259 - 19) / 16 =
      // 15 rows.
      this.listRows = (this.boxHeight - 19) / 16;
   }

   public final void onOpen() {
      super.onOpen();
      this.loadRows();
      // The rows are rebuilt on every open and may be fewer than before, so the selection and
      // scroll start over.
      this.selected = 0;
      this.firstRow = 0;
      this.showingDetail = false;
      this.descriptionLines = null;
      // Recomputes the geometry and highlights "任务", since a closed detail view may have left tab
      // 4 set.
      this.setTab(3);
   }

   public final void onHide() {
      super.onHide();
      // The rows are rebuilt on the next open; until then the list code treats null as an empty
      // list.
      this.rows = null;
      this.showingDetail = false;
      this.descriptionLines = null;
   }

   // getSortedTasks also counts the tasks of each kind, which the header shows.
   private void loadRows() {
      int[][] sorted = TaskManager.getSortedTasks();
      Vector shown = new Vector();
      // One pass per kind gives main, side, then hidden, and keeps getSortedTasks' order within
      // each kind.
      for(int kind = 0; kind < 3; ++kind) {
         for(int i = 0; i < sorted.length; ++i) {
            int[] row = sorted[i];
            int state = row[2];
            // States 2 and up show for every kind; an offered task (1) shows unless it is hidden
            // (type 3); states 0 and below never show.
            if(kindOf(row[1]) == kind && (state >= 2 || state == 1 && row[1] != 3)) {
               shown.addElement(row);
            }
         }
      }

      this.rows = new int[shown.size()][];
      shown.copyInto(this.rows);
   }

   // 0 main, 1 side, 2 hidden, by task type (task.ini [3]) as TaskManager counts them.
   private static int kindOf(int type) {
      switch(type) {
      case 1:
         return 0;
      case 3:
         return 2;
      default:
         return 1;
      }
   }

   private static String kindName(int type) {
      switch(type) {
      case 1:
         return "主线";
      case 3:
         return "隐藏";
      default:
         return "支线";
      }
   }

   // Task states: 1 offered, 2 accepted, 3 goal met, 4 done.
   private static String stateName(int state) {
      switch(state) {
      case 1:
         return "可接";
      case 2:
         return "进行中";
      case 3:
         return "可交付";
      case 4:
         return "已完成";
      default:
         return "";
      }
   }

   private static int stateColor(int state) {
      switch(state) {
      case 1:
         return 6;
      case 3:
         return 2;
      case 4:
         return 8;
      default:
         return 0;
      }
   }

   public final void render() {
      super.render();
      Graphics g = EngineCanvas.graphics;
      g.setColor(0);
      g.fillRect(this.boxX - 2, this.boxY - 2, this.boxWidth + 4, this.boxHeight + 4);
      g.setColor(7500402);
      g.drawRect(this.boxX - 2, this.boxY - 2, this.boxWidth + 4, this.boxHeight + 4);
      if(this.showingDetail) {
         this.renderDetail(g);
      } else {
         this.renderList(g);
      }
   }

   private void renderList(Graphics g) {
      GameScreen.textFont.setColorIndex(6);
      // These counts come from TaskManager, not from rows, so they are not limited to the listed
      // tasks.
      GameScreen.textFont.drawString(g, "主线" + TaskManager.getMainCount() + "  支线" + TaskManager.getSideCount() + "  隐藏" + TaskManager.getHiddenCount(), this.boxX + (this.boxWidth >> 1), this.boxY + 1, 17, true);
      g.setColor(16777215);
      g.fillRect(this.boxX, this.listY - 3, this.boxWidth, 1);
      int count = this.rows == null ? 0 : this.rows.length;
      if(count == 0) {
         GameScreen.textFont.setColorIndex(0);
         GameScreen.textFont.drawString(g, "暂无任务", this.boxX + (this.boxWidth >> 1), this.listY + 2, 17, true);
         return;
      }

      int rightX = this.boxX + this.boxWidth - 8;
      for(int line = 0; line < this.listRows; ++line) {
         int index = this.firstRow + line;
         if(index >= count) {
            break;
         }

         int[] row = this.rows[index];
         int[] task = TaskManager.getTaskData(row[0]);
         int rowY = this.listY + line * 16;
         // A long name is cut short before the state label instead of running into it.
         GameScreen.textFont.measureText(stateName(row[2]), null);
         // measureText above must run first, because it sets maxLineWidth to the label width. With
         // boxX 10, boxWidth 220 (rightX 222) and a 36 pixel label, the clip is 222 - 36 - 4 - 10
         // = 172 wide.
         g.setClip(this.boxX, rowY - 1, rightX - TextRenderer.maxLineWidth - 4 - this.boxX, 16);
         GameScreen.textFont.setColorIndex(0);
         // "\1" and "\0" are colour codes: the kind tag is drawn in pair 1, then the name in pair
         // 0.
         GameScreen.textFont.drawString(g, "\\1[" + kindName(row[1]) + "]\\0" + TextLoader.getText(task[1]), this.boxX + 2, rowY + 1, 20, true);
         // Restores the full screen clip so that the state label and the cursor are not cut off.
         g.setClip(0, 0, EngineCanvas.screenWidth, EngineCanvas.screenHeight);
         GameScreen.textFont.setColorIndex(stateColor(row[2]));
         // Anchor 24 is RIGHT|TOP, so the label ends at rightX.
         GameScreen.textFont.drawString(g, stateName(row[2]), rightX, rowY + 1, 24, true);
         // The cursor shows only while the list has the focus (mode 2).
         if(index == this.selected && this.extra == 2) {
            g.setColor(16711680);
            g.drawRect(this.boxX, rowY - 1, this.boxWidth - 7, 16);
         }
      }

      GameMenuScreen.drawScrollBar(this.boxX + this.boxWidth - 4, this.listY, 3, this.listRows * 16 - 4, this.selected, this.listRows, count);
   }

   private void renderDetail(Graphics g) {
      // Detail mode is only entered through openDetail, which needs a non-empty list, so
      // rows[selected] exists here.
      int[] row = this.rows[this.selected];
      int[] task = TaskManager.getTaskData(row[0]);
      int leftX = this.boxX + 2;
      int rightX = this.boxX + this.boxWidth - 2;
      GameScreen.textFont.setColorIndex(2);
      GameScreen.textFont.drawString(g, TextLoader.getText(task[1]), this.boxX + (this.boxWidth >> 1), this.boxY + 1, 17, true);
      GameScreen.textFont.setColorIndex(6);
      GameScreen.textFont.drawString(g, "类型：" + kindName(row[1]), leftX, this.boxY + 17, 20, true);
      GameScreen.textFont.drawString(g, "状态：\\" + stateColor(row[2]) + stateName(row[2]) + "\\0", rightX, this.boxY + 17, 24, true);
      GameScreen.textFont.setColorIndex(0);
      int lineY = this.boxY + 33;
      // Progress is shown for item (1) and kill (2) goals with a target, as on the HUD.
      int goal = task[8];
      if((goal == 1 || goal == 2) && task[10] > 0) {
         String label = goal == 1 ? "物品：" : "杀敌：";
         GameScreen.textFont.drawString(g, label + "\\6" + task[16] + "\\0/\\1" + task[10] + "\\0", leftX, lineY, 20, true);
         lineY += 16;
      }

      // Money (task[12]) and experience (task[13]) each appear only when positive; with neither,
      // the line is left out.
      if(task[12] > 0 || task[13] > 0) {
         StringBuffer reward = new StringBuffer("奖励：");
         if(task[12] > 0) {
            reward.append("金钱\\2").append(task[12]).append("\\0 ");
         }

         if(task[13] > 0) {
            reward.append("经验\\2").append(task[13]).append("\\0");
         }

         GameScreen.textFont.drawString(g, reward.toString(), leftX, lineY, 20, true);
         lineY += 16;
      }

      g.setColor(16777215);
      g.fillRect(this.boxX, lineY, this.boxWidth, 1);
      this.descriptionY = lineY + 3;
      int areaHeight = this.boxY + this.boxHeight - this.descriptionY;
      // This is computed while drawing, and key handling reads it through lastFirstLine, so
      // scrolling is bounded by the last frame drawn.
      this.descriptionRows = GameScreen.textFont.getLinesFitting(areaHeight);
      // At least one row, so that the scroll limit stays meaningful even when the area is too
      // short.
      if(this.descriptionRows < 1) {
         this.descriptionRows = 1;
      }

      if(this.descriptionLines != null) {
         GameScreen.textFont.setColorIndex(0);
         GameScreen.textFont.drawWrapped(g, this.description, this.descriptionLines, leftX, this.descriptionY, this.firstLine, this.descriptionRows, 20, -1);
         GameMenuScreen.drawScrollBar(this.boxX + this.boxWidth - 4, this.descriptionY, 3, areaHeight - 2, this.firstLine, 1, this.lastFirstLine() + 1);
      }
   }

   // The first description line shown once its end is in view.
   private int lastFirstLine() {
      // For example, 12 wrapped lines with 5 visible rows give 7. When all the lines fit, the
      // result is 0 and there is no scrolling.
      int last = this.descriptionLines[0] - this.descriptionRows;
      return last > 0 ? last : 0;
   }

   private void openDetail() {
      int[] task = TaskManager.getTaskData(this.rows[this.selected][0]);
      this.description = TextLoader.getText(task[2]);
      // The 10 pixel margin keeps the text clear of the scroll bar, which sits 4 pixels in from
      // the right edge.
      this.descriptionLines = GameScreen.textFont.wrapText(this.description, this.boxWidth - 10);
      // Stays at 1 until the first render measures the real area, so the scroll limit is briefly
      // too loose.
      this.descriptionRows = 1;
      this.firstLine = 0;
      this.showingDetail = true;
      this.setTab(4);
   }

   public final void setExtra(int mode) {
      // Back from the details returns to the list and keeps the focus on it.
      if(mode == 1 && this.showingDetail) {
         // Mode 2 keeps the list focused, so the cursor still shows after leaving the details.
         mode = 2;
         this.showingDetail = false;
         this.descriptionLines = null;
         this.setTab(3);
      }

      super.setExtra(mode);
   }

   public final boolean accept(Message message) {
      int[] params = message.params;
      switch(message.type) {
      case 2:
         int keys = params[1];
         if(this.showingDetail) {
            // Any bit of 0x102 scrolls up and any bit of 0x4004 scrolls down. When both are set,
            // only up applies.
            if((keys & 0x102) != 0) {
               if(this.firstLine > 0) {
                  --this.firstLine;
               }
            } else if((keys & 0x4004) != 0) {
               if(this.descriptionLines != null && this.firstLine < this.lastFirstLine()) {
                  ++this.firstLine;
               }
            }
         } else {
            int count = this.rows == null ? 0 : this.rows.length;
            if((keys & 0x102) != 0) {
               if(this.selected > 0) {
                  --this.selected;
               }
            } else if((keys & 0x4004) != 0) {
               if(this.selected < count - 1) {
                  ++this.selected;
               }
            } else if((keys & 0x40820) != 0 && count > 0) {
               this.openDetail();
            }

            // The list scrolls so the selected row stays in view.
            if(this.selected < this.firstRow) {
               this.firstRow = this.selected;
            } else if(this.selected >= this.firstRow + this.listRows) {
               // For example, with 15 rows, stepping from selected 14 to 15 moves firstRow from 0
               // to 1.
               this.firstRow = this.selected - this.listRows + 1;
            }
         }
         break;
      default:
         break;
      }

      // Every message counts as handled, including types other than 2.
      return true;
   }

}
