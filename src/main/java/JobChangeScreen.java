/*
 * Lets the player pick one of the jobs whose record lists the current job, then shows the outcome.
 * onOpen filters CharacterStats.mcStatsData, builds one BattleView and one animation per
 * candidate, and picks the starting index. accept moves jobIndex with keys and raises a popup for
 * the choice. render draws according to the mode in extra: 1 for choosing, 3 for a white fade that
 * ends by switching to 2, and 2 for the success text with the chosen job's figure. jobIds,
 * jobHeroes, jobSprites, jobIntros, wrappedLines and the leading entries of jobRecords are
 * parallel arrays indexed by jobIndex. Flag 16 marks the screen as open.
 */
import java.util.Enumeration;
import java.util.Hashtable;

public final class JobChangeScreen extends GameMenuScreen
{
    private   short[] jobIds;
    private   AnimationPlayer[] jobSprites;
    private   AnimationPlayer cursor;
    private   int offsetX;
    private   int offsetY;
    private   int jobIndex;
    private   short[][] jobRecords;
    private   BattleView hero;
    private   Actor[] jobHeroes;
    private   String[] jobIntros;
    /**
     * -1 means unset; drawJobDialog fills in only the ones still at -1.
     */
    private   int boxX = -1;
    private   int boxY = -1;
    private   int boxW = -1;
    private   int boxH = -1;
    private   String prompt = "请选择要转的职业";
    private   int promptWidth = -1;
    private   short[][] wrappedLines;
    /**
     * fadeAlpha runs from 0 to 255; fadeSpeed is multiplied by frame time on each render;
     * holdTimer counts down once full opacity is reached.
     */
    private   int fadeAlpha;
    private   int fadeSpeed;
    private   int holdTimer;
    private   int jobNameId;
    /**
     * True from onOpen until onHide finishes.
     */
    boolean active;

    public JobChangeScreen()
    {
      int[] actionIds = { 2 };
      this.actionIds = actionIds;
      // The offsets centre a 240 by 320 layout, so a 360 by 640 screen gives 60 and 160. onOpen
      // repeats this, so each open uses the screen size at that moment.
      this.offsetX = (EngineCanvas.screenWidth - 240) / 2;
      this.offsetY = (EngineCanvas.screenHeight - 320) / 2;
    }

