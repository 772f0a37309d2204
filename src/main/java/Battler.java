import java.util.Enumeration;

public abstract class Battler extends Actor {
    protected CharacterStats stats;
    protected int actionState;
    protected int level;
    private static int hurtSoundBase;
    private static int hurtSoundRange;
    private static int hurtSoundCrit;
    private static int hurtSoundMiss;
    
    protected Battler target;
    private Effect[] bodyAnims;
    private Effect hurtAnim;
    private Effect idleAnim;
    private Effect[] skills;
    protected int knockback = 0;
    protected int hitDirection;
    protected SkillObject effect;
    protected boolean invulnerable;
    private int[] hitbox;
    
    /**
     * The two body effects are built from sequences 1 and 3: index 0 is the normal damage number
     * and index 1 the critical one, as chosen in takeDamage.
     */
    public Battler() {
        this.actionState = 0;
        this.effect = null;
        this.invulnerable = false;
        this.bodyAnims = new Effect[2];
        int n = 1;
        while (n >= 0) {
            this.bodyAnims[n] = Effect.createFromSequence((n == 0) ? 1 : 3, this, 0, false, false, -1, -1);
            this.bodyAnims[n].setExtra(11);
            --n;
        }
        (this.idleAnim = Effect.create(25, this, false)).setExtra(11);
        this.skills = new Effect[35];
        if (CharacterStats.skillData == null) {
            CharacterStats.loadSkillData();
        }
        // One effect is made per distinct skill effect id found at offsets 31 and 39 of every
        // skill row; the ids must stay below 35, the size of the skills array.
        final Enumeration elements = CharacterStats.skillData.elements();
        while (elements.hasMoreElements()) {
            final int[] array = (int[]) elements.nextElement();
            int i = 1;
            while (i >= 0) {
                final int n2 = i << 3;
                final int n3 = array[n2 + 31];
                final int n4 = array[n2 + 33];
                if (n3 > 0 && this.skills[n3] == null) {
                    this.skills[n3] = Effect.create(n4, this, false);
                }
                --i;
            }
        }
    }
    
    /**
     * When the flag is true the hurt effect starts from the miss id rather than the base id.
     */
    protected final void createHurtAnim(boolean b) {
        int n = Battler.hurtSoundBase;
        if (b) {
            n = Battler.hurtSoundMiss;
        }
        (this.hurtAnim = Effect.create(n, this, false)).setExtra(11);
    }
    
    /**
     * Reads indices 23 to 26 into the shared statics, so every battler uses the same hurt effect
     * ids, and this must run before any hit is resolved.
     */
    protected static void loadStats(final int n) {
        final short[] mcStats = CharacterStats.getMcStats(n);
        Battler.hurtSoundBase = mcStats[23];
        Battler.hurtSoundCrit = mcStats[25];
        Battler.hurtSoundRange = mcStats[24];
        Battler.hurtSoundMiss = mcStats[26];
    }
    
    protected void update() {
        this.updateSprite();
        if (this.skills != null) {
            int length = this.skills.length;
            while (--length >= 0) {
                if (this.skills[length] != null) {
                    this.skills[length].update();
                }
            }
        }
        int n = 1;
        while (n >= 0) {
            this.bodyAnims[n].update();
            --n;
        }
        if (this.hurtAnim != null) {
            this.hurtAnim.update();
        }
        this.idleAnim.update();
    }
    
    protected void render() {
        // draws the shared marker sprite at this actor's position
        if (this.sprite != null && this.frameIndex > 0 && this.sprite.getFrame() != 0 && GameScreen.stageAnim != null) {
            GameScreen.stageAnim.setPosition(this.screenX, this.screenY);
            GameScreen.stageAnim.startLooping(1);
            GameScreen.stageAnim.paint();
        }
        this.renderSprite();
        if (this.skills != null) {
            int length = this.skills.length;
            while (--length >= 0) {
                if (this.skills[length] != null) {
                    this.skills[length].render();
                }
            }
        }
        int n = 1;
        while (n >= 0) {
            this.bodyAnims[n].render();
            --n;
        }
        if (this.hurtAnim != null) {
            this.hurtAnim.render();
        }
        this.idleAnim.render();
    }
    
    protected final void clearSkills() {
        if (this.skills == null) {
            return;
        }
        int length = this.skills.length;
        while (--length >= 0) {
            if (this.skills[length] != null) {
                this.skills[length].recycle();
            }
        }
    }
    
