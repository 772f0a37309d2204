/*
 * Shows one dialogue bubble at a time. showTalk or showTalkWithText stores the text and resets the
 * reveal state, then registers for key messages unless the type auto-closes. setupBubble then
 * loads the talker avatar and calls layoutBubble, which fills attrs with box, text and tail
 * coordinates and copies the wrapped line table into lines. Each frame, update counts down the
 * auto-close timer, and render draws the frame, reveals text a character at a time or scrolls it
 * upward, and paints the shared sheet and the avatar. accept turns key messages into paging, full
 * reveal, faster scrolling or closing, and closeTalk releases the avatar and dispatches a
 * talk-ended message.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * The type constants double as bit sets: update, setupBubble and render test them with masks
 * rather than comparing ids.
 */
public final class TalkBubble extends Actor {
	/* QTE失败弹框 */
	private static final int TYPE_QTE_FAIL = 21;

	/* QTE成功弹框 */
	private static final int TYPE_QTE_WIN = 69;

	/* QTE按键提示弹框 */
	private static final int TYPE_QTE_BTNS = 41;

	/* 对话 */
	private static final int TYPE_TALK = 129;

	/* 独白 */
	private static final int TYPE_SELF = 257;

	/**
	 * 42 is the only type here with bit 2 set, so it is the only one that closes on a timer; it
	 * also lacks bit 1, so render paints no sheet for it.
	 */
	private static final int TYPE_HELP = 42;

	/* 定时自动关闭 */
	private static final int STATE_AUTO_CLOSE = 2;

	/* 区域属性个数 */
	private static final int ATTR_COUNT = 10;

	/* 区域定义: 框的坐标与宽高 */
	private static final int IDX_X = 0;
	private static final int IDX_Y = 1;
	private static final int IDX_W = 2;
	private static final int IDX_H = 3;

	/* 区域定义: 文本锚点坐标 */
	private static final int IDX_TEXT_X = 4;
	private static final int IDX_TEXT_Y = 5;

	/* 区域定义: 文本换行宽度 */
	private static final int IDX_WRAP_W = 6;

	/* 区域定义: 尾巴坐标与锚点 */
	private static final int IDX_TAIL_X = 7;
	private static final int IDX_TAIL_Y = 8;
	private static final int IDX_TAIL_ANCHOR = 9;

	/* 对话文本全部的内容 */
	private String text;
	/* 对话文本显示开始行号 */
	private int textStart;
	/* 对话文本显示行数 */
	private int textLength; // 显示几行

	/**
	 * Key into talker.ini; render paints the avatar only while this is positive.
	 */
	private int talkId;

	/* 头像宽度 */
	private int spriteWidth;

	private AnimationPlayer avatar;

	/**
	 * Loaded once from resource 117 and shared by every bubble; nothing shown releases it.
	 */
	private static AnimationPlayer sheet;

	/**
	 * Remaining auto-close time in frameTime units; -1 keeps the bubble open, and non-auto-close
	 * types set 0, which update then ignores.
	 */
	private int timer;
	/**
	 * Reset to 0 by closeTalk, so later type checks in render and accept fall through.
	 */
	private int talkType;
	/**
	 * The default 3 is Graphics.HCENTER | Graphics.VCENTER; layoutBubble overwrites it with the
	 * text anchor.
	 */
	private int align = 3;
	private boolean hasFrame;
	/* 0号位置为行数，其后每行两项: 行末字符位置、行宽 */
	private short[] lines;

	/**
	 * closeTalk also clears this.
	 */
	public static boolean switchRight = false;

	/* 有对话框打开时为 true */
	public static boolean showing = false;

	/* 对话结束事件的类型参数（obtain 的第 4 个参数） */
	private int messageTarget = -1;

	private boolean isScrolling = false;

	/* 最后一行文字过长时，框需多留一行高度 */
	private boolean isLongText = false;

	/**
	 * Gates key handling in accept: while false, the 0x80000 close is skipped and keys in 0xc0000
	 * make accept return false.
	 */
	private static boolean enabled = true;

	/**
	 * Shared by all bubbles; render scrolls on each even value, so text moves every second frame.
	 */
	private static int scrollTick = 0;