    public final void onOpen()
    {
      super.onOpen();
      this.hero = GameScreen.player;
      this.active = true;
      // render and onHide both return at once without flag 16, which limits onHide's cleanup to
      // one run per open.
      setFlag(16, true);
      Message.register(this);
      setExtra(1);
      GameScreen.setHintsEnabled(1, 2, true);
      menuAnimation.startLooping(0);
      initFrameMetrics(spriteSheet, 3, 5);
      this.offsetX = (EngineCanvas.screenWidth - 240) / 2;
      this.offsetY = (EngineCanvas.screenHeight - 320) / 2;
      int currentJob = this.hero.stats.totalStats[19];
      Hashtable data = CharacterStats.mcStatsData;
      short[] ids = new short[data.size()];
      byte[] flags = new byte[data.size()];
      this.jobRecords = new short[data.size()][];
      int filtered = 0;
      Enumeration enumeration = data.keys();
      // The counter rises for every key, and a record that does not match takes it back, so the
      // next record overwrites the same slot.
      for (; enumeration.hasMoreElements(); ++filtered)
      {
        Integer key = (Integer)enumeration.nextElement();
        // Each record is stored first and checked after. For keys A matching, B not, C matching: A
        // goes to slot 0, B to slot 1, then C overwrites slot 1, so jobRecords[0..filtered-1] line
        // up with ids.
        short[] record = this.jobRecords[filtered] = (short[])data.get(key);
        if (record[12] != currentJob)
          { --filtered; }
        else
        {
          ids[filtered] = (short)key.intValue();
          flags[filtered] = (byte)record[13];
        }
      }
      // With no candidate, a message is shown and the screen closes before any per-job array or
      // the cursor is created.
      if (filtered <= 0)
        { GameScreen.showSystemText("暂时没有新的职业可供转职！");
          onHide();
          return;
        }
      this.jobIds = new short[filtered];
      System.arraycopy(ids, 0, this.jobIds, 0, filtered);
      this.jobHeroes = new BattleView[filtered];
      this.jobSprites = new AnimationPlayer[filtered];
      Actor[] heroes = this.jobHeroes;
      AnimationPlayer[] sprites = this.jobSprites;
      this.jobIndex = 0;
      for (int i = 0; i < filtered; i++)
      {
        // The selection starts at the last eligible job whose flag byte is 0. If none has it, it
        // starts at the first job.
        if (flags[i] == 0)
          { this.jobIndex = i; }
        heroes[i] = new BattleView();
        // Record fields 4 and 9 set up the preview figure, and 21 and 22 the sheet and sequence of
        // its animation; both sit at the screen's horizontal centre, y 150.
        heroes[i].init(this.jobRecords[i][4], null, this.jobRecords[i][9]);
        heroes[i].screenX = EngineCanvas.screenWidth >> 1;
        heroes[i].screenY = 150;
        sprites[i] = AnimationPlayer.create();
        sprites[i].setSheet(ResourceLoader.load(this.jobRecords[i][21]));
        sprites[i].start(this.jobRecords[i][22], -1);
        sprites[i].setPosition(EngineCanvas.screenWidth >> 1, 150);
      }
      // jobNameId must track jobIndex. Every change of the index below also reloads
      // it.
      this.jobNameId = this.jobRecords[this.jobIndex][20];
      // The cursor sheet is loaded once and kept across onHide, which does not clear it.
      if (this.cursor == null)
      {
        this.cursor = AnimationPlayer.create();
        this.cursor.setSheet(ResourceLoader.load(22));
      }
    }

    public final void setExtra(int extra)
    {
      switch (extra)
      {
        // Mode 3 restarts the fade from fully transparent at speed 65 with no hold pending.
        case 3:
          this.fadeAlpha = 0;
          this.fadeSpeed = 65;
          this.holdTimer = 0;
          break;
        case 2:
          GameScreen.setHintsEnabled(3, -1, true);
      }
      super.setExtra(extra);
    }

    public final void onHide()
    {
      // Cleanup runs only while flag 16 is set, so a second call, including one after an open that
      // found no candidates, does nothing.
      if (!hasFlag(16))
        { return; }
      setFlag(16, false);
      isOpen = false;
      GameScreen.setHintsEnabled(11, 12, true);
      Message.unregister(this);
      this.jobSprites = null;
      this.jobHeroes = null;
      this.jobIds = null;
      this.jobIntros = null;
      this.wrappedLines = null;
      if (this.jobRecords != null)
      {
        // Each slot is cleared, dropping the references to records that are also held in
        // mcStatsData, before the array itself.
        for (int i = this.jobRecords.length - 1; i >= 0; i--)
          { this.jobRecords[i] = null; }
        this.jobRecords = null;
      }
      this.active = false;
    }

