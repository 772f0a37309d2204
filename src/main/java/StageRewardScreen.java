/*
 * Runs the end-of-stage results screen. It grades the player on hits taken, best combo and clear
 * time, then counts those three figures up one row at a time. After that it reveals and opens
 * reward chests drawn from per-stage pools, and the player can browse and claim them. enterStage
 * builds the state and layout, render advances and draws it every frame, accept turns key messages
 * into browsing, claiming, leaving or paid-box requests, and exitStage tears everything down. The
 * static counters hurtCount, maxCombo and elapsedMillis are filled elsewhere during play and
 * cleared by resetStats or exitStage.
 */
import java.util.Hashtable;

public final class StageRewardScreen extends Actor {
	private static final int SID_FONT_MIN = 12;
	private static final int SID_DYNAMITE = 13;
	private static final String statTitle = "\u8fc7\u5173\u7edf\u8ba1";
	private static final String statDefense = "\u53d7\u4f24\u6b21\u6570\uff1a";
	private static final String statCombo = "\u6700\u5927\u8fde\u51fb\uff1a";
	private static final String statTime = "\u901a\u5173\u65f6\u95f4\uff1a";
	private static final String ratingLabel = "\u603b\u8bc4\u4ef7\uff1a";

	/**
	 * Indexes 0 to 2 hold the hit, combo and time grades, each 1 to 5, and index 3 holds the
	 * overall grade. The array is never cleared, so a job type outside 1 and 2 keeps the previous
	 * grades, which are zeros on the first entry.
	 */
	private int[] ratings = new int[4];
	/**
	 * One item id per chest. A claimed entry is set to -1, and the field stays null when
	 * buildCells yields no chests.
	 */
	private int[] rewards; // 普通奖励
	private int selectedIndex; // 当前选中奖励
	private boolean showingResults; // 统计数字是否仍在滚动
	/**
	 * Counts the stat rows that have finished counting up, from 0 to 3. Each row in render unlocks
	 * the next, and reaching 3 ends the count-up phase.
	 */
	private int passedCount; // 这里 装填 评分用的通过数量
	private boolean selectionActive; // 真正进行奖励选择了
	/**
	 * Incremented only on a successful bag pickup. Once it reaches rewards.length, the closing
	 * countdown starts.
	 */
	private int usedCount; // 已经用的奖励数量
	private int[] primaryCells = null; // 主要奖励
	private int[] secondaryCells = null; // 特殊奖励

	/**
	 * Per chest, set once its item icon replaces the chest animation.
	 */
	private boolean[] hasItem;
	private boolean[] isOpening;// 宝箱是否打开
	/**
	 * render draws nothing until enterStage sets this and after exitStage clears it.
	 */
	public static boolean layoutReady = false;
	private AnimationPlayer[] idleFrames = null; // 宝箱动画
	private AnimationPlayer[] openFrames = null; // 宝箱动画
	private AnimationPlayer[] ratingFrames = null;

	private int listLeft;
	private int infoTop;
	private int panelWidth;
	private int infoHeight;
	private int boxWidth;
	private int boxHeight;
	private int boxX;
	private int boxY;
	private SpriteSheet imageSet = null;
	private int bgX;
	private int bgY;
	private int titleWidth;
	private int titleX;
	private int titleY;
	private static int titleBaseWidth = 120;
	private int iconA;
	private int iconB;
	private int iconC;
	private String rewardText = "\u65b9\u5411\u952e\u67e5\u770b\u5956\u52b1\uff0c\u786e\u5b9a\u952e\u62ff\u53d6\uff0c\n\u53f3\u8f6f\u952e\u653e\u5f03\u5956\u52b1\u76f4\u63a5\u56de\u6751\u3002";
	private String emptyText = "\u771f\u9057\u61be\uff0c\u6ca1\u6709\u5956\u52b1\uff01\n\u4e0b\u6b21\u4e00\u5b9a\u8981\u52a0\u6cb9\uff01";

	/**
	 * With blinkPeriod 20 the counter runs from 2 to 21. At 21, 21 % 20 == 1 resets it to 1, so
	 * the hint line is hidden for one frame in every twenty.
	 */
	private static int blinkCounter = 0;
	private static int blinkPeriod = 20;
	private static String hintOne = "\u6309\\1#\\0\u6fc0\u6d3b\u91d1\u7bb1\u5b50\uff0c\u6bcf\u6b21\u901a\u5173\u9001\u6781\u54c1\u88c5\u5907";
	private static String hintTwo = "\u6309\\1*\\0\u6fc0\u6d3b\u4e09\u7bb1\u5b50\uff0c\u5173\u952e\u6750\u6599\u83b7\u5f97\u51e0\u7387\u589e\u52a0";
	/**
	 * revealedCount chests are drawn. pendingCount indexes the chest being opened, and
	 * fullyShownCount counts chests whose item is visible; the last two advance together.
	 */
	private int revealedCount;
	private int pendingCount;
	private int fullyShownCount;
	/**
	 * Millisecond countdowns reduced by EngineCanvas.frameTime each frame, refilled to 1000 after
	 * each step.
	 */
	private long itemTimer = 1000L;
	private long openTimer = 1000L;
	private long revealTimer = 1000L;
	/**
	 * Set to 5000 in enterStage; it only starts falling once nothing is left to claim.
	 */
	private long timeLeft;

