/**
 * Shows a full-screen about page. The constructor loads about.ini as UTF-8 text and leaves the
 * text empty if the resource is missing or reading fails. render draws a black screen with the
 * title and the wrapped text, but only while flag 16 is set. A type-2 message with the matching
 * key bit calls onHide, which clears flag 16, unregisters from messages and shows the hints stored
 * in buttons.
 */
public final class AboutScreen extends Actor {
   String aboutText = "";
   int textX;
   int textY;
   int titleX;
   int titleY;
   int[] buttons = new int[2];
   short[] lines = null;


   public AboutScreen() {
      this.setFlag(32, true);
      this.actionIds = new int[]{2};

      try {
         byte[] data = FrameUtils.readResource("/about.ini");
         if(data != null) {
            this.aboutText = new String(data, "UTF-8");
         }
      } catch (Exception e) {
         ;
      }
   }

   public final void render() {
      if(!this.hasFlag(16)) {
         return;
      }

      EngineCanvas.graphics.setColor(0);
      EngineCanvas.graphics.fillRect(0, 0, EngineCanvas.screenWidth, EngineCanvas.screenHeight);
      GameScreen.textFont.setColorIndex(0);
      GameScreen.textFont.drawString(EngineCanvas.graphics, "关于", this.titleX, this.titleY, 3, true);
      GameScreen.textFont.drawWrapped(EngineCanvas.graphics, this.aboutText, this.lines, this.textX, this.textY, 0, -1, 3, -1);
   }

   public final void onHide() {
      if(!this.hasFlag(16)) {
         return;
      }

      this.setFlag(16, false);
      Message.unregister(this);
      GameScreen.showHint(this.buttons, true);
   }

   public final boolean accept(Message message) {
      int[] params = message.params;
      switch(message.type) {
      case 2:
         int keys = params[1];
         // The shift binds tighter than the &, so this tests bit 19 (8 << 16 = 524288) of the key
         // bits; accept returns true whether or not the bit is set.
         if((keys & 8 << 16) != 0) {
            this.onHide();
         }
         break;
      default:
         break;
      }
      return true;
   }

}
