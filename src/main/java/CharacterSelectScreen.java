/**
 * Runs a character selection menu whose state is held in extra: 0 loads one step per frame, 1
 * browses heroes, 2 shows the intro box for the chosen hero, and 3 then 4 are one-frame slide
 * steps back to 1. onOpen starts loading and render draws and advances the current state. accept
 * turns key messages into selection changes and state switches. setExtra moves the button
 * animations or swaps the title sheet before storing the state. onHide releases sheets and
 * per-visit data but keeps heroes, names and descriptions for the next visit.
 */
public final class CharacterSelectScreen extends GameMenuScreen {
    /**
     * Number of selectable heroes, taken from defaultIds during loading; every per-hero array
     * below is sized by it.
     */
    private int count;
    /**
     * Per-hero stat arrays: entry 19 is passed to getMcStats, entry 16 to setFrame, and entry 20
     * is shown as the level.
     */
    private int[][] stats;
    private BattleView[] heroes;
    private String jobLabel = "\\2职业：\\0";
    private String levelLabel = "\\2等级：\\0";
    private String introLabel = "\\2简介：\\0";
    private String[] names = null;
    private String[] descriptions = null;
    private AnimationPlayer[] buttons;
    private AnimationPlayer titleLabel;
    /**
     * originX and originY place a 240 by 320 layout area in the middle of the screen.
     */
    private int originY;
    private String introText;
    private short[] introLines;
    /**
     * Info panel text per hero, built lazily in drawScreen and cleared by resetSelection or onHide
     * so it is rebuilt.
     */
    private String[] infoTexts;
    private String titleText;
    private int selectedIndex;
    private short[][] infoLines;
    private int originX;
    /**
     * Vertical position of the info text; it is shared by all heroes and holds the value from the
     * most recently built text.
     */
    private int infoY;
    /**
     * Ids passed to loadCharacter; their count sets count, though the loading steps and setExtra
     * handle only indices 0 and 1.
     */
    private static int[] defaultIds = { 1, 2 };

    public CharacterSelectScreen() {
        // The single entry matches the only message type that accept acts on.
        actionIds = new int[] { 2 };
    }

    @Override
    public final void onOpen() {
        super.onOpen();
        Message.register(this);
        GameScreen.setHintsEnabled(-1, -1, true);
        // Starts the loading state; the override is bypassed because it does nothing for state 0.
        super.setExtra(0);
    }

    @Override
    public final void onHide() {
        if (extra <= 0) return;
        super.onHide();
        super.setExtra(-1);

        int n = count;
        for (int j = 0; j < n; j++) {
            // Moves each hero off screen rather than dropping it, because heroes survives onHide
            // and is reused on the next visit.
            heroes[j].setX(-100);
            ResourceLoader.release(buttons[j].getSheet());
            buttons[j] = null;
        }
        buttons = null;

        ResourceLoader.release(titleLabel.getSheet());
        titleLabel = null;
        introLines = null;
        introText = null;
        stats = null;
        infoTexts = null;

        // render draws only while flag 16 is set, so clearing it stops all drawing.
        setFlag(16, false);
        Message.unregister(this);
        GameScreen.resetScene();
    }

