/*
 * Plays timed script sequences stored in one byte array. load reads the header into per-actor
 * entry ranges and records where each entry starts and how long it is. jumpToActor arms the
 * entries of one actor. update, called once per frame, advances every armed entry through its
 * timed steps. For each due step it runs that step's commands, and between steps it interpolates
 * camera or actor movement toward the next step's target. All entries share the single ByteReader,
 * which each pass seeks before reading, and the static command table, which gives each opcode's
 * argument size so unhandled commands can be skipped. The expected order is load, then
 * jumpToActor, then update every frame; update stops the actor itself once all of its entries have
 * finished.
 */
import java.util.Hashtable;

/**
 * Extends Actor, but it is driven by direct calls rather than messages: accept rejects every
 * message.
 */
public final class ActorScript extends Actor {
   /**
    * Number of actor records read by load; it sizes the three actor arrays below.
    */
   int actorCount;
   /**
    * Ids that jumpToActor matches against; the search runs from the last record down, so a
    * duplicated id resolves to the later record.
    */
   short[] actorIds;
   /**
    * Number of consecutive entries that belong to each actor.
    */
   byte[] actorSpan;
   /**
    * Index of each actor's first entry, the running sum of the earlier spans.
    */
   byte[] actorStart;
   /**
    * Index into the actor arrays of the actor being played, or -1 when nothing plays; isPlaying
    * tests this.
    */
   int currentActor;
   /**
    * One reader over the whole script, shared by every entry; update seeks to an entry's saved
    * position before reading and back to 0 after each pass.
    */
   ByteReader stream;
   /**
    * Set or cleared by command 71; flushPending consumes it and resets it to false.
    */
   boolean suspended;
   int entryCount;
   /**
    * Registry key of the actor that an entry moves or changes; jumpToActor reads it from the
    * script for kinds 2 and 3.
    */
   short[] entryTargets;
   /**
    * Entry kind: 1 interpolates the camera, 2 and 3 interpolate the target actor, and any other
    * kind only runs commands.
    */
   byte[] entryKind;
   byte[] entryMode;
   /**
    * Byte index of the entry's kind byte in the script.
    */
   short[] entryOffset;
   /**
    * Number of script bytes the entry spans, so offset plus length is the first byte after it.
    */
   short[] entryLength;
   /**
    * Time the entry has reached, in frameTime units; step times are stored divided by 100.
    */
   int[] entryTime;
   /**
    * Bit flags: 1 means running, 4 means restart at the end, and 8 means skipped by markSkipped.
    */
   byte[] entryState;
   /**
    * Position of the next step's time field, or -1 once the entry has finished.
    */
   short[] entryPos;
   /**
    * Movement per time unit toward the next step's target, in the same fixed-point units as
    * xFixed; entryDy holds the y value.
    */
   private int[] entryDx;
   private int[] entryDy;
   /**
    * True only while flushPending runs update; commands 73 and 78 then read their arguments but
    * take no action.
    */
   private boolean flushing;
   /**
    * Maps an Integer opcode to a byte array whose first byte is that opcode's argument size; it is
    * shared by all instances and loaded once.
    */
   private static Hashtable commandTable = null;
   private static boolean commandsLoaded = false;

   /**
    * No script is loaded yet; with currentActor at -1, update returns at once until jumpToActor
    * selects an actor.
    */
   public ActorScript() {
      this.actorCount = 0;
      this.currentActor = -1;
      this.entryCount = 0;
      this.flushing = false;
   }

