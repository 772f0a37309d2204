/**
 * Keeps six hotkey slots, each an int row holding an item or skill reference with its icon data,
 * count and cooldown, and draws a picker that binds a pending item or skill to one slot.
 * enterHotkeyMode stores the pending entry, sets flag 16 and registers for messages. accept then
 * moves the cursor, writes the choice through setSlot and calls exitHotkeyMode, and render draws
 * only while flag 16 is set. slotForKey maps key bits to a slot row, and tickCooldowns and
 * resetCooldowns manage countdowns together with the two static cooldowns on BattleView. loadSlots
 * and saveSlots persist the type and id of each slot under a record name ending in the save slot
 * number.
 */
public final class HotkeyPanel extends Actor
{
  // per slot: [0] type (1 item, otherwise skill), [1] id, [2] remaining cooldown,
  // [4]/[5] icon sheet and animation, [6] item count
  private int[][] slots = new int[6][7];

  /**
   * Selected slot index in the picker, kept within 0..5 by the modular steps in accept and reset
   * to 0 on exit.
   */
  private int cursor;

  /**
   * Together with pendingType, the entry waiting to be bound while the picker is open;
   * exitHotkeyMode resets both to 0.
   */
  private int pendingId;

  private int pendingType;

  /**
   * One animation per slot, created on the first setSlot with a positive type and id and reused
   * afterwards; entries stay null until then.
   */
  AnimationPlayer[] icons = new AnimationPlayer[6];

  static
  {
    String[] keyLabels = { "1", "3", "7", "9", "*", "#" };
  }

  private SpriteSheet iconSet = null;

  public HotkeyPanel()
  {
    this.actionIds = new int[]{2, 7};
    GameMidlet.register(this);
  }

  public final void setSlot(int index, int type, int id)
  {
    int[] slot;
    (slot = this.slots[index])[0] = type;
    slot[1] = id;
    // When type or id is not positive, only [0] and [1] change, so icon fields, count and the icon
    // keep the previous occupant's values.
    if ((id > 0) && (type > 0))
    {
      if (type == 1)
      {
        int[] item;
        slot[4] = (item = ItemEntry.getItemData(id))[1];
        slot[5] = item[2];
        slot[6] = ItemStore.countItem(id);
      }
      else
      {
        int[] skill;
        slot[4] = (skill = CharacterStats.getSkillData(id))[5];
        slot[5] = skill[6];
        // Skills fill [3] from the skill data; [2], which tickCooldowns counts down, is not
        // touched here.
        slot[3] = skill[11];
      }
      if (this.icons[index] == null)
      {
        this.icons[index] = AnimationPlayer.create();
      }
      this.icons[index].setSheet(ResourceLoader.load(slot[4]));
      this.icons[index].start(slot[5], -1);
    }
  }

  public final int[] slotForKey(int key)
  {
    int index = -1;

    // The masks are tested in order and the first match wins, so a key value of 0x280 selects slot
    // 0; null comes back when no mask matches.
    if ((key & 0x80) != 0)
    {
      index = 0;
    }
    else if ((key & 0x200) != 0)
    {
      index = 1;
    }
    else if ((key & 0x2000) != 0)
    {
      index = 2;
    }
    else if ((key & 0x8000) != 0)
    {
      index = 3;
    }
    else if ((key & 0x10000) != 0)
    {
      index = 4;
    }
    else if ((key & 0x20000) != 0)
    {
      index = 5;
    }
    if (index < 0)
    {
      return null;
    }
    return this.slots[index];
  }

  public final int[] getSlot(int index)
  {
    return this.slots[index];
  }

  /**
   * Type-2 (skill) slots and the two potion cooldowns count down. The subtraction can take the
   * value below zero, and later checks only test "> 0".
   */
  public final void tickCooldowns()
  {
    if (BattleView.bloodCooldown > 0)
    {
      BattleView.bloodCooldown -= EngineCanvas.frameTime;
    }
    if (BattleView.blueCooldown > 0)
    {
      BattleView.blueCooldown -= EngineCanvas.frameTime;
    }
    for (int i = 0; i < 6; i++)
    {
      int[] slot;
      if (((slot = this.slots[i])[0] == 2) && (slot[2] > 0))
      {
        slot[2] -= EngineCanvas.frameTime;
      }
    }
  }

