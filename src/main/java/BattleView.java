/*
 * Drives the player-controlled battler: it restores and stores per-job character data through
 * RecordStorage, turns key messages into walking, dashing, item use and chained skills, and each
 * frame advances timers, targeting, combos and movement. The battler's state number lives in
 * extra, and every change goes through setExtra, which runs exit side effects, picks the animation
 * in onTick and sets the walking, dash or knockback speeds that update then applies with
 * collision. The usual order is fromStream or the constructor, then loadCharacter, then
 * setupScene, which sets flag 16; update, render and accept do nothing until that flag is set, and
 * resetCombat clears it again. The combo counters, the post-reset freeze timer, the bottle
 * cooldowns and the level-up effect are static, so every instance shares them. Animation frame
 * data comes back through onFrameData to continue skill chains and apply pushes.
 */
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Keeps a SkillRecords in super.stats and casts it back where its extra methods are needed.
 * loadCharacter registers the instance both as its own sprite listener and as a message listener,
 * so it receives key, action, attack and command messages through accept and frame events through
 * onFrameData.
 */
public final class BattleView extends Battler implements FrameListener {
   /**
    * Value parsed from the attribute of the item worn in equip slot 4, or 0 when that item has no
    * attribute or the slot is emptied.
    */
   public int attackAttr = 0;
   /**
    * Same as attackAttr, but for the item in equip slot 0.
    */
   public int defenceAttr = 0;
   /**
    * Two tables of SkillObject keyed by Integer skill id. Table 0 is rendered before the body and
    * table 1 after it. Both are built once, in the first setupScene, and loadSkill and castSkill
    * add to them on demand.
    */
   private Hashtable[] skillTables;
   /**
    * Shared by all instances. It is created on the first successful level gain and switched to
    * effect 55 again on later ones. Once created, it is updated and rendered every frame.
    */
   private static Effect levelUpEffect;
   /**
    * While true, takeDamage ignores damage and accept ignores attack messages.
    */
   public static boolean godMode = false;
   /**
    * Passed straight through as the third argument of moveWithCollision in update.
    */
   public static boolean forceMove = false;
   /**
    * Holds the last pressed key set that contained a direction bit. Releasing any of those keys
    * clears it to 0. startMove prefers it over the keys it is given, so a held direction keeps
    * steering.
    */
   private int heldKeys;
   /**
    * Direction keys of the last press. With keyRepeatTimer they detect a second press of the same
    * direction.
    */
   private int pendingKeys;
   /**
    * Set to 500 on a direction press. It counts down by frameTime only in states 1 and 3, and
    * entering a dash, a blocked move or resetCombat zeroes it.
    */
   private long keyRepeatTimer;
   /**
    * Remaining dash time, loaded from job stat 7 on entering state 5. When it reaches 0 or below,
    * walking resumes.
    */
   private long dashTimer;
   /**
    * Keys that started the current dash. setExtra uses their horizontal bits to decide whether
    * state 5 gets a horizontal speed.
    */
   private int dashKeys;
   /**
    * Taken from the second element of an onCommand array and cleared by onSkillMoveEnd. While it
    * is 2, render draws nothing.
    */
   private int lockState = 0;
   /**
    * Skill id the current skill chains into, read from column 20 of its data in setExtra(6). 0
    * means no chain, and onAttacked restores that.
    */
   private int nextSkillId = 0;
   /**
    * Key bits that may queue the next chain link. It is read from column 21 of the skill data and
    * reset to 1 by onAttacked.
    */
   private int skillMask = 1;
   /**
    * Set when a matching key arrives during state 6. The next link then starts at the skill's
    * cancel frame or end instead of returning to idle.
    */
   private boolean skillQueued = false;
   /**
    * Label position relative to the camera, 50 in from the right edge; for a 240-wide screen it is
    * 190.
    */
   private static int hudX = EngineCanvas.screenWidth - 50;
   /**
    * Integer arithmetic puts the label at 26% of the screen height, so a height of 320 gives 83.
    */
   private static int hudY = EngineCanvas.screenHeight * 26 / 100;
   private static int hudCountX;
   private static int hudCountY;
   /**
    * Set to 3000 on each hit from the second one on and reduced by frameTime in update. When it
    * runs out, the count and bonus reset.
    */
   private static int comboTimer;
   private static Effect comboNumber;
   private static Effect comboLabel;
   /**
    * Hits in the current combo. It grows in updateCombo and is zeroed when comboTimer expires or
    * resetCombat runs.
    */
   private static int comboCount;
   /**
    * Percentage shown in the combo banner. updateCombo sets it in steps of 30 from 20 hits up to
    * 300 at 1010 hits.
    */
   public static int comboBonus;
   private static final int bannerX = EngineCanvas.screenWidth - 10;
   /**
    * A blank final, assigned in the static block once hudY is known.
    */
   private static final int bannerY;
   /**
    * Push speed set by frame event 2. update uses it when there is no knockback, and clearPending
    * zeroes it.
    */
   private int pendingForce;
   /**
    * Guards the one-time listener registration in loadCharacter.
    */
   private boolean initialized;
   /**
    * True after construction, loadCharacter or markDirty. The next setupScene then reloads per-job
    * tasks, bags, storage, chapter data and hotkeys and clears it.
    */
   private boolean needsReload;
   /**
    * Set by setupScene. The next render that sees flag 64 clear switches the battler to state 1
    * once.
    */
   private boolean idlePending;
   /**
    * Caches whether a view record exists for the current job. loadCharacter and deleteSave clear
    * it, and loadCharacter and hasSave set it.
    */
   private boolean saveFound;
   /**
    * When true, the next setupScene refills HP and MP and clears the flag.
    */
   public static boolean needsReset = false;
   /**
    * Set to 5000 by resetGame and reduced by frameTime in update. While it is positive, damage and
    * attacks are ignored and the body blinks.
    */
   private static long freezeTimer;
   /**
    * Counted only while frozen. Every third frame the body is skipped in render and handed to
    * addActiveSprite in update.
    */
   private static int frameCount;
   /**
    * Set to 5000 after a bottle restores HP. While it is positive, useBottle refuses the HP part
    * and returns without using the item.
    */
   public static int bloodCooldown;
   /**
    * Same as bloodCooldown, for the MP part of a bottle.
    */
   public static int blueCooldown;

   /**
    * Reads eight bytes in order: an unsigned short layer id, short x, short y, one ignored byte
    * and a signed facing byte. It then loads job 0 and runs setupScene, so the view comes back
    * ready to update. A negative facing byte makes loadCharacter use the saved facing instead.
    */
   public static BattleView fromStream(ByteReader reader) {
      BattleView view = new BattleView();
      int layerId = reader.readUnsignedShort();
      short x = reader.readShort();
      short y = reader.readShort();
      reader.readByte();
      byte facing = reader.readByte();
      view.setX(x);
      view.setY(y);
      view.setLayerId(layerId);
      view.loadCharacter(0, facing);
      view.setupScene();
      return view;
   }

   /**
    * Called once per hit. The first hit only counts. From the second on, the HUD number and label
    * are shown and comboTimer restarts at 3000. The effects are created the first time and
    * replayed at the new count afterwards, so each stays a single shared object.
    */
   public static void updateCombo() {
      int viewX = GameScreen.camera.getX();
      int viewY = GameScreen.camera.getY();
      // HUD offsets are screen-relative, so the camera position is added to place the effects in
      // world space.
      int countX = hudCountX + viewX;
      int countY = hudCountY + viewY;
      int labelX = hudX + viewX;
      int labelY = hudY + viewY;
      ++comboCount;
      if(comboCount >= 2) {
         comboTimer = 3000;
         Effect number = comboNumber;
         Effect label = comboLabel;
         // Only the number is tested, because both effects are created together in the branch
         // below.
         if(number == null) {
            comboNumber = Effect.createFromSequence(2, null, comboCount, false, true, countX, countY);
            comboLabel = Effect.createAt(26, false, labelX, labelY);
         } else {
            label.playAt(26, false, true, labelX, labelY);
            number.play(comboCount, null, countX, countY);
         }
      }

      // The bonus percentage steps up by 30 per tier, for example 55 hits gives 60. Below 20 hits
      // the bonus keeps its previous value until a timeout or resetCombat sets it to 0.
      if(comboCount >= 20 && comboCount < 50) {
         comboBonus = 30;
      } else if(comboCount >= 50 && comboCount < 100) {
         comboBonus = 60;
      } else if(comboCount >= 100 && comboCount < 170) {
         comboBonus = 90;
      } else if(comboCount >= 170 && comboCount < 260) {
         comboBonus = 120;
      } else if(comboCount >= 260 && comboCount < 370) {
         comboBonus = 150;
      } else if(comboCount >= 370 && comboCount < 500) {
         comboBonus = 180;
      } else if(comboCount >= 500 && comboCount < 650) {
         comboBonus = 210;
      } else if(comboCount >= 650 && comboCount < 820) {
         comboBonus = 240;
      } else if(comboCount >= 820 && comboCount < 1010) {
         comboBonus = 270;
      } else if(comboCount >= 1010) {
         comboBonus = 300;
      }

   }