    @Override
    public final void render() {
        // Nothing is drawn unless flag 16 is set.
        if (!hasFlag(16)) return;

        EngineCanvas.graphics.setColor(0);
        EngineCanvas.graphics.fillRect(0, 0, EngineCanvas.screenWidth, EngineCanvas.screenHeight);

        switch (extra) {
            case 0: {
                // Loading runs in steps, one per frame
                GameScreen.drawLoading(10);
                // Each frame runs exactly one numbered step and then increments loadProgress.
                int progress = GameScreen.loadProgress;
                switch (progress) {
                    case 1: {
                        // Step 1 computes the layout origin and allocates the per-hero arrays only
                        // when null, so arrays kept from a previous visit are reused; with a 360
                        // by 640 screen originX is 60 and originY is 160.
                        count = defaultIds.length;
                        originX = (EngineCanvas.screenWidth - 240) / 2;
                        originY = (EngineCanvas.screenHeight - 320) / 2;
                        int n = count;
                        if (heroes == null) heroes = new BattleView[n];

                        if (stats == null) stats = new int[n][];

                        if (names == null) names = new String[n];

                        if (descriptions == null) descriptions = new String[n];

                        if (buttons == null) buttons = new AnimationPlayer[n];

                        if (titleLabel == null) {
                            titleLabel = AnimationPlayer.create();
                            titleLabel.setSheet(ResourceLoader.load(20));
                            titleLabel.startLooping(4);
                            titleLabel.setPosition(EngineCanvas.screenWidth >> 1, EngineCanvas.screenHeight);
                        }
                        break;
                    }
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        // Steps 2 to 4 prepare hero 0 and steps 5 to 7 hero 1: create the
                        // character, then read its stats, name, description and button player,
                        // then load and start the button animation.
                        for (int i = 0; i < count; i++) {
                            if (((progress == 2) && (i == 0)) || ((progress == 5) && (i == 1))) {
                                // Heroes are created only once and survive onHide, so a later
                                // visit skips loadCharacter.
                                if (heroes[i] == null) {
                                    heroes[i] = new BattleView();
                                    heroes[i].loadCharacter(defaultIds[i], -1);
                                }
                            } else if (((progress == 3) && (i == 0)) || ((progress == 6) && (i == 1))) {
                                stats[i] = heroes[i].stats.getStats();
                                short[] info = CharacterStats.getMcStats(stats[i][19]);
                                heroes[i].setX(EngineCanvas.screenWidth >> 1);
                                heroes[i].setFrame(stats[i][16], -1);

                                if (names[i] == null) names[i] = TextLoader.getText(info[20]);

                                if (descriptions[i] == null) descriptions[i] = TextLoader.getText(info[18]);

                                if (buttons[i] == null) buttons[i] = AnimationPlayer.create();
                            } else if (((progress == 4) && (i == 0)) || ((progress == 7) && (i == 1))) {
                                stats[i] = heroes[i].stats.getStats();
                                short[] info = CharacterStats.getMcStats(stats[i][19]);
                                buttons[i].setSheet(ResourceLoader.load(info[10]));
                                buttons[i].start(info[11], -1);
                                // Buttons rest at originX plus 80 for hero 0 and plus 160 for hero
                                // 1, the same slots setExtra(1) restores.
                                buttons[i].setPosition(originX + (i == 0 ? 80 : 160), EngineCanvas.screenHeight >> 1);
                            }
                        }

                        // The loop runs from the highest index down, so the lowest index with a
                        // save is selected; if no hero has a save, selectedIndex keeps its earlier
                        // value.
                        if (progress == 8) {
                            for (int i = count - 1; i >= 0; i--) {
                                if (heroes[i].hasSave()) {
                                    selectedIndex = i;
                                }
                            }
                            initTabBar(GameMenuScreen.spriteSheet, 12, 14, 13);
                        }
                        break;

                    // Step 9 does nothing; step 10 enters browsing, after which state 0 is no
                    // longer drawn, so the counter stops advancing here.
                    case 10:
                        super.setExtra(1);

                        GameScreen.setHintsEnabled(1, 2, true);
                        break;
                    default:
                        break;
                }

                GameScreen.loadProgress++;
                return;
            }
            case 1:
                drawScreen(false);
                return;
            case 2: {
                // The box is 176 by 180; the text area runs from 5 below the screen middle to 5
                // above the box bottom, e.g. screen height 320 and originY 0 give boxY 90, textY
                // 165 and textHeight 100.
                int boxX = originX + 32;
                int boxY = originY + 90;

                EngineCanvas.graphics.setColor(8355711);

                EngineCanvas.graphics.fillRect(boxX, boxY, 176, 180);

                EngineCanvas.graphics.setColor(16777215);

                EngineCanvas.graphics.drawRect(boxX, boxY, 176, 180);

                int textX = boxX + 5;
                int textY = (EngineCanvas.screenHeight >> 1) + 5;
                int textHeight = boxY + 180 - textY - 5;

                EngineCanvas.graphics.setColor(3092271);

                EngineCanvas.graphics.fillRect(textX, textY, 166, textHeight);

                GameScreen.textFont.setColorIndex(0);

                GameScreen.textFont.lineSpacing = 1;

                // The intro is wrapped again each frame at 166 pixels and drawn centered, since
                // textX plus 83 is the middle of that width.
                introLines = GameScreen.textFont.wrapText(introText, 166);

                GameScreen.textFont.drawWrapped(EngineCanvas.graphics, introText, introLines, textX + 83, textY + (textHeight >> 1), 0, -1, 3, -1);

                SpriteSheet frame = ResourceLoader.load(4);
                // The frame sheet is drawn only when the load returns it.
                if (frame != null) {
                    frame.drawFrame(106, EngineCanvas.screenWidth >> 1, 60, 0);
                }

                GameScreen.textFont.drawString(EngineCanvas.graphics, titleText, EngineCanvas.screenWidth >> 1, 63, 17, true);

                int leftFrame = 2;
                int rightFrame = 3;
                // The titleLabel sheet here is the one loaded when entering state 2; frames 0 and
                // 1 are used when hero 0 is selected, otherwise 2 and 3.
                if (selectedIndex == 0) {
                    leftFrame = 0;
                    rightFrame = 1;
                }
                titleLabel.getSheet().drawFrame(leftFrame, originX + 80, EngineCanvas.screenHeight >> 1, 0);
                titleLabel.getSheet().drawFrame(rightFrame, originX + 160, EngineCanvas.screenHeight >> 1, 0);

                Actor actor = heroes[selectedIndex];
                actor.setY(EngineCanvas.screenHeight >> 1);
                // The sprite's screen position is copied from its world position before updating,
                // so the hero is drawn at the screen middle.
                actor.screenX = actor.getX();
                actor.screenY = actor.getY();
                actor.updateSprite();
                actor.renderSprite();
                break;
            }
            case 3:
                // Left or right sets state 3; this frame draws with buttons spread wide and moves
                // to 4, and the next frame draws the middle positions and returns to 1.
                drawScreen(true);
                setExtra(4);
                return;
            case 4:
                drawScreen(false);
                setExtra(1);
                return;
            default:
                break;
        }
    }