	/**
	 * Counted down by frameTime in render once the text has scrolled fully out; TALK and SELF
	 * start it at 1000.
	 */
	private long closeDelay;

	/**
	 * Added to visibleScrollY per scroll step: 1 normally, 3 while a key in mask 0x820 is held.
	 */
	private int scrollSpeed = 1;

	/**
	 * Multiplies visibleScrollY; -1 moves the text upward.
	 */
	private int scrollOffset = -1;

	/**
	 * Wrapped text height plus line spacing from the last layoutBubble.
	 */
	private int contentHeight;

	private int clipHeight;

	private int visibleScrollY;

	/* 已显示的文字长度 */
	private int charIndex;

	private int speedCounter;

	/**
	 * Frames per revealed character: 1 after resetText, 3 for a QTE_BTNS bubble with an avatar.
	 */
	private int charStep;

	/**
	 * Each talker.ini row is keyed by an Integer talk id and is a short[]: resource id, action for
	 * QTE fail, action for other types; loaded once and shared.
	 */
	private static Hashtable talkTable;

	/**
	 * Order matters: text must be set before resetText, which may reveal all of it, and talkType
	 * before the auto-close test and setupBubble.
	 */
	public final void showTalk(int type, int content, int talk, int name,
			int time) {
		text = TextLoader.getText(content);

		StringBuffer buffer = new StringBuffer();
		buffer.append(type).append(" ").append(text).append(" talk:")
				.append(talk).append(" talkName:").append(name);
		resetText();
		TextLoader.getText(name);

		talkId = talk;

		talkType = type;

		// The QTE fail and win types set switchRight; other types clear it.
		if (talkType == TYPE_QTE_FAIL || talkType == TYPE_QTE_WIN) {
			switchRight = true;
		} else {
			switchRight = false;
		}

		if ((talkType & STATE_AUTO_CLOSE) != 0) {
			timer = time;
		} else {
			/* 非自动关闭的对话需要监听按键消息 */
			actionIds = new int[] { 2 };
			Message.register(this);
			timer = 0;
		}
		// Flag 16 marks the bubble active (update runs, text uses colour 0); flag 2 makes render
		// draw it.
		setFlag(16, true);
		setFlag(2, true);
		showing = true;
		setupBubble();
	}

	/**
	 * Same as showTalk, but wraps the given string instead of loading one by id.
	 */
	public final void showTalkWithText(int type, String content, int talk,
			int name, int time) {
		text = content;

		StringBuffer buffer = new StringBuffer();
		buffer.append(type).append(" ").append(text).append(" talk:")
				.append(talk).append(" talkName:").append(name);
		resetText();
		TextLoader.getText(name);

		talkId = talk;

		talkType = type;

		if (talkType == TYPE_QTE_FAIL || talkType == TYPE_QTE_WIN) {
			switchRight = true;
		} else {
			switchRight = false;
		}

		if ((talkType & STATE_AUTO_CLOSE) != 0) {
			timer = time;
		} else {
			/* 非自动关闭的对话需要监听按键消息 */
			actionIds = new int[] { 2 };
			Message.register(this);
			timer = 0;
		}
		setFlag(16, true);
		setFlag(2, true);
		showing = true;
		setupBubble();
	}

	/**
	 * Clamps the window against lines[0]: with 7 lines, start 6 and length 3, the length becomes
	 * 1. Before the first layout, lines is null and the values are kept as given.
	 */
	private void setVisibleRange(int start, int length) {
		textStart = start;
		textLength = length;

		if (lines == null) {
			return;
		}

		int lineCount = lines[0];

		if (textStart + textLength > lineCount) {
			textLength = lineCount - textStart;
		}

		if (textStart > lineCount) {
			textStart = lineCount;
		}
	}

