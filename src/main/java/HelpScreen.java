import javax.microedition.lcdui.Graphics;

/**
 * The full-screen help, opened by command 103 (GameContext) and closed with the right soft key;
 * up and down scroll the text. The text is read once as UTF-8 from /help.ini, as AboutScreen
 * reads /about.ini; a missing file leaves only the title.
 */
public final class HelpScreen extends Actor {
   // True while the help is shown; GameScreen hides the HUD meanwhile.
   public static boolean active = false;
   String helpText = "";
   int[] buttons = new int[2];
   short[] lines = null;
   int firstLine;
   int visibleLines;


   public HelpScreen() {
      this.setFlag(32, true);
      this.actionIds = new int[]{2};

      try {
         byte[] data = FrameUtils.readResource("/help.ini");
         if(data != null) {
            this.helpText = new String(data, "UTF-8");
         }
      } catch (Exception e) {
         ;
      }
   }

   public final void show() {
      // A second show() is ignored, so the saved soft keys are never overwritten with the help's
      // own "back" key.
      if(this.hasFlag(16)) {
         return;
      }

      this.setFlag(16, true);
      active = true;
      Message.register(this);
      // The soft keys in force are kept for hide() and only "back" is shown meanwhile.
      this.buttons = GameScreen.getHintIds();
      GameScreen.setHintsEnabled(-1, 2, true);
      // The text is wrapped here, not in the constructor, because the font is made later.
      this.lines = GameScreen.textFont.wrapText(this.helpText, EngineCanvas.screenWidth - 20);
      // The 30 above matches the text's top in render() and the 20 below keeps clear of the
      // soft-key row.
      this.visibleLines = GameScreen.textFont.getLinesFitting(EngineCanvas.screenHeight - 30 - 20);
      // At least one line is kept so that very small screens still draw text and scroll.
      if(this.visibleLines < 1) {
         this.visibleLines = 1;
      }

      this.firstLine = 0;
   }

   public final void hide() {
      if(!this.hasFlag(16)) {
         return;
      }

      this.setFlag(16, false);
      active = false;
      Message.unregister(this);
      // The wrap is redone on the next show().
      this.lines = null;
      GameScreen.showHint(this.buttons, true);
   }

   public final void render() {
      if(!this.hasFlag(16)) {
         return;
      }

      Graphics g = EngineCanvas.graphics;
      int screenWidth = EngineCanvas.screenWidth;
      int screenHeight = EngineCanvas.screenHeight;
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      GameScreen.textFont.setColorIndex(0);
      GameScreen.textFont.drawString(g, "帮助", screenWidth >> 1, 15, 3, true);
      if(this.lines != null) {
         GameScreen.textFont.drawWrapped(g, this.helpText, this.lines, 10, 30, this.firstLine, this.visibleLines, 20, -1);
         // One marker step per scroll position, so the marker reaches the bottom with the last one.
         int lastFirst = this.lastFirstLine();
         GameMenuScreen.drawScrollBar(screenWidth - 6, 30, 3, screenHeight - 30 - 20, this.firstLine, 1, lastFirst + 1);
      }
   }

   // The first line shown once the end of the text is in view.
   private int lastFirstLine() {
      // lines[0] is taken as the wrapped line count; with 12 lines and 8 visible the last first
      // line is 4, and text shorter than the page gives 0.
      int last = this.lines[0] - this.visibleLines;
      return last > 0 ? last : 0;
   }

   public final boolean accept(Message message) {
      int[] params = message.params;
      switch(message.type) {
      case 2:
         if(params[0] == 1) {
            int keys = params[1];
            // Back is tested first, so it wins when pressed together with a scroll key.
            if((keys & 0x80000) != 0) {
               this.hide();
            } else if((keys & 0x102) != 0) {
               if(this.firstLine > 0) {
                  --this.firstLine;
               }
            } else if((keys & 0x4004) != 0) {
               if(this.lines != null && this.firstLine < this.lastFirstLine()) {
                  ++this.firstLine;
               }
            }
         }
         break;
      default:
         break;
      }
      // Every message is taken while the help is open, as AboutScreen does.
      return true;
   }

}
