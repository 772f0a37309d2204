/*
 * Shows an overlay menu whose rows come from a static table loaded once from "/menu.ini". openMenu
 * copies one table entry's following rows into items, and key events then move focusIndex through
 * that list, descend one level deeper, or fire the focused row's action as a type 3 message.
 * Whenever the level changes, the header text, rowCount and bounds are recomputed together through
 * loadHint, countRowsAt and computeBounds. show registers the menu with Message and loads its
 * sprites; close unregisters it and releases them, so events and drawing only work between the two
 * calls. render draws the list by moving focusIndex temporarily and then restores it, and
 * menuActive is static, so it follows whichever instance was shown or closed last.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * In-game overlay menu built from the "/menu.ini" table.
 *
 * Each table row is an int array:
 *   [0] menu id, [1] level, [2] text id, [3] flags, [4..6] action data.
 *
 * Flag bits in row[3]:
 *   0x01, 0x02 = link row; its level is checked on the following row
 *   0x08, 0x10 = promoted to 0x02 when the menu is shown
 *   0x40       = selecting the item closes the menu
 *
 * Sub-menus are entered by descending one level; the position before
 * each descent is kept on a small history stack.
 */
public final class MenuScreen extends Actor {

    // ── Constants ────────────────────────────────────────────────────

    /** Size of the sub-menu history buffer. */
    private static final int HIST_DEPTH = 5;

    // ── Active menu configuration parameters ─────────────────────────
    private int visibleCount;
    /**
     * Number of non-link rows at the current level, counted by countRowsAt; computeBounds turns it
     * into the panel height.
     */
    private int rowCount;

    /**
     * Only type 1 clears its items on close, and only type 1 is closed by popHistory when the
     * history is empty.
     */
    private int menuType;

    // ── Button sprite slots ───────────────────────────────────────────
    private int[] buttonSheets, buttonAnims;
    /**
     * Pixel positions computed in readFrom from the percent fields; a slot left at -1 by
     * resetButtons is skipped by show.
     */
    private int[] buttonX, buttonY;


    // ── Runtime menu-item list (built as hierarchy expands) ───────────
    private Vector items = new Vector();
    /**
     * Kept equal to items.size(): openMenu increments it per inserted row and close resets it for
     * type 1. moveSelection wraps indexes modulo this count.
     */
    private int itemCount;

    /**
     * Three button slots; readFrom reads four bytes for each.
     */
    private static final int SLOT_COUNT = 3;


    // ── Current selection & hint state ────────────────────────────────
    private int focusIndex;     // item index of the highlighted entry
    /**
     * Moves only through moveSelection or popHistory, except in render, which walks it and then
     * puts it back.
     */
    private int topIndex;    // item index of the first listed entry
    /**
     * Item i is table row currentId + 1 + i, so focusIndex + currentId names the row just before
     * the focused item. After a descent that row is the entry just entered, whose text becomes the
     * header. The value is -1 when openMenu found no row or after a type 1 close.
     */
    private int currentId;      // table index at which expansion started
    /**
     * Replaced by a new array on each computeBounds call and null until then; render reads it, so
     * openMenu must have found its id first.
     */
    private int[] bounds;       // [x, y, width, height]
    /**
     * For example, focus 3 and top 1 pack to 3 * 65536 + 1 = 196609; both indexes must stay below
     * 65536 to unpack.
     */
    private int[] history;      // packed (focusIndex << 16) + topIndex
    private int historyDepth = 0;
    /**
     * Read in accept before close runs, because close resets it to 0.
     */
    private int entryCode = 0;     // target id passed with the item action message
    /**
     * render uses it to scroll topIndex when the focused row was not drawn.
     */
    private int scrollDir = -1;       // last cursor scroll direction

    /**
     * Hint ids captured by show and handed back in close.
     */
    private int[] savedState = new int[2];
    private boolean drawBackground = true;
    /**
     * Besides showing the header, it moves the first item row down by one line plus 5 pixels in
     * render.
     */
    private boolean hasHint = true;
    private String hintText = null;

    // ── Extra panel size ──────────────────────────────────────────────
    private static int extraWidth = 0;
    private static int extraHeight = 0;
    private static int defaultExtra = 50;

