/*
 * Routes the game's global input and loading work through one object. accept handles three message
 * types: type 2 carries soft-key presses that map to hint actions, type 3 carries a command id in
 * params[0] plus arguments, and type 4 is always consumed. onGameEvent runs loading steps by event
 * id: event 21 builds GameScreen.sceneConfig, event 22 turns it into map layers through
 * loadLevelLayers, and event 19 loads chapter objects once after a new game. All state is shared
 * through static GameScreen fields, plus pendingChapterLoad, which command 100 sets and event 19
 * clears.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Registered by its constructor as both the default message receiver and the debug cheat target,
 * so it sees messages that no other handler consumes.
 */
public final class GameContext extends Actor implements CheatHandler {
    // Set when a new game starts so the chapter objects are loaded on event 19
    private static boolean pendingChapterLoad = false;
    /**
     * Menu page groups passed to GameScreen.appScreen by hint 11 and commands 139, 154, 155 and
     * 156. All seven arrays are built once in the static initializer; menusBasic holds four
     * screens and the others hold one each.
     */
    private static GameMenuScreen[] menusBasic;
    private static GameMenuScreen[] menusExtra;
    /**
     * Public, unlike the basic, extra, warehouse and withdraw groups, so code outside this class
     * can open these pages directly.
     */
    public static GameMenuScreen[] menusItemInfo;
    public static GameMenuScreen[] menusShop;
    public static GameMenuScreen[] menusCraft;
    private static GameMenuScreen[] menusWarehouse;
    private static GameMenuScreen[] menusWithdraw;

    /**
     * Each new instance overwrites Message.defaultHandler and DebugConsole.cheatTarget, so the
     * most recently built GameContext receives both routes.
     */
    public GameContext() {
        this.actionIds = new int[]{1, 3};
        Message.defaultHandler = this;
        DebugConsole.cheatTarget = this;
    }

    public final boolean handleCheat(int cheatId) {
        boolean handled = false;
        // Cheat keys 10 to 13 toggle god mode (attacks ignored) and forced movement or add 5 levels or 10000 money;
        // other codes are not consumed.
        switch (cheatId) {
            case 10:
                BattleView.godMode = !BattleView.godMode;
                handled = true;
                break;

            case 11:
                BattleView.forceMove = !BattleView.forceMove;
                handled = true;
                break;

            case 12:
                // Cases 12 and 13 use GameScreen.player without a null check, so a player must
                // already exist when those cheat codes arrive.
                GameScreen.player.addLevel(5);
                handled = true;
                break;

            case 13:
                GameScreen.player.addMoney(10000);
                handled = true;
                break;
        }
        return handled;
    }