	public static int hurtCount;
	public static int maxCombo;
	private static int clearSeconds;
	public static long elapsedMillis;
	public static boolean resultReady;

	/**
	 * Sets the inherited action ids to 2 and 3; accept acts only on message type 2.
	 */
	public StageRewardScreen() {
		int[] ids = { 2, 3 };
		actionIds = ids;
	}

	/**
	 * Gets the overall grade as its first argument, despite the parameter name. With tripleBox the
	 * count is 3, or 4 at grade 5. Otherwise grades 1 and 2 give 0, grades 3 and 4 give 1, and
	 * grade 5 gives 2; goldBox adds one except at grade 5. Example: grade 4 with only goldBox
	 * gives 1+1 = 2 chests, and the last one comes from the secondary pool.
	 */
	private int[] buildCells(int stage, int primaryLen, int secondaryLen) {
		int count = 0;

		if (GameScreen.tripleBox) {
			count = 3;
			if (stage == 5) {
				count++;
			}
		} else {
			switch (stage) {
			case 1:
			case 2:
				count = 0;
				break;
			case 3:
				count = 1;
				break;
			case 4:
				count = 1;
				break;
			case 5:
				count = 2;
				break;
			}
		}
		if (GameScreen.goldBox && stage != 5) {
			count++;
		}
		// A zero count returns null. rewards then stays null, and the screen takes its no-reward
		// path.
		if (count <= 0) {
			return null;
		}
		int[] cells = new int[count];
		int len = cells.length;

		for (int i = 0; i < len; i++) {
			int idx;
			// When a bonus slot applies, only the last chest draws from the secondary pool.
			if (hasBonusSlot() && i == len - 1) {
				idx = EngineCanvas.random(0, secondaryLen);
				cells[i] = secondaryCells[idx];
			} else {
				idx = EngineCanvas.random(0, primaryLen);
				cells[i] = primaryCells[idx];
			}
		}
		return cells;
	}

	/**
	 * True with a gold box or an overall grade of 5; it also picks the special chest animations in
	 * enterStage.
	 */
	private boolean hasBonusSlot() {
		return (GameScreen.goldBox || ratings[3] == 5) ? true : false;
	}

	public static void resetStats() {
		hurtCount = 0;
		maxCombo = 0;
		clearSeconds = 0;
		elapsedMillis = 0L;
	}

