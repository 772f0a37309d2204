/**
 * Shows the player's character sheet: onOpen copies level, job, four stats, eight combat entries
 * and the HP, MP and experience pairs from GameScreen.player, and render draws them into four
 * bordered boxes. setTab turns the menu's position and size into every coordinate render uses.
 * onOpen calls setTab before placing the avatar, so the layout fields are set before any drawing.
 * The avatar animation is created on the first open after a hide and dropped by onHide. Values are
 * read only in onOpen, so changes made while the screen is shown appear on the next open.
 */
public final class CharacterScreen extends GameMenuScreen {
  private AnimationPlayer avatar = null;
  private int   contentX;
  private int   contentY;
  private int   contentWidth;
  private int   statsHeight;
  private int   statRowHeight;
  private int   barX;
  private int   barY;
  private int   barSpan;
  private int   barAreaHeight;
  private int   barInnerHeight;
  private int   groupX;
  private int   groupY;
  private int   groupWidth;
  private int   groupAreaHeight;
  private int   groupColStep;
  private int   groupRowHeight;
  private int   titleX;
  private int   titleY;
  private int   innerWidth;
  private int   valueX;
  private int   statsTopY;
  private int   statsAreaWidth;
  private int   avatarBoxX;
  private int   avatarBoxY;
  private int   avatarBoxW;
  private int   avatarBoxH;
  private int   statsBoxX;
  private int   statsBoxY;
  private int   statsBoxW;
  private int   statsBoxH;
  private int   barBoxX;
  private int   barBoxY;
  private int   barBoxW;
  private int   barBoxH;
  private int   groupBoxX;
  private int   groupBoxY;
  private int   groupBoxW;
  private int   groupBoxH;
  private int[] stats = null;
  private int[] combatValues = null;
  private int   currentHp;
  private int   maxHp;
  private int   currentMp;
  private int   maxMp;
  private int   exp;
  private int   nextExp;
  private int   level;
  private int   jobClass;
  private String[] statNames = { "力量", "敏捷", "智力", "体力" };
  private String[] combatNames = { "攻击", "防御", "闪避", "命中", "暴击", "韧性", "攻击属性", "防御属性" };