   /**
    * Draws only when both effects exist and the combo has at least two hits. It re-places them
    * from the camera on every call, so they stay fixed on screen while the camera moves. The bonus
    * banner is drawn at bannerX and bannerY with the current comboBonus.
    */
   public static void drawCombo() {
      Effect number = comboNumber;
      Effect label = comboLabel;
      if(number != null && label != null && comboCount >= 2) {
         int viewX = GameScreen.camera.getX();
         int viewY = GameScreen.camera.getY();
         number.setPosition(hudCountX + viewX, hudCountY + viewY);
         label.setPosition(hudX + viewX, hudY + viewY);
         label.render();
         number.render();
         GameScreen.textFont.setColorIndex(0);
         String text = "连击伤害加成：" + comboBonus + "%";
         GameScreen.textFont.drawString(EngineCanvas.graphics, text, bannerX, bannerY, 24, true);
      }
   }

   static {
      // This block runs after hudX and hudY are initialised, because they are declared earlier.
      // The count sits 20 left of the label and the banner 35 below it.
      hudCountX = hudX - 20;
      hudCountY = hudY;
      bannerY = hudY + 35;
   }

   /**
    * Swaps in a SkillRecords bound to this battler. needsReload starts true, so the first
    * setupScene loads all per-job stores.
    */
   public BattleView() {
      super.stats = new SkillRecords(this);
      this.pendingForce = 0;
      this.initialized = false;
      this.needsReload = true;
      this.idlePending = false;
      this.saveFound = false;
   }

   /**
    * Normalises jobType before use: bit 1 gives 1, otherwise bit 2 gives 2, and other values pass
    * unchanged, so 3 becomes 1, 6 becomes 2 and 0 stays 0. With a saved view record it inits from
    * the saved view and then loads skill state. Without one, it loads state first because init
    * needs totalStats[15].
    */
   public final void loadCharacter(int jobType, int facing) {
      if((jobType & 1) != 0) {
         jobType = 1;
      } else if((jobType & 2) != 0) {
         jobType = 2;
      }

      SkillRecords records = (SkillRecords)super.stats;
      records.jobType = jobType;
      this.saveFound = false;
      // The record key is the fixed prefix joined with the job number. saveGame and deleteSave
      // build the same key, so each job has its own record.
      byte[] data = RecordStorage.load(FrameUtils.concatInt("GZ2-MCVIEW", super.stats.jobType));
      if(data != null) {
         this.saveFound = true;
         ByteReader reader = new ByteReader(data);
         short viewId = reader.readShort();
         short[] parts = new short[8];

         // The record holds nine shorts, a view id followed by eight view parts, which is the
         // 18-byte layout saveGame writes.
         for(int i = 0; i < 8; ++i) {
            parts[i] = reader.readShort();
         }

         this.init(viewId, parts, -1);
         ((SkillRecords)super.stats).loadState();
      } else {
         ((SkillRecords)super.stats).loadState();
         // Runs after loadState so that totalStats[15] already holds the loaded view id.
         this.init(super.stats.totalStats[15], null, -1);
      }

      int[] totals = records.totalStats;
      // A negative facing, such as the one from fromStream, falls back to the facing stored in
      // totalStats[9].
      if(facing < 0) {
         facing = totals[9];
      }

      this.setFacing(facing);
      this.setSpriteListener(this);
      this.getHitbox();
      // Action ids, listener registration and flag 32 are set up only on the first loadCharacter,
      // so the listener is registered once.
      if(!this.initialized) {
         int[] actions = new int[]{2, 5, 6, 7};
         this.actionIds = actions;
         Message.register(this);
         this.setFlag(32, true);
         this.initialized = true;
      }

      // Set on every load, so the following setupScene reloads stores for the possibly changed
      // job.
      this.needsReload = true;
   }

   /**
    * Prepares the loaded character for play. It reloads per-job stores when needsReload is set,
    * reapplies equipment stats and the two equip attributes, and builds the skill tables on first
    * use. It then sets flag 16, which update, render, accept and onFrameData all require.
    * idlePending makes the first suitable render enter state 1.
    */
   public final void setupScene() {
      this.side = 1;
      this.idlePending = true;
      super.setExtra(-1);
      // Per-job bags, quests, chapter data and hotkey slots reload only after loadCharacter or
      // markDirty, not on every scene setup.
      if(this.needsReload) {
         TaskManager.reset();
         GameScreen.hotkeyPanel.clearSlots();
         int jobType = super.stats.jobType;
         TaskManager.loadProgress(jobType);
         ItemStore.loadBags(jobType);
         ItemStore.loadStorage();
         GameScreen.loadChapterData(jobType);
         GameScreen.hotkeyPanel.loadSlots(jobType);
         this.needsReload = false;
      }

      super.stats.applyEquipStats(true);
      int slotCount = super.stats.equipIds.length;

      // equipIds holds a bag index per equip slot, and -1 means the slot is empty.
      for(int slot = 0; slot < slotCount; ++slot) {
         int bagIndex = super.stats.equipIds[slot];
         if(bagIndex >= 0) {
            ValueSnapshot item = ItemStore.getSlot(0, bagIndex);
            int itemId = item.intValues[1];
            if(itemId > 0) {
               // Equip slot 4 drives attackAttr and slot 0 drives defenceAttr. The value is the
               // attribute's third string parsed with Integer.valueOf, which throws on non-numeric
               // text.
               if(slot == 4) {
                  int attrId = ItemEntry.getItemData(itemId)[14];
                  if(attrId > 0) {
                     this.attackAttr = Integer.valueOf(ItemEntry.getItemAttr(attrId)[2]).intValue();
                  } else {
                     this.attackAttr = 0;
                  }
               }

               if(slot == 0) {
                  int attrId = ItemEntry.getItemData(itemId)[14];
                  if(attrId > 0) {
                     this.defenceAttr = Integer.valueOf(ItemEntry.getItemAttr(attrId)[2]).intValue();
                  } else {
                     this.defenceAttr = 0;
                  }
               }
            }
         }
      }

      // Built only when the tables are still null, so skills learned later are only added when
      // loadSkill or castSkill first needs them.
      if(this.skillTables == null) {
         this.skillTables = new Hashtable[2];
         this.skillTables[0] = new Hashtable(3);
         this.skillTables[1] = new Hashtable(6);
         this.createHurtAnim(true);
         Enumeration keys = super.stats.skillTable.keys();

         while(keys.hasMoreElements()) {
            Integer key = (Integer)keys.nextElement();
            int skillId = key.intValue();
            int[] skillData = CharacterStats.getSkillData(skillId);
            // Only skills whose data column 0 is 1 get a prebuilt object. upgradeSkill and
            // setAutoFight send skills of type 2 through refreshSkills or applySkillBonus instead.
            if(1 == skillData[0]) {
               SkillObject skill;
               // Column 15 equal to 3 is created without a target, matching castSkill, which skips
               // the target check for that value.
               if(skillData[15] == 3) {
                  skill = SkillObject.create(skillId, this, null, this.side, false);
               } else {
                  skill = SkillObject.create(skillId, this, this.target, this.side, false);
               }

               // skills drawn below the actor go into table 0, the rest into table 1
               if(skillData[9] << 8 < this.getZ()) {
                  this.skillTables[0].put(key, skill);
               } else {
                  this.skillTables[1].put(key, skill);
               }

               // Column 22 is the same value castSkill queues when the skill is cast; here it is
               // passed to setEffect when the table is built.
               if(skillData[22] > 0) {
                  GameScreen.setEffect(skillData[22], 0, true);
               }
            }
         }
      }

      this.setFlag(16, true);
      // A static request, for example from elsewhere in the program, to refill HP and MP on the
      // next scene setup.
      if(needsReset) {
         this.refreshStats();
         needsReset = false;
      }

   }

   /**
    * Renders every skill of one table. It does nothing until setupScene has created the tables.
    */
   private void renderSkillTable(int table) {
      if(this.skillTables != null) {
         Enumeration skills = this.skillTables[table].elements();

         while(skills.hasMoreElements()) {
            SkillObject skill;
            if((skill = (SkillObject)skills.nextElement()) != null) {
               skill.render();
            }
         }
      }

   }

   /**
    * Refills HP and MP to their current maxima and redraws the HP bar and low-health alarm and the
    * MP bar.
    */
   public final void refreshStats() {
      this.hp = this.getMaxHp();
      this.mp = this.getMaxMp();
      this.onDamaged();
      this.updateMpBar();
   }

   /**
    * Takes 20% of exp, capped at what is held, and 10% of money with integer division. With exp
    * 1234 and money 505, that is 246 exp and 50 money. The exp loss goes to the message line as
    * type 6, and spendMoney posts the money loss.
    */
   public final void applyDeathPenalty() {
      int[] values = super.stats.getStats();
      int exp = values[17];
      int money = values[18];
      int expLoss = exp * 20 / 100;
      int moneyLoss = money * 10 / 100;
      int amount = expLoss;
      int[] current = super.stats.getStats();
      if(current[17] < amount) {
         amount = current[17];
      }

      current[17] -= amount;
      GameScreen.addMessageLine("" + amount, 6);
      this.updateExpBar();
      this.spendMoney(moneyLoss);
   }

   /**
    * Starts the 5000-unit post-reset freeze and restarts the blink count. It refills HP and MP,
    * resets hotkey cooldowns and screen fill, drops the skill chain, key and motion state and a
    * fixed set of buffs, then enters state 1.
    */
   public final void resetGame() {
      freezeTimer = 5000L;
      frameCount = 0;
      this.refreshStats();
      GameScreen.hotkeyPanel.resetCooldowns();
      GameScreen.resetFill();
      this.onAttacked();
      this.resetState();
      this.clearBuffs();
      this.setExtra(1);
   }

