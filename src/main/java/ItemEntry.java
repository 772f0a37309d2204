/*
 * Models item drops lying in the world, plus static lookups over the item tables. create takes a
 * pooled or new entry, copies the item's config row into attrs and starts its life timer. render
 * runs update every frame, which tries a bag pickup when the player's bounds overlap the item and
 * counts the timer down. recycle unregisters the entry and returns it to a pool of at most 10. The
 * static helpers load their ini tables on first use and read fixed columns of an item row: 0
 * category, 4 required level, 5 job mask, 14 attribute key.
 */
import java.util.Hashtable;
import java.util.Vector;

public final class ItemEntry extends Actor {
   /**
    * Pool of recycled entries, filled from index 0 up. poolSize is the count in use.
    */
   private static ItemEntry[] pool = new ItemEntry[10];
   private static int poolSize = 0;
   private boolean active = false;
   /**
    * Remaining life, reduced by EngineCanvas.frameTime. At 0 or less the entry is recycled.
    */
   private long timeLeft;
   private boolean expiryWarned;
   private int itemId = 0;
   /**
    * Allows one pickup attempt per overlap. It resets once the player's bounds leave the item.
    */
   private boolean pickupTried = false;
   private AnimationPlayer animation;
   /**
    * Offset of the overlay animation from the entry's screen position.
    */
   private int offsetX = 5;
   private int offsetY = 1;
   private static boolean dataLoaded;
   /**
    * Each table is keyed by an Integer id.
    */
   private static Hashtable itemTable;
   private static Hashtable randomTable;
   private static Hashtable itemAttrTable;

   static {
      new Vector(10, 1);
   }

   /**
    * Takes an entry from the recycle pool when one is free, else allocates; at most 10 entries are
    * kept, and a pooled entry keeps its old attrs array, so every item row must have the same
    * length or the copy overflows or leaves stale values. recycle unregisters an entry, so a
    * reused one is registered again here to get its type-5 updates; a scene change resets pooled
    * entries, which clears their message types, so those are set again first.
    */
   public static ItemEntry create(int id, int[] position) {
      ItemEntry entry;
      if(poolSize > 0) {
         entry = pool[poolSize - 1];
         pool[poolSize - 1] = null;
         --poolSize;
         entry.actionIds = new int[]{5};
         Message.register(entry);
      } else {
         entry = new ItemEntry();
      }

      entry.setPosition(position[0], position[1]);
      int[] data = getItemData(id);
      if(entry.attrs == null) {
         entry.attrs = new int[data.length];
      }

      // Copies the row into attrs, so later changes to attrs do not touch the shared table.
      System.arraycopy(data, 0, entry.attrs, 0, data.length);
      entry.itemId = id;
      entry.pickupTried = false;
      new StringBuffer().append("Item : ").append(entry.attrs.length).append(" , anim : ").append(entry.frameIndex);
      entry.active = true;
      // dropped items disappear after one minute
      entry.timeLeft = 60000L;
      // Column 1 names the sprite resource and column 2 the starting frame.
      entry.setSpriteData(ResourceLoader.load(entry.getAttr(1)));
      entry.setFrame(entry.getAttr(2), -1);
      return entry;
   }

   public ItemEntry() {
      actionIds = new int[]{5};
      Message.register(this);
   }

   public static int[] getItemData(int id) {
      // Both tables load together on the first call. randomTable stays null until getItemData has
      // run once, and getRandomAttrText depends on that.
      if(!dataLoaded) {
         itemTable = ConfigReader.loadConfig("/item.ini", 0, 0, "ITEM", "UTF-8");
         randomTable = ConfigReader.loadConfig("/rnd.ini", 0, 4, "RND", "UTF-8");
         dataLoaded = true;
      }

      // Returns null for an id with no row. Most callers index the result without checking.
      return (int[])itemTable.get(new Integer(id));
   }

   public static String[] getItemAttr(int id) {
      if(itemAttrTable == null) {
         itemAttrTable = ConfigReader.loadConfig("/itemattr.ini", 0, 3, "ITEMATTR", "UTF-8");
      }

      return (String[])itemAttrTable.get(new Integer(id));
   }

