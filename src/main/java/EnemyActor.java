/**
 * An enemy combatant that loads its stats, drop table, AI weights and up to three skills from one
 * row of enemy data, then runs a timer-driven think loop. fromStream builds and places it and
 * schedules a repeating timer event. The event's messages arrive in accept, where the current
 * state (extra) decides whether to cast through rollSkill and spawnSkill, to walk or back off
 * through chooseNextAction, or to wait. setExtra switches state, sets movement and facing, and
 * calls onTick to pick the animation. update counts down cooldowns, ends states when their
 * animation finishes, moves the enemy, and handles death and respawn after respawnDelay. Bosses
 * share the static bossCount and noticeCount to stack their top-of-screen health bars in rows 25
 * pixels apart, starting at y 59, and all instances share the static bar and icon sheets, which
 * are loaded once.
 */
public final class EnemyActor extends Battler implements FrameListener {
    /**
     * Tick count stamped when the death animation finishes; update compares tickCount minus this
     * value with respawnDelay before reviving.
     */
    private long cooldownStart;
    /**
     * Effect named by the last buff row with an effect id above 0; render paints it at the enemy's
     * screen position before the body.
     */
    private Effect overlay;
    /**
     * Number of skill slots; it sizes slotCooldowns and slotSkills, and every slot loop runs over
     * it.
     */
    private static int slotCount = 3;
    /**
     * Remaining cooldown per slot. spawnSkill sets it from column 11 of the skill data, and update
     * lowers it by frameTime each frame; a slot can cast only at 0 or below.
     */
    private int[] slotCooldowns;
    /**
     * Slot chosen by rollSkill and read by spawnSkill, so rollSkill must run first in each think
     * step.
     */
    private int activeSlot;
    private SkillObject[] slotSkills;
    private int spawnX;
    private int spawnY;
    private int labelId;
    private int sightRange;
    private int attackRange;
    private int thinkPeriod;
    private int thinkDuration;
    private int respawnDelay;
    private int attackWeight;
    private int moveWeight;
    private int idleWeight;
    /**
     * Set by update whenever it recomputes facing, so the next onTick reapplies the frame even if
     * neither state nor facing bits changed.
     */
    private boolean restartAnim = false;
    /**
     * Stays -1 until the first render measures the sprite's frame info; the small health bar uses
     * it.
     */
    private int hitBoxWidth = -1;
    private int hitBoxHeight = -1;
    /**
     * Filled width of the small health bar, recomputed by onDamaged from hitBoxWidth and hp.
     */
    private int healthBarWidth;
    private int typeId;
    private int moveSpeed;
    /**
     * Six item ids, each paired by index with a percent chance in dropChances; they are rolled in
     * state 4.
     */
    private int[] dropItems;
    private int[] dropChances;
    /**
     * Set when a hit message lands through tryAttack, and cleared on respawn; only alerted
     * non-boss enemies show the small bar and name.
     */
    private boolean alerted;
    private boolean isBoss;
    /**
     * Row of this boss's bar; barY is 59 + 25 * bossIndex, so row 0 sits at 59 and row 1 at 84.
     */
    private int bossIndex;
    private int barX;
    private int barY;
    /**
     * Count of bosses currently alive, which is also the next free bar row; state 11 lowers it and
     * a respawn raises it.
     */
    public static int bossCount;
    /**
     * Counts how many bosses have seen the latest removal notice; reset to 0 whenever a boss dies.
     */
    private static int noticeCount;
    private static SpriteSheet barImages = null;
    private static SpriteSheet iconImages = null;
    private static int barWidth;
    private static int barHeight;
    /**
     * Push speed taken from animation frame data (action 2); update moves by it while stunned in
     * states without their own movement.
     */
    private int stunPush;
    private boolean stunned;