   /**
    * Adds item 364 to the bag. The argument goes into buildItemInfo's second position, which other
    * callers in this class fill with a count.
    */
   public final void showItemInfo(int itemId) {
      ItemStore.addItemToBag(ItemEntry.buildItemInfo(364, itemId, null));
   }

   /**
    * Writes the view id and eight view parts as nine shorts into 18 bytes, the layout
    * loadCharacter reads. It then saves skill state, tasks, bags, storage, stage progress under a
    * second per-job key, the unlock flag and hotkey slots.
    */
   public final void saveGame() {
      int jobType = super.stats.jobType;
      byte[] data = new byte[18];
      ByteReader writer = new ByteReader(data);
      writer.writeShort(this.getViewDefId());
      short[] parts = this.getViewDef();

      for(int i = 0; i < 8; ++i) {
         writer.writeShort(parts[i]);
      }

      RecordStorage.save(FrameUtils.concatInt("GZ2-MCVIEW", jobType), data);
      ((SkillRecords)super.stats).saveState();
      TaskManager.saveProgress(jobType);
      ItemStore.saveBags(jobType);
      ItemStore.saveStorage();
      RecordStorage.save(FrameUtils.concatInt("GZ-CDRM", jobType), GameScreen.stageProgress);
      GameScreen.saveUnlockFlag();
      GameScreen.hotkeyPanel.saveSlots(jobType);
   }

   /**
    * Checks the record only while the cached flag is false, so once a record has been seen this
    * returns true until loadCharacter or deleteSave clears the cache.
    */
   public final boolean hasSave() {
      if(!this.saveFound) {
         this.saveFound = RecordStorage.load(FrameUtils.concatInt("GZ2-MCVIEW", super.stats.jobType)) != null;
      }

      return this.saveFound;
   }

   /**
    * Forces the next setupScene to reload the per-job stores.
    */
   public final void markDirty() {
      this.needsReload = true;
   }

   /**
    * Removes the per-job view record, skill state, bags, saved task progress, stage progress, the
    * unlock flag and the hotkey slots for the current job.
    */
   public final void deleteSave() {
      int jobType = super.stats.jobType;
      this.saveFound = false;
      RecordStorage.delete(FrameUtils.concatInt("GZ2-MCVIEW", jobType));
      ((SkillRecords)super.stats).deleteState();
      ItemStore.clearBags(jobType);
      TaskManager.clearSavedProgress(jobType);
      RecordStorage.delete(FrameUtils.concatInt("GZ-CDRM", jobType));
      GameScreen.deleteUnlockFlag();
      HotkeyPanel.deleteSlots(jobType);
   }

   /**
    * Draws nothing before setupScene sets flag 16, while lockState is 2, or on every third frame
    * during the freeze. Otherwise it draws skill table 0, then the body, then the level-up effect,
    * then table 1, so skills can appear under or over the actor.
    */
   public final void render() {
      if(this.hasFlag(16)) {
         if(this.lockState == 2) {
            return;
         }

         // blink while frozen
         if(freezeTimer > 0L && frameCount % 3 == 0) {
            return;
         }

         // This is where the idlePending request from setupScene is carried out, once flag 64 is
         // clear.
         if(this.idlePending && !this.hasFlag(64)) {
            this.idlePending = false;
            this.setExtra(1);
         }

         this.updateScreenPos();
         this.renderSkillTable(0);
         super.render();
         if(levelUpEffect != null) {
            levelUpEffect.render();
         }

         this.renderSkillTable(1);
      }
   }

   /**
    * Refuses only when money is already at the 100000000 cap. Otherwise it adds, reports the full
    * amount and clamps, so 99999990 plus 50 stores 100000000 and still returns true.
    */
   public final boolean addMoney(int amount) {
      int[] values = super.stats.getStats();
      if(values[18] >= 100000000) {
         return false;
      } else {
         values[18] += amount;
         GameScreen.addMessageLine("" + amount, 5);
         if(values[18] > 100000000) {
            values[18] = 100000000;
         }

         return true;
      }
   }

   /**
    * Performs no balance check and always returns true; canAfford is the separate test, and a
    * result below zero is stored as it is.
    */
   public final boolean spendMoney(int amount) {
      super.stats.getStats()[18] -= amount;
      GameScreen.addMessageLine("" + amount, 7);
      return true;
   }

   /**
    * True when the balance would not go below zero, so spending exactly all the money is allowed.
    */
   public final boolean canAfford(int amount) {
      return super.stats.getStats()[18] - amount >= 0;
   }

   public final int getMoney() {
      return super.stats.getStats()[18];
   }

   /**
    * Applies the level-45 and tripling rules, then consumes levels while the gain reaches the next
    * threshold. From level 1 with 0 exp and a gain of 200, level 1 needs 83, so one level is taken
    * and 117 remains against 242 for level 2. The result is exp 117 and addLevel(1). It returns
    * false and changes nothing at level 60 or above.
    */
   public final boolean gainExp(int amount) {
      int[] values = super.stats.getStats();
      int levels = 0;
      int exp = values[17];
      int level = values[20];
      // Exp is gained only below level 60. Without levelCapBroken, every gain from level 45 on
      // is forced to 1 before the tripling from tripleExp applies.
      if(level < 99 && level < 60) {
         if(!GameScreen.levelCapBroken && level >= 45) {
            amount = 1;
         }

         // Tripling comes after the level-45 rule, so a capped gain becomes 3.
         if(GameScreen.tripleExp) {
            amount *= 3;
         }

         GameScreen.addMessageLine("" + amount, 4);
         int needed = expForLevel(level);

         while(needed <= exp + amount) {
            ++levels;
            // Bounds the loop at 99 levels in one call and stores the level-99 threshold as exp.
            if(levels >= 99) {
               values[17] = expForLevel(99);
               break;
            }

            // Subtracts only what was missing for the current level. Every later level starts from
            // 0 exp.
            amount -= needed - exp;
            exp = 0;
            needed = expForLevel(level + levels);
         }

         if(levels > 0) {
            // What remains after the last threshold becomes the new exp.
            values[17] = amount;
            // The level-up effect plays only when addLevel accepts the new level.
            if(this.addLevel(levels)) {
               if(levelUpEffect == null) {
                  levelUpEffect = Effect.create(55, this, false);
               } else {
                  levelUpEffect.switchEffect(55, this, false);
               }
            }
         } else {
            values[17] += amount;
         }

         // Copies exp into totalStats so updateExpBar and other readers of the totals see the new
         // value.
         super.stats.totalStats[17] = values[17];
         this.updateExpBar();
         return true;
      } else {
         return false;
      }
   }

   /**
    * Adds levels and, below the cap, the same number of skill points in stat 21. It then rebuilds
    * job-based stats from the new level, recalculates and refills HP and MP. Above 60 it clamps
    * the level, sets exp to the level-60 threshold and returns false, so gainExp plays no effect.
    */
   public final boolean addLevel(int levels) {
      int[] values = super.stats.getStats();
      values[20] += levels;
      // When payment switch 11 is on, the game is unlocked, the level cap is still in place and
      // the level has reached 45, load 11 is scheduled.
      if(PurchaseForm.isPaySwitchOn(11) && GameScreen.gameUnlocked && !GameScreen.levelCapBroken && values[20] >= 45) {
         GameScreen.scheduleLoad(11);
      }

      if(values[20] > 60) {
         values[20] = 60;
         values[17] = expForLevel(60);
         return false;
      } else if(values[20] > 99) {
         values[20] = 99;
         values[17] = expForLevel(99);
         return false;
      } else {
         values[21] += levels;
         this.applyStats(values[19]);
         super.stats.recalculateStats();
         this.refreshStats();
         return true;
      }
   }

   /**
    * Spends one skill point and raises the level by one. It stores a new two-element array of
    * level and max level in place of the old entry. Skills of type 2 also trigger
    * refreshSkills(true).
    */
   public final boolean upgradeSkill(int skillId) {
      CharacterStats records = super.stats;
      if(records.getStats()[21] <= 0) {
         return false;
      } else {
         int[] skill = records.getSkill(skillId);
         int level = skill[0];
         int maxLevel = skill[1];
         ++level;
         records.getStats()[21] -= 1;
         records.skillTable.put(new Integer(skillId), new int[]{level, maxLevel});
         if(CharacterStats.getSkillData(skillId)[0] == 2) {
            records.refreshSkills(true);
         }

         return true;
      }
   }

   /**
    * Refunds every learned level into the point pool and sets each level to 0, so a pool of 3 with
    * skills at levels 2 and 4 becomes 9. It then clears each of the six hotkey slots whose kind is
    * 2, leaving item slots (kind 1) in place.
    */
   public final void resetSkillPoints() {
      Hashtable table = super.stats.skillTable;
      int points = super.stats.getStats()[21];
      Enumeration keys = table.keys();

      while(keys.hasMoreElements()) {
         int[] skill = (int[])table.get(keys.nextElement());
         points += skill[0];
         skill[0] = 0;
      }

      super.stats.getStats()[21] = points;

      for(int i = 0; i < 6; ++i) {
         int[] slot = GameScreen.hotkeyPanel.getSlot(i);
         if(slot[0] == 2) {
            slot[0] = -1;
            slot[1] = -1;
         }
      }

   }