    public final void render()
    {
      if (!hasFlag(16))
        { return; }
      EngineCanvas.graphics.setColor(0);
      EngineCanvas.graphics.fillRect(0, 0, EngineCanvas.screenWidth, EngineCanvas.screenHeight);
      int mode = this.extra;
      switch (mode)
      {
        case 1:
        case 3:
          drawJobDialog();
          int leftFrame = 2;
          int rightFrame = 3;
          // The highlight sits on the right arrow, except at index 0, where it moves to the left
          // one.
          int highlightX = this.offsetX + 174;
          // jobType 1 uses arrow frames 1 and 0, and any other type keeps 2 and 3.
          if (this.hero.stats.jobType == 1)
          {
            leftFrame = 1;
            rightFrame = 0;
          }
          else if (this.hero.stats.jobType == 2)
          {
            leftFrame = 2;
            rightFrame = 3;
          }
          if (this.jobIndex == 0)
            { highlightX = this.offsetX + 66; }
          this.cursor.getSheet().drawFrame(leftFrame, this.offsetX + 66, 180, 0);
          this.cursor.getSheet().drawFrame(rightFrame, this.offsetX + 174, 180, 0);
          menuAnimation.update(EngineCanvas.frameTime);
          menuAnimation.setPosition(highlightX, 110);
          menuAnimation.paint();
          if (mode == 3)
          {
            GameScreen.setHintsEnabled(-1, -1, false);
            // white overlay fading in
            EngineCanvas.setFillColor(16777215 | this.fadeAlpha << 24);
            EngineCanvas.fillRect(EngineCanvas.graphics, 0, 0, EngineCanvas.screenWidth, EngineCanvas.screenHeight);
            // Alpha grows by the scaled speed times frame time and is capped at 255.
            if (this.fadeAlpha < 255)
            {
              this.fadeAlpha += EngineCanvas.scale(this.fadeSpeed * EngineCanvas.frameTime);
              if (this.fadeAlpha > 255)
                { this.fadeAlpha = 255; }
            }
            // Once alpha reaches 255 with no hold running, a 1500 hold starts in the same frame.
            // Each later frame subtracts frameTime, and when it runs out the timer is zeroed and
            // the mode becomes 2, which ends this branch.
            if (this.holdTimer > 0)
            {
              this.holdTimer -= EngineCanvas.frameTime;
              if (this.holdTimer <= 0)
              {
                this.holdTimer = 0;
                setExtra(2);
              }
            }
            else if (this.holdTimer == 0 && this.fadeAlpha == 255)
              { this.holdTimer = 1500; }
          }
          break;
          case 2:
            // Mode 2 draws the dialog, which then holds the success text, followed by the chosen
            // job's figure and its animation.
            drawJobDialog();
          this.jobHeroes[this.jobIndex].render();
          this.jobHeroes[this.jobIndex].renderSprite();
          this.jobSprites[this.jobIndex].update(EngineCanvas.frameTime);
          this.jobSprites[this.jobIndex].paint();
      }
    }