	/**
	 * Order matters: ratings feed buildCells, the reward count sizes the list layout and the chest
	 * players, and layoutReady lets render start drawing.
	 */
	public final void enterStage(int stageId) {
		setFlag(16, true);

		Message.register(this);
		// The long is cast to int before dividing, e.g. 245000 ms gives 245 s.
		clearSeconds = (int) elapsedMillis / 1000;
		timeLeft = 5000L;
		// 按受伤次数、最大连击、通关时间各评 1~5 分，总评取平均值向上取整
		switch (GameScreen.player.stats.jobType) {
		case 1: {
			if (hurtCount >= 0 && hurtCount < 20) {
				ratings[0] = 5;
			} else if (hurtCount >= 20 && hurtCount < 30) {
				ratings[0] = 4;
			} else if (hurtCount >= 30 && hurtCount < 40) {
				ratings[0] = 3;
			} else if (hurtCount >= 40 && hurtCount < 60) {
				ratings[0] = 2;
			} else if (hurtCount >= 60) {
				ratings[0] = 1;
			}

			if (maxCombo >= 50) {
				ratings[1] = 5;
			} else if (maxCombo < 50 && maxCombo >= 35) {
				ratings[1] = 4;
			} else if (maxCombo < 35 && maxCombo >= 20) {
				ratings[1] = 3;
			} else if (maxCombo < 20 && maxCombo >= 10) {
				ratings[1] = 2;
			} else if (maxCombo < 10 && maxCombo >= 0) {
				ratings[1] = 1;
			}

			if (clearSeconds >= 0 && clearSeconds < 240) {
				ratings[2] = 5;
			} else if (clearSeconds >= 240 && clearSeconds < 300) {
				ratings[2] = 4;
			} else if (clearSeconds >= 300 && clearSeconds < 400) {
				ratings[2] = 3;
			} else if (clearSeconds >= 400 && clearSeconds < 450) {
				ratings[2] = 2;
			} else if (clearSeconds >= 450) {
				ratings[2] = 1;
			}

			int sum = ratings[0] + ratings[1] + ratings[2];
			// Example: grades 5, 3 and 2 sum to 10, so 10 / 3 = 3 with remainder 1, giving an
			// overall grade of 4.
			ratings[3] = sum / 3 + (sum % 3 > 0 ? 1 : 0);
			break;
		}
		// Same hit bands as case 1, but easier combo bands and longer time bands. For example, a
		// combo of 30 earns 5 here and only 3 in case 1.
		case 2: {
			if (hurtCount >= 0 && hurtCount < 20) {
				ratings[0] = 5;
			} else if (hurtCount >= 20 && hurtCount < 30) {
				ratings[0] = 4;
			} else if (hurtCount >= 30 && hurtCount < 40) {
				ratings[0] = 3;
			} else if (hurtCount >= 40 && hurtCount < 60) {
				ratings[0] = 2;
			} else if (hurtCount >= 60) {
				ratings[0] = 1;
			}

			if (maxCombo >= 30) {
				ratings[1] = 5;
			} else if (maxCombo < 30 && maxCombo >= 25) {
				ratings[1] = 4;
			} else if (maxCombo < 25 && maxCombo >= 20) {
				ratings[1] = 3;
			} else if (maxCombo < 20 && maxCombo >= 10) {
				ratings[1] = 2;
			} else if (maxCombo < 10 && maxCombo >= 0) {
				ratings[1] = 1;
			}

			if (clearSeconds >= 0 && clearSeconds < 300) {
				ratings[2] = 5;
			} else if (clearSeconds >= 300 && clearSeconds < 360) {
				ratings[2] = 4;
			} else if (clearSeconds >= 360 && clearSeconds < 420) {
				ratings[2] = 3;
			} else if (clearSeconds >= 420 && clearSeconds < 480) {
				ratings[2] = 2;
			} else if (clearSeconds >= 480) {
				ratings[2] = 1;
			}

			int sum = ratings[0] + ratings[1] + ratings[2];
			ratings[3] = sum / 3 + (sum % 3 > 0 ? 1 : 0);
			break;
		}
		default:
			break;
		}

		int rating = ratings[3];

		// The pool cache is created once and shared by all instances through the static field.
		if (!RewardPools.loaded) {
			RewardPools.cache = new Hashtable();
			RewardPools.loaded = true;
		}

		Integer key = new Integer(stageId);
		RewardPools data;
		// Each stage's pools are read once from its ini file and then reused. Key 0 is the primary
		// pool and key 1 the secondary one, which falls back to the primary pool when absent.
		if ((data = (RewardPools) RewardPools.cache.get(key)) == null) {
			Hashtable table = ConfigReader.loadConfig("/chs"
					+ stageId + ".ini", 0, 0, "CHS", "UTF-8");
			data = new RewardPools();
			RewardPools.cache.put(key, data);
			data.primaryCells = (int[]) table.get(new Integer(0));
			data.secondaryCells = (int[]) table.get(new Integer(1));
			if (data.secondaryCells == null) {
				data.secondaryCells = data.primaryCells;
			}
		}

		if (data != null) {
			primaryCells = data.primaryCells;
			secondaryCells = data.secondaryCells;
			rewards = buildCells(rating,
					primaryCells.length, secondaryCells.length);
			if (rewards != null) {
				int rewardCount = rewards.length;
				hasItem = new boolean[rewardCount];
				isOpening = new boolean[rewardCount];
			}
		}

		boxWidth = 176;
		boxHeight = 136;
		// Centers the 176-wide box, e.g. screen width 240 gives (240 - 176) >> 1 = 32.
		boxX = EngineCanvas.screenWidth - boxWidth >> 1;
		// Shift binds looser than addition, so this is (-20 + height - 204) >> 1. A height of 320
		// gives 48, placing the 204-pixel stack 10 pixels above center.
		boxY = -20 + (EngineCanvas.screenHeight - 204) >> 1;
		panelWidth = 176;
		// The info panel takes the remaining 204 - 136 - 2 = 66 pixels, 2 below the box.
		infoHeight = 204 - boxHeight - 2;
		listLeft = boxX;
		infoTop = boxY + boxHeight + 2;
		int cellCount = 0;
		if (rewards != null) {
			cellCount = rewards.length;
		}

		// Each chest cell is 20 wide with a 10 gap, minus the trailing gap. Three chests give 80,
		// and listX centers that in 176: (176 - 80) >> 1 = 48.
		listWidth = cellCount * 30 - 10;
		listY = infoTop + 30;
		listX = listLeft + (176 - listWidth >> 1);
		itemGap = 10;
		// The three stat rows share this height. rowSpacing = (rowsHeight-30)/3, so with boxHeight
		// 136, rowsHeight is 113 and the spacing is 27.
		rowsHeight = boxHeight - 15 - 8;
		iconOffset = boxWidth - 40;
		textX = boxX + 20;
		textY = boxY + 15 + 4;
		rowSpacing = (rowsHeight - 30) / 3;
		imageSet = ResourceLoader.load(4);
		SpriteSheet sheet = imageSet;
		// Frame sizes from sheet 4 feed the drawFrame and drawEdges calls in render.
		bgX = sheet.getFrameWidth(5);
		bgY = sheet.getFrameHeight(3);
		iconA = sheet.getFrameWidth(12);
		iconB = sheet.getFrameWidth(14);
		iconC = sheet.getFrameWidth(13);
		titleWidth = titleBaseWidth;
		titleX = boxX + (176 - titleWidth >> 1);
		titleY = boxY - (sheet.getFrameHeight(14) >> 1) + 1;
		layoutReady = true;
		cellCount = 0;

		if (rewards != null) {
			cellCount = rewards.length;
		}

		SpriteSheet chestSheet = ResourceLoader.load(17);
		// Four grade players, one per entry of ratings, reused if they still exist.
		if (ratingFrames == null) {
			ratingFrames = new AnimationPlayer[4];

			int i;
			for (i = 0; i < 4; ++i) {
				ratingFrames[i] = AnimationPlayer.create();
				ratingFrames[i].setSheet(chestSheet);
			}
		}

		int slot;

		// Built only when null, and exitStage nulls them, so each entry sizes them to the new
		// reward count. A bonus slot's last chest uses animations 14 and 15 instead of 12 and 13.
		if (idleFrames == null) {
			idleFrames = new AnimationPlayer[cellCount];

			for (slot = 0; slot < cellCount; ++slot) {
				idleFrames[slot] = AnimationPlayer.create();
				idleFrames[slot].setSheet(chestSheet);
				if (hasBonusSlot()) {
					if (slot == cellCount - 1) {
						idleFrames[slot].start(14, 1);
					} else {
						idleFrames[slot].start(12, 1);
					}
				} else {
					idleFrames[slot].start(12, 1);
				}
			}
		}

		if (openFrames == null) {
			openFrames = new AnimationPlayer[cellCount];

			for (slot = 0; slot < cellCount; ++slot) {
				openFrames[slot] = AnimationPlayer.create();
				openFrames[slot].setSheet(chestSheet);
				if (hasBonusSlot()) {
					if (slot == cellCount - 1) {
						openFrames[slot].start(15, 1);
					} else {
						openFrames[slot].start(13, 1);
					}
				} else {
					openFrames[slot].start(13, 1);
				}
			}
		}

		setSpriteData(chestSheet);

		// The first argument is -1 when there is nothing to claim; accept switches to the same
		// setting once every chest is claimed.
		if (rewards == null) {
			GameScreen.setHintsEnabled(-1, 77, true);
		} else {
			GameScreen.setHintsEnabled(76, 77, true);
		}
	}

