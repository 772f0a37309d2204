/*
 * Shows the player's skill grid as a scrollable panel, moves a cell cursor over it with the keys,
 * and turns command messages into hotkey setup, skill upgrades, a detail text and a screen switch.
 * onOpen pulls the grid of skill ids from the player's stats, loads or reuses the cached connector
 * table, sizes a parallel state array and fills it through refreshStates. It then calls setTab to
 * lay out the grid once rowCount and maxCols are known. render reads skillIds, skillStates and
 * lineTypes with the same row and column, offset by scrollRow, while accept moves selectedRow,
 * selectedCol and scrollRow and refreshes states after a successful upgrade. onHide clears
 * skillIds so the next onOpen rebuilds everything.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class SkillTreePanel extends GameMenuScreen {
    /**
     * Index into skillIds of the top visible row; accept keeps selectedRow between scrollRow and
     * scrollRow + visibleRows - 1 by shifting this one row at a time.
     */
    private int scrollRow;
    /**
     * Absolute row of the cursor in skillIds, not relative to scrollRow; render subtracts
     * scrollRow to place the cursor.
     */
    private int selectedRow;
    private int selectedCol;
    /**
     * Skill id per cell, one array per row, and rows may differ in length; render and
     * refreshStates treat an id of zero or less as an empty cell. It is null until onOpen loads it
     * and again after onHide, which is what makes onOpen reload.
     */
    private int[][] skillIds = null;
    // 0 = not activated, 1 = available, 2 = learned, 3 = at max level
    private int[][] skillStates = null;
    /**
     * Connector type per cell, shared with the stats' panelLineTypes cache: 1 draws a line right, 2 a
     * line down, 3 both. Rendering indexes it with the same row and column as skillIds, so the
     * config must have at least as many rows and columns.
     */
    private int[][] lineTypes = null;
    /**
     * Number of rows in skillIds, set in onOpen and used by setTab to cap visibleRows.
     */
    private int rowCount;
    /**
     * How many rows fit in the grid area, computed in setTab and never more than rowCount.
     */
    private int visibleRows;
    /**
     * Length of the longest row, used to centre the grid horizontally; onOpen takes the maximum of
     * its current value and each row length.
     */
    private int maxCols;
    /**
     * Top-left corner of the first visible cell; cells sit on a 28-pixel pitch from here in both
     * directions.
     */
    private int gridX;
    private int gridY;
    /**
     * Top-left of the 45-pixel-wide title box, centred in the panel by setTab.
     */
    private int titleX;
    private int titleY;

    /**
     * Loads panel data only when skillIds is null and the player has stats, so an open without an
     * onHide in between keeps the cursor, states and arrays; setTab still runs on every open.
     */
    public final void onOpen() {
        super.onOpen();
        CharacterStats playerStats = GameScreen.player.stats;
        if (this.skillIds == null && playerStats != null) {
            // ids is a local alias for the same array; its row count and row lengths decide the
            // shape of skillStates.
            int[][] ids = this.skillIds = playerStats.getPanelData();
            if (playerStats.panelLineTypes == null) {
                // The connector table is stored on the stats object, so the file is read once and
                // reused by later opens; a jobType with the 2 bit set selects the second file.
                String fileName = "/panelstline.ini";
                if ((playerStats.jobType & 2) != 0) {
                    fileName = "/panelstline1.ini";
                }
                Hashtable hashtable;
                // The loop below reads the table by Integer keys 0 to size - 1 and casts each
                // value to int[], so the config must supply every index in that range.
                int size = (hashtable = ConfigReader.loadConfig(fileName, 0, 0, "panelSTLine", "UTF-8")).size();
                int[][] cache = playerStats.panelLineTypes = new int[size][];
                int index = 0;
                while (index < size) {
                    int[] entry;
                    int len;
                    // first value is the count of the values that follow
                    if ((len = (entry = (int[]) hashtable.get(new Integer(index)))[0]) > 0) {
                        // A row whose count is zero or less is left null in the cache. E.g. entry
                        // {3, 1, 0, 2} becomes the row {1, 0, 2}.
                        cache[index] = new int[len];
                        System.arraycopy(entry, 1, cache[index], 0, len);
                    }
                    ++index;
                }
            }
            this.lineTypes = playerStats.panelLineTypes;
            this.rowCount = ids.length;
            int rows = this.rowCount;
            // Each state row is allocated to the same length as its id row, so both arrays can be
            // indexed with the same row and column.
            int[][] states = this.skillStates = new int[rows][];
            int row = 0;
            while (row < rows) {
                int length = ids[row].length;
                this.maxCols = this.maxCols > length ? this.maxCols : length;
                states[row] = new int[length];
                ++row;
            }
            // Must come after skillStates is allocated, because refreshStates writes into every
            // cell of it.
            this.refreshStates();
        }
        // The layout depends on rowCount and maxCols, so it is computed only after onOpen has set
        // them.
        this.setTab(2);
    }

    /**
     * Resets the cursor and scroll to the first cell and drops skillIds; skillStates and lineTypes
     * stay referenced but are replaced when the next onOpen reloads the ids.
     */
    public final void onHide() {
        super.onHide();
        this.selectedRow = 0;
        this.selectedCol = 0;
        this.scrollRow = 0;
        if (this.skillIds != null) {
            this.skillIds = null;
        }
    }

    @Override
    public final void setTab(int tab) {
        super.setTab(tab);
        // Grid area height is the panel height minus the 31-pixel title offset, the 16-pixel title
        // box and 6-pixel gap that gridY also adds, and the 30-pixel bottom margin render also
        // uses.
        int areaHeight = (this.height - 31 - 6 - 16) - 30;
        this.titleX = this.x + (this.width - 45 >> 1);
        this.titleY = this.y + 31;
        // Each full 28-pixel row counts, and a remainder of at least 18 adds one more row, since
        // the last row needs its 18-pixel cell but not the 10-pixel gap, as the scroll bar height
        // in render assumes. E.g. areaHeight 132: 132 / 28 = 4, remainder 20, 20 / 18 = 1, so 5
        // rows; areaHeight 117 gives 4 with remainder 5.
        int rows = areaHeight / 28;
        if ((rows += areaHeight % 28 / 18) > this.rowCount) {
            rows = this.rowCount;
        }
        this.visibleRows = rows;
        // The grid is maxCols cells wide on a 28 pitch minus the trailing 10-pixel gap, centred in
        // the panel. E.g. maxCols 5 gives 130 pixels, and with width 176 gridX is x + 23.
        this.gridX = this.x + (this.width - (this.maxCols * 28 - 10) >> 1);
        this.gridY = this.titleY + 16 + 6;
    }

    @Override
    public final void render() {
        super.render();
        EngineCanvas.graphics.setColor(7500402);
        int tx = this.titleX - 2;
        int ty = this.titleY - 1;
        EngineCanvas.graphics.drawRect(tx, ty, 45, 16);
        TextRenderer textFont = GameScreen.textFont;
        Graphics g = EngineCanvas.graphics;
        String title = "\u6280\u80fd\u6811";
        textFont.drawString(g, title, this.titleX, this.titleY, 20, true);
        int visible = this.visibleRows;
        int[][] ids = this.skillIds;
        // Fill colour for the locked-cell overlay that EngineCanvas.fillRect draws below; it is
        // set once before the loop.
        EngineCanvas.setFillColor(-1358954496);
        int row = 0;
        while (row < visible) {
            int col = 0;
            // Rows may be shorter than maxCols, so each row's own length bounds the columns.
            int length = ids[this.scrollRow + row].length;
            while (col < length) {
                int px = this.gridX + col * 28;
                int py = this.gridY + row * 28;
                int id = ids[this.scrollRow + row][col];
                int[] info = CharacterStats.getSkillData(id);
                int state = this.skillStates[this.scrollRow + row][col];
                // Connectors start at the cell centre, 9 pixels in, and run one full 28-pixel
                // pitch to the centre of the neighbour right or below; they are drawn before the
                // slot, so slots drawn afterwards cover the line ends.
                int cx = px + 9;
                int cy = py + 9;
                EngineCanvas.graphics.setColor(16777215);
                int lineType = this.lineTypes[this.scrollRow + row][col];
                switch (lineType) {
                    case 1: {
                        EngineCanvas.graphics.fillRect(cx, cy, 28, 2);
                        break;
                    }
                    case 2: {
                        EngineCanvas.graphics.fillRect(cx, cy, 2, 28);
                        break;
                    }
                    case 3: {
                        EngineCanvas.graphics.fillRect(cx, cy, 28, 2);
                        EngineCanvas.graphics.fillRect(cx, cy, 2, 28);
                        break;
                    }
                    default:
                        break;
                }
                // Empty cells still get their connector but no slot, icon or level number.
                if (id > 0) {
                    GameMenuScreen.drawSlot(px, py);
                    GameScreen.textFont.setColorIndex(0);
                    // Data slot 5 picks the sprite sheet and slot 6 the frame for the icon.
                    SpriteSheet sheet = ResourceLoader.load(info[5]);
                    int frame = info[6];
                    // One shared player, created lazily, is repointed at each cell's sheet and
                    // position, advanced one tick and painted; if create returns null the icon is
                    // skipped.
                    if (GameMenuScreen.iconPlayer == null) {
                        GameMenuScreen.iconPlayer = AnimationPlayer.create();
                    }
                    if (GameMenuScreen.iconPlayer != null) {
                        GameMenuScreen.iconPlayer.setSheet(sheet);
                        GameMenuScreen.iconPlayer.setPosition(px + 2, py + 2);
                        GameMenuScreen.iconPlayer.startLooping(frame);
                        GameMenuScreen.iconPlayer.tick();
                        GameMenuScreen.iconPlayer.paint();
                    }
                    // Current level comes from getSkill(id)[0] and is drawn at the slot's right
                    // side.
                    GameMenuScreen.drawNumber(px + 19, py + 11, GameScreen.player.stats.getSkill(id)[0], 5, 1);
                    // Only state 0 counts as locked, so cells in states 1 to 3 show without the
                    // overlay.
                    if (SkillTreePanel.isLocked(state)) {
                        EngineCanvas.fillRect(EngineCanvas.graphics, px + 1, py + 1, 18, 18);
                    }
                }
                ++col;
            }
            ++row;
        }
        // Uses the absolute selectedRow, so the bar names the selected skill regardless of which
        // rows are visible.
        int[] selInfo = CharacterStats.getSkillData(ids[this.selectedRow][this.selectedCol]);
        EngineCanvas.graphics.setColor(0);
        int bx = this.x + 8;
        int by = this.y + this.height - 30 - 12;
        int bw = this.width - 16;
        int bh = 16;
        EngineCanvas.graphics.fillRect(bx, by, bw, bh);
        EngineCanvas.graphics.setColor(7500402);
        int rx = this.x + 8;
        int ry = this.y + this.height - 30 - 12;
        int rw = this.width - 16;
        EngineCanvas.graphics.drawRect(rx, ry, rw, 16);
        GameScreen.textFont.setColorIndex(3);
        // The point count comes from slot 21 of the stats array.
        String pointsText = new StringBuffer().append("\u6280\u80fd\u70b9\uff1a").append(GameScreen.player.stats.getStats()[21]).toString();
        int pointsX = this.x + 10;
        int pointsY = this.y + this.height - 30 - 12 + 1;
        GameScreen.textFont.drawString(EngineCanvas.graphics, pointsText, pointsX, pointsY, 20, true);
        GameScreen.textFont.setColorIndex(0);
        int nameId = -1;
        if (selInfo != null) {
            // Slot 7 of the skill data is the text id of the name; a missing record leaves -1.
            nameId = selInfo[7];
        }
        String nameText = TextLoader.getText(nameId);
        int nameX = this.x + this.width - 10;
        int nameY = this.y + this.height - 30 - 12 + 1;
        // In MIDP Graphics anchor 24 is TOP|RIGHT, so the name ends at nameX, while anchor 20 used
        // for the points is TOP|LEFT.
        GameScreen.textFont.drawString(EngineCanvas.graphics, nameText, nameX, nameY, 24, true);
        // With no name id, a fixed placeholder is drawn at the same spot.
        if (nameId < 0) {
            GameScreen.textFont.drawString(EngineCanvas.graphics, "pls set name", nameX, nameY, 24, true);
        }
        // The cursor shows only when extra is 2; its y subtracts scrollRow because selectedRow is
        // absolute.
        if (this.extra == 2 && this.selectedRow >= 0 && this.selectedCol >= 0) {
            EngineCanvas.graphics.setColor(16711680);
            GameMenuScreen.drawCursor(this.gridX + this.selectedCol * 28, this.gridY + (this.selectedRow - this.scrollRow) * 28);
        }
        int rc;
        // Bar height spans the visible rows: 18 pixels per cell plus 10 per gap, e.g. 4 rows give
        // 72 + 30 = 102.
        if ((rc = this.rowCount) > this.visibleRows) {
            GameMenuScreen.drawScrollBar(this.x + this.width - 5 - 3, this.gridY, 3, this.visibleRows * 18 + (this.visibleRows - 1) * 10, this.selectedRow, this.visibleRows, rc);
        }
    }

    @Override
    public final boolean accept(Message msg) {
        int[] params = msg.params;
        switch (msg.type) {
            case 2: {
                int rc = this.rowCount;
                int[][] ids;
                // length is the width of the cursor's row before any move, which is what the left
                // and right scans need.
                int length = (ids = this.skillIds)[this.selectedRow].length;
                int keys;
                if (((keys = params[1]) & 0x102) != 0) {
                    if (this.selectedRow > 0) {
                        --this.selectedRow;
                    }
                    int row;
                    // The selection moves by at most one row, so one scroll step keeps it visible.
                    if ((row = this.selectedRow) - this.scrollRow < 0) {
                        --this.scrollRow;
                    }
                    // A skill in the same column of the new row keeps the column; past the row's
                    // end or on an empty cell the scan takes the row's first skill. If the row has
                    // none, selectedCol is left as it was, and it may be past the new row's end.
                    if (this.selectedCol < ids[row].length && ids[row][this.selectedCol] > 0) break;
                    // current column is empty in the new row: jump to its first skill
                    int rowLength = ids[row].length;
                    int col = 0;
                    while (col < rowLength) {
                        if (ids[row][col] > 0) {
                            this.selectedCol = col;
                            break;
                        }
                        ++col;
                    }
                    break;
                }
                if ((keys & 0x4004) != 0) {
                    if (this.selectedRow < rc - 1) {
                        ++this.selectedRow;
                    }
                    int row;
                    // Scrolls down once the cursor would fall below the last visible row.
                    if ((row = this.selectedRow) - this.scrollRow >= this.visibleRows) {
                        ++this.scrollRow;
                    }
                    if (this.selectedCol < ids[row].length && ids[row][this.selectedCol] > 0) break;
                    int rowLength = ids[row].length;
                    int col = 0;
                    while (col < rowLength) {
                        if (ids[row][col] > 0) {
                            this.selectedCol = col;
                            break;
                        }
                        ++col;
                    }
                    break;
                }
                if ((keys & 0x408) != 0) {
                    int col;
                    // Steps one column left, then keeps stepping while the id is negative. E.g.
                    // row {5, -1, -1, 7} with the cursor on column 3 lands on column 0. A zero id
                    // stops the scan, and selectedCol changes only if the scan ends on an id above
                    // zero.
                    if ((col = this.selectedCol) > 0) {
                        --col;
                    }
                    int row = this.selectedRow;
                    int id;
                    for (id = ids[row][col]; id < 0 && col > 0; id = ids[row][col]) {
                        --col;
                    }
                    if (id > 0) {
                        this.selectedCol = col;
                    }
                    break;
                }
                if ((keys & 0x1010) != 0) {
                    int col;
                    // Mirrors the left scan within the row's length. E.g. row {5, -1, 7} from
                    // column 0 lands on column 2; on the last column col stays and the cursor
                    // keeps its place.
                    if ((col = this.selectedCol) < length - 1) {
                        ++col;
                    }
                    int row = this.selectedRow;
                    int id;
                    for (id = ids[row][col]; id < 0 && col < length - 1; id = ids[row][col]) {
                        ++col;
                    }
                    if (id > 0) {
                        this.selectedCol = col;
                    }
                    break;
                }
                // Keys outside all these bit sets are ignored; the confirm bits open a popup
                // chosen by the selected cell's state.
                if ((keys & 0x40820) == 0) break;
                int state = this.skillStates[this.selectedRow][this.selectedCol];
                int id = ids[this.selectedRow][this.selectedCol];
                // Locked cells get popup 56 and return at once; states 1 and 3 fall through to the
                // same popup 51 as state 2, and any other state returns without a popup.
                switch (state) {
                    case 0: {
                        new StringBuffer().append("\u672a\u6fc0\u6d3b\u6280\u80fd:").append(id);
                        GameScreen.showPopup(56, GameScreen.appScreen.key);
                        return true;
                    }
                    case 1:
                    case 3: {
                        new StringBuffer().append("\u5df2\u7ecf\u8fbe\u5230\u6700\u9ad8\u7b49\u7ea7\u6280\u80fd:").append(id);
                        break;
                    }
                    case 2:
                        break;
                    default:
                        return true;
                }
                new StringBuffer().append("\u9009\u4e2d\u6280\u80fd:").append(id);
                GameScreen.showPopup(51, GameScreen.appScreen.key);
                break;
            }
            case 3: {
                // Each command acts on the selected cell and reports its outcome as a one-second
                // text plus popup 33 at the screen centre.
                int cmd = params[0];
                int state = this.skillStates[this.selectedRow][this.selectedCol];
                int[][] ids;
                int id = (ids = this.skillIds)[this.selectedRow][this.selectedCol];
                // Locked cells are ignored, skills whose data slot 0 is 2 are refused, and only a
                // skill with a level above zero enters hotkey mode.
                if (cmd == 113) {
                    if (SkillTreePanel.isLocked(state)) break;
                    CharacterStats stats = GameScreen.player.stats;
                    int[] info;
                    if ((info = CharacterStats.getSkillData(id))[0] == 2) {
                        GameScreen.showText("\u88ab\u52a8\u6280\u80fd\u65e0\u6cd5\u8bbe\u7f6e\u70ed\u952e\uff01", 1000);
                        GameScreen.showPopupCenter(EngineCanvas.screenWidth >> 1, EngineCanvas.screenHeight >> 1, 33);
                        break;
                    }
                    int lv = (info = stats.getSkill(id))[0];
                    if (lv > 0) {
                        GameScreen.hotkeyPanel.enterHotkeyMode(id, 2);
                        break;
                    }
                    GameScreen.showText("\u8bf7\u5148\u5b66\u4e60\u8be5\u6280\u80fd\uff01", 1000);
                    GameScreen.showPopupCenter(EngineCanvas.screenWidth >> 1, EngineCanvas.screenHeight >> 1, 33);
                    break;
                }
                // Locked cells and state 3 cells get their own message; otherwise upgradeSkill
                // decides between the success and failure text.
                if (cmd == 114) {
                    String message;
                    if (!SkillTreePanel.isLocked(state)) {
                        if (state != 3) {
                            // With pay switch 9 on, the level limit is 10 plus resetCount. E.g.
                            // resetCount 2 gives 12, so a skill at level 12 shows a message with
                            // its level and skill[1], and breaks before the shared text below.
                            if (PurchaseForm.isPaySwitchOn(9)) {
                                CharacterStats playerStats = (CharacterStats) ((Battler) GameScreen.player).stats;
                                int[] skill;
                                int lv = (skill = playerStats.getSkill(id))[0];
                                int cap = skill[1];
                                if (lv >= 10 + GameScreen.resetCount) {
                                    GameScreen.showText(new StringBuffer().append("\u5f53\u524d\u6280\u80fd\u5df2\u8fbe\u4e0a\u9650\u7b49\u7ea7\\2").append(lv).append("\\0\uff0c\u6bcf\u6b21\u6d17\u70b9\u589e\u52a0\u4e0a\u96501\u70b9\uff0c\u8be5\u6280\u80fd\u6700\u9ad8\u4e0a\u9650\u4e3a\\2").append(cap).append("\\0\u3002").toString(), 1000);
                                    GameScreen.showPopupCenter(EngineCanvas.screenWidth >> 1, EngineCanvas.screenHeight >> 1, 33);
                                    break;
                                }
                            }
                            if (GameScreen.player.upgradeSkill(id)) {
                                message = "\u52a0\u70b9\u6210\u529f\uff01";
                                // An upgrade can change which skills are started, completed or
                                // unlockable, so every state is recomputed, not just this cell.
                                this.refreshStates();
                            } else {
                                message = "\u6280\u80fd\u70b9\u6570\u4e0d\u591f\uff01";
                            }
                        } else {
                            message = "\u6b64\u6280\u80fd\u7b49\u7ea7\u5df2\u6ee1\uff0c\u65e0\u6cd5\u7ee7\u7eed\u52a0\u70b9\uff01";
                        }
                    } else {
                        message = "\u6b64\u6280\u80fd\u8fd8\u672a\u6fc0\u6d3b\uff01";
                    }
                    GameScreen.showText(message, 1000);
                    GameScreen.showPopupCenter(EngineCanvas.screenWidth >> 1, EngineCanvas.screenHeight >> 1, 33);
                    break;
                }
                // Builds a multi-line text from the skill data, the player's level in the skill
                // and the prerequisite table, then shows it with showSystemText.
                if (cmd == 115) {
                    int skillId = ids[this.selectedRow][this.selectedCol];
                    int[] info;
                    String name = TextLoader.getText((info = CharacterStats.getSkillData(skillId))[7]);
                    String desc = TextLoader.getText(info[8]);
                    int mpCost = info[10];
                    int skillType = info[0];
                    CharacterStats stats = (CharacterStats) ((Battler) GameScreen.player).stats;
                    int[] skill;
                    int lv = (skill = stats.getSkill(skillId))[0];
                    int maxLv = skill[1];
                    // With pay switch 9 on, a maximum above 10 is replaced by 10 plus resetCount.
                    // E.g. skill[1] 20 and resetCount 3 give 13; a maximum of 10 or less is kept.
                    if (PurchaseForm.isPaySwitchOn(9) && maxLv > 10) {
                        maxLv = 10 + GameScreen.resetCount;
                    }
                    int nextLv = lv + 1;
                    // The cost rises by 20 per current level when the skill has one. E.g. base 30
                    // at level 2 shows 70; a zero cost leaves the line out.
                    if (mpCost > 0) {
                        mpCost += lv * 20;
                    }
                    int[] req;
                    // getNodes gives the job in slot 0, the required level in slot 1, then three
                    // prerequisite pairs of skill id and level in slots 3 to 8.
                    int reqJob = (req = SkillTree.getNodes(skillId))[0];
                    int reqLevel = req[1];
                    int preSkill1 = req[3];
                    int preLevel1 = req[4];
                    int preSkill2 = req[5];
                    int preLevel2 = req[6];
                    int preSkill3 = req[7];
                    int preLevel3 = req[8];
                    String jobColor = "";
                    int job = stats.stats[19];
                    // mark the job if the player's job does not match it
                    if (reqJob != -1 && job != reqJob && reqJob != 1 && reqJob != 2) {
                        // This mark opens a span that the later \\0 closes; the same pair wraps
                        // unmet level and prerequisite values below.
                        jobColor = "\\1";
                    }
                    String jobName;
                    // Maps each listed job code to its own name; any other code, including -1,
                    // gets the default name.
                    switch (reqJob) {
                        case 0:
                            jobName = new StringBuffer().append(jobColor).append("\u521d\u5fc3\u8005").toString();
                            break;
                        case 1:
                            jobName = new StringBuffer().append(jobColor).append("\u6218\u58eb").toString();
                            break;
                        case 2:
                            jobName = new StringBuffer().append(jobColor).append("\u6cd5\u5e08").toString();
                            break;
                        case 5:
                            jobName = new StringBuffer().append(jobColor).append("\u6012\u6218\u58eb").toString();
                            break;
                        case 9:
                            jobName = new StringBuffer().append(jobColor).append("\u72c2\u6218\u58eb").toString();
                            break;
                        case 17:
                            jobName = new StringBuffer().append(jobColor).append("\u51b0\u9b54\u5251\u58eb").toString();
                            break;
                        case 33:
                            jobName = new StringBuffer().append(jobColor).append("\u706b\u9b54\u52c7\u58eb").toString();
                            break;
                        case 65:
                            jobName = new StringBuffer().append(jobColor).append("\u6df7\u6c8c\u9a91\u58eb").toString();
                            break;
                        case 129:
                            jobName = new StringBuffer().append(jobColor).append("\u72c2\u9b54\u6597\u58eb").toString();
                            break;
                        case 257:
                            jobName = new StringBuffer().append(jobColor).append("\u72c2\u6218\u58eb").toString();
                            break;
                        case 513:
                            jobName = new StringBuffer().append(jobColor).append("\u9b54\u6218\u58eb").toString();
                            break;
                        case 1026:
                            jobName = new StringBuffer().append(jobColor).append("\u5bd2\u51b0\u9b54\u5bfc").toString();
                            break;
                        case 2050:
                            jobName = new StringBuffer().append(jobColor).append("\u706b\u7130\u9b54\u5bfc").toString();
                            break;
                        default:
                            jobName = new StringBuffer().append(jobColor).append("\u4efb\u610f").toString();
                            break;
                    }
                    // Bonus texts are indexed by level, so levelTexts[lv] describes the current
                    // level and levelTexts[lv + 1] the next; each is parsed into a fresh 23-slot
                    // array.
                    String[] levelTexts = CharacterStats.getSkillBonus(skillId);
                    String currentText = "";
                    String nextText = "";
                    if (levelTexts != null) {
                        if (lv > 0) {
                            currentText = stats.parseBonuses(new int[23], levelTexts[lv], levelTexts);
                        }
                        // At the maximum level no next text is built, and the next-level lines
                        // below are skipped by the same test.
                        if (lv < maxLv) {
                            nextText = stats.parseBonuses(new int[23], levelTexts[lv + 1], levelTexts);
                        }
                    }
                    StringBuffer buffer = new StringBuffer();
                    buffer.append(name);
                    buffer.append("\n");
                    buffer.append(new StringBuffer().append("Lv\uff1a").append(lv).append("/").append(maxLv).toString());
                    buffer.append("\n");
                    if (mpCost > 0) {
                        buffer.append(new StringBuffer().append("\u8017\u84dd\uff1a").append(mpCost).toString());
                        buffer.append("\n");
                    }
                    String typeText;
                    if (skillType == 2) {
                        typeText = "\u88ab\u52a8";
                    } else {
                        typeText = "\u4e3b\u52a8";
                    }
                    buffer.append(new StringBuffer().append("\u7c7b\u578b\uff1a").append(typeText).toString());
                    buffer.append("\n");
                    buffer.append(new StringBuffer().append("\u804c\u4e1a\uff1a").append(jobName).append("\\0").toString());
                    buffer.append("\n");
                    if (reqLevel > GameScreen.player.getLevel()) {
                        buffer.append(new StringBuffer().append("\u9700\u6c42\u7b49\u7ea7\uff1a\\1").append(reqLevel).append("\\0").toString());
                    } else {
                        buffer.append(new StringBuffer().append("\u9700\u6c42\u7b49\u7ea7\uff1a").append(reqLevel).toString());
                    }
                    buffer.append("\n");
                    buffer.append("\u524d\u7f6e\u6280\u80fd\uff1a");
                    // preInfo stays null only if none of the three prerequisites has an id above
                    // zero, which selects the fallback text below.
                    int[] preInfo = null;
                    if (preSkill1 > 0) {
                        buffer.append("\n");
                        String preName = TextLoader.getText((preInfo = CharacterStats.getSkillData(preSkill1))[7]);
                        // A prerequisite whose required level is above the player's current level
                        // in it gets that level wrapped in the \\1 and \\0 marks.
                        if (preLevel1 > stats.getSkill(preSkill1)[0]) {
                            buffer.append(new StringBuffer().append(preName).append("(Lv:").append("\\1").append(preLevel1).append("\\0)").toString());
                        } else {
                            buffer.append(new StringBuffer().append(preName).append("(Lv:").append(preLevel1).append(")").toString());
                        }
                    }
                    if (preSkill2 > 0) {
                        buffer.append("\n");
                        String preName = TextLoader.getText((preInfo = CharacterStats.getSkillData(preSkill2))[7]);
                        if (preLevel2 > stats.getSkill(preSkill2)[0]) {
                            buffer.append(new StringBuffer().append(preName).append("(Lv:").append("\\1").append(preLevel2).append("\\0)").toString());
                        } else {
                            buffer.append(new StringBuffer().append(preName).append("(Lv:").append(preLevel2).append(")").toString());
                        }
                    }
                    if (preSkill3 > 0) {
                        buffer.append("\n");
                        String preName = TextLoader.getText((preInfo = CharacterStats.getSkillData(preSkill3))[7]);
                        if (preLevel3 > stats.getSkill(preSkill3)[0]) {
                            buffer.append(new StringBuffer().append(preName).append("(Lv:").append("\\1").append(preLevel3).append("\\0)").toString());
                        } else {
                            buffer.append(new StringBuffer().append(preName).append("(Lv:").append(preLevel3).append(")").toString());
                        }
                    }
                    if (preInfo == null) {
                        buffer.append("\u65e0");
                    }
                    buffer.append("\n");
                    buffer.append(new StringBuffer().append("\u63cf\u8ff0\uff1a").append(desc).toString());
                    buffer.append("\n");
                    if (lv > 0) {
                        buffer.append(currentText);
                        buffer.append("\n");
                    }
                    if (lv < maxLv) {
                        buffer.append(new StringBuffer().append("\u4e0b\u4e00\u7b49\u7ea7\uff1a").append(nextLv).toString());
                        buffer.append("\n");
                        buffer.append(nextText);
                    }
                    GameScreen.showSystemText(buffer.toString());
                    break;
                }
                // Runs only when gameUnlocked is set; otherwise it reports with the same text and
                // popup pattern.
                if (cmd == 166) {
                    if (!GameScreen.gameUnlocked) {
                        GameScreen.showText("\u6b64\u529f\u80fd\u5c1a\u672a\u5f00\u653e\uff01", 1000);
                        GameScreen.showPopupCenter(EngineCanvas.screenWidth >> 1, EngineCanvas.screenHeight >> 1, 33);
                        break;
                    }
                    GameScreen.scheduleLoad(9);
                }
                break;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * Only state 0 is locked; states 1 to 3 all pass.
     */
    private static boolean isLocked(int state) {
        if (state == 0) {
            return true;
        }
        return false;
    }

    private void setState(int row, int col, int state) {
        this.skillStates[row][col] = state;
    }

    /**
     * Recomputes every state from the current stats: started and completed gives 3, started gives
     * 2, otherwise 0 unless unlockable or the global unlock flag is set, which gives 1. An empty
     * cell has no skill record and stays 0.
     */
    private void refreshStates() {
        int rc = this.rowCount;
        CharacterStats playerStats = GameScreen.player.stats;
        int[][] ids = this.skillIds;
        int row = 0;
        while (row < rc) {
            int col = 0;
            int length = ids[row].length;
            while (col < length) {
                int id = ids[row][col];
                // Empty cells are written explicitly because refreshStates runs again on the same
                // array after upgrades.
                if (id <= 0) {
                    this.setState(row, col, 0);
                } else if (playerStats.isStarted(id)) {
                    if (playerStats.isCompleted(id)) {
                        this.setState(row, col, 3);
                    } else {
                        this.setState(row, col, 2);
                    }
                } else if (!playerStats.canUnlock(id) && !GameScreen.debugToggle) {
                    this.setState(row, col, 0);
                } else {
                    this.setState(row, col, 1);
                }
                ++col;
            }
            ++row;
        }
    }
}