    /**
     * Private; fromStream is the only caller. The order matters: stats must be built by applyEnemy
     * before hp and buffs read totalStats, and the sprite is set up by init before facing and
     * state are applied.
     */
    private EnemyActor(int typeId) {
        this.cooldownStart = 0L;
        this.slotCooldowns = new int[EnemyActor.slotCount];
        this.slotSkills = new SkillObject[EnemyActor.slotCount];
        this.dropItems = new int[6];
        this.dropChances = new int[6];
        this.alerted = false;
        this.isBoss = false;
        this.bossIndex = 0;
        this.barX = 0;
        this.barY = 0;
        this.stunPush = 0;
        this.stunned = false;
        this.actionIds = new int[] { 5, 6, 3 };
        // Registers the enemy so accept receives broadcast messages.
        Message.register(this);
        this.stats = new EnemyData();
        this.typeId = typeId;
        this.side = 2;
        EnemyData data = (EnemyData)this.stats;
        data.applyEnemy(typeId);
        int[] enemyRow = EnemyData.getEnemy(typeId);
        // Column 59 of the enemy row equal to 1 marks a boss.
        this.isBoss = (enemyRow[59] == 1);
        if (this.isBoss) {
            // The new boss takes the current bossCount as its row before the count grows, so the
            // first boss gets row 0 and the second row 1.
            this.bossIndex = EnemyActor.bossCount;
            this.barX = EngineCanvas.screenWidth >> 1;
            this.barY = 59 + this.bossIndex * 25;
            ++EnemyActor.bossCount;
            // The bar sheet is loaded once for all bosses; frame 107 gives the bar size and is the
            // fill that render clips to current hp.
            if (EnemyActor.barImages == null) {
                EnemyActor.barImages = ResourceLoader.load(4);
                EnemyActor.barWidth = EnemyActor.barImages.getFrameWidth(107);
                EnemyActor.barHeight = EnemyActor.barImages.getFrameHeight(107);
            }
        }
        if (EnemyActor.iconImages == null) {
            EnemyActor.iconImages = ResourceLoader.load(19);
        }
        this.sightRange = enemyRow[9];
        this.attackRange = enemyRow[10];
        this.respawnDelay = enemyRow[3];
        this.labelId = enemyRow[0];
        // Slot i reads its item from column 21 + 2i and its chance from 22 + 2i, so slot 5 uses
        // columns 31 and 32.
        for (int i = this.dropItems.length - 1; i >= 0; --i) {
            this.dropItems[i] = enemyRow[21 + (i << 1)];
            this.dropChances[i] = enemyRow[22 + (i << 1)];
        }
        this.attackWeight = enemyRow[36];
        this.moveWeight = enemyRow[37];
        this.idleWeight = enemyRow[38];
        this.element = enemyRow[41];
        // Starting hp is the max in totalStats[10], the same value the health bars divide by and
        // respawn restores.
        this.hp = this.stats.totalStats[10];
        final int[] buff1 = new int[8];
        final int[] buff2 = new int[9];
        // Columns 43 to 50 fill the 8-entry buff1 and columns 51 to 59 fill the 9-entry buff2, so
        // buff2's last entry is the same column 59 read as the boss flag.
        System.arraycopy(enemyRow, 43, buff1, 0, buff1.length);
        System.arraycopy(enemyRow, 51, buff2, 0, buff2.length);
        // A first entry of -1 means no buff. Entry 2 above 0 names an overlay effect, and if both
        // buffs name one, the second replaces the first.
        if (buff1[0] != -1) {
            this.stats.addBuff(buff1[0], 0, buff1, this.key);
            final int id;
            if ((id = buff1[2]) > 0) {
                this.overlay = Effect.createAt(id, false, 0, 0);
            }
        }
        if (buff2[0] != -1) {
            this.stats.addBuff(buff2[0], 0, buff2, this.key);
            final int id;
            if ((id = buff2[2]) > 0) {
                this.overlay = Effect.createAt(id, false, 0, 0);
            }
        }
        this.init(this.stats.totalStats[15], null, -1);
        this.setSpriteListener(this);
        this.getHitbox();
        // Facing 1032 is the same bit set setExtra uses when stepping toward negative x.
        this.setFacing(1032);
        // State 1 is the waiting state in which accept's think tick picks the next action.
        this.setExtra(1);
        final int[] row = EnemyData.getEnemy(this.typeId);
        for (int j = EnemyActor.slotCount - 1; j >= 0; --j) {
            // Skill ids sit at columns 11, 13 and 15 for slots 0, 1 and 2. rollSkill reads the
            // same columns, with 12 and 16 as the chances for slots 0 and 2.
            final int skillId = row[11 + (j << 1)];
            // Slots whose id is 0 or less stay null here; spawnSkill creates a slot's skill on
            // first use if needed.
            if (skillId > 0) {
                this.slotSkills[j] = SkillObject.create(skillId, this, null, this.side, false);
            }
        }
    }
    
    /**
     * Bosses report on screen wherever they stand, so checks based on visibility keep running for
     * them.
     */
    public final boolean isOnScreen() {
        return this.isBoss || super.isOnScreen();
    }
    
    /**
     * Reads four fields in order: layer id (unsigned short), x and y (signed shorts), and enemy
     * type id (unsigned short). x and y are also kept as the respawn point.
     */
    public static EnemyActor fromStream(final ByteReader data) {
        final int layerId = data.readUnsignedShort();
        final int sx = data.readShort();
        final int sy = data.readShort();
        final int typeId = data.readUnsignedShort();
        final EnemyActor enemy;
        (enemy = new EnemyActor(typeId)).spawnX = sx;
        enemy.spawnY = sy;
        enemy.setX(sx);
        enemy.setY(sy);
        enemy.setLayerId(layerId);
        new StringBuffer().append("enemy ").append(layerId).append("\u7684\u5750\u6807 x:").append(enemy.getX()).append(" y\uff1a")
                .append(enemy.getY());
        // Random repeat interval for the think timer below, so each enemy decides at its own rate.
        enemy.thinkPeriod = EngineCanvas.random(2000, 3000);
        enemy.thinkDuration = -1;
        enemy.createHurtAnim(false);
        // First fires 10 after the current elapsed time, then repeats every thinkPeriod. Its type
        // 4 with params {3} is what accept handles as the think tick.
        Timers.schedule(PooledEvent.obtain(Timers.elapsed + 10L, enemy.thinkPeriod, enemy.thinkDuration, 4, new int[] { 3 }, enemy.key));
        return enemy;
    }
    