    // ── Shared panel skin and menu table ──────────────────────────────

    private static SpriteSheet menuImage = null;
    private static boolean imageReady = false;
    /**
     * Width of frame 5 and height of frame 3 of sheet 4, read once when the skin is first loaded.
     */
    private static int imageOffsetX;
    private static int imageOffsetY;
    /**
     * Rows are stored in ascending key order. items holds these same arrays, so flag changes made
     * in show and values written by setFirstItemValue stay in the table for later menus.
     */
    private static int[][] menuTable;
    private static boolean tableLoaded;
    /** True when the menu is currently visible. Set on show/close. */
    public static boolean menuActive = false;

    // ── Construction & spawn ──────────────────────────────────────────
    public static MenuScreen create(int menuId, int type, boolean isRes) {
        // The table is loaded lazily because openMenu looks ids up in it.
        if (!tableLoaded) loadMenuTable();

        MenuScreen menu = new MenuScreen();
        menu.menuType = type;
        // If menuId is not in the table, openMenu returns early, leaving items empty and bounds
        // null.
        menu.openMenu(menuId);
        return menu;
    }

    /**
     * Create from byte stream.
     * Layout: [menuType, unused, unused, menuId,
     *          then per button: sheetId, animIndex, xPct, yPct]
     */
    public static MenuScreen readFrom(ByteReader stream, boolean isRes) {
        if (!tableLoaded) loadMenuTable();

        MenuScreen menu = new MenuScreen();
        menu.menuType = stream.readByte();

        // These two bytes are read only to advance the stream past them.
        stream.readByte();

        stream.readByte();

        // The menu id is a short that follows the three single bytes.
        int menuId = stream.readShort();
        menu.openMenu(menuId);

        int w = EngineCanvas.screenWidth;
        int h = EngineCanvas.screenHeight;
        // Percentages are converted against the current screen size; for example, xPct 25 on a
        // 240-pixel-wide screen gives x = 60.
        for (int slot = 0; slot < SLOT_COUNT; slot++) {
            menu.buttonSheets[slot] = stream.readByte();   // sprite sheet id
            menu.buttonAnims[slot] = stream.readByte();   // animation index
            menu.buttonPctX[slot] = stream.readByte();   // left col as percent
            menu.buttonPctY[slot] = stream.readByte();   // top row as percent
            // Multiplying before dividing keeps precision in integer arithmetic.
            menu.buttonX[slot] = menu.buttonPctX[slot] * w / 100;
            menu.buttonY[slot] = menu.buttonPctY[slot] * h / 100;
        }

        return menu;
    }

    // ── update (called every frame while visible) ─────────────────
    public final void update() {
        // Only advances the animations of the buttons and the cursor.
        updatePositions();
    }