    /**
     * Draws the buttons in two layers around a dimming fill: normally the unselected ones are
     * painted first and dimmed so the selected one sits on top, and with othersInFront the order
     * is reversed.
     */
    private void drawScreen(boolean othersInFront) {
        if (othersInFront) {
            buttons[selectedIndex].paint();
        } else {
            for (int i = count - 1; i >= 0; i--) {
                if (selectedIndex != i) {
                    buttons[i].paint();
                }
            }
        }
        // Dim everything drawn so far with a translucent black layer
        EngineCanvas.setFillColor(-1358954496);

        EngineCanvas.fillRect(EngineCanvas.graphics, 0, 0, EngineCanvas.screenWidth, EngineCanvas.screenHeight);
        if (othersInFront) {
            for (int i = count - 1; i >= 0; i--) {
                if (selectedIndex != i) {
                    buttons[i].paint();
                }
            }
        } else {
            buttons[selectedIndex].paint();
        }
        // Only the selected button's animation advances.
        buttons[selectedIndex].update(EngineCanvas.frameTime);

        SpriteSheet sheet = titleLabel.getSheet();

        sheet.drawFrame(0, EngineCanvas.screenWidth >> 1, 60, 0);

        titleLabel.update(EngineCanvas.frameTime);

        titleLabel.paint();
        // The info panel is drawn only while browsing.
        if (extra != 1) {
            return;
        }
        // Hero 0's panel uses frame 1 at 50 pixels from the right edge and hero 1's uses frame 2
        // at x 50; a 240-wide screen puts hero 0's panel at x 190.
        int panelFrame = 1;
        int panelX = EngineCanvas.screenWidth - 50;
        if (selectedIndex == 1) {
            panelFrame = 2;
            panelX = 50;
        }
        sheet.drawFrame(panelFrame, panelX, 85, 0);
        if (infoTexts == null) {
            infoTexts = new String[count];
            infoLines = new short[count][];
        }
        GameScreen.textFont.lineSpacing = 1;
        // The text is built once per hero until cleared, with the name reloaded from the current
        // class id so a changed class shows up.
        if (infoTexts[selectedIndex] == null) {
            StringBuffer text = new StringBuffer(jobLabel);
            int[] heroStats = heroes[selectedIndex].stats.getStats();
            int classId = heroStats[19];
            int level = heroStats[20];

            short[] info = CharacterStats.getMcStats(classId);
            names[selectedIndex] = TextLoader.getText(info[20]);

            text.append(names[selectedIndex]);
            text.append('\n');
            text.append(levelLabel);
            text.append(level);
            text.append('\n');
            text.append(introLabel);
            text.append(descriptions[selectedIndex]);
            infoTexts[selectedIndex] = text.toString();

            short[] lines = GameScreen.textFont.wrapText(infoTexts[selectedIndex], 92);

            short[] linesCopy = new short[lines.length];

            System.arraycopy(lines, 0, linesCopy, 0, lines.length);

            infoLines[selectedIndex] = linesCopy;
            // The text is centered on y 85 using half the height reported for the first wrap
            // entry.
            infoY = (85 + (GameScreen.textFont.getLinesHeight(lines[0]) >> 1));
        }

        // The text is wrapped at 92 pixels again each frame, and this wrap is what drawWrapped
        // uses.
        infoLines[selectedIndex] = GameScreen.textFont.wrapText(infoTexts[selectedIndex], 92);

        // The text starts 46 left of panelX, so its 92-pixel width is centered on the panel.
        GameScreen.textFont.drawWrapped(EngineCanvas.graphics, infoTexts[selectedIndex], infoLines[selectedIndex], panelX - 46, infoY, 0, -1, 6, -1);
    }