	/* 根据类型加载头像并布置对话框 */
	private void setupBubble() {
		// Line spacing is set before layoutBubble because getLinesHeight uses it, and it is
		// restored to 0 at the end.
		if (attrs == null) {
			attrs = new int[ATTR_COUNT];
		}

		if ((talkType & 0x55) != 0) {
			GameScreen.textFont.lineSpacing = 0;
		} else {
			GameScreen.textFont.lineSpacing = 2;
		}

		if (sheet == null) {
			sheet = AnimationPlayer.create();
			sheet.setSheet(ResourceLoader.load(117));
			sheet.setAnchor(16);
		}

		AnimationPlayer oldAvatar = avatar;
		if (talkId > 0) {
			if (talkTable == null) {
				talkTable = ConfigReader.loadConfig("/talker.ini", 0, 1, "TALK",
						"UTF-8");
			}
			// A talk id with no entry in the table shows the bubble without an avatar.
			short[] talker = talkTable == null ? null : (short[]) talkTable
					.get(new Integer(talkId));
			SpriteSheet avatarSheet = talker == null ? null : ResourceLoader.load(talker[0]);
			if (avatarSheet == null) {
				avatar = null;
				spriteWidth = 0;
				new StringBuffer().append(
						"\u6709\u5934\u50cf\u5b9a\u4e49\uff0c\u6ca1\u6709sprite\u652f\u6301\uff01")
						.append(talkId);
			} else {
				// Width comes from the left and right bounds of frame 0 of the chosen action.
				short action = talkType == TYPE_QTE_FAIL ? talker[1] : talker[2];
				AnimationPlayer player = AnimationPlayer.create();
				avatar = player;
				player.setSheet(avatarSheet);
				player.start(action, -1);
				int[] bounds = player.getFrameInfo(action, 0);
				spriteWidth = bounds[2] - bounds[0];
			}
		} else {
			avatar = null;
			spriteWidth = 0;
		}
		// The previous avatar's sheet is released once it is replaced or dropped, so each loaded
		// avatar sheet is released once.
		if (oldAvatar != null) {
			ResourceLoader.release(oldAvatar.getSheet());
		}

		switch (talkType) {

		case TYPE_QTE_FAIL: {
			// The box is 72 high across the full width and wraps text narrower by the avatar width
			// plus 4. On a 320-high screen avatarY is 140 and the box covers rows 70 to 142, with
			// the avatar at the right edge.
			int avatarY = (EngineCanvas.screenHeight >> 1) - 20;
			int boxBottom = avatarY - 68;

			layoutBubble(EngineCanvas.screenWidth, 72, 0, boxBottom - 2, 0,
					-spriteWidth - 4, 20, 20, Graphics.BOTTOM | Graphics.LEFT,
					true);

			if (avatar != null) {
				avatar.setPosition(EngineCanvas.screenWidth, avatarY);
			}

			if (sheet != null) {
				sheet.setPosition(attrs[IDX_X] + attrs[IDX_W] - 10,
						attrs[IDX_Y] + attrs[IDX_H]);
			}
			break;
		}

		case TYPE_QTE_BTNS: {
			int screenWidth = EngineCanvas.screenWidth;
			// Screens narrower than 320 get a fixed width of 160 instead of half the screen.
			int width = screenWidth >> 1;
			if (screenWidth < 320) {
				width = 160;
			}

			if (avatar != null) {
				// With an avatar, the box fills the lower half, is inset 10 on each side and has
				// no frame, and text reveals every third frame.
				layoutBubble(EngineCanvas.screenWidth - 20,
						EngineCanvas.screenHeight >> 1, 10,
						EngineCanvas.screenHeight >> 1, 0, 0, 20, 20, 20, false);
				avatar.setPosition(EngineCanvas.screenWidth >> 1,
						EngineCanvas.screenHeight >> 1);
				avatar.setLoopCount(1);
				charStep = 3;
			} else {
				layoutBubble(width, -1, EngineCanvas.screenWidth >> 1,
						EngineCanvas.screenHeight >> 1, 0, 0, Graphics.HCENTER
								| Graphics.VCENTER, Graphics.HCENTER
								| Graphics.VCENTER, Graphics.BOTTOM
								| Graphics.HCENTER, true);
			}

			showAllText();

			// A long last line makes render draw the frame one character height taller, so the
			// sheet moves down by the same amount.
			int lineHeight = 0;
			if (isLongText) {
				lineHeight = GameScreen.textFont.charHeight;
			}
			if (sheet != null) {
				sheet.setPosition(attrs[IDX_X] + attrs[IDX_W] - 10,
						attrs[IDX_Y] + attrs[IDX_H] + lineHeight);
			}
			break;
		}

		case TYPE_HELP: {
			int screenWidth = EngineCanvas.screenWidth;
			int width = screenWidth >> 1;
			if (screenWidth < 320) {
				width = 160;
			}

			// Centred a third of the way down with no tail; setVisibleChars then reveals every
			// line of the first window at once.
			layoutBubble(width, -1, EngineCanvas.screenWidth >> 1,
					EngineCanvas.screenHeight / 3 - 2, 0, 0, Graphics.HCENTER
							| Graphics.VCENTER, Graphics.HCENTER
							| Graphics.VCENTER, -1, true);

			setVisibleChars(textStart + textLength);
			break;
		}

		case TYPE_QTE_WIN: {
			// The box top sits 90 above the bottom edge; text starts spriteWidth + 20 to the right
			// and wraps that much narrower, leaving room for the avatar at x 0.
			int avatarY = EngineCanvas.screenHeight - 20;
			int boxBottom = avatarY - 68;

			layoutBubble(EngineCanvas.screenWidth, 72, 0, boxBottom - 2,
					spriteWidth + 20, -spriteWidth - 20, 20, 20,
					Graphics.BOTTOM | Graphics.RIGHT, true);

			if (avatar != null) {
				avatar.setPosition(0, avatarY);
			}

			if (sheet != null) {
				sheet.setPosition(attrs[IDX_TEXT_X] - 10, attrs[IDX_Y]
						+ attrs[IDX_H]);
			}
			break;
		}

		case TYPE_TALK:
		case TYPE_SELF: {
			int screenWidth = EngineCanvas.screenWidth;
			int width = screenWidth >> 1;
			if (screenWidth < 320) {
				width = 160;
			}

			// Reset here because accept raises scrollSpeed while a key is held.
			scrollSpeed = 1;
			/* 滚动偏移系数 */
			scrollOffset = -1;
			closeDelay = 1000L;

			int textY = EngineCanvas.screenHeight >> 1;
			int textX = EngineCanvas.screenWidth >> 1;
			// Without an avatar on a 240x320 screen, the box is 160 by 160 centred at (120, 160),
			// so attrs gets x 40 and y 80.
			if (avatar != null) {
				layoutBubble(EngineCanvas.screenWidth - 50, textY - 30, 25,
						textY, 0, 0, 20, 17, Graphics.BOTTOM
								| Graphics.HCENTER, false);
				avatar.setPosition(textX, textY);
				avatar.setLoopCount(1);
			} else {
				layoutBubble(width, textY, textX, textY, 0, 0, 3, 3,
						Graphics.BOTTOM | Graphics.HCENTER, true);
			}

			showAllText();
			// All lines are drawn, not only those that fit, since the text scrolls through the
			// clip window.
			textLength = lines[0];

			if (sheet != null) {
				sheet.setPosition(textX, EngineCanvas.screenHeight - 10);
			}
			break;
		}

		default:
			break;
		}

		/* 还原行距 */
		GameScreen.textFont.lineSpacing = 0;
	}