   /**
    * Rebuilds four base stats from job base values and growth = level - 1, each times 10. Jobs 1,
    * 257 and 513 grow stat 0 by 3 per level. Jobs 2, 1026 and 2050 grow stat 3 by 3 per level
    * instead. Both groups grow stat 2 by 2 per level. For job 1 at level 10 with base[0] of 5,
    * stat 0 is (5 + 27) * 10 = 320. Other job values leave the stats unchanged.
    */
   private void applyStats(int job) {
      SkillRecords records = (SkillRecords)super.stats;
      int[] values = records.stats;
      short[] base = CharacterStats.getMcStats(job);
      int growth = values[20] - 1;
      switch(job) {
      case 1:
      case 257:
      case 513:
         values[1] = (base[1] + growth) * 10;
         values[0] = (base[0] + growth * 3) * 10;
         // Note the crossed columns: base[3] feeds stat 2 and base[2] feeds stat 3.
         values[2] = (base[3] + (growth << 1)) * 10;
         values[3] = (base[2] + growth) * 10;
         return;
      case 2:
      case 1026:
      case 2050:
         values[1] = (base[1] + growth) * 10;
         values[0] = (base[0] + growth) * 10;
         values[2] = (base[3] + (growth << 1)) * 10;
         values[3] = (base[2] + growth * 3) * 10;
         break;
      default:
         break;
      }
   }

   /**
    * Refused while any equipment is worn. Otherwise the target job's row sets the requirements:
    * level at least column 14, money at least column 15, and column 17 items of id column 16 when
    * that id is 0 or more and the count positive. On success it pays, consumes the items, switches
    * stats and view to the new job and returns true.
    */
   public final boolean changeJob(int job) {
      int[] equips = super.stats.equipIds;
      boolean wearing = false;
      int count = equips.length;

      for(int i = 0; i < count; ++i) {
         if(equips[i] >= 0) {
            wearing = true;
            break;
         }
      }

      // The job change is refused while any equip slot holds a bag index (-1 is empty).
      if(wearing) {
         GameScreen.showText("身上还有装备，为了不影响转职，请全部脱下来！", 3000);
         return false;
      } else {
         CharacterStats records = super.stats;
         short[] jobStats = CharacterStats.getMcStats(job);
         int[] values = records.getStats();
         short cost = jobStats[15];
         short itemId = jobStats[16];
         short itemCount = jobStats[17];
         if(values[20] >= jobStats[14] && values[18] >= cost && (itemId < 0 || itemCount <= 0 || ItemStore.countItem(itemId) >= itemCount)) {
            values[18] -= cost;
            if(itemId >= 0 && itemCount > 0) {
               ItemStore.removeItemCount(itemId, itemCount);
               TaskManager.applyItemProgress(itemId, itemCount, 2);
            }

            this.applyStats(job);
            // Columns 13 and 14 are the values setExtra later reads as walking and dash speed, and
            // 22 is the skill loaded by the attack key in accept.
            values[19] = job;
            values[15] = jobStats[4];
            values[16] = jobStats[9];
            values[13] = jobStats[5];
            values[14] = jobStats[6];
            values[22] = jobStats[8];
            records.recalculateStats();
            this.refreshStats();
            // Re-inits the appearance from column 4 of the new job's row, which changeJob has just
            // copied into stat 15.
            this.init(CharacterStats.getMcStats(records.getStats()[19])[4], null, -1);
            GameScreen.jobChangeScreen.setExtra(3);
            return true;
         } else {
            GameScreen.showText("条件不满足！", 3000);
            return false;
         }
      }
   }

   /**
    * Auto-fight shares the invulnerable flag, which also makes castSkill skip MP costs.
    */
   public final boolean isAutoFight() {
      return this.invulnerable;
   }

   /**
    * Turning it on sets level 99 and raises every skill on the panel to its max. Type-2 skills are
    * applied as bonuses, and the first six other panel skills go into hotkey slots in row and
    * column order. Turning it off sets level 1, zeroes all skill levels, resets skill stats and
    * clears every hotkey slot. Both ways end with recalculation and a full refill.
    */
   public final void setAutoFight(boolean enabled) {
      int[] values = super.stats.getStats();
      Hashtable table = super.stats.skillTable;
      this.invulnerable = enabled;
      if(enabled) {
         values[20] = 99;
         this.applyStats(values[19]);
         int slot = 0;
         int[][] panel = super.stats.getPanelData();
         int rows = panel.length;

         for(int row = 0; row < rows; ++row) {
            int columns = panel[row].length;

            for(int column = 0; column < columns; ++column) {
               int skillId;
               if((skillId = panel[row][column]) > 0) {
                  // Every positive id on the panel must have an entry in skillTable, because the
                  // entry is used without a null check.
                  int[] skill = (int[])table.get(new Integer(skillId));
                  skill[0] = skill[1];
                  if(CharacterStats.getSkillData(skillId)[0] == 2) {
                     super.stats.applySkillBonus(skillId, skill[0]);
                  } else {
                     if(slot < 6) {
                        GameScreen.hotkeyPanel.setSlot(slot, 2, skillId);
                     }

                     ++slot;
                  }
               }
            }
         }
      } else {
         values[20] = 1;
         this.applyStats(values[19]);
         Enumeration skills = table.elements();

         while(skills.hasMoreElements()) {
            ((int[])skills.nextElement())[0] = 0;
         }

         super.stats.resetSkillStats();
         GameScreen.hotkeyPanel.clearSlots();
      }

      super.stats.recalculateStats();
      this.refreshStats();
   }

   /**
    * Exp needed to leave a level is 50L² + 9L + 24, times 1.5 for levels 20 to 29 and doubled from
    * 30. Level 1 needs 83, level 20 needs 20204 * 15 / 10 = 30306, and level 30 needs 45294 * 2 =
    * 90588. Negative levels give 0 and level 0 gives 24.
    */
   public static int expForLevel(int level) {
      if(level < 0) {
         return 0;
      } else {
         int exp = level * 50 * level + level * 9 + 24;
         if(level >= 20 && level < 30) {
            exp = exp * 15 / 10;
         } else if(level >= 30) {
            exp <<= 1;
         }

         return exp;
      }
   }

   public final int getLevel() {
      return super.stats.totalStats[20];
   }

   /**
    * Uses the last bag slot holding the given item type, if any. This is how item hotkeys consume
    * potions.
    */
   private void useItemByType(int itemType) {
      int slot = ItemStore.findLastSlot(itemType);
      if(slot >= 0) {
         this.useBottle(slot);
      }

   }

   /**
    * Uses a bottle from bag 2. It must have an item id from 1 to 8, a positive count and item data
    * type 2. HP and MP gains come from bonus columns 10 and 11, parsed from the item's first
    * string. HP is handled before MP and each is capped at its max, so hp 80 of 100 with a gain of
    * 50 ends at 100. Each early return skips the takeFromSlot at the end, so only a use that
    * reaches it removes one item.
    */
   public final void useBottle(int index) {
      ValueSnapshot[] bag;
      if((bag = ItemStore.bags[2]) == null) {
         return;
      }

      ValueSnapshot item;
      if((item = bag[index]) == null) {
         return;
      }

      int itemId = item.intValues[1];
      int count = item.intValues[2];
      if(itemId > 0 && itemId <= 8) {
         if(count <= 0) {
            return;
         }

         if(ItemEntry.getItemData(itemId)[0] != 2) {
            return;
         }

         String[] attrs = item.stringValues;
         int[] bonuses = new int[23];
         super.stats.parseBonuses(bonuses, attrs[0], null);
         int hpGain = bonuses[10];
         int mpGain = bonuses[11];
         int maxHp = this.getMaxHp();
         int maxMp = this.getMaxMp();
         boolean healed = false;
         boolean refilled = false;
         if(this.hp < maxHp && hpGain > 0) {
            if(bloodCooldown > 0) {
               // With the menu open, the refusal is shown as centred text and popup 33. Otherwise
               // it goes to the message line.
               if(GameMenuScreen.isOpen) {
                  GameScreen.showText("血瓶使用冷却中！", 1000);
                  GameScreen.showPopupCenter(EngineCanvas.screenWidth >> 1, EngineCanvas.screenHeight >> 1, 33);
                  return;
               }

               GameScreen.addMessageLine("血瓶使用冷却中！", 0);
               return;
            }

            this.hp += hpGain;
            if(this.hp > maxHp) {
               this.hp = maxHp;
            }

            healed = true;
            this.onDamaged();
            bloodCooldown = 5000;
         }

         if(this.mp < maxMp && mpGain > 0) {
            if(blueCooldown > 0) {
               if(GameMenuScreen.isOpen) {
                  GameScreen.showText("蓝瓶使用冷却中！", 1000);
                  GameScreen.showPopupCenter(EngineCanvas.screenWidth >> 1, EngineCanvas.screenHeight >> 1, 33);
                  return;
               }

               GameScreen.addMessageLine("蓝瓶使用冷却中！", 0);
               return;
            }

            this.mp += mpGain;
            if(this.mp > maxMp) {
               this.mp = maxMp;
            }

            refilled = true;
            this.updateMpBar();
            blueCooldown = 5000;
         }

         // A bottle that restored nothing because HP and MP are both full, or whose gains are
         // zero, reports that and is kept.
         if(!healed && !refilled) {
            if(GameMenuScreen.isOpen) {
               GameScreen.showText("血量/蓝量已满！", 1000);
               GameScreen.showPopupCenter(EngineCanvas.screenWidth >> 1, EngineCanvas.screenHeight >> 1, 33);
               return;
            }

            GameScreen.addMessageLine("血量/蓝量已满！", 0);
            return;
         }

         ItemStore.takeFromSlot(2, 1, index);
      }

   }

