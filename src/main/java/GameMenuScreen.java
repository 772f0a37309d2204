/**
 * Draws the shared frame of a tabbed in-game menu and offers static drawing helpers that all work
 * on one sprite sheet held in static fields. onOpen sets flag 16 and, on first use, loads resource
 * 4 into menuAnimation and takes its sheet. setTab then reads frame sizes from that sheet to place
 * the window, bottom panel and tab bar, so it must run after the sheet is loaded. render draws the
 * frame, gold, two buttons and the tabs. loadAttributes and previewEquip fill attributes and
 * attributeDeltas from the player's stat totals. drawNumber, drawNumberWithIcon and drawClippedBar
 * use spriteSheet without a null check.
 */
public class GameMenuScreen extends Actor {

   /**
    * Static, so every menu instance shares one animation player and one sheet; they are loaded
    * once by the first onOpen.
    */
   public static AnimationPlayer menuAnimation = null;
   public static SpriteSheet spriteSheet = null;
   /**
    * Reused by drawItemIcon for every icon; each call rebinds its sheet, position and animation.
    */
   public static AnimationPlayer iconPlayer = null;
   public int width;
   public int height;
   public int x;
   public int y;
   /**
    * Static and set by setTab; render draws tabs only for values 0 to 4, and drawTabs highlights
    * the fourth name for both 3 and 4.
    */
   public static int tabIndex;
   public static int pendingTab;
   public String title = "";
   public boolean closeOnBack;
   public int borderTileWidth;
   public int borderTileHeight;
   private int panelWidth;
   private int panelHeight;
   private int panelX;
   private int panelY;
   private int panelLeftWidth;
   private int panelMidWidth;
   private int panelRightWidth;
   private int tabBarWidth;
   private int tabBarX;
   private int tabBarY;
   private int tabLeftWidth;
   private int tabMidWidth;
   private int tabRightWidth;
   /**
    * True from onOpen until onHide clears it.
    */
   public static boolean isOpen = false;
   /**
    * Space kept free at each side of the window when drawTabs spreads the tab names.
    */
   private static int tabPadding = 14;
   private static int tabButtonWidth = 24;
   private static String[] tabNames = new String[]{"人物", "背包", "技能", "任务"};
   private int strength;
   private int agility;
   private int vitality;
   private int intelligence;
   private int attack;
   private int defense;
   private int dodge;
   private int hit;
   private int crit;
   private int toughness;
   private int maxHp;
   private int maxMp;
   /**
    * Twelve values in the order strength, agility, vitality, intelligence, attack, defense, dodge,
    * hit, crit, toughness, maxHp, maxMp; after previewEquip they already include the previewed
    * change.
    */
   public int[] attributes = null;
   /**
    * One entry per attribute: 1 if the preview raises it, -1 if it lowers it, 0 if unchanged.
    */
   public int[] attributeDeltas = null;
   /**
    * Equipment slot of the previewed item, or -1 when no preview is shown.
    */
   public int previewSlot = -1;


   public final void setTitle(String title) {
      this.title = title;
   }

   public void setTab(int tab) {
      tabIndex = tab;
      this.width = 176;
      this.height = 204;
      // Subtraction runs before the shift, so this centres the window; on a 240-pixel-wide screen
      // x = (240 - 176) >> 1 = 32.
      this.x = EngineCanvas.screenWidth - this.width >> 1;
      this.y = EngineCanvas.screenHeight - this.height >> 1;
      this.initFrameMetrics(spriteSheet, 3, 5);
      SpriteSheet sheet = spriteSheet;
      this.panelLeftWidth = sheet.getFrameWidth(15);
      this.panelMidWidth = sheet.getFrameWidth(16);
      this.panelRightWidth = sheet.getFrameWidth(17);
      // With the fixed width of 176 the panel is 84 pixels wide.
      this.panelWidth = this.width - 92;
      // The panel height is the width of its middle frame (16), not a height read from the sheet.
      this.panelHeight = this.panelMidWidth;
      // Centres the panel horizontally: (176 - 84) >> 1 = 46, so panelX = x + 46.
      this.panelX = this.x + (this.width - this.panelWidth >> 1);
      // Places the panel's bottom 7 pixels above the window's bottom edge, the same margin as the
      // two buttons in render.
      this.panelY = this.y + this.height - this.panelHeight - 7;
      this.initTabBar(spriteSheet, 12, 14, 13);
   }