    /**
     * Enters a new state. Per-state side effects run first, then onTick, which compares state with
     * the old extra, so it must run before super.setExtra stores the new one. lastKeyMask is saved
     * last so the next facing change can be detected.
     */
    public final void setExtra(final int state) {
        this.resetStun();
        switch (state) {
            case 4: {
                // Roll each drop slot against its chance
                for (int i = 0; i < this.dropItems.length; ++i) {
                    // A chance of 30 passes when the roll is below 30. A dropped item lands up to
                    // 15 pixels to either side of the enemy, at its y.
                    if (EngineCanvas.random(0, 100) < this.dropChances[i]) {
                        final int itemX = this.getX() + EngineCanvas.random(-15, 15);
                        final int itemY = this.getY();
                        ItemEntry.create(this.dropItems[i], new int[] { itemX, itemY });
                    }
                }
                break;
            }
            case 6: {
                if (this.currentSkill != null) {
                    // Column 18 of the current skill's attributes becomes the action state while
                    // casting.
                    this.actionState = this.currentSkill.getAttrs()[18];
                }
                break;
            }
            case 7:
            case 9:
            case 10: {
                // Without a live target, the call returns before onTick and super.setExtra, so the
                // state is not changed.
                if (this.target == null || this.target.isGone()) {
                    return;
                }
                final int dir = (state == 10) ? -1 : 1;
                // Walk speed comes from totalStats[13]; update multiplies it by frameTime each
                // frame.
                this.moveSpeed = this.stats.totalStats[13];
                final int dx = this.getX() - this.target.getX();
                final int dy = this.getY() - this.target.getY();
                // One tile is the dead zone per axis. For example, with dx = -40, dy = 5 and a
                // tile of 16, only the horizontal step is set: +1 with facing 4112.
                final int step = GameScreen.tileSize;
                // The vertical axis is set first. If the horizontal gap is also at least one tile,
                // both steps stay and the move is diagonal (state 9 ends only once the target is
                // within a tile on both axes); the horizontal facing wins. dir = -1 (state 10)
                // moves away from the target instead of toward it.
                if (Math.abs(dy) >= step) {
                    if (dy > 0) {
                        this.dy = dir * -1;
                        this.setFacing(258);
                    }
                    else {
                        this.dy = dir * 1;
                        this.setFacing(16388);
                    }
                    this.dx = 0;
                }
                if (Math.abs(dx) >= step) {
                    if (dx > 0) {
                        this.dx = dir * -1;
                        this.setFacing(1032);
                    }
                    else {
                        this.dx = dir * 1;
                        this.setFacing(4112);
                    }
                    break;
                }
                break;
            }
            case 8: {
                // Zero speed makes update skip movement, so state 8 is the idle choice of
                // chooseNextAction.
                this.moveSpeed = 0;
                break;
            }
            // Kill credit: task progress, the kill count and the experience from column 4 all go
            // to the player.
            case 11: {
                final int id = this.typeId;
                TaskManager.updateActions(id);
                GameScreen.countKill(id, 1);
                final int exp = EnemyData.getEnemy(id)[4];
                GameScreen.player.gainExp(exp);
                if (this.isBoss) {
                    // Message {170, bossIndex} lets the remaining bosses move up a row. bossCount
                    // drops and noticeCount resets so accept can count their replies from zero.
                    Message.enqueue(Message.obtain(3, new int[] { 170, this.bossIndex }, null, 0, 0));
                    --EnemyActor.bossCount;
                    this.bossIndex = 0;
                    EnemyActor.noticeCount = 0;
                    break;
                }
                break;
            }
            case 17: {
                // Knockback strength comes from buff 2 entry 2. The move points away from the hit:
                // a hit flagged with 0x102 pushes dy to -1, 0x4004 to +1, 0x408 pushes dx to -1,
                // 0x1010 to +1.
                this.knockback = this.stats.buffs[2][2];
                final int flags;
                if (((flags = this.hitDirection) & 0x102) != 0x0) {
                    this.dy = -1;
                    this.dx = 0;
                }
                else if ((flags & 0x4004) != 0x0) {
                    this.dy = 1;
                    this.dx = 0;
                }
                else if ((flags & 0x408) != 0x0) {
                    this.dx = -1;
                    this.dy = 0;
                }
                else if ((flags & 0x1010) != 0x0) {
                    this.dx = 1;
                    this.dy = 0;
                }
                this.keyMask = flags;
                break;
            }
        }
        this.onTick(state);
        super.setExtra(state);
        this.lastKeyMask = this.keyMask;
    }
    