   public static ValueSnapshot buildItemInfo(int id, int count, String extra) {
      ValueSnapshot info = ValueSnapshot.obtain();
      // Index 1 is the item id that ItemDetailPanel.show reads, and index 2 is the count.
      int[] ints = new int[]{0, id, count, 0, 0, 0};
      info.setInts(ints, ints.length, true);
      int[] data = getItemData(id);
      String[] attr = getItemAttr(data[14]);
      String[] strings = new String[1];
      // With no attribute row and no extra text, strings[0] stays null.
      if(attr == null) {
         if(extra != null) {
            strings[0] = extra;
         }
      } else {
         strings[0] = attr[0];
         if(extra != null) {
            // For example, attribute string "a" and extra "b" give "a|b".
            strings[0] = strings[0] + "|" + extra;
         }
      }

      info.setStrings(strings, strings.length, true);
      return info;
   }

   public static int getItemQuality(int id) {
      int[] data = getItemData(id);
      int quality;
      // Categories 1 to 4 map to themselves. Equipment categories (0, 10 to 13) and unknown ones
      // give 0.
      switch(data[0]) {
      case 0:
      case 10:
      case 11:
      case 12:
      case 13:
         quality = 0;
         break;
      case 1:
         quality = 1;
         break;
      case 2:
         quality = 2;
         break;
      case 3:
         quality = 3;
         break;
      case 4:
         quality = 4;
         break;
      default:
         quality = 0;
      }

      return quality;
   }

   public static int getEquipSlot(int id) {
      int[] data = getItemData(id);
      int slot = 0;
      // Categories map to slots as 0→4, 10→0, 11→2, 12→3 and 13→1. Any other category gets slot 0,
      // the same as category 10.
      switch(data[0]) {
      case 0:
         slot = 4;
         break;
      case 10:
         slot = 0;
         break;
      case 11:
         slot = 2;
         break;
      case 12:
         slot = 3;
         break;
      case 13:
         slot = 1;
      }

      return slot;
   }

   public static String getRandomAttrText(int id) {
      String text = null;
      ValueSnapshot entry;
      // Uses string 4 as the character pool and ints 0 to 3 as max count, total budget, and min
      // and max amount.
      if((entry = (ValueSnapshot)randomTable.get(new Integer(id))) != null) {
         text = buildAttrString(entry.stringValues[4], entry.intValues[0], entry.intValues[1], entry.intValues[2], entry.intValues[3]);
      }

      return text;
   }

   // Picks random characters from the pool, each with a random amount, until the count or budget runs out.
   private static String buildAttrString(String chars, int maxCount, int budget, int minAmount, int maxAmount) {
      StringBuffer buffer = new StringBuffer();
      int length = chars.length();
      int remaining = length;
      // At most min(pool length, maxCount) picks are made. A character can be picked more than
      // once.
      if(length > maxCount) {
         remaining = maxCount;
      }

      while(remaining > 0 && budget > 0) {
         char picked = chars.charAt(EngineCanvas.random(0, length));
         int amount;
         // Each amount is capped by what is left of the budget. For example, with budget 10 and
         // random draws 6 then 5, the result is "x6|y4|" and the budget ends at 0.
         if((amount = EngineCanvas.random(minAmount, maxAmount)) > budget) {
            amount = budget;
         }

         budget -= amount;
         // A pick whose amount is 0 or less still uses up one pick but writes nothing.
         if(amount > 0) {
            buffer.append(picked);
            buffer.append(amount);
            buffer.append('|');
         }

         --remaining;
      }

      return buffer.toString();
   }

