/*
 * Runs short-lived visual effects, each driven by a row of the effect config table that is loaded
 * lazily from /effect.ini and keyed by id. A row gives the sprite resource, the start frame or
 * digit base, depth, duration, display mode and offsets. The static factories either pop a
 * recycled instance from a 20-slot static pool, registering it for messages, or allocate a new
 * one, and then call setup to read the row. Each update counts down the duration, follows the
 * parent or the camera, and recycles the effect when its time or animation runs out or its parent
 * is gone. In digit mode the effect may step through an id list from /effectsequence.ini: render
 * advances the index and update applies the step. State 3 means active and 11 means recycled, and
 * only active effects update or draw.
 */
import java.util.Hashtable;

public final class Effect extends Actor {
    /**
     * Id of the config row now held in attrs; recycle sets it to -1 for pooled effects.
     */
    private int effectId;
    private boolean pooled;
    /**
     * Remaining time in the units of EngineCanvas.frameTime, counted down in update unless the
     * row's duration is -2; at or below zero the effect counts as finished.
     */
    private long duration;
    private boolean finished;
    private int depth;
    /**
     * Vertical offset from row slot 6. It is added when following a target and removed again
     * before a sequence step applies the next one.
     */
    private int offsetBase;
    private int number;
    private String text;
    /**
     * Config ids stepped through in digit mode; a non-positive entry or the end of the array ends
     * the sequence.
     */
    private int[] sequence = null;
    /**
     * Index into sequence. Render advances it when the duration has run out, and update applies
     * the entry at it.
     */
    private int sequenceIndex;
    private int digitBase;
    private boolean loop;
    private int offsetX;
    private int offsetY;

    /**
     * Stack of recycled pooled effects: poolCount slots from index 0 are filled, and create pops
     * from the top.
     */
    private static Effect[] pool = new Effect[20];
    private static int poolCount = 0;
    private static Hashtable effectConfig;
    private static Hashtable sequenceConfig;

    public final int getEffectId() {
        return effectId;
    }

    /**
     * True in every state except the recycled one (11), so this is the opposite of isGone.
     */
    public final boolean isOnScreen() {
        return extra != 11;
    }

    /**
     * Resets this effect back to a previously loaded effect id and replays it.
     */
    private void resetTo(int id) {
        // Attributes are reloaded only for a different id, which becomes the current one; the
        // sprite sheet is kept, so callers must ensure the new id uses the same resource.
        if (id != effectId) {
            attrs = getEffectData(id);
            effectId = id;
        }
        super.setExtra(3);
        duration = attrs[4];
        // Play mode 1 is used for the looping duration -2 and -1 otherwise, matching setup.
        sprite.start(attrs[1], attrs[4] == -2 ? 1 : -1);
        sprite.setFrame(0);
        finished = false;
    }

    /**
     * With an unknown id attrs stays null, and only the id, the autoSort flag and the active state
     * are set. autoSort also tells recycle whether to return the effect to the pool.
     */
    private void setup(int effectId, boolean autoSort) {
        this.effectId = effectId;
        this.autoSort = autoSort;

        attrs = getEffectData(effectId);
        super.setExtra(3);

        if (attrs != null) {
            setViewId(attrs[0]);
            int spriteId = attrs[0];
            boolean isDigit;
            // Slot 5 equal to 1 selects digit mode, where slot 1 is the frame of digit 0 rather
            // than an animation to play.
            if (attrs[5] == 1) {
                isDigit = true;
            } else {
                isDigit = false;
            }
            if (isDigit) {
                digitBase = attrs[1];
            } else {
                setFrameFixed(attrs[1]);
            }
            duration = attrs[4];
            this.depth = attrs[3];
            offsetBase = attrs[6];
            offsetX = attrs[7];
            offsetY = attrs[8];
            setZ(this.depth);
            int play;
            if (attrs[4] == -2) {
                play = 1;
            } else {
                play = -1;
            }
            new StringBuffer().append("Creat \u7279\u6548 id:").append(effectId).append(",spr:").append(spriteId).append(",anim:").append(frameIndex).append(",res:").append(ResourceLoader.getResourceName(spriteId));
            // A negative sprite id loads no sprite data, so no animation is started.
            if (spriteId >= 0) {
                setSpriteData(ResourceLoader.load(spriteId));
                if (!isDigit) {
                    setFrame(frameIndex, play);
                }
            }
        }
    }