	// 离开界面，所有数据卸载
	private void exitStage() {
		// The flag guard makes repeated calls harmless, such as from render's countdown or a key
		// press.
		if (!hasFlag(16)) {
			return;
		}

		setFlag(16, false);

		Message.unregister(this);
		// The count is taken from rewards, which is left as is, so the loops clear exactly the
		// chest players that enterStage created.
		int count = 0;
		if (rewards != null) {
			count = rewards.length;
		}

		// Clears the same static stats as resetStats, plus this screen's progress state, so the
		// next entry starts the count-up from zero.
		hurtCount = 0;
		maxCombo = 0;
		clearSeconds = 0;
		elapsedMillis = 0L;
		layoutReady = false;
		resultReady = false;
		selectionActive = false;
		selectedIndex = 0;
		usedCount = 0;
		showingResults = false;
		passedCount = 0;
		revealedCount = 0;
		pendingCount = 0;
		fullyShownCount = 0;
		if (ratingFrames != null) {
			for (int i = 0; i < 4; ++i) {
				if (ratingFrames[i] != null) {
					ratingFrames[i] = null;
				}
			}

			ratingFrames = null;
		}

		int index;
		if (idleFrames != null) {
			index = 0;

			while (true) {
				if (index >= count) {
					idleFrames = null;
					break;
				}

				if (idleFrames[index] != null) {
					idleFrames[index] = null;
				}

				++index;
			}
		}

		if (openFrames != null) {
			index = 0;

			while (true) {
				if (index >= count) {
					openFrames = null;
					break;
				}

				if (openFrames[index] != null) {
					openFrames[index] = null;
				}

				++index;
			}
		}

		GameScreen.player.refreshStats();

		GameScreen.disableHints();
	}

	/**
	 * Opens the detail panel for the selected chest's item. A claimed (-1) or empty entry hides it
	 * instead. It is called when selection first becomes active and after each left or right move.
	 */
	private void useSelectedItem() {
		if (rewards == null) {
			return;
		}

		int itemId;
		if ((itemId = rewards[selectedIndex]) <= 0) {
			GameScreen.closePopup();
			GameScreen.itemDetailPanel.onHide();
		} else {
			ValueSnapshot item = ItemEntry.buildItemInfo(itemId, 1, null);
			GameScreen.itemDetailPanel.show(item);
			ItemDetailPanel.resetHideTimer(3000);
			GameScreen.closePopup();
		}
	}