   public void onOpen() {
      super.setExtra(1);
      this.setFlag(16, true);
      // The sheet is loaded only on the first open, and spriteSheet is assigned only in this
      // branch.
      if(menuAnimation == null) {
         this.setAnimationData(ResourceLoader.load(4));
         spriteSheet = menuAnimation.getSheet();
      }

      isOpen = true;
      GameScreen.disableHints();
   }

   /**
    * The frame arguments are not read: the tile width always comes from frame 5 and the height
    * from frame 3, which matches what setTab passes.
    */
   public final void initFrameMetrics(SpriteSheet sheet, int heightFrame, int widthFrame) {
      this.borderTileWidth = sheet.getFrameWidth(5);
      this.borderTileHeight = sheet.getFrameHeight(3);
   }

   /**
    * The frame arguments are not read: frames 12, 14 and 13 are always used. The bar is 20 pixels
    * wider than the window and starts 10 pixels to its left, so it overhangs by 10 on each side.
    */
   public final void initTabBar(SpriteSheet sheet, int leftFrame, int midFrame, int rightFrame) {
      this.tabLeftWidth = sheet.getFrameWidth(12);
      this.tabMidWidth = sheet.getFrameWidth(14);
      this.tabRightWidth = sheet.getFrameWidth(13);
      this.tabBarWidth = this.width + 20;
      this.tabBarX = this.x - 10;
      this.tabBarY = this.y;
   }

   public void onHide() {
      // Flag 16 is set in onOpen; leaving early makes a second hide do nothing.
      if(!this.hasFlag(16)) {
         return;
      }

      this.setFlag(16, false);
      isOpen = false;
      // The in-play hints come back only if no cutscene is playing, so a running script keeps its own.
      if(!GameScreen.actorScript.isPlaying()) {
         GameScreen.setHintsEnabled(11, 12, true);
      }
   }

   public void render() {
      // The frame starts 22 pixels below y, which leaves the top strip free for the tab bar drawn
      // at y.
      FrameUtils.drawFrame(this.x, this.y + 22, this.width, this.height - 22, spriteSheet, this.borderTileWidth, this.borderTileHeight, 3, 4, 5, 6, 7, 8, 9, 10, 2, -1, true);
      FrameUtils.drawEdges(this.panelX, this.panelY, this.panelWidth, spriteSheet, 15, 16, 17, this.panelLeftWidth, this.panelMidWidth, this.panelRightWidth);
      int gold = GameScreen.player.getMoney();
      GameScreen.textFont.setColorIndex(6);
      GameScreen.textFont.drawString(EngineCanvas.graphics, "" + gold, this.x + this.width - 28 - 10 - 10, this.panelY + 1, 24, true);
      EngineCanvas.graphics.setColor(0);
      // Both buttons are 28 by 16 with their bottom 7 pixels above the window's bottom. The left
      // button starts at x + 8 and the right one ends 8 pixels before the right edge.
      int buttonY = this.y + this.height - 16 - 7;
      EngineCanvas.graphics.fillRect(this.x + 8, buttonY, 28, 16);
      EngineCanvas.graphics.fillRect(this.x + this.width - 28 - 8, buttonY, 28, 16);
      EngineCanvas.graphics.setColor(14606287);
      EngineCanvas.graphics.drawRect(this.x + 8, buttonY, 28, 16);
      EngineCanvas.graphics.drawRect(this.x + this.width - 28 - 8, buttonY, 28, 16);
      GameScreen.textFont.setColorIndex(0);
      GameScreen.textFont.drawString(EngineCanvas.graphics, "确定", this.x + 8 + 1, this.y + this.height - 16 - 7 + 1, 20, true);
      GameScreen.textFont.drawString(EngineCanvas.graphics, "返回", this.x + this.width - 28 - 8 + 1, this.y + this.height - 16 - 7 + 1, 20, true);
      // Any tabIndex outside 0 to 4 leaves the tab bar undrawn.
      boolean showTabs = false;
      switch(tabIndex) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
         showTabs = true;
      }