   /**
    * Checks equip rules against job (stat 19) and level (stat 20). Item column 6 selects the view
    * part, replaced with column 3, and part 6 also sets view entry 7 from the item level when that
    * is positive. The item goes into its equip slot, attackAttr or defenceAttr is refreshed, and
    * equipment stats are reapplied.
    */
   public final void wearItem(int index) {
      if(index >= 0) {
         ValueSnapshot item = ItemStore.getSlot(0, index);
         int itemId = item.intValues[1];
         if(!ItemEntry.canEquip(itemId, super.stats.totalStats[19], super.stats.totalStats[20])) {
            GameScreen.showText("条件不满足!", 1500);
         } else {
            int[] itemData = ItemEntry.getItemData(itemId);
            int part = itemData[6];
            if(part >= 0 && part < 8) {
               this.setViewDefEntry(part, itemData[3]);
            }

            int level;
            if(part == 6 && (level = ItemEntry.getLevel(itemId)) > 0) {
               this.setViewDefEntry(7, level);
            }

            int equipSlot = ItemEntry.getEquipSlot(itemId);
            // Passes the index already in that slot, which may be -1, together with the new bag
            // index.
            ItemStore.equipItems(super.stats.equipIds[equipSlot], index);
            super.stats.equipIds[equipSlot] = index;
            switch(equipSlot) {
            case 0: {
               int attrId = ItemEntry.getItemData(itemId)[14];
               if(attrId > 0) {
                  this.defenceAttr = Integer.valueOf(ItemEntry.getItemAttr(attrId)[2]).intValue();
                  break;
               }

               this.defenceAttr = 0;
               break;
            }
            case 4: {
               int attrId = ItemEntry.getItemData(itemId)[14];
               if(attrId > 0) {
                  this.attackAttr = Integer.valueOf(ItemEntry.getItemAttr(attrId)[2]).intValue();
                  break;
               }

               this.attackAttr = 0;
               break;
            }
            default:
               break;
            }

            super.stats.applyEquipStats(true);
         }
      }
   }

   /**
    * Restores the job's default look for the item's part from its character view. Part n is read
    * at view index n + 3, and part 6 also restores entry 7 from index 10. After emptying the slot,
    * HP and MP shift by the change in their maxima, so a max HP drop from 500 to 450 lowers hp by
    * 50.
    */
   public final void takeOffItem(int index) {
      ValueSnapshot item = ItemStore.getSlot(0, index);
      int itemId = item.intValues[1];
      int part;
      // Column 6 (read by getPrice) is the body part, as in wearItem.
      if((part = ItemEntry.getPrice(itemId)) >= 0 && part < 8) {
         short viewId = CharacterStats.getMcStats(super.stats.getStats()[19])[4];
         short[] view = CharViewCache.getCharView(viewId);
         this.setViewDefEntry(part, view[part + 3]);
         if(part == 6) {
            this.setViewDefEntry(7, view[10]);
         }
      }

      int equipSlot = ItemEntry.getEquipSlot(itemId);
      ItemStore.unequipItem(super.stats.equipIds[equipSlot]);
      switch(equipSlot) {
      case 0:
         this.defenceAttr = 0;
         break;
      case 4:
         this.attackAttr = 0;
         break;
      default:
         break;
      }

      // The old maxima are read before the slot is emptied and equipment stats are reapplied.
      int[] totals = super.stats.totalStats;
      int oldMaxHp = totals[10];
      int oldMaxMp = totals[11];
      super.stats.equipIds[equipSlot] = -1;
      super.stats.applyEquipStats(true);
      int newMaxHp = totals[10];
      int newMaxMp = totals[11];
      if(oldMaxHp != newMaxHp) {
         this.hp += newMaxHp - oldMaxHp;
      }

      if(oldMaxMp != newMaxMp) {
         this.mp += newMaxMp - oldMaxMp;
      }

   }

   /**
    * Handles four message types: 2 key input, 4 actions, 6 attacks and 7 quest and item commands.
    * It returns false before setupScene has set flag 16. A handled message also resets the QTE
    * screen when its QTE has succeeded and finished.
    */
   public final boolean accept(Message message) {
      if(!this.hasFlag(16)) {
         return false;
      } else {
         boolean handled = false;
         int[] params = message.params;
         switch(message.type) {
         case 2:
            // In this stage only walking is possible, and the message counts as handled whatever
            // it held.
            if(GameScreen.isChapter0Stage1()) {
               int state = this.extra;
               switch(state) {
               case 1:
               case 3:
                  int keys;
                  // params[0] is 1 for a press and 0 for a release. 21790 is the union of the four
                  // masks 258, 16388, 1032 and 4112 that startMove maps to directions.
                  if(params[0] == 1 && ((keys = params[1]) & 21790) != 0) {
                     this.startMove(keys);
                  }

                  if(state == 3 && params[0] == 0) {
                     this.setExtra(1);
                  }
                  break;
               default:
                  break;
               }

               handled = true;
               break;
            }

            boolean consumed;
            if(this.hasFlag(64)) {
               consumed = false;
            } else if(params == null) {
               consumed = false;
            } else {
               int keys = params[1];
               // Key sets with any 786432 bit are left unconsumed so other listeners can take
               // them.
               if((keys & 786432) != 0) {
                  consumed = false;
               } else {
                  // Keys are acted on only while no actor script is playing or after a QTE
                  // success, but the message is still reported as consumed.
                  if(!GameScreen.actorScript.isPlaying() || QteScreen.qteSuccess) {
                     if((keys & 21790) != 0) {
                        if(params[0] == 0) {
                           this.setKeyState(keys, false);
                           if((this.heldKeys & keys) != 0) {
                              this.heldKeys = 0;
                           }
                        } else if(params[0] == 1) {
                           this.setKeyState(keys, true);
                           this.heldKeys = keys;
                        }
                     }

                     int state = this.extra;
                     switch(state) {
                     case 1:
                     case 3:
                        if(params[0] == 1) {
                           // a second press of the same direction within the repeat window starts a dash
                           if(this.keyRepeatTimer > 0L && (this.pendingKeys & keys) != 0) {
                              this.dashKeys = keys;
                              // Vertical bits are tested before horizontal ones, so a dash on a
                              // combined up-and-left set goes up.
                              if((keys & 258) != 0) {
                                 this.dy = -1;
                                 this.dx = 0;
                              } else if((keys & 16388) != 0) {
                                 this.dy = 1;
                                 this.dx = 0;
                              } else if((keys & 1032) != 0) {
                                 this.dx = -1;
                                 this.dy = 0;
                              } else if((keys & 4112) != 0) {
                                 this.dx = 1;
                                 this.dy = 0;
                              }

                              this.setFacing(keys);
                              this.setExtra(5);
                           } else {
                              // A first direction press opens a 500-unit window for the dash check
                              // above and starts walking at once.
                              if((keys & 21790) != 0) {
                                 this.keyRepeatTimer = 500L;
                                 this.pendingKeys = keys;
                                 this.startMove(keys);
                              } else if((keys & 238208) != 0) {
                                 int[] slot;
                                 if((slot = GameScreen.hotkeyPanel.slotForKey(keys))[0] == 1) {
                                    this.useItemByType(slot[1]);
                                 } else if(slot[0] == 2) {
                                    this.castSkill(slot, keys);
                                 }
                              } else if((keys & 2080) != 0) {
                                 this.loadSkill(super.stats.totalStats[22]);
                              }

                              // Any skill set up by castSkill or loadSkill moves the battler into
                              // state 6.
                              if(this.currentSkill != null) {
                                 this.setExtra(6);
                              }
                           }
                        }

                        // Releasing a key while walking re-derives the direction from the keys
                        // still in keyMask.
                        if(state == 3 && params[0] == 0) {
                           this.startMove(this.keyMask);
                        }
                        break;
                     case 6:
                        // During a skill, item hotkeys always work, but a new skill is cast only
                        // while actionState is 4.
                        if(params[0] == 1) {
                           int[] slot = GameScreen.hotkeyPanel.slotForKey(keys);
                           if((keys & 238208) != 0) {
                              if(slot[0] == 1) {
                                 this.useItemByType(slot[1]);
                                 break;
                              }

                              if(slot[0] == 2 && this.actionState == 4) {
                                 this.castSkill(slot, keys);
                              }
                              break;
                           }

                           // During a skill chain, the next link is queued only when its key
                           // matches skillMask and buff 0 is active. It fires when the current
                           // skill ends or reaches its cancel frame.
                           if((keys & this.skillMask) != 0 && this.nextSkillId > 0 && super.stats.hasBuff(0)) {
                              this.skillQueued = true;
                           }
                        }
                        break;
                     default:
                        break;
                     }
                  }

                  consumed = true;
               }
            }

            handled = consumed;
            break;
         case 4:
            // Action messages are handled by handleAction, and its result is returned.
            handled = this.handleAction(params);
            break;
         case 6:
            switch(params[0]) {
            case 1:
               // Attacks are ignored while godMode or the post-reset freeze is active. The message
               // is still reported as unhandled so other listeners see it.
               if(params[1] == 2 && !this.isGone() && !godMode && freezeTimer <= 0L) {
                  this.tryAttack(params);
               }
               break;
            default:
               break;
            }

            handled = false;
            break;
         case 7:
            // Command 1 sets quest status (column 14) and its npc (column 15). It is skipped when
            // the status already matches or when the quest is already at status 4. Statuses 0 and
            // 4 detach the npc. Status 2 grants the start item and may complete at once, and
            // status 4 pays the exp and money rewards. All task states are refreshed afterwards.
            int[] command = message.params;
            switch(command[0]) {
            case 1: {
               SkillRecords records = (SkillRecords)super.stats;
               int questId = command[1];
               int flag = command[2];
               int npc = command[3];
               new StringBuffer().append(" CMD处理命令：").append(questId).append(" 转成flag：").append(flag).append(" 给npc：").append(npc);
               int[] quest;
               if((quest = TaskManager.getTaskData(questId))[14] != flag) {
                  if(quest[14] == 4) {
                     new StringBuffer().append("任务：").append(questId).append(" 已经被完成，无法接受");
                     break;
                  }

                  if(flag == 4 || flag == 0) {
                     npc = -1;
                     if(flag == 4) {
                        GameScreen.queueEffect(-1, 2);
                     }
                  }

                  quest[14] = flag;
                  quest[15] = npc;
                  TaskManager.addNpcTask(npc, questId);
                  switch(flag) {
                  case 2: {
                     int itemId = quest[5];
                     int itemCount = quest[6];
                     if(itemId != -1 && ItemStore.addItemToBag(ItemEntry.buildItemInfo(itemId, itemCount, null))) {
                        TaskManager.applyItemProgress(itemId, itemCount, 1);
                     }

                     int goal;
                     // A quest with no goal type jumps straight to status 3 when accepted.
                     if((goal = quest[8]) <= 0) {
                        quest[14] = 3;
                        break;
                     }

                     if(goal == 1) {
                        TaskManager.applyItemProgress(quest[9], quest[10], 4);
                     }
                     break;
                  }
                  case 4: {
                     // When bit 2 of column 3 is set and column 3 is not exactly 3, completion
                     // puts the quest back to status 1 instead of 4.
                     if((quest[3] & 2) != 0 && quest[3] != 3) {
                        quest[14] = 1;
                     }

                     int exp;
                     if((exp = quest[13]) > 0) {
                        // The rewards go through the stats' source battler, not through this.
                        records.source.gainExp(exp);
                     }

                     int money;
                     if((money = quest[12]) > 0) {
                        records.source.addMoney(money);
                     }

                     int goal;
                     // Goal type 2 clears column 16 on completion. Goal type 1 takes back the
                     // required items listed in columns 9 and 10.
                     if((goal = quest[8]) == 2) {
                        quest[16] = 0;
                        break;
                     }

                     if(goal == 1) {
                        int requiredItem = quest[9];
                        TaskManager.applyItemProgress(requiredItem, quest[10], 2);
                        ItemStore.removeItemCount(requiredItem, quest[10]);
                     }
                     break;
                  }
                  default:
                     break;
                  }

                  TaskManager.refreshAll();
               }
               break;
            }
            case 2: {
               // Command 2 gives items directly. Task item progress advances only when the bag
               // accepted them.
               int itemId = command[1];
               int itemCount = command[2];
               if(ItemStore.addItemToBag(ItemEntry.buildItemInfo(itemId, itemCount, null))) {
                  TaskManager.applyItemProgress(itemId, itemCount, 1);
               }
               break;
            }
            default:
               break;
            }

            handled = true;
            break;
         default:
            break;
         }

         if(QteScreen.qteSuccess && QteScreen.qteFinished && handled) {
            GameScreen.qteScreen.resetState();
         }

         return handled;
      }
   }