    /**
     * Returns true only when the message is consumed. A false result lets other handlers see the
     * same message.
     */
    public final boolean accept(Message message) {
        switch (message.type) {
            default:
                return false;

            case 2:
                // While the actor script is playing, has not been suspended and no QTE has
                // succeeded, every key message is swallowed here before any hint action runs.
                if (GameScreen.actorScript.isPlaying() && !QteScreen.qteSuccess && !GameScreen.actorScript.suspended) {
                    return true;
                }
                if (message.params != null) {
                    switch (message.type) {
                        case 2:
                            // params[0] must be non-zero for a hint action to run. params[1] is a
                            // key code: 262144 selects GameScreen.leftHint and 524288 selects
                            // rightHint, and the player's held keys are released first. Any other
                            // code leaves hintId at -1, which matches no action.
                            if (message.params[0] != 0) {
                                int hintId = -1;
                                switch (message.params[1]) {
                                    default:
                                        break;

                                    case 262144:
                                        if (GameScreen.player != null)
                                            GameScreen.player.releaseKeys();
                                        hintId = GameScreen.leftHint;
                                        break;

                                    case 524288:
                                        if (GameScreen.player != null)
                                            GameScreen.player.releaseKeys();
                                        hintId = GameScreen.rightHint;
                                        break;
                                }
                                switch (hintId) {
                                    default:
                                        break;

                                    // Hint id 11 opens the four-page basic menu, 13 flushes the
                                    // actor script and clears the message queue only when
                                    // flushPending returns true, and 12 shows popup 20 keyed to
                                    // this actor.
                                    case 11:
                                        GameScreen.appScreen.open(menusBasic);
                                        break;

                                    case 13:
                                        if (GameScreen.actorScript.flushPending())
                                            GameScreen.clearMessageQueue();
                                        break;

                                    case 12:
                                        GameScreen.showPopup(20, this.key);
                                        break;
                                }
                            }
                            break;
                    }
                    // The QTE state is reset only after a QTE has both succeeded and finished. The
                    // type 2 path then returns false, so the key still reaches other handlers.
                    if (QteScreen.qteSuccess && QteScreen.qteFinished) {
                        GameScreen.qteScreen.resetState();
                    }
                }
                return false;

            case 3:
                int params[];
                // Command messages with no params are ignored. Any case that leaves handled false
                // passes the message on, including 97, 130 to 140, 144, 145, 154 to 156, 160 to
                // 168 and 200.
                if ((params = message.params) == null)
                    return false;
                boolean handled = false;
                switch (params[0]) {
                    default:
                        break;

                    case 96:
                        // Saving is refused while auto-fight is on. Otherwise the game is saved
                        // and a popup is centred on the screen, for example at (120, 160) on a 240
                        // by 320 display.
                        if (GameScreen.player.isAutoFight()) {
                            GameScreen.showText("\u6b64\u65f6\u65e0\u6cd5\u5b58\u6863\uff01", 1000);
                        } else {
                            GameScreen.player.saveGame();
                            GameScreen.showText("\u5b58\u6863\u6210\u529f\uff01", 1000);
                            GameScreen.showPopupCustom(EngineCanvas.screenWidth >> 1, EngineCanvas.screenHeight >> 1, 80, -1, 33);
                        }
                        handled = true;
                        break;

                    case 104: {
                        AboutScreen dialog;
                        (dialog = GameScreen.aboutScreen).setFlag(16, true);
                        Message.register(dialog);
                        dialog.buttons = GameScreen.getHintIds();
                        GameScreen.setHintsEnabled(-1, 2, true);
                        dialog.textX = EngineCanvas.screenWidth >> 1;
                        dialog.textY = EngineCanvas.screenHeight >> 1;
                        dialog.titleX = EngineCanvas.screenWidth >> 1;
                        // The title sits 15 pixels from the top. The body text is wrapped to the
                        // screen width minus 40, so a 240 pixel screen wraps at 200.
                        dialog.titleY = 15;
                        dialog.lines = GameScreen.textFont.wrapText(dialog.aboutText, EngineCanvas.screenWidth - 40);
                        handled = true;
                        break;
                    }

                    case 107:
                        // Return to the title: the menu is hidden and the game is saved unless
                        // auto-fight is on, then scene 0 starts.
                        GameScreen.appScreen.hide();
                        if (!GameScreen.player.isAutoFight())
                            GameScreen.player.saveGame();
                        GameScreen.startScene(0, 2, 0, 0, 0);
                        handled = true;
                        break;

                    case 106:
                        GameScreen.appScreen.hide();
                        handled = true;
                        break;

                    case 105:
                        // Writes -1 into EngineCanvas.nextState; the canvas acts on it outside
                        // this class.
                        EngineCanvas.nextState = -1;
                        handled = true;
                        break;

                    case 102:
                        // Consumed with no action. Commands 122 to 125 behave the same way.
                        handled = true;
                        break;

                    case 103:
                        GameScreen.helpScreen.show();
                        handled = true;
                        break;

                    // This case does not set handled, so the message is still passed on.
                    case 97:
                        GameScreen.overlayMenu.show();
                        break;

                    case 98:
                        // Deleting the save also resets the character selection, so the select
                        // screen does not keep a choice tied to the removed save.
                        GameScreen.player.deleteSave();
                        handled = true;
                        GameScreen.showText("\u5220\u9664\u5b58\u6863\u6210\u529f\uff01", 1000);
                        GameScreen.showPopupCustom(EngineCanvas.screenWidth >> 1, EngineCanvas.screenHeight >> 1, 120, -1, 33);
                        GameScreen.characterSelectScreen.resetSelection();
                        break;

                    case 99:
                        // Commands 99, 100 and 101 do nothing, and stay unhandled, when
                        // GameScreen.isSupported returns false.
                        if (GameScreen.isSupported()) {
                            handled = true;
                            GameScreen.characterSelectScreen.onOpen();
                        }
                        break;

                    case 100:
                        if (GameScreen.isSupported()) {
                            int jobId = 0;
                            // A new game with no player builds one with job 0 and facing 0 and keeps
                            // job 0; an existing player is cleared but its job is kept.
                            if (GameScreen.player == null) {
                                (GameScreen.player = new BattleView()).deleteSave();
                                GameScreen.player.loadCharacter(0, 0);
                            } else {
                                GameScreen.player.deleteSave();
                                GameScreen.player.markDirty();
                                jobId = GameScreen.player.stats.jobType;
                            }
                            // Hurt effects are loaded for the job before scene 26 starts. The flag
                            // set next makes event 19 load the chapter's object file once, and
                            // needsReset asks BattleView to reset.
                            Battler.loadHurtEffects(jobId);
                            GameScreen.startScene(26, 1, -1, -1, 0);
                            pendingChapterLoad = handled = true;
                            BattleView.needsReset = true;
                        }
                        break;

                    case 101:
                        if (GameScreen.isSupported()) {
                            // Continue: the job comes from the existing player, or job 0 when
                            // there is none. The player is marked dirty and scene 1 starts, but
                            // the save is left in place.
                            int jobId = 0;
                            if (GameScreen.player != null) {
                                GameScreen.player.markDirty();
                                jobId = GameScreen.player.stats.jobType;
                            }
                            Battler.loadHurtEffects(jobId);
                            GameScreen.startScene(1, 1, -1, -1, 0);
                            BattleView.needsReset = true;
                            handled = true;
                        }
                        break;

                    case 120:
                        GameScreen.soundOn = true;
                        // The current track is stopped before track 0 is played with -1 as the
                        // second argument, so two tracks never play at once.
                        SoundManager.stop();
                        SoundManager.play(0, -1);
                        handled = true;
                        break;

                    case 121:
                        GameScreen.soundOn = false;
                        SoundManager.stop();
                        handled = true;
                        break;

                    case 151:
                        // The order matters here: the reward screen opens first, then stats are
                        // refreshed before the death penalty is applied to them.
                        GameScreen.enterRewardScreen();
                        GameScreen.player.refreshStats();
                        GameScreen.player.applyDeathPenalty();
                        handled = true;
                        break;

                    case 153:
                        // Commands 152 and 153 differ only in the sound setting they store before
                        // entering scene 33.
                        GameScreen.soundOn = false;
                        GameScreen.enterScene33();
                        handled = true;
                        break;

                    case 152:
                        GameScreen.soundOn = true;
                        GameScreen.enterScene33();
                        handled = true;
                        break;

                    case 122:
                        handled = true;
                        break;

                    case 123:
                        handled = true;
                        break;

                    case 124:
                        handled = true;
                        break;

                    case 125:
                        handled = true;
                        break;

                    case 130:
                        GameScreen.talkActive = false;
                        // Ends the talk state. Sub-command 1 drains the message queue, and
                        // sub-command 2 queues a five-int record made from params[2] to params[5]
                        // with 1 appended, so it needs at least six params.
                        switch (params[1]) {
                            case 1:
                                GameScreen.processMessageQueue();
                                break;

                            case 2:
                                GameScreen.enqueueMessage(new int[]{params[2], params[3], params[4], params[5], 1});
                                break;
                        }
                        break;

                    case 131:
                        // Clears text section 1 and the pending message queue together, so no
                        // queued message can refer to cleared text.
                        TextLoader.sections[1].clear();
                        GameScreen.clearMessageQueue();
                        break;

                    case 136:
                        // Passes params[1] to params[7] to TaskManager, so the message must carry
                        // at least eight ints.
                        TaskManager.setPositionInfo(params[1], params[2], params[3], params[4], params[5], params[6], params[7]);
                        break;

                    case 135:
                        GameScreen.resetFill();
                        break;

                    case 134:
                        GameScreen.setFillParams(params[1], params[2], params[3]);
                        break;

                    case 137:
                        // Enters a cutscene-like state: the player is reset and gets flag 64, the
                        // HUD loses flag 16, the camera gets flag 64, and hints, talk bubbles,
                        // fill and camera shake are all switched off. Command 138 reverses the
                        // flags.
                        if (GameScreen.player != null) {
                            GameScreen.player.resetState();
                            GameScreen.player.setFlag(64, true);
                        }
                        if (GameScreen.hudPanel != null)
                            GameScreen.hudPanel.setFlag(16, false);
                        if (GameScreen.camera != null)
                            GameScreen.camera.setFlag(64, true);
                        GameScreen.disableHints();
                        TalkBubble.disable();
                        GameScreen.resetFill();
                        CameraFollower.stopShake();
                        break;

                    case 138:
                        if (GameScreen.player != null) {
                            // Reverses command 137, but clears the player flag before resetting
                            // state. Hints 11 and 12 come back only when no GameMenuScreen is
                            // open, and fill and shake are not restarted here.
                            GameScreen.player.setFlag(64, false);
                            GameScreen.player.resetState();
                        }
                        if (GameScreen.hudPanel != null)
                            GameScreen.hudPanel.setFlag(16, true);
                        if (GameScreen.camera != null)
                            GameScreen.camera.setFlag(64, false);
                        if (!GameMenuScreen.isOpen)
                            GameScreen.setHintsEnabled(11, 12, true);
                        TalkBubble.enable();
                        break;

                    case 139: {
                        // params[2] is used only by menu ids 5 and 9, which open at that page. Ids
                        // outside 1, 3, 5, 7, 9 and 13 do nothing.
                        int menuId = params[1];
                        int page = params[2];
                        switch (menuId) {
                            case 1:
                                GameScreen.appScreen.open(menusBasic);
                                break;

                            case 3:
                                GameScreen.appScreen.open(menusExtra);
                                break;

                            case 5:
                                GameScreen.appScreen.openAt(menusItemInfo, page);
                                break;

                            case 7:
                                GameScreen.appScreen.open(menusShop);
                                break;

                            case 9:
                                GameScreen.appScreen.openAt(menusCraft, page);
                                break;

                            case 13:
                                GameScreen.jobChangeScreen.onOpen();
                                break;
                        }
                        break;
                    }

                    case 140:
                        GameScreen.player.changeJob(params[1]);
                        break;

                    case 154:
                        if (GameScreen.player.isAutoFight()) {
                            GameScreen.showText("\u6b64\u65f6\u65e0\u6cd5\u5bf9\u5408\u6210\u7269\u54c1\u67e5\u8be2\uff01", 1000);
                            break;
                        }
                        // Query mode is set before the craft menu opens at page 0, so the craft
                        // screen starts in query mode.
                        CraftScreen.queryMode = true;
                        GameScreen.appScreen.openAt(menusCraft, 0);
                        break;

                    case 145:
                        // Auto-fight turns on only for the value 1; any other value turns it off.
                        GameScreen.player.setAutoFight(params[1] == 1);
                        break;

                    case 155:
                        GameScreen.appScreen.open(menusWarehouse);
                        break;

                    case 156:
                        GameScreen.appScreen.open(menusWithdraw);
                        break;

                    case 144:
                        if (GameScreen.player.isAutoFight()) {
                            GameScreen.showText("\u6b64\u65f6\u65e0\u6cd5\u88c5\u5907\u4e2d\u8f6c\uff01", 1000);
                            break;
                        }
                        // Needs both pay switch 5 and gameUnlocked. When the equip station is
                        // already open, popup 131 is shown for the current gameContext instead of
                        // scheduling load 5 again.
                        if (PurchaseForm.isPaySwitchOn(5) && GameScreen.gameUnlocked) {
                            if (GameScreen.equipStationOpen) {
                                GameScreen.showPopup(131, GameScreen.gameContext.key);
                                break;
                            }
                            GameScreen.scheduleLoad(5);
                            break;
                        }
                        GameScreen.showText("\u6b64\u529f\u80fd\u5c1a\u672a\u5f00\u653e\uff01", 1000);
                        GameScreen.showPopupCenter(EngineCanvas.screenWidth >> 1, EngineCanvas.screenHeight >> 1, 33);
                        break;

                    case 150:
                        // With pay switch 4 on, an unlocked game schedules load 4 and closes any
                        // popup menu; a locked one shows a notice. With the switch off, the popup
                        // closes and the player's game is reset. In every branch the command is
                        // consumed.
                        if (PurchaseForm.isPaySwitchOn(4)) {
                            if (GameScreen.gameUnlocked) {
                                GameScreen.scheduleLoad(4);
                                if (GameScreen.popupMenu != null)
                                    GameScreen.popupMenu.close();
                            } else {
                                GameScreen.showText("\u6b64\u529f\u80fd\u5c1a\u672a\u5f00\u653e\uff01", 1000);
                                GameScreen.showPopupCenter(EngineCanvas.screenWidth >> 1, EngineCanvas.screenHeight >> 1, 33);
                            }
                        } else {
                            if (GameScreen.popupMenu != null)
                                GameScreen.popupMenu.close();
                            GameScreen.player.resetGame();
                        }
                        handled = true;
                        break;

                    case 160:
                        // Commands 160 to 168 each map to one feature id: 160 to 2, 161 to 8, 162
                        // to 6, 163 to 10, 164 to 12, 165 to 13, 166 to 9, 167 to 5 and 168 to 11.
                        GameScreen.checkFeatureUnlock(2);
                        break;

                    case 161:
                        GameScreen.checkFeatureUnlock(8);
                        break;

                    case 164:
                        GameScreen.checkFeatureUnlock(12);
                        break;

                    case 167:
                        GameScreen.checkFeatureUnlock(5);
                        break;

                    case 166:
                        GameScreen.checkFeatureUnlock(9);
                        break;

                    case 165:
                        GameScreen.checkFeatureUnlock(13);
                        break;

                    case 163:
                        GameScreen.checkFeatureUnlock(10);
                        break;

                    case 162:
                        // Feature 6 is checked only until extraCharacterUnlocked is set; after
                        // that, a notice is shown instead.
                        if (!GameScreen.extraCharacterUnlocked)
                            GameScreen.checkFeatureUnlock(6);
                        else {
                            GameScreen.showText("\u6b64\u529f\u80fd\u5df2\u7ecf\u6fc0\u6d3b\uff01", 1000);
                            GameScreen.showPopupCenter(EngineCanvas.screenWidth >> 1, EngineCanvas.screenHeight >> 1, 33);
                        }
                        break;

                    case 168:
                        GameScreen.checkFeatureUnlock(11);
                        break;

                    case 200:
                        // Forwards the whole message to the hotkey panel but still returns false.
                        GameScreen.hotkeyPanel.accept(message);
                        break;
                }
                return handled;

            case 4:
                return true;
        }
    }

