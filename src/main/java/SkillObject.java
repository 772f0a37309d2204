/*
 * Runs one skill instance as a state machine on top of Actor. create builds it from skill data and
 * parks it in state 8, and setup binds owner and target and enters state 1. update counts the
 * start delay, moves the skill in state 3 and sends a hit message when the shown animation frame
 * changes and has a non-empty box, then finishes through state 4, or through the abort state 2,
 * back to 8. The attrs array holds the skill data that picks every mode: attrs[26] for motion,
 * attrs[23] for how the move ends, and attrs[16] and attrs[24] for delay and duration.
 */
import java.util.Vector;

public final class SkillObject
  extends Actor
{
  /**
   * Move budget copied from attrs[24]; state 3 ends once it is not positive, and the move code
   * sets it to 0 or -1 to end the move.
   */
  private int duration;

  private Battler owner;

  private Battler target;

  private Effect ownEffect;

  private Effect targetEffect;

  /**
   * Anchor point for motion: the target's position taken at setup for modes with bit 0x4 but not
   * 0x1, or refreshed from the live target by computeVelocity when bit 0x1 is set; end mode -3
   * stops on reaching it.
   */
  private int originX;

  private int originY;

  /**
   * -1 means no frame has been seen yet, so the first shown frame always gets a hit check.
   */
  private int lastAnim = -1;

  private int lastFrame = -1;

  /**
   * Start delay left in state 1, counted down by EngineCanvas.frameTime each tick.
   */
  private int delayTicks;

  /**
   * Time left for moves ended by attrs[23] > 0 or -1, loaded when state 3 starts.
   */
  private int moveTicks;

  static {
    new Vector();
  }

  /**
   * Holds at most 20 recycled instances; recycle adds one only while fewer than 20 are held.
   */
  private static SkillObject[] pool = new SkillObject[20];
  private static int poolSize;

  private SkillObject() {}

  public final int getElement()
  {
    return this.attrs[12];
  }

  /**
   * Clears per-use state. Pooled (autoSort) instances also release both effects, unregister from
   * Message and join the pool if it has room.
   */
  private void recycle()
  {
    this.owner = null;
    this.target = null;
    this.originX = 0;
    this.originY = 0;
    resetVelocity();
    this.moveTicks = 0;
    this.lastAnim = -1;
    this.lastFrame = -1;
    if (this.autoSort)
    {
      if (this.targetEffect != null)
      {
        this.targetEffect.recycle();
        this.targetEffect = null;
      }
      if (this.ownEffect != null)
      {
        this.ownEffect.recycle();
        this.ownEffect = null;
      }
      this.delayTicks = 0;
      this.skillId = 0;
      this.side = 0;
      this.duration = 0;
      Message.unregister(this);
      reset();
      if (poolSize < 20)
      {
        pool[poolSize] = this;
        poolSize += 1;
      }
    }
    else
    {
      // A kept (non-pooled) instance is rearmed for reuse: delay and duration come back from the
      // skill data and the key mask from the current facing.
      this.delayTicks = this.attrs[16];

      this.duration = this.attrs[24];
      this.keyMask = this.facing;
    }
  }

  /**
   * Must run before the skill starts: it binds owner and target, takes key mask and facing from
   * the owner, then enters state 1, which attaches the own effect.
   */
  public final void setup(Battler owner, Battler target)
  {
    this.owner = owner;
    this.target = target;
    // Modes with bit 0x4 and without bit 0x1 start at the origin, fixed here at the target;
    // setExtra(3) takes the live target position when bit 0x1 is also set.
    if ((this.attrs[26] & 0x5) == 0x4)
    {
      this.originX = this.target.getX();
      this.originY = this.target.getY();
    }
    resetVelocity();
    this.keyMask = this.owner.facing;

    setFacing(this.owner.facing);
    setExtra(1);
  }


  /**
   * Only the mask is kept; computeVelocity and the acceleration step in update read it.
   */
  public final void setKeyState(int keyMask, boolean value) {
    this.keyMask = keyMask;
  }
  
  /**
   * Runs the side effects of entering a state, stores it through Actor.setExtra, then picks the
   * sprite animation; this.extra still holds the previous state until super.setExtra runs, which
   * the checks in cases 3 and 8 rely on.
   */
  public final void setExtra(int state)
  {
    switch (state)
    {
    // autoSort instances create the own effect here, others reuse the one built in create.
    case 1:
      int effectId;
      if ((effectId = this.attrs[19]) > 0) {
        if (this.autoSort) {
          this.ownEffect = Effect.create(effectId, this.owner);
        } else {
          this.ownEffect.switchEffect(effectId, this.owner, false);
        }
      }
      break;

    // Abort path: the owner is told the skill ended, and update moves on to state 8 on the next
    // tick.
    case 2:
      if (this.owner != null) {
        this.owner.onSkillEnd();
      }
      break;
    case 3:
      // The move may start only from state 1.
      if (this.extra == 1) {
        if ((this.attrs[26] & 0x4) != 0) {
          if ((this.attrs[26] & 0x1) != 0) {
            setX(this.target.getX());
            setY(this.target.getY());
          } else {
            setX(this.originX);
            setY(this.originY);
          }
        } else {
          // Without bit 0x4 the skill starts from the owner's position.
          setX(this.owner.getX());
          setY(this.owner.getY());
        }

        setZ(this.attrs[9]);

        // Velocity is computed after placing the skill, since modes 8 and 9 aim from its current
        // position.
        computeVelocity();

        int moveEnd;
        // A positive attrs[23] is itself the move time, and -1 takes the time from attrs[25];
        // other values leave moveTicks alone and end the move by sprite or by position in update.
        if ((moveEnd = this.attrs[23]) > 0) {
          this.moveTicks = this.attrs[23];
        } else if (moveEnd == -1) {
          this.moveTicks = this.attrs[25];
        }
      } else {
        new StringBuffer().append("zSkillObject.Start() at , try to Double Start!!  m_state:").append(this.extra);
      }

      break;
    // Final state: a skill coming out of state 4 starts its target effect on the target, then the
    // instance is recycled.
    case 8:
      if ((this.extra == 4) && (
        (effectId = this.attrs[30]) > 0)) {
        if (this.autoSort) {
          this.targetEffect = Effect.create(effectId, this.target);
        }
        else {
          this.targetEffect.switchEffect(effectId, this.target, false);
        }
      }
      recycle();
    case 4:
    case 5:
    case 6:
      break;
    }
    super.setExtra(state);

    // A non-negative attrs[1] means the skill has a sprite sheet; only states 1, 3 and 4 choose an
    // animation, and every other state returns here.
    if (this.attrs[1] >= 0)
    {
      int loops = -1; int frame = 0;
      switch (state) {
      case 1:
        frame = this.attrs[2];
        break;
      case 3:
        frame = this.attrs[3];
        // With attrs[23] == -2 the move animation plays once (loops = 1), because update() ends
        // that move when the sprite is done.
        if (this.attrs[23] == -2) loops = 1;
        break;
      case 4:
        frame = this.attrs[4];
        // The end animation plays once so update can leave state 4 when the sprite is done.
        loops = 1;
        break;
      default:
        return;
      }
      // Each base index is offset by getDir() to pick the facing's variant; a negative base is
      // passed on unchanged.
      if (frame >= 0) frame += getDir();
      setFrame(frame, loops);
    }
  }

  /**
   * Per-tick driver: advances the sprite and one effect, then runs the current state; state 8 is
   * idle.
   */
  protected final void update()
  {
    if (this.extra == 8) return;
    DebugConsole.startTimer("skill_update");
    updateSprite();

    // The own effect takes precedence; the target effect is updated only when there is no own
    // effect, and render follows the same rule.
    if (this.ownEffect != null)
      this.ownEffect.update();
    else if (this.targetEffect != null) {
      this.targetEffect.update();
    }
    switch (this.extra)
    {
    case 1:
      int ready = 0;
      // A negative attrs[16] keeps ready at 0, so the skill stays in state 1 unless it is aborted.
      if (this.attrs[16] >= 0)
      {
        // Example: a delay of 100 with frameTime 40 counts 60, 20, -20 and is ready on the fourth
        // tick.
        if (this.delayTicks <= 0) ready = 1; else {
          this.delayTicks -= EngineCanvas.frameTime;
        }
      }
      // The skill aborts if the owner is missing or has flag 12, or if attrs[15] is not 3 and the
      // target is missing or gone; with attrs[15] == 3 it runs without a target.
      if ((this.owner != null) && (!this.owner.hasFlag(12)))
      {
        if ((this.attrs[15] == 3) || ((this.target != null) && (!this.target.isGone()))) {
          if (ready != 0)
          {
            setExtra(3);
            if (this.owner != null) {
              // On start the owner receives command 1 together with attrs[29].
              this.owner.onCommand(new int[] { 1, this.attrs[29] });
            }
          }
        } else {
          setExtra(2);
        }
      }
      else
      {
        setExtra(2);
      }
      break;
    case 2:
      setExtra(8);
      break;
    case 4:
      if (this.sprite.isDone()) {
        setExtra(8);
      }
      break;
    case 3:
      DebugConsole.startTimer("skill_Move");
      // Each end mode sets duration to 0 once its condition is met; a duration already at or below
      // 0 skips these checks and ends the move below.
      int moveEnd = this.attrs[23];
      if (this.duration > 0)
        if (moveEnd > 0)
        {
          if (this.moveTicks > 0)
            this.moveTicks -= EngineCanvas.frameTime;
          else {
            this.duration = 0;
          }
        }
        else
        {
          switch (moveEnd)
          {
          case -1:
            if (this.moveTicks > 0)
              this.moveTicks -= EngineCanvas.frameTime;
            else {
              this.duration = 0;
            }
            break;
          case -2:
            if (this.sprite.isDone()) {
              this.duration = 0;
            }
            break;
          case -3:
            if ((getX() == this.originX) && (getY() == this.originY))
              this.duration = 0;
            break;
          }
        }
      if (this.duration > 0)
      {
        DebugConsole.startTimer("skill_Move_msg");

        Message hitMessage = null;
        if ((this.sprite != null) && (this.sprite.getSheet() != null) && (this.sprite.getAnimation() >= 0)) {
          int aniId = this.sprite.getAnimation();
          int frameId = this.sprite.getFrame();

          // lastAnim and lastFrame cache the animation and frame ids, so a hit message is sent
          // only when the shown frame changes.
          if ((this.lastAnim != aniId) || (this.lastFrame != frameId))
          {
            this.lastAnim = aniId;
            this.lastFrame = frameId;

            int[] box;
            // A hit is sent only when getBounds gives the frame a non-zero width or height; the
            // message carries the box in world coordinates, the side, the owner's key and the
            // skill id.
            if ((box = getBounds(this.lastAnim, this.lastFrame, 0))[2] != 0 || box[3] != 0)
            {
              // The third field is 1 only for end mode -1.
              int tickOnHit = this.attrs[23] == -1 ? 1 : 0;

              hitMessage = Message.obtain(6, 
                new int[] {
                1, 
                this.side, 
                tickOnHit, 
                getX() + box[0], 
                getY() + box[1], 
                box[2], 
                box[3], 
                this.owner.key, 
                this.skillId }, 

                null, this.key, -1);
            }
          } } else { new StringBuffer().append(this.key).append(" 空的碰撞框"); }

        if (hitMessage != null) Message.enqueue(hitMessage);

        // Target-tracking modes (bit 0x1) re-aim every tick, which also moves the origin to the
        // target's current position.
        int motion = this.attrs[26]; if ((motion & 0x1) != 0) {
          computeVelocity();
        }

        // With attrs[17] == 2 the skill moves only along x and drags its owner with it.
        if (this.attrs[17] == 2)
        {
          // keep the owner-following skill inside the horizontal bounds
          int minX = GameScreen.tileSize >> 1;
          // Example: tileSize 16 and mapWidth 320 allow x from 8 to 312.
          int maxX = GameScreen.mapWidth - minX;
          // The new x is clamped between half a tile and the map width minus half a tile;
          // hitting either edge sets duration to -1 to end the move next tick.
          int x = getX() + this.speedX * this.dx;
          if (x < minX)
          {
            x = minX;
            this.duration = -1;
          } else if (x > maxX)
          {
            x = maxX;
            this.duration = -1;
          }
          setX(x);
          // The owner is placed on the skill's position so both move together.
          this.owner.setPosition(getX(), getY());
          new StringBuffer().append("主角跟随技能移动到 x:").append(getX()).append(" y:").append(getY());
        }
        else
        {
          int x = getX();
          int y = getY();
          // motion is the raw attrs[26]; mode 5 sticks to the target, and any other value not
          // listed leaves the position unchanged.
          switch (motion)
          {
          // computeVelocity gives modes 2 and 3 a speed and a direction, 8 and 9 signed speeds
          case 2:
          case 3:
            x += this.speedX * this.dx;
            y += this.speedY * this.dy;
            break;
          case 8:
          case 9:
            x += this.speedX;
            y += this.speedY;
            break;
          case 5:
            x = this.target.getX();
            y = this.target.getY();
            break;
          default:
          }

          // Within 4 of the origin on both axes the position snaps to it, so end mode -3 and
          // tracking modes can meet the exact equality check in update; mode 3 is excluded.
          // Example: origin (100, 50) and position (97, 52) snap to (100, 50).
          if (((this.attrs[23] == -3) || ((motion & 0x1) != 0)) && (motion != 3))
          {
            int distX = Math.abs(this.originX - x); int distY = Math.abs(this.originY - y);
            if ((distX < 4) && (distY < 4))
            {
              x = this.originX; y = this.originY;
            }

          }

          setPosition(x, y);
        }

        // apply the per-tick acceleration along the facing axis
        if ((motion & 0x8) == 0)
        {
          // 0x4106 joins the vertical bits computeVelocity uses (0x102 and 0x4004), and 0x1418 the
          // horizontal ones (0x408 and 0x1010). Speed is floored at 0, so a negative attrs[28]
          // slows the move to a stop instead of reversing it; modes 8 and 9 have bit 0x8 and skip
          // this step, keeping their signed speeds.
          int accel = this.attrs[28];
          if ((this.keyMask & 0x4106) != 0)
          {
            this.speedY += accel;
            if (this.speedY < 0) this.speedY = 0;
          }
          else if ((this.keyMask & 0x1418) != 0)
          {
            this.speedX += accel;
            if (this.speedX < 0) this.speedX = 0;
          }
        }

        DebugConsole.stopTimer("skill_Move_msg", 1);
      }
      else
      {
        // Move over: the owner is notified and the skill enters state 4 for its end animation.
        this.duration = 0;
        if (this.owner != null) {
          this.owner.onSkillMoveEnd();
        }
        setExtra(4);
      }
      DebugConsole.stopTimer("skill_Move", 1);
    }
    DebugConsole.stopTimer("skill_update", 1);
  }

  /**
   * Sets velocity from attrs[26] with speed attrs[27]: modes 2 and 3 move along one axis chosen
   * from keyMask, and modes 8 and 9 aim straight at the target; other modes keep the current
   * velocity.
   */
  private void computeVelocity()
  {
    if ((this.attrs[26] & 0x1) != 0) {
      this.originX = this.target.getX();
      this.originY = this.target.getY();
    }

    int speed = this.attrs[27];
    switch (this.attrs[26])
    {
    case 2:
    case 3:
      int keys = this.keyMask;
      resetVelocity();
      // Groups are checked in order, so the first matching group wins; no match leaves the skill
      // still.
      if ((keys & 0x102) != 0) {
        this.dy = -1;
        this.speedY = speed;
      } else if ((keys & 0x4004) != 0) {
        this.dy = 1;
        this.speedY = speed;
      } else if ((keys & 0x408) != 0) {
        this.dx = -1;
        this.speedX = speed;
      } else if ((keys & 0x1010) != 0) {
        this.dx = 1;
        this.speedX = speed;
      }

      break;
    case 8:
    case 9:
      int distX = this.target.getX();
      int targetY = this.target.getY();
      resetVelocity();
      distX -= getX();
      int distY = targetY - getY();
      // Example: a target 30 right and 40 down with speed 10 gives dist = 50, so speedX = 6 and
      // speedY = 8.
      int dist = Math.max(1, EngineCanvas.sqrt(distY * distY + distX * distX));

      // Integer division truncates toward zero; because dist is at least 1, a skill sitting on the
      // target gets zero speed instead of dividing by zero.
      this.speedX = (distX * speed / dist);
      this.speedY = (distY * speed / dist);
      break;
    case 4:
    case 5:
    case 6:
    case 7:
    }
  }

  private void resetVelocity()
  {
    this.dx = 0;
    this.dy = 0;
    this.speedX = 0;
    this.speedY = 0;
  }

  /**
   * Nothing is drawn in state 8 or when attrs[29] is 1; a negative animation index for the current
   * state hides only the sprite, not the effects.
   */
  public final void render()
  {
    if (this.extra == 8) return;
    int drawSprite = 1; if (this.attrs[29] == 1) return;
    if ((this.extra == 1) && (this.attrs[2] < 0)) drawSprite = 0;
    else if ((this.extra == 4) && (this.attrs[4] < 0)) drawSprite = 0;
    else if ((this.extra == 3) && (this.attrs[3] < 0)) drawSprite = 0;

    updateScreenPos();
    if (drawSprite != 0) renderSprite();
    if (this.ownEffect != null)
    {
      this.ownEffect.render();

    }
    else if (this.targetEffect != null) this.targetEffect.render();
  }

  /**
   * Only end mode -1 counts duration down, one step per call; other modes ignore it.
   */
  public final void tickDuration()
  {
    if (this.attrs[23] == -1)
      this.duration -= 1;
  }

  /**
   * Damage is the owner's totalStats[4] minus defence, then changed by the skill's bonus row at
   * the owner's skill level (0 if not learned): if the row's first entry is 0 the entry is a
   * percentage, otherwise it replaces the damage. Example: 50 - 20 = 30, and row {"0", "120"} at
   * level 1 gives 30 * 120 / 100 = 36.
   */
  public final int getDamage(int defence)
  {
    CharacterStats stats = this.owner.stats;
    String[] bonusTexts = CharacterStats.getSkillBonus(this.skillId);
    int result = stats.totalStats[4] - defence;
    if (bonusTexts != null)
    {
      int level = 0;
      int[] skill;
      if ((skill = stats.getSkill(this.skillId)) != null) level = skill[0];

      int bonus = Integer.parseInt(bonusTexts[level]);
      if (Integer.parseInt(bonusTexts[0]) == 0)
        result = result * bonus / 100;
      else {
        result = bonus;
      }
    }
    return result;
  }

  /**
   * Builds a fresh instance from skill data and leaves it in state 8, so setup must run before it
   * starts. With autoSort false, both effects are built here so that setExtra can switch them
   * later.
   */
  public static final SkillObject create(int skillId, Battler owner, Battler target, int side, boolean unused)
  {
    SkillObject skill = new SkillObject();
    
    new StringBuffer().append("skill guid:").append(skill.key);
    
    skill.owner = owner;
    skill.target = target;
    skill.side = side;
    skill.autoSort = false;

    skill.skillId = skillId;
    skill.speedX = 0;
    skill.speedY = 0;

    skill.attrs = CharacterStats.getSkillData(skillId);

    skill.duration = skill.attrs[24];

    skill.delayTicks = skill.attrs[16];

    // Skills made ahead of use have no target yet; setup fixes their origin before they start.
    if ((skill.attrs[26] & 0x5) == 0x4 && skill.target != null)
    {
      skill.originX = skill.target.getX();
      skill.originY = skill.target.getY();
    }
    skill.keyMask = skill.owner.facing;

    skill.setFacing(skill.owner.facing);

    if (skill.autoSort)
    {
      skill.actionIds = new int[] { 5 };
      Message.register(skill);
    }
    else
    {
      int effectId;
      if ((effectId = skill.attrs[19]) > 0)
        skill.ownEffect = Effect.create(effectId, skill.owner, false);
      if ((effectId = skill.attrs[30]) > 0) {
        skill.targetEffect = Effect.create(effectId, skill.target, false);
      }

    }

    int sheetId;
    // Sprite data is loaded only when the sheet id changes or no sprite exists yet.
    if (((sheetId = skill.attrs[1]) != skill.viewId) || (skill.sprite == null))
    {
      skill.viewId = sheetId;
      skill.setSpriteData(ResourceLoader.load(skill.viewId));
    }
    // The base setter stores state 8 without running this class's case 8, which would recycle the
    // new instance.
    skill.superSetExtra(8);

    return skill;
  }

  public final boolean accept(Message message)
  {
    return false;
  }

  public final Actor getOwner()
  {
    return this.owner;
  }

  /**
   * Effect references are always dropped; only autoSort instances also reset the base actor and
   * the effects.
   */
  public final void reset()
  {
    if (this.autoSort)
    {
      super.reset();

      if (this.ownEffect != null) {
        this.ownEffect.reset();
      }
      if (this.targetEffect != null)
        this.targetEffect.reset();
    }
    this.ownEffect = null;
    this.targetEffect = null;
  }

  // runs the base state handler only, bypassing this class's override
  private void superSetExtra(int state)
  {
    super.setExtra(state);
  }
}