   /**
    * Drops all held keys and stops a walk. Other states continue unchanged.
    */
   public final void releaseKeys() {
      this.keyMask = 0;
      if(this.extra == 3) {
         this.setExtra(1);
      }

   }

   /**
    * Clears keys, speeds, knockback and the frame push. State 12 drops buff 3 and state 17 drops
    * buff 2, the same buffs update removes when those states end normally. It returns to state 1
    * unless the battler is gone.
    */
   public final void resetState() {
      this.heldKeys = 0;
      this.keyMask = 0;
      this.speedY = 0;
      this.speedX = 0;
      this.knockback = 0;
      this.clearPending();
      switch(this.extra) {
      case 12:
         super.stats.removeBuffById(3);
         break;
      case 17:
         super.stats.removeBuffById(2);
         break;
      default:
         break;
      }

      if(!this.isGone()) {
         this.setExtra(1);
      }

   }

   private void clearBuffs() {
      super.stats.removeBuff(24, true);
      super.stats.removeBuff(15, true);
      super.stats.removeBuff(16, true);
      super.stats.removeBuff(1, true);
      super.stats.removeBuff(4, true);
      super.stats.removeBuff(5, true);
      super.stats.removeBuff(16, true);
      super.stats.removeBuff(16, true);
   }

   /**
    * Clears flag 16, so update, render and accept stop until setupScene sets it again. It also
    * resets input timers, the skill chain and the combo counters shared by all instances.
    */
   public final void resetCombat() {
      this.onAttacked();
      this.pendingKeys = 0;
      this.keyRepeatTimer = 0L;
      this.dashTimer = 0L;
      this.dashKeys = 0;
      // Setting keyMask to 1 makes the next setExtra treat the key mask as changed, so transition
      // side effects run.
      this.keyMask = 1;
      this.currentSkill = null;
      this.setFlag(16, false);
      this.resetState();
      this.clearBuffs();
      comboCount = 0;
      comboBonus = 0;
      comboTimer = 0;
      this.clearBuffAnims();
   }

   /**
    * Looks only in table 1. A missing skill is created with the current target and stored there.
    * Either way setup rebinds it to this battler and the current target before state 6 runs it.
    */
   private void loadSkill(int skillId) {
      this.currentSkill = (SkillObject)this.skillTables[1].get(new Integer(skillId));
      if(this.currentSkill == null) {
         this.currentSkill = SkillObject.create(skillId, this, this.target, this.side, false);
         this.skillTables[1].put(new Integer(skillId), this.currentSkill);
      }

      this.currentSkill.setup(this, this.target);
   }

   /**
    * A cast needs a target unless column 15 is 3, enough MP for the level-scaled cost, and a zero
    * cooldown in the hotkey slot for these keys. A ready cast charges MP (not while invulnerable),
    * starts the cooldown from column 11, plays column 22 and prepares the skill object in the same
    * table setupScene would use.
    */
   private void castSkill(int[] slot, int keys) {
      int skillId = slot[1];
      int[] skillData = CharacterStats.getSkillData(skillId);
      int soundId = skillData[22];
      int skillLevel = super.stats.getSkill(skillId)[0];
      int baseCost = skillData[10];
      int cooldown = skillData[11];
      boolean ready;
      if(skillData[15] != 3 && this.target == null) {
         GameScreen.showText("没有目标！", 3000);
         ready = false;
      } else {
         // MP cost is the base plus 20 per skill level, so base 30 at level 2 costs 70. The cost
         // must not exceed current MP.
         int cost = baseCost + skillLevel * 20;
         if(cost > this.mp) {
            GameScreen.addMessageLine("蓝不够！", 0);
            ready = false;
         } else {
            int[] keySlot = GameScreen.hotkeyPanel.slotForKey(keys);
            if(keySlot[2] > 0) {
               GameScreen.addMessageLine("技能冷却中！", 0);
               ready = false;
            } else {
               if(!this.invulnerable) {
                  this.mp -= cost;
                  this.updateMpBar();
               }

               keySlot[2] = cooldown;
               ready = true;
            }
         }
      }

      if(ready) {
         if(soundId > 0) {
            GameScreen.queueEffect(soundId, 0);
         }

         // actionState is reset to 0 here. setExtra(6) later sets it from column 18, and accept
         // casts again during state 6 only when it is 4.
         this.actionState = 0;
         Battler skillTarget = null;
         if(skillData[15] != 3) {
            skillTarget = this.target;
         }

         int table = 1;
         if(skillData[9] << 8 < this.getZ()) {
            table = 0;
         }

         this.currentSkill = (SkillObject)this.skillTables[table].get(new Integer(skillId));
         if(this.currentSkill == null) {
            SkillObject created = SkillObject.create(skillId, this, skillTarget, this.side, false);
            this.currentSkill = created;
            this.skillTables[table].put(new Integer(skillId), created);
         } else {
            this.currentSkill.setup(this, skillTarget);
         }

         // When a skill is already running, the push is cleared and state 6 is re-entered so the
         // new skill's data applies.
         if(this.extra == 6) {
            this.clearPending();
            if(this.currentSkill != null) {
               this.setExtra(6);
            }
         }
      }

   }