    // ── Event handling ────────────────────────────────────────────
    public final boolean accept(Message event) {
        // While an actor script is playing and no QTE has succeeded, every event is swallowed:
        // returning true reports it as handled without moving the menu.
        if (GameScreen.actorScript.isPlaying() && !QteScreen.qteSuccess) {
            return true;
        }

        boolean handled = false;
        int eventType = event.type;

        // Only type 2 events are acted on and reported as handled; any other type returns false,
        // so flushPending can offer it to the next listener.
        switch (eventType) {
            case 2:
                // Nothing happens unless params[0] is nonzero; params[1] selects the action.
                if (event.params[0] != 0) {
                    switch (event.params[1]) {
                        case 2:
                        case 8:
                        case 256:
                        case 1024:
                            // These codes step the focus back to the previous row at the same
                            // level, wrapping at the start of the list.
                            scrollDir = -1;
                            moveSelection(scrollDir, false, 0);
                            break;
                        case 4:
                        case 16:
                        case 4096:
                        case 16384:
                            // These codes step the focus forward to the next row at the same
                            // level.
                            scrollDir = 1;
                            moveSelection(scrollDir, false, 0);
                            break;
                        case 32:
                        case 2048:
                        case 262144: { // select = enter submenu or run the item's action
                            // Only four positions are pushed although the buffer holds five;
                            // deeper descents are not recorded, so back navigation returns past
                            // them, and a leaf there pops nothing.
                            boolean pushed = historyDepth < 4;
                            if (pushed) {
                                history[historyDepth] = (focusIndex << 16) + topIndex;
                                historyDepth++;
                            }
                            // With levelFilter 1 the move succeeds only when the focused row is
                            // directly followed by a row one level deeper. For example, with
                            // levels [1,2,2,1] and focus 0, the focus moves to 1, and topIndex
                            // moves there too.
                            boolean advanced = moveSelection(1, false, 1);
                            if (!advanced) {
                                // No deeper level — treat as final item → fire action
                                if (pushed) {
                                    popHistory();
                                }
                                // The failed descent left focusIndex unchanged, so this is the
                                // focused row itself.
                                int[] item = (int[]) items.elementAt(focusIndex);
                                int entry = entryCode;
                                // The local item array stays valid after close, even when a type 1
                                // menu empties items, so the action data can still be read.
                                if ((item[3] & 0x40) != 0) {
                                    close();
                                }
                                if (item[4] == 108) {
                                    goBack();
                                } else {
                                    // The message carries action data item[4..6] and goes to the
                                    // actor whose id is entry, or to the default handler if none
                                    // resolves.
                                    Message.dispatch(Message.obtain(3, new int[]{item[4], item[5], item[6]}, null, 0, entry));
                                }
                            } else {
                                // The header comes from the entry just entered; the row count and
                                // panel are then rebuilt for the deeper level.
                                loadHint(focusIndex + currentId);
                                countRowsAt(focusIndex);
                                int innerId = focusIndex + currentId;
                                // The panel is widened whenever the entry with table id 121 is the
                                // one in view.
                                if (innerId == MenuScreen.indexOfId(121)) {
                                    setExtraSize(MenuScreen.defaultExtra, 0);
                                }
                                computeBounds();
                                GameScreen.setHintsEnabled(1, 2, true);
                            }
                            break;
                        }
                        case 524288: // back navigation
                            goBack();
                            break;
                    }
                }
                handled = true;
                break;
        }
        // The finished, successful QTE state is reset once the event has been processed.
        if (QteScreen.qteSuccess && QteScreen.qteFinished) {
            GameScreen.qteScreen.resetState();
        }
        return handled;
    }

    // ── show ──────────────────────────────────────────────────────
    public final void show() {
        // Flag 16 marks the menu as shown; clearing flag 2 lets render use the highlight colour
        // and paint the cursor.
        setFlag(16, true);
        setFlag(2, false);
        menuActive = true;

        // Mark items flagged 0x08 or 0x10 as link rows (0x02)
        Vector vec = items;
        // Items are the table's own row arrays, so this promotion also changes menuTable and
        // remains after close.
        for (int idx = itemCount - 1; idx >= 0; idx--) {
            int[] item = (int[]) vec.elementAt(idx);
            if ((item[3] & 0x08) != 0) {
                item[3] |= 0x02;
            }
            if ((item[3] & 0x10) != 0) {
                item[3] |= 0x02;
            }
        }

        // Register for event dispatch
        Message.register(this);

        // Load display buttons from slot table
        if (this.buttons == null) {
            this.buttons = new AnimationPlayer[SLOT_COUNT];
        }
        AnimationPlayer[] slots = this.buttons;
        int[] imgIds = this.buttonSheets;
        int[] animIdxs = this.buttonAnims;
        int[] xs = this.buttonX;
        int[] ys = this.buttonY;
        for (int slot = 0; slot < SLOT_COUNT; slot++) {
            // Slots that are already loaded, or still marked -1 by resetButtons, are skipped, so a
            // second show does not load their sheets again.
            if (slots[slot] != null || imgIds[slot] < 0 || animIdxs[slot] < 0) {
                continue;
            }
            slots[slot] = AnimationPlayer.create();
            slots[slot].setSheet(ResourceLoader.load(imgIds[slot]));
            slots[slot].startLooping(animIdxs[slot]);
            slots[slot].setPosition(xs[slot], ys[slot]);
        }

        // Load cursor sprite sheet (sprite 21); close() gives it back
        if (this.cursor == null) {
            // The cursor player is reused across shows, but its sheet is loaded each time here and
            // released in close, which keeps loads and releases paired.
            this.cursor = AnimationPlayer.create();
        }
        this.cursor.setSheet(ResourceLoader.load(21));
        this.cursor.startLooping(7);

        // Save the current hint state so close() can restore it
        savedState = GameScreen.getHintIds();
        // The hint display changes only when GameMenuScreen is closed; close uses the same
        // condition when it restores it.
        if (!GameMenuScreen.isOpen) {
            int id = currentId;
            if (id == MenuScreen.indexOfId(1) || id == MenuScreen.indexOfId(90)
                    || id == MenuScreen.indexOfId(110)) {
                GameScreen.setHintsEnabled(1, -1, true);
            } else {
                GameScreen.setHintsEnabled(1, 2, true);
            }
        }
    }