    /**
     * Must run only after the info panel has been drawn, because infoTexts is allocated there; it
     * reloads the selected hero and clears its cached text so the panel is rebuilt.
     */
    public final void resetSelection() {
        infoTexts[selectedIndex] = null;
        heroes[selectedIndex].loadCharacter(defaultIds[selectedIndex], -1);
    }

    @Override
    public final boolean accept(Message message) {
        // Acts only on type 2 messages whose first param is 1, reading key bits from the second;
        // it returns true for every message.
        switch (message.type) {
            case 2:
                int[] params = message.params;
                int keys = params[1];
                if (params[0] == 1) {
                    int[][] heroStats = stats;
                    int n = count;

                    switch (extra) {
                        case 1:
                            // Bit 0x80000 means back, 0x408 means left, 0x1010 means right and
                            // 0x40820 means confirm.
                            if ((keys & 0x80000) != 0) {
                                onHide();
                                // Going back hides the screen first, then dispatches a type 3
                                // message carrying 97.
                                Message.dispatch(Message.obtain(3, new int[] { 97 }, null, -1, -1));
                            } else if ((keys & 0x408) != 0) {
                                // Adding n keeps the operand non-negative: with two heroes, index
                                // 0 moves to (0 + 2 - 1) % 2 = 1.
                                selectedIndex = ((selectedIndex + n - 1) % n);

                                setExtra(3);
                            } else if ((keys & 0x1010) != 0) {
                                // With two heroes, index 1 moves to (1 + 2 + 1) % 2 = 0.
                                selectedIndex = ((selectedIndex + n + 1) % n);
                                setExtra(3);
                            } else if ((keys & 0x40820) != 0) {
                                GameScreen.player = heroes[selectedIndex];
                                // A hero with a save goes straight to popup 99; otherwise the
                                // intro box opens.
                                if (heroes[selectedIndex].hasSave())
                                    GameScreen.showPopup(99, -1);
                                else
                                    setExtra(2);
                            }
                            break;
                        case 2:
                            if ((keys & 0x80000) != 0) {
                                setExtra(1);
                                GameScreen.closePopup();
                            } else if ((keys & 0x40820) != 0) {
                                // Hero 1 is gated by extraCharacterUnlocked: with gameUnlocked
                                // set, load 6 is scheduled, otherwise a message shows for 2000
                                // along with popup 33.
                                if ((selectedIndex == 1) && (!GameScreen.extraCharacterUnlocked)) {
                                    if (GameScreen.gameUnlocked)
                                        GameScreen.scheduleLoad(6);
                                    else {
                                        String str = "通关后可选择或正版激活后可直接购买！";
                                        GameScreen.showText(str, 2000);
                                        GameScreen.showPopupCenter(EngineCanvas.screenWidth >> 1, EngineCanvas.screenHeight >> 1, 33);
                                    }
                                } else {
                                    GameScreen.player = heroes[selectedIndex];
                                    // The hero's frame is reset from stats entry 16 before popup
                                    // 59 opens.
                                    heroes[selectedIndex].setFrame(heroStats[selectedIndex][16], -1);
                                    GameScreen.showPopup(59, -1);
                                }
                            }
                            break;
                    }
                }
                break;
        }

        return true;
    }