    public final void setDuration(int duration) {
        this.duration = duration;
        // Writes into this effect's own copy of the config array, so other effects with this id
        // keep the configured duration.
        int[] own = new int[attrs.length];
        System.arraycopy(attrs, 0, own, 0, attrs.length);
        attrs = own;
        attrs[4] = duration;
    }

    public final boolean isGone() {
        return extra == 11;
    }

    public final void setExtra(int extra) {
        super.setExtra(extra);
    }

    /**
     * Every effect is marked recycled, but only those set up with autoSort are reset, unregistered
     * from messages and pushed back to the pool; when the pool already holds 20 the instance is
     * not kept.
     */
    public final void recycle() {
        super.setExtra(11);
        if (!autoSort) {
            return;
        }
        offsetX = 0;
        offsetY = 0;
        offsetBase = 0;
        duration = 0;
        parent = null;
        effectId = -1;
        finished = false;
        sequence = null;
        sequenceIndex = -1;
        digitBase = -1;
        Message.unregister(this);
        reset();
        pooled = false;
        if (poolCount < 20) {
            pool[poolCount] = this;
            poolCount++;
        } else {
            new StringBuffer().append(getClass().getName()).append(" is out of pool..effect");
        }
    }

    /**
     * Creates an effect by id. If pooling is enabled, reuses an effect from the
     * pool.
     */
    public static Effect create(int id, Actor parent, boolean usePool) {
        Effect effect;
        // Pooled effects get action id 5 and are registered for messages, and recycle undoes that
        // registration.
        if (usePool) {
            if (poolCount > 0) {
                new StringBuffer().append("zEffect.Create by Pool s_poolCount = ").append(poolCount);
                effect= pool[poolCount - 1];
                pool[poolCount - 1] = null;
                poolCount--;
            } else {
                new StringBuffer().append("zEffect.Create by New s_poolCount = ").append(poolCount);
                effect = new Effect();
            }
            effect.pooled = true;
            effect.actionIds = new int[] { 5 };
            Message.register(effect);
        } else {
            effect = new Effect();
        }
        effect.parent = parent;
        effect.setup(id, usePool);
        // setup leaves the effect in state 3; a non-pooled effect from here is then moved to state
        // 1, so update and render skip it until it is set active again.
        if (!usePool) {
            effect.setExtra(1);
        }
        return effect;
    }

    /**
     * Creates a pooled effect attached to a parent.
     */
    public static Effect create(int id, Actor parent) {
        return create(id, parent, true);
    }

    /**
     * Creates a non-pooled effect at a fixed position.
     */
    public static Effect createAt(int effectId, boolean unused, int x, int y) {
        Effect e = new Effect();
        // Clearing autoSort means recycle only marks this effect as gone and never pools it.
        e.autoSort = false;
        e.setPosition(x, y);
        e.setup(effectId, false);
        return e;
    }

    /**
     * Creates an effect from an effect sequence.
     */
    public static Effect createFromSequence(int sequenceId, Battler battler, int number, boolean unused, boolean loop, int x, int y) {
        Effect e = new Effect();
        e.parent = battler;
        e.sequenceIndex = 0;
        if (sequenceConfig == null) {
            sequenceConfig = ConfigReader.loadConfig("/effectsequence.ini", 0, 0, "ES", "UTF-8");
        }
        e.sequence = (int[]) sequenceConfig.get(new Integer(sequenceId));
        e.loop = loop;
        // The first sequence entry supplies the initial config row, so it must be a valid effect
        // id.
        e.setup(e.sequence[e.sequenceIndex], false);
        e.setNumber(number);
        if (battler != null) {
            e.followTarget(battler);
        } else {
            e.setPosition(x, y);
        }
        return e;
    }

