/*
 * Base for map objects that keep a pixel position in fixed point with 8 fractional bits, a sprite
 * player with up to eight swappable images, a flag word, key and facing state, and a key that
 * indexes GameMidlet.spriteRegistry. The x, y and z setters keep packedPos in step so it can serve
 * as a sort key. A view comes either from a view definition id, whose entry names a sprite
 * resource and eight image ids, or straight from a sprite resource id. ensureView, applyViewDef
 * and setSpriteData load these lazily, and reset releases them. A subclass runs update,
 * updateScreenPos and render, and messages reach accept through dispatch.
 */
import javax.microedition.lcdui.Image;

public abstract class Actor implements Handler {

	int key;

	/**
	 * An actor counts as gone once hp drops to zero or below, so an actor whose hp is still the
	 * default 0 already reports gone.
	 */
	public boolean isGone() {
		return this.hp <= 0;
	}

	/**
	 * Returns the sprite sheet and the image slots to their loaders and puts the view, position,
	 * motion, key and flag fields back to their starting values. It then unlinks this actor's key
	 * from the registry; the key becomes -1 only at the end because the bucket lookup needs its
	 * old value.
	 */
	public void reset() {
		this.actionIds = null;
		if (this.sprite != null) {
			ResourceLoader.release(this.sprite.getSheet());
			this.sprite.setSheet(null);
		}

		if (this.images != null) {
			// Walks all eight slots, whatever each one holds.
			for (int i = 0; i < 8; i++) {
				ImageCache.release(this.images[i]);
			}
			this.images = null;
		}

		this.viewDef = null;
		this.viewId = -1;
		this.frameIndex = -1;
		this.viewDefId = -1;

		this.layerId = 0;

		this.xFixed = 0;
		this.yFixed = 0;
		this.zFixed = 0;
		this.screenY = (this.screenX = 0);
		this.paused = false;
		this.autoSort = true;
		this.speedX = (this.speedY = 0);
		this.dx = (this.dy = 0);
		this.keyMask = 0;

		this.lastKeyMask = 0;

		this.extra = -1;
		this.flags = 0;

		// remove this actor's entry from the global key table
		IntHashtable table = GameMidlet.spriteRegistry;
		// Drops the table's keys array before the buckets change.
		table.keys = null;
		int index;
		if (table.sizeIsPowerOfTwo) {
			// The bucket index is the key with its sign bit masked off, then masked by length-1
			// for a power-of-two table or taken modulo the length; e.g. key 37 in 16 buckets lands
			// in 37 & 15 = 5.
			index = this.key & 0x7fffffff & table.buckets.length - 1;
		} else {
			index = (this.key & 0x7fffffff) % table.buckets.length;
		}
		IntHashtableEntry entry = table.buckets[index];
		if (entry != null) {
			IntHashtableEntry prev = null;
			// Only the first entry with a matching key is unlinked, and count drops only when one
			// is found.
			do {
				if (entry.key == this.key) {
					if (prev == null) {
						table.buckets[index] = entry.next;
					} else {
						prev.next = entry.next;
					}
					table.count--;
					break;
				}
				prev = entry;
			} while ((entry = entry.next) != null);
		}
		this.key = -1;
	}

	public void onTick(int state) {
	}

	public final boolean isLocked() {
		// Tests the same bit that Npc's update, render and accept check before doing anything.
		return (this.flags & ACTOR_FLAG_ZSTANDINGBYTRIGGER) != 0;
	}

	public final void setKey(int key) {
		this.key = key;
	}

	public final int getKey() {
		return this.key;
	}

	/**
	 * Same field as getKey: id and key are one value.
	 */
	public final int getId() {
		return this.key;
	}

	public final void setId(int id) {
		this.key = id;
	}

	public final int[] getArgs() {
		return this.actionIds;
	}

	public final void setLayerId(int layerId) {
		this.layerId = layerId;
	}

	public final void setX(int x) {
		// Pixel coordinates are stored shifted left by 8, so x = 10 is kept as 2560; setXFixed
		// takes the shifted form directly.
		setXFixed(x << 8);
	}

	public final void setY(int y) {
		setYFixed(y << 8);
	}

	public final void setZ(int z) {
		this.zFixed = z << 8;
		updateSortKey();
	}