    /**
     * Maps a state to a base animation frame and plays it offset by getDir(). States 6 and 14 to
     * 17 set their frame on every call, and the rest only inside the change check below.
     */
    public final void onTick(final int state) {
        final int dir = this.getDir();
        int loops = -1;
        int frame = -1;
        switch (state) {
            case 6: {
                final int[] skillData = this.currentSkill.getAttrs();
                frame = 9;
                final int value;
                // Skill attribute 13 overrides the default cast frame 9. A negative attribute 16
                // makes that frame play once instead of looping.
                if ((value = skillData[13]) >= 0) {
                    frame = value;
                    if (skillData[16] < 0) {
                        loops = 1;
                    }
                }
                break;
            }
            case 14: {
                frame = 13;
                break;
            }
            case 15: {
                frame = 13;
                break;
            }
            case 16: {
                frame = 13;
                break;
            }
            case 17: {
                frame = 13;
                break;
            }
        }
        // The animation is reset only when the state or the facing changes or restartAnim is set.
        // This avoids restarting it every tick. The base frame plus getDir() picks the directional
        // variant.
        if (this.extra != state || this.lastKeyMask != this.keyMask || this.restartAnim) {
            this.restartAnim = false;
            // Base frames are spaced four apart. States 4, 11, 12 and 13 play once, so update's
            // sprite.isDone checks can move from state 4 to 11 and from 11 to dead.
            switch (state) {
                case 1: {
                    frame = 1;
                    break;
                }
                case 4: {
                    frame = 17;
                    loops = 1;
                    break;
                }
                case 8: {
                    frame = 1;
                    break;
                }
                case 7: {
                    frame = 5;
                    break;
                }
                case 10:
                case 9: {
                    frame = 5;
                    break;
                }
                case 11: {
                    frame = 21;
                    loops = 1;
                    break;
                }
                case 12: {
                    loops = 1;
                    frame = 25;
                    break;
                }
                case 13: {
                    loops = 1;
                    frame = 29;
                    break;
                }
            }
            this.setFrame(frame + dir, loops);
        }
    }
    
    /**
     * A square test: true when both axis gaps are within range, inclusive. With range 16, a target
     * at +16, -10 is near and one at +17, 0 is not. A null or gone object is never near.
     */
    private boolean isNear(final Battler obj, final int range) {
        if (obj == null || obj.isGone()) {
            return false;
        }
        final int tx = obj.getX();
        final int ty = obj.getY();
        final int mx = this.getX();
        final int my = this.getY();
        return tx >= mx - range && tx <= mx + range && ty >= my - range && ty <= my + range;
    }
    
    protected final void onAttacked() {
        // Dropping the current skill here means state 6 in update will not finish it.
        this.currentSkill = null;
    }
    
    /**
     * Weighted pick over the three AI weights, or a return to state 1 with no live target. With
     * weights 50/30/20 the roll is taken from random(0, 100): below 50 attacks, 50 to 79 gives
     * state 10, and the rest gives state 8.
     */
    private void chooseNextAction() {
        if (this.target == null || this.target.isGone()) {
            this.setExtra(1);
            return;
        }
        final int rand = EngineCanvas.random(0, this.attackWeight + this.moveWeight + this.idleWeight);
        if (rand < this.attackWeight) {
            // Inside half a tile the enemy backs off (state 10, which moves away); otherwise it
            // closes in (state 9).
            if (this.isNear(this.target, GameScreen.tileSize >> 1)) {
                this.setExtra(10);
                return;
            }
            this.setExtra(9);
        }
        else {
            if (rand < this.attackWeight + this.moveWeight) {
                this.setExtra(10);
                return;
            }
            this.setExtra(8);
        }
    }
    
    /**
     * Casts the skill in activeSlot only when that slot's cooldown is 0 or below. A null slot gets
     * a new skill. An existing one is reused only when its own state is 8. Otherwise the result is
     * false and nothing changes.
     */
    private boolean spawnSkill(final int skillId) {
        boolean created = false;
        if (this.slotCooldowns[this.activeSlot] <= 0) {
            // Skills whose data column 15 equals 3 are cast without a target.
            final Battler skillTarget = CharacterStats.getSkillData(skillId)[15] == 3 ? null : this.target;
            if (this.slotSkills[this.activeSlot] == null) {
                (this.slotSkills[this.activeSlot] = SkillObject.create(skillId, this, skillTarget, this.side, false)).setup(this, skillTarget);
                created = true;
            }
            else if (this.slotSkills[this.activeSlot].extra == 8) {
                this.slotSkills[this.activeSlot].setup(this, skillTarget);
                created = true;
            }
            if (created) {
                // Cooldown comes from skill data column 11 and starts only on a successful cast.
                this.slotCooldowns[this.activeSlot] = CharacterStats.getSkillData(skillId)[11];
                this.currentSkill = this.slotSkills[this.activeSlot];
            }
        }
        return created;
    }
    