	/**
	 * Graphics bits: TOP 16, BOTTOM 32, VCENTER 2, LEFT 4, RIGHT 8, HCENTER 1. A negative h sizes
	 * the box to the text plus 4. Text anchors inset by 2, except centred axes, which render
	 * shifts by half the box. A positive tailAnchor puts the tail 2 above the box, and -1 leaves
	 * the previous tail values.
	 */
	public final void layoutBubble(int w, int h, int x, int y, int offsetX,
			int extraWidth, int boxAnchor, int anchor, int tailAnchor,
			boolean hasFrame) {
		attrs[IDX_W] = w;
		attrs[IDX_WRAP_W] = attrs[IDX_W] + extraWidth;

		short[] wrapped = GameScreen.textFont.wrapText(text, attrs[IDX_WRAP_W]);
		int textHeight = GameScreen.textFont.getLinesHeight(wrapped[0])
				+ GameScreen.textFont.lineSpacing;
		contentHeight = textHeight;

		isLongText = false;

		/* 最后一行宽度接近换行宽度时视为长文本 */
		if (talkType == TYPE_QTE_BTNS
				&& wrapped[wrapped[0] << 1] + 20 >= attrs[IDX_WRAP_W]) {
			isLongText = true;
		}

		if (h < 0) {
			/* 高度按文本自适应 */
			attrs[IDX_H] = textHeight + 4;
		} else {
			attrs[IDX_H] = h;
		}

		/* 框的锚点 */
		if ((boxAnchor & Graphics.TOP) != 0) {
			attrs[IDX_Y] = y;
		} else if ((boxAnchor & Graphics.BOTTOM) != 0) {
			attrs[IDX_Y] = y - attrs[IDX_H];
		} else if ((boxAnchor & Graphics.VCENTER) != 0) {
			attrs[IDX_Y] = y - (attrs[IDX_H] >> 1);
		}
		if ((boxAnchor & Graphics.LEFT) != 0) {
			attrs[IDX_X] = x;
		} else if ((boxAnchor & Graphics.RIGHT) != 0) {
			attrs[IDX_X] = x - attrs[IDX_W];
		} else if ((boxAnchor & Graphics.HCENTER) != 0) {
			attrs[IDX_X] = x - (attrs[IDX_W] >> 1);
		}

		/* 文本锚点坐标计算 */
		if ((anchor & Graphics.TOP) != 0) {
			attrs[IDX_TEXT_Y] = attrs[IDX_Y] + 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			attrs[IDX_TEXT_Y] = attrs[IDX_Y] + attrs[IDX_H] - 2;
		} else if ((anchor & Graphics.VCENTER) != 0) {
			attrs[IDX_TEXT_Y] = attrs[IDX_Y];
		}
		if ((anchor & Graphics.LEFT) != 0) {
			attrs[IDX_TEXT_X] = attrs[IDX_X] + 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			attrs[IDX_TEXT_X] = attrs[IDX_X] + attrs[IDX_W] - 2;
		} else if ((anchor & Graphics.HCENTER) != 0) {
			attrs[IDX_TEXT_X] = attrs[IDX_X];
		}

		if (tailAnchor > 0) {
			attrs[IDX_TAIL_ANCHOR] = tailAnchor;
			attrs[IDX_TAIL_Y] = attrs[IDX_Y] - 2;
			attrs[IDX_TAIL_X] = EngineCanvas.screenWidth >> 1;
			if ((tailAnchor & Graphics.LEFT) != 0) {
				attrs[IDX_TAIL_X] = attrs[IDX_X] + 20;
			} else if ((tailAnchor & Graphics.RIGHT) != 0) {
				attrs[IDX_TAIL_X] = attrs[IDX_X] + attrs[IDX_W] - 20;
			} else if ((tailAnchor & Graphics.HCENTER) != 0) {
				attrs[IDX_TAIL_X] = attrs[IDX_X] + (attrs[IDX_W] >> 1);
			}
		}

		attrs[IDX_TEXT_X] += offsetX;

		align = anchor;
		this.hasFrame = hasFrame;

		lines = new short[wrapped.length];
		System.arraycopy(wrapped, 0, lines, 0, wrapped.length);

		setVisibleRange(0, GameScreen.textFont.getLinesFitting(attrs[IDX_H]));
	}