   public final void update() {
      this.updateSprite();
      int[] bounds = GameScreen.player.getBounds();
      int size = GameScreen.tileSize;
      // The item counts as a tile-sized box at its own position.
      if(EngineCanvas.intersects(bounds[0], bounds[1], bounds[2], bounds[3], this.getX(), this.getY(), size, size)) {
         if(!this.pickupTried) {
            this.pickupTried = true;
            int result = ItemStore.queryAddResult(this.itemId, 1);
            boolean added = false;
            // Only result 1 tries the bag. Any other result, or a failed add, posts a message line
            // instead.
            switch(result) {
            case 1:
               ValueSnapshot info = buildItemInfo(this.itemId, 1, null);
               if(ItemStore.addItemToBag(info)) {
                  TaskManager.applyItemProgress(this.itemId, 1, 3);
                  added = true;
               }
               break;
            }

            // After a successful add the entry recycles and returns, which skips the expiry step.
            if(added) {
               this.recycle();
               return;
            }

            GameScreen.addMessageLine("", 3);
         }
      } else {
         this.pickupTried = false;
      }

      // Expiry is frozen while the actor script plays. While a menu is open the time is not
      // reduced, though the warning check still runs.
      if(!GameScreen.actorScript.isPlaying()) {
         if(this.timeLeft > 0L) {
            if(!GameMenuScreen.isOpen && !MenuScreen.menuActive) {
               this.timeLeft -= EngineCanvas.frameTime;
            }

            // expiryWarned flips to true once, the first time timeLeft is 59000 or less.
            if(this.timeLeft > 59000L || this.expiryWarned) {
               return;
            }

            this.expiryWarned = true;
         } else {
            // Clamps timeLeft to 0 and recycles once it has run out.
            this.timeLeft = 0L;
            this.recycle();
         }
      }

   }

   /**
    * Frees the overlay sheet before pooling, and its player, so render makes it again on reuse. When
    * the pool is full, the entry is dropped but still unregistered.
    */
   private void recycle() {
      // Unregisters first, so a pooled entry gets no type-5 messages until create registers it
      // again.
      Message.unregister(this);
      AnimationPlayer anim;
      if((anim = this.animation) != null) {
         ResourceLoader.release(anim.getSheet());
         anim.setSheet(null);
         this.animation = null;
      }

      // When the pool is full the entry is simply not kept.
      if(poolSize < 10) {
         pool[poolSize] = this;
         ++poolSize;
      }

   }

   public final boolean accept(Message message) {
      return false;
   }

   public final void render() {
      this.updateScreenPos();
      // update runs from render, so pickup and expiry advance only while the entry is drawn.
      this.update();
      SpriteSheet sheet;
      if(this.active) {
         // The first frame only creates the player and loads sheet 120. Painting starts on the
         // next frame. If the load fails the player has no sheet and nothing is painted.
         if(this.animation == null) {
            AnimationPlayer created = this.animation = AnimationPlayer.create();
            if((sheet = ResourceLoader.load(120)) != null) {
               created.setSheet(sheet);
               created.startAt(0, -1, true);
            }
         } else {
            AnimationPlayer anim;
            (anim = this.animation).tick();
            if((sheet = anim.getSheet()) != null) {
               sheet.setAction(0);
               anim.setPosition(this.screenX + this.offsetX, this.screenY + this.offsetY);
               anim.paint();
            }
         }
      }

      if(super.sprite != null) {
         this.renderSprite();
         return;
      }

      // Without a sprite, debug text with the layer id is drawn instead.
      EngineCanvas.drawDebugText("Item " + this.layerId, this.screenX, this.screenY, 0);
   }

   public static boolean canEquip(int id, int jobMask, int level) {
      int[] data;
      if((data = getItemData(id)) == null) {
         return false;
      } else {
         int jobs = data[5];
         // A required level (column 4) above level fails first. Otherwise the job test decides.
         return data[4] > level?false:fitsJob(jobs, jobMask);
      }
   }

   /** An item's job mask of 0 or less fits any job; else it fits a job sharing one of its bits. */
   public static boolean fitsJob(int jobs, int jobMask) {
      // For example, a mask of 5 fits job 4 but not job 2.
      return jobs <= 0 || (jobs & jobMask) != 0;
   }

   public static int getPrice(int id) {
      return getItemData(id)[6];
   }

   public static int getLevel(int id) {
      // Reads column 7, which is separate from the column 4 that canEquip checks.
      return getItemData(id)[7];
   }
}