    // ── close ─────────────────────────────────────────────────────
    public final void close() {
        // Returns unless the menu is shown, so a repeated close, as when accept closes the menu
        // and goBack then reaches popHistory, does nothing.
        if (!hasFlag(16)) return;

        // Focus, entry code and history are reset so the next show starts at the first item; items
        // themselves remain unless the type is 1.
        topIndex = 0;
        this.focusIndex = 0;
        this.entryCode = 0;
        this.historyDepth = 0;
        resetExtra();

        // Slots are nulled after their sheets are released, which lets show load them again.
        if (this.buttons != null) {
            AnimationPlayer[] slots = this.buttons;
            for (int slot = 0; slot < SLOT_COUNT; slot++) {
                if (slots[slot] != null) {
                    ResourceLoader.release(slots[slot].getSheet());
                    slots[slot] = null;
                }
            }
        }
        if (this.cursor != null) {
            // Only the sheet is released; the cursor player is kept for the next show.
            ResourceLoader.release(this.cursor.getSheet());
        }

        // A type 1 menu drops its list, so openMenu is needed again before it can be rendered.
        if (this.menuType == 1) {
            this.items.removeAllElements();
            this.itemCount = 0;
            this.hintText = null;
            this.currentId = -1;
        }

        setFlag(16, false);
        Message.unregister(this);
        menuActive = false;

        // Restore pre-menu hint display
        if (!GameMenuScreen.isOpen) {
            GameScreen.showHint(savedState, true);
        }
    }