  public final void resetCooldowns()
  {
    for (int i = 0; i < 6; i++)
    {
      int[] slot;
      // Only positive cooldowns are zeroed; values that tickCooldowns drove below zero stay
      // negative, which the "> 0" checks already treat as ready.
      if (((slot = this.slots[i])[0] == 2) && (slot[2] > 0))
      {
        slot[2] = 0;
      }
    }
    BattleView.blueCooldown = 0;
    BattleView.bloodCooldown = 0;
  }

  public final void enterHotkeyMode(int pendingId, int pendingType)
  {
    new StringBuffer().append("\u8fdb\u5165\u70ed\u952e\u8bbe\u7f6e:id").append(pendingId).append(" \u5185\u578b\uff1a").append(pendingType == 1 ? "\u836f\u6c34" : "\u6280\u80fd");
    setFlag(16, true);
    this.pendingId = pendingId;
    this.pendingType = pendingType;
    // The icon sheet is loaded on first entry and kept for later entries and across clearSlots.
    if (this.iconSet == null)
    {
      this.iconSet = ResourceLoader.load(4);
    }
    Message.register(this);
  }

  public final void clearSlots()
  {
    // A new array replaces the rows, so arrays returned earlier by getSlot or slotForKey no longer
    // reflect the panel; icons lose their sheet and render skips them because the new ids are 0.
    this.slots = new int[6][7];
    if (this.icons != null)
    {
      for (int i = 5; i >= 0; i--)
      {
        if (this.icons[i] != null)
        {
          this.icons[i].setSheet(null);
        }
      }
    }
  }

  public final void loadSlots(int slot)
  {
    byte[] bytes;
    // A missing record leaves the current slots untouched.
    if ((bytes = RecordStorage.load(new StringBuffer().append("GZ-RMSHK").append(slot).toString())) != null)
    {
      ByteReader reader = new ByteReader(bytes);
      for (int i = 0; i < 6; i++)
      {
        setSlot(i, reader.readByte(), reader.readShort());
      }
    }
  }

  public final void saveSlots(int slot)
  {
    byte[] bytes;
    // Six slots at one byte for the type plus two for the id give exactly 18 bytes, in the order
    // loadSlots reads them back.
    ByteReader writer = new ByteReader(bytes = new byte[18]);
    int[][] slots = this.slots;
    for (int i = 0; i < 6; i++)
    {
      writer.writeByte(slots[i][0]);
      writer.writeShort(slots[i][1]);
    }
    RecordStorage.save(new StringBuffer().append("GZ-RMSHK").append(slot).toString(), bytes);
  }

  public static void deleteSlots(int slot)
  {
    RecordStorage.delete(new StringBuffer().append("GZ-RMSHK").append(slot).toString());
  }

  public final void render()
  {
    if (!hasFlag(16))
    {
      return;
    }
    // The shift applies after the subtraction, centering the 140 by 40 box: on a 240-wide screen x
    // = (240 - 140) >> 1 = 50.
    int x = EngineCanvas.screenWidth - 140 >> 1;
    int y = EngineCanvas.screenHeight - 40 >> 1;
    EngineCanvas.setFillColor(-1358954496);
    EngineCanvas.fillRect(EngineCanvas.graphics, x - 2, y - 2, 144, 44);
    GameScreen.textFont.setColorIndex(0);
    GameScreen.textFont.drawString(EngineCanvas.graphics, "\u8bf7\u9009\u62e9\u4e00\u4e2a\u5feb\u6377\u952e", EngineCanvas.screenWidth >> 1, y, 17, true);
    EngineCanvas.graphics.setColor(16777215);
    EngineCanvas.graphics.drawRect(x - 2, y - 2, 144, 44);
    for (int k = 0; k < 6; k++)
    {
      // Slots sit 20 pixels apart from x + 10, so slot 5 starts at x + 110; the cursor frame drawn
      // after the loop uses the same spacing.
      int sx = x + 10 + (k * 20);
      int sy = y + 18;
      if (this.iconSet != null)
      {
        this.iconSet.drawFrame(EngineCanvas.graphics, 104, sx, sy, 0, 0, 0);
      }
      int id;
      if (((id = this.slots[k][1]) > 0) && (this.icons[k] != null))
      {
        this.icons[k].setPosition(sx + 2, sy + 2);
        this.icons[k].tick();
        this.icons[k].paint();
      }
      if (this.iconSet != null)
      {
        this.iconSet.drawFrame(EngineCanvas.graphics, k + 84, sx + 10 + 1, sy + 2, 0, 0, 0);
      }
    }
    if (this.iconSet != null)
    {
      this.iconSet.drawFrame(EngineCanvas.graphics, 1, x + 10 + (this.cursor * 20), y + 18, 0, 0, 0);
    }
  }