	/**
	 * For auto-close types, the timer drops by frameTime, floored at 0, and the bubble closes on
	 * the first update that finds it at 0; a start value of 0 closes at once.
	 */
	protected final void update() {
		if (!hasFlag(16)) {
			return;
		}

		int timer = this.timer;
		if (timer == -1) {
			/* 持续显示 */
			return;
		}
		if ((talkType & STATE_AUTO_CLOSE) != 0) {
			/* 自动消失 */
			if (timer > 0) {
				int left = timer - EngineCanvas.frameTime;
				if (left < 0) {
					left = 0;
				}
				this.timer = left;
				return;
			}
			this.timer = 0;
			closeTalk();
		}
	}

	/**
	 * Clears shared static state, unregisters from key messages and sends event 0. Callers that
	 * need talkType afterwards must save it first, as render and accept do.
	 */
	public final void closeTalk() {
		if (avatar != null) {
			ResourceLoader.release(avatar.getSheet());
			avatar.reset();
			avatar = null;
		}

		clearFlags();
		showing = false;
		timer = 0;
		talkType = 0x0;
		visibleScrollY = 0;
		switchRight = false;
		GameScreen.textFont.lineSpacing = 0;
		Message.unregister(this);
		sendTalkEvent(0);
	}

	/**
	 * Dispatches a type 3 message with params {0x82, arg}: arg 0 on every close, 1 when a QTE fail
	 * or win bubble finishes.
	 */
	private void sendTalkEvent(int arg) {
		Message.dispatch(Message.obtain(3, new int[] { 0x82, arg }, null,
				messageTarget, -1));
	}