    // ── render (full menu + buttons) ──────────────────────────────
    public final void render() {
        // Draws while flag 16 or flag 2 is set.
        if (!hasFlag(16) && !hasFlag(2)) return;
        if (GameScreen.introMode && !GameScreen.introConfirmed) return;

        updatePositions();

        int screenW = EngineCanvas.screenWidth;
        int screenH = EngineCanvas.screenHeight;
        final int LINE_H = 20;
        final int TOP_PAD = 20;

        // Render slot buttons
        AnimationPlayer[] slots = this.buttons;
        // Buttons are painted before the panel, so the panel covers any button it overlaps.
        if (this.buttons != null) {
            for (int slot = 0; slot < SLOT_COUNT; slot++) {
                if (slots[slot] != null) {
                    slots[slot].paint();
                }
            }
        }

        // Draw background panel
        if (this.drawBackground) {
            int rx = this.bounds[0], ry = this.bounds[1];
            int rw = this.bounds[2], rh = this.bounds[3];
            imageReady = true;
            final boolean USE_SKIN = true;
            if (USE_SKIN) {
                // The skin sheet is static and loaded once for all menus; the shown code never
                // releases it.
                if (menuImage == null) {
                    menuImage = ResourceLoader.load(4);
                    imageOffsetX = menuImage.getFrameWidth(5);
                    imageOffsetY = menuImage.getFrameHeight(3);
                }
                if (imageReady && menuImage != null) {
                    FrameUtils.drawFrame(rx, ry, rw, rh, menuImage, imageOffsetX, imageOffsetY, 3, 4, 5, 6, 7, 8, 9, 10, 2, -1, true);
                }
            } else {
                drawFrame(rx, ry, rw, rh);
            }
        }

        // Draw header text
        if (hasHint) {
            if (this.hintText != null) {
                // The header is centred horizontally, 20 pixels below the panel top.
                int cx = this.bounds[0] + (this.bounds[2] >> 1);
                int cy = this.bounds[1] + TOP_PAD;
                GameScreen.textFont.setColorIndex(0);
                GameScreen.textFont.drawString(EngineCanvas.graphics, this.hintText, cx, cy, Graphics.HCENTER | Graphics.VCENTER, true);
            }
        }

        // Draw scrollable menu items
        int steps = 0;
        // focusIndex and topIndex are walked during drawing and restored after the loop, so the
        // saved values must not be lost.
        int savedFocus = this.focusIndex;

        // With one visible row, the list always starts at the focused item.
        if (visibleCount <= 1) {
            this.topIndex = this.focusIndex;
        }
        int savedTop = this.topIndex;

        int txtX = this.bounds[0] + (this.bounds[2] >> 1);
        int selY = -1;
        // With bounds y = 100 and a header shown, the first item row is centred at 100 + 20 + 25 =
        // 145.
        int rowY = this.bounds[1] + TOP_PAD;
        if (hasHint) {
            rowY += LINE_H + 5;
        }

        // Drawing steps through focusIndex so that moveSelection can be reused to find each next
        // row.
        this.focusIndex = this.topIndex;
        Vector vec = this.items;
        // Only rows at the level of the first visible row are drawn.
        int listLevel = ((int[]) vec.elementAt(this.focusIndex))[1];

        // The clip hides any row that would extend past the panel.
        EngineCanvas.graphics.setClip(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3]);
        final int MAX_STEPS = this.itemCount;
        // steps caps the walk at itemCount steps so a list that wraps never loops forever.
        while (rowY < this.bounds[1] + this.bounds[3] && steps++ < MAX_STEPS) {
            int[] entry = (int[]) vec.elementAt(this.focusIndex);
            // The focused row gets colour 2 unless flag 2 is set, and its y is kept for the cursor
            // and for scrolling.
            if (this.focusIndex == savedFocus) {
                if (hasFlag(2)) {
                    GameScreen.textFont.setColorIndex(0);
                } else {
                    GameScreen.textFont.setColorIndex(2);
                }
                selY = rowY;
            } else {
                GameScreen.textFont.setColorIndex(0);
            }

            // A shallower row means the current sub-list has ended.
            if (entry[1] < listLevel) {
                break;
            }
            if (entry[1] > listLevel) {
                continue;
            }

            GameScreen.textFont.drawString(EngineCanvas.graphics, TextLoader.getText(entry[2]),
                    txtX, rowY, Graphics.HCENTER | Graphics.VCENTER, true);
            rowY += LINE_H;

            // A failure here means no further row exists at this level.
            boolean moved = moveSelection(1, false, 0);
            if (!moved) {
                break;
            }
            // Reaching topIndex again means the list has wrapped, so each row is drawn only once.
            if (this.focusIndex != this.topIndex) {
                continue;
            }
            break;
        }

        this.focusIndex = savedFocus;
        this.topIndex = savedTop;

        // Scroll cursor to keep highlighted item visible
        if (selY >= 0) {
            if (selY < this.bounds[1]) {
                this.moveSelection(-1, true, 0);
            } else if (selY + LINE_H > this.bounds[1] + this.bounds[3]) {
                this.moveSelection(1, true, 0);
            }
        } else {
            moveSelection(scrollDir, true, 0);
        }

        // Draw cursor sprite
        int cursorX = 14;
        // The cursor sits 14 pixels in from the panel's left edge and 2 pixels above the focused
        // row's centre line.
        int cursorY = selY - 2;
        if (!hasFlag(2)) {
            if (this.cursor != null) {
                this.cursor.setPosition(this.bounds[0] + cursorX, cursorY);
                this.cursor.paint();
            }
        }