	/**
	 * Maps a grade to an animation id: mode 0 uses 7 to 11 and mode 1 uses 1 to 5. For example,
	 * grade 4 gives start, grade 1 gives start+3 and grade 5 gives start+4. The animation starts
	 * only once, advances until done and is painted every frame, so its last frame stays on
	 * screen. Grades outside 1 to 5, such as an unrated 0, draw nothing.
	 */
	private void animateRating(AnimationPlayer player, int grade, int drawX,
			int drawY, int mode) {
		if (grade > 5 || grade <= 0) {
			return;
		}

		int id = 0;
		int start = 7;
		if (mode == 1) {
			start = 1;
		}
		switch (grade) {
		case 1:
			id = start + 3;
			break;
		case 2:
			id = start + 2;
			break;
		case 3:
			id = start + 1;
			break;
		case 4:
			id = start;
			break;
		case 5:
			id = start + 4;
		}

		if (player != null) {
			if (player.getAnimation() <= 0) {
				player.start(id, 1);
			}

			if (!player.isDone()) {
				player.setPosition(drawX, drawY);
				player.tick();
			}

			player.paint();
		}
	}

	private int listWidth;
	private int listY;
	private int listX;
	private int itemGap;
	private int rowsHeight;
	private int iconOffset;
	private int textX;
	private int textY;
	private int rowSpacing;