  public final void setTab(int tab) {
    super.setTab(tab);
    // Layout derives from the menu height alone. With height 320, bodyHeight = 320-31-7-7-30 =
    // 245, statsHeight = 107, statRowHeight = 107/4-15 = 11, barAreaHeight = 49 and
    // groupAreaHeight = 89.
    int bodyHeight = (this.height - 31 - 7) - 7 - 30;
    this.contentX = this.x + 8 + 2;
    this.contentY = this.y + 31;
    this.contentWidth = this.width - 10 - 10;
    this.statsHeight = bodyHeight * 44 / 100;
    this.statRowHeight = this.statsHeight / 4 - 15;
    // A body too short for four 15-pixel rows makes the row gap negative; the gap then becomes 0
    // and statsHeight 60, four rows of 15. For example, bodyHeight 100 gives statsHeight 44 and
    // 44/4 - 15 = -4.
    if (this.statRowHeight < 0) {
      this.statRowHeight = 0;
      this.statsHeight = 60;
    }

    this.valueX = this.contentX + this.contentWidth;
    // Half the row gap offsets the first stat row: with gap 11 it starts 5 pixels below contentY,
    // and rows are 26 apart.
    this.statsTopY = this.contentY + (this.statRowHeight >> 1);
    // With contentWidth 220 the stats column is 121 wide, which leaves 99 for the avatar column.
    this.statsAreaWidth = this.contentWidth * 55 / 100;
    this.titleX = this.contentX;
    this.titleY = this.contentY + this.statsHeight - 6;
    this.barSpan = this.contentWidth;
    this.barAreaHeight = bodyHeight * 20 / 100;
    // 22 pixels of the bar area are padding, and barY is the middle of the rest: with
    // barAreaHeight 49 the inner height is 27, so barY = contentY + statsHeight + 7 + 13.
    this.barInnerHeight = this.barAreaHeight - 22;
    this.barX = this.contentX;
    this.barY = this.contentY + this.statsHeight + 7 + (this.barInnerHeight >> 1);
    this.groupWidth = this.contentWidth;
    this.groupAreaHeight = bodyHeight - this.statsHeight - this.barAreaHeight;
    // The column step adds the remainder of the division, so a width of 220 gives 73 + 1 = 74 and
    // three columns span 222.
    this.groupColStep = this.groupWidth / 3 + this.groupWidth % 3;
    // With groupAreaHeight 89 the gap is 89/3 - 15 = 14, so grid rows are 29 apart; a negative gap
    // is clamped to 0 below.
    this.groupRowHeight = this.groupAreaHeight / 3 - 15;
    if (this.groupRowHeight < 0) {
      this.groupRowHeight = 0;
    }

    this.groupX = this.contentX;
    this.groupY = this.contentY + this.statsHeight + this.barAreaHeight + 7 + 7 + (this.groupRowHeight >> 1);
    // This assignment is the one that takes effect. barY minus half the inner height gives back
    // the bar area's top, contentY + statsHeight + 7, so it yields the same value as the line
    // above for the same inputs.
    this.groupY = this.barY - (this.barInnerHeight >> 1) + this.barAreaHeight + 7 + (this.groupRowHeight >> 1);
    // innerWidth equals contentWidth + 4, so the bar and grid boxes overhang the content by 2
    // pixels on each side, like the other boxes.
    this.innerWidth = this.width - 8 - 8;
    this.avatarBoxX = this.contentX - 2;
    this.avatarBoxY = this.contentY - 2;
    // With contentWidth 220 this is 97, so the avatar box's right edge lands at contentX + 95, 2
    // pixels before statsBoxX at contentX + 97.
    this.avatarBoxW = this.contentWidth - this.statsAreaWidth - 6 + 4;
    this.avatarBoxH = this.statsHeight + 4;
    this.statsBoxX = (this.contentX + this.contentWidth) - this.statsAreaWidth - 2;
    this.statsBoxY = this.contentY - 2;
    this.statsBoxW = this.statsAreaWidth + 4;
    this.statsBoxH = this.statsHeight + 4;
    this.barBoxX = this.barX - 2;
    this.barBoxY = (this.contentY + this.statsHeight + 7) - 2;
    this.barBoxW = this.innerWidth;
    this.barBoxH = this.barAreaHeight + 4;
    this.groupBoxX = this.groupX - 2;
    this.groupBoxY = (this.contentY + this.statsHeight + this.barAreaHeight + 7 + 7) - 2;
    this.groupBoxW = this.innerWidth;
    this.groupBoxH = this.groupAreaHeight + 4;
  }

  public final void onOpen() {
    super.onOpen();
    // Layout is computed first because the avatar position below is taken from contentX and
    // contentY.
    setTab(0);
    if (this.avatar == null) {
      this.avatar = AnimationPlayer.create();
      this.avatar.setSheet(GameScreen.player.sprite.getSheet());
      this.avatar.startLooping(2);
      this.avatar.setPosition(this.contentX + 40, this.contentY + 50);
    }

    int[] totals = GameScreen.player.stats.totalStats;
    // Slots 2 and 3 take totals[3] and totals[2] in swapped order, so they line up with the third
    // and fourth statNames.
    this.stats = new int[] { totals[0], totals[1], totals[3], totals[2] };
    // The six combat values come from totals 4 to 9. The last two slots hold element ids rather
    // than amounts, and they match the last two combatNames.
    this.combatValues = new int[] { totals[4], totals[5], totals[6], totals[7], totals[8], totals[9],
        GameScreen.player.attackAttr, GameScreen.player.defenceAttr };
    this.currentHp = GameScreen.player.hp;
    // Maximum HP and MP, experience, level and job code come from fixed totals slots, while
    // current HP and MP come from the player's own fields.
    this.maxHp = totals[10];
    this.currentMp = GameScreen.player.mp;
    this.maxMp = totals[11];
    this.exp = totals[17];
    this.level = totals[20];
    // The third bar compares the current total against the amount for level.
    this.nextExp = BattleView.expForLevel(this.level);
    this.jobClass = totals[19];
  }

  public final void onHide() {
    super.onHide();
    this.avatar = null;
  }