    /**
     * Plays effect 26 at a fixed position as a looping effect.
     */
    public final void playAt(int effectId, boolean unused1, boolean unused2, int x, int y) {
        setPosition(x, y);
        // If id 26 is already loaded, only a restart is needed. Otherwise the full setup runs,
        // which clears autoSort and so keeps this effect out of the pool on recycle.
        if (26 == this.effectId) {
            resetTo(26);
        } else {
            setup(26, false);
        }
        loop = true;
        autoSort = false;
    }

    /**
     * Starts a sequence effect attached to a battler or position.
     */
    public final void play(int number, Battler battler, int x, int y) {
        if (battler != null) {
            followTarget(battler);
        } else {
            setPosition(x, y);
        }
        setNumber(number);
        // Restarts the sequence from its first entry and applies that step's offsets and duration;
        // the effect must already hold a sequence, as one from createFromSequence does.
        sequenceIndex = 0;
        super.setExtra(3);
        applySequenceFrame(sequence[sequenceIndex]);
    }

    /**
     * Switches to another effect id, rebuilding it only when the sprite
     * changes too.
     */
    public final void switchEffect(int id, Actor parent, boolean usePool) {
        int[] newAttrs = getEffectData(id);
        // The same id or the same sprite resource lets the loaded sprite sheet be reused, so only
        // the attributes and animation restart; otherwise the effect is rebuilt unpooled through
        // setup.
        if (id == effectId || (attrs != null && newAttrs[0] == attrs[0])) {
            resetTo(id);
            return;
        }
        this.parent = parent;
        setup(id, false);
    }

    /**
     * Applies a sequence step, shifting the position by the change in
     * vertical offset.
     */
    private void applySequenceFrame(int id) {
        // Only the digit base, duration and offsets change; the sprite and depth stay as set by
        // the first row.
        attrs = getEffectData(id);
        digitBase = attrs[1];
        duration = attrs[4];
        int x = getX();
        // Example: at y 100 with offsetBase 10, a step whose slot 6 is 4 moves the effect to y 94.
        int y = getY() - offsetBase;
        offsetBase = attrs[6];
        offsetX = attrs[7];
        offsetY = attrs[8];
        setPosition(x, y + attrs[6]);
        finished = false;
    }

    /**
     * Returns the int[] row for the id, or null if the config has no such id.
     */
    private static int[] getEffectData(int id) {
        if (effectConfig == null) {
            effectConfig = ConfigReader.loadConfig("/effect.ini", 0, 0, "effect", "UTF-8");
        }
        return (int[]) effectConfig.get(new Integer(id));
    }

    public final void update() {
        if (extra != 3) {
            return;
        }
        // Recycling when the parent is gone ends this update, so the recycled effect is not
        // recycled a second time below.
        if (parent != null && parent.extra == 11) {
            recycle();
            return;
        }
        // A duration of -2 never counts down, so such effects end only through sequence or sprite
        // state.
        if (attrs[4] != -2) {
            if (duration > 0) {
                duration -= EngineCanvas.frameTime;
            }
            if (duration <= 0) {
                finished = true;
            }
        }
        updateSprite();
        // In digit mode, a finished effect applies the entry at sequenceIndex, which restarts the
        // duration. Past the end or on a non-positive entry, a one-shot effect is recycled and a
        // looping one goes back to index 0.
        if (attrs[5] == 1) {
            if (parent != null) {
                followTarget(parent);
            }
            if (attrs[4] != -2) {
                if (finished && sequence != null) {
                    if (sequenceIndex < sequence.length && sequence[sequenceIndex] > 0) {
                        applySequenceFrame(sequence[sequenceIndex]);
                    } else if (!loop) {
                        recycle();
                    } else {
                        sequenceIndex = 0;
                    }
                }
            } else if (sequence != null) {
                if (sequenceIndex < sequence.length && sequence[sequenceIndex] > 0) {
                    applySequenceFrame(sequence[sequenceIndex]);
                } else if (!loop) {
                    recycle();
                } else {
                    sequenceIndex = 0;
                }
            }
        } else {
            // Mode 2 pins the effect to the screen centre in world coordinates; otherwise it
            // tracks the parent one pixel lower. With neither, the row's offsets are added to its
            // own position on each update.
            int x = getX() + offsetX;
            int y = getY() + offsetY;
            if (attrs[5] == 2) {
                x = GameScreen.camera.getX() + (EngineCanvas.screenWidth >> 1);
                y = GameScreen.camera.getY() + (EngineCanvas.screenHeight >> 1);
            } else if (parent != null) {
                x = parent.getX();
                y = parent.getY() + 1;
            }
            // One-shot effects end when the timer is done if the row's duration is non-negative,
            // or when the sprite reports its animation done if the duration is negative.
            if (!loop) {
                if (attrs[4] >= 0) {
                    if (finished) {
                        recycle();
                    }
                } else if (sprite.isDone()) {
                    recycle();
                }
            }
            setPosition(x, y);
        }
    }