    public final void setExtra(int state) {
        // Applies the layout changes for the new state while extra still holds the old one, then
        // stores the new state.
        switch (state) {
            case 1:
                // Leaving the intro swaps sheet 22 back to sheet 20; any other arrival, such as
                // loading step 10 or slide state 4, returns the buttons to their rest slots and
                // restarts their animations.
                if (extra == 2) {
                    ResourceLoader.release(titleLabel.getSheet());

                    titleLabel.setSheet(ResourceLoader.load(20));
                    titleLabel.startLooping(4);
                    titleLabel.setPosition(EngineCanvas.screenWidth >> 1, EngineCanvas.screenHeight);
                } else {
                    buttons[0].setPosition(originX + 80, buttons[0].y);

                    buttons[1].setPosition(originX + 160, buttons[1].y);

                    for (int index = count - 1; index >= 0; index--) {
                        short[] info = CharacterStats.getMcStats(stats[index][19]);

                        buttons[index].start(info[11], -1);
                    }
                }
                break;
            case 2: {
                // Entering the intro releases the looping sheet, loads sheet 22, and prepares the
                // intro and title texts for the chosen hero's class.
                ResourceLoader.release(titleLabel.getSheet());
                titleLabel.reset();
                titleLabel.setSheet(ResourceLoader.load(22));

                short[] info = CharacterStats.getMcStats(stats[selectedIndex][19]);

                introText = TextLoader.getText(info[19]);

                introLines = GameScreen.textFont.wrapText(introText, 166);

                titleText = TextLoader.getText(info[20]);

                GameScreen.textFont.measureText(titleText, null);
                break;
            }
            case 3:
                // States 3 and 4 slide the buttons inward: with originX 0 they move from 0 and 240
                // to 40 and 200, then rest at 80 and 160.
                buttons[0].setPosition(originX, buttons[0].y);

                buttons[1].setPosition(originX + 240, buttons[1].y);
                break;
            case 4:
                buttons[0].setPosition(originX + 40, buttons[0].y);

                buttons[1].setPosition(originX + 200, buttons[1].y);
                break;
            default:
                break;
        }

        super.setExtra(state);
    }
}