        // The full-screen clip is restored so later drawing is not cut to the panel.
        EngineCanvas.graphics.setClip(0, 0, screenW, screenH);
    }

    // ── setEntryCode ───────────────────────────────────────────────────
    public final void setEntryCode(int code) {
        // Kept until close resets it; accept uses it as the target id of the action message.
        entryCode = code;
    }

    // ── openMenu ───────────────────────────────────────────────────
    /**
     * Begins expanding an entry of the menuTable.
     * Appends the rows that follow it, up to the first row of a lower
     * level, to items.
     */
    public final void openMenu(int targetId) {
        // An unknown id leaves currentId at -1 and items unchanged.
        this.currentId = indexOfId(targetId);
        if (this.currentId < 0) {
            return;
        }

        int totalCount = menuTable.length;
        // Rows are copied while their level is not below the entry's level, so same-level rows are
        // included. For example, an entry of level 0 followed by rows of levels [1,1,2,0] copies
        // three rows and stops at the 0.
        int parentLevel = menuTable[this.currentId][1];
        int insertIdx = this.currentId + 1;

        while (true) {
            if (insertIdx >= totalCount) {
                break;
            }
            int[] row = menuTable[insertIdx];
            if (row[1] < parentLevel) {
                break;
            }
            // Inserting at itemCount appends the row, and the table's array itself is stored, not
            // a copy.
            items.insertElementAt(row, itemCount++);
            insertIdx++;
        }
        loadHint(currentId);
        // Counts the rows that share the first item's level, which gives the root panel height.
        countRowsAt(0);
        if (currentId == indexOfId(121)) {
            setExtraSize(defaultExtra, 0);
        }
        computeBounds();
    }

    // ── setFirstItemValue ──────────────────────────────────────
    public final void setFirstItemValue(int combinedValue, int value1, int value2) {
        // Needs at least one item; value1 goes into action slot 5 and slot 6 is zeroed, both in
        // the shared table row.
        int[] firstItem = (int[]) items.elementAt(0);
        firstItem[5] = value1;
        firstItem[6] = 0;
    }

    // ── loadHint ────────────────────────────────────────────────
    private void loadHint(int tableIndex) {
        // Column 2 holds the text id; a value of zero or less means no header.
        int textId = menuTable[tableIndex][2];

        // The entry with table id 101 always uses text 19 as its header.
        if (tableIndex == MenuScreen.indexOfId(101)) {
            textId = 19;
        }
        hasHint = textId > 0;
        if (hasHint) {
            hintText = TextLoader.getText(textId);
        } else {
            hintText = null;
        }
    }

    public final void setHintText(String text) {
        // bounds are not recomputed here, so the panel keeps its previous header allowance until
        // the next computeBounds.
        hintText = text;
        hasHint = (text != null);
    }

    // ── Size helpers ───────────────────────────────────────────────
    private static void setExtraSize(int extraW, int extraH) {
        extraWidth = extraW;
        extraHeight = extraH;
    }

    private static void resetExtra() {
        extraWidth = 0;
        extraHeight = 0;
    }

    // ── computeBounds ──────────────────────────────────────────────
    private void computeBounds() {
        final int HINT_H = 25;
        final int LINE_H = 20;
        final int BASE_W = 120;

        // The panel is 120 pixels wide plus any extra width.
        int panelW = BASE_W + extraWidth;

        // The height is one line per row, one more line, any extra height, and 25 more with a
        // header; with 4 rows and a header that is 80 + 20 + 25 = 125, which on a 320-pixel screen
        // gives y = (320 - 125) >> 1 = 97.
        int linesTotal = rowCount * LINE_H + LINE_H + extraHeight;

        // Subtraction binds tighter than the shift, so this is (screenWidth - panelW) / 2; on a
        // 240-pixel-wide screen the panel starts at x = 60.
        int panelX = EngineCanvas.screenWidth - panelW >> 1;
        if (hintText != null) {
            linesTotal += HINT_H;
        }

        bounds = new int[4];
        int panelY = EngineCanvas.screenHeight - linesTotal >> 1;
        bounds[0] = panelX;
        bounds[1] = panelY;
        bounds[2] = panelW;
        bounds[3] = linesTotal;
    }

    // ── countRowsAt ──────────────────────────────────────────
    private void countRowsAt(int startIdx) {
        // Counts non-link rows at the start row's level, skipping deeper rows and stopping at the
        // first shallower one, link rows included. For example, levels [1,2,1,0] from index 0 give
        // 2. startIdx must be a valid item index.
        rowCount = 0;
        if (items == null) return;

        int[] entry = (int[]) items.elementAt(startIdx);
        int targetLevel = entry[1];
        int idx = startIdx;

        while (idx < this.itemCount) {
            entry = (int[]) items.elementAt(idx);
            int level = entry[1];
            idx++;
            if ((entry[3] & 3) != 0) {
                if (targetLevel > level) {
                    break;
                }
            } else if (targetLevel > level) {
                break;
            } else if (targetLevel == level) {
                rowCount++;
            }
        }
    }

    // ── moveSelection ───────────────────────────────────────────
    private boolean moveSelection(int direction, boolean forTop, int levelFilter) {
        // Steps from focusIndex, or from topIndex when forTop is true, toward a row whose level is
        // the start level plus levelFilter. It succeeds only when the first row that is not
        // skipped has exactly that level. Deeper rows are skipped, while a shallower row ends the
        // search without a move.
        boolean found;
        int newIndex;
        if (forTop) {
            newIndex = this.topIndex;
        } else {
            newIndex = this.focusIndex;
        }
        int currentLevel = ((int[]) items.elementAt(newIndex))[1];
        int searchTarget = currentLevel + levelFilter;
        int totalItems = this.itemCount;
        int checks = 0;
        found = false;

        // At most itemCount steps, so a full wrap around the list always ends.
        while (checks++ < totalItems) {
            newIndex += direction;
            // Indexes wrap in both directions: one step back from 0 lands on the last item.
            if (newIndex < 0) {
                newIndex += totalItems;
            }
            if (newIndex >= totalItems) {
                newIndex -= totalItems;
            }
            int[] entry = (int[]) items.elementAt(newIndex);
            if ((entry[3] & 3) != 0) {
                // A link row is judged by the row after it, wrapping as newIndex does.
                entry = (int[]) items.elementAt((newIndex + direction + totalItems) % totalItems);
                // A link row never counts as a match; when the row after it is at the search
                // level, the search stops without a move.
                if (entry[1] != searchTarget) {
                    continue;
                }
            } else {
                int entryLevel = entry[1];
                if (entryLevel > searchTarget) {
                    continue;
                }
                // An equal level is a match; a shallower level falls through to the break with
                // found still false.
                if (entryLevel >= searchTarget) {
                    found = true;
                }
            }
            break;
        }

        if (found) {
            if (forTop) {
                this.topIndex = newIndex;
            } else {
                this.focusIndex = newIndex;
                // A descent also moves topIndex, so the sub-list is shown from its first row.
                if (levelFilter != 0 /* advanced */) {
                    this.topIndex = this.focusIndex;
                }
            }
        }
        return found;
    }

    // ── goBack ─────────────────────────────────────────────
    /**
     * Resets extra size and pops the history.
     * Used by the back key and by items whose action is 108.
     */
    private final void goBack() {
        // The extra size is cleared and then reapplied only when the menu was opened at table id
        // 121, so that menu keeps its wide panel.
        resetExtra();
        if (currentId == MenuScreen.indexOfId(121)) {
            setExtraSize(MenuScreen.defaultExtra, 0);
        }
        popHistory();
    }

    // ── popHistory ─────────────────────────────────────────
    /**
     * Returns to the previous sub-menu level. With an empty history a
     * type-1 menu is closed, unless it was opened at menu id 90.
     */
    private void popHistory() {
        if (historyDepth > 0) {
            historyDepth--;
            int packed = history[historyDepth];
            // The upper 16 bits give the focus and the lower 16 bits give the top row.
            focusIndex = packed >> 16;
            topIndex = packed & 0xFFFF;
            // The header is taken from the row before the restored top item, which is the entry
            // that level was entered from, or the root entry at depth 0.
            loadHint(topIndex + currentId);
            countRowsAt(topIndex);
            computeBounds();
            // Returning to the root of the menu with id 1 restores the hint mode that show used
            // for it.
            if (historyDepth == 0 && currentId == indexOfId(1)) {
                GameScreen.setHintsEnabled(1, -1, true);
            }
        } else if (menuType == 1 && currentId != indexOfId(90)) {
            close();
        }
    }

    private int[] buttonPctY;
    private int[] buttonPctX;

    // ── Resource fields ───────────────────────────────────────────────
    private AnimationPlayer[] buttons = null;
    private AnimationPlayer cursor = null;

    // ── Private constructor ───────────────────────────────────────────
    private MenuScreen() {
        // Event types this menu listens to
        actionIds = new int[]{2, 5, 3};
        // Fixed at 6; the guard keeps it at least 1, which render relies on when it decides
        // whether to pin topIndex.
        visibleCount = 6;
        if (visibleCount <= 0) {
            visibleCount = 1;
        }
        // Five packed entries, of which accept fills at most four.
        history = new int[HIST_DEPTH];
        resetButtons();
    }

    private void resetButtons() {
        // Every slot value is set to -1, the marker that show treats as an empty slot.
        buttonSheets = new int[SLOT_COUNT];
        buttonAnims = new int[SLOT_COUNT];
        buttonPctX = new int[SLOT_COUNT];
        buttonPctY = new int[SLOT_COUNT];
        buttonX = new int[SLOT_COUNT];
        buttonY = new int[SLOT_COUNT];
        AnimationPlayer[] slots = buttons;
        for (int slot = 0; slot < SLOT_COUNT; slot++) {
            if (slots != null) {
                ResourceLoader.release(slots[slot].getSheet());
                slots[slot].setSheet(null);
                slots[slot].reset();
                slots[slot] = null;
            }
            buttonSheets[slot] = -1;
            buttonAnims[slot] = -1;
            buttonPctX[slot] = -1;
            buttonPctY[slot] = -1;
            buttonX[slot] = -1;
            buttonY[slot] = -1;
        }
    }

    // ── Menu table ────────────────────────────────────────────────────
    private static int indexOfId(int id) {
        // Linear search that returns the first table row with this id, or -1; the table must
        // already be loaded.
        int length = menuTable.length;
        for (int idx = 0; idx < length; idx++) {
            if (menuTable[idx][0] == id) {
                return idx;
            }
        }
        return -1;
    }

    private static void loadMenuTable() {
        if (!tableLoaded) {
            // Each config entry is an int row keyed by an Integer.
            Hashtable table = ConfigReader.loadConfig("/menu.ini", 0, 0, "MENU", "UTF-8");
            menuTable = new int[table.size()][];
            int count = 0;
            int key = 0;
            // Rows are keyed by ascending integers; missing keys are skipped
            while (!table.isEmpty()) {
                // For example, keys {0, 1, 3} fill indexes 0, 1 and 2, and key 2 is passed over;
                // the loop stops once every key up to the highest has been removed.
                Integer boxedKey = new Integer(key);
                int[] row = (int[]) table.get(boxedKey);
                if (row != null) {
                    menuTable[count] = row;
                    count++;
                    table.remove(boxedKey);
                }
                key++;
            }
            tableLoaded = true;
        }
    }

    // ── Position update (called from update() and render) ─────────
    private void updatePositions() {
        // Each existing button and the cursor advance by the frame time; this runs from both
        // update and render.
        int frameTime = EngineCanvas.frameTime;
        for (int slot = 0; slot < SLOT_COUNT; slot++) {
            if (buttons != null && buttons[slot] != null) {
                buttons[slot].update(frameTime);
            }
        }
        if (cursor != null) {
            cursor.update(frameTime);
        }
    }

    // ── Plain frame renderer ──────────────────────────────────────
    public static void drawFrame(int x, int y, int width, int height) {
        // Fills the rectangle, then draws white one-pixel lines just outside each edge (at y - 1,
        // y + height, x - 1 and x + width), so the border surrounds the fill.
        EngineCanvas.setFillColor(0xAF000000);
        EngineCanvas.fillRect(EngineCanvas.graphics, x, y, width, height);
        EngineCanvas.graphics.setColor(0xFFFFFF);
        EngineCanvas.graphics.drawLine(x, y - 1, x + width, y - 1);
        EngineCanvas.graphics.drawLine(x, y + height, x + width, y + height);
        EngineCanvas.graphics.drawLine(x - 1, y, x - 1, y + height);
        EngineCanvas.graphics.drawLine(x + width, y, x + width, y + height);
    }
}
