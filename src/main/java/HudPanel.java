import javax.microedition.lcdui.Graphics;

/**
 * The in-play HUD: the HP, MP and EXP bars, the low-HP warning, the quest ticker, the stage kill
 * count and the six hotkey slots. GameScreen shows it when a scene of a chapter above 0 (but not
 * 33) has loaded and hides it in clearScene; in between, cutscenes clear and set flag 16 around
 * themselves, and it draws only while flag 16 is set. It uses the shared UI sheet 4: label frames 93-95,
 * bar frames 96-98 over the bar background 99, slot box 104 and key labels 84-89, as the game
 * menu and the hotkey panel do.
 */
public final class HudPanel extends Actor {
   // Full width of each bar and the filled part of it. show() reads the widths from the sheet;
   // BattleView writes the filled parts whenever HP, MP or experience change.
   public static int hpBarWidth;
   public static int hpBarClipWidth;
   public static int mpBarWidth;
   public static int mpBarClipWidth;
   public static int expBarWidth;
   public static int expBarClipWidth;
   // Set by BattleView while HP is at or below 20%; the screen edge then blinks red.
   public static boolean alarmActive;
   // Quest lines from TaskManager, at most 10 with unused slots null; one at a time scrolls
   // through the ticker.
   private static String[] scrollLines = null;
   private static int lineIndex;
   private static int scrollTime;
   private SpriteSheet sheet = null;
   private int barHeight;
   // Set by show() and cleared by hide(). Cutscene ends set flag 16 again in any scene (command
   // 138), so the HUD also needs this to stay off where show() never ran, such as the title.
   private boolean inPlay;


   public HudPanel() {
   }

   public final void show() {
      this.setFlag(16, true);
      this.inPlay = true;
      // The sheet is loaded once and kept, like the game menu's.
      if(this.sheet == null) {
         this.sheet = ResourceLoader.load(4);
      }

      // When sheet 4 has no file, the widths keep their old values and render skips the bars.
      if(this.sheet != null) {
         hpBarWidth = this.sheet.getFrameWidth(96);
         mpBarWidth = this.sheet.getFrameWidth(97);
         expBarWidth = this.sheet.getFrameWidth(98);
         this.barHeight = this.sheet.getFrameHeight(96);
      }

      // The filled parts are worked out again for the new widths at once, instead of waiting for
      // the next change of HP, MP or experience.
      BattleView hero = GameScreen.player;
      // There is no hero before the player is created, and then there are no bars to fill.
      if(hero != null) {
         hero.onDamaged();
         hero.updateMpBar();
         hero.updateExpBar();
      }
   }

   public final void hide() {
      this.setFlag(16, false);
      this.inPlay = false;
   }

   // null clears the ticker. A refresh keeps the line being shown; only when that line is gone
   // does the ticker start again from the first one.
   public static void setScrollLines(String[] lines) {
      scrollLines = lines;
      // The null and length checks come before lines[lineIndex], so a shorter or null array never
      // indexes out of range.
      if(lines == null || lineIndex >= lines.length || lines[lineIndex] == null) {
         lineIndex = 0;
         scrollTime = 0;
      }
   }

   public final void render() {
      // Flag 16 alone is not enough, because cutscenes set it again outside play.
      if(!this.hasFlag(16) || !this.inPlay) {
         return;
      }

      int sw = EngineCanvas.screenWidth;
      int sh = EngineCanvas.screenHeight;
      Graphics g = EngineCanvas.graphics;
      if(this.sheet != null) {
         this.drawBar(g, 2, 2, 93, 96, hpBarClipWidth);
         this.drawBar(g, 2, 10, 94, 97, mpBarClipWidth);
         this.drawBar(g, 2, 18, 95, 98, expBarClipWidth);
      }

      // Draws only while a stage goal is shown.
      GameScreen.drawKillCount(sw - 2, 2);
      // The six slots, 20 pixels apart, sit centred at the bottom between the soft-key hints, and
      // the ticker runs just above them.
      int slotY = sh - 22;
      // The strip is charHeight + 2 high. Placing it charHeight + 4 above the slots leaves a
      // 2-pixel gap. For example, with charHeight 12 and sh 320: slots at 298, strip 282-296.
      this.drawTicker(g, sw, sh, slotY - GameScreen.textFont.charHeight - 4);
      // (sw - 120) >> 1, because shift binds looser than minus. 120 is six slots of 20 pixels, so
      // on a 240-wide screen the row starts at 60.
      this.drawHotkeys(g, sw - 120 >> 1, slotY);
      // Bit 3 of the frame counter turns the border on for 8 frames, then off for 8.
      if(alarmActive && (EngineCanvas.frameCount & 8) == 0) {
         g.setColor(16711680);
         g.drawRect(0, 0, sw - 1, sh - 1);
         g.drawRect(1, 1, sw - 3, sh - 3);
      }
   }