    /**
     * Picks a slot from one roll of random(0, 100) against cumulative chances. With column 12 = 30
     * and column 16 = 20, rolls up to 30 pick slot 0, rolls up to 50 pick slot 2, and the rest
     * pick slot 1. The result can still be 0 or less when column 11 is empty, and callers check
     * for that.
     */
    private int rollSkill() {
        final int roll = EngineCanvas.random(0, 100);
        final int[] def = EnemyData.getEnemy(this.typeId);
        int skillId;
        if (def[11] > 0 && roll <= def[12]) {
            skillId = def[11];
            this.activeSlot = 0;
        }
        else if (def[15] > 0 && roll <= def[12] + def[16]) {
            skillId = def[15];
            this.activeSlot = 2;
        }
        else {
            skillId = def[13];
            this.activeSlot = 1;
        }
        // If the chosen slot has no skill, fall back to slot 0 so activeSlot always matches the
        // skill returned.
        if (skillId <= 0) {
            this.activeSlot = 0;
            skillId = def[11];
        }
        return skillId;
    }
    
    /**
     * Returns whether the message was handled. Type 3 carries boss-bar notices, type 6 carries
     * hits, and type 4 carries timer ticks. While the actor script plays, types 6 and 4 are
     * reported handled and do nothing else.
     */
    public final boolean accept(final Message msg) {
        boolean handled = false;
        final int[] params = msg.params;
        final boolean playing = GameScreen.actorScript.isPlaying();
        switch (msg.type) {
            case 3: {
                if (!this.isGone() && !this.hasFlag(8) && params != null) {
                    switch (params[0]) {
                        case 170: {
                            // A boss bar above this one was removed: move up one row
                            if (params[1] < this.bossIndex) {
                                --this.bossIndex;
                                // Only bosses move their bar; the row index still shifts for
                                // others.
                                if (this.isBoss && EnemyActor.bossCount > 0) {
                                    this.barY = 59 + this.bossIndex * 25;
                                }
                            }
                            // Reports handled once every live boss has counted this notice. With
                            // two bosses left, the second reply makes noticeCount 2, equal to
                            // bossCount.
                            handled = ++EnemyActor.noticeCount == EnemyActor.bossCount;
                            break;
                        }
                    }
                }
                break;
            }
            case 6: {
                if (playing) {
                    handled = true;
                    break;
                }
                if (!this.isGone() && !this.hasFlag(8) && params != null) {
                    switch (params[0]) {
                        case 1: {
                            // params[1] equal to 1 marks an attack, and alerted is set only if
                            // tryAttack accepts it.
                            if (params[1] == 1 && this.tryAttack(params)) {
                                this.alerted = true;
                            }
                            break;
                        }
                    }
                }
                break;
            }
            case 4: {
                if (playing) {
                    handled = true;
                    break;
                }
                // States 12 and 17 are flagged handled, but processing continues, and handleAction
                // below can still overwrite the flag for non-think messages.
                switch (this.extra) {
                    case 12:
                    case 17: {
                        handled = true;
                        break;
                    }
                }
                // params[0] == 3 is the think tick scheduled in fromStream.
                if (params[0] == 3) {
                    if (!this.isGone()) {
                        switch (this.extra) {
                            case 1: {
                                // In attack range, the enemy tries a skill and falls back to
                                // movement if the cast fails. A roll of 0 or less leaves it
                                // waiting. In sight range it moves; beyond that it chases with
                                // state 7.
                                if (this.isNear(this.target, this.attackRange)) {
                                    final int skillId;
                                    if ((skillId = this.rollSkill()) > 0) {
                                        if (this.spawnSkill(skillId)) {
                                            this.setExtra(6);
                                            break;
                                        }
                                        this.chooseNextAction();
                                    }
                                    break;
                                }
                                else {
                                    if (this.isNear(this.target, this.sightRange)) {
                                        this.chooseNextAction();
                                        break;
                                    }
                                    this.setExtra(7);
                                    break;
                                }
                            }
                            case 9:
                            case 10:
                            case 8:
                            case 7: {
                                // Moving and idle states re-evaluate on every tick, so a walk
                                // lasts at most one think period.
                                this.engageTarget();
                                break;
                            }
                        }
                    }
                    break;
                }
                handled = this.handleAction(params);
                break;
            }
        }
        return handled;
    }
    
    /**
     * In range with a usable roll, it casts or falls back to movement. In range with no skill id,
     * nothing happens. Out of range, it always picks a movement.
     */
    private void engageTarget() {
        if (this.isGone()) {
            return;
        }
        int skillId;
        if (this.isNear(this.target, this.attackRange)) {
            if ((skillId = this.rollSkill()) > 0) {
                if (this.spawnSkill(skillId)) {
                    this.setExtra(6);
                    return;
                }
                this.chooseNextAction();
                return;
            }
        }
        else {
            this.chooseNextAction();
        }
    }
    