	protected final void render() {

		if (!hasFlag(2))
			return;

		int extraHeight = 0;
		if (isLongText) {
			extraHeight = GameScreen.textFont.charHeight;
		}


		if (hasFrame) {
			/* 外框 */
			MenuScreen.drawFrame(attrs[IDX_X], attrs[IDX_Y], attrs[IDX_W], attrs[IDX_H] + extraHeight);
		}

		if (text != null) {
			// closeTalk below clears talkType, so the clip is restored by the type the frame began with
			int type = talkType;
			/* 统一处理锚点调整 */
			int textX = attrs[IDX_TEXT_X];
			int textY = attrs[IDX_TEXT_Y];

			if ((align & Graphics.HCENTER) != 0) {
				textX = textX + (attrs[IDX_W] >> 1);
			}

			if ((align & Graphics.VCENTER) != 0) {
				textY = textY + (attrs[IDX_H] >> 1);
			}

			if (talkType == TYPE_TALK || talkType == TYPE_SELF) {
				// Example: a box height of 160 gives clipHeight 140. Text starts 140 below the
				// anchor and rises by scrollSpeed every second frame. The countdown begins once
				// visibleScrollY reaches clipHeight plus contentHeight.
				clipHeight = attrs[IDX_H] - 20;
				int baseY = attrs[IDX_TEXT_Y] + clipHeight;

				/* 每两帧滚动一次 */
				if (scrollTick % 2 == 0) {
					scrollTick = 0;
					visibleScrollY += scrollSpeed;
				}
				scrollTick++;
				textY = baseY + scrollOffset * visibleScrollY;

				/* 文本滚出后延时关闭 */
				if (visibleScrollY - clipHeight >= contentHeight) {
					closeDelay -= EngineCanvas.frameTime;
					if (closeDelay <= 0L) {
						closeTalk();
					}
				}

				EngineCanvas.graphics.setClip(attrs[IDX_TEXT_X], attrs[IDX_TEXT_Y],
						attrs[IDX_W], attrs[IDX_H]);
			}

			// A bubble left inactive after a QTE ends draws in colour 14 with formatting off,
			// which is switched back on after drawing.
			if (hasFlag(16)) {
				GameScreen.textFont.setColorIndex(0);
			} else {
				GameScreen.textFont.setColorIndex(14);
				TextRenderer.setFormatEnabled(false);
			}

			/* 逐字显示 */
			String displayText;
			// The shown prefix is padded with setLength to the full length so the end offsets in
			// lines still fit the string. charIndex stops at the end of the last visible line and
			// advances once every charStep frames.
			if (charIndex >= 0 && charIndex < this.text.length()) {
				StringBuffer buffer = new StringBuffer(this.text.substring(0,
						charIndex));
				buffer.setLength(this.text.length());
				speedCounter++;
				if (charIndex < lines[1 + (textStart + textLength - 1 << 1)]
						&& speedCounter % charStep == 0) {
					charIndex++;
				}
				displayText = buffer.toString();
			} else {
				displayText = this.text;
			}

			GameScreen.textFont.drawWrapped(EngineCanvas.graphics, displayText,
					lines, textX, textY, textStart, textLength, align, -1);

			TextRenderer.setFormatEnabled(true);

			// Translucent black bars 10 high cover the top and bottom of the box, then the clip
			// returns to the full screen.
			if (type == TYPE_TALK || type == TYPE_SELF) {
				EngineCanvas.setFillColor(0xaf000000);

				// 绘制Dialog上下底边
				EngineCanvas.fillRect(EngineCanvas.graphics, attrs[IDX_TEXT_X],
						attrs[IDX_TEXT_Y], attrs[IDX_W], 10);
				EngineCanvas.fillRect(EngineCanvas.graphics, attrs[IDX_TEXT_X],
						attrs[IDX_TEXT_Y] + attrs[IDX_H] - 10, attrs[IDX_W], 10);

				EngineCanvas.graphics.setClip(0, 0, EngineCanvas.screenWidth,
						EngineCanvas.screenHeight);
			}
		}

		// Bit 1 is set in every type except TYPE_HELP, and talkType is 0 after close, so a closed
		// bubble paints no sheet.
		if (sheet != null && (talkType & 1) != 0) {
			sheet.paint();
			sheet.tick();
		}

		if (talkId > 0 && avatar != null) {
			avatar.paint();
			avatar.tick();
		}
	}