	/**
	 * Both draws and advances state each frame, in this order: frames and title, the stat
	 * count-up, the chest sequence and selection cursor, the purchase hints, and the closing
	 * countdown.
	 */
	public final void render() {
		if (!hasFlag(16)) {
			return;
		}

		if (!layoutReady) {
			return;
		}

		FrameUtils.drawFrame(boxX, boxY, boxWidth, boxHeight,
				imageSet, bgX, bgY, 3, 4, 5, 6, 7, 8, 9,
				10, 2, -1358954496, true);
		FrameUtils.drawFrame(listLeft, infoTop, panelWidth,
				infoHeight, imageSet, bgX, bgY, 3, 4,
				5, 6, 7, 8, 9, 10, 2, -1358954496, true);
		FrameUtils.drawEdges(titleX, titleY, titleWidth, imageSet,
				12, 14, 13, iconA, iconB, iconC);
		GameScreen.textFont.setColorIndex(0);
		GameScreen.textFont.drawString(EngineCanvas.graphics, statTitle,
				titleX + (titleWidth >> 1), boxY + 2, 3, true);
		// The instruction band appears only when there are chests to claim.
		if (rewards != null) {
			int hintY = EngineCanvas.screenHeight - 62;
			EngineCanvas.setFillColor(-1358954496);
			EngineCanvas.fillRect(EngineCanvas.graphics, 0, hintY, EngineCanvas.screenWidth, 30);
			GameScreen.textFont.drawString(EngineCanvas.graphics, rewardText,
					titleX + (titleWidth >> 1), hintY, 17, true);
		}

		GameScreen.textFont.setColorIndex(6);
		int passed = passedCount;
		int[] grades = ratings;
		// 三项统计依次滚动计数，计满后显示评分
		if (passed >= 0) {
			if (passed > 0) {
				GameScreen.textFont.drawString(EngineCanvas.graphics, statDefense, textX, textY, 20, true);
				GameScreen.textFont.drawString(EngineCanvas.graphics, "" + hurtCount + "\u6b21",
						textX + 120, textY, 24, true);
				animateRating(ratingFrames[0], grades[0], textX + iconOffset - 10, textY, 0);
			} else if (passed == 0) {
				// tickCounter is shared by all three rows and reset when each row completes. A
				// value of 0 completes on the first frame, and larger values take about
				// tickDivisor frames.
				if (tickCounter >= hurtCount) {
					// The local copy is updated too, so the next row begins counting in this same
					// frame.
					passed = ++passedCount;
					tickCounter = 0;
					GameScreen.textFont.drawString(EngineCanvas.graphics, statDefense, textX, textY, 20, true);
					GameScreen.textFont.drawString(EngineCanvas.graphics, "" + hurtCount + "\u6b21",
							textX + 120, textY, 24, true);
					animateRating(ratingFrames[0], grades[0], textX + iconOffset - 10, textY, 0);
				} else {
					// Example: 25 hits give a step of 2, and values under 10 step by 1, since
					// integer division gives 0.
					int step = hurtCount / tickDivisor;
					if (step <= 0) {
						step = 1;
					}

					tickCounter += step;
					GameScreen.textFont.drawString(EngineCanvas.graphics, statDefense, textX, textY, 20, true);
					GameScreen.textFont.drawString(EngineCanvas.graphics, "" + tickCounter + "\u6b21",
							textX + 120, textY, 24, true);
				}
			}
		}

		if (passed > 0) {
			int rowY = textY + rowSpacing;
			if (passed > 1) {
				GameScreen.textFont.drawString(EngineCanvas.graphics, statCombo, textX, rowY, 20, true);
				GameScreen.textFont.drawString(EngineCanvas.graphics, "" + maxCombo + "\u51fb",
						textX + 120, rowY, 24, true);
				animateRating(ratingFrames[1], grades[1], textX + iconOffset - 10, rowY, 0);
			} else if (passed == 1) {
				if (tickCounter >= maxCombo) {
					passed = ++passedCount;
					tickCounter = 0;
					GameScreen.textFont.drawString(EngineCanvas.graphics, statCombo, textX, rowY, 20, true);
					GameScreen.textFont.drawString(EngineCanvas.graphics, "" + maxCombo + "\u51fb",
							textX + 120, rowY, 24, true);
					animateRating(ratingFrames[1], grades[1], textX + iconOffset - 10, rowY, 0);
				} else {
					int step = maxCombo / tickDivisor;
					if (step <= 0) {
						step = 1;
					}

					tickCounter += step;
					GameScreen.textFont.drawString(EngineCanvas.graphics, statCombo, textX, rowY, 20, true);
					GameScreen.textFont.drawString(EngineCanvas.graphics, "" + tickCounter + "\u51fb",
							textX + 120, rowY, 24, true);
				}
			}
		}

		if (passed >= 2) {
			// The third row sits two spacings down, 54 pixels with the default spacing of 27.
			int rowY = textY + (rowSpacing << 1);
			if (passed > 2) {
				GameScreen.textFont.drawString(EngineCanvas.graphics, statTime, textX, rowY, 20, true);
				GameScreen.textFont.drawString(EngineCanvas.graphics, "" + clearSeconds + "\u79d2",
						textX + 120, rowY, 24, true);
				animateRating(ratingFrames[2], grades[2], textX + iconOffset - 10, rowY, 0);
			} else if (passed == 2) {
				if (tickCounter >= clearSeconds) {
					passed = ++passedCount;
					tickCounter = 0;
					GameScreen.textFont.drawString(EngineCanvas.graphics, statTime, textX, rowY, 20, true);
					GameScreen.textFont.drawString(EngineCanvas.graphics, "" + clearSeconds + "\u79d2",
							textX + 120, rowY, 24, true);
					animateRating(ratingFrames[2], grades[2], textX + iconOffset - 10, rowY, 0);
				} else {
					int step = clearSeconds / tickDivisor;
					if (step <= 0) {
						step = 1;
					}

					tickCounter += step;
					GameScreen.textFont.drawString(EngineCanvas.graphics, statTime, textX, rowY, 20, true);
					GameScreen.textFont.drawString(EngineCanvas.graphics, "" + tickCounter + "\u79d2",
							textX + 120, rowY, 24, true);
				}
			}
		}

		// accept ignores keys while this is true.
		showingResults = passed < 3;
		EngineCanvas.graphics.setColor(16777215);
		if (!showingResults) {
			if (rewards != null) {
				GameScreen.textFont.drawString(EngineCanvas.graphics, "\u5b9d\u7bb1\u5956\u52b1",
						EngineCanvas.screenWidth >> 1, listY - 20, 17, true);
			} else {
				GameScreen.textFont.drawString(EngineCanvas.graphics, emptyText,
						EngineCanvas.screenWidth >> 1, listY - 10, 17, true);
			}
		}

		if (!showingResults) {
			int ratingX = EngineCanvas.screenWidth - 30 >> 1;
			int ratingY = textY + rowSpacing * 3 + 5;
			GameScreen.textFont.drawString(EngineCanvas.graphics, ratingLabel,
					boxX + (boxWidth >> 1), ratingY - 15, 17, true);
			animateRating(ratingFrames[3], grades[3], ratingX, ratingY, 1);
			EngineCanvas.graphics.setColor(16777215);
			if (rewards != null) {
				int selected = selectedIndex;
				int left = listX;
				int[] items = rewards;
				int count = items.length;
				SpriteSheet cursorSheet = sprite.getSheet();
				// 宝箱逐个出现，全部出现后再逐个打开
				if (revealedCount < count) {
					// One more chest appears after each 1000 ms of frame time.
					if (revealTimer > 0L) {
						revealTimer -= EngineCanvas.frameTime;
					} else {
						revealTimer = 1000L;
						++revealedCount;
					}
				}

				// Each visible chest is drawn in one of three states: outline plus item icon,
				// opening animation, or idle animation, at x = listX + 30 * i.
				for (int i = 0; i < revealedCount; ++i) {
					if (hasItem[i]) {
						int cellX = left + (20 + itemGap) * i;
						int cellY = listY + 4;
						EngineCanvas.graphics.drawRect(cellX, cellY, 18, 18);
						int[] info;
						if (items[i] > 0 && (info = ItemEntry.getItemData(items[i])) != null) {
							int sheetId = info[1];
							int frame = info[2];
							SpriteSheet itemSheet = ResourceLoader.load(sheetId);
							AnimationPlayer icon;
							// A fresh player is created for each icon on every frame, looping the
							// item's frame from its own sheet.
							if ((icon = AnimationPlayer.create()) != null) {
								icon.setSheet(itemSheet);
								icon.setPosition(left + 1 + (20 + itemGap) * i, listY + 4 + 1);
								icon.startLooping(frame);
								icon.tick();
								icon.paint();
							}
						}
					} else if (isOpening[i]) {
						openFrames[i].setPosition(left + (20 + itemGap) * i, listY);
						openFrames[i].tick();
						openFrames[i].paint();
					} else {
						idleFrames[i].setPosition(left + (20 + itemGap) * i, listY);
						idleFrames[i].tick();
						idleFrames[i].paint();
					}
				}

				// Opening starts only after every chest is visible. Each chest waits 1000 ms in
				// openTimer, then plays its opening for 1000 ms in itemTimer before its item
				// shows, about 2 s per chest.
				if (pendingCount < count && revealedCount >= count) {
					if (openTimer > 0L) {
						openTimer -= EngineCanvas.frameTime;
					} else {
						isOpening[pendingCount] = true;
						if (isOpening[pendingCount]) {
							if (itemTimer > 0L) {
								itemTimer -= EngineCanvas.frameTime;
							} else {
								hasItem[fullyShownCount] = true;
								itemTimer = 1000L;
								++fullyShownCount;
								openTimer = 1000L;
								++pendingCount;
							}
						}
					}
				}

				// The last chest showing its item means all have opened. Selection then turns on,
				// and the first time, the detail panel opens for chest 0.
				if (revealedCount >= count && hasItem[count - 1]) {
					if (!selectionActive) {
						useSelectedItem();
					}

					selectionActive = true;
					EngineCanvas.graphics.setColor(65280);
					int cursorX = left + (20 + itemGap) * selected;
					int cursorY = listY + 4;
					EngineCanvas.graphics.drawRect(cursorX, cursorY, 18, 18);
					cursorSheet.drawFrame(5, left + 10 + (20 + itemGap) * selected, listY + 4 + 10, 0);
				}
			}
		}

		// Purchase hints appear once choosing is possible, at least one of the two boxes is
		// inactive, and the game is unlocked.
		if (canSelect() && ((!GameScreen.goldBox || !GameScreen.tripleBox) && GameScreen.gameUnlocked)) {
			EngineCanvas.setFillColor(-1358954496);
			EngineCanvas.fillRect(EngineCanvas.graphics, 0, 5, EngineCanvas.screenWidth, 30);
			++blinkCounter;
			if (blinkCounter % blinkPeriod == 1) {
				blinkCounter = 1;
			} else {
				GameScreen.textFont.setColorIndex(0);
				if (!GameScreen.goldBox) {
					if (PurchaseForm.isPaySwitchOn(SID_FONT_MIN) && GameScreen.gameUnlocked) {
						GameScreen.textFont.drawString(EngineCanvas.graphics, hintOne, 1, 5, 20, true);
					}
				}

				if (!GameScreen.tripleBox) {
					if (PurchaseForm.isPaySwitchOn(SID_DYNAMITE) && GameScreen.gameUnlocked) {
						GameScreen.textFont.drawString(EngineCanvas.graphics, hintTwo, 1, 20, 20, true);
					}
				}
			}
		}

		// Once the stats are done and nothing is left to claim, a 5000 ms countdown runs. Integer
		// division shows 4999 ms as 4, and at zero the screen exits.
		if ((rewards == null || usedCount >= rewards.length) && !showingResults) {
			if (timeLeft > 0L) {
				timeLeft -= EngineCanvas.frameTime;
			}

			int seconds = (int) timeLeft / 1000;
			GameScreen.textFont.setColorIndex(2);
			GameScreen.textFont.drawString(EngineCanvas.graphics, "\u5269\u4f59\u65f6\u95f4\uff1a" + seconds,
					EngineCanvas.screenWidth >> 1, EngineCanvas.screenHeight - 20, 3, true);
			if (timeLeft <= 0L) {
				exitStage();
			}
		}
	}