   /**
    * Advances each running entry of the current actor by this frame's time, possibly running
    * several steps in one call, and stops the actor when none of its entries is still running.
    */
   public final void update() {
      if(!this.isPlaying()) {
         return;
      }
      // The same index is used for the idle check after the loop.
      int currentActor = this.currentActor;
      if(this.actorSpan.length > 0) {
         byte start = this.actorStart[currentActor];
         int end = this.actorSpan[currentActor] + start;

         // Covers only the current actor's entries; for example, start 2 and span 3 visit entries
         // 2, 3 and 4.
         for(int i = start; i < end; ++i) {
            byte state;
            // Only entries with the running bit set and the skipped bit clear are advanced.
            if((i < this.entryCount || i >= 0) && ((state = this.entryState[i]) & 1) != 0 && (state & 8) == 0) {
               int frameTime = EngineCanvas.frameTime;
               short[] entryPos = this.entryPos;
               ByteReader stream = this.stream;
               int[] entryTime = this.entryTime;
               if(entryPos[i] >= 0) {
                  // The time this entry will have reached by the end of this frame.
                  int now = entryTime[i] + frameTime;
                  byte[] entryState = this.entryState;

                  do {
                     stream.seek(entryPos[i], 0);
                     // For example, a stored 15 gives a step time of 1500.
                     int stepTime = stream.readShort() * 100;
                     if(now >= stepTime) {
                        // Setting the step's own time rather than now keeps the leftover (now
                        // minus stepTime) for the next iteration, so a long frame can run the
                        // following steps too.
                        entryTime[i] = stepTime;
                        // The number of commands in this step; each command is an unsigned opcode
                        // byte followed by its arguments.
                        int commandCount = stream.readUnsignedByte();

                        for(int cmd = 0; cmd < commandCount; ++cmd) {
                           int op = stream.readUnsignedByte();
                           // Each case must consume exactly its opcode's arguments, otherwise the
                           // next opcode is read from the wrong byte.
                           switch(op) {
                           case 11: {
                              short x = stream.readShort();
                              short y = stream.readShort();
                              GameScreen.camera.clampAndMove(x, y);
                              // Clearing the target after the move means the camera stops
                              // following an actor and stays where it was placed.
                              GameScreen.camera.setTarget(null);
                              break;
                           }
                           case 12: {
                              short offsetX = stream.readShort();
                              short offsetY = stream.readShort();
                              GameScreen.camera.centerOn(null, offsetX, offsetY);
                              break;
                           }
                           case 13: {
                              int slot = stream.readUnsignedByte();
                              short offsetX = stream.readShort();
                              short offsetY = stream.readShort();
                              // The slot counts from the current actor's first entry; for example,
                              // actorStart 4 and slot 1 read entryTargets[5].
                              short targetActor = this.entryTargets[slot + this.actorStart[this.currentActor]];
                              Actor created = (Actor)GameMidlet.layerRegistry.get(targetActor);
                              GameScreen.camera.centerOn(created, offsetX, offsetY);
                              break;
                           }
                           case 21: {
                              short x = stream.readShort();
                              short y = stream.readShort();
                              // Commands 21 to 28 act on this entry's own target actor.
                              short targetActor = this.entryTargets[i];
                              ((Actor)GameMidlet.layerRegistry.get(targetActor)).setPosition(x, y);
                              break;
                           }
                           case 22: {
                              short frame = stream.readShort();
                              short targetActor = this.entryTargets[i];
                              ((Actor)GameMidlet.layerRegistry.get(targetActor)).setFrame(frame, -1);
                              break;
                           }
                           case 23: {
                              int flag = stream.readInt();
                              short targetActor = this.entryTargets[i];
                              ((Actor)GameMidlet.layerRegistry.get(targetActor)).setFlag(flag, true);
                              break;
                           }
                           case 24: {
                              int flag = stream.readInt();
                              short targetActor = this.entryTargets[i];
                              ((Actor)GameMidlet.layerRegistry.get(targetActor)).setFlag(flag, false);
                              break;
                           }
                           case 25: {
                              short animation = stream.readShort();
                              short targetActor = this.entryTargets[i];
                              ((Actor)GameMidlet.layerRegistry.get(targetActor)).sprite.startLooping(animation);
                              break;
                           }
                           case 26: {
                              short z = stream.readShort();
                              short targetActor = this.entryTargets[i];
                              ((Actor)GameMidlet.layerRegistry.get(targetActor)).setZ(z);
                              break;
                           }
                           case 28: {
                              short viewId = stream.readShort();
                              short altViewId = stream.readShort();
                              short targetActor = this.entryTargets[i];
                              Actor target = (Actor)GameMidlet.layerRegistry.get(targetActor);
                              short chosen;
                              // altViewId is chosen only when both ids are positive and bit 0 of
                              // the target's jobType is clear; because of short-circuiting, the
                              // BattleView cast happens only when both ids are positive.
                              if(viewId > 0 && altViewId > 0 && (((BattleView)target).stats.jobType & 1) == 0) {
                                 chosen = altViewId;
                              } else {
                                 chosen = viewId;
                              }

                              target.init(chosen, null, -1);
                              break;
                           }
                           // Cases 31 to 46 read and discard their arguments, so they keep the
                           // stream aligned and have no other effect here.
                           case 31:
                              stream.readShort();
                              stream.readShort();
                              break;
                           case 32:
                              stream.readShort();
                              break;
                           case 34:
                              stream.readShort();
                              stream.readShort();
                              break;
                           case 35:
                              stream.readShort();
                              stream.readShort();
                              stream.readShort();
                              break;
                           case 36:
                              stream.readShort();
                              stream.readShort();
                              stream.readShort();
                              stream.readShort();
                              break;
                           case 37:
                              stream.readShort();
                              break;
                           case 38:
                              stream.readShort();
                              stream.readShort();
                              break;
                           case 39:
                              stream.readShort();
                              stream.readShort();
                              stream.readShort();
                              break;
                           case 46:
                              stream.readShort();
                              break;
                           case 50: {
                              short actorId = stream.readShort();
                              Actor actor;
                              if((actor = (Actor)GameMidlet.layerRegistry.get(actorId)) != null) {
                                 // Flag 4 is cleared here; command 51 sets it on the same kind of
                                 // target.
                                 actor.setFlag(4, false);
                                 break;
                              }
                              new StringBuffer().append("try to enable a null actor:").append(actorId);
                              break;
                           }
                           case 51: {
                              short actorId = stream.readShort();
                              Actor actor;
                              if((actor = (Actor)GameMidlet.layerRegistry.get(actorId)) != null) {
                                 actor.setFlag(4, true);
                                 break;
                              }
                              new StringBuffer().append("try to destroy a null actor:").append(actorId);
                              break;
                           }
                           case 52:
                              // Java evaluates arguments left to right, so the first short read
                              // becomes the first parameter.
                              GameScreen.showBanner(stream.readShort(), stream.readShort());
                              break;
                           case 53: {
                              short cityId = stream.readShort();
                              short type = stream.readShort();
                              byte sceneId = stream.readByte();
                              short entryIdx = stream.readShort();
                              Message.dispatch(Message.obtain(3, new int[]{130, 2, cityId, type, sceneId, entryIdx}, null, -1, -1));
                              break;
                           }
                           case 57:
                              // Sets the canvas's next state to -1; the step's remaining commands
                              // still run.
                              EngineCanvas.nextState = -1;
                              break;
                           case 59: {
                              short questId = stream.readShort();
                              byte flag = stream.readByte();
                              short npc = stream.readShort();
                              BattleView player = GameScreen.player;
                              // This message is addressed to the player's key, unlike the type 3
                              // messages, which use -1.
                              Message.dispatch(Message.obtain(7, new int[]{1, questId, flag, npc}, null, -1, player.key));
                              break;
                           }
                           case 60: {
                              byte chapter = stream.readByte();
                              byte stage = stream.readByte();
                              short layerId = stream.readShort();
                              short posX = stream.readShort();
                              short posY = stream.readShort();
                              short status = stream.readShort();
                              byte aiFlag = stream.readByte();
                              Message.dispatch(Message.obtain(3, new int[]{136, chapter, stage, layerId, posX, posY, status, aiFlag}, null, -1, -1));
                              break;
                           }
                           case 61: {
                              short itemId = stream.readShort();
                              byte itemCount = stream.readByte();
                              BattleView player = GameScreen.player;
                              Message.dispatch(Message.obtain(7, new int[]{2, itemId, itemCount}, null, -1, player.key));
                              break;
                           }
                           case 65:
                              // Reads two bytes and then three shorts in argument order; command
                              // 79 reads five shorts instead.
                              GameScreen.startScene(stream.readByte(), stream.readByte(), stream.readShort(), stream.readShort(), stream.readShort());
                              break;
                           case 66:
                              GameScreen.markProgress(stream.readByte(), stream.readByte());
                              break;
                           case 67:
                              GameScreen.clearProgress(stream.readByte(), stream.readByte());
                              break;
                           case 68: {
                              byte menuId = stream.readByte();
                              byte page = stream.readByte();
                              Message.dispatch(Message.obtain(3, new int[]{139, menuId, page}, null, -1, -1));
                              break;
                           }
                           case 69: {
                              int alpha = stream.readUnsignedByte();
                              int red = stream.readUnsignedByte();
                              int green = stream.readUnsignedByte();
                              int blue = stream.readUnsignedByte();
                              short time = stream.readShort();
                              byte onTop = stream.readByte();
                              // The four unsigned bytes are packed high to low into one ARGB int;
                              // for example 1, 2, 3, 4 give 0x01020304.
                              Message.dispatch(Message.obtain(3, new int[]{134, (alpha << 24) | (red << 16) | (green << 8) | blue, time, onTop}, null, -1, -1));
                              break;
                           }
                           case 70:
                              Message.dispatch(Message.obtain(3, new int[]{135}, null, -1, -1));
                              break;
                           case 71: {
                              boolean suspend = stream.readBoolean();
                              // The flag is stored whether true or false, but hints are changed
                              // only when suspending.
                              this.suspended = suspend;
                              if(suspend) {
                                 GameScreen.setHintsEnabled(-1, 13, suspend);
                              }
                              break;
                           }
                           case 72: {
                              short targetActor = stream.readShort();
                              boolean enabled = stream.readBoolean();
                              Actor actor;
                              if((actor = (Actor)GameMidlet.layerRegistry.get(targetActor)) != null) {
                                 actor.setFlag(64, enabled);
                                 break;
                              }
                              new StringBuffer().append("try to enable a null actor:").append(targetActor);
                              break;
                           }
                           case 73: {
                              int qteKey1 = stream.readInt();
                              int qteKey2 = stream.readInt();
                              int qteKey3 = stream.readInt();
                              short hintTextId = stream.readShort();
                              short panelAnimId = stream.readShort();
                              byte loopTime = stream.readByte();
                              // The arguments are read before this check, so the stream stays
                              // aligned even while flushing.
                              if(!this.flushing) {
                                 QteScreen qteScreen = GameScreen.qteScreen;
                                 // The static qteSuccess gate makes any later 73 command do
                                 // nothing while it stays true.
                                 if(!QteScreen.qteSuccess) {
                                    qteScreen.setFlag(16, true);
                                    Message.register(qteScreen);
                                    qteScreen.qteKeys[0] = qteKey1;
                                    qteScreen.qteKeys[1] = qteKey2;
                                    qteScreen.qteKeys[2] = qteKey3;
                                    qteScreen.hintText = TextLoader.getText(hintTextId);
                                    // Half the screen size; for example, a 240 by 320 screen
                                    // centres the panel at 120, 160.
                                    int centerX = EngineCanvas.screenWidth >> 1;
                                    int centerY = EngineCanvas.screenHeight >> 1;
                                    SpriteSheet sheet;
                                    if((sheet = ResourceLoader.load(panelAnimId)) != null) {
                                       qteScreen.panel = new AnimationPlayer(sheet, centerX, centerY);
                                       // A negative loopTime leaves the panel created but not
                                       // looping.
                                       if(qteScreen.panel != null && loopTime >= 0) {
                                          qteScreen.panel.startLooping(loopTime);
                                       }
                                    }

                                    // With flag 64 cleared, kind 2 and 3 movement no longer moves
                                    // the player.
                                    GameScreen.player.setFlag(64, false);
                                    QteScreen.qteSuccess = true;
                                 }
                              }
                              break;
                           }
                           case 74:
                              if(PurchaseForm.isPaySwitchOn(1) && !GameScreen.gameUnlocked) {
                                 // Sets the skipped bit on every entry of every actor, so update
                                 // and flushPending stop advancing them; the rest of this step's
                                 // commands still run.
                                 this.markSkipped();
                                 GameScreen.scheduleLoad(1);
                              }
                              break;
                           case 75: {
                              byte circType = stream.readByte();
                              Message.dispatch(Message.obtain(3, new int[]{145, circType}, null, -1, -1));
                              break;
                           }
                           case 76:
                              GameScreen.setHintsEnabled(stream.readShort(), stream.readShort(), true);
                              break;
                           case 77:
                              GameScreen.appScreen.hide();
                              break;
                           case 78: {
                              short layerType = stream.readShort();
                              short layerId = stream.readShort();
                              short jumpTo = stream.readShort();
                              short completion = stream.readShort();
                              short pixelCapture = stream.readShort();
                              short gridMode = stream.readShort();
                              short fader = stream.readShort();
                              short mask = stream.readShort();
                              // All eight arguments are read first so the stream stays aligned
                              // when the layer is not added.
                              if(!this.flushing) {
                                 GameContext.addImageLayer(layerType, layerId, jumpTo, completion, pixelCapture, gridMode, fader, mask);
                              }
                              break;
                           }
                           case 79:
                              GameScreen.startScene(stream.readShort(), stream.readShort(), stream.readShort(), stream.readShort(), stream.readShort());
                              break;
                           case 80:
                              GameScreen.extraCharacterUnlocked = true;
                              break;
                           default:
                              // An opcode without a case (e.g. 41, the kind-3 move target) is
                              // skipped by its cmd.ini argument size, as load does.
                              stream.seek(((byte[])commandTable.get(new Integer(op)))[0], 1);
                              break;
                           }
                        }

                        // The commands have consumed the entry's last step.
                        if(stream.index >= this.entryOffset[i] + this.entryLength[i]) {
                           if((entryState[i] & 4) != 0) {
                              // A looping entry restarts from its start offset.
                              entryPos[i] = this.entryOffset[i];
                           } else {
                              // Clearing the running bit lets isIdle report the actor as finished
                              // once its other entries also end.
                              entryPos[i] = -1;
                              entryState[i] &= ~1;
                           }
                        } else {
                           // Points the entry at the next step; its time and first commands are
                           // then read ahead to set up movement.
                           entryPos[i] = (short)stream.index;
                           int waitTime = stream.readShort() * 100;
                           // For example, entryTime 1000 and a stored next time of 15 give 1500 -
                           // 1000 = 500.
                           int waitDuration = waitTime - entryTime[i];
                           int targetX = 0;
                           int targetY = 0;
                           // The next step's command count bounds the search for a move command.
                           int argCount = stream.readUnsignedByte();
                           byte[] entryKind = this.entryKind;
                           switch(entryKind[i]) {
                           case 1:
                           case 2:
                           case 3: {
                              // the command that carries the move target for this entry kind
                              int moveCommand;
                              if(3 == entryKind[i]) {
                                 moveCommand = 41;
                              } else if(2 == entryKind[i]) {
                                 moveCommand = 21;
                              } else {
                                 moveCommand = 11;
                              }

                              int command = -1;
                              int k = 0;
                              // Non-move commands are skipped by their table size; the scan stops
                              // at the first move command and takes its two shorts as the target.
                              while(k < argCount) {
                                 if((command = stream.readUnsignedByte()) != moveCommand) {
                                    stream.seek(((byte[])commandTable.get(new Integer(command)))[0], 1);
                                    ++k;
                                    continue;
                                 }
                                 // Shifting by 8 puts the target in the same fixed-point form as
                                 // xFixed; for example, 200 becomes 51200.
                                 targetX = stream.readShort() << 8;
                                 targetY = stream.readShort() << 8;
                                 break;
                              }

                              short[] targets = this.entryTargets;
                              int currentX;
                              int currentY;
                              // Kind 1 starts from the camera, while kinds 2 and 3 start from the
                              // target actor's current position.
                              if(1 == entryKind[i]) {
                                 currentX = GameScreen.camera.xFixed;
                                 currentY = GameScreen.camera.yFixed;
                              } else {
                                 currentX = ((Actor)GameMidlet.layerRegistry.get(targets[i])).xFixed;
                                 currentY = ((Actor)GameMidlet.layerRegistry.get(targets[i])).yFixed;
                              }

                              // Reset so that a step with no move command leaves the entry still
                              // rather than reusing the last delta.
                              this.entryDx[i] = 0;
                              this.entryDy[i] = 0;
                              if(command == moveCommand) {
                                 // A zero or negative target axis is treated as having no target,
                                 // so that axis keeps a delta of 0 and stays still.
                                 // A step due at the same time as the current one has no time to
                                 // move in (waitDuration 0); it runs in the same frame anyway.
                                 if(targetX > 0 && waitDuration > 0) {
                                    // For example, current 25600, target 51200 and waitDuration
                                    // 500 give 51 per unit; integer division drops the remainder,
                                    // so the entry can stop slightly short of the target.
                                    this.entryDx[i] = (targetX - currentX) / waitDuration;
                                 }

                                 if(targetY > 0 && waitDuration > 0) {
                                    this.entryDy[i] = (targetY - currentY) / waitDuration;
                                 }
                              }
                              break;
                           }
                           default:
                              break;
                           }
                        }
                     } else if((entryState[i] & 1) != 0) {
                        // move toward the target until the next step is due
                        switch(this.entryKind[i]) {
                        case 1: {
                           // Elapsed time since the last update of entryTime; since entryTime is
                           // set to now below, each frame moves only by its own time.
                           int elapsed = now - entryTime[i];
                           // The delta is added to the camera's present position, not to where the
                           // move started.
                           int x = GameScreen.camera.xFixed + this.entryDx[i] * elapsed;
                           int y = GameScreen.camera.yFixed + this.entryDy[i] * elapsed;
                           // The fixed-point result is converted back with fromFixed before the
                           // clamped move.
                           GameScreen.camera.clampAndMove(EngineCanvas.fromFixed(x), EngineCanvas.fromFixed(y));
                           break;
                        }
                        case 2:
                        case 3: {
                           int elapsed = now - entryTime[i];
                           short lastTarget = this.entryTargets[i];
                           Actor moving = (Actor)GameMidlet.layerRegistry.get(lastTarget);
                           int x = moving.xFixed + this.entryDx[i] * elapsed;
                           int y = moving.yFixed + this.entryDy[i] * elapsed;
                           // The player is moved only while its flag 64 is set; commands 72 and 73
                           // change that flag.
                           if(moving == GameScreen.player && !moving.hasFlag(64)) {
                              break;
                           }

                           moving.setXFixed(x);
                           moving.setYFixed(y);
                           break;
                        }
                        default:
                           break;
                        }

                        // Advancing to now also ends the do loop, because now is no longer greater
                        // than entryTime.
                        entryTime[i] = now;
                     } else {
                        // Time still advances when the entry is not running, which also ends the
                        // loop.
                        entryTime[i] = now;
                     }

                     // The shared reader is reset after every pass; the next read always seeks to
                     // a saved position first.
                     stream.seek(0, 0);
                  } while(entryPos[i] >= 0 && now > entryTime[i]);
               }
            }
         }
      }

      // The actor is stopped only when none of its entries still has the running bit set.
      if(this.isIdle(currentActor)) {
         this.stopActor(currentActor);
      }
   }