    protected void onAttacked() {
    }
    
    /**
     * Damage of zero or less is raised to 1, so every hit shows a number; invulnerability skips
     * the hp loss but the effect, death state and onDamaged callback still run.
     */
    protected void takeDamage(final int n, final boolean b) {
        int n2 = n;
        if (n2 <= 0) {
            n2 = 1;
        }
        if (!this.invulnerable) {
            this.hp -= n2;
        }
        int n3 = 0;
        if (b) {
            n3 = 1;
            CameraFollower.startShake(200, 0, 5, 22);
        }
        final Effect effect = this.bodyAnims[n3];
        final int n4 = n2;
        effect.play(n4, this, 0, 0);
        // Extra 4 marks death, and isGone treats it as gone.
        if (this.hp <= 0) {
            this.setExtra(4);
        }
        this.onDamaged();
    }
    
    protected abstract void onDamaged();
    
    /**
     * Extras 4 and 11 always count as gone; otherwise gone means hp of zero or less or flag bit
     * 0x8 set.
     */
    public final boolean isGone() {
        final int extra = this.extra;
        switch (extra) {
            case 4:
            case 11: {
                return true;
            }
            default: {
                return this.hp <= 0 || (this.flags & 0x8) != 0x0;
            }
        }
    }
    
    /**
     * Array layout: index 2 set to 1 ticks the source's duration, 3 to 6 hold the hit rectangle, 7
     * is the attacker's registry key and 8 its target argument. Returns true whenever the
     * rectangle overlaps the hitbox, even on a miss or a blocked hit.
     */
    protected final boolean tryAttack(final int[] array) {
        boolean b = false;
        // Buff 4 makes this battler skip hit detection entirely.
        if (!this.stats.hasBuff(4)) {
            final int n = array[3];
            final int n2 = array[4];
            final int n3 = array[5];
            final int n4 = array[6];
            final int[] hitbox = this.getHitbox();
            if (hitbox != null && Display2.intersects(n, n2, n3, n4, this.getX() + hitbox[0], this.getY() + hitbox[1], hitbox[2], hitbox[3])) {
                final Battler attacker = (Battler) GameMidlet.spriteRegistry.get(array[7]);
                final SkillObject effect = attacker.findSkill(array[8]);
                if (array[2] == 1) {
                    effect.tickDuration();
                }
            hit:
                {
                    final int[][] buffs = this.stats.buffs;
                    // While the buff in slot 11 is active the whole hit is ignored, yet the method
                    // still returns true as a contact.
                    if (buffs[11][0] <= 0) {
                        this.hitDirection = effect.keyMask;
                        final int skillId = effect.skillId;
                        final int baseDamage = effect.getDamage(this.stats.totalStats[5] / 2);
                        int n5 = baseDamage;
                        if (this.extra == 6) {
                            switch (this.actionState) {
                                case 2:
                                case 4: {
                                    final SkillObject effect2 = this.effect;
                                    if (effect2 != null) {
                                        effect2.setExtra(2);
                                        this.onAttacked();
                                    }
                                    break;
                                }
                                case 3: {
                                    // In action state 3 under extra 6 the hit is dropped entirely,
                                    // with no damage and no buffs applied.
                                    break hit;
                                }
                                default: {
                                    break;
                                }
                            }
                        }
                        final int[] skillData = CharacterStats.getSkillData(skillId);
                        boolean b2 = false;
                        boolean b4 = false;
                        // Damage is dealt only while hp is positive, and the buff in slot 6 blocks
                        // it unless the skill's value at index 12 is nonzero.
                        if ((buffs[6][0] <= 0 || skillData[12] != 0) && this.hp > 0) {
                            final Actor owner = effect.getOwner();
                            final Actor actor = (Actor) GameMidlet.spriteRegistry.get(owner.key);
                            if (actor != null) {
                                final Battler value2 = (Battler) actor;
                                int accuracy = value2.stats.totalStats[7];
                                if (accuracy > 99) {
                                    accuracy = 99;
                                }
                                // the attack may miss, depending on the source's accuracy and this battler's evasion
                                final int hitChance = accuracy + 85 - this.stats.totalStats[6];
                                // A miss plays the idle effect and leaves through the labelled
                                // block, so no damage, hurt effect or buff is applied, yet the
                                // method still reports the hitbox overlap as true.
                                if (hitChance < 100 && Display2.random(0, 100) > hitChance) {
                                    this.idleAnim.switchEffect(25, this, false);
                                    break hit;
                                }
                                final int resistance = this.stats.totalStats[9];
                                // Critical chance is the source's crit stat plus 10 minus this
                                // battler's resistance, and resistance also shrinks the doubled
                                // damage, e.g. base 40 with resistance 25 gives 80 * 75 / 100 =
                                // 60.
                                final int critChance = value2.stats.totalStats[8] + 10 - resistance;
                                final int critDamage = (baseDamage << 1) * (100 - resistance) / 100;
                                if (Display2.random(0, 100) < critChance) {
                                    n5 = critDamage;
                                }
                                // This flags a critical only when the crit damage actually
                                // exceeded the base, so a crit roll cut down to base or below by
                                // high resistance is treated as a normal hit.
                                b2 = baseDamage < n5;
                            }
                            final int range = effect.getRange();
                            int n15;
                            if (actor == GameScreen.player) {
                                final int restraint = RestraintTable.getRestraint(range, this.level);
                                final int playerRestraint = RestraintTable.getRestraint(GameScreen.player.attackAttr, this.level);
                                b4 = true;
                                // The integer divisions run left to right, so each percentage step
                                // truncates before the next, e.g. 50 * 90 / 100 = 45, then 45 * 80
                                // / 100 = 36, then with a combo bonus of 10, 36 * 110 / 100 = 39.
                                n15 = n5 * restraint / 100 * playerRestraint / 100 * (BattleView.comboBonus + 100) / 100;
                            }
                            else {
                                n15 = n5 * RestraintTable.getRestraint(range, GameScreen.player.defenceAttr) / 100;
                                ++StageRewardScreen.hurtCount;
                            }
                            // This applies a spread of about -5% to +5%, truncated by integer
                            // division, so for damage under 20 it adds nothing; the result is then
                            // clamped to at least 1.
                            int random = n15 + Display2.random(-5, 6) * n15 / 100;
                            if (random <= 0) {
                                random = 1;
                            }
                            this.takeDamage(random, b2);
                        }
                        if (b4) {
                            DebugConsole.startTimer("hurtEffect_Enemy");
                            if (b2) {
                                this.hurtAnim.switchEffect(Battler.hurtSoundCrit, this, false);
                            }
                            else {
                                this.hurtAnim.switchEffect(Battler.hurtSoundBase + Display2.random(0, Battler.hurtSoundRange), this, false);
                            }
                            BattleView.updateCombo();
                            DebugConsole.stopTimer("hurtEffect_Enemy", 1);
                        }
                        else {
                            DebugConsole.startTimer("hurtEffect_MC");
                            this.hurtAnim.switchEffect(Battler.hurtSoundMiss, this, false);
                            DebugConsole.stopTimer("hurtEffect_MC", 1);
                        }
                        if (!this.isGone()) {
                            switch (this.extra) {
                                case 4:
                                case 11: {
                                    break;
                                }
                                default: {
                                    // two buff entries per skill, 8 values apart
                                    for (int n7 = 31; n7 < 47; n7 += 8) {
                                        final int n8 = skillData[n7];
                                        if (n8 < 0) {
                                            continue;
                                        }
                                        final int n9 = skillData[n7 + 7];
                                        if (n9 < 100 && Display2.random(0, 100) > n9) {
                                            continue;
                                        }
                                        // In action state 1 under extra 6, buff ids 1 to 5 and 14
                                        // are not applied at all.
                                        if (this.extra == 6 && this.actionState == 1) {
                                            switch (n8) {
                                                case 1:
                                                case 2:
                                                case 3:
                                                case 4:
                                                case 5:
                                                case 14: {
                                                    continue;
                                                }
                                                default: {
                                                    break;
                                                }
                                            }
                                        }
                                        else if (buffs[3][0] > 0) {
                                            boolean b3 = false;
                                            switch (n8) {
                                                case 1:
                                                case 2:
                                                case 3: {
                                                    b3 = true;
                                                    break;
                                                }
                                                default: {
                                                    break;
                                                }
                                            }
                                            if (b3) {
                                                this.knockback = skillData[n7 + 5];
                                                buffs[3][3] = skillData[n7 + 6];
                                                final int hitDirection = this.hitDirection;
                                                if ((hitDirection & 0x102) != 0x0) {
                                                    this.dy = -1;
                                                    this.dx = 0;
                                                    continue;
                                                }
                                                if ((hitDirection & 0x4004) != 0x0) {
                                                    this.dy = 1;
                                                    this.dx = 0;
                                                    continue;
                                                }
                                                if ((hitDirection & 0x408) != 0x0) {
                                                    this.dx = -1;
                                                    this.dy = 0;
                                                    continue;
                                                }
                                                if ((hitDirection & 0x1010) != 0x0) {
                                                    this.dx = 1;
                                                    this.dy = 0;
                                                }
                                                continue;
                                            }
                                        }
                                        final int n10 = 7;
                                        final int[] array3 = new int[n10];
                                        System.arraycopy(skillData, n7, array3, 0, n10);
                                        this.stats.addBuff(n8, baseDamage, array3, this.key);
                                        // The extra state and the skill effect change only if
                                        // addBuff left the buff active.
                                        if (buffs[n8][0] > 0) {
                                            switch (n8) {
                                                case 1: {
                                                    this.setExtra(14);
                                                    break;
                                                }
                                                case 2: {
                                                    this.setExtra(17);
                                                    break;
                                                }
                                                case 3: {
                                                    this.setExtra(12);
                                                    break;
                                                }
                                                case 4: {
                                                    this.setExtra(13);
                                                    break;
                                                }
                                                case 5: {
                                                    this.setExtra(16);
                                                    break;
                                                }
                                                case 14: {
                                                    this.setExtra(15);
                                                    break;
                                                }
                                                default: {
                                                    break;
                                                }
                                            }
                                            final int n11 = skillData[n7 + 2];
                                            if (n11 > 0) {
                                                final int n12 = skillData[n7 + 1];
                                                if (this.skills != null) {
                                                    this.skills[n8].switchEffect(n11, this, false);
                                                    this.skills[n8].setDuration(n12);
                                                }
                                            }
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
                b = true;
            }
        }
        return b;
    }
    
    protected final boolean handleAction(final int[] array) {
        final int n = array[1];
        boolean b = true;
        switch (array[0]) {
            case 1: {
                if (this.isGone()) {
                    break;
                }
                final int n2 = n;
                switch (n2) {
                    case 15:
                    case 16: {
                        // Buffs 15 and 16 deal their stored value at index 2 as non-critical
                        // damage on each tick.
                        this.takeDamage(this.stats.buffs[n2][2], false);
                        break;
                    }
                    default: {
                        this.stats.updateBuffEffect(n2);
                        break;
                    }
                }
                break;
            }
            // Removing buffs 1, 4, 5 or 14 returns a living battler to extra 1.
            case 2: {
                this.stats.removeBuffById(n);
                switch (n) {
                    case 1:
                    case 4:
                    case 5:
                    case 14: {
                        if (!this.isGone()) {
                            this.setExtra(1);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
        }
        return b;
    }
    
    /**
     * The bounds are computed once and cached; later changes to them are never seen.
     */
    public final int[] getHitbox() {
        if (this.hitbox == null) {
            this.hitbox = this.getBounds(0, 0, 1);
        }
        return this.hitbox;
    }
    
    public final int getMaxHp() {
        return this.stats.totalStats[10];
    }
    
    public final int getMaxMp() {
        return this.stats.totalStats[11];
    }
    
    public final int getExp() {
        return this.stats.totalStats[17];
    }
    
    /**
     * Skill effects are recycled before their references are dropped; after this the battler
     * cannot update or render until it is rebuilt.
     */
    public void reset() {
        this.target = null;
        int i = 1;
        while (i >= 0) {
            if (this.bodyAnims[i] != null) {
                this.bodyAnims[i] = null;
            }
            --i;
        }
        this.bodyAnims = null;
        this.hurtAnim = null;
        this.idleAnim = null;
        if (this.skills != null) {
            int length = this.skills.length;
            while (--length >= 0) {
                if (this.skills[length] != null) {
                    this.skills[length].recycle();
                    this.skills[length] = null;
                }
            }
            this.skills = null;
        }
        super.reset();
    }
    
    public abstract void onCommand(final int[] p0);
    
    public abstract void onSkillEnd();
    
    public abstract void onSkillMoveEnd();
    
    public abstract SkillObject findSkill(final int p0);
}