	public final void setPosition(int x, int y) {
		setX(x);
		setY(y);
	}

	public final void setXFixed(int x) {
		this.xFixed = x;
		updateSortKey();
	}

	public final void setYFixed(int y) {
		this.yFixed = y;
		updateSortKey();
	}

	public final void placeAt(int x, int y, boolean syncScreen) {
		// Writes both fixed coordinates directly; packedPos and the screen position are not
		// touched here, and syncScreen is not read.
		this.xFixed = x;
		this.yFixed = y;
	}

	public final int getX() {
		return EngineCanvas.fromFixed(this.xFixed);
	}

	public final int getY() {
		return EngineCanvas.fromFixed(this.yFixed);
	}

	public final int getZ() {
		// Unlike getX and getY, this returns the value still shifted by 8.
		return this.zFixed;
	}

	private void updateSortKey() {
		// Packs z, y and x pixels as z<<16 + y<<8 + x, e.g. z 1, y 2, x 3 gives 66051; the
		// ordering z, then y, then x holds only while x and y stay in 0..255.
		this.packedPos = (EngineCanvas.fromFixed(this.zFixed) << 16)
				+ (EngineCanvas.fromFixed(this.yFixed) << 8) + EngineCanvas.fromFixed(this.xFixed);
	}

	public final int getPackedPos() {
		return this.packedPos;
	}

	protected final void setViewId(int viewId) {
		this.viewId = viewId;
	}

	public final int getViewDefId() {
		return this.viewDefId;
	}

	public final short[] getViewDef() {
		return this.viewDef;
	}

	public final void setFlag(int flag, boolean on) {
		if (on)
			this.flags |= flag;
		else
			this.flags &= ~flag;
	}

	public final boolean hasFlag(int flag) {
		return (this.flags & flag) != 0;
	}

	public final void clearFlags() {
		this.flags = 0;
	}

	public void setSpriteData(SpriteSheet sprites) {
		// A null sheet is ignored and the current player kept; the player is created on first use
		// and then reused.
		if (sprites == null)
			return;
		if (this.sprite == null)
			this.sprite = AnimationPlayer.create();
		this.sprite.setSheet(sprites);
	}

	protected final void init(int viewDefIndex,
			short[] inlineDef, int initFrame) {
		// Records the definition id, copies its eight image ids or the given inline ones, takes
		// initFrame only when it is not negative, then loads the sprite and images.
		this.viewDefId = viewDefIndex;
		loadViewDef(inlineDef);
		if (initFrame >= 0) {
			this.frameIndex = initFrame;
		}
		applyViewDef();
	}

	private void loadViewDef(short[] data) {
		// A cached definition holds the resource id at index 2 and the eight image ids from index
		// 3, while an inline array holds just the eight ids from index 0. Either way they are
		// copied into this actor's own array, so later edits stay per instance.
		int offset = 0;
		if (data == null) {
			data = CharViewCache.getCharView(this.viewDefId);
			if (data == null) {
				// an unknown id takes definition 1, as applyViewDef does
				data = CharViewCache.getCharView(1);
			}
			offset = 3;
		}
		if (this.viewDef == null) {
			this.viewDef = new short[8];
		}
		System.arraycopy(data, offset, this.viewDef, 0, 8);
	}

	protected final void ensureView() {
		// Without a definition id the sprite comes from viewId alone and the current frame
		// restarts; with one, the whole definition is reapplied.
		if (this.viewDefId == -1) {
			if (this.viewId >= 0) {
				setSpriteData(ResourceLoader.load(this.viewId));
				setFrame(this.frameIndex, -1);
			}
		} else {
			applyViewDef();
		}
	}