    /**
     * Event ids select loading stages. Every id without its own case, not only unknown ones, sets
     * loadProgress to 25.
     */
    protected final void onGameEvent(int event) {
        switch (event) {
            case 19:
                TaskManager.refreshAll();
                String chapterFile;
                // The chapter file loads only when a chapter option exists and a new game set the
                // flag. The flag is cleared before loading, so repeated event 19s load the objects
                // only once.
                if ((chapterFile = GameScreen.getChapterOption()) != null && pendingChapterLoad) {
                    pendingChapterLoad = false;
                    loadObjects(chapterFile + GameScreen.getSuffix(3));
                }
                break;

            case 17:
                break;

            case 18:
                EngineCanvas.busy = false;
                // Clears the busy flag, then releases and compacts loader and image resources
                // before walking what remains in the image cache.
                ResourceLoader.releaseUnused();
                ImageCache.purgeUnused();
                ResourceLoader.compact();
                if (ImageCache.imageCache != null) {
                    Enumeration enumeration = ImageCache.imageCache.keys();
                    while (enumeration.hasMoreElements()) {
                        Object cacheKey = enumeration.nextElement();
                        Image image = (Image) ImageCache.imageCache.get(cacheKey);
                        // Looks up refCounts for every cached image and reads index 0, so each
                        // cached Image needs a matching short array there.
                        if (((short[]) ImageCache.refCounts.get(image))[0] > 0) {
                            if (cacheKey instanceof Integer) {
                                new StringBuffer().append("Image In Heap ").append(((Integer) cacheKey).intValue());
                                continue;
                            }
                            new StringBuffer().append("Image In Heap ").append((String) cacheKey);
                        }
                    }
                }
                break;

            case 21:
                // Rebuilds the scene table before the layout lookup; snapshot and the objects path
                // both come from the LAYOUT entry.
                GameScreen.sceneConfig = ConfigReader.loadConfig(GameScreen.stageFile, 3, 4, "S", "UTF-8");
                GameScreen.snapshot = (ValueSnapshot) GameScreen.sceneConfig.get("LAYOUT");
                byte scriptData[];
                // The script resource is optional; when it is missing, the actor script keeps its
                // previous data and is not registered again. The object file from stringValues[0]
                // is always attempted.
                if ((scriptData = FrameUtils.readResource(GameScreen.snapshot.stringValues[1] + GameScreen.getSuffix(4))) != null) {
                    GameScreen.actorScript.load(scriptData);
                    Message.register(GameScreen.actorScript);
                }
                loadObjects(GameScreen.snapshot.stringValues[0] + GameScreen.getSuffix(3));
                break;

            case 20:
                // Chapter 0 loads no text section; only positive chapters do.
                if (GameScreen.chapter > 0)
                    TextLoader.loadSection(GameScreen.chapter);
                break;

            case 22:
                // Reads GameScreen.sceneConfig, so the scene table from event 21 must already be
                // loaded.
                loadLevelLayers();
                break;

            default:
                GameScreen.loadProgress = 25;
                break;
        }
    }