  private void exitHotkeyMode()
  {
    Message.unregister(this);
    this.cursor = 0;
    this.pendingId = 0;
    this.pendingType = 0;
    // Unregistering and the field resets happen even when flag 16 was already clear.
    if (!hasFlag(16))
    {
      return;
    }
    setFlag(16, false);
  }

  public final boolean accept(Message msg)
  {
    // While a cutscene script plays and no QTE has succeeded, every message is swallowed and
    // reported as handled.
    if ((GameScreen.actorScript.isPlaying()) && (!QteScreen.qteSuccess))
    {
      return true;
    }
    int[] params = msg.params;
    switch (msg.type)
    {
    case 2:
      int bits = params[1];
      if (params[0] == 1)
      {
        if ((bits & 0x408) != 0)
        {
          // Adding 6 before the modulo keeps the result non-negative: cursor 0 steps back to 5,
          // and 5 steps forward to 0.
          this.cursor = ((6 + this.cursor - 1) % 6);
        }
        else if ((bits & 0x1010) != 0)
        {
          this.cursor = ((6 + this.cursor + 1) % 6);
        }
        else if ((bits & 0x40820) != 0)
        {
          int cursor = this.cursor;
          int[] slot;
          int type = (slot = this.slots[cursor])[0]; int id = slot[1];
          // Choosing the slot that already holds the entry skips rebinding but still closes the
          // picker and shows the confirmation.
          if ((type != this.pendingType) || (id != this.pendingId))
          {
            this.setSlot(cursor, this.pendingType, this.pendingId);
            // the same entry may only sit on one key
            for (int j = 0; j < 6; j++)
            {
              int[] other;
              if ((j != cursor) && ((other = this.slots[j])[0] == this.pendingType) && (other[1] == this.pendingId))
              {
                // The duplicate gets -1 in its type, id and icon fields and loses its icon sheet,
                // while its [2] keeps its value.
                this.slots[j][0] = -1;
                this.slots[j][1] = -1;
                this.slots[j][3] = -1;
                this.slots[j][5] = -1;
                this.slots[j][4] = -1;
                this.slots[j][6] = -1;
                this.icons[j].setSheet(null);
              }
            }
          }
          exitHotkeyMode();
          GameScreen.showText("\u70ed\u952e\u8bbe\u7f6e\u6210\u529f\uff01", 1000);
          GameScreen.showPopupCenter(EngineCanvas.screenWidth >> 1, EngineCanvas.screenHeight >> 1, 33);
        }
        else if ((bits & 0x80000) != 0)
        {
          exitHotkeyMode();
        }
      }
      break;
    case 3:
      // Refreshes the count on every slot holding the item id in params[1]; skill slots fail the
      // type check.
      if (params[0] == 200)
      {
        int id = params[1];
        for (int k = 5; k >= 0; k--)
        {
          if ((this.slots[k][0] == 1) && (id == this.slots[k][1]))
          {
            this.slots[k][6] = ItemStore.countItem(id);
          }
        }
      }
      break;
    }
    // Every message that reaches this point returns true.
    if ((QteScreen.qteSuccess) && (QteScreen.qteFinished))
    {
      GameScreen.qteScreen.resetState();
    }
    return true;
  }
}
