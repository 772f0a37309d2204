import java.util.Vector;

public final class SkillObject
  extends Actor
{
  private int duration;

  private Battler owner;

  private Battler target;

  private Effect ownEffect;

  private Effect targetEffect;

  private int originX;

  private int originY;

  private int lastTargetX = -1;

  private int lastTargetY = -1;

  private int delayTicks;

  private int moveTicks;

  static {
    new Vector();
  }

  private static SkillObject[] pool = new SkillObject[20];
  private static int poolSize;

  private SkillObject() {}

  public final int getRange()
  {
    return this.attrs[12];
  }

  private void recycle()
  {
    this.owner = null;
    this.target = null;
    this.originX = 0;
    this.originY = 0;
    resetVelocity();
    this.moveTicks = 0;
    this.lastTargetX = -1;
    this.lastTargetY = -1;
    // Only autoSort instances release their effects and go back to the pool; create() always sets
    // autoSort to false, so its instances take the else branch.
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
      // The pool holds at most 20 instances; any further recycled object is dropped and left to
      // the garbage collector.
      if (poolSize < 20)
      {
        pool[poolSize] = this;
        poolSize += 1;
      }
    }
    else
    {
      // A kept (non-pooled) instance is rearmed for reuse: delay and duration come back from the
      // skill data and the key mask from the current state bits.
      this.delayTicks = this.attrs[16];

      this.duration = this.attrs[24];
      this.keyMask = this.facing;
    }
  }

  public final void setup(Battler paramBattler1, Battler paramBattler2)
  {
    this.owner = paramBattler1;
    this.target = paramBattler2;
    // Modes with bit 0x4 and without bit 0x1 start at the origin, fixed here at the target;
    // setExtra(3) takes the live target position when bit 0x1 is also set.
    if ((this.attrs[26] & 0x5) == 0x4)
    {
      this.originX = this.target.getX();
      this.originY = this.target.getY();
    }
    resetVelocity();
    // The key mask is copied from the owner now, so the movement direction chosen in
    // computeVelocity follows the owner's facing at cast time.
    this.keyMask = this.owner.facing;

    setFacing(this.owner.facing);
    setExtra(1);
  }


  public final void setKeyState(int keyMask, boolean value) {
    this.keyMask = keyMask;
  }
  
  public final void setExtra(int paramInt)
  {
    switch (paramInt)
    {
    case 1:
      int i;
      if ((i = this.attrs[19]) > 0) {
        if (this.autoSort) {
          this.ownEffect = Effect.create(i, this.owner);
        } else {
          this.ownEffect.switchEffect(i, this.owner, false);
        }
      }
      break;

    case 2:
      if (this.owner != null) {
        this.owner.onSkillEnd();
      }
      break;
    case 3:
      if (this.extra == 1) {
        int[] arrayOfInt;
        // Bit 0x4 starts the skill at a point away from the owner: the live target position when
        // bit 0x1 is also set, else the stored origin.
        if (((arrayOfInt = this.attrs)[26] & 0x4) != 0) {
          if ((arrayOfInt[26] & 0x1) != 0) {
            setX(this.target.getX());
            setY(this.target.getY());
          } else {
            setX(this.originX);
            setY(this.originY);
          }
        } else {
          setX(this.owner.getX());
          setY(this.owner.getY());
        }

        setZ(arrayOfInt[9]);

        // Velocity has to be computed after the start position is set, because the homing modes
        // measure from getX()/getY() to the target.
        computeVelocity();

        // A positive attrs[23] is a tick count for the move phase; -1 takes the count from
        // attrs[25] instead; other negative values end the move by other rules in update().
        if ((i = this.attrs[23]) > 0) {
          this.moveTicks = this.attrs[23];
        } else if (i == -1) {
          this.moveTicks = this.attrs[25];
        }
      } else {
        new StringBuffer().append("zSkillObject.Start() at , try to Double Start!!  m_state:").append(this.extra);
      }

      break;
    case 8:
      // Case 8 falls through into the shared break after recycling, so the base setExtra still
      // runs with state 8.
      if ((this.extra == 4) && (
        (i = this.attrs[30]) > 0)) {
        if (this.autoSort) {
          this.targetEffect = Effect.create(i, this.target);
        }
        else {
          this.targetEffect.switchEffect(i, this.target, false);
        }
      }
      recycle();
    case 4:
    case 5:
    case 6:
      break; } super.setExtra(paramInt);

    int i;

    if ((i = this.attrs[1]) >= 0)
    {
      int j = -1; int k = 0;
      switch (paramInt) {
      case 1:
        k = this.attrs[2];
        break;
      case 3:
        k = this.attrs[3];
        // With attrs[23] == -2 the move animation plays once (j = 1), because update() ends that
        // move when the sprite is done.
        if (this.attrs[23] == -2) j = 1;
        break;
      case 4:
        k = this.attrs[4];
        j = 1;
        break;
      default:
        return;
      }
      // Frame ids are laid out per direction, so the facing is added to the base id; a negative id
      // means no frame and is passed unchanged.
      if (k >= 0) k += getDir();
      setFrame(k, j);
    }
  }

  protected final void update()
  {
    if (this.extra == 8) return;
    DebugConsole.startTimer("skill_update");
    updateSprite();

    int j;
    if (this.ownEffect != null)
      this.ownEffect.update();
    else if (this.targetEffect != null) {
      this.targetEffect.update();
    }
    switch (this.extra)
    {
    case 1:
      j = 0;
      if (this.attrs[16] >= 0)
      {
        // A negative attrs[16] means the skill never leaves the delay state by itself; otherwise
        // delayTicks counts down by the frame's delta time.
        if (this.delayTicks <= 0) j = 1; else {
          this.delayTicks -= Display2.frameTime;
        }
      }
      if ((this.owner != null) && (!this.owner.hasFlag(12)))
      {
        // Mode 3 in attrs[15] starts without a live target; every other mode aborts through
        // setExtra(2) once the target is gone.
        if ((this.attrs[15] == 3) || ((this.target != null) && (!this.target.isGone()))) {
          if (j != 0)
          {
            setExtra(3);
            if (this.owner != null) {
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
      j = this.attrs[23];
      if (this.duration > 0)
        if (j > 0)
        {
          if (this.moveTicks > 0)
            this.moveTicks -= Display2.frameTime;
          else {
            this.duration = 0;
          }
        }
        else
        {
          switch (j)
          {
          case -1:
            if (this.moveTicks > 0)
              this.moveTicks -= Display2.frameTime;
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

        Message localMessage = null;
        if ((this.sprite != null) && (this.sprite.getSheet() != null) && (this.sprite.getAnimation() >= 0)) {
          int aniId = this.sprite.getAnimation();
          int frameId = this.sprite.getFrame();

          // The two last-target fields cache the animation and frame ids, so a hit message is sent
          // only when the shown frame changes.
          if ((this.lastTargetX != aniId) || (this.lastTargetY != frameId))
          {
            this.lastTargetX = aniId;
            this.lastTargetY = frameId;

            int i = 0; int[] arrayOfInt;
            // An all-zero width and height means this frame has no hit box, so no message is
            // built.
            if ((arrayOfInt = getBounds(this.lastTargetX, this.lastTargetY, i))[2] != 0 || arrayOfInt[3] != 0)
            {
              j = this.attrs[23] == -1 ? 1 : 0;

              i = this.owner.key;
              localMessage = Message.obtain(6, 
                new int[] {
                1, 
                this.side, 
                j, 
                getX() + arrayOfInt[0], 
                getY() + arrayOfInt[1], 
                arrayOfInt[2], 
                arrayOfInt[3], 
                i, 
                this.skillId }, 

                null, this.key, -1);
            }
          } } else { new StringBuffer().append(this.key).append(" 空的碰撞框"); }

        if (localMessage != null) Message.enqueue(localMessage);

        int i = this.attrs[26]; if ((i & 0x1) != 0) {
          computeVelocity();
        }

        if (this.attrs[17] == 2)
        {
          // keep the owner-following skill inside the horizontal bounds
          int k = GameScreen.tileSize >> 1;
          int l = GameScreen.mapWidth - k;
          // The new x is clamped between half a tile and the map width minus half a tile;
          // hitting either edge sets duration to -1 to end the move next tick.
          j = getX() + this.speedX * this.dx;
          if (j < k)
          {
            j = k;
            this.duration = -1;
          } else if (j > l)
          {
            j = l;
            this.duration = -1;
          }
          setX(j);
          // The owner is moved with the skill, so a skill of this kind carries its caster along.
          this.owner.setPosition(getX(), getY());
          new StringBuffer().append("主角跟随技能移动到 x:").append(getX()).append(" y:").append(getY());
        }
        else
        {
          j = getX();
          int m = getY();
          switch (i)
          {
          // computeVelocity gives modes 2 and 3 a speed and a direction, 8 and 9 signed speeds
          case 2:
          case 3:
            j += this.speedX * this.dx;
            m += this.speedY * this.dy;
            break;
          case 8:
          case 9:
            j += this.speedX;
            m += this.speedY;
            break;
          case 5:
            j = this.target.getX();
            m = this.target.getY();
            break;
          default:
          }

          // Homing and return moves snap to the origin once within 4 pixels on both axes; without
          // the snap, integer steps could overshoot and the -3 end test would never match exactly.
          if (((this.attrs[23] == -3) || ((i & 0x1) != 0)) && (i != 3))
          {
            int n = Math.abs(this.originX - j); int i1 = Math.abs(this.originY - m);
            if ((n < 4) && (i1 < 4))
            {
              j = this.originX; m = this.originY;
            }

          }

          setPosition(j, m);
        }

        // apply the per-tick acceleration along the facing axis
        if ((i & 0x8) == 0)
        {
          // A negative acceleration slows the skill, and speed is held at zero so the direction
          // sign in dx/dy never flips.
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

  private void computeVelocity()
  {
    int[] arrayOfInt;
    if (((arrayOfInt = this.attrs)[26] & 0x1) != 0) {
      this.originX = this.target.getX();
      this.originY = this.target.getY();
    }

    int j = arrayOfInt[27];
    switch (arrayOfInt[26])
    {
    case 2:
    case 3:
      int i = this.keyMask;
      resetVelocity();
      if ((i & 0x102) != 0) {
        this.dy = -1;
        this.speedY = j;
      } else if ((i & 0x4004) != 0) {
        this.dy = 1;
        this.speedY = j;
      } else if ((i & 0x408) != 0) {
        this.dx = -1;
        this.speedX = j;
      } else if ((i & 0x1010) != 0) {
        this.dx = 1;
        this.speedX = j;
      }

      break;
    case 8:
    case 9:
      int k = this.target.getX();
      i = this.target.getY();
      resetVelocity();
      k -= getX();
      int m = i - getY();
      // Example: a target 30 right and 40 down with speed 10 gives n = 50, so speedX = 6 and
      // speedY = 8.
      int n = Math.max(1, Display2.sqrt(m * m + k * k));

      this.speedX = (k * j / n);
      this.speedY = (m * j / n);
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

  public final void render()
  {
    if (this.extra == 8) return;
    // attrs[29] == 1 makes the skill draw nothing at all, effects included.
    int i = 1; if (this.attrs[29] == 1) return;
    if ((this.extra == 1) && (this.attrs[2] < 0)) i = 0;
    else if ((this.extra == 4) && (this.attrs[4] < 0)) i = 0;
    else if ((this.extra == 3) && (this.attrs[3] < 0)) i = 0;

    updateScreenPos();
    if (i != 0) renderSprite();
    if (this.ownEffect != null)
    {
      this.ownEffect.render();

    }
    else if (this.targetEffect != null) this.targetEffect.render();
  }

  public final void tickDuration()
  {
    if (this.attrs[23] == -1)
      this.duration -= 1;
  }

  public final int getDamage(int paramInt)
  {
    CharacterStats localCharacterStats = this.owner.stats;
    String[] arrayOfString = CharacterStats.getSkillBonus(this.skillId);
    int i = localCharacterStats.totalStats[4];
    // Base damage is the owner's stat 4 minus the given defence, and it can be negative.
    int j = i - paramInt;
    if (arrayOfString != null)
    {
      int k = 0;
      int[] arrayOfInt;
      if ((arrayOfInt = localCharacterStats.getSkill(this.skillId)) != null) k = arrayOfInt[0];

      // The bonus table is indexed by skill level: level k reads entry k; entry 0 picks a
      // percentage of raw damage (0) or a fixed value.
      paramInt = Integer.parseInt(arrayOfString[(k + 1 - 1)]);
      if (Integer.parseInt(arrayOfString[0]) == 0)
        j = j * paramInt / 100;
      else {
        j = paramInt;
      }
    }
    return j;
  }

  public static final SkillObject create(int paramInt1, Battler paramBattler1, Battler paramBattler2, int paramInt2, boolean paramBoolean)
  {
    SkillObject localSkillObject = new SkillObject();
    
    new StringBuffer().append("skill guid:").append(localSkillObject.key);
    
    localSkillObject.owner = paramBattler1;
    localSkillObject.target = paramBattler2;
    localSkillObject.side = paramInt2;
    localSkillObject.autoSort = false;

    localSkillObject.skillId = paramInt1;
    localSkillObject.speedX = 0;
    localSkillObject.speedY = 0;

    localSkillObject.attrs = CharacterStats.getSkillData(paramInt1);

    localSkillObject.duration = localSkillObject.attrs[24];

    localSkillObject.delayTicks = localSkillObject.attrs[16];

    // Skills made ahead of use have no target yet; setup fixes their origin before they start.
    if ((localSkillObject.attrs[26] & 0x5) == 0x4 && localSkillObject.target != null)
    {
      localSkillObject.originX = localSkillObject.target.getX();
      localSkillObject.originY = localSkillObject.target.getY();
    }
    localSkillObject.keyMask = localSkillObject.owner.facing;

    localSkillObject.setFacing(localSkillObject.owner.facing);

    if (localSkillObject.autoSort)
    {
      localSkillObject.actionIds = new int[] { 5 };
      Message.register(localSkillObject);
    }
    else
    {
      if ((paramInt1 = localSkillObject.attrs[19]) > 0)
        localSkillObject.ownEffect = Effect.create(paramInt1, localSkillObject.owner, false);
      if ((paramInt1 = localSkillObject.attrs[30]) > 0) {
        localSkillObject.targetEffect = Effect.create(paramInt1, localSkillObject.target, false);
      }

    }

    // Sprite data is reloaded only when the view id changes or no sprite exists yet.
    if (((paramInt1 = localSkillObject.attrs[1]) != localSkillObject.viewId) || (localSkillObject.sprite == null))
    {
      localSkillObject.viewId = paramInt1;
      localSkillObject.setSpriteData(ResourceLoader.load(localSkillObject.viewId));
    }
    // The base handler is used so the starting state is set without the recycle and effect logic
    // in the override.
    localSkillObject.superSetExtra(8);

    return localSkillObject;
  }

  public final boolean accept(Message paramMessage)
  {
    return false;
  }

  public final Actor getOwner()
  {
    return this.owner;
  }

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
  private void superSetExtra(int paramInt)
  {
    super.setExtra(paramInt);
  }
}