   /**
    * With no direction bit it falls back to idle. Otherwise held keys win, and vertical bits are
    * tested before horizontal ones, so up plus left walks up with dx 0. setExtra(3) then sets the
    * walking speed from totalStats[13].
    */
   private void startMove(int keys) {
      if((keys & 21790) == 0) {
         this.setExtra(1);
      } else {
         if((this.heldKeys & 21790) != 0) {
            keys = this.heldKeys;
         }

         if((keys & 258) != 0) {
            this.dy = -1;
            this.dx = 0;
         } else if((keys & 16388) != 0) {
            this.dy = 1;
            this.dx = 0;
         } else if((keys & 1032) != 0) {
            this.dx = -1;
            this.dy = 0;
         } else if((keys & 4112) != 0) {
            this.dx = 1;
            this.dy = 0;
         }

         this.setFacing(keys);
         this.setExtra(3);
      }
   }

   /**
    * Clears the skill chain: no queued link, no chain buff, next skill 0 and mask 1.
    */
   protected final void onAttacked() {
      this.skillQueued = false;
      super.stats.removeBuffById(0);
      this.nextSkillId = 0;
      this.skillMask = 1;
   }

   /**
    * Called by setExtra before super.setExtra, so extra still holds the previous state here.
    * States 6 and 14 to 17 pick a frame on every call. Other states change frame only when the
    * state or facing changed, so repeated walking calls do not restart the animation. The chosen
    * base frame is offset by getDir().
    */
   public final void onTick(int state) {
      int dir = this.getDir();
      int frame = -1;
      int loop = -1;
      switch(state) {
      case 6: {
         int[] skillData = this.currentSkill.getAttrs();
         frame = 9;
         int customFrame;
         // A skill may name its own animation in column 13. A negative column 16 then makes it
         // play with loop 1.
         if((customFrame = skillData[13]) >= 0) {
            frame = customFrame;
            if(skillData[16] < 0) {
               loop = 1;
            }
         }
         break;
      }
      case 14:
      case 15:
      case 16:
      case 17:
         frame = 13;
         break;
      default:
         break;
      }

      if(this.extra != state || this.lastFacing != this.facing) {
         switch(state) {
         case 1:
            if(GameScreen.isChapter0Stage1()) {
               frame = 78;
            } else {
               frame = 1;
            }
            break;
         case 3:
            if(GameScreen.isChapter0Stage1()) {
               frame = 78;
            } else {
               frame = 5;
            }
            break;
         case 4:
            frame = 17;
            loop = 1;
            break;
         case 5:
            frame = 73;
            break;
         case 11:
            frame = 21;
            break;
         case 12:
            frame = 25;
            loop = 1;
            break;
         case 13:
            frame = 29;
            break;
         default:
            break;
         }
      }

      if(frame >= 0) {
         this.setFrame(frame + dir, loop);
      }

      this.lastFacing = this.facing;
   }

   /**
    * The exit side effects run only when the state or keyMask changed since the last call.
    * resetCombat sets keyMask to 1 to force that. Afterwards speeds are zeroed and set again for
    * the new state, and vertical speeds are 80% of the stat, so walking speed 15 gives 15
    * horizontally and 12 vertically.
    */
   public final void setExtra(int state) {
      int previous = this.extra;
      if(previous != state || this.lastKeyMask != this.keyMask) {
         switch(state) {
         case 1:
            new StringBuffer().append("从状态：").append(previous).append(" 转到quit！");
            this.clearPending();
            break;
         case 3:
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
         case 17:
            this.clearPending();
            break;
         case 4:
            // resetState itself calls setExtra(1) unless the battler is gone, but this outer call
            // still finishes by entering state 4.
            this.resetState();
            break;
         default:
            break;
         }
      }

      this.onTick(state);
      super.setExtra(state);
      this.lastKeyMask = this.keyMask;
      this.speedY = 0;
      this.speedX = 0;
      CharacterStats records = super.stats;
      int[] totals = records.totalStats;
      switch(state) {
      case 1:
         break;
      case 3: {
         int speed = totals[13];
         if(this.dy != 0) {
            this.speedY = speed * 80 / 100;
         }

         if(this.dx != 0) {
            this.speedX = speed;
         }
         break;
      }
      // A dash takes its duration from job stat 7 and its speed from totalStats[14]. Horizontal
      // speed is set only when dashKeys has a 1032 or 4112 bit; 5144 is their union.
      case 5: {
         this.keyRepeatTimer = 0L;
         this.pendingKeys = 0;
         this.dashTimer = CharacterStats.getMcStats(totals[19])[7];
         int speed = totals[14];
         if(this.dy != 0) {
            this.speedY = speed * 80 / 100;
         }

         if((this.dashKeys & 5144) != 0) {
            this.speedX = speed;
         }
         break;
      }
      // Entering a skill reads its action state and chain target. When column 20 is 0 or more,
      // buff 0 is added and the chain mask comes from column 21. accept queues the next link only
      // when that id is above 0.
      case 6: {
         int[] skillData = this.currentSkill.getAttrs();
         this.actionState = skillData[18];
         this.nextSkillId = skillData[20];
         if(this.nextSkillId >= 0) {
            records.addBuff(0, this.nextSkillId, null, -1);
            this.skillMask = skillData[21];
            this.skillQueued = false;
         }
         break;
      }
      case 11:
         GameScreen.showPopup(90, GameScreen.gameContext.key);
         break;
      case 17:
         // Knockback strength comes from buff 2 column 2, and the push direction follows
         // hitDirection in the same order startMove uses.
         this.knockback = records.buffs[2][2];
         if((this.hitDirection & 258) != 0) {
            this.dy = -1;
            this.dx = 0;
         } else if((this.hitDirection & 16388) != 0) {
            this.dy = 1;
            this.dx = 0;
         } else if((this.hitDirection & 1032) != 0) {
            this.dx = -1;
            this.dy = 0;
         } else if((this.hitDirection & 4112) != 0) {
            this.dx = 1;
            this.dy = 0;
         }
         break;
      default:
         this.speedX = 0;
         this.speedY = 0;
         break;
      }

   }

   /**
    * Runs once per frame after setupScene. It ticks hotkey cooldowns and the freeze, updates the
    * body and level-up effect, and stops there while flag 64 is set. Otherwise it refreshes the
    * target and combo timer, updates all skills, advances the timers of the current state and
    * finally moves the body with collision and decays knockback.
    */
   public final void update() {
      if(!this.hasFlag(16)) {
         return;
      }

      GameScreen.hotkeyPanel.tickCooldowns();
      if(freezeTimer > 0L) {
         freezeTimer -= EngineCanvas.frameTime;
         // During the freeze, every third frame hands the sprite to addActiveSprite instead of
         // updating it, in step with the frames render skips.
         if(++frameCount % 3 == 0) {
            GameScreen.addActiveSprite(this);
         } else {
            super.update();
         }
      } else {
         super.update();
      }

      if(levelUpEffect != null) {
         levelUpEffect.update();
      }

      if(this.hasFlag(64)) {
         return;
      }

      if(!this.isGone()) {
         this.acquireTarget();
         Effect number = comboNumber;
         Effect label = comboLabel;
         // While the combo timer runs, the best combo is recorded. When the timer runs out, the
         // count and bonus reset to 0.
         if(comboTimer > 0 && number != null && label != null) {
            int remaining = comboTimer -= EngineCanvas.frameTime;
            if(comboCount > StageRewardScreen.maxCombo) {
               StageRewardScreen.maxCombo = comboCount;
            }

            if(remaining > 0) {
               number.update();
               label.update();
            } else {
               comboTimer = 0;
               comboCount = 0;
               comboBonus = 0;
            }
         }
      }

      if(this.skillTables != null) {
         // Table 1 is updated before table 0, the opposite of the render order.
         for(int table = 1; table >= 0; --table) {
            Enumeration skills = this.skillTables[table].elements();

            while(skills.hasMoreElements()) {
               SkillObject skill;
               if((skill = (SkillObject)skills.nextElement()) != null) {
                  skill.update();
               }
            }
         }
      }

      switch(this.extra) {
      case 1:
      case 3:
         if(this.keyRepeatTimer > 0L) {
            this.keyRepeatTimer -= EngineCanvas.frameTime;
         }
         break;
      case 4:
         // Once the state 4 animation finishes, the battler moves on to state 11.
         if(this.sprite.isDone()) {
            this.setExtra(11);
         }
         break;
      case 5:
         // The dash lasts dashTimer units, taken from job stat 7, and then walking resumes with
         // whatever keys are held.
         if(this.dashTimer > 0L) {
            this.dashTimer -= EngineCanvas.frameTime;
            if(this.dashTimer <= 0L) {
               this.dashKeys = 0;
               this.startMove(this.keyMask);
            }
         }
         break;
      case 6:
         if(this.sprite.isDone()) {
            if(this.currentSkill == null) {
               this.startMove(this.keyMask);
               this.onAttacked();
               break;
            }

            // onCommand always clears currentSkill, so the queued-skill branch below always runs
            // after this. When nothing is queued, onCommand has already set state 1.
            this.currentSkill.setExtra(3);
            this.onCommand(new int[]{2, -1});
            if(this.currentSkill == null) {
               if(this.skillQueued) {
                  this.loadSkill(this.nextSkillId);
                  this.onAttacked();
                  this.setExtra(6);
                  break;
               }

               this.onAttacked();
               this.startMove(this.keyMask);
            }
            break;
         }

         // The chain can also continue before the animation is done, as soon as the skill has been
         // cleared and a skill is queued.
         if(this.currentSkill == null && this.skillQueued && this.nextSkillId > 0) {
            this.clearPending();
            this.loadSkill(this.nextSkillId);
            this.onAttacked();
            this.setExtra(6);
         }
         break;
      case 12:
         // State 12 ends with its animation. State 17 ends once knockback has decayed to 0.
         if(this.sprite.isDone()) {
            this.knockback = 0;
            super.stats.removeBuffById(3);
            this.setExtra(1);
         }
         break;
      case 17:
         if(this.knockback == 0) {
            super.stats.removeBuffById(2);
            this.setExtra(1);
         }
         break;
      default:
         break;
      }

      if(this.isGone()) {
         return;
      }

      int frameTime = EngineCanvas.frameTime;
      // A knockback overrides a frame-driven push (pendingForce), and both override
      // walking speed. Vertical speed is always 80% of horizontal, so 10 becomes 8.
      int moveX = this.speedX;
      int moveY = this.speedY;
      if(this.knockback > 0) {
         moveX = this.knockback;
         moveY = this.knockback * 80 / 100;
      } else {
         int force;
         if((force = this.pendingForce) > 0) {
            moveX = force;
            moveY = force * 80 / 100;
         }
      }

      if(moveX == 0 && moveY == 0) {
         return;
      }

      // A blocked move cancels the dash and the double-press window. It restarts walking from
      // current keys except during a skill, state 12 or state 17.
      if(!this.moveWithCollision(moveX * frameTime, moveY * frameTime, forceMove, true)) {
         this.keyRepeatTimer = 0L;
         this.pendingKeys = 0;
         this.dashTimer = 0L;
         switch(this.extra) {
         case 6:
         case 12:
         case 17:
            break;
         default:
            this.startMove(this.keyMask);
            break;
         }
      }

      // knockback decays each frame
      if(this.knockback > 0) {
         // In state 17 the divisor is buff 2 column 3, which must not be 0. Elsewhere buff 3
         // column 3 is used when positive, otherwise 3, so 30 decays 30, 10, 3, 1, 0.
         int[][] buffs = super.stats.buffs;
         if(this.extra == 17) {
            this.knockback /= buffs[2][3];
            return;
         }

         int divisor;
         if((divisor = buffs[3][3]) > 0) {
            this.knockback /= divisor;
            return;
         }

         this.knockback /= 3;
      }
   }