	/**
	 * enable and disable flip the key gate shared by all bubbles.
	 */
	public static void enable() {
		enabled = true;
	}

	public static void disable() {
		enabled = false;
	}

	/**
	 * Handles key messages of type 2: params[0] is 1 on press and 0 on release, and params[1]
	 * holds the key bits. Except for keys in 0xc0000, accept returns true and resets the QTE
	 * screen once a successful QTE has finished.
	 */
	public final boolean accept(Message msg) {
		switch (msg.type) {

		case 2: {
			int[] params = msg.params;
			int keyState = params[1];
			if (enabled && (keyState & 0x80000) != 0) {
				switch (talkType) {
				case TYPE_QTE_BTNS:
					closeTalk();
					break;
				default:
					break;
				}
			}

			if ((keyState & 0xc0000) != 0) {
				return enabled;
			}

			if (params[0] == 1) {
				if ((keyState & 0x820) != 0) {
					switch (talkType) {
					case TYPE_QTE_FAIL:
					case TYPE_QTE_WIN: {
						// When lines remain, a press either pages forward (if the last visible
						// line is fully shown) or reveals up to its end. For example, 7 lines
						// shown 3 at a time go 0-2, 3-5, then 6 alone after clamping.
						if (textStart + textLength < lines[0]) {
							int end = textStart + textLength;
							boolean textEnd = charIndex >= lines[1 + (end - 1 << 1)];
							if (textEnd) {
								setVisibleRange(textStart + textLength,
										textLength);
								break;
							}
							setVisibleChars(textStart + textLength);
							break;
						}
						// On the last page, a press closes the bubble once all text is shown;
						// otherwise it reveals the rest.
						boolean textEnd = charIndex >= (text != null ? text
								.length() : 0);
						if (textEnd) {
							int type = talkType;
							closeTalk();
							// The closed bubble stays drawn, inactive, and event 1 asks for the
							// next queued talk at once.
							if (type != TYPE_QTE_FAIL && type != TYPE_QTE_WIN) {
								break;
							}
							setFlag(16, false);
							setFlag(2, true);
							sendTalkEvent(1);
							break;
						}
						showAllText();
						break;
					}

					case TYPE_QTE_BTNS:
						closeTalk();
						break;

					case TYPE_TALK:
					case TYPE_SELF:
						/* 按下加速滚动 */
						scrollSpeed = 3;
						break;

					default:
						break;
					}
				}
				break;
			}

			if (params[0] == 0 && (keyState & 0x820) != 0) {
				switch (talkType) {
				case TYPE_TALK:
				case TYPE_SELF:
					/* 松开恢复滚动速度 */
					scrollSpeed = 1;
					break;
				default:
					break;
				}
			}
			break;
		}

		default:
			break;
		}

		if (QteScreen.qteSuccess && QteScreen.qteFinished) {
			GameScreen.qteScreen.resetState();
		}

		return true;
	}

	/**
	 * After a successful QTE the text appears in full at once; otherwise the reveal restarts at
	 * character 0, one character per frame.
	 */
	private void resetText() {
		if (QteScreen.qteSuccess) {
			showAllText();
			return;
		}
		charIndex = 0;
		speedCounter = 0;
		charStep = 1;
	}

	/**
	 * charIndex equal to the text length makes render draw the whole string.
	 */
	private void showAllText() {
		if (text != null) {
			charIndex = text.length();
		}
	}

	/**
	 * Reveals through the end of line lineCount: lineCount 3 reads lines[5], the end offset of the
	 * third line. lineCount must be at least 1, and lines must already be set.
	 */
	private void setVisibleChars(int lineCount) {
		charIndex = lines[1 + (lineCount - 1 << 1)];
	}

}