  private void drawJobDialog()
  {
    FrameUtils.drawFrame(this.offsetX + 35, this.offsetY + 180, 170, 80,
              GameMenuScreen.spriteSheet, this.borderTileWidth, this.borderTileHeight, 3, 4, 5, 6, 7, 8, 9, 10, 2, -1358954496, true);
    if (this.extra == 1)
    {
      // Intro texts and their wrapped line tables are loaded lazily, once per job index, and cached
      // until onHide.
      if (this.jobIntros == null)
      {
        this.jobIntros = new String[this.jobIds.length];
        this.wrappedLines = new short[this.jobIds.length][];
      }
      if (this.jobIntros[this.jobIndex] == null)
      {
        this.jobIntros[this.jobIndex] = TextLoader.getText(this.jobRecords[this.jobIndex][19]);
        // Lines are wrapped to 170, the dialog's width, and the result is copied into an array of
        // exactly that length.
        short[] wrapped = GameScreen.textFont.wrapText(this.jobIntros[this.jobIndex], 170);
        this.wrappedLines[this.jobIndex] = new short[wrapped.length];
        System.arraycopy(wrapped, 0, this.wrappedLines[this.jobIndex], 0, wrapped.length);
      }
      GameScreen.textFont.setColorIndex(0);
      // Spacing 1 applies only to this block and is reset to 0 afterwards, so other text keeps
      // spacing 0.
      GameScreen.textFont.lineSpacing = 1;
      // The text is anchored at offsetX + 120, offsetY + 220, the centre of the 170 by 80 dialog.
      GameScreen.textFont.drawWrapped(EngineCanvas.graphics, this.jobIntros[this.jobIndex],
                          this.wrappedLines[this.jobIndex], this.offsetX + 35 + 85, this.offsetY + 180 + 40, 0, -1, 3, -1);
      GameScreen.textFont.lineSpacing = 0;
    }
    else if (this.extra == 2)
    {
      GameScreen.textFont.setColorIndex(0);
      GameScreen.textFont.drawString(EngineCanvas.graphics, "恭喜,转职成功!", this.offsetX + 35 + 85, this.offsetY + 180 + 40, 3, true);
    }

    if (this.extra == 1)
    {
      // The prompt box is measured once. The -1 sentinels keep any size or position already set.
      if (this.promptWidth == -1)
      {
        // measureText leaves its result in TextRenderer.maxLineWidth, so it must run before that
        // field is read.
        GameScreen.textFont.measureText(this.prompt, null);
        this.promptWidth = TextRenderer.maxLineWidth;
        int fontHeight = GameScreen.textFont.charHeight;
        // With fontHeight 12 and promptWidth 96 the box is 120 by 24 at offsetX + 60, offsetY +
        // 48, and the prompt is placed at boxY + 12.
        if (this.boxH == -1)
          { this.boxH = fontHeight << 1; }
        if (this.boxW == -1)
          { this.boxW = this.promptWidth + (fontHeight << 1); }
        if (this.boxX == -1)
          { this.boxX = this.offsetX + 120 - (this.boxW >> 1); }
        if (this.boxY == -1)
          { this.boxY = this.offsetY + 60 - fontHeight; }
      }
      FrameUtils.drawFrame(this.boxX, this.boxY, this.boxW, this.boxH,
                GameMenuScreen.spriteSheet, this.borderTileWidth, this.borderTileHeight, 3, 4, 5, 6, 7, 8, 9, 10, 2, -1358954496, true);
      GameScreen.textFont.setColorIndex(6);
      GameScreen.textFont.drawString(EngineCanvas.graphics, this.prompt, this.offsetX + 120, this.boxY + (this.boxH >> 1), 3, true);
    }
  }

  public final boolean accept(Message message)
  {
    // Only type 2 messages with params[0] equal to 1 are acted on; every message returns true,
    // whether handled or not.
    switch (message.type)
    {
      case 2:
        int[] params = message.params;
        int keys = params[1];
        int action = params[0];
        if (action != 1)
          { return true; }
        switch (this.extra)
        {
          case 1:
              // The masks are tested in order and the first match wins, so one message makes at
              // most one move.
              if ((keys & 0x80000) != 0)
              {
                onHide();
              }
              else if ((keys & 0x408) != 0)
              {
                // Adding the length before subtracting keeps the index non-negative: with 3 jobs,
                // index 0 moves back to 2, and forward from 2 wraps to 0.
                this.jobIndex = (this.jobIndex + this.jobIds.length - 1) % this.jobIds.length;
                this.jobNameId = this.jobRecords[this.jobIndex][20];
              }
              else if ((keys & 0x1010) != 0)
              {
                this.jobIndex = (this.jobIndex + this.jobIds.length + 1) % this.jobIds.length;
                this.jobNameId = this.jobRecords[this.jobIndex][20];
              }
              else if ((keys & 0x40820) != 0)
              {
                // Confirming opens a popup carrying the selected job id and its name from
                // jobNameId. The change is not applied here.
                GameScreen.showPopup(68, -1);
                GameScreen.popupMenu.setFirstItemValue(0, this.jobIds[this.jobIndex], 0);
                GameScreen.popupMenu.setHintText("转职" + TextLoader.getText(this.jobNameId) + "?");
              }
            break;
          // In mode 2 only mask 0x40000 closes the screen, and mode 3 ignores keys.
          case 2:
              if ((keys & 0x40000) != 0)
                { onHide(); }
        }
    }
    return true;
  }
}