   /**
    * With no target, it picks the nearest enemy by x plus y distance that lies in the facing
    * direction and is closer than 5000. It scans secondaryActors up to 15 entries and stops at the
    * first null. An enemy at (400, 300) seen from (100, 100) is 500 away. A current target is kept
    * while it is in that direction, on screen, not gone and not locked. Otherwise it is dropped
    * and the loop searches again in the same call.
    */
   private void acquireTarget() {
      while(true) {
         if(this.target == null) {
            int bestDistance = 5000;
            int x = this.getX();
            int y = this.getY();
            EnemyActor enemy;

            for(int i = 0; i < 15 && (enemy = (EnemyActor)GameScreen.secondaryActors[i]) != null; ++i) {
               int enemyX = enemy.getX();
               int enemyY = enemy.getY();
               int distance;
               if(this.isInDirection(x, y, enemyX, enemyY) && (distance = Math.abs(x - enemyX) + Math.abs(y - enemyY)) < bestDistance) {
                  this.target = enemy;
                  bestDistance = distance;
               }
            }

            return;
         }

         if(this.isInDirection(this.getX(), this.getY(), this.target.getX(), this.target.getY())
               && EngineCanvas.intersects(this.target.getX(), this.target.getY(), 0, 0, GameScreen.camera.getX(), GameScreen.camera.getY(), EngineCanvas.screenWidth, EngineCanvas.screenHeight)
               && !this.target.isGone() && !this.target.isLocked()) {
            return;
         }

         this.target = null;
      }
   }

   /**
    * Tests facing bits in the order up, right, down, left and uses the first that matches. Up and
    * down accept equal y and left accepts equal x, but right needs x strictly greater.
    */
   private boolean isInDirection(int x, int y, int otherX, int otherY) {
      int facing = this.facing;
      boolean inDirection = false;
      if((facing & 258) != 0 && otherY <= y) {
         inDirection = true;
      } else if((facing & 4112) != 0 && otherX > x) {
         inDirection = true;
      } else if((facing & 16388) != 0 && otherY >= y) {
         inDirection = true;
      } else if((facing & 1032) != 0 && otherX <= x) {
         inDirection = true;
      }

      return inDirection;
   }

   /**
    * A fixed 40 by 40 box at the battler's position.
    */
   public final int[] getBounds() {
      return new int[]{this.getX(), this.getY(), 40, 40};
   }

   /**
    * Zeroes the frame-driven push; knockback is left as it is.
    */
   private void clearPending() {
      if(this.pendingForce > 0) {
         this.pendingForce = 0;
      }

   }

   /**
    * Column 4 of the frame data selects the event, and the method always returns false. Event 1
    * ends the current skill at its cancel frame and starts a queued chain link at once. Event 2
    * starts a push of column 3 along the facing. Event 3 stops the push. Events 4 and 5 set or
    * reset the screen fill.
    */
   public final boolean onFrameData(int[] frameData) {
      if(!this.hasFlag(16)) {
         return false;
      } else if(this.hasFlag(64)) {
         return false;
      } else {
         switch(frameData[4]) {
         case 1:
            if(this.extra == 6 && this.currentSkill != null) {
               this.currentSkill.setExtra(3);
               // Command kind 3 clears currentSkill without switching to state 1, so a queued link
               // can take over directly.
               this.onCommand(new int[]{3, -1});
               if(this.skillQueued && this.nextSkillId > 0) {
                  this.clearPending();
                  this.currentSkill = null;
                  this.loadSkill(this.nextSkillId);
                  this.onAttacked();
                  this.setExtra(6);
               }
            }
            break;
         case 2:
            this.pendingForce = frameData[3];
            int facing;
            if(((facing = this.facing) & 258) != 0) {
               this.dy = -1;
               this.dx = 0;
            } else if((facing & 16388) != 0) {
               this.dy = 1;
               this.dx = 0;
            } else if((facing & 1032) != 0) {
               this.dx = -1;
               this.dy = 0;
            } else if((facing & 4112) != 0) {
               this.dx = 1;
               this.dy = 0;
            }
            break;
         case 3:
            this.clearPending();
            break;
         case 4:
            GameScreen.setFillParams(frameData[0], frameData[3], 0);
            break;
         case 5:
            GameScreen.resetFill();
            break;
         default:
            break;
         }

         return false;
      }
   }

   /**
    * Damage is dropped entirely under godMode or during the post-reset freeze.
    */
   protected final void takeDamage(int amount, boolean critical) {
      if(!godMode && freezeTimer <= 0L) {
         super.takeDamage(amount, critical);
      }

   }

   /**
    * Always drops the current skill and takes lockState from the second element. Any kind other
    * than 3 also returns to state 1 unless the battler is gone.
    */
   public final void onCommand(int[] command) {
      this.currentSkill = null;
      this.lockState = command[1];
      if(command[0] != 3 && !this.isGone()) {
         this.setExtra(1);
      }

   }

   /**
    * Ends the skill and its chain and returns to idle unless the battler is gone.
    */
   public final void onSkillEnd() {
      this.currentSkill = null;
      this.onAttacked();
      if(!this.isGone()) {
         this.setExtra(1);
      }

   }

   public final void onSkillMoveEnd() {
      this.lockState = 0;
   }

   /**
    * Table 1 is searched first, so an id stored in both tables yields the table 1 object.
    */
   public final SkillObject findSkill(int skillId) {
      Integer key = new Integer(skillId);
      SkillObject skill;
      if((skill = (SkillObject)this.skillTables[1].get(key)) == null) {
         skill = (SkillObject)this.skillTables[0].get(key);
      }

      return skill;
   }

   /**
    * Scales the HP bar to hp over max HP and sets the alarm at 20% or less of the bar. With a bar
    * 100 wide and 30 of 200 HP, the clip is 15, so the alarm is on. A max HP of 0 leaves the bar
    * and alarm unchanged.
    */
   protected final void onDamaged() {
      int maxHp;
      if((maxHp = this.getMaxHp()) != 0) {
         HudPanel.hpBarClipWidth = HudPanel.hpBarWidth * this.hp / maxHp;
         // low-health warning at 20% or less
         if(HudPanel.hpBarWidth > 0 && HudPanel.hpBarClipWidth * 100 / HudPanel.hpBarWidth <= 20) {
            HudPanel.alarmActive = true;
            return;
         }

         HudPanel.alarmActive = false;
      }
   }

   protected final void updateMpBar() {
      int maxMp;
      if((maxMp = this.getMaxMp()) != 0) {
         // Integer scaling, so a bar 80 wide at 50 of 120 MP is clipped to 33.
         HudPanel.mpBarClipWidth = HudPanel.mpBarWidth * this.mp / maxMp;
      }
   }

   /**
    * The divisor is the threshold for the current level, which is at least 24 for any level of 0
    * or more. A bar 100 wide at exp 121 on level 2 (threshold 242) is clipped to 50.
    */
   protected final void updateExpBar() {
      HudPanel.expBarClipWidth = HudPanel.expBarWidth * this.getExp() / expForLevel(this.getLevel());
   }
}