    public final void update() {
        final int state = this.extra;
        final boolean playing = GameScreen.actorScript.isPlaying();
        // Gone enemies still update in states 4 and 11 so the drop and death animations can
        // finish.
        if (this.isGone() && state != 11 && state != 4) {
            return;
        }
        if (this.hasFlag(8)) {
            // Dead: respawn once the delay has passed
            if (this.respawnDelay <= 0) {
                return;
            }
            if (EngineCanvas.tickCount - this.cooldownStart < this.respawnDelay) {
                return;
            }
            this.cooldownStart = 0L;
            // Revival restores full hp and fresh cooldowns, moves back to the spawn point and
            // clears flag 8. onDamaged then resizes the bar, and alert, stun and the listed buffs
            // are cleared.
            this.hp = this.stats.totalStats[10];
            this.slotCooldowns = new int[EnemyActor.slotCount];
            this.setX(this.spawnX);
            this.setY(this.spawnY);
            this.setFlag(8, false);
            this.onDamaged();
            this.alerted = false;
            this.resetStun();
            this.stats.removeBuff(2, true);
            this.stats.removeBuff(3, true);
            this.stats.removeBuff(24, true);
            this.stats.removeBuff(15, true);
            this.stats.removeBuff(16, true);
            this.stats.removeBuff(1, true);
            this.stats.removeBuff(4, true);
            this.stats.removeBuff(5, true);
            this.stats.removeBuff(16, true);
            this.stats.removeBuff(16, true);
            if (this.isBoss) {
                // A respawned boss takes the next free row, the same way the constructor assigns
                // one.
                this.bossIndex = EnemyActor.bossCount;
                this.barY = 59 + EnemyActor.bossCount * 25;
                ++EnemyActor.bossCount;
            }
            this.setExtra(1);
        }
        else {
            if (!playing) {
                // Drops the target when the player is gone; otherwise a missing target becomes the
                // player.
                if (GameScreen.player != null && GameScreen.player.isGone() && this.target != null) {
                    this.target = null;
                }
                else if (this.target == null) {
                    this.target = GameScreen.player;
                }
                if (this.extra != 6 && this.target != null) {
                    final int dx = this.getX() - this.target.getX();
                    final int dy = this.getY() - this.target.getY();
                    int bits;
                    // Faces the target along the larger gap, and a tie goes horizontal. dx = 10,
                    // dy = -20 gives 16388, and dx = -5, dy = 5 gives 4112. Casting (state 6)
                    // keeps its facing.
                    if (Math.abs(dx) >= Math.abs(dy)) {
                        if (dx >= 0) {
                            bits = 1032;
                        }
                        else {
                            bits = 4112;
                        }
                    }
                    else if (dy >= 0) {
                        bits = 258;
                    }
                    else {
                        bits = 16388;
                    }
                    this.setFacing(bits);
                    this.restartAnim = true;
                }
            }
            super.update();
        }
        // While the script plays, skills, cooldowns, state endings and movement all pause.
        if (playing) {
            return;
        }
        for (int k = EnemyActor.slotCount - 1; k >= 0; --k) {
            if (this.slotSkills[k] != null) {
                this.slotSkills[k].update();
            }
        }
        for (int k = 0; k < EnemyActor.slotCount; ++k) {
            if (this.slotCooldowns[k] > 0) {
                // Cooldowns can go below 0; spawnSkill treats any value of 0 or less as ready.
                this.slotCooldowns[k] -= EngineCanvas.frameTime;
            }
        }
        switch (this.extra) {
            case 4: {
                // Drop animation done: move on to the death state, which grants the kill.
                if (this.sprite.isDone()) {
                    this.setExtra(11);
                    break;
                }
                break;
            }
            case 11: {
                if (this.sprite.isDone()) {
                    // Death animation done: flag 8 marks the enemy dead and starts the respawn
                    // clock.
                    this.setFlag(8, true);
                    this.cooldownStart = EngineCanvas.tickCount;
                    break;
                }
                break;
            }
            case 17: {
                // Knockback ends when the divisions below bring it to 0, and buff 2 is removed.
                if (this.knockback == 0) {
                    this.stats.removeBuffById(2);
                    this.engageTarget();
                    break;
                }
                break;
            }
            case 12: {
                if (this.sprite.isDone()) {
                    // Stagger ends with its animation, clearing knockback and buff 3.
                    this.knockback = 0;
                    this.stats.removeBuffById(3);
                    this.engageTarget();
                    break;
                }
                break;
            }
            case 6: {
                if (this.sprite.isDone()) {
                    if (this.currentSkill != null) {
                        // Cast finished: the skill is told to enter its state 3, and onCommand
                        // with 2 re-engages before a new action is picked.
                        this.currentSkill.setExtra(3);
                        this.onCommand(new int[] { 2 });
                        this.currentSkill = null;
                    }
                    this.chooseNextAction();
                    break;
                }
                break;
            }
            case 9: {
                // State 9 ends and returns to waiting once the target is within one tile, or is
                // missing or gone.
                if (this.target != null && !this.target.isGone() && !this.isNear(this.target, GameScreen.tileSize)) {
                    break;
                }
                this.setExtra(1);
                break;
            }
        }
        final int moveState = this.extra;
        int stepX = 0;
        int stepY = 0;
        // Steps are scaled by frameTime, except in knockback states, which use the fixed scale 76.
        int scale = EngineCanvas.frameTime;
        switch (moveState) {
            case 17:
            case 12: {
                scale = 76;
                if (this.knockback > 0) {
                    stepX = this.knockback;
                    // The vertical step is 80% of the horizontal one. A knockback of 10
                    // gives 8.
                    stepY = this.knockback * 80 / 100;
                    break;
                }
                break;
            }
            case 10:
            case 9:
            case 7: {
                if (this.moveSpeed > 0) {
                    // With moveSpeed 10 the steps are 10 and 8, each then multiplied by scale.
                    stepX = this.moveSpeed;
                    stepY = this.moveSpeed * 80 / 100;
                    break;
                }
                break;
            }
            default: {
                // Other states move only while a frame-data stun push is active.
                if (!this.stunned || this.stunPush <= 0) {
                    break;
                }
                stepX = this.stunPush;
                stepY = this.stunPush * 80 / 100;
                break;
            }
        }
        if (stepX != 0 || stepY != 0) {
            // Both scaled magnitudes are passed on together to the move with collision.
            this.moveWithCollision(stepX * scale, stepY * scale, false, false);
            // knockback is divided after every move, so the push shrinks each frame until it
            // reaches 0. State 17 then ends in the switch above.
            if (this.knockback > 0) {
                // Knockback shrinks in any moving state where it is above 0. In state 17 it is
                // divided by buff 2 entry 3. Otherwise it is divided by buff 3 entry 3, or by 3
                // when that entry is 0 or less, so 9 becomes 3, then 1, then 0.
                if (moveState == 17) {
                    this.knockback /= this.stats.buffs[2][3];
                }
                else {
                    int div;
                    if ((div = this.stats.buffs[3][3]) > 0) {
                        this.knockback /= div;
                    }
                    else {
                        this.knockback /= 3;
                        new StringBuffer()
                                .append("\u654c\u4eba,\u6ca1\u6709\u51cf\u901f,\u53ea\u597d\u7528\u56fa\u5b9a\u503c/3\u4e86!m_state:")
                                .append(moveState);
                    }
                }
            }
        }
    }
    