      if(showTabs) {
         this.drawTabs();
      }
   }

   public static void drawSlot(int drawX, int drawY) {
      if(spriteSheet != null) {
         spriteSheet.drawFrame(0, drawX, drawY, 0);
      }
   }

   public static void drawCursor(int drawX, int drawY) {
      if(spriteSheet != null) {
         spriteSheet.drawFrame(1, drawX, drawY, 0);
      }
   }

   public static void drawTitleBar(int drawX, int drawY) {
      if(spriteSheet != null) {
         spriteSheet.drawFrame(11, drawX, drawY, 0);
      }
   }

   /**
    * The item data row gives the sprite resource id at index 1 and the animation id at index 2.
    * The shared player is created on first use, set up for this icon, advanced one tick and
    * painted at the given position.
    */
   public static void drawItemIcon(int itemId, int posX, int posY) {
      try {
         int[] itemData = ItemEntry.getItemData(itemId);
         int spriteId = itemData[1];
         int animId = itemData[2];
         SpriteSheet sheet = ResourceLoader.load(spriteId);
         if(iconPlayer == null) {
            iconPlayer = AnimationPlayer.create();
         }

         if(iconPlayer != null) {
            iconPlayer.setSheet(sheet);
            iconPlayer.setPosition(posX, posY);
            iconPlayer.startLooping(animId);
            iconPlayer.tick();
            iconPlayer.paint();
         }
      } catch (Exception e) {
         // A bad item id or a short data row is swallowed, and the icon is not drawn.
         new StringBuffer().append("配置错误，itemID = ").append(itemId);
      }
   }

   public static void drawEquippedMark(int drawX, int drawY) {
      if(spriteSheet != null) {
         spriteSheet.drawFrame(109, drawX, drawY, 0);
      }
   }

   /**
    * A null sheet returns before the player is created; otherwise the shared player is created on
    * first call and bound to the sheet.
    */
   public final void setAnimationData(SpriteSheet sheet) {
      if(sheet == null) {
         return;
      }

      if(menuAnimation == null) {
         menuAnimation = AnimationPlayer.create();
      }

      menuAnimation.setSheet(sheet);
   }

   public boolean accept(Message message) {
      return false;
   }

   // Draws a vertical scroll track with a marker for the current position; only shown when there are more entries than fit.
   public static void drawScrollBar(int barX, int barY, int barWidth, int barHeight, int position, int visibleCount, int totalCount) {
      if(totalCount > visibleCount) {
         EngineCanvas.graphics.setColor(16777215);
         EngineCanvas.graphics.drawRect(barX, barY, 3, barHeight);
         // The track spans barHeight - 3 pixels across totalCount - 1 steps, and the first
         // remainder steps are one pixel longer so the positions fill the track exactly. With
         // barHeight 45 and totalCount 5: step 10, remainder 2, so positions 1, 3 and 4 give
         // markerY offsets 11, 32 and 42.
         int step = (barHeight - 3) / (totalCount - 1);
         int remainder = (barHeight - 3) % (totalCount - 1);
         int markerY;
         if(position <= remainder) {
            markerY = barY + position * (step + 1);
         } else {
            markerY = barY + (position - remainder) * step + remainder * (step + 1);
         }

         // A position equal to totalCount, one past the last index, is pinned to the bottom of the
         // track.
         if(position == totalCount) {
            markerY = barY + barHeight - 3;
         }

         EngineCanvas.graphics.setColor(16711680);
         // The 2 by 2 marker sits inside the 3-pixel-wide outline.
         EngineCanvas.graphics.fillRect(barX + 1, markerY + 1, 2, 2);
      }
   }

   private void drawTabs() {
      FrameUtils.drawEdges(this.tabBarX, this.tabBarY, this.tabBarWidth, spriteSheet, 12, 14, 13, this.tabLeftWidth, this.tabMidWidth, this.tabRightWidth);
      int count = tabNames.length;
      // Splits the inner width evenly among the names: (176 - 28) / 4 - 24 = 13 pixels of gap, so
      // each tab takes 37 pixels. Tab 0 is drawn at x + 20 and tab 1 at x + 57.
      int gap = (this.width - (tabPadding << 1)) / count - tabButtonWidth;

      for(int tab = 0; tab < count; ++tab) {
         int color = -1;
         // The selected tab gets colour index 6 and the others 0. A tabIndex outside 0 to 4 leaves
         // color at -1, so the font keeps its current colour.
         switch(tabIndex) {
         case 0:
            if(tab == 0) {
               color = 6;
            } else {
               color = 0;
            }
            break;
         case 1:
            if(tab == 1) {
               color = 6;
            } else {
               color = 0;
            }
            break;
         case 2:
            if(tab == 2) {
               color = 6;
            } else {
               color = 0;
            }
            break;
         case 3:
            if(tab == 3) {
               color = 6;
            } else {
               color = 0;
            }
            break;
         case 4:
            if(tab == 3) {
               color = 6;
            } else {
               color = 0;
            }
         }

         if(color != -1) {
            GameScreen.textFont.setColorIndex(color);
         }

         GameScreen.textFont.drawString(EngineCanvas.graphics, tabNames[tab], this.x + (gap >> 1) + tab * (tabButtonWidth + gap) + tabPadding, this.y + 4, 20, true);
      }

   }

   // Draws the digits of value as sprite frames of the given style; align 0 draws rightwards from x,
   // otherwise the digits end at x. Returns the horizontal offset reached.
   public static int drawNumber(int drawX, int drawY, int value, int style, int align) {
      String digits = String.valueOf(value);
      int length = digits.length();
      int offset = 0;
      // An unknown style keeps base frame 0. Each style's digits are consecutive frames from its
      // base; styles 0 to 4 start 11 frames apart, and style 5 starts 10 frames after style 4.
      int baseFrame = 0;
      switch(style) {
      case 0:
         baseFrame = 20;
         break;
      case 1:
         baseFrame = 31;
         break;
      case 2:
         baseFrame = 42;
         break;
      case 3:
         baseFrame = 53;
         break;
      case 4:
         baseFrame = 64;
         break;
      case 5:
         baseFrame = 74;
         break;
      default:
         break;
      }

      if(length == 0) {
         return 0;
      } else {
         if(align == 0) {
            for(int i = 0; i < length; ++i) {
               // Subtracting 48, the code of '0', turns the digit character into its offset from
               // the style's base frame.
               int frame = baseFrame + digits.charAt(i) - 48;
               spriteSheet.drawFrame(EngineCanvas.graphics, frame, drawX + offset, drawY, 0, 0, 0);
               offset += spriteSheet.getFrameWidth(frame) + 1;
            }
         } else {
            // Right alignment walks the digits from last to first and moves left before each draw.
            // For "42" with 5-pixel digits, '2' is drawn at drawX - 6, '4' at drawX - 12, and -12
            // is returned.
            for(int i = length - 1; i >= 0; --i) {
               int frame = baseFrame + digits.charAt(i) - 48;
               offset -= spriteSheet.getFrameWidth(frame) + 1;
               spriteSheet.drawFrame(EngineCanvas.graphics, frame, drawX + offset, drawY, 0, 0, 0);
            }
         }

         // Positive for left alignment (one pixel past the last digit), negative for right
         // alignment (the left edge relative to drawX).
         return offset;
      }
   }

   /**
    * Draws secondValue ending at drawX, frame 52 four pixels left of its left edge, then
    * firstValue ending at that same point; the last parameter is not read.
    */
   public final void drawNumberWithIcon(int drawX, int drawY, int firstValue, int secondValue, int style, int unused) {
      int offset = drawNumber(drawX, drawY, secondValue, style, 1);
      spriteSheet.drawFrame(EngineCanvas.graphics, 52, drawX + offset - 4, drawY, 0, 0, 0);
      offset -= 4;
      drawNumber(drawX + offset, drawY, firstValue, style, 1);
   }

   // Draws the bar background and then the bar frame clipped to the share value / max of its width.
   public static void drawClippedBar(int drawX, int drawY, int value, int max, int frame) {
      int barWidth = spriteSheet.getFrameWidth(frame);
      int barHeight = spriteSheet.getFrameHeight(frame);
      int current = value;
      int limit = max;
      if(max <= 0) {
         limit = value;
      }

      // Covers a value and limit that are equal and not positive, such as 0 and 0: the bar is
      // drawn full and the division below never sees a zero limit. Example: barWidth 60, value 30,
      // max 120 gives fillWidth 15; a max of 0 or below with a positive value draws the full bar.
      if(value == limit && value <= 0) {
         current = 1;
         limit = 1;
      }

      int fillWidth = barWidth * current / limit;
      // Frame 99 is drawn unclipped behind the bar, so the unfilled part shows it.
      spriteSheet.drawFrame(EngineCanvas.graphics, 99, drawX, drawY, 0, 0, 0);
      EngineCanvas.graphics.setClip(drawX, drawY, fillWidth, barHeight);
      spriteSheet.drawFrame(EngineCanvas.graphics, frame, drawX, drawY, 0, 0, 0);
      // Restores the clip to the whole screen, for later drawing.
      EngineCanvas.graphics.setClip(0, 0, EngineCanvas.screenWidth, EngineCanvas.screenHeight);
   }

   /**
    * Also resets attributeDeltas to all zeros, which ends any shown preview; clearPreview relies
    * on this.
    */
   public final void loadAttributes() {
      // Requires the player to be a BattleView whose stats are SkillRecords with at least 12
      // totals.
      SkillRecords stats = (SkillRecords) GameScreen.player.stats;
      int[] totals = stats.totalStats;
      this.strength = totals[0];
      this.agility = totals[1];
      this.vitality = totals[2];
      this.intelligence = totals[3];
      this.attack = totals[4];
      this.defense = totals[5];
      this.dodge = totals[6];
      this.hit = totals[7];
      this.crit = totals[8];
      this.toughness = totals[9];
      this.maxHp = totals[10];
      this.maxMp = totals[11];
      this.attributes = new int[]{this.strength, this.agility, this.vitality, this.intelligence, this.attack, this.defense, this.dodge, this.hit, this.crit, this.toughness, this.maxHp, this.maxMp};
      this.attributeDeltas = new int[this.attributes.length];
   }

   // Previews how equipping the item would change the attributes compared with the item in the same slot.
   public final void previewEquip(ValueSnapshot snapshot) {
      int itemId = snapshot.intValues[1];
      // An empty item id ends the preview and restores the plain totals.
      if(itemId <= 0) {
         this.clearPreview();
         return;
      }

      int quality = ItemEntry.getItemQuality(itemId);
      // Items with a non-zero quality return without touching the current preview.
      if(quality != 0) {
         return;
      }

      // parseBonuses fills up to 23 bonus entries, but only the first 12 are used, matching the
      // attributes order.
      int[] newBonuses = new int[23];
      int[] oldBonuses = new int[23];
      SkillRecords stats = (SkillRecords) GameScreen.player.stats;
      String bonusText = snapshot.stringValues[0];
      if(bonusText != null && bonusText.length() > 0) {
         stats.parseBonuses(newBonuses, bonusText, null);
      }

      int[] newValues = new int[]{newBonuses[0], newBonuses[1], newBonuses[2], newBonuses[3], newBonuses[4], newBonuses[5], newBonuses[6], newBonuses[7], newBonuses[8], newBonuses[9], newBonuses[10], newBonuses[11]};
      this.previewSlot = ItemEntry.getEquipSlot(snapshot.intValues[1]);
      int equippedId = stats.equipIds[this.previewSlot];
      // A negative id means the slot is empty, so the old bonuses stay all zero and the whole new
      // bonus counts as change.
      if(equippedId >= 0) {
         ValueSnapshot equipped = ItemStore.getSlot(0, equippedId);
         String equippedText = equipped.stringValues[0];
         if(equippedText != null && equippedText.length() > 0) {
            stats.parseBonuses(oldBonuses, equippedText, null);
         }
      }

      int[] oldValues = new int[]{oldBonuses[0], oldBonuses[1], oldBonuses[2], oldBonuses[3], oldBonuses[4], oldBonuses[5], oldBonuses[6], oldBonuses[7], oldBonuses[8], oldBonuses[9], oldBonuses[10], oldBonuses[11]};
      // Rebuilt from the base totals on each call, so previewing several items in turn never
      // stacks their changes.
      this.attributes = new int[]{this.strength, this.agility, this.vitality, this.intelligence, this.attack, this.defense, this.dodge, this.hit, this.crit, this.toughness, this.maxHp, this.maxMp};
      if(this.attributeDeltas == null) {
         this.attributeDeltas = new int[this.attributes.length];
      }

      // Example: strength 10, the new item gives +3 and the equipped one +1, so attributes[0]
      // becomes 12 and its delta is 1.
      for(int i = this.attributes.length - 1; i >= 0; --i) {
         int delta = newValues[i] - oldValues[i];
         this.attributes[i] += delta;
         if(delta > 0) {
            this.attributeDeltas[i] = 1;
         } else if(delta < 0) {
            this.attributeDeltas[i] = -1;
         } else {
            this.attributeDeltas[i] = 0;
         }
      }
   }

   public final void clearPreview() {
      this.loadAttributes();
      this.previewSlot = -1;
   }

}