   public final boolean isPlaying() {
      return this.currentActor >= 0;
   }

   /**
    * Always refuses a message.
    */
   public final boolean accept(Message message) {
      return false;
   }

   /**
    * Parses only the header and skips over every step, recording each entry's offset and length;
    * no commands run here.
    */
   public final void load(byte[] data) {
      // The command table must exist before any command can be skipped, so it is loaded on the
      // first call.
      if(!commandsLoaded) {
         commandTable = ConfigReader.loadConfig("/cmd.ini", 0, 2, "cmd", "UTF-8");
         commandsLoaded = true;
      }

      // A null array leaves the previous script and arrays unchanged.
      if(data != null) {
         this.stream = new ByteReader(data);
         ByteReader reader = this.stream;
         // read the actor count value
         this.actorCount = reader.readUnsignedByte();
         this.actorIds = new short[this.actorCount];
         this.actorSpan = new byte[this.actorCount];
         this.actorStart = new byte[this.actorCount];
         int total = 0;
         // For example, spans 2, 3 and 1 give starts 0, 2 and 5 and a total of 6 entries.
         for(int actor = 0; actor < this.actorCount; ++actor) {
            this.actorIds[actor] = reader.readShort();
            this.actorSpan[actor] = reader.readByte();
            this.actorStart[actor] = (byte)total;
            total += this.actorSpan[actor];
         }

         // Every entry array is sized by this sum of spans and indexed by start plus position
         // within the actor.
         this.entryCount = total;
         this.entryTargets = new short[this.entryCount];
         this.entryKind = new byte[this.entryCount];
         this.entryOffset = new short[this.entryCount];
         this.entryMode = new byte[this.entryCount];
         this.entryLength = new short[this.entryCount];
         this.entryTime = new int[this.entryCount];
         this.entryPos = new short[this.entryCount];
         this.entryDx = new int[this.entryCount];
         this.entryDy = new int[this.entryCount];
         this.entryState = new byte[this.entryCount];
         short[] offsets = this.entryOffset;
         byte[] kinds = this.entryKind;
         byte[] modes = this.entryMode;
         short[] lengths = this.entryLength;

         for(int entry = 0; entry < total; ++entry) {
            // The offset points at the kind byte; jumpToActor and stopActor rely on offset + 2
            // being past kind and mode.
            offsets[entry] = (short)reader.index;
            kinds[entry] = reader.readByte();
            modes[entry] = reader.readByte();
            // Kinds 2 and 3 carry a 2-byte target id here, which jumpToActor reads later.
            switch(kinds[entry]) {
            case 2:
               reader.seek(2, 1);
               break;
            case 3:
               reader.seek(2, 1);
               break;
            default:
               break;
            }

            short stepCount = reader.readShort();

            for(int step = 0; step < stepCount; ++step) {
               // Skips the step's 2-byte time.
               reader.seek(2, 1);
               byte commandCount = reader.readByte();

               // skip each command by the argument size listed in the command table
               for(int cmd = 0; cmd < commandCount; ++cmd) {
                  int command = reader.readUnsignedByte();
                  reader.seek(((byte[])commandTable.get(new Integer(command)))[0], 1);
               }
            }

            // The length covers kind, mode, any target and all steps up to the next entry.
            lengths[entry] = (short)(reader.index - offsets[entry]);
         }
      }

   }