    /**
     * Draw order: overlay effect under the body, skill effects above it, then the health bars.
     */
    public final void render() {
        this.updateScreenPos();
        if (this.overlay != null && this.overlay.sprite != null) {
            this.overlay.sprite.setPosition(this.screenX, this.screenY);
            this.overlay.sprite.tick();
            this.overlay.sprite.paint();
        }
        super.render();
        for (int i = EnemyActor.slotCount - 1; i >= 0; --i) {
            if (this.slotSkills[i] != null) {
                this.slotSkills[i].render();
            }
        }
        // The hitbox size is measured once, from frame info 2, 0, and onDamaged then sizes the
        // small bar to it.
        if (this.hitBoxWidth == -1 && this.hitBoxHeight == -1 && this.sprite != null) {
            final int[] hb = this.sprite.getFrameInfo(2, 0);
            this.hitBoxWidth = hb[2] - hb[0];
            this.hitBoxHeight = hb[3] - hb[1];
            this.onDamaged();
        }
        // Alerted non-bosses get a red fill one pixel high inside a black outline two pixels high
        // under the feet, with the name and element icon above the hitbox.
        if (this.hp > 0 && this.alerted && !this.isBoss) {
            final int offsetX = -(this.hitBoxWidth >> 1);
            EngineCanvas.graphics.setColor(16711680);
            EngineCanvas.graphics.fillRect(this.screenX + offsetX, this.screenY + 3 + 1, this.healthBarWidth, 1);
            EngineCanvas.graphics.setColor(0);
            EngineCanvas.graphics.drawRect(this.screenX + offsetX, this.screenY + 3, this.hitBoxWidth, 2);
            final int nameY = this.screenY - this.hitBoxHeight - 2;
            GameScreen.textFont.setColorIndex(0);
            GameScreen.textFont.drawString(EngineCanvas.graphics, TextLoader.getText(this.labelId), this.screenX, nameY, 3, true);
            final int iconW = TextRenderer.maxLineWidth >> 1;
            this.drawBossIcon(this.screenX + iconW, nameY - 8);
        }
        // The boss bar draws frame 108 as the background, clips to the hp share and draws frame
        // 107 as the fill, then restores a full-screen clip. barWidth 100 at 25 of 100 hp fills 25
        // pixels.
        if (this.isBoss && this.hp > 0) {
            GameScreen.textFont.setColorIndex(6);
            final String name = TextLoader.getText(this.labelId);
            GameScreen.textFont.drawString(EngineCanvas.graphics, name, this.barX, this.barY, 17, true);
            final int offset = TextRenderer.maxLineWidth >> 1;
            this.drawBossIcon(this.barX + offset, this.barY);
            final int startX = this.barX - (EnemyActor.barWidth >> 1);
            final int startY = this.barY + 15;
            final int height = EnemyActor.barHeight;
            final int maxHp = this.stats.totalStats[10];
            final int fillWidth = EnemyActor.barWidth * this.hp / maxHp;
            EnemyActor.barImages.drawFrame(EngineCanvas.graphics, 108, startX, startY, 0, 0, 0);
            EngineCanvas.graphics.setClip(startX, startY, fillWidth, height);
            EnemyActor.barImages.drawFrame(EngineCanvas.graphics, 107, startX, startY, 0, 0, 0);
            EngineCanvas.graphics.setClip(0, 0, EngineCanvas.screenWidth, EngineCanvas.screenHeight);
        }
    }
    
