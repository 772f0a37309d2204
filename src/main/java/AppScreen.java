/**
 * Hosts a set of GameMenuScreen sub-screens and shows one at a time, the one at the static
 * selectedIndex, which every instance shares. open and openAt reset the index to 0, set flag 16,
 * register for messages and call onOpen on the first sub-screen. openAt also stores the tab in
 * GameMenuScreen.pendingTab before onOpen runs, so the sub-screen can read it there. render draws
 * the selected sub-screen only while flag 16 is set, and hide undoes open by clearing the flag,
 * unregistering and calling onHide. Each sub-screen's extra value acts as a mode: in mode 1 the
 * keys switch sub-screens or close the screen, otherwise most keys go to the sub-screen.
 */
public final class AppScreen extends Actor {
   private GameMenuScreen[] items;
   private static int selectedIndex;   // currently focused sub-screen

   public AppScreen() {
      // Lists 2 and 3, the two message types that accept handles.
      this.actionIds = new int[]{2, 3};
   }

   public final void open(GameMenuScreen[] menus) {
      selectedIndex = 0;
      this.items = menus;
      this.setFlag(16, true);
      Message.register(this);
      this.items[selectedIndex].onOpen();
   }

   public final void openAt(GameMenuScreen[] menus, int tabIndex) {
      selectedIndex = 0;
      this.items = menus;
      GameMenuScreen.pendingTab = tabIndex;
      this.setFlag(16, true);
      Message.register(this);
      menus[selectedIndex].onOpen();
   }

   protected final void render() {
      if(!this.hasFlag(16)) {
         return;
      } else {
         this.items[selectedIndex].render();
         // Restores a full-screen clip after the sub-screen draws, so drawing after this is not
         // limited by any clip the sub-screen set.
         EngineCanvas.graphics.setClip(0, 0, EngineCanvas.screenWidth, EngineCanvas.screenHeight);
      }
   }

   public final void hide() {
      if(!this.hasFlag(16)) {
         return;
      } else {
         this.setFlag(16, false);
         Message.unregister(this);
         this.items[selectedIndex].onHide();
      }
   }

   public final boolean accept(Message msg) {
      // input is swallowed while a cutscene script runs, unless qteSuccess is set
      if(GameScreen.actorScript.isPlaying() && !QteScreen.qteSuccess) {
         return true;
      } else {
         // save reference to items array locally
         GameMenuScreen[] menus = items;
         int idx = selectedIndex;   // current menu index

         switch(msg.type) {
         case 2:
            if(msg.params[0] == 1) {
               int key = msg.params[1];   // key pressed

               int currentMode = menus[idx].extra;

               // When the mode is already 1 this key closes the screen, otherwise it first puts
               // the sub-screen into mode 1.
               if((key & 0x80000) != 0) {
                  if(currentMode == 1) {
                     hide();
                  } else {
                     menus[idx].setExtra(1);
                  }

                  // A sub-screen that sets closeOnBack is closed by this key straight away,
                  // whatever mode it is in.
                  if(menus[idx].closeOnBack) {
                     hide();
                  }
               } else if((key & 0x40820) != 0) {
                  if(currentMode == 1) {
                     menus[idx].setExtra(2);
                  } else {
                     menus[idx].accept(msg);

                  }
               } else if((key & 0x551e) != 0) {
                  if(currentMode == 1) {
                     int nMenus = menus.length;
                     if(nMenus > 1) {
                        // left / right keys switch sub-menu
                        if((key & 0x408) != 0) {
                           menus[idx].onHide();
                           // Wraps around: with 3 sub-screens, moving back from index 0 gives (0 -
                           // 1 + 3) % 3 = 2.
                           idx = (idx - 1 + nMenus) % nMenus;
                           // The new index goes into the static field before onOpen, because
                           // render and hide read selectedIndex rather than the local copy.
                           menus[selectedIndex = idx].onOpen();
                        } else if((key & 0x1010) != 0) {
                           menus[idx].onHide();
                           // Moving forward from index 2 of 3 gives (2 + 1 + 3) % 3 = 0.
                           idx = (idx + 1 + nMenus) % nMenus;
                           menus[selectedIndex = idx].onOpen();
                        }
                     }
                  } else {
                     menus[idx].accept(msg);
                  }
               }
            }
            break;

         case 3:
            menus[idx].accept(msg);
            break;
         }

         // After any message that is not swallowed, a QTE that has both succeeded and finished has
         // its state reset.
         if(QteScreen.qteSuccess && QteScreen.qteFinished) {
            GameScreen.qteScreen.resetState();
         }

         return true;
      }
   }
}