   /**
    * Selects the actor whose id matches, dispatches a start message, and resets each of its
    * entries to run from the first step; an unknown id changes nothing.
    */
   public final void jumpToActor(int actorId) {
      int index = 0;
      int active = 0;

      int actorIndex;
      search: {
         short[] ids = this.actorIds;

         for(int j = this.actorCount - 1; j >= 0; --j) {
            if(ids[j] == actorId) {
               actorIndex = j;
               break search;
            }
         }

         // No record matched, so the method makes no change.
         actorIndex = -1;
      }

      if(actorIndex >= 0) {
         GameScreen.disableHints();
         this.currentActor = actorIndex;
         int entryIndex = 0;
         // A type 3 message with code 137 is sent when an actor starts; stopActor sends 138.
         Message.dispatch(Message.obtain(3, new int[]{137}, null, -1, -1));
         int start = this.actorStart[actorIndex];
         int span = this.actorSpan[actorIndex];

         for(int k = span - 1; k >= 0; --k) {
            entryIndex = start + k;
            if(entryIndex < this.entryCount && entryIndex >= 0) {
               // Skips the kind and mode bytes, so the reader lands on the target id or on the
               // step count.
               this.stream.seek(2 + this.entryOffset[entryIndex], 0);
               switch(this.entryKind[entryIndex]) {
               case 2:
                  this.entryTargets[entryIndex] = this.stream.readShort();
                  break;
               case 3:
                  this.entryTargets[entryIndex] = this.stream.readShort();
                  break;
               }
               // With active and index both 0, the state ends as exactly 1: running, not looping,
               // and with any earlier skipped bit cleared.
               this.entryState[entryIndex] = 1;
               if(active != 0) {
                  this.entryState[entryIndex] = (byte)(this.entryState[entryIndex] | 4);
               }
               this.entryState[entryIndex] = (byte)(index | this.entryState[entryIndex]);
               // Skips the step count, so the saved position is the first step's time field.
               this.stream.seek(2, 1);
               this.entryPos[entryIndex] = (short)this.stream.index;
            }
         }
      }

   }