    /**
     * Element 3, 4 and 6 draw icon frames 151, 150 and 152; any other element draws nothing.
     */
    private void drawBossIcon(final int x, final int y) {
        int frame = -1;
        switch (this.element) {
            case 3: {
                frame = 151;
                break;
            }
            case 4: {
                frame = 150;
                break;
            }
            case 6: {
                frame = 152;
                break;
            }
        }
        if (frame > 0) {
            EnemyActor.iconImages.drawFrame(EngineCanvas.graphics, frame, x, y, 0, 0, 0);
        }
    }
    
    /**
     * Bar width scales with the hp share. A hitbox of 20 at 30 of 60 hp gives 10.
     */
    protected final void onDamaged() {
        final int maxHp = this.stats.totalStats[10];
        this.healthBarWidth = this.hitBoxWidth * this.hp / maxHp;
    }
    
    /**
     * Ends a frame-data push; any push of 0 or less is left as it is.
     */
    private void resetStun() {
        if (this.stunPush > 0) {
            this.stunPush = 0;
        }
    }
    
    /**
     * Reacts to the action code in frameActions[4] on animation frames, and does nothing while the
     * actor script plays. It returns false in every case.
     */
    public final boolean onFrameData(final int[] frameActions) {
        if (GameScreen.actorScript.isPlaying()) {
            return false;
        }
        switch (frameActions[4]) {
            case 2: {
                // The push speed comes from the frame data. The push direction follows the
                // current facing bits.
                this.stunPush = frameActions[3];
                final int flags;
                // Same bit groups as knockback, but taken from the enemy's own facing, so the push
                // goes the way the enemy faces.
                if (((flags = this.facing) & 0x102) != 0x0) {
                    this.dy = -1;
                    this.dx = 0;
                }
                else if ((flags & 0x4004) != 0x0) {
                    this.dy = 1;
                    this.dx = 0;
                }
                else if ((flags & 0x408) != 0x0) {
                    this.dx = -1;
                    this.dy = 0;
                }
                else if ((flags & 0x1010) != 0x0) {
                    this.dx = 1;
                    this.dy = 0;
                }
                this.keyMask = flags;
                this.stunned = true;
                break;
            }
            case 4: {
                // Codes 4 and 5 start and clear a screen fill, with frameActions[0] and [3] as its
                // parameters.
                GameScreen.setFillParams(frameActions[0], frameActions[3], 0);
                break;
            }
            case 5: {
                GameScreen.resetFill();
                break;
            }
            case 1: {
                // Code 1 ends a cast early, like update's state-6 finish but with command 3, which
                // does not re-engage.
                if (this.extra == 6 && this.currentSkill != null) {
                    this.currentSkill.setExtra(3);
                    this.onCommand(new int[] { 3 });
                    this.currentSkill = null;
                    break;
                }
                break;
            }
            case 3: {
                // Code 3 ends the stun push.
                this.stunned = false;
                this.resetStun();
                break;
            }
        }
        return false;
    }
    
    /**
     * Releases the overlay and every slot skill and nulls the arrays. update and render read these
     * arrays, so neither may run after reset.
     */
    public final void reset() {
        if (this.overlay != null) {
            this.overlay.reset();
        }
        this.overlay = null;
        this.dropItems = null;
        this.dropChances = null;
        this.slotCooldowns = null;
        for (int i = EnemyActor.slotCount - 1; i >= 0; --i) {
            if (this.slotSkills[i] != null) {
                this.slotSkills[i].reset();
                this.slotSkills[i] = null;
            }
        }
        this.slotSkills = null;
        super.reset();
    }
    
    /**
     * Command 3 only clears the skill; any other command also re-engages the target.
     */
    public final void onCommand(final int[] data) {
        this.currentSkill = null;
        if (data[0] != 3) {
            this.engageTarget();
        }
    }
    
    /**
     * Returns to waiting only if the enemy is still in the cast state, so a stagger or death state
     * is kept.
     */
    public final void onSkillEnd() {
        this.currentSkill = null;
        if (this.extra == 6) {
            this.setExtra(1);
        }
    }
    
    public final void onSkillMoveEnd() {
    }
    
    /**
     * Searches slots from 2 down to 0 and returns the first with a matching id, or null.
     */
    public final SkillObject findSkill(final int skillId) {
        SkillObject result = null;
        for (int i = EnemyActor.slotCount - 1; i >= 0; --i) {
            if (this.slotSkills[i] != null && this.slotSkills[i].skillId == skillId) {
                result = this.slotSkills[i];
                break;
            }
        }
        return result;
    }
    
    static {
        // Both counters start at zero and are shared by every enemy for the life of the class.
        EnemyActor.bossCount = 0;
        EnemyActor.noticeCount = 0;
    }
}