    /**
     * Builds one TileMap for each "LC" entry that has a positive layer count and stores it with
     * setTileset. The entry at activeIndex only supplies a tile mask, and the map size when width
     * or height is negative. Indices whose entry is missing or whose layer count is zero leave
     * their slot untouched after allocTilesets.
     */
    private static void loadTileLayers(int width, int height, int count, int activeIndex) {
        GameScreen.allocTilesets(count);
        String suffix0 = GameScreen.getSuffix(0);
        String suffix1 = GameScreen.getSuffix(1);
        String suffix2 = GameScreen.getSuffix(2);
        for (int index = 0; index < count; index++) {
            ValueSnapshot entry;
            if ((entry = (ValueSnapshot) GameScreen.sceneConfig.get("LC" + index)) != null) {
                // An LC entry holds the layer count, tile size and starting camera x and y in
                // intValues[0] to [3].
                int layerCount = entry.intValues[0];
                int tileSize = entry.intValues[1];
                int cameraX = entry.intValues[2];
                int cameraY = entry.intValues[3];
                if (layerCount > 0) {
                    TileMap tilemap = new TileMap();
                    int viewWidth = GameScreen.camera.viewWidth;
                    int viewHeight = GameScreen.camera.viewHeight;
                    tilemap.layerCount = layerCount;
                    tilemap.viewParams = new int[10];
                    tilemap.layerState = new int[tilemap.layerCount][16];
                    tilemap.tileData = new byte[tilemap.layerCount][2][];
                    tilemap.layerImages = new Image[tilemap.layerCount][1];
                    tilemap.layerGraphics = new Graphics[tilemap.layerCount][1];
                    tilemap.layerTileSets = new SpriteSheet[tilemap.layerCount];
                    tilemap.offsetX = new int[tilemap.layerCount];
                    tilemap.offsetY = new int[tilemap.layerCount];
                    int[] tileInfo;
                    (tileInfo = tilemap.viewParams)[0] = viewWidth;
                    tileInfo[1] = viewHeight;
                    // Tiles are square: the same size gives both shifts
                    int widthShift = EngineCanvas.log2(tileSize);
                    int heightShift = EngineCanvas.log2(tileSize);
                    if (1 << widthShift != tileSize) {
                        new StringBuffer()
                                .append("Tileset_Init. using zJYLibConfig.tileset_UseTileShift with non power of 2 tile width")
                                .append(widthShift);
                    }
                    if (1 << heightShift != tileSize) {
                        new StringBuffer()
                                .append("Tileset_Init. using zJYLibConfig.tileset_UseTileShift with non power of 2 tile height")
                                .append(heightShift);
                    }
                    tileInfo[3] = widthShift;
                    // The size is rebuilt from the shift, so a tile size that is not a power of
                    // two is replaced by 1 << log2(size).
                    tileInfo[2] = 1 << widthShift;
                    tileInfo[4] = tileInfo[2] - 1;
                    tileInfo[6] = heightShift;
                    tileInfo[5] = 1 << heightShift;
                    tileInfo[7] = tileInfo[5] - 1;
                    tilemap.ready = true;
                    tilemap.setCamera(cameraX, cameraY);

                    for (int layer = 0; layer < layerCount; layer++) {
                        // Layer keys join the index and layer number with no separator; for
                        // example, index 1, layer 2 gives "L12". Each layer entry must exist,
                        // because it is dereferenced without a check.
                        ValueSnapshot layerEntry = (ValueSnapshot) GameScreen.sceneConfig.get("L" + index + "" + layer);
                        SpriteSheet sprite = ResourceLoader.getSprite(layerEntry.intValues[0]);
                        int offsetX = layerEntry.intValues[1];
                        int offsetY = layerEntry.intValues[2];
                        int layerMode = layerEntry.intValues[3];
                        String baseName = layerEntry.stringValues[5];
                        // Each layer reads three resources built from one base name with suffixes
                        // 0, 1 and 2, and draws with the sprite sheet whose id is in intValues[0].
                        tilemap.setLayerData(layer, FrameUtils.readResource(baseName + suffix0),
                                FrameUtils.readResource(baseName + suffix1),
                                FrameUtils.readResource(baseName + suffix2), sprite, layerMode, 16, 2, 2);

                        tilemap.setLayerOffset(layer, offsetX, offsetY);
                    }

                    if (index == activeIndex) {
                        GameScreen.initTileMask(tilemap, 0);
                        GameScreen.fillTileMask(tilemap, 0);
                        // Negative arguments are replaced by layer 0's stored size, taken from
                        // layerState[0][4] or [5] only when its first two state values are both 1,
                        // and -1 otherwise. The map size changes only on this path.
                        if (width < 0 || height < 0) {
                            if (width < 0) {
                                int[] layerParams = tilemap.layerState[0];
                                int layerWidth;
                                if (!tilemap.ready) {
                                    layerWidth = -1;
                                } else if (tilemap.layerCount <= 0) {
                                    new StringBuffer().append("Tileset_GetLayerWidth: nLayer invalid : ").append(0);
                                    layerWidth = -1;
                                } else {
                                    layerWidth = layerParams[0] == 1 && layerParams[1] == 1 ? layerParams[4] : -1;
                                }
                                width = layerWidth;
                            }
                            if (height < 0) {
                                int[] layerParams = tilemap.layerState[0];
                                int layerHeight;
                                if (!tilemap.ready) {
                                    layerHeight = -1;
                                } else if (tilemap.layerCount <= 0) {
                                    new StringBuffer().append("Tileset_GetLayerHeight: nLayer invalid : ").append(0);
                                    layerHeight = -1;
                                } else {
                                    layerHeight = layerParams[0] == 1 && layerParams[1] == 1 ? layerParams[5] : -1;
                                }
                                height = layerHeight;
                            }
                            GameScreen.mapWidth = width;
                            GameScreen.mapHeight = height;
                        }
                        // After its mask is built, the active index's layer is cleared and its
                        // slot is set to null, so it is never drawn.
                        tilemap.clearLayer(0);
                        tilemap = null;
                    }
                    GameScreen.setTileset(index, tilemap);
                }
            }
        }
    }

