/*
 * Runs the game's top-level loop as a state machine over gameState. The states are: boot resources
 * and purchase counters (0), show the title menu (1), load a scene step by step behind a progress
 * screen (3), and play (4). In play, update drains talk messages, runs queued effects, the actor
 * script, timers, the camera and Message ticks, and render paints tile maps, depth-sorted visible
 * actors and then each overlay panel in a fixed order. startScene sets chapter, stage and spawn
 * and enters state 3, and the load ends in state 4. Purchase results come back through onTick and
 * onValueChanged, and all scene state lives in static fields.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends ScreenBase implements StateListener, Runnable {
	/**
	 * Values used are 0 boot, 1 title, 2 (only resumes sound and blocks key presses), 3 loading
	 * and 4 play. It is written only by setGameState, so the sound and hint changes of each state
	 * always go with it.
	 */
	private static int gameState;
	private static int[] palette = { 16777215, 0, 16711680, 0, 65280, 0, 65535, 0, 16776960, 0, 15728782, 16777215,
			15885601, 0, 16777215, -1, 16711680, -1, 65280, -1, 255, -1, 16776960, -1, 8388736, -1, 15885601, -1,
			8355711, 0, 0, 16777215, 15466636, 16777215, 16225308, 0, 16225308, -1 };
	/**
	 * When false, setGameState neither stops nor restarts the music track.
	 */
	public static boolean soundOn = false;
	public static GameContext gameContext;
	public static AppScreen appScreen = new AppScreen();
	public static HotkeyPanel hotkeyPanel = new HotkeyPanel();
	public static QteScreen qteScreen = new QteScreen();
	public static TextRenderer textFont;
	public static CameraFollower camera = new CameraFollower();
	public static ActorScript actorScript = new ActorScript();
	private static CountPicker countPicker;
	public static StageRewardScreen rewardScreen = new StageRewardScreen();
	public static BattleView player;
	public static HudPanel hudPanel = new HudPanel();
	public static MenuScreen popupMenu;
	private static MenuScreen titleMenu;
	public static AboutScreen aboutScreen = new AboutScreen();
	public static HelpScreen helpScreen = new HelpScreen();
	public static ItemDetailPanel itemDetailPanel = new ItemDetailPanel();
	public static CharacterSelectScreen characterSelectScreen = new CharacterSelectScreen();
	public static JobChangeScreen jobChangeScreen = new JobChangeScreen();
	public static MenuScreen overlayMenu;
	private static int visibleCount = 0;
	/**
	 * Sort keys parallel to visibleActors, one packed position per listed actor, filled up to
	 * visibleCount (at most 200).
	 */
	private static int[] visibleDepths = new int[200];
	/**
	 * Has 20 slots, but addPrimarySprite stores at most 19 actors.
	 */
	public static Actor[] primaryActors = new Actor[20];
	private static int primaryCount;
	public static Actor[] secondaryActors = new Actor[20];
	private static int secondaryCount;
	private static TileMap[] tileMaps;
	static int tileSize;
	public static int[] blockRect;
	static int chapter;
	static int stage;
	private static int[] chapterTotals;
	private static int[] chapterLevels;
	/**
	 * Holds one byte per stage, chapter after chapter, with each chapter's slice starting at
	 * chapterOffsets[chapter]: 0 never entered, 1 visited, 2 complete.
	 */
	static byte[] stageProgress;
	/**
	 * Running stage counts with one extra end entry, so offsets[c + 1] - offsets[c] is chapter c's
	 * stage count.
	 */
	private static short[] chapterOffsets;
	public static String stageFile;
	/**
	 * A spawn x or y of -1 leaves the player where the scene put it.
	 */
	private static int spawnX;
	private static int spawnY;
	private static int spawnDir;
	private static Actor[] visibleActors = new Actor[200];
	public static boolean talkActive = false;
	public static AnimationPlayer stageAnim = null;
	public static Hashtable configTable;
	private static AnimationPlayer loadingAnim;
	public static Hashtable sceneConfig;
	/**
	 * Load step from 0 to 25: the scans cover 0 to 17, steps 17 to 24 go to
	 * gameContext.onGameEvent, and 25 finishes the load; drawLoading shows it as a percentage of
	 * 25.
	 */
	public static int loadProgress = 0;
	public static ValueSnapshot snapshot;
	public static ByteReader reader;
	private static AnimationPlayer[] introAnims = null;
	private static int[] introX = null;
	private static int[] introY = null;
	/**
	 * introSpeed is the extra pixels per frame added to a sliding intro sheet, and introStep is
	 * the intro stage from 0 to 6 advanced by render.
	 */
	private static int introSpeed;
	private static int introStep;
	public static boolean introConfirmed;
	/**
	 * fadeHold counts milliseconds of full white in updateFade, and fadeAlpha is the white
	 * overlay's alpha from 0 to 255.
	 */
	private static int fadeHold;
	private static int fadeAlpha;
	private static int fadeSpeed = 130;
	private static String loadingTip;
	private static boolean hudVisible = true;
	/**
	 * goalPending arms the goal banner for the next render after any script, and goalShown lets
	 * drawKillCount draw the remaining count.
	 */
	private static boolean goalPending = false;
	private static boolean goalShown = false;
	private static String goalEnemyName = "";
	public static boolean autoSavePending = false;
	public static boolean introMode = false;
	public static int leftHint = -1;
	public static int rightHint = -1;
	private static boolean leftKeyDown = false;
	private static boolean rightKeyDown = false;
	private static boolean hintsEnabled = true;
	/**
	 * Indexed [column][row] with one cell per tile of map layer 0, holding the bits fillTileMask
	 * derives from tile codes.
	 */
	private static byte[][] collisionMask;
	static int mapWidth;
	static int mapHeight;
	private static Hashtable suffixTable;
	/**
	 * Number of frames still painted black after a load; while positive, key presses are ignored
	 * and off-screen actors are listed anyway.
	 */
	private static int blankFrames = 0;
	/**
	 * [0] actor id passed to jumpToActor, [1] enemy type or 9999 for any, [2] kill target, [3]
	 * kills so far, [4] layer registry key of the object countKill releases, [5] 1 once the goal
	 * is met.
	 */
	public static int[] stageGoal = new int[6];
	/**
	 * Talk bubbles indexed by slot, created on first use by showTalk and showTalkWithText; slot 3
	 * carries banners and positioned popups.
	 */
	private static TalkBubble[] bubbles = new TalkBubble[6];
	/**
	 * Each element is an int[5] of {type, textId, x, y, duration}, shown one per play frame.
	 */
	private static Vector messageQueue = new Vector(5, 1);
	/**
	 * Set when the last queued entry has been shown, so the next empty call closes all bubbles.
	 */
	private static boolean queueDrained = false;
	private static long lineTimer;
	/**
	 * Up to three timed notice lines, oldest at index 0 and filled without gaps from the front.
	 */
	private static String[] messageLines = new String[3];
	/**
	 * fillColor is ARGB for the full-screen fill, fillTime is its remaining milliseconds, and
	 * fillOnTop chooses whether it paints above the panels or below the actors.
	 */
	private static int fillColor;
	private static int fillTime;
	private static boolean fillOnTop;
	/**
	 * purchasePending is set by scheduleLoad and consumed by onTick; purchaseOk is the last
	 * purchase result, read again for each handled id.
	 */
	private static boolean purchasePending = false;
	private static boolean purchaseOk;
	public static boolean gameUnlocked;
	public static boolean equipStationOpen;
	public static boolean extraCharacterUnlocked;
	public static boolean tripleExp;
	public static boolean levelCapBroken;
	public static boolean tripleBox;
	public static boolean goldBox;
	public static boolean levelCapActive;
	/**
	 * Purchase counts that set the next gold and gem amounts in onValueChanged, seeded at boot
	 * from the saved StateSlot counters.
	 */
	private static int goldPurchases = 0;
	private static int gemPurchases = 0;
	public static int resetCount = 0;
	/**
	 * Done flags for the four resource scans; once one is set, that scan only adds 1 per call on
	 * later loads.
	 */
	private static boolean firstScanDone = false;
	private static boolean secondScanDone = false;
	private static boolean fourthScanDone = false;
	private static boolean thirdScanDone = false;
	/**
	 * Each cursor counts down through its id range and stays below the range's lower bound once
	 * the range has been passed.
	 */
	private static int secondScanCursor = 149;
	private static int firstScanCursor = 109;
	private static int thirdScanCursor = 279;
	private static int fourthScanCursor = 269;
	/**
	 * Three effect slots with the id and pause flag stored for each, so a queued slot can be
	 * restarted with switchEffect.
	 */
	private static Effect[] effects = new Effect[3];
	private static int[] effectIds = new int[3];
	private static boolean[] effectPauses = new boolean[3];
	/**
	 * While true, the play update skips all world logic, including flushing pending messages.
	 */
	private static boolean effectPausing = false;
	/**
	 * Slot of the running effect, or -1 when none runs.
	 */
	private static int currentEffect = -1;
	/**
	 * Holds slot numbers as Integer, started one at a time in queue order.
	 */
	private static Vector effectQueue = new Vector(3, 1);
	static boolean debugToggle = false;

	public GameScreen(final Object midlet, final Object display) {
		super(midlet, display);
	}

	/**
	 * Sound is paused before the base class pauses.
	 */
	public final void pause() {
		SoundManager.pause();
		super.pause();
	}

	/**
	 * Runs only while the canvas is active. Popup menu 20 opens with the context key when no talk,
	 * game menu, menu screen, reward layout, QTE result or playing script holds the screen,
	 * outside states 2 and 3, outside chapter 0 stage 1, and with no purchase pending. A pending
	 * purchase is instead resolved here on the first tick after scheduleLoad set the flag.
	 */
	public final void onTick() {
		if (EngineCanvas.isActive) {
			final boolean idle;
			if ((!GameScreen.talkActive && !GameMenuScreen.isOpen && !MenuScreen.menuActive
					&& !StageRewardScreen.layoutReady && !QteScreen.qteSuccess
					&& !GameScreen.actorScript.isPlaying()
					&& GameScreen.gameState != 2 && GameScreen.gameState != 3
					&& !isChapter0Stage1())) {
				idle = true;
			} else {
				idle = false;
			}
			if (idle && GameScreen.gameContext != null && !GameScreen.purchasePending) {
				showPopup(20, GameScreen.gameContext.key);
			}
			if (GameScreen.purchasePending) {
				GameScreen.purchasePending = false;
				final int itemId = PurchaseForm.getCount();
				// itemId is the 1-based index of a StateSlot (1..13); 0 (no result) is ignored,
				// and the counter is raised and saved only for a paid purchase.
				if (itemId > 0) {
					GameScreen.purchaseOk = GameInfo.isPurchaseOk();
					if (GameScreen.purchaseOk) {
						final StateSlot[] slots = StateSlot.slots;
						final int slotIndex = itemId - 1;
						slots[slotIndex].value++;
						StateSlot.saveValues();
					}
					// StateSlot.listener, set at boot, hears of every non-zero result, paid or
					// not, so the failure branches of onValueChanged run too.
					StateSlot.listener.onValueChanged(itemId);
				}
			}
		}
		// The base tick runs on every call, even while the canvas is inactive.
		super.onTick();
	}

	/**
	 * Advances one frame of the current state. A state change made by setGameState inside a case
	 * takes effect from the next call, and the whole body is timed under the debug key run.
	 */
	public final void update() {
		DebugConsole.startTimer("run");
		switch (GameScreen.gameState) {
		case 0: {
			// Boot, run once. It creates the game context, loads text section 0 into the first of
			// two tables, the sound, the font and a lookup table, then restores the 13 purchase
			// counters and the feature flags.
			GameScreen.gameContext = new GameContext();
			ResourceLoader.init();
			TextLoader.sections = new IntHashtable[2];
			int index = 0;
			while (index < TextLoader.sections.length) {
				TextLoader.sections[index] = new IntHashtable();
				++index;
			}
			TextLoader.loadSection(0);
			SoundManager.load();
			if (GameScreen.textFont == null) {
				GameScreen.textFont = new TextRenderer("/jy.png",
						GameScreen.palette);
			}
			Message.register(GameScreen.camera);
			EngineCanvas.loadTable("/SQRT.ARRAY");
			// Switching to state 1 does not leave this case: the slot and flag setup below still
			// runs in the same call.
			setGameState(1);
			StateSlot.listener = GameMidlet.game;
			StateSlot.storeName = GameInfo.getGameId() + "V3ft2";
			StateSlot.slots = new StateSlot[13];
			int slot = 0;
			while (slot < StateSlot.slots.length) {
				StateSlot.slots[slot] = new StateSlot();
				++slot;
			}
			StateSlot.loadValues();
			// These activation ids are the same ones whose onValueChanged cases set each flag: 1,
			// 5, 6, 10, 11, 13 and 12.
			GameScreen.gameUnlocked = GameInfo.isActivated(1);
			GameScreen.equipStationOpen = GameInfo.isActivated(5);
			GameScreen.extraCharacterUnlocked = GameInfo.isActivated(6);
			GameScreen.tripleExp = GameInfo.isActivated(10);
			GameScreen.levelCapBroken = GameInfo.isActivated(11);
			GameScreen.tripleBox = GameInfo.isActivated(13);
			GameScreen.goldBox = GameInfo.isActivated(12);
			// levelCapActive starts equal to levelCapBroken; case 11 of onValueChanged sets both
			// later.
			GameScreen.levelCapActive = GameScreen.levelCapBroken;
			// goldPurchases is the sum of the counters returned by valueOf(2) and valueOf(3), so
			// the gold amount in onValueChanged starts from earlier purchases.
			GameScreen.goldPurchases = StateSlot.valueOf(2) + StateSlot.valueOf(3);
			GameScreen.gemPurchases = StateSlot.valueOf(8);
			GameScreen.resetCount = StateSlot.valueOf(9);
			final byte[] unlockData = RecordStorage.load("ULNR_RMS");
			// A record written by saveUnlockFlag overrides the activation result: byte 1 unlocks
			// the extra character and any other byte locks it.
			if (unlockData != null) {
				GameScreen.extraCharacterUnlocked = (unlockData[0] == 1);
			}
			break;
		}
		case 1: {
			if (GameScreen.titleMenu == null) {
				// The title menu is built once and shown again whenever no menu is active.
				GameScreen.titleMenu = MenuScreen.create(110, 0, false);
			}
			if (!MenuScreen.menuActive) {
				GameScreen.titleMenu.show();
			}
			Message.flushPending();
			break;
		}
		case 2: {
			SoundManager.resume();
			break;
		}
		case 3: {
			// The load finishes once loadProgress reaches 25. Loader data is dropped and play
			// begins, and the player is placed at the spawn point unless a spawn coordinate is -1.
			if (loadProgress >= 25) {
				resetScene();
				setGameState(4);
				EngineCanvas.fullRedraw = true;
				if (GameScreen.player != null) {
					if (GameScreen.spawnX != -1 && GameScreen.spawnY != -1) {
						GameScreen.player.setX(GameScreen.spawnX);
						GameScreen.player.setY(GameScreen.spawnY);
					}
					GameScreen.player.setFacing(GameScreen.spawnDir);
					// Chapter 0 stage 2 shows only hint 1 and leaves player flag 16 clear. Chapter
					// 0 stage 1 sets the flag with no hints, and every other stage sets it and
					// shows hints 11 and 12.
					if (GameScreen.chapter == 0 && GameScreen.stage == 2) {
						setHintsEnabled(1, -1, true);
					} else if (isChapter0Stage1()) {
						GameScreen.player.setFlag(16, true);
						setHintsEnabled(-1, -1, true);
					} else {
						GameScreen.player.setFlag(16, true);
						setHintsEnabled(11, 12, true);
					}
					GameScreen.camera.setTarget(GameScreen.player);
					GameScreen.camera.setOffset(0, 0 * EngineCanvas.screenHeight / 1000);
				}
				// Bounds come from the map size of the scene just loaded and are set before the
				// first camera update of play.
				updateCamera();
				GameScreen.camera.update();
				EngineCanvas.fullRedraw = true;
				if (GameScreen.appScreen == null) {
					GameScreen.appScreen = new AppScreen();
				}
				// Flag 32 is what clearScene tests to spare a registered object from being
				// unregistered and reset at the next scene change.
				GameScreen.appScreen.setFlag(32, true);
				if (GameScreen.hotkeyPanel == null) {
					GameScreen.hotkeyPanel = new HotkeyPanel();
				}
				GameScreen.hotkeyPanel.setFlag(32, true);
				GameScreen.characterSelectScreen.setFlag(32, true);
				GameScreen.jobChangeScreen.setFlag(32, true);
				// Chapters 0 and 33 get no HUD and record no stage progress.
				if (GameScreen.chapter > 0 && !isChapter33()) {
					GameScreen.hudPanel.setFlag(32, true);
					GameScreen.hudPanel.show();
					// Marks a stage entered for the first time as 1 (visited); a visited or complete
					// stage keeps its value. Stage ids are 1-based inside each chapter's slice of
					// stageProgress. markProgress later raises the value to 2 (complete).
					if (!hasStageProgress(GameScreen.chapter, GameScreen.stage)) {
						GameScreen.stageProgress[GameScreen.chapterOffsets[GameScreen.chapter]
								+ (GameScreen.stage - 1)] = 1;
					}
				}
				int cinematic;
				// stageGoal[0] is passed to jumpToActor whatever its value.
				if ((cinematic = GameScreen.stageGoal[0]) > 0) {
					new StringBuffer().append("s_SceneCinematic:").append(cinematic);
				}
				GameScreen.actorScript.jumpToActor(cinematic);
				clearActiveSprites();
				// For two frames render paints black over everything, keyPressed ignores presses,
				// and addActiveSprite accepts actors even off screen.
				GameScreen.blankFrames = 2;
				System.gc();
				break;
			}
			// Each update sends the current step to onGameEvent and adds one, so every step from
			// the current value up to 24 is sent once. Starting at 17, that takes eight updates
			// before the finish branch above runs.
			if (loadProgress >= 17) {
				setEffect(-1, 2, false);
				gameContext.onGameEvent(loadProgress);
				if (++loadProgress > 25) {
					loadProgress = 25;
				}
				break;
			}
			if (GameScreen.textFont == null) {
				GameScreen.textFont = new TextRenderer("/jy.png",
						GameScreen.palette);
			}
			if (GameScreen.stageAnim == null) {
				GameScreen.stageAnim = new AnimationPlayer(ResourceLoader.load(126), 0, 0);
			}
			// Chapters 0 and 33 skip the resource scans and go straight to step 17.
			if (GameScreen.chapter <= 0 || isChapter33()) {
				loadProgress = 17;
				break;
			}
			// The scans run in this fixed order each update, and each acts only while loadProgress
			// is in its own band (0–4, 5–9, 10–14, 15–16). Once all four done flags are set, each
			// scan just adds 1, so progress goes 0, 4, 8, 12, 16, 20 and the scans are over in
			// five updates.
			scanStage1();
			scanStage4();
			scanStage3();
			scanStage2();
			break;
		}
		case 4: {
			// A play frame handles talk queue and notice timer first, then the fill timer, then
			// effects, then world logic.
			SoundManager.resume();
			processMessageQueue();
			updateMessageTimer();
			final int frameTime = EngineCanvas.frameTime;
			// fillTime counts down by frame time and stops at 0, and that stops drawFill from
			// painting.
			if (GameScreen.fillTime > 0) {
				GameScreen.fillTime -= frameTime;
				if (GameScreen.fillTime < 0) {
					GameScreen.fillTime = 0;
				}
			}
			// Effects run one at a time. A finished effect frees the slot and lifts the pause, and
			// only then does the next queued slot start with its stored id and pause flag.
			if (GameScreen.currentEffect >= 0) {
				GameScreen.effects[GameScreen.currentEffect].update();
				if (GameScreen.effects[GameScreen.currentEffect].isGone()) {
					GameScreen.effectPausing = false;
					GameScreen.currentEffect = -1;
				}
			}
			if (GameScreen.currentEffect < 0 && !GameScreen.effectQueue.isEmpty()) {
				GameScreen.currentEffect = ((Integer) GameScreen.effectQueue.elementAt(0)).intValue();
				GameScreen.effectQueue.removeElementAt(0);
				GameScreen.effects[GameScreen.currentEffect].switchEffect(
						GameScreen.effectIds[GameScreen.currentEffect], null, false);
				GameScreen.effectPausing = GameScreen.effectPauses[GameScreen.currentEffect];
			}
			if (!GameScreen.effectPausing) {
				// World logic needs no talk, reward layout or QTE result on screen. An open game
				// menu or menu screen blocks it unless the actor script is playing, so scripted
				// scenes keep running behind menus.
				if (!GameScreen.talkActive
						&& (!GameMenuScreen.isOpen || GameScreen.actorScript
								.isPlaying())
						&& (!MenuScreen.menuActive || GameScreen.actorScript
								.isPlaying())
						&& !StageRewardScreen.layoutReady && !QteScreen.qteSuccess) {
					GameScreen.actorScript.update();
					// The previous frame's visible list is emptied before timers, camera and
					// Message ticks run, so render draws only actors listed after this point.
					clearActiveSprites();
					Timers.tick(EngineCanvas.frameTime);
					GameScreen.camera.update();
					Message.flushPending();
					DebugConsole.startTimer("update");
					Message.tickAll();
					DebugConsole.stopTimer("update", 1);
				} else {
					Message.flushPending();
				}
			}
			// A switch to state 3 made during this frame, for example by startScene, tears the old
			// scene down at once and posts message type 3 with parameter 131.
			if (GameScreen.gameState == 3) {
				clearScene();
				Message.dispatch(Message.obtain(3, new int[] { 131 },
						null, -1, -1));
				break;
			}
			break;
		}
		}
		DebugConsole.stopTimer("run", 0);
	}

	/**
	 * Starts chapter 33 stage 1 at (0, 0) facing 0; neither coordinate is -1, so the player is
	 * moved to the origin.
	 */
	public static void enterScene33() {
		startScene(33, 1, 0, 0, 0);
	}

	/**
	 * States 0 and 3 stop the music when sound is on, turn hints off and pick a random loading tip
	 * from text ids starting at 6300. State 3 also releases the intro sheets when the scene about
	 * to load is not the intro, since startScene sets introMode first. State 4 restarts track 0
	 * with -1 when sound is on.
	 */
	private static void setGameState(final int state) {
		GameScreen.gameState = state;
		switch (state) {
		case 0:
		case 3: {
			if (GameScreen.soundOn) {
				SoundManager.stop();
			}
			setHintsEnabled(-1, -1, false);
			if (state == 3 && !GameScreen.introMode
					&& GameScreen.introAnims != null) {
				int i = GameScreen.introAnims.length - 1;
				while (i >= 0) {
					if (GameScreen.introAnims[i] != null) {
						ResourceLoader.release(GameScreen.introAnims[i].getSheet());
					}
					GameScreen.introAnims[i] = null;
					--i;
				}
				GameScreen.introAnims = null;
			}
			GameScreen.loadingTip = TextLoader.getText(EngineCanvas.random(6300, 6316));
			return;
		}
		case 4: {
			if (GameScreen.soundOn) {
				SoundManager.stop();
				SoundManager.play(0, -1);
				break;
			}
			break;
		}
		}
	}

	/**
	 * Drops the loader's config, snapshot and reader and rewinds loadProgress to 0, so the next
	 * load starts from its first step. It also releases the loading animation's sheet so
	 * drawLoading picks a new random one.
	 */
	protected static void resetScene() {
		GameScreen.sceneConfig = null;
		GameScreen.snapshot = null;
		GameScreen.reader = null;
		loadProgress = 0;
		if (GameScreen.loadingAnim != null) {
			ResourceLoader.release(GameScreen.loadingAnim.getSheet());
			GameScreen.loadingAnim.reset();
		}
		GameScreen.loadingAnim = null;
	}

	private static boolean isChapter33() {
		return GameScreen.chapter == 33;
	}

	// Fades the screen to white; returns true once the full fade has been held for a while.
	private static boolean updateFade() {
		// Alpha sits in the top byte over white, so alpha 128 gives 0x80FFFFFF.
		EngineCanvas.setFillColor(GameScreen.fadeAlpha << 24 | 0xFFFFFF);
		EngineCanvas.fillRect(EngineCanvas.graphics, 0, 0, EngineCanvas.screenWidth,
				EngineCanvas.screenHeight);
		if (GameScreen.fadeAlpha < 255) {
			// Alpha grows by EngineCanvas.scale of fadeSpeed (130) times frame time and is capped
			// at 255.
			GameScreen.fadeAlpha += EngineCanvas.scale(GameScreen.fadeSpeed
					* EngineCanvas.frameTime);
			if (GameScreen.fadeAlpha > 255) {
				GameScreen.fadeAlpha = 255;
			}
		}
		// Once alpha is 255 a 500 ms hold starts. The call that uses it up returns true and leaves
		// the hold at 0, so the next call starts a new 500 ms hold instead of returning true
		// again.
		if (GameScreen.fadeHold > 0) {
			GameScreen.fadeHold -= EngineCanvas.frameTime;
			if (GameScreen.fadeHold <= 0) {
				GameScreen.fadeHold = 0;
				return true;
			}
		} else if (GameScreen.fadeHold == 0 && GameScreen.fadeAlpha == 255) {
			GameScreen.fadeHold = 500;
		}
		return false;
	}

	/**
	 * Sets camera bounds so the view stays inside the map. When the map is smaller than the
	 * screen, min and max both become half the negative spare size, which fixes the camera with
	 * the map centred. A 200-pixel map on a 240-pixel screen gives -20; the arithmetic shift
	 * rounds down, so a shortfall of 41 gives -21.
	 */
	public static void updateCamera() {
		int maxX = GameScreen.mapWidth - EngineCanvas.screenWidth;
		int maxY = GameScreen.mapHeight - EngineCanvas.screenHeight;
		int minX = 0;
		int minY = 0;
		if (maxX < 0) {
			maxX = minX = (maxX >> 1);
		}
		if (maxY < 0) {
			maxY = minY = (maxY >> 1);
		}
		GameScreen.camera.setBounds(minX, maxX, minY, maxY);
	}

	/**
	 * Paints a black screen, a loading animation 50 pixels above the bottom, the percentage
	 * loadProgress * 100 / total 25 pixels above the bottom, and the tip wrapped to the screen
	 * width less 40 and centred. With total 25 and progress 20 the percentage is 80. The animation
	 * is created on the first call and only ticked and painted from the next call on.
	 */
	protected static void drawLoading(final int total) {
		EngineCanvas.graphics.setColor(0);
		EngineCanvas.graphics.fillRect(0, 0,
				EngineCanvas.screenWidth, EngineCanvas.screenHeight);
		final int animY = EngineCanvas.screenHeight - 50;
		if (GameScreen.loadingAnim == null) {
			// A random sheet id between 25 and 33 is chosen per load, and resetScene releases it.
			final int animId = EngineCanvas.random(25, 33);
			(GameScreen.loadingAnim = new AnimationPlayer(ResourceLoader.load(animId), EngineCanvas.screenWidth >> 1, animY))
					.startLooping(2);
		} else {
			GameScreen.loadingAnim.tick();
			GameScreen.loadingAnim.paint();
		}
		if (GameScreen.textFont != null) {
			GameScreen.textFont.setColorIndex(7);
			GameScreen.textFont.drawString(EngineCanvas.graphics,
					"user01 BT\u2026\u2026" + GameScreen.loadProgress * 100 / total + "%",
					EngineCanvas.screenWidth >> 1, EngineCanvas.screenHeight
							- 25, 33, true);
		}
		GameScreen.textFont.setColorIndex(0);
		GameScreen.textFont.drawWrapped(EngineCanvas.graphics, GameScreen.loadingTip,
				GameScreen.textFont
						.wrapText(GameScreen.loadingTip, EngineCanvas.screenWidth - 40),
				EngineCanvas.screenWidth >> 1, EngineCanvas.screenHeight >> 1,
				0, -1, 33, -1);
	}

	/**
	 * Paints a black background and then the current state's screen, but only once gameContext
	 * exists; states 0 and 2 add nothing. Debug timing and the debug console are drawn in every
	 * state.
	 */
	public final void render() {
		DebugConsole.startTimer("paint");
		EngineCanvas.graphics.setColor(0);
		EngineCanvas.graphics.fillRect(0, 0,
				EngineCanvas.screenWidth, EngineCanvas.screenHeight);
		if (GameScreen.gameContext != null) {
			switch (GameScreen.gameState) {
			case 1: {
				if (GameScreen.titleMenu != null) {
					GameScreen.titleMenu.render();
				}
				drawHints();
				GameScreen.textFont.setColorIndex(6);
				GameScreen.textFont.drawString(EngineCanvas.graphics,
						"\u5173\u95ed\u58f0\u97f3\u6e38\u620f\u66f4\u6d41\u7545\uff01",
						EngineCanvas.screenWidth >> 1, 40, 17, true);
				break;
			}
			case 3: {
				drawLoading(25);
				break;
			}
			case 4: {
				// The intro for chapter 0 stage 2 is driven by introStep. Step 0 shows animation
				// 2, 1 slides sheet 241 in from the right and 2 slides sheet 240 in from the left
				// and fades to white. Step 3 holds the white, 4 adds animation 3, 5 adds animation
				// 4 until confirmation, and at 6 keyPressed accepts confirmation.
				if (GameScreen.introMode) {
					final int centerX = EngineCanvas.screenWidth >> 1;
					final int centerY = EngineCanvas.screenHeight >> 1;
					// The five intro players and their positions are built on the first intro
					// frame; setGameState(3) releases their sheets when a non-intro scene loads.
					if (GameScreen.introAnims == null) {
						GameScreen.introX = new int[5];
						GameScreen.introY = new int[5];
						GameScreen.introAnims = new AnimationPlayer[5];
						GameScreen.introAnims[1] = AnimationPlayer.create();
						GameScreen.introAnims[1]
								.setSheet(ResourceLoader.load(241));
						GameScreen.introAnims[1].start(0, 1);
						GameScreen.introX[1] = EngineCanvas.screenWidth + 50
								+ 50;
						GameScreen.introY[1] = centerY - 20;
						GameScreen.introAnims[0] = AnimationPlayer.create();
						GameScreen.introAnims[0]
								.setSheet(ResourceLoader.load(240));
						GameScreen.introAnims[0].start(0, 1);
						GameScreen.introX[0] = -50;
						GameScreen.introY[0] = centerY + 30 - 20;
						GameScreen.introX[2] = centerX;
						GameScreen.introY[2] = centerY;
						GameScreen.introAnims[2] = AnimationPlayer.create();
						GameScreen.introAnims[2]
								.setSheet(ResourceLoader.load(1));
						GameScreen.introAnims[2].setPosition(GameScreen.introX[2],
								GameScreen.introY[2]);
						GameScreen.introAnims[2].startLooping(2);
						GameScreen.introX[3] = centerX;
						GameScreen.introY[3] = EngineCanvas.screenHeight - 70;
						GameScreen.introAnims[3] = AnimationPlayer.create();
						GameScreen.introAnims[3]
								.setSheet(ResourceLoader.load(1));
						GameScreen.introAnims[3].setPosition(GameScreen.introX[3],
								GameScreen.introY[3]);
						GameScreen.introAnims[3].startLooping(3);
						GameScreen.introX[4] = centerX;
						GameScreen.introY[4] = EngineCanvas.screenHeight - 20;
						GameScreen.introAnims[4] = AnimationPlayer.create();
						GameScreen.introAnims[4]
								.setSheet(ResourceLoader.load(1));
						GameScreen.introAnims[4].setPosition(GameScreen.introX[4],
								GameScreen.introY[4]);
						GameScreen.introAnims[4].startLooping(1);
						setHintsEnabled(-1, -1, true);
					}
					if (GameScreen.introStep >= 0) {
						GameScreen.introAnims[2].update(EngineCanvas.frameTime);
						GameScreen.introAnims[2].paint();
						if (GameScreen.introStep == 0) {
							++GameScreen.introStep;
						}
					}
					if (GameScreen.introStep > 0) {
						// The sliding sheet speeds up: each frame it moves 20 plus introSpeed, and
						// introSpeed grows by 100. On a 240-pixel screen it starts at 340 and
						// passes 320, 200 and -20, then snaps to centerX + 25 = 145 and plays.
						if (GameScreen.introX[1] <= centerX + 25) {
							GameScreen.introX[1] = centerX + 25;
							GameScreen.introAnims[1]
									.setPosition(GameScreen.introX[1],
											GameScreen.introY[1]);
							GameScreen.introAnims[1].update(EngineCanvas.frameTime);
							GameScreen.introAnims[1].paint();
							// When the arrival animation ends during step 1 it switches to loop 8,
							// and the left slide starts from speed 0.
							if (GameScreen.introAnims[1].isDone()
									&& GameScreen.introStep == 1) {
								GameScreen.introAnims[1].startLooping(8);
								++GameScreen.introStep;
								GameScreen.introSpeed = 0;
							}
						} else {
							final SpriteSheet sheet = GameScreen.introAnims[1]
									.getSheet();
							sheet.drawFrame(2, GameScreen.introX[1], GameScreen.introY[1], 0);
							GameScreen.introX[1] -= 20 + GameScreen.introSpeed;
							GameScreen.introSpeed += 100;
						}
					}
					if (GameScreen.introStep >= 2) {
						if (GameScreen.introX[0] >= centerX - 25) {
							GameScreen.introX[0] = centerX - 25;
							GameScreen.introAnims[0]
									.setPosition(GameScreen.introX[0],
											GameScreen.introY[0]);
							GameScreen.introAnims[0].update(EngineCanvas.frameTime);
							GameScreen.introAnims[0].paint();
							// updateFade is reached only once this animation is done, because &&
							// stops early; each call paints the white overlay, so the fade starts
							// at that moment.
							if (GameScreen.introAnims[0].isDone()
									&& GameScreen.introStep == 2 && updateFade()) {
								GameScreen.introAnims[0].startLooping(8);
								++GameScreen.introStep;
								GameScreen.introSpeed = 0;
							}
						} else {
							final SpriteSheet sheet = GameScreen.introAnims[0]
									.getSheet();
							sheet.drawFrame(2, GameScreen.introX[0], GameScreen.introY[0], 0);
							GameScreen.introX[0] += 20 + GameScreen.introSpeed;
							GameScreen.introSpeed += 100;
						}
					}
					// Step 3 needs a second true from updateFade, which comes after a fresh 500 ms
					// hold at full white. From step 4 on updateFade is no longer called, so the
					// overlay is gone.
					if (GameScreen.introStep >= 3 && GameScreen.introStep == 3
							&& updateFade()) {
						++GameScreen.introStep;
					}
					if (GameScreen.introStep >= 4) {
						GameScreen.introAnims[3].update(EngineCanvas.frameTime);
						GameScreen.introAnims[3].paint();
						if (GameScreen.introStep == 4) {
							++GameScreen.introStep;
						}
					}
					if (GameScreen.introStep >= 5) {
						// The last intro loop disappears once keyPressed has set introConfirmed.
						if (!GameScreen.introConfirmed) {
							GameScreen.introAnims[4].update(EngineCanvas.frameTime);
							GameScreen.introAnims[4].paint();
						}
						if (GameScreen.introStep == 5) {
							++GameScreen.introStep;
						}
					}
				}
				// Map and actors are skipped while the job change screen is active; the overlays
				// below still paint.
				if (!GameScreen.jobChangeScreen.active) {
					int clipped = 0;
					int clipX = 0;
					int clipY = 0;
					final int screenWidth = EngineCanvas.screenWidth;
					final int screenHeight = EngineCanvas.screenHeight;
					final int mapW = GameScreen.mapWidth;
					final int mapH = GameScreen.mapHeight;
					int clipWidth = screenWidth;
					int clipHeight = screenHeight;
					// Maps smaller than the screen are centred and clipped
					if (mapW > 0 && mapW < screenWidth) {
						// Shift binds more loosely than minus, so this is (screenWidth - mapW) >>
						// 1; a 200-wide map on a 240 screen starts at x 20.
						clipX = screenWidth - mapW >> 1;
						clipWidth = mapW;
						clipped = 1;
					}
					if (mapH > 0 && mapH < screenHeight) {
						clipY = screenHeight - mapH >> 1;
						clipHeight = mapH;
						clipped = 1;
					}
					EngineCanvas.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
					final Graphics graphics = EngineCanvas.graphics;
					if (GameScreen.tileMaps != null) {
						final int mapCount = GameScreen.tileMaps.length;
						for (int mapIndex = 0; mapIndex < mapCount; mapIndex++) {
							final TileMap tileMap = GameScreen.tileMaps[mapIndex];
							if (tileMap != null) {
								final int camX = GameScreen.camera.getX();
								final int camY = GameScreen.camera.getY();
								final int layerCount = tileMap.layerCount;
								for (int layer = 0; layer < layerCount; layer++) {
									final int[] state = tileMap.layerState[layer];
									final int[] view = tileMap.viewParams;
									// Each layer scrolls by the camera position times (100 +
									// offset) / 100, so offset -50 with camera x 400 gives 200,
									// half speed. Flag 8 replaces the y scroll with state[5] minus
									// view[1] minus it. Flags 16 and 32 clamp x and y between 0
									// and state[4] or state[5] less view[0] or view[1].
									if (tileMap.ready) {
										if (layer >= 0 && layer < tileMap.layerCount) {
											if (state[0] == 1 && state[1] == 1) {
												final int layerX = (100 + tileMap.offsetX[layer]) * camX / 100;
												final int layerY = (100 + tileMap.offsetY[layer]) * camY / 100;
												state[13] = layerX;
												state[14] = tileMap.hasFlag(layer, 8)
														? tileMap.layerState[layer][5] - tileMap.viewParams[1] - layerY
														: layerY;
												if (tileMap.hasFlag(layer, 16)) {
													if (state[13] < 0) {
														state[13] = 0;
													} else if (state[13] + view[0] > state[4]) {
														state[13] = state[4] - view[0];
													}
												}
												if (tileMap.hasFlag(layer, 32)) {
													if (state[14] < 0) {
														state[14] = 0;
													} else if (state[14] + view[1] > state[5]) {
														state[14] = state[5] - view[1];
													}
												}
											}
										} else {
											new StringBuffer().append(
													"Tileset_SetCamera: nLayer invalid : ")
													.append(layer);
										}
									}
								}
								// Each map updates and draws all its layers after the scroll
								// values have been written into layerState.
								tileMap.updateAll();
								tileMap.draw(graphics);
							}
						}
					}
					// A fill not marked on top paints between the tiles and the actors, so actors
					// stay visible over it.
					if (!GameScreen.fillOnTop) {
						drawFill();
					}
					DebugConsole.startTimer("pnt_vis");
					drawActiveSprites();
					DebugConsole.stopTimer("pnt_vis", 0);
					// The full clip is restored only when it was narrowed, so the overlays can
					// paint outside the map area.
					if (clipped != 0) {
						EngineCanvas.graphics.setClip(0, 0, screenWidth, screenHeight);
					}
				}
				// Overlays paint in this order, each over the ones before it. The effect and a top
				// fill cover the panels up to them, but not the goal text, hints, HUD, reward
				// screen, item detail or talk bubbles painted after.
				BattleView.drawCombo();
				drawMessageLines();
				if (GameScreen.jobChangeScreen != null) {
					GameScreen.jobChangeScreen.render();
				}
				if (GameScreen.characterSelectScreen != null) {
					GameScreen.characterSelectScreen.render();
				}
				if (GameScreen.overlayMenu != null) {
					GameScreen.overlayMenu.render();
				}
				if (GameScreen.appScreen != null) {
					GameScreen.appScreen.render();
				}
				if (GameScreen.popupMenu != null) {
					GameScreen.popupMenu.render();
				}
				if (GameScreen.hotkeyPanel != null) {
					GameScreen.hotkeyPanel.render();
				}
				if (GameScreen.countPicker != null) {
					GameScreen.countPicker.render();
				}
				if (GameScreen.qteScreen != null) {
					GameScreen.qteScreen.render();
				}
				if (GameScreen.aboutScreen != null) {
					GameScreen.aboutScreen.render();
				}
				if (GameScreen.helpScreen != null) {
					GameScreen.helpScreen.render();
				}
				if (GameScreen.currentEffect >= 0 && GameScreen.effects[GameScreen.currentEffect] != null) {
					GameScreen.effects[GameScreen.currentEffect].render();
				}
				if (GameScreen.fillOnTop) {
					drawFill();
				}
				// Chapter 0 stage 1 shows text 5659 centred at the top.
				if (isChapter0Stage1()) {
					GameScreen.textFont.setColorIndex(8);
					GameScreen.textFont.drawString(EngineCanvas.graphics,
							TextLoader.getText(5659), EngineCanvas.screenWidth >> 1, 2, 17,
							true);
				}
				// The goal banner appears once per scene after any playing script ends;
				// goalPending is cleared here whether or not a goal exists. A goal needs a
				// positive enemy type and kill target. Type 9999 means any enemy; otherwise the
				// name is text id entry 0 of the enemy's data. The banner stays 5000 ms in bubble
				// 3 at y 85.
				if (!GameScreen.actorScript.isPlaying() && GameScreen.goalPending) {
					final int[] goal = GameScreen.stageGoal;
					final int enemyType = goal[1];
					final int killTarget = goal[2];
					if (enemyType > 0 && killTarget > 0) {
						GameScreen.goalShown = true;
						final StringBuffer sb = new StringBuffer();
						sb.append("\\6\u5f00\u542f\u4f20\u9001\u95e8\\0");
						sb.append("\n");
						sb.append("\u76ee\u6807\uff1a");
						if (enemyType == 9999) {
							sb.append(new StringBuffer()
									.append("\u6d88\u706d\\3\u4efb\u610f\u654c\u4eba\\0x\\2").append(killTarget)
									.toString());
						} else {
							final int[] enemyInfo = EnemyData.getEnemy(enemyType);
							GameScreen.goalEnemyName = TextLoader.getText(enemyInfo[0]);
							sb.append(new StringBuffer().append("\u6d88\u706d\\3")
									.append(GameScreen.goalEnemyName).append("\\0x")
									.append("\\2").append(killTarget).toString());
						}
						showText(sb.toString(), 5000);
						showPopupCustom(0, 85, EngineCanvas.screenWidth, -1, 20);
					}
					GameScreen.goalPending = false;
				}
				// An auto save requested elsewhere runs during painting, and the player's stats
				// are refreshed after it.
				if (GameScreen.autoSavePending) {
					autoSave();
					GameScreen.autoSavePending = false;
					GameScreen.player.refreshStats();
				}
				drawHints();
				// The HUD hides while the game menu, help, a QTE result or a talk bubble is up, or
				// when hudVisible is off.
				if (!GameMenuScreen.isOpen && GameScreen.hudVisible
						&& !HelpScreen.active && !QteScreen.qteSuccess
						&& !TalkBubble.showing) {
					GameScreen.hudPanel.render();
				}
				// The reward screen's clock advances by frame time only while a result is ready.
				if (StageRewardScreen.resultReady) {
					StageRewardScreen.elapsedMillis += EngineCanvas.frameTime;
				}
				GameScreen.rewardScreen.render();
				if (GameScreen.itemDetailPanel != null) {
					GameScreen.itemDetailPanel.render();
				}
				renderPopups();
				// The black frames after a load paint over everything drawn above.
				if (GameScreen.blankFrames > 0) {
					--GameScreen.blankFrames;
					EngineCanvas.graphics.setColor(0);
					EngineCanvas.graphics.fillRect(0, 0,
							EngineCanvas.screenWidth, EngineCanvas.screenHeight);
					break;
				}
				break;
			}
			}
		}
		DebugConsole.stopTimer("paint", 0);
		DebugConsole.paint(EngineCanvas.graphics, 0, 0,
				EngineCanvas.screenWidth);
	}

	/**
	 * Key presses become type 2 messages with parameters {1, key}. They are dropped during black
	 * frames and in states 0, 2 and 3. In the unconfirmed intro they are not queued: only a key
	 * whose bits meet 0x820 at introStep 6 or later confirms it and shows hint 1.
	 */
	protected final void keyPressed(final int keyCode) {
		super.keyPressed(keyCode);
		if (GameScreen.blankFrames > 0) {
			return;
		}
		final int key = EngineCanvas.mapKey(keyCode);
		if (GameScreen.gameState != 0 && GameScreen.gameState != 2
				&& GameScreen.gameState != 3) {
			final Message message = Message.obtain(2, new int[] { 1, key },
					null, -1, -1);
			DebugConsole.handleKeyCode(key);
			if (!GameScreen.introMode
					|| GameScreen.introConfirmed) {
				Message.enqueue(message);
				return;
			}
			final int[] params = message.params;
			switch (message.type) {
			case 2: {
				final int pressed = params[1];
				if ((pressed & 0x820) != 0x0 && GameScreen.introStep >= 6) {
					GameScreen.introConfirmed = true;
					setHintsEnabled(1, -1, true);
				}
				break;
			}
			}
		}
	}

	/**
	 * Releases are queued as {0, key} in every state and during black frames, unlike presses.
	 */
	protected final void keyReleased(final int keyCode) {
		super.keyReleased(keyCode);
		Message.enqueue(Message.obtain(2, new int[] { 0,
				EngineCanvas.mapKey(keyCode) }, null, -1, -1));
	}

	/**
	 * Once the goal banner has been shown, draws the kills still needed, stageGoal[2] minus
	 * stageGoal[3]: target 10 with 3 kills reads 7.
	 */
	public static void drawKillCount(final int x, final int y) {
		if (GameScreen.goalShown) {
			GameScreen.textFont.setColorIndex(0);
			final int killed = GameScreen.stageGoal[3];
			final int target = GameScreen.stageGoal[2];
			final StringBuffer sb = new StringBuffer();
			sb.append("\u76ee\u6807\u6740\u654c\u6570:");
			sb.append("\\2");
			sb.append(target - killed);
			sb.append("\\0");
			GameScreen.textFont.drawString(EngineCanvas.graphics, sb
					.toString(), x, y, 24, true);
		}
	}

	/**
	 * Records chapter, stage and spawn, clears the boss count and the notice lines, arms the goal
	 * banner and enters state 3; intro mode is on only for chapter 0 stage 2. Called during a play
	 * frame, update tears the old scene down at the end of that frame.
	 */
	public static void startScene(final int chapterId, final int stageId, final int x, final int y, final int dir) {
		setChapterStage(chapterId, stageId);
		GameScreen.spawnX = x;
		GameScreen.spawnY = y;
		GameScreen.spawnDir = dir;
		EnemyActor.bossCount = 0;
		if (GameScreen.messageLines != null) {
			int i = GameScreen.messageLines.length - 1;
			while (i >= 0) {
				if (GameScreen.messageLines[i] != null) {
					GameScreen.messageLines[i] = null;
				}
				--i;
			}
		}
		GameScreen.goalShown = false;
		GameScreen.goalPending = true;
		GameScreen.introMode = (chapterId == 0
				&& 2 == stageId);
		setGameState(3);
	}

	/**
	 * Resets the reward statistics, then starts chapter 1 stage 1 with the player at (150, 230)
	 * facing 8.
	 */
	public static void enterRewardScreen() {
		StageRewardScreen.resetStats();
		startScene(1, 1, 150, 230, 8);
	}

	/**
	 * stageFile names the stage's ini resource: chapter 2 stage 3 gives /s2-3.ini.
	 */
	public static void setChapterStage(final int chapterId, final int stageId) {
		GameScreen.chapter = chapterId;
		GameScreen.stage = stageId;
		GameScreen.stageFile = new StringBuffer().append("/s")
				.append(GameScreen.chapter).append("-")
				.append(GameScreen.stage).append(".ini")
				.toString();
	}

	/**
	 * Tears the current scene down. It resets tile maps, drops the block rectangle, actor lists,
	 * fill, shake, goal and the actor script's tables, and hides or closes each panel. Then it
	 * clears the layer registry and unregisters and resets each registered object without flag 32.
	 */
	private static void clearScene() {
		if (GameScreen.tileMaps != null) {
			int i = GameScreen.tileMaps.length - 1;
			while (i >= 0) {
				if (GameScreen.tileMaps[i] != null) {
					GameScreen.tileMaps[i].resetAll(true);
				}
				--i;
			}
		}
		GameScreen.blockRect = null;
		GameScreen.primaryCount = 0;
		GameScreen.primaryActors = new Actor[20];
		GameScreen.secondaryCount = 0;
		GameScreen.secondaryActors = new Actor[15];
		resetFill();
		CameraFollower.stopShake();
		GameScreen.stageGoal = new int[6];
		if (GameScreen.actorScript != null) {
			// A playing script is stopped before its tables are nulled, so stopCurrent runs while
			// they still exist.
			if (GameScreen.actorScript.isPlaying()) {
				GameScreen.actorScript.stopCurrent();
			}
			final ActorScript script = GameScreen.actorScript;
			if (script.stream != null) {
				script.stream.data = null;
				script.stream.index = 0;
			}
			script.actorCount = 0;
			script.actorIds = null;
			script.actorSpan = null;
			script.actorStart = null;
			script.entryCount = 0;
			script.entryKind = null;
			script.entryMode = null;
			script.entryTime = null;
			script.entryOffset = null;
			script.entryState = null;
			script.entryPos = null;
			script.entryLength = null;
			script.currentActor = -1;
			script.entryTargets = null;
		}
		if (GameScreen.jobChangeScreen != null) {
			GameScreen.jobChangeScreen.onHide();
		}
		if (GameScreen.characterSelectScreen != null) {
			GameScreen.characterSelectScreen.onHide();
		}
		if (GameScreen.hudPanel != null) {
			GameScreen.hudPanel.hide();
		}
		if (GameScreen.qteScreen != null) {
			GameScreen.qteScreen.resetState();
		}
		if (overlayMenu != null) {
			overlayMenu.close();
		}
		overlayMenu = null;
		if (GameScreen.player != null) {
			// resetCombat keeps the hero's animations (Battler.reset would drop them).
			GameScreen.player.resetCombat();
		}
		if (GameScreen.appScreen != null) {
			GameScreen.appScreen.hide();
		}
		if (GameScreen.popupMenu != null) {
			GameScreen.popupMenu.close();
		}
		if (GameScreen.aboutScreen != null) {
			GameScreen.aboutScreen.onHide();
		}
		if (GameScreen.helpScreen != null) {
			GameScreen.helpScreen.hide();
		}
		if (GameScreen.itemDetailPanel != null) {
			GameScreen.itemDetailPanel.onHide();
		}
		clearActiveSprites();
		GameMidlet.layerRegistry.clear();
		final IntHashtable table = GameMidlet.spriteRegistry;
		// Builds the key array from the hash buckets when none is cached; every put, remove and
		// clear drops the cache, so the keys are those of the table as it is now.
		if (table.keys == null) {
			table.keys = new int[table.count];
			int keyIndex = 0;
			int bucket = 0;
			while (bucket < table.buckets.length) {
				for (IntHashtableEntry spriteEntry = table.buckets[bucket]; spriteEntry != null; spriteEntry = spriteEntry.next) {
					table.keys[keyIndex] = spriteEntry.key;
					++keyIndex;
				}
				++bucket;
			}
		}
		final int[] keys;
		for (int i = (keys = table.keys).length - 1; i >= 0; --i) {
			final int key = keys[i];
			final Actor actor;
			// Objects with flag 32 survive a scene change. Every other object is unregistered and
			// reset.
			if (!(actor = (Actor) GameMidlet.spriteRegistry
					.get(key)).hasFlag(32)) {
				Message.unregister(actor);
				actor.reset();
			}
		}
	}

	private static void setHintIds(final int left, final int right) {
		GameScreen.leftHint = left;
		GameScreen.rightHint = right;
	}

	/**
	 * Draws the left and right hint texts at the bottom corners when hints are enabled; an id of
	 * -1 draws nothing on that side. A hint whose key bit (262144 left, 524288 right) is down uses
	 * colour index 1, otherwise 0.
	 */
	private static void drawHints() {
		if (!GameScreen.hintsEnabled) {
			return;
		}
		if (EngineCanvas.isKeyDown(262144)) {
			GameScreen.leftKeyDown = true;
		} else {
			GameScreen.leftKeyDown = false;
		}
		if (EngineCanvas.isKeyDown(524288)) {
			GameScreen.rightKeyDown = true;
		} else {
			GameScreen.rightKeyDown = false;
		}
		GameScreen.textFont.setColorIndex(0);
		if (GameScreen.leftKeyDown) {
			GameScreen.textFont.setColorIndex(1);
		}
		if (GameScreen.leftHint != -1) {
			GameScreen.textFont.drawString(EngineCanvas.graphics,
					TextLoader.getText(GameScreen.leftHint), 0,
					EngineCanvas.screenHeight - 2, 36, true);
		}
		GameScreen.textFont.setColorIndex(0);
		if (GameScreen.rightKeyDown) {
			GameScreen.textFont.setColorIndex(1);
		}
		if (GameScreen.rightHint != -1) {
			GameScreen.textFont.drawString(EngineCanvas.graphics,
					TextLoader.getText(GameScreen.rightHint), EngineCanvas.screenWidth,
					EngineCanvas.screenHeight - 2, 40, true);
		}
	}

	/**
	 * Sets the flag and both ids together; -1 for an id hides that side.
	 */
	public static void setHintsEnabled(final int left, final int right, final boolean enabled) {
		GameScreen.hintsEnabled = enabled;
		setHintIds(left, right);
	}

	public static void disableHints() {
		GameScreen.hintsEnabled = false;
		setHintIds(-1, -1);
	}

	/**
	 * Reads only entries 0 and 1, so hintIds needs at least two elements.
	 */
	public static void showHint(final int[] hintIds, final boolean flag) {
		GameScreen.hintsEnabled = true;
		setHintIds(hintIds[0], hintIds[1]);
	}

	/**
	 * Returns a new array, left then right, which showHint can take back later.
	 */
	public static int[] getHintIds() {
		final int[] ids;
		(ids = new int[2])[0] = GameScreen.leftHint;
		ids[1] = GameScreen.rightHint;
		return ids;
	}

	/**
	 * Empties the visible list and clears each actor's paused mark, which addActiveSprite uses to
	 * keep an actor from being listed twice in one frame.
	 */
	private static void clearActiveSprites() {
		int i = GameScreen.visibleCount - 1;
		while (i >= 0) {
			visibleActors[i].paused = false;
			visibleActors[i] = null;
			--i;
		}
		GameScreen.visibleCount = 0;
	}

	/**
	 * Lists an actor once per frame, up to 200, when it is on screen or during the black frames
	 * after a load; its packed position is stored beside it as the sort key.
	 */
	public static final void addActiveSprite(final Actor actor) {
		if (!actor.paused && GameScreen.visibleCount < 200
				&& (GameScreen.blankFrames > 0 || actor.isOnScreen())) {
			actor.paused = true;
			GameScreen.visibleActors[GameScreen.visibleCount] = actor;
			GameScreen.visibleDepths[GameScreen.visibleCount] = actor.getPackedPos();
			++GameScreen.visibleCount;
		}
	}

	/**
	 * Renders the visible actors in the index order sortIndices returns for their packed
	 * positions, so an actor later in that order paints over earlier ones.
	 */
	private static void drawActiveSprites() {
		if (GameScreen.visibleCount > 0) {
			final int[] order = EngineCanvas.sortIndices(GameScreen.visibleDepths, 1, 0, 0, GameScreen.visibleCount);
			int i = 0;
			while (i < GameScreen.visibleCount) {
				GameScreen.visibleActors[order[i]].render();
				++i;
			}
		}
	}

	/**
	 * Reuses the single count picker, setting text, position, mode and item before opening it;
	 * flag 32 is the flag clearScene spares.
	 */
	public static void showDialog(final String title, final String text, final int x, final int y, final int itemId, final int mode) {
		if (GameScreen.countPicker == null) {
			GameScreen.countPicker = CountPicker.create(title, text, x, y);
		} else {
			GameScreen.countPicker.setup(title, text, x, y);
		}
		GameScreen.countPicker.setMode(mode);
		GameScreen.countPicker.setItemId(itemId);
		GameScreen.countPicker.open();
		GameScreen.countPicker.setFlag(32, true);
	}

	/**
	 * All popups share one MenuScreen: an existing one is closed and reopened on the new menu id,
	 * so only one popup is up at a time.
	 */
	public static void showPopup(final int menuId, final int entryCode) {
		if (GameScreen.popupMenu == null) {
			GameScreen.popupMenu = MenuScreen.create(menuId, 1, false);
		} else {
			GameScreen.popupMenu.close();
			GameScreen.popupMenu.openMenu(menuId);
		}
		GameScreen.popupMenu.setEntryCode(entryCode);
		GameScreen.popupMenu.show();
		GameScreen.popupMenu.setFlag(32, true);
	}

	/**
	 * Tests a tileSize square centred on (x, y). With a block rectangle {x, y, w, h} set, only it
	 * counts, and any side of the square outside it blocks. Otherwise the centre tile and four
	 * corner tiles are checked. Right and bottom edges use -1, so with tileSize 16, x 40 tests
	 * only column 2 while x 44 also tests column 3.
	 */
	static final boolean isBlockedAt(final int x, final int y) {
		if (GameScreen.blockRect != null) {
			return x - (GameScreen.tileSize >> 1) < GameScreen.blockRect[0]
					|| x + (GameScreen.tileSize >> 1) > GameScreen.blockRect[0]
							+ GameScreen.blockRect[2]
					|| y - (GameScreen.tileSize >> 1) < GameScreen.blockRect[1]
					|| y + (GameScreen.tileSize >> 1) > GameScreen.blockRect[1]
							+ GameScreen.blockRect[3];
		}
		// Mask 5 tests the bits with values 1 and 4; fillTileMask gives a cell bit 1 only for code
		// 255.
		if (isMaskSet(x / GameScreen.tileSize, y / GameScreen.tileSize, 5)) {
			return true;
		}
		if (isMaskSet((x - (GameScreen.tileSize >> 1)) / GameScreen.tileSize, (y
				+ (GameScreen.tileSize >> 1) - 1)
				/ GameScreen.tileSize, 5)) {
			return true;
		}
		if (isMaskSet((x + (GameScreen.tileSize >> 1) - 1) / GameScreen.tileSize, (y
				+ (GameScreen.tileSize >> 1) - 1)
				/ GameScreen.tileSize, 5)) {
			return true;
		}
		if (isMaskSet((x - (GameScreen.tileSize >> 1)) / GameScreen.tileSize, (y
				- (GameScreen.tileSize >> 1))
				/ GameScreen.tileSize, 5)) {
			return true;
		}
		if (isMaskSet((x + (GameScreen.tileSize >> 1) - 1) / GameScreen.tileSize, (y
				- (GameScreen.tileSize >> 1))
				/ GameScreen.tileSize, 5)) {
			return true;
		}
		return false;
	}

	/**
	 * Cells outside the mask, and every cell when no mask exists, count as free.
	 */
	private static boolean isMaskSet(final int column, final int row, final int mask) {
		if (GameScreen.collisionMask != null && column < GameScreen.collisionMask.length
				&& column >= 0 && row < GameScreen.collisionMask[column].length && row >= 0) {
			return (GameScreen.collisionMask[column][row] & mask) != 0x0;
		}
		return false;
	}

	/**
	 * Sizes the collision mask from layer 0's tile counts, state[2] columns by state[3] rows, and
	 * takes tileSize from viewParams[2]. A map that is not ready gives -1, and the allocation
	 * throws NegativeArraySizeException, so this needs a ready map and must come before
	 * fillTileMask.
	 */
	static void initTileMask(final TileMap tileMap, final int index) {
		final int layer = 0;
		final int[] widthState = tileMap.layerState[layer];
		final int width;
		if (!tileMap.ready) {
			width = -1;
		} else if (layer >= 0 && layer < tileMap.layerCount) {
			width = widthState[0] == 1 && widthState[1] == 1 ? widthState[2] : -1;
		} else {
			new StringBuffer().append("Tileset_GetLayerTileCountWidth: nLayer invalid : ").append(layer);
			width = -1;
		}
		final int[] heightState = tileMap.layerState[layer];
		final int height;
		if (!tileMap.ready) {
			height = -1;
		} else if (layer >= 0 && layer < tileMap.layerCount) {
			height = heightState[0] == 1 && heightState[1] == 1 ? heightState[3] : -1;
		} else {
			new StringBuffer().append("Tileset_GetLayerTileCountHeight: nLayer invalid : ").append(layer);
			height = -1;
		}
		GameScreen.collisionMask = null;
		GameScreen.collisionMask = new byte[width][height];
		GameScreen.tileSize = tileMap.viewParams[2];
	}

	/**
	 * Fills each mask cell from layer 0's tile at the same column and row. When state[15] has bit
	 * 8, the row is replaced by state[5] minus viewParams[1] minus the row, the same expression
	 * render uses for flag 8. A failed lookup gives -1, and -1 & 0xFF is 255, so that cell is
	 * marked blocked like code 255.
	 */
	static void fillTileMask(final TileMap tileMap, final int index) {
		for (int i = GameScreen.collisionMask.length - 1; i >= 0; --i) {
			for (int j = GameScreen.collisionMask[i].length - 1; j >= 0; --j) {
				int tileY = j;
				final int tileX = i;
				final int layer = 0;
				final int[] state;
				if (((state = tileMap.layerState[layer])[15] & 8) != 0) {
					tileY = state[5] - tileMap.viewParams[1] - tileY;
				}
				int tile;
				if (!tileMap.ready) {
					tile = -1;
				} else if (layer >= 0 && layer < tileMap.layerCount) {
					if (state[0] == 1 && state[1] == 1) {
						if (tileX >= 0 && tileX < state[2]) {
							if (tileY >= 0 && tileY < state[3]) {
								// The first tile plane of layer 0 is row-major: cell (3, 2) on a
								// 10-wide layer is entry 23.
								tile = tileMap.tileData[layer][0][tileY * state[2] + tileX] & 0xFF;
							} else {
								new StringBuffer().append("Tileset_GetTile: y value out of bound [").append(tileY)
										.append("]  0 <= y < ").append(state[3]);
								tile = -1;
							}
						} else {
							new StringBuffer().append("Tileset_GetTile: x value out of bound [").append(tileX)
									.append("]  0 <= x < ").append(state[2]);
							tile = -1;
						}
					} else {
						tile = -1;
					}
				} else {
					new StringBuffer().append("Tileset_GetTile: nLayer invalid : ").append(layer);
					tile = -1;
				}
				// Translate the tile code into collision mask bits
				final int maskBits;
				switch (tile & 0xFF) {
				case 1: {
					maskBits = 0;
					break;
				}
				case 2: {
					maskBits = 8;
					break;
				}
				case 3: {
					maskBits = 2;
					break;
				}
				case 255: {
					maskBits = 1;
					break;
				}
				default: {
					maskBits = 0;
					break;
				}
				}
				GameScreen.collisionMask[i][j] = (byte) maskBits;
			}
		}
	}

	static final boolean isChapter0Stage1() {
		return GameScreen.chapter == 0 && GameScreen.stage == 1;
	}

	static final boolean isEntry0To1(final int chapterId, final int stageId) {
		return chapterId == 0 && stageId == 1;
	}

	/**
	 * Once set, isBlockedAt ignores the tile mask and tests only this rectangle; clearScene sets
	 * it back to null.
	 */
	static void setBlockRect(final int[] rect) {
		GameScreen.blockRect = rect;
	}

	/**
	 * Replaces the map array; setTileset fills its slots and render skips null ones.
	 */
	static void allocTilesets(final int count) {
		GameScreen.tileMaps = new TileMap[count];
	}

	static void setTileset(final int index, final TileMap tileMap) {
		GameScreen.tileMaps[index] = tileMap;
	}

	/**
	 * Resets the map's layers but leaves it in its slot; a null array or slot is ignored.
	 */
	static void releaseTileset(final int index) {
		if (GameScreen.tileMaps == null || GameScreen.tileMaps[index] == null) {
			return;
		}
		GameScreen.tileMaps[index].resetAll(true);
	}

	/**
	 * Loads /suffix.ini once, on first use, and returns the first string stored under id.
	 */
	public static final String getSuffix(final int id) {
		if (GameScreen.suffixTable == null) {
			GameScreen.suffixTable = ConfigReader.loadConfig("/suffix.ini", 2, 3, "SUF",
					"UTF-8");
		}
		return ((String[]) GameScreen.suffixTable.get(new Integer(id)))[0];
	}

	/**
	 * Builds stage offsets from /chapterDefine.ini, whose row c gives stage count, total and level
	 * for chapter c. Counts 3, 5, 4 give offsets 0, 3, 8, 12 and a 12-byte progress array in which
	 * chapter 1 stage 2 is index 4. Saved progress for the slot replaces the fresh array when a
	 * record exists.
	 */
	public static final void loadChapterData(final int saveSlot) {
		final Hashtable config = ConfigReader.loadConfig("/chapterDefine.ini", 0, 0, "CD", "UTF-8");
		final int size = config.size();
		GameScreen.chapterOffsets = new short[size + 1];
		GameScreen.chapterTotals = new int[size];
		GameScreen.chapterLevels = new int[size];
		short offset = 0;
		int chapterIndex = 0;
		while (chapterIndex < size) {
			GameScreen.chapterOffsets[chapterIndex] = offset;
			final int[] row = (int[]) config.get(new Integer(chapterIndex));
			// Each stage count is narrowed to a byte before it is added.
			offset += (byte) row[0];
			GameScreen.chapterTotals[chapterIndex] = row[1];
			GameScreen.chapterLevels[chapterIndex] = row[2];
			++chapterIndex;
		}
		GameScreen.chapterOffsets[size] = offset;
		final byte[] saved = RecordStorage.load(FrameUtils.concatInt("GZ-CDRM", saveSlot));
		if (saved != null) {
			GameScreen.stageProgress = saved;
			return;
		}
		GameScreen.stageProgress = new byte[offset];
	}

	/**
	 * Sets one stage back to 0, never entered.
	 */
	public static void clearProgress(final int chapterId, final int stageId) {
		GameScreen.stageProgress[GameScreen.chapterOffsets[chapterId] + (stageId - 1)] = 0;
	}

	/**
	 * Writes the extra character flag as a one-byte record, 1 or 0, which the boot state reads
	 * back over the activation result.
	 */
	public static void saveUnlockFlag() {
		final byte[] array = new byte[1];
		if (GameScreen.extraCharacterUnlocked) {
			array[0] = 1;
		} else {
			array[0] = 0;
		}
		RecordStorage.save("ULNR_RMS", array);
	}

	public static void deleteUnlockFlag() {
		RecordStorage.delete("ULNR_RMS");
	}

	private static void autoSave() {
		GameScreen.player.saveGame();
		addMessageLine("\u81ea\u52a8\u5b58\u6863\u6210\u529f\uff01", 0);
	}

	/**
	 * Sets a stage to 2, complete. stageId -1 marks every stage of the chapter: a chapter spanning
	 * offsets 3 to 8 gets five bytes set.
	 */
	public static void markProgress(final int chapterId, final int stageId) {
		if (stageId == -1) {
			int i = GameScreen.chapterOffsets[chapterId + 1] - GameScreen.chapterOffsets[chapterId] - 1;
			while (i >= 0) {
				GameScreen.stageProgress[GameScreen.chapterOffsets[chapterId] + i] = 2;
				--i;
			}
		} else {
			GameScreen.stageProgress[GameScreen.chapterOffsets[chapterId] + (stageId - 1)] = 2;
		}
	}

	/**
	 * True for a visited (1) or complete (2) stage.
	 */
	public static boolean hasStageProgress(final int chapterId, final int stageId) {
		if (chapterId >= GameScreen.chapterOffsets.length) {
			new StringBuffer().append("\u7ed9\u7684\u573a\u666f\u592a\u957f\uff0cchapter:").append(chapterId);
		} else if (stageId > GameScreen.chapterOffsets[chapterId + 1] - GameScreen.chapterOffsets[chapterId]) {
			new StringBuffer().append("\u573a\u666f\u5c0f\u8282\u592a\u957f\uff0cchapter:").append(chapterId)
					.append(" stage:").append(stageId);
		}
		return GameScreen.stageProgress[GameScreen.chapterOffsets[chapterId]
				+ (stageId - 1)] > 0;
	}

	/**
	 * Only value 2 counts, so a visited stage is not complete.
	 */
	public static boolean isStageComplete(final int chapterId, final int stageId) {
		return GameScreen.stageProgress[GameScreen.chapterOffsets[chapterId] + (stageId - 1)] == 2;
	}

	/**
	 * Returns -1 for an unknown chapter or before loadChapterData has run.
	 */
	public static int getChapterTotal(final int chapterId) {
		if (chapterId >= 0 && GameScreen.chapterTotals != null && chapterId < GameScreen.chapterTotals.length) {
			return GameScreen.chapterTotals[chapterId];
		}
		return -1;
	}

	public static int getChapterLevel(final int chapterId) {
		if (chapterId >= 0 && chapterId < GameScreen.chapterLevels.length) {
			return GameScreen.chapterLevels[chapterId];
		}
		return -1;
	}

	/**
	 * Stores at most 19 actors; later adds are dropped until clearScene resets the count.
	 */
	public static void addPrimarySprite(final Actor actor) {
		if (GameScreen.primaryCount >= 19) {
			return;
		}
		GameScreen.primaryActors[GameScreen.primaryCount++] = actor;
	}

	/**
	 * Stores at most 14 actors; later adds are dropped until clearScene resets the count.
	 */
	public static void addSecondarySprite(final Actor actor) {
		if (GameScreen.secondaryCount >= 14) {
			return;
		}
		GameScreen.secondaryActors[GameScreen.secondaryCount++] = actor;
	}

	/**
	 * Reads /chapterOption.ini on every call and returns the first string under S plus the
	 * chapter, such as S3 for chapter 3, or null when the file or key is missing.
	 */
	public static String getChapterOption() {
		final Hashtable config;
		if ((config = ConfigReader.loadConfig("/chapterOption.ini",
				3, 3, "CO", "UTF-8")) == null) {
			return null;
		}
		final String[] option;
		if ((option = (String[]) config.get(new StringBuffer().append("S")
				.append(GameScreen.chapter).toString())) == null) {
			return null;
		}
		return option[0];
	}

	/**
	 * Counts a kill when the type matches or the goal takes any enemy (9999), and counts nothing
	 * once stageGoal[5] is 1. Reaching the target clears flag 4 on the layer object keyed by
	 * stageGoal[4] and shows a 1500 ms notice; a target of 10 completes on the tenth matching
	 * kill.
	 */
	public static void countKill(final int enemyType, final int value) {
		if (GameScreen.stageGoal[5] == 1) {
			return;
		}
		boolean matches = false;
		if (GameScreen.stageGoal[1] == 9999
				|| GameScreen.stageGoal[1] == enemyType) {
			matches = true;
		}
		if (matches) {
			++GameScreen.stageGoal[3];
			if (GameScreen.stageGoal[3] >= GameScreen.stageGoal[2]) {
				((Actor) GameMidlet.layerRegistry.get(
						GameScreen.stageGoal[4])).setFlag(4, false);
				GameScreen.stageGoal[5] = 1;
				showText("\u4f20\u9001\u95e8\u5df2\u7ecf\u5f00\u542f", 1500);
			}
		}
	}

	/**
	 * Entries must be {type, textId, x, y, duration}; processMessageQueue shows one per play
	 * frame.
	 */
	public static void enqueueMessage(final int[] entry) {
		GameScreen.messageQueue.addElement(entry);
	}

	/**
	 * Type 42 goes to bubble 3, the bubble the popup layout methods position.
	 */
	public static void showBanner(final int textId, final int duration) {
		showTalk(42, textId, -1, -1, duration);
	}

	public static void showText(final String text, final int duration) {
		showTalkWithText(42, text, -1, -1, duration);
	}

	public static void closePopup() {
		if (GameScreen.bubbles[3] != null) {
			GameScreen.bubbles[3].closeTalk();
		}
	}

	/**
	 * Lays out bubble 3 at (x, y) with anchor value 33. The first layoutBubble argument, which
	 * showPopupCustom fills with a width, is half the screen width, or 160 below 320: a 240 screen
	 * gives 160 and a 360 screen gives 180.
	 */
	public static void showPopupCenter(final int x, final int y, final int anchor) {
		final int screenWidth;
		int centerX = (screenWidth = EngineCanvas.screenWidth) >> 1;
		if (screenWidth < 320) {
			centerX = 160;
		}
		GameScreen.bubbles[3].layoutBubble(centerX, -1, x,
				y, 0, 0, 33, 3, -1, true);
	}

	/**
	 * Uses the same first argument as showPopupCenter, with anchor value 17 and a false last flag.
	 */
	public static void showPopupAt(final int x, final int y, final int anchor, final boolean flag) {
		final int screenWidth;
		int centerX = (screenWidth = EngineCanvas.screenWidth) >> 1;
		if (screenWidth < 320) {
			centerX = 160;
		}
		GameScreen.bubbles[3].layoutBubble(centerX, -1, x,
				y, 0, 0, 17, 3, -1, false);
	}

	public static void showPopupCustom(final int x, final int y, final int width, final int height, final int anchor) {
		GameScreen.bubbles[3].layoutBubble(width, -1, x, y,
				0, 0, anchor, 3, -1, true);
	}

	/**
	 * Type 41 with text goes to bubble 2, while type 41 by text id goes to bubble 4.
	 */
	public static void showSystemText(final String text) {
		showTalkWithText(41, text, -1, -1, 1);
	}

	/**
	 * Does nothing while a talk is up. Otherwise it updates bubble 3 and shows one queued entry
	 * per call, first closing bubble 3 if it has flag 16 and, for type 41, bubbles 0 and 1. It
	 * then releases the player's keys and sets talkActive, which holds back the next entry while
	 * it stays set.
	 */
	public static void processMessageQueue() {
		if (talkActive) {
			return;
		}
		final TalkBubble talkBubble;
		if ((talkBubble = GameScreen.bubbles[3])
				!= null) {
			talkBubble.update();
		}
		if (GameScreen.messageQueue.size() > 0) {
			if (talkBubble != null && talkBubble.hasFlag(16)) {
				talkBubble.closeTalk();
			}
			final int[] entry = (int[]) GameScreen.messageQueue
					.elementAt(0);
			GameScreen.messageQueue.removeElementAt(0);
			if (entry[0] == 41) {
				final TalkBubble bubble1;
				if ((bubble1 = GameScreen.bubbles[1]) != null) {
					bubble1.closeTalk();
				}
				final TalkBubble bubble0;
				if ((bubble0 = GameScreen.bubbles[0]) != null) {
					bubble0.closeTalk();
				}
			}
			showTalk(entry[0], entry[1], entry[2], entry[3],
					entry[4]);
			GameScreen.talkActive = true;
			GameScreen.player.releaseKeys();
			// When the last entry leaves, queueDrained is set, and the next call with an empty
			// queue closes all bubbles through clearMessageQueue.
			if (GameScreen.messageQueue.size() == 0) {
				GameScreen.queueDrained = true;
				return;
			}
		} else if (GameScreen.queueDrained) {
			GameScreen.queueDrained = false;
			clearMessageQueue();
		}
	}

	/**
	 * Drops queued entries and closes every bubble, banners included.
	 */
	public static void clearMessageQueue() {
		if (GameScreen.messageQueue.size() > 0) {
			GameScreen.messageQueue.removeAllElements();
		}
		// Nothing is left to close on a later tick (a skipped script's goal banner stays up).
		GameScreen.queueDrained = false;
		int i = GameScreen.bubbles.length - 1;
		while (i >= 0) {
			final TalkBubble talkBubble;
			if ((talkBubble = GameScreen.bubbles[i]) != null) {
				talkBubble.closeTalk();
			}
			--i;
		}
	}

	/**
	 * Bubbles paint from slot 5 down to 0, so slot 0 ends up on top.
	 */
	private static void renderPopups() {
		int i = GameScreen.bubbles.length - 1;
		while (i >= 0) {
			final TalkBubble talkBubble;
			if ((talkBubble = GameScreen.bubbles[i]) != null) {
				talkBubble.render();
			}
			--i;
		}
	}

	/**
	 * Picks a slot by type: 41 and 129 use 4, 42 uses 3, 69 uses 1, 257 uses 5 and any other type
	 * uses 0; each bubble is created on first use and kept.
	 */
	private static TalkBubble showTalk(final int type, final int textId, final int x, final int y, final int duration) {
		int slot = 0;
		switch (type) {
		case 41:
		case 129: {
			slot = 4;
			break;
		}
		case 42: {
			slot = 3;
			break;
		}
		case 69: {
			slot = 1;
			break;
		}
		case 257: {
			slot = 5;
			break;
		}
		}
		if (GameScreen.bubbles[slot] == null) {
			GameScreen.bubbles[slot] = new TalkBubble();
		}
		GameScreen.bubbles[slot].showTalk(type, textId, x, y, duration);
		return GameScreen.bubbles[slot];
	}

	/**
	 * Uses the same slots as showTalk except type 41, which uses slot 2 here.
	 */
	private static TalkBubble showTalkWithText(final int type, final String text, final int x, final int y, final int duration) {
		int slot = 0;
		switch (type) {
		case 41: {
			slot = 2;
			break;
		}
		case 42: {
			slot = 3;
			break;
		}
		case 69: {
			slot = 1;
			break;
		}
		case 129: {
			slot = 4;
			break;
		}
		case 257: {
			slot = 5;
			break;
		}
		}
		if (GameScreen.bubbles[slot] == null) {
			GameScreen.bubbles[slot] = new TalkBubble();
		}
		GameScreen.bubbles[slot].showTalkWithText(type, text, -1,
				-1, duration);
		return GameScreen.bubbles[slot];
	}

	private static void updateMessageTimer() {
		if (GameScreen.messageLines == null) {
			return;
		}
		if (GameScreen.messageLines[0] == null) {
			return;
		}
		if (GameScreen.lineTimer > 0L) {
			GameScreen.lineTimer -= EngineCanvas.frameTime;
			return;
		}
		int i = 0;
		while (i < 3) {
			if (GameScreen.messageLines[i] == null) {
				break;
			}
			if (i == 2) {
				GameScreen.messageLines[2] = null;
			} else {
				GameScreen.messageLines[i] = GameScreen.messageLines[i + 1];
			}
			++i;
		}
		if (GameScreen.messageLines[0] != null) {
			GameScreen.lineTimer = 3000L;
		}
	}

	private static void drawMessageLines() {
		int i = 2;
		int drawn = 0;
		int highlighted = 0;
		while (i >= 0) {
			GameScreen.textFont.setColorIndex(14);
			if (GameScreen.messageLines[i] != null) {
				if (highlighted == 0) {
					highlighted = 1;
					GameScreen.textFont.setColorIndex(0);
				}
				GameScreen.textFont.drawString(EngineCanvas.graphics,
						GameScreen.messageLines[i], 5, 60
								- drawn * 15, 36, true);
				++drawn;
			}
			--i;
		}
	}

	public static void addMessageLine(String text, final int kind) {
		String prefix = "";
		switch (kind) {
		case 0: {
			prefix = "";
			break;
		}
		case 1: {
			prefix = "\u83b7\u5f97\uff1a";
			break;
		}
		case 2: {
			prefix = "\u5931\u53bb\uff1a";
			break;
		}
		case 3: {
			prefix = "\\1\u80cc\u5305\u5df2\u6ee1\uff01\\0";
			break;
		}
		case 4: {
			prefix = "\u83b7\u5f97\u7ecf\u9a8c\uff1a\\3";
			break;
		}
		case 5: {
			prefix = "\u83b7\u5f97\u91d1\u94b1\uff1a\\3";
			break;
		}
		case 6: {
			prefix = "\u5931\u53bb\u7ecf\u9a8c\uff1a\\1";
			break;
		}
		case 7: {
			prefix = "\u5931\u53bb\u91d1\u94b1\uff1a\\1";
			break;
		}
		case 8: {
			prefix = "\u88c5\u5907\u4e86\uff1a";
			break;
		}
		case 9: {
			prefix = "\u5931\u53bb\u91d1\u94b1\uff1a\\3";
			break;
		}
		case 10: {
			prefix = "\u4f60\u5df2\u7ecf\u6ee1\u7ea7\uff01";
			break;
		}
		}
		if (GameScreen.messageLines[0] == null) {
			GameScreen.lineTimer = 3000L;
		}
		if (GameScreen.messageLines[2] == null) {
			int i = 0;
			while (i < 3) {
				if (GameScreen.messageLines[i] == null) {
					GameScreen.messageLines[i] = new StringBuffer().append(prefix).append(text)
							.toString();
					return;
				}
				++i;
			}
		} else {
			int j = 0;
			while (j < 3) {
				if (j == 2) {
					GameScreen.messageLines[j] = new StringBuffer().append(prefix).append(text)
							.toString();
				} else {
					GameScreen.messageLines[j] = GameScreen.messageLines[j + 1];
				}
				++j;
			}
		}
	}

	/**
	 * onTop 1 paints the fill above the panels up to the effect, and any other value paints it
	 * between tiles and actors; it shows until update counts time down to 0.
	 */
	public static void setFillParams(final int color, final int time, final int onTop) {
		GameScreen.fillColor = color;
		GameScreen.fillTime = time;
		GameScreen.fillOnTop = (onTop == 1);
	}

	/**
	 * Time 0 stops drawFill from painting whatever the colour.
	 */
	public static void resetFill() {
		GameScreen.fillColor = -1;
		GameScreen.fillTime = 0;
		GameScreen.fillOnTop = false;
	}

	/**
	 * A colour with a non-zero alpha byte goes through EngineCanvas's fill, while alpha 0 paints a
	 * plain RGB fill with Graphics, which ignores alpha. Returns whether anything was drawn.
	 */
	private static boolean drawFill() {
		if (GameScreen.fillTime == 0) {
			return false;
		}
		final int screenWidth = EngineCanvas.screenWidth;
		final int screenHeight = EngineCanvas.screenHeight;
		if ((GameScreen.fillColor & 0xFF000000) != 0x0) {
			EngineCanvas.setFillColor(GameScreen.fillColor);
			EngineCanvas.fillRect(EngineCanvas.graphics, 0, 0, screenWidth, screenHeight);
		} else {
			EngineCanvas.graphics.setColor(GameScreen.fillColor);
			EngineCanvas.graphics.fillRect(0, 0, screenWidth, screenHeight);
		}
		return true;
	}

	/**
	 * Marks a purchase pending, which blocks the idle popup, and opens the purchase form for
	 * itemId unless one is already open; onTick collects the result.
	 */
	public static void scheduleLoad(final int itemId) {
		GameScreen.purchasePending = true;
		if (Launcher.activeForm == null) {
			Launcher.open((Canvas) StateSlot.listener, itemId);
		}
	}

	/**
	 * Until feature 1 has unlocked the game, every request shows a notice. After that, an inactive
	 * feature goes to purchase, and so do features 2, 3, 4, 7, 8 and 9 even when active; any other
	 * active feature shows a notice. Notices stay 1000 ms in the centred bubble.
	 */
	public static void checkFeatureUnlock(final int featureId) {
		String s;
		if (GameScreen.gameUnlocked) {
			if (GameInfo.isActivated(featureId)) {
				if (featureId == 2 || featureId == 3 || featureId == 4 || featureId == 7
						|| featureId == 8 || featureId == 9) {
					scheduleLoad(featureId);
					return;
				}
				s = "\u6b64\u529f\u80fd\u5df2\u7ecf\u6fc0\u6d3b\uff01";
			} else {
				scheduleLoad(featureId);
				return;
			}
		} else {
			s = "\u6b64\u529f\u80fd\u5c1a\u672a\u5f00\u653e\uff01";
		}
		GameScreen.showText(s, 1000);
		GameScreen.showPopupCenter(EngineCanvas.screenWidth >> 1,
				EngineCanvas.screenHeight >> 1, 33);
	}

	/**
	 * Applies the result of a purchase for feature itemId. Each case acts only when purchaseOk is
	 * true. A successful purchase in play is auto-saved, and any result text is shown for 3000 ms.
	 */
	public final void onValueChanged(final int itemId) {
		// For 0 or less, purchaseOk keeps its previous value and no case matches.
		if (itemId > 0) {
			GameScreen.purchaseOk = GameInfo.isPurchaseOk();
		}
		String text = null;
		switch (itemId) {
		case 1: {
			// A paid unlock clears the bit with value 8 in the state byte of every entry of every
			// actor in a playing script; entries outside 0 to entryCount - 1 are skipped.
			if (GameScreen.purchaseOk) {
				if (GameScreen.actorScript.isPlaying()) {
					final ActorScript script = GameScreen.actorScript;
					for (int k = script.actorCount - 1; k >= 0; --k) {
						final byte start = script.actorStart[k];
						for (int offset = script.actorSpan[k] - 1; offset >= 0; --offset) {
							final int entry = start + offset;
							if (entry < script.entryCount && entry >= 0) {
								final byte[] entryState = script.entryState;
								entryState[entry] &= 0xFFFFFFF7;
							}
						}
					}
				}
				GameScreen.gameUnlocked = true;
				break;
			}
			// Without a paid unlock, all talk closes, the script stops, and the player steps back
			// 50 pixels to the left, facing the spawn direction with keys released.
			clearMessageQueue();
			if (GameScreen.actorScript != null && GameScreen.actorScript.isPlaying()) {
				GameScreen.actorScript.stopCurrent();
			}
			final int x = GameScreen.player.getX();
			final int y = GameScreen.player.getY();
			final int dir = GameScreen.spawnDir;
			GameScreen.player.setX(x - 50);
			GameScreen.player.setY(y);
			GameScreen.player.setFacing(dir);
			GameScreen.player.releaseKeys();
			break;
		}
		case 2:
		case 3: {
			if (GameScreen.purchaseOk) {
				// Each gold purchase pays 5000 more than the last: 10000, 15000 and 20000 for the
				// first three.
				final int money = 10000 + GameScreen.goldPurchases * 5000;
				GameScreen.player.addMoney(money);
				++GameScreen.goldPurchases;
				text = new StringBuffer().append("\u8d2d\u4e70\u91d1\u5e01\u6210\u529f\uff01\u83b7\u5f97\\2").append(money)
						.append("\\0\u91d1\u5e01\u3002").toString();
				break;
			}
			break;
		}
		case 4: {
			if (GameScreen.purchaseOk) {
				GameScreen.player.resetGame();
				StageRewardScreen.elapsedMillis = 0L;
				// Adds 1 to stats entry 21; case 11 adds 5 to the same entry.
				++((Battler) GameScreen.player).stats.getStats()[21];
				GameScreen.player.showItemInfo(1);
				text = "\u539f\u5730\u590d\u6d3b\uff01\u901a\u8fc7\u65f6\u95f4\u6e05\u96f6\uff01\u6280\u80fdCD\u5237\u65b0\uff01\u5e76\u83b7\u5f97\u7ea2\u7eeb\u6676\u94bb\\11\\0\u9897\uff0c\u6280\u80fd\u70b9\\11\\0\u70b9\uff01";
				break;
			}
			// A failed case 4 reopens popup menu 90 with the context key.
			GameScreen.showPopup(90, GameScreen.gameContext.key);
			break;
		}
		case 5: {
			if (GameScreen.purchaseOk) {
				GameScreen.equipStationOpen = true;
				GameScreen.player.showItemInfo(1);
				text = "\u6210\u529f\u5f00\u542f\u88c5\u5907\u4e2d\u8f6c\u7ad9\uff01\u5e76\u83b7\u5f97\u7ea2\u7eeb\u6676\u94bb\\11\\0\u9897\u3002";
				break;
			}
			break;
		}
		case 6: {
			if (GameScreen.purchaseOk) {
				GameScreen.extraCharacterUnlocked = true;
				saveUnlockFlag();
				text = "\u6210\u529f\u6fc0\u6d3b\u65b0\u89d2\u8272\u8389\u8389\u5a1c\uff01";
				break;
			}
			break;
		}
		case 7: {
			if (GameScreen.purchaseOk) {
				ItemCompose.showComposeResult();
				GameScreen.player.showItemInfo(1);
				text = "\u6210\u529f\u5408\u6210\u6b64\u88c5\u5907\uff01\u5e76\u83b7\u5f97\u7ea2\u7eeb\u6676\u94bb\\11\\0\u9897\u3002";
				break;
			}
			break;
		}
		case 8: {
			if (GameScreen.purchaseOk) {
				// Gem amounts grow by 2 per purchase: 5, 7 and 9 for the first three.
				final int gems = 5 + (GameScreen.gemPurchases << 1);
				GameScreen.player.showItemInfo(gems);
				++GameScreen.gemPurchases;
				text = new StringBuffer().append("\u8d2d\u4e70\u7ea2\u7eeb\u6676\u94bb\u6210\u529f\uff01\u83b7\u5f97\u7ea2\u7eeb\u6676\u94bb\\2")
						.append(gems).append("\\0\u9897\u3002").toString();
				break;
			}
			break;
		}
		case 9: {
			if (GameScreen.purchaseOk) {
				GameScreen.player.resetSkillPoints();
				++GameScreen.resetCount;
				text = "\u6d17\u70b9\u6210\u529f\uff01\u5e76\u589e\u52a0\u6280\u80fd\u6700\u5927\u7b49\u7ea7\u4e0a\u9650\\21\\0\u7ea7\uff01";
				break;
			}
			break;
		}
		case 10: {
			if (GameScreen.purchaseOk) {
				GameScreen.tripleExp = true;
				GameScreen.player.showItemInfo(2);
				text = "\u6210\u529f\u6fc0\u6d3b\u4e09\u500d\u6253\u602a\u7ecf\u9a8c\uff01\u5e76\u83b7\u5f97\u7ea2\u7eeb\u6676\u94bb\\22\\0\u9897\u3002";
				break;
			}
			break;
		}
		case 11: {
			if (GameScreen.purchaseOk) {
				GameScreen.levelCapBroken = true;
				GameScreen.levelCapActive = true;
				((Battler) GameScreen.player).stats.getStats()[21] += 5;
				GameScreen.player.showItemInfo(2);
				text = "\u6210\u529f\u7a81\u7834\u7b49\u7ea7\u4e0a\u9650\uff01\u53ef\u8f7b\u677e\u5347\u7ea7\u5230\u6700\u9ad8\u7b49\u7ea7\uff01\u5e76\u83b7\u5f97\u7ea2\u7eeb\u6676\u94bb\\22\\0\u9897\uff0c\u6280\u80fd\u70b9\\25\\0\u70b9\uff01";
				break;
			}
			break;
		}
		case 12: {
			if (GameScreen.purchaseOk) {
				GameScreen.goldBox = true;
				GameScreen.player.showItemInfo(1);
				text = "\u6210\u529f\u6fc0\u6d3b\u8fc7\u5173\u91d1\u7bb1\u5b50\uff01\u5e76\u83b7\u5f97\u7ea2\u7eeb\u6676\u94bb\\21\\0\u9897\u3002";
				break;
			}
			break;
		}
		case 13: {
			if (GameScreen.purchaseOk) {
				GameScreen.tripleBox = true;
				GameScreen.player.showItemInfo(1);
				text = "\u6210\u529f\u6fc0\u6d3b\u8fc7\u51733\u500d\u7bb1\u5b50\uff01\u5e76\u83b7\u5f97\u7ea2\u7eeb\u6676\u94bb\\21\\0\u9897\u3002";
				break;
			}
			break;
		}
		}
		// The form's result count is reset after every id, handled or not.
		PurchaseForm.resetCount();
		// Not saved at the title (the hero choice), where no game is in play and the chosen
		// hero would get the last game's bags and quests, nor during auto fight (level 99), which
		// the save commands refuse too.
		if (GameScreen.purchaseOk && !GameScreen.introMode && !GameScreen.player.isAutoFight()) {
			autoSave();
		}
		// Any result text stays 3000 ms in the centred bubble.
		if (text != null) {
			showText(text, 3000);
			showPopupCenter(EngineCanvas.screenWidth >> 1,
					EngineCanvas.screenHeight >> 1, 33);
		}
	}

	/**
	 * Accepts ids 90–149, 240–241 and 255–279: the four scan ranges plus the two sheets the intro
	 * loads. Each pair of split ranges is contiguous.
	 */
	public static boolean isValidItemId(final int id) {
		return (id >= 90 && id <= 109) || (id >= 110 && id <= 149)
				|| (id >= 255 && id <= 269) || (id >= 270 && id <= 279)
				|| (id >= 240 && id <= 241);
	}

	/**
	 * Acts only while progress is 0–4, loading ids downward from firstScanCursor toward 90 until
	 * one is non-null, which adds a step. Progress is held at 4 until the cursor drops below 90;
	 * then it becomes 5 and the done flag is set. With the flag set, each call just adds 1.
	 */
	private static void scanStage1() {
		if (GameScreen.firstScanDone) {
			++GameScreen.loadProgress;
			return;
		}
		if (GameScreen.loadProgress >= 0 && GameScreen.loadProgress < 5) {
			for (int i = GameScreen.firstScanCursor; i >= 90; --i) {
				--GameScreen.firstScanCursor;
				if (ResourceLoader.load(i) != null) {
					++GameScreen.loadProgress;
					break;
				}
			}
			if (GameScreen.loadProgress >= 5) {
				GameScreen.loadProgress = 4;
			}
			if (GameScreen.firstScanCursor < 90) {
				GameScreen.firstScanDone = true;
				GameScreen.loadProgress = 5;
			}
		}
	}

	/**
	 * Same scheme as scanStage1 for ids 149 down to 110 in band 5–9, ending at 10.
	 */
	private static void scanStage2() {
		if (GameScreen.secondScanDone) {
			++GameScreen.loadProgress;
			return;
		}
		if (GameScreen.loadProgress >= 5 && GameScreen.loadProgress < 10) {
			for (int j = GameScreen.secondScanCursor; j >= 110; --j) {
				--GameScreen.secondScanCursor;
				if (ResourceLoader.load(j) != null) {
					++GameScreen.loadProgress;
					break;
				}
			}
			if (GameScreen.loadProgress >= 10) {
				GameScreen.loadProgress = 9;
			}
			if (GameScreen.secondScanCursor < 110) {
				GameScreen.secondScanDone = true;
				GameScreen.loadProgress = 10;
			}
		}
	}

	/**
	 * Same scheme as scanStage1 for ids 279 down to 270 in band 10–14, ending at 15.
	 */
	private static void scanStage3() {
		if (GameScreen.thirdScanDone) {
			++GameScreen.loadProgress;
			return;
		}
		if (GameScreen.loadProgress >= 10 && GameScreen.loadProgress < 15) {
			for (int k = GameScreen.thirdScanCursor; k >= 270; --k) {
				--GameScreen.thirdScanCursor;
				if (ResourceLoader.load(k) != null) {
					++GameScreen.loadProgress;
					break;
				}
			}
			if (GameScreen.loadProgress >= 15) {
				GameScreen.loadProgress = 14;
			}
			if (GameScreen.thirdScanCursor < 270) {
				GameScreen.thirdScanDone = true;
				GameScreen.loadProgress = 15;
			}
		}
	}

	/**
	 * Same scheme as scanStage1 for ids 269 down to 255 in band 15–16, ending at 17.
	 */
	private static void scanStage4() {
		if (GameScreen.fourthScanDone) {
			++GameScreen.loadProgress;
			return;
		}
		if (GameScreen.loadProgress >= 15 && GameScreen.loadProgress < 17) {
			for (int l = GameScreen.fourthScanCursor; l >= 255; --l) {
				--GameScreen.fourthScanCursor;
				if (ResourceLoader.load(l) != null) {
					++GameScreen.loadProgress;
					break;
				}
			}
			if (GameScreen.loadProgress >= 17) {
				GameScreen.loadProgress = 16;
			}
			if (GameScreen.fourthScanCursor < 255) {
				GameScreen.fourthScanDone = true;
				GameScreen.loadProgress = 17;
			}
		}
	}

	/**
	 * Creates a new effect in the slot only when the id differs from the one already there; ids of
	 * 0 or less are ignored. It runs only after queueEffect puts the slot in the queue.
	 */
	public static void setEffect(final int effectId, final int slot, final boolean pauses) {
		if (effectId <= 0) {
			return;
		}
		if (GameScreen.effects == null || GameScreen.effects[slot] == null
				|| GameScreen.effects[slot].getEffectId() != effectId) {
			GameScreen.effects[slot] = Effect.create(effectId, null, false);
			GameScreen.effectIds[slot] = effectId;
			GameScreen.effectPauses[slot] = pauses;
		}
	}

	/**
	 * Queues the slot to run after the current effect. effectPausing takes this slot's flag at
	 * once, so a pausing effect halts world logic even before it starts.
	 */
	public static void queueEffect(final int effectId, final int slot) {
		if (effectId <= 0) {
			return;
		}
		GameScreen.effectQueue.addElement(new Integer(slot));
		GameScreen.effectPausing = GameScreen.effectPauses[slot];
	}

	public static void toggleDebug() {
		GameScreen.debugToggle = !GameScreen.debugToggle;
	}

	public static boolean isSupported() {
		return true;
	}
}