	private void applyViewDef() {
		// An unknown definition id is replaced by 1 and kept. A negative resource id in slot 2
		// leaves sprite, frame and images as they are.
		short[] def = CharViewCache.getCharView(this.viewDefId);
		if (def == null) {
			new StringBuffer().append("设置的View define ID错误! layerID:").append(this.layerId)
					.append(" charViewDef:").append(this.viewDefId);
			this.viewDefId = 1;
			def = CharViewCache.getCharView(this.viewDefId);
		}
		int resId = def[2];
		if (resId >= 0) {
			// reload the sprite sheet only when the resource changed
			if (resId != this.viewId) {
				this.viewId = resId;
				if (this.sprite != null) {
					// The old sheet goes back to ResourceLoader before the new one is loaded.
					ResourceLoader.release(this.sprite.getSheet());
				}
				setSpriteData(ResourceLoader.load(this.viewId));
			} else if (this.sprite == null) {
				setSpriteData(ResourceLoader.load(this.viewId));
			}
			// The frame restarts with loop count -1 even when the sheet was not reloaded.
			setFrame(this.frameIndex, -1);
			// per-instance image ids take precedence over the shared definition
			int defBase = 3;
			short[] fromView = def;
			if (this.viewDef != null) {
				fromView = this.viewDef;
				defBase = 0;
			}
			for (int i = 0; i < 8; i++) {
				setImage(i, fromView[(defBase + i)]);
			}
		}
	}

	private void setImage(int index, int resId) {
		// Slots outside 0..7 and actors without a sprite player are ignored; the slot's previous
		// image is released before the new one is fetched.
		if (this.sprite == null)
			return;
		if ((index < 0) || (index >= 8))
			return;
		if (this.images == null) {
			this.images = new Image[8];
		}
		if (this.images[index] != null) {
			ImageCache.release(this.images[index]);
		}
		this.images[index] = ImageCache.loadImageById(resId);
	}

	public final void setViewDefEntry(int index, int resId) {
		// Negative ids and ids equal to the current entry are ignored. When no images exist yet,
		// the shared definition is copied in first, so the other seven slots start from it.
		if (this.viewDef[index] == resId)
			return;
		if (resId < 0)
			return;
		if (this.images == null) {
			loadViewDef(null);
		}
		this.viewDef[index] = ((short) resId);
		setImage(index, resId);
	}

	public final void setSpriteListener(FrameListener listener) {
		// Builds the view first so the listener has a player to go to; if there is still none, the
		// call does nothing.
		if (this.sprite == null)
			ensureView();
		if (this.sprite != null) {
			this.sprite.setListener(listener);
		}
	}

	protected final void setFrameFixed(int frame) {
		// Only records the frame; the player picks it up on the next ensureView or applyViewDef.
		this.frameIndex = frame;
	}

	protected final void setFrame(int frame, int loopCount) {
		this.frameIndex = frame;
		if (this.sprite != null) {
			this.sprite.startAt(frame, loopCount, true);
		}
	}

	protected final void updateSprite() {
		// Ticks the animation until the player reports done, and while autoSort is on it adds this
		// actor to GameScreen's active list on every call.
		if (this.sprite == null)
			return;
		if (!this.sprite.isDone()) {
			this.sprite.tick();
		}
		if (this.autoSort)
			GameScreen.addActiveSprite(this);
	}

	protected void update() {
		updateSprite();
	}

	public final void updateScreenPos() {
		// Screen position is the pixel position minus the camera's pixel position, or the world
		// position when there is no camera.
		if (GameScreen.camera == null) {
			this.screenX = EngineCanvas.fromFixed(this.xFixed);
			this.screenY = EngineCanvas.fromFixed(this.yFixed);
		} else {
			this.screenX = (EngineCanvas.fromFixed(this.xFixed) - EngineCanvas.fromFixed(GameScreen.camera.xFixed));
			this.screenY = (EngineCanvas.fromFixed(this.yFixed) - EngineCanvas.fromFixed(GameScreen.camera.yFixed));
		}
	}

	protected void render() {
		renderSprite();
	}

	public final void renderSprite() {
		// Builds the view on first draw if needed. This actor's images are written into the
		// sheet's images field just before painting, so the sheet draws with them.
		AnimationPlayer player = this.sprite;
		if (player == null) {
			ensureView();
			player = this.sprite;
			if (player == null)
				return;
		}
		if (player.getSheet() == null)
			return;

		if (this.images != null) {
			SpriteSheet sheet = player.getSheet();
			sheet.images = this.images;
		}

		player.setPosition(this.screenX, this.screenY);
		player.paint();
	}

	public final int[] getAttrs() {
		return this.attrs;
	}

	public final int getAttr(int index) {
		return this.attrs[index];
	}

	public final int[] getActionIds() {
		return this.actionIds;
	}