  public final void render() {
    super.render();
    EngineCanvas.graphics.setColor(0);
    // Each box is filled black, then outlined with colour 7500402, and the avatar box gets a
    // second white outline 1 pixel inside.
    EngineCanvas.graphics.fillRect(this.avatarBoxX, this.avatarBoxY, this.avatarBoxW, this.avatarBoxH);
    EngineCanvas.graphics.fillRect(this.statsBoxX, this.statsBoxY, this.statsBoxW, this.statsBoxH);
    EngineCanvas.graphics.fillRect(this.barBoxX, this.barBoxY, this.barBoxW, this.barBoxH);
    EngineCanvas.graphics.fillRect(this.groupBoxX, this.groupBoxY, this.groupBoxW, this.groupBoxH);
    EngineCanvas.graphics.setColor(7500402);
    EngineCanvas.graphics.drawRect(this.avatarBoxX, this.avatarBoxY, this.avatarBoxW, this.avatarBoxH);
    EngineCanvas.graphics.drawRect(this.statsBoxX, this.statsBoxY, this.statsBoxW, this.statsBoxH);
    EngineCanvas.graphics.drawRect(this.barBoxX, this.barBoxY, this.barBoxW, this.barBoxH);
    EngineCanvas.graphics.drawRect(this.groupBoxX, this.groupBoxY, this.groupBoxW, this.groupBoxH);
    EngineCanvas.graphics.setColor(16777215);
    EngineCanvas.graphics.drawRect(this.avatarBoxX + 1, this.avatarBoxY + 1, this.avatarBoxW - 2, this.avatarBoxH - 2);
    // The null check covers a render after onHide, which drops the avatar.
    if (this.avatar != null) {
      this.avatar.tick();
      this.avatar.paint();
    }

    spriteSheet.drawFrame(EngineCanvas.graphics, 92, this.titleX, this.titleY, 0, 0, 0);
    drawNumber(this.titleX + 18, this.titleY + 1, this.level, 3, 0);
    String jobLabel;
    // Any job code not listed falls to the default label, and codes 9 and 257 show the same label.
    switch (this.jobClass) {
      case 0:
        jobLabel = "初心者";
        break;
      case 1:
        jobLabel = "战士";
        break;
      case 2:
        jobLabel = "法师";
        break;
      case 5:
        jobLabel = "怒战士";
        break;
      case 9:
        jobLabel = "狂战士";
        break;
      case 17:
        jobLabel = "冰魔剑士";
        break;
      case 33:
        jobLabel = "火魔勇士";
        break;
      case 65:
        jobLabel = "混沌骑士";
        break;
      case 129:
        jobLabel = "狂魔斗士";
        break;
      case 257:
        jobLabel = "狂战士";
        break;
      case 513:
        jobLabel = "魔战士";
        break;
      case 1026:
        jobLabel = "寒冰魔导";
        break;
      case 2050:
        jobLabel = "火焰魔导";
        break;
      default:
        jobLabel = "无职业";
    }

    GameScreen.textFont.setColorIndex(4);
    // The job label is placed at titleX plus half the avatar box width, the middle of the avatar
    // column.
    GameScreen.textFont.drawString(EngineCanvas.graphics, jobLabel, this.titleX + (this.avatarBoxW >> 1), this.titleY, 33, true);

    for (int i = this.stats.length - 1; i >= 0; --i) {
      GameScreen.textFont.setColorIndex(3);
      // Names sit 2 pixels inside the stats box, and values sit at valueX, the right edge of the
      // content; row i is at statsTopY + i * (15 + statRowHeight).
      GameScreen.textFont.drawString(EngineCanvas.graphics, this.statNames[i], this.statsBoxX + 2, this.statsTopY + i * (15 + this.statRowHeight), 20, true);
      GameScreen.textFont.setColorIndex(0);
      GameScreen.textFont.drawString(EngineCanvas.graphics, "" + this.stats[i], this.valueX, this.statsTopY + i * (15 + this.statRowHeight), 24, true);
    }

    // The three rows are stacked 8 pixels apart: HP at barY, MP at barY + 8, experience at barY +
    // 16.
    int secondRowY = this.barY + 6 + 2;
    int thirdRowY = this.barY + 6 + 2 + 6 + 2;
    spriteSheet.drawFrame(EngineCanvas.graphics, 93, this.barX + 2, this.barY, 0, 0, 0);
    spriteSheet.drawFrame(EngineCanvas.graphics, 94, this.barX + 2, secondRowY, 0, 0, 0);
    spriteSheet.drawFrame(EngineCanvas.graphics, 95, this.barX + 2, thirdRowY, 0, 0, 0);
    // Each row has an icon at barX + 2, a bar from barX + 20 comparing the current value against
    // the maximum, and its numbers at barX + barSpan, the right end of the bar area.
    drawClippedBar(this.barX + 20, this.barY, this.currentHp, this.maxHp, 96);
    drawClippedBar(this.barX + 20, secondRowY, this.currentMp, this.maxMp, 97);
    drawClippedBar(this.barX + 20, thirdRowY, this.exp, this.nextExp, 98);
    drawNumberWithIcon(this.barX + this.barSpan, this.barY, this.currentHp, this.maxHp, 0, 1);
    drawNumberWithIcon(this.barX + this.barSpan, secondRowY, this.currentMp, this.maxMp, 1, 1);
    drawNumberWithIcon(this.barX + this.barSpan, thirdRowY, this.exp, this.nextExp, 2, 1);
    // The clip is reset to the whole screen so the combat grid is not limited by any clip set
    // while drawing the bars.
    EngineCanvas.graphics.setClip(0, 0, EngineCanvas.screenWidth, EngineCanvas.screenHeight);
    int defenseElementIndex = this.combatValues.length - 1;
    int attackElementIndex = this.combatValues.length - 2;
    int nameX = 0;
    int nameY = 0;
    int numberX = 0;
    int numberY = 0;
    String elementLabel = null;
    // keeps its last value on the two attribute rows, which are drawn first
    int shiftY = 0;

    // The eight entries form a grid three wide: column is i % 3 and row is i / 3. The loop runs
    // backwards, so indices 7 and 6, the defense and attack attribute rows, are drawn before the
    // six numeric rows.
    for (int i = this.combatValues.length - 1; i >= 0; --i) {
      GameScreen.textFont.setColorIndex(6);
      // Example with groupColStep 74: i = 4 is column 1, row 1, so its name is at groupX + 74 and
      // its number at groupX + 143.
      nameX = this.groupX + i % 3 * this.groupColStep;
      nameY = this.groupY + i / 3 * (15 + this.groupRowHeight);
      numberX = this.groupX + i % 3 * this.groupColStep + this.groupColStep - 5;
      numberY = this.groupY + i / 3 * (15 + this.groupRowHeight);
      // The attribute rows move right. With step 74, i = 7 puts its name at groupX + 99 and its
      // label at groupX + 178, and i = 6 puts its label at groupX + 79.
      if (i == attackElementIndex || i == defenseElementIndex) {
        if (i == defenseElementIndex) {
          nameX += 25;
          numberX += 35;
        } else if (i == attackElementIndex) {
          nameX += 0;
          numberX += 10;
        }

        // An id outside 0 to 7 leaves elementLabel as it was. On i = 7 it is still null, so the id
        // is drawn as a number; on i = 6 it keeps the label from i = 7.
        switch (this.combatValues[i]) {
          case 0:
            elementLabel = "无";
            break;
          case 1:
            elementLabel = "金";
            break;
          case 2:
            elementLabel = "木";
            break;
          case 3:
            elementLabel = "水";
            break;
          case 4:
            elementLabel = "火";
            break;
          case 5:
            elementLabel = "土";
            break;
          case 6:
            elementLabel = "风";
            break;
          case 7:
            elementLabel = "电";
            break;
          default:
            break;
        }
      } else {
        elementLabel = null;
        nameX += 0;
        numberX += 0;
        // Numbers are drawn 5 pixels lower than the names, while attribute labels keep numberY.
        shiftY = 5;
      }

      GameScreen.textFont.drawString(EngineCanvas.graphics, this.combatNames[i], nameX, nameY, 20, true);
      if (elementLabel == null) {
        drawNumber(numberX, numberY + shiftY, this.combatValues[i], 3, 1);
      } else {
        GameScreen.textFont.setColorIndex(0);
        GameScreen.textFont.drawString(EngineCanvas.graphics, elementLabel, numberX, numberY, 20, true);
      }
    }
  }

  /**
   * The value is ignored and no state changes.
   */
  public final void setExtra(int extra) {
  }

  /**
   * Every message gets true, and nothing is read from it.
   */
  public final boolean accept(Message message) {
    return true;
  }
}