	/**
	 * Static, so its value is shared across instances and across the three rows in turn.
	 */
	private static int tickCounter = 0;

	private static int tickDivisor = 10;

	/**
	 * True once selection is active, or when there are no chests and the stat rows have finished.
	 */
	private boolean canSelect() {
		return selectionActive || (rewards == null && !showingResults) ? true
				: false;
	}

	/**
	 * Every type 2 message is reported as handled, even when ignored. Key bits come from params[1]
	 * and need params[0] equal to 1, and the first matching mask group decides the action.
	 */
	public final boolean accept(Message message) {
		boolean handled = false;
		int[] params = message.params;
		switch (message.type) {
		case 2:
			handled = true;
			if (!showingResults) {
				if (message.params[0] != 1) {
					return handled;
				}

				int keys;

				// Presses matching either mask are consumed without doing anything.
				if (((keys = params[1]) & 258) != 0 || (keys & 16388) != 0) {
					return handled;
				}

				// 左移选择
				if ((keys & 1032) != 0) {
					if (selectionActive) {
						// Wraps around, e.g. from index 0 with three chests to index 2.
						if (selectedIndex > 0) {
							--selectedIndex;
						} else {
							selectedIndex = rewards.length - 1;
						}
						useSelectedItem();
					}
					return handled;
				}

				// 右移选择
				if ((keys & 4112) != 0) {
					if (selectionActive) {
						// Wraps from the last chest back to 0.
						if (selectedIndex < rewards.length - 1) {
							++selectedIndex;
						} else {
							selectedIndex = 0;
						}
						useSelectedItem();
					}

					return handled;
				}

				// 确定键领取奖励
				if ((keys & 264224) != 0) {
					// The claim needs an item id above 0, and a successful pickup sets the id to
					// -1 and counts toward usedCount. So a claimed chest cannot be taken twice, and
					// a failed pickup because the bag is full leaves the chest to claim.
					if (rewards != null && selectionActive && usedCount <= rewards.length) {
						int[] items = rewards;
						int index = selectedIndex;
						if (items[index] > 0) {
							GameScreen.itemDetailPanel.onHide();
							ValueSnapshot item = ItemEntry.buildItemInfo(items[index], 1, null);
							// The failure message, replaced only when the bag accepts the item.
							String text = "\u80cc\u5305\u5df2\u6ee1\uff01";
							if (ItemStore.addItemToBag(item)) {
								++usedCount;
								int itemId;
								TaskManager.applyItemProgress(itemId = items[index], 1, 1);
								// Column 10 of the item data holds the text id of the item's name.
								int nameId = ItemEntry.getItemData(itemId)[10];
								text = "\u60a8\u83b7\u5f97\u4e86:\n" + TextLoader.getText(nameId) + "x1";
								items[index] = -1;
							}

							GameScreen.showText(text, 1000);
							GameScreen.showPopupCenter(EngineCanvas.screenWidth >> 1, EngineCanvas.screenHeight >> 1, 33);
						}

						// Once every chest is claimed the hints match the no-reward case, and
						// render's countdown begins.
						if (usedCount >= items.length) {
							GameScreen.setHintsEnabled(-1, 77, true);
						}
					}
					return handled;
				}

				// 右软键放弃奖励
				if ((keys & 524288) != 0) {
					// Leaving is blocked while chests are still being revealed or opened. With no
					// chests it is allowed as soon as the stats finish.
					if (!selectionActive && rewards != null) {
						return handled;
					}
					exitStage();
					return handled;
				}

				// # 键激活金箱子
				if ((keys & 131072) != 0) {
					// Without an active gold box and with pay switch 12 on, an unlocked game
					// schedules load 12, and a locked one gets a not-open message. Every other
					// case, including a switch that is off, shows the already-active message.
					if (canSelect()) {
						if (!GameScreen.goldBox) {
							if (PurchaseForm.isPaySwitchOn(SID_FONT_MIN)) {
								if (GameScreen.gameUnlocked) {
									GameScreen.scheduleLoad(SID_FONT_MIN);
									return handled;
								}
								GameScreen.showText("\u6b64\u529f\u80fd\u5c1a\u672a\u5f00\u653e\uff01", 1000);
								GameScreen.showPopupCenter(EngineCanvas.screenWidth >> 1, EngineCanvas.screenHeight >> 1, 33);
								return handled;
							}
						}
						GameScreen.showText("\u5df2\u7ecf\u6fc0\u6d3b\uff01", 1000);
						GameScreen.showPopupCenter(EngineCanvas.screenWidth >> 1, EngineCanvas.screenHeight >> 1, 33);
					}
					return handled;
				}

				// * 键激活三箱子
				if ((keys & 65536) != 0 && canSelect()) {
					if (!GameScreen.tripleBox && PurchaseForm.isPaySwitchOn(SID_DYNAMITE)) {
						if (GameScreen.gameUnlocked) {
							GameScreen.scheduleLoad(SID_DYNAMITE);
							return handled;
						}
						GameScreen.showText("\u6b64\u529f\u80fd\u5c1a\u672a\u5f00\u653e\uff01", 1000);
						GameScreen.showPopupCenter(EngineCanvas.screenWidth >> 1, EngineCanvas.screenHeight >> 1, 33);
						return handled;
					}
					GameScreen.showText("\u5df2\u7ecf\u6fc0\u6d3b\uff01", 1000);
					GameScreen.showPopupCenter(EngineCanvas.screenWidth >> 1, EngineCanvas.screenHeight >> 1, 33);
				}
			}
			break;
		default:
			break;
		}

		return handled;
	}
}