   /**
    * Clears currentActor before dispatching 138, so isPlaying is already false when the stop
    * message is handled.
    */
   private void stopActor(int actor) {
      this.currentActor = -1;
      Message.dispatch(Message.obtain(3, new int[]{138}, null, -1, -1));
      int start = this.actorStart[actor];
      int span = this.actorSpan[actor];

      for(int k = span - 1; k >= 0; --k) {
         int entry = start + k;
         // The position goes back to the offset; jumpToActor recomputes the first-step position
         // before the next run.
         this.entryPos[entry] = this.entryOffset[entry];
         // Masking with -2 clears only the running bit and keeps the loop and skipped bits.
         this.entryState[entry] = (byte)(this.entryState[entry] & -2);
         this.entryTime[entry] = 0;
         this.entryDx[entry] = 0;
         this.entryDy[entry] = 0;
      }

   }

   /**
    * Stops whichever actor is currently selected.
    */
   public final void stopCurrent() {
      this.stopActor(this.currentActor);
   }

   /**
    * Sets the skipped bit on every entry of every actor without clearing the running bits.
    */
   private void markSkipped() {
      for(int actor = this.actorCount - 1; actor >= 0; --actor) {
         int start = this.actorStart[actor];

         for(int k = this.actorSpan[actor] - 1; k >= 0; --k) {
            int entry = start + k;
            if(entry < this.entryCount && entry >= 0) {
               byte[] states = this.entryState;
               states[entry] = (byte)(states[entry] | 8);
            }
         }
      }

   }

   /**
    * True for -1, otherwise true only when no entry of the actor still has the running bit.
    */
   private boolean isIdle(int actor) {
      if(actor != -1) {
         int start = this.actorStart[actor];
         byte[] states = this.entryState;

         for(int k = this.actorSpan[actor] - 1; k >= 0; --k) {
            if((states[start + k] & 1) != 0) {
               return false;
            }
         }
      }

      return true;
   }

   /**
    * When the script has set the suspended flag, this runs update until the current actor goes
    * idle, with flushing set so that commands which open screens or add layers are skipped.
    */
   public final boolean flushPending() {
      boolean flushed;
      if(this.suspended) {
         this.flushing = true;

         // Each update adds the current frame delta again, so an entry that never ends keeps this
         // loop running. Entries marked skipped (bit 8, which markSkipped sets on every entry) do
         // not advance, so the flush stops at them.
         while(!this.isIdle(this.currentActor) && (this.entryState[this.actorStart[this.currentActor]] & 8) == 0) {
            this.update();
         }

         this.flushing = false;
         // Cleared so that later calls return false until command 71 sets the flag again.
         this.suspended = false;
         flushed = true;
      } else {
         flushed = false;
      }

      // True when a flush ran, whether or not the actor finished.
      return flushed;
   }
}