    /**
     * Anchors this effect above a target actor.
     */
    private void followTarget(Actor target) {
        // Places the effect at the target's x and at the target's y minus its sprite height, plus
        // offsetBase.
        int height = target.getSpriteHeight(2, 0);
        setPosition(target.getX(), target.getY() - height + offsetBase);
    }

    private void setNumber(int number) {
        this.number = number;
        // Digit string cached for render; a negative number draws nothing.
        text = String.valueOf(this.number);
    }

    public final void render() {
        if (extra != 3) {
            return;
        }
        updateScreenPos();
        // Digit mode draws the number instead of the animation; other modes draw the sprite
        // shifted down by offsetBase.
        if (attrs[5] == 1) {
            int x = this.screenX;
            int y = this.screenY;
            SpriteSheet sheet = sprite.getSheet();
            if (number >= 0) {
                String digits = text;
                int length = digits.length();
                int cursor = 0;
                int base = digitBase;
                // Digits are drawn from the last one leftwards.
                for (int i = length - 1; i >= 0; i--) {
                    // Subtracting 48, the character code of '0', turns the character into its
                    // digit, so frame is digitBase plus 0 to 9.
                    int frame = base + digits.charAt(i) - 48;
                    int dx = x + cursor;
                    int width;
                    int frameWidth = sheet.getFrameWidth(frame);
                    // Spacing is bucketed by frame width: under 20 uses 14, 20 to 29 uses 20, and
                    // wider uses 30. Example: for 305 with all widths 16, '5' is drawn at x, '0'
                    // at x-14 and '3' at x-28, so the number ends at x.
                    if (frameWidth >= 0 && frameWidth < 20) {
                        width = 14;
                    } else if (frameWidth >= 20 && frameWidth < 30) {
                        width = 20;
                    } else {
                        width = 30;
                    }
                    sheet.drawFrame(frame, dx, y, 0);
                    cursor -= width;
                }
                // Advance to the next sequence frame once the duration has run out.
                if (duration <= 0 && sequence != null) {
                    // Without loop the index simply rises, and update recycles the effect once it
                    // reaches the end or a non-positive entry.
                    int next = ++sequenceIndex;
                    if (loop) {
                        // Looping clamps the index to the last slot, and the entry is read at the
                        // clamped index.
                        if (next > sequence.length - 1) {
                            sequenceIndex = sequence.length - 1;
                        }
                        // Example: with sequence {4, 5, 0} and index 1, next is 2, and the 0 entry
                        // sends the index back to 1, so a looping number stays on its last
                        // positive entry.
                        if (sequence[sequenceIndex] <= 0) {
                            sequenceIndex = next - 1;
                        }
                    }
                }
            }
        } else {
            screenY += offsetBase;
            renderSprite();
        }
    }

    /**
     * Rejects every message, so a registered effect still reacts to none.
     */
    public final boolean accept(Message m) {
        return false;
    }
}