    /**
     * Swaps slot index for a one-layer TileMap that shows a single cached image at offset (0, 0).
     * The old tileset is released first.
     */
    public static void addImageLayer(int index, int imageId, int cameraX, int cameraY, int width, int height, int viewWidth, int viewHeight) {
        GameScreen.releaseTileset(index);
        TileMap tilemap;
        (tilemap = new TileMap()).initLayers(1, width, height, viewWidth, viewHeight);
        tilemap.setCamera(cameraX, cameraY);
        tilemap.setLayerImage(0, ImageCache.loadImageById(imageId), 0, 0);
        GameScreen.setTileset(index, tilemap);
    }

    private void loadLevelLayers() {
        GameScreen.sceneConfig.get("STR");
        ValueSnapshot info = (ValueSnapshot) GameScreen.sceneConfig.get("INT");
        // INT entry fields: [1] and [2] give the map size, [6] selects image layers, [7] and [8]
        // give the view size with negatives meaning the screen size, [9] gives the layer count and
        // [10] the active index.
        int mapWidth = info.intValues[1];
        int mapHeight = info.intValues[2];
        boolean imageLayers = info.intValues[6] != 0;
        int viewWidth = info.intValues[7];
        int viewHeight = info.intValues[8];
        viewWidth = viewWidth < 0 ? EngineCanvas.screenWidth : viewWidth;
        viewHeight = viewHeight < 0 ? EngineCanvas.screenHeight : viewHeight;
        GameScreen.camera.setViewSize(viewWidth, viewHeight);
        int layerCount = info.intValues[9];
        int activeIndex = info.intValues[10];
        if (layerCount <= 0) {
            // With no layers, the map size is stored only when both values are positive; otherwise
            // the previous size stays.
            if (mapWidth > 0 && mapHeight > 0) {
                GameScreen.mapWidth = mapWidth;
                GameScreen.mapHeight = mapHeight;
            }
            return;
        }
        if (!imageLayers) {
            loadTileLayers(mapWidth, mapHeight, layerCount, activeIndex);
            return;
        }

        // In image mode the map size is stored before the IC loop, because negative right and
        // bottom values fall back to it.
        GameScreen.mapWidth = mapWidth;
        GameScreen.mapHeight = mapHeight;
        GameScreen.allocTilesets(layerCount);
        for (int index = 0; index < layerCount; index++) {
            ValueSnapshot entry;
            if ((entry = (ValueSnapshot) GameScreen.sceneConfig.get("IC" + index)) != null) {
                int imageCount = entry.intValues[0];
                int tileSize = entry.intValues[1];
                int left = entry.intValues[2];
                int top = entry.intValues[3];
                int right = entry.intValues[4];
                int bottom = entry.intValues[5];
                right = right < 0 ? GameScreen.mapWidth : right;
                bottom = bottom < 0 ? GameScreen.mapHeight : bottom;
                // The active index stores the tile size and a block rectangle rounded down to
                // multiples of it. With tileSize 16, left 37 and right 250 become 32 and 240. A
                // zero tile size would divide by zero.
                if (activeIndex == index) {
                    GameScreen.tileSize = tileSize;
                    int rect[];
                    (rect = new int[4])[0] = left / tileSize * tileSize;
                    rect[1] = top / tileSize * tileSize;
                    rect[2] = right / tileSize * tileSize;
                    rect[3] = bottom / tileSize * tileSize;
                    GameScreen.setBlockRect(rect);
                } else if (imageCount > 0) {
                    TileMap tilemap;
                    (tilemap = new TileMap()).initLayers(imageCount, right, bottom, GameScreen.camera.viewWidth, GameScreen.camera.viewHeight);
                    tilemap.setCamera(left, top);
                    for (int layer = 0; layer < imageCount; layer++) {
                        ValueSnapshot layerEntry = (ValueSnapshot) GameScreen.sceneConfig.get("I" + index + "" + layer);
                        tilemap.setLayerImage(layer, ImageCache.loadImageById(layerEntry.intValues[0]), layerEntry.intValues[1], layerEntry.intValues[2]);
                    }

                    GameScreen.setTileset(index, tilemap);
                }
            }
        }
    }