	public void setKeyState(int key, boolean pressed) {
		// Keeps a bit set of held keys: a press ORs the key bits in and a release clears them,
		// e.g. mask 6 with key 2 released leaves 4.
		if (pressed) {
			this.keyMask |= key;
		} else
			this.keyMask &= (key ^ 0xFFFFFFFF);
		new StringBuffer().append(
				pressed ? "按键：" : "释放键：").append(key);
	}

	public final void setFacing(int bits) {
		// When the masked input has none of the bits in 0x551E and the current facing none of
		// 0x1418, the default 4112 is used; a result of 0 leaves facing unchanged.
		bits &= -0x4107;
		if (((bits & 0x551E) == 0)
				&& ((this.facing & 0x1418) == 0)) {
			bits = 4112;
		}
		if (bits != 0) {
			this.facing = bits;
		}
	}

	public void setExtra(int extra) {
		this.extra = extra;
	}

	public final int getDir() {
		// The masks are tested in order, so the first group that matches decides; no match gives
		// 0, the same as the first group.
		if ((this.facing & 0x102) != 0)
			return 0;
		if ((this.facing & 0x4004) != 0)
			return 2;
		if ((this.facing & 0x408) != 0)
			return 3;
		if ((this.facing & 0x1010) != 0) {
			return 1;
		}
		return 0;
	}

	// moves in steps of at most half a tile, clamped to the map and stopped by blocked tiles
	protected final boolean moveWithCollision(
			int distX, int distY, boolean ignorePart, boolean requireBothAxes) {
		// distX and distY are distances in fixed units and are expected to be non-negative; each
		// axis' direction comes from dx and dy, which multiply the step.
		int half = GameScreen.tileSize >> 1;
		int maxX = GameScreen.mapWidth - half;
		int maxY = GameScreen.mapHeight - half;
		// once set, the blocked flags stay set for the rest of the move
		boolean blockedX = false;
		boolean blockedY = false;
		boolean reached = true;

		int dirX = this.dx;
		int dirY = this.dy;
		int curX = this.xFixed;
		int curY = this.yFixed;

		int moveX = distX;
		int moveY = distY;

		while ((moveX > 0) || (moveY > 0)) {
			int safeX = EngineCanvas.fromFixed(curX);
			int safeY = EngineCanvas.fromFixed(curY);

			// Each step is capped at half a tile in fixed units: with tileSize 16, half is 8 and
			// the cap 2048, so a distX of 5000 moves in steps of 2048, 2048 and 904.
			int stepX = moveX > half << 8 ? half << 8 : moveX;
			int stepY = moveY > half << 8 ? half << 8 : moveY;

			int nextX = curX + stepX * dirX;
			int nextY = curY + stepY * dirY;

			// The position is kept at least half a tile inside the map on each side; reaching that
			// limit marks the axis blocked.
			if (EngineCanvas.fromFixed(nextX) < half) {
				nextX = half << 8;
				blockedX = true;
			} else if (EngineCanvas.fromFixed(nextX) > maxX) {
				nextX = maxX << 8;
				blockedX = true;
			}

			if (EngineCanvas.fromFixed(nextY) < half) {
				nextY = half << 8;
				blockedY = true;
			} else if (EngineCanvas.fromFixed(nextY) > maxY) {
				nextY = maxY << 8;
				blockedY = true;
			}

			curX = nextX;
			curY = nextY;
			// On a blocked tile, each axis is tried alone against the other axis' last free
			// coordinate to find which one caused the hit.
			if ((!ignorePart)
					&& (GameScreen.isBlockedAt(EngineCanvas.fromFixed(curX),
					EngineCanvas.fromFixed(curY)))) {
				if (GameScreen.isBlockedAt(EngineCanvas.fromFixed(curX), safeY)) {
					moveX = 0;
					curX = safeX << 8;
					blockedX = true;
				}
				if (GameScreen.isBlockedAt(safeX, EngineCanvas.fromFixed(curY))) {
					moveY = 0;
					curY = safeY << 8;
					blockedY = true;
				} else if (moveX != 0) {
					// Neither axis alone is blocked, only the diagonal: both go back to the last free
					// position.
					curX = safeX << 8;
					curY = safeY << 8;
				}

			}

			// With requireBothAxes any blocked axis ends the move as failed. Otherwise the move
			// fails only when both are blocked, and a single blocked axis is zeroed and set back
			// to its last free coordinate while the other axis goes on.
			if (requireBothAxes) {
				if ((blockedX | blockedY)) {
					reached = false;
					break;
				}
			} else {
				if ((blockedX & blockedY)) {
					reached = false;
					break;
				}
				if (blockedX) {
					moveX = 0;
					curX = safeX << 8;
				}
				if (blockedY) {
					moveY = 0;
					curY = safeY << 8;
				}

			}

			// A zeroed axis goes negative here, which the loop condition treats as finished.
			moveX -= stepX;
			moveY -= stepY;
		}
		// The reached position is stored even when the move fails, which also refreshes packedPos.
		setXFixed(curX);
		setYFixed(curY);

		return reached;
	}