   // The label frame, then the bar background and the bar frame clipped to the filled width, as
   // GameMenuScreen.drawClippedBar draws them.
   private void drawBar(Graphics g, int drawX, int drawY, int labelFrame, int barFrame, int fillWidth) {
      this.sheet.drawFrame(g, labelFrame, drawX, drawY, 0, 0, 0);
      int barX = drawX + 18;
      this.sheet.drawFrame(g, 99, barX, drawY, 0, 0, 0);
      if(fillWidth > 0) {
         // Only the first fillWidth pixels of the bar frame show over the background.
         g.setClip(barX, drawY, fillWidth, this.barHeight);
         this.sheet.drawFrame(g, barFrame, barX, drawY, 0, 0, 0);
         // The full-screen clip is restored so that later HUD drawing is not cut to the bar.
         g.setClip(0, 0, EngineCanvas.screenWidth, EngineCanvas.screenHeight);
      }
   }

   // Slot k holds what HotkeyPanel keeps for key k: the icon, the item count for items, and for
   // skills a shade over the icon that shrinks as the cooldown (slot[2] of slot[3]) runs out.
   private void drawHotkeys(Graphics g, int drawX, int drawY) {
      HotkeyPanel panel = GameScreen.hotkeyPanel;
      if(panel == null) {
         return;
      }

      for(int k = 0; k < 6; ++k) {
         int sx = drawX + k * 20;
         int[] slot = panel.getSlot(k);
         if(this.sheet != null) {
            this.sheet.drawFrame(g, 104, sx, drawY, 0, 0, 0);
         }

         AnimationPlayer icon = panel.icons[k];
         // An empty slot (slot[1] 0) shows only its box and key label.
         if(slot[1] > 0 && icon != null) {
            icon.setPosition(sx + 2, drawY + 2);
            icon.tick();
            icon.paint();
            if(slot[0] == 1) {
               GameScreen.textFont.setColorIndex(0);
               GameScreen.textFont.drawString(g, "" + slot[6], sx + 19, drawY + 19, 40, true);
            } else if(slot[0] == 2 && slot[2] > 0 && slot[3] > 0) {
               // The shade height is the remaining share of 16 pixels. For example, 3 of 12 left
               // gives 4 pixels, drawn from the bottom of the icon up.
               int shade = 16 * slot[2] / slot[3];
               // A remaining time above the total would overflow the icon.
               if(shade > 16) {
                  shade = 16;
               }

               EngineCanvas.setFillColor(0xAF000000);
               EngineCanvas.fillRect(g, sx + 2, drawY + 2 + 16 - shade, 16, shade);
            }
         }

         if(this.sheet != null) {
            this.sheet.drawFrame(g, 84 + k, sx + 11, drawY + 2, 0, 0, 0);
         }
      }
   }

   // The current quest line enters at the right edge and moves left at 40 pixels a second; once
   // it has left the screen the next line follows.
   private void drawTicker(Graphics g, int sw, int sh, int drawY) {
      String line = currentLine();
      if(line == null) {
         return;
      }

      TextRenderer font = GameScreen.textFont;
      int stripHeight = font.charHeight + 2;
      // measureText leaves the width in TextRenderer.maxLineWidth, which is read next.
      font.measureText(line, null);
      int lineWidth = TextRenderer.maxLineWidth;
      // scrollTime is in milliseconds. After 1500 ms the text starts 60 pixels left of the right
      // edge.
      int textX = sw - scrollTime * 40 / 1000;
      EngineCanvas.setFillColor(0x80000000);
      EngineCanvas.fillRect(g, 0, drawY, sw, stripHeight);
      g.setClip(0, drawY, sw, stripHeight);
      font.setColorIndex(0);
      font.drawString(g, line, textX, drawY + 1, 20, true);
      g.setClip(0, 0, sw, sh);
      scrollTime += EngineCanvas.frameTime;
      // lineIndex may pass the array end here; currentLine wraps it with a modulo.
      if(textX + lineWidth < 0) {
         ++lineIndex;
         scrollTime = 0;
      }
   }

   // The first line from lineIndex on that is set, wrapping round the array; null when none is.
   private static String currentLine() {
      String[] lines = scrollLines;
      if(lines == null) {
         return null;
      }

      for(int i = 0; i < lines.length; ++i) {
         // Wrapping starts at lineIndex, so a refresh resumes with the line being shown.
         int index = (lineIndex + i) % lines.length;
         if(lines[index] != null) {
            lineIndex = index;
            return lines[index];
         }
      }

      return null;
   }

   public final boolean accept(Message message) {
      return false;
   }

}