    /**
     * Parses a stream of records. Each record starts with a type byte, and its total length,
     * including that byte, comes from obj.ini. A missing resource returns before obj.ini is
     * loaded.
     */
    private static void loadObjects(String path) {
        new StringBuffer().append("\u52a0\u8f7d\u7684\u5173\u5361\uff1a").append(path);
        byte data[];
        if ((data = FrameUtils.readResource(path)) == null)
            return;
        // The type table is loaded lazily and cleared at the end, so each call rereads /obj.ini.
        if (GameScreen.configTable == null)
            GameScreen.configTable = ConfigReader.loadConfig("/obj.ini", 0, 0, "obj", "UTF-8");

        ByteReader reader = new ByteReader(data);
        while (reader.index < reader.data.length) {
            int start = reader.index;
            byte type = reader.readByte();
            // Every type byte must have an entry in the table, because the size is looked up and
            // dereferenced before the switch, including for unknown types.
            int size = ((int[]) GameScreen.configTable.get(new Integer(type)))[0];
            Actor actor = null;

            switch (type) {
                case 2:
                    int state[];
                    (state = GameScreen.stageGoal)[0] = reader.readShort();
                    state[1] = reader.readShort();
                    state[2] = reader.readByte();
                    state[4] = reader.readShort();
                    new StringBuffer().append("\u9700\u8981\u6740\u654c\uff1a").append(state[1])
                            .append(" \u6570\u91cf\uff1a").append(state[2]);
                    break;

                case 20:
                    (GameScreen.overlayMenu = MenuScreen.readFrom(reader, true)).show();
                    break;

                case 9:
                case 21:
                case 7:
                    break;

                case 1:
                    GameScreen.setChapterStage(GameScreen.chapter, reader.readByte());
                    break;

                case 3:
                    // The first type 3 record builds the player from the stream. Later ones read a
                    // layer id and position only, then place the player before setupScene and set
                    // the layer id last.
                    if (GameScreen.player == null) {
                        GameScreen.player = BattleView.fromStream(reader);
                    } else {
                        int layerId = reader.readUnsignedShort();
                        short x = reader.readShort();
                        short y = reader.readShort();
                        GameScreen.player.setPosition(x, y);
                        GameScreen.player.setupScene();
                        GameScreen.player.layerId = layerId;
                    }
                    actor = GameScreen.player;
                    break;

                case 4:
                    actor = EnemyActor.fromStream(reader);
                    if (actor != null)
                        GameScreen.addSecondarySprite((EnemyActor) actor);
                    break;

                case 5:
                    actor = Npc.create(reader);
                    // NPCs are still created and registered during chapter 0, stage 1, but are not
                    // added as primary sprites.
                    if (!GameScreen.isChapter0Stage1() && actor != null)
                        GameScreen.addPrimarySprite((Npc) actor);
                    break;

                case 6:
                    actor = MapObject.read(reader);
                    break;

                default:
                    new StringBuffer().append("invalid type: ").append(type).append("!");
                    break;
            }
            // actor stays null for types 1, 2, 7, 9, 20, 21 and unknown types, and it is
            // registered all the same. The seek then moves to the next record, skipping any fields
            // the reader did not consume.
            GameMidlet.registerLayer(actor);
            reader.seek(start + size, 0);
        }

        GameScreen.configTable = null;
    }

    static {
        // All menu screens are created once when the class loads, so every open call reuses the
        // same screen instances.
        menusBasic = (new GameMenuScreen[]{
                new CharacterScreen(), new BagScreen(), new SkillTreePanel(), new TaskListScreen()
        });
        menusExtra = (new GameMenuScreen[]{
                new TaskListScreen()
        });
        menusItemInfo = (new GameMenuScreen[]{
                new ItemInfoPanel()
        });
        menusShop = (new GameMenuScreen[]{
                new ShopScreen()
        });
        menusCraft = (new GameMenuScreen[]{
                new CraftScreen()
        });
        menusWarehouse = (new GameMenuScreen[]{
                new WarehouseScreen()
        });
        menusWithdraw = (new GameMenuScreen[]{
                new WithdrawScreen()
        });
    }
}