	public final int getSpriteHeight(int index, int frame) {
		// Returns 0 without a sheet or a current animation; otherwise bottom minus top of the
		// frame info for arguments 2 and 0.
		if ((this.sprite == null) || (this.sprite.getSheet() == null)
				|| (this.sprite.getAnimation() < 0)) {
			return 0;
		}

		int[] info = this.sprite.getFrameInfo(2, 0);
		return info[3] - info[1];
	}

	public final int[] getBounds(int direction, int x, int y) {
		// Returns null without a sprite player; otherwise a new four-int array filled by the
		// sheet.
		int[] bounds = null;
		if (this.sprite != null) {
			bounds = new int[4];
			SpriteSheet sheet = this.sprite.getSheet();
			sheet.computeBounds(direction, x, y, bounds, 0, false);
		}
		return bounds;
	}

	public boolean isOnScreen() {
		// Works in world pixels rather than screenX and screenY, so it does not rely on
		// updateScreenPos having run.
		if ((this.sprite == null) || (this.sprite.getSheet() == null))
			return false;
		int[] bounds = null;
		if (this.sprite == null) {
			bounds = null;
		} else {
			AnimationPlayer player = this.sprite;
			int x = EngineCanvas.fromFixed(this.xFixed);
			int y = EngineCanvas.fromFixed(this.yFixed);
			bounds = player
					.getTransformedBounds(
							x,
							y, this.sprite.getFlags());
		}
		if (bounds == null)
			return false;
		// Compares world-space bounds with the camera rectangle; camera must be non-null here.
		return EngineCanvas.intersects(
				bounds[0],
				bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1],
				EngineCanvas.fromFixed(GameScreen.camera.xFixed),
				EngineCanvas.fromFixed(GameScreen.camera.yFixed),
				EngineCanvas.screenWidth, EngineCanvas.screenHeight);
	}

	/**
	 * Subclasses handle a message here and return whether it was consumed; dispatch drops that
	 * result.
	 */
	public abstract boolean accept(Message message);

	public final void dispatch(Message message) {
		accept(message);
	}

	protected Actor parent;
	protected int hp;
	protected int mp;
	/**
	 * Action ids handed out through getArgs and getActionIds; reset clears them.
	 */
	int[] actionIds;
	protected int layerId;
	/**
	 * Fixed-point pixel positions; go through setXFixed and setYFixed so packedPos stays current.
	 */
	protected int xFixed;
	protected int yFixed;
	private int zFixed;
	private int packedPos;
	protected int screenX;
	protected int screenY;
	public boolean paused = false;

	/**
	 * While true, updateSprite adds the actor to GameScreen's active list.
	 */
	protected boolean autoSort = true;

	/**
	 * -1 means the view comes from viewId alone.
	 */
	private int viewDefId = -1;

	protected AnimationPlayer sprite = null;
	/**
	 * Eight per-instance image slots, created by the first setImage.
	 */
	private Image images[];
	/**
	 * Per-instance copy of the eight image ids.
	 */
	private short viewDef[];
	protected int viewId = -1;

	protected int frameIndex = -1;

	protected int[] attrs;
	protected int speedX;
	protected int speedY;
	protected int dx;
	protected int dy;
	protected int keyMask;
	/**
	 * Default facing, also restored by setFacing when the input leaves no usable bits.
	 */
	protected int facing = 4112;
	protected int lastKeyMask;
	protected int lastFacing;
	int extra;
	protected int flags;
	protected int side;
	protected int skillId;

	protected static final int ACTOR_FLAG_ZSTANDINGBYTRIGGER = 4;

	protected static final int FLAG_AI_NPC = 64;
}
