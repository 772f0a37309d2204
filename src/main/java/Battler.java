/*
 * Abstract base for fighting actors. It owns each battler's effects: two damage-number body
 * effects, a hurt effect, a miss effect and one effect per buff id. It updates and renders them
 * after the sprite, and it resolves incoming hits. tryAttack tests a hit rectangle against the
 * cached hitbox and rolls hit and critical chances from both sides' stats. It then scales damage
 * by element restraint, calls takeDamage and applies the skill's buff entries through
 * CharacterStats. handleAction applies or removes a buff by id. createHurtAnim reads static ids
 * that loadHurtEffects fills, so it gets zero ids if called first.
 */
import java.util.Enumeration;

public abstract class Battler extends Actor {
    protected CharacterStats stats;
    /**
     * Sub-state that tryAttack reads only while extra is 6.
     */
    protected int actionState;
    /**
     * Defending element, passed as the second argument to RestraintTable when anyone other than
     * the player's actor makes the hit.
     */
    protected int element;
    /**
     * Hurt effect ids shared by all battlers, filled from job stats entries 23 to 26. A critical
     * player hit uses the crit id, and other player hits use the base id plus a random offset
     * bounded by the range value. Every other hit uses the Mc id.
     */
    private static int hurtEffectBase;
    private static int hurtEffectRange;
    private static int hurtEffectCrit;
    private static int hurtEffectMc;
    
    protected Battler target;
    /**
     * Slot 0 shows ordinary damage and slot 1 critical damage, as chosen in takeDamage.
     */
    private Effect[] bodyAnims;
    private Effect hurtAnim;
    private Effect missAnim;
    /**
     * Indexed by buff id; slots stay null for ids that no skill row names.
     */
    private Effect[] buffAnims;
    /**
     * Push distance copied from a buff entry's offset 5 when a push buff hits while buff 3 is
     * active.
     */
    protected int knockback = 0;
    /**
     * Key mask of the last skill that hit; its bits choose the push direction.
     */
    protected int hitDirection;
    protected SkillObject currentSkill;
    protected boolean invulnerable;
    /**
     * Filled by getHitbox on first use.
     */
    private int[] hitbox;
    
    public Battler() {
        this.actionState = 0;
        this.currentSkill = null;
        this.invulnerable = false;
        this.bodyAnims = new Effect[2];
        // Both slots must exist before takeDamage indexes them with 0 or 1. Slot 0 uses sequence 1
        // and slot 1 uses sequence 3.
        int i = 1;
        while (i >= 0) {
            this.bodyAnims[i] = Effect.createFromSequence((i == 0) ? 1 : 3, this, 0, false, false, -1, -1);
            this.bodyAnims[i].setExtra(11);
            --i;
        }
        (this.missAnim = Effect.create(25, this, false)).setExtra(11);
        this.buffAnims = new Effect[35];
        // Skill data is loaded on demand so the scan below has rows to read.
        if (CharacterStats.skillData == null) {
            CharacterStats.loadSkillData();
        }
        // One effect is made per distinct buff id found at offsets 31 and 39 of every skill row;
        // the ids must stay below 35, the size of the buffAnims array.
        final Enumeration elements = CharacterStats.skillData.elements();
        while (elements.hasMoreElements()) {
            final int[] row = (int[]) elements.nextElement();
            int entry = 1;
            while (entry >= 0) {
                // Entry 0 gives offset 0, reading the buff id at 31 and the effect id at 33. Entry
                // 1 gives offset 8, reading 39 and 41.
                final int offset = entry << 3;
                final int buffId = row[offset + 31];
                final int effectId = row[offset + 33];
                // Only the first row naming a buff id sets its effect here; tryAttack can switch
                // that effect later when a hit applies the buff.
                if (buffId > 0 && this.buffAnims[buffId] == null) {
                    this.buffAnims[buffId] = Effect.create(effectId, this, false);
                }
                --entry;
            }
        }
    }
    
    /**
     * For the player the hurt effect starts from the player's id rather than the base id.
     */
    protected final void createHurtAnim(boolean isPlayer) {
        // Non-player battlers start with the base id; tryAttack switches the effect on each hit
        // anyway.
        int effectId = Battler.hurtEffectBase;
        if (isPlayer) {
            effectId = Battler.hurtEffectMc;
        }
        (this.hurtAnim = Effect.create(effectId, this, false)).setExtra(11);
    }
    
    /**
     * Copies four entries of the job's stats into the shared ids. Note the order: crit comes from
     * 25 and range from 24. Every later createHurtAnim call and hit uses these values.
     */
    protected static void loadHurtEffects(final int job) {
        final short[] mcStats = CharacterStats.getMcStats(job);
        Battler.hurtEffectBase = mcStats[23];
        Battler.hurtEffectCrit = mcStats[25];
        Battler.hurtEffectRange = mcStats[24];
        Battler.hurtEffectMc = mcStats[26];
    }
    
    /**
     * Advances the sprite first, then each existing buff effect, both body effects, the hurt
     * effect and the miss effect.
     */
    protected void update() {
        this.updateSprite();
        if (this.buffAnims != null) {
            // Counts down from the last index, skipping null slots.
            int length = this.buffAnims.length;
            while (--length >= 0) {
                if (this.buffAnims[length] != null) {
                    this.buffAnims[length].update();
                }
            }
        }
        int i = 1;
        while (i >= 0) {
            this.bodyAnims[i].update();
            --i;
        }
        if (this.hurtAnim != null) {
            this.hurtAnim.update();
        }
        this.missAnim.update();
    }
    
    /**
     * Later draws appear over earlier ones. The stage marker is drawn only when there is a sprite
     * with a positive frame index and a non-zero current frame, and the shared stage animation
     * exists.
     */
    protected void render() {
        // draws the shared marker sprite at this actor's position
        if (this.sprite != null && this.frameIndex > 0 && this.sprite.getFrame() != 0 && GameScreen.stageAnim != null) {
            GameScreen.stageAnim.setPosition(this.screenX, this.screenY);
            GameScreen.stageAnim.startLooping(1);
            GameScreen.stageAnim.paint();
        }
        this.renderSprite();
        if (this.buffAnims != null) {
            int length = this.buffAnims.length;
            while (--length >= 0) {
                if (this.buffAnims[length] != null) {
                    this.buffAnims[length].render();
                }
            }
        }
        int i = 1;
        while (i >= 0) {
            this.bodyAnims[i].render();
            --i;
        }
        if (this.hurtAnim != null) {
            this.hurtAnim.render();
        }
        this.missAnim.render();
    }
    
    /**
     * Recycles every buff effect but, unlike reset, keeps the array and its references.
     */
    protected final void clearBuffAnims() {
        if (this.buffAnims == null) {
            return;
        }
        int length = this.buffAnims.length;
        while (--length >= 0) {
            if (this.buffAnims[length] != null) {
                this.buffAnims[length].recycle();
            }
        }
    }
    
    protected void onAttacked() {
    }
    
    /**
     * Deals at least 1 point: an amount of 0 or -3 becomes 1. An invulnerable battler loses no hp
     * but still shows the number. It is still marked dead if its hp is already zero or below.
     */
    protected void takeDamage(final int amount, final boolean critical) {
        int dealt = amount;
        if (dealt <= 0) {
            dealt = 1;
        }
        if (!this.invulnerable) {
            this.hp -= dealt;
        }
        int anim = 0;
        if (critical) {
            anim = 1;
            // A critical hit shakes the camera and uses body effect 1 instead of 0.
            CameraFollower.startShake(200, 0, 5, 22);
        }
        this.bodyAnims[anim].play(dealt, this, 0, 0);
        // Extra 4 is one of the states isGone treats as gone, so later hits skip the buff step.
        if (this.hp <= 0) {
            this.setExtra(4);
        }
        // Subclasses are told only after hp and extra have been updated.
        this.onDamaged();
    }
    
    protected abstract void onDamaged();
    
    public final boolean isGone() {
        switch (this.extra) {
            case 4:
            case 11: {
                return true;
            }
            default: {
                // Outside extras 4 and 11, a battler counts as gone at zero or negative hp, or
                // when flag bit 0x8 is set.
                return this.hp <= 0 || (this.flags & 0x8) != 0x0;
            }
        }
    }
    
    /**
     * Array layout: index 2 set to 1 ticks the source's duration, 3 to 6 hold the hit rectangle, 7
     * is the attacker's registry key and 8 the id of the skill that hit. Returns true whenever the
     * rectangle overlaps the hitbox, even on a miss or a blocked hit.
     */
    protected final boolean tryAttack(final int[] params) {
        boolean contact = false;
        // While buff 4 is active, no overlap test is made and false is returned.
        if (!this.stats.hasBuff(4)) {
            final int hitX = params[3];
            final int hitY = params[4];
            final int hitWidth = params[5];
            final int hitHeight = params[6];
            final int[] hitbox = this.getHitbox();
            // Hitbox offsets are relative to the battler's position. A null hitbox also means no
            // contact.
            if (hitbox != null && EngineCanvas.intersects(hitX, hitY, hitWidth, hitHeight, this.getX() + hitbox[0], this.getY() + hitbox[1], hitbox[2], hitbox[3])) {
                // The attacker is resolved by registry key, and the skill through the attacker by
                // id, so both must still exist when the hit is processed.
                final Battler attacker = (Battler) GameMidlet.spriteRegistry.get(params[7]);
                final SkillObject skill = attacker.findSkill(params[8]);
                // The skill's duration is ticked on overlap, before any miss or block is decided.
                if (params[2] == 1) {
                    skill.tickDuration();
                }
            hit:
                {
                    final int[][] buffs = this.stats.buffs;
                    // While buff 11 is active, all damage, effect and buff steps are skipped, yet
                    // contact is still reported.
                    if (buffs[11][0] <= 0) {
                        this.hitDirection = skill.keyMask;
                        final int skillId = skill.skillId;
                        // The damage input is half of this battler's stat 5, with integer
                        // division: a stat of 31 passes 15 to getDamage.
                        final int baseDamage = skill.getDamage(this.stats.totalStats[5] / 2);
                        int damage = baseDamage;
                        // With extra 6, action state 2 or 4 cancels this battler's own skill by
                        // setting it to extra 2 and then calls onAttacked. State 3 skips
                        // everything below, though the hit still counts as contact.
                        if (this.extra == 6) {
                            switch (this.actionState) {
                                case 2:
                                case 4: {
                                    final SkillObject current = this.currentSkill;
                                    if (current != null) {
                                        current.setExtra(2);
                                        this.onAttacked();
                                    }
                                    break;
                                }
                                case 3: {
                                    break hit;
                                }
                                default: {
                                    break;
                                }
                            }
                        }
                        final int[] skillData = CharacterStats.getSkillData(skillId);
                        boolean critical = false;
                        boolean byPlayer = false;
                        // Damage is dealt only while buff 6 is inactive or entry 12 of the skill's
                        // data is non-zero, and only to a battler above 0 hp. Otherwise no damage
                        // is dealt, but the hurt effect and buff entries still follow.
                        if ((buffs[6][0] <= 0 || skillData[12] != 0) && this.hp > 0) {
                            final Actor owner = skill.getOwner();
                            // If the owner is no longer registered, the miss and critical rolls
                            // are skipped, the base damage is used, and the hit is scaled as a
                            // non-player hit.
                            final Actor actor = (Actor) GameMidlet.spriteRegistry.get(owner.key);
                            if (actor != null) {
                                final Battler source = (Battler) actor;
                                // Example: accuracy 20 against evasion 15 gives a hit chance of 20
                                // + 85 - 15 = 90, so a roll above 90 misses. At 100 or more no
                                // roll is made and the hit always lands.
                                int accuracy = source.stats.totalStats[7];
                                if (accuracy > 99) {
                                    accuracy = 99;
                                }
                                // the attack may miss, depending on the source's accuracy and this battler's evasion
                                final int hitChance = accuracy + 85 - this.stats.totalStats[6];
                                // A miss plays the miss effect and leaves through the labelled
                                // block, so no damage, hurt effect or buff is applied, yet the
                                // method still reports the hitbox overlap as true.
                                if (hitChance < 100 && EngineCanvas.random(0, 100) > hitChance) {
                                    this.missAnim.switchEffect(25, this, false);
                                    break hit;
                                }
                                final int resistance = this.stats.totalStats[9];
                                // Crit chance is the source's stat 8 plus 10, minus this battler's
                                // stat 9. Crit damage doubles the base and cuts it by stat 9 as a
                                // percentage: base 50 with resistance 20 gives 100 * 80 / 100 =
                                // 80.
                                final int critChance = source.stats.totalStats[8] + 10 - resistance;
                                final int critDamage = (baseDamage << 1) * (100 - resistance) / 100;
                                if (EngineCanvas.random(0, 100) < critChance) {
                                    damage = critDamage;
                                }
                                // The hit counts as critical only when the crit value exceeds the
                                // base. With resistance 50 or more, a successful crit roll gives
                                // no more than base damage and does not count.
                                critical = baseDamage < damage;
                            }
                            final int attackElement = skill.getElement();
                            int scaled;
                            // Player hits are multiplied by the skill element's restraint, then
                            // the player's attack attribute restraint, then the combo bonus,
                            // dividing by 100 after each step. For example, 80 at 120 gives 96; 96
                            // at 100 stays 96; combo bonus 10 gives 96 * 110 / 100 = 105.
                            if (actor == GameScreen.player) {
                                final int restraint = RestraintTable.getRestraint(attackElement, this.element);
                                final int playerRestraint = RestraintTable.getRestraint(GameScreen.player.attackAttr, this.element);
                                byPlayer = true;
                                scaled = damage * restraint / 100 * playerRestraint / 100 * (BattleView.comboBonus + 100) / 100;
                            }
                            else {
                                // Other attackers are scaled against the player's defence
                                // attribute rather than this battler's element. Each such hit
                                // raises the stage's hurt count.
                                scaled = damage * RestraintTable.getRestraint(attackElement, GameScreen.player.defenceAttr) / 100;
                                ++StageRewardScreen.hurtCount;
                            }
                            // Adds a random percentage of scaled: a roll of -5 on 105 gives 105 +
                            // -525 / 100 = 100. Small values can round to zero or below, which
                            // becomes 1.
                            int dealt = scaled + EngineCanvas.random(-5, 6) * scaled / 100;
                            if (dealt <= 0) {
                                dealt = 1;
                            }
                            this.takeDamage(dealt, critical);
                        }
                        // The hurt effect is switched even when no damage was dealt.
                        if (byPlayer) {
                            DebugConsole.startTimer("hurtEffect_Enemy");
                            if (critical) {
                                this.hurtAnim.switchEffect(Battler.hurtEffectCrit, this, false);
                            }
                            else {
                                this.hurtAnim.switchEffect(Battler.hurtEffectBase + EngineCanvas.random(0, Battler.hurtEffectRange), this, false);
                            }
                            // The combo advances only on player hits, after the hurt effect is
                            // chosen.
                            BattleView.updateCombo();
                            DebugConsole.stopTimer("hurtEffect_Enemy", 1);
                        }
                        else {
                            DebugConsole.startTimer("hurtEffect_MC");
                            this.hurtAnim.switchEffect(Battler.hurtEffectMc, this, false);
                            DebugConsole.stopTimer("hurtEffect_MC", 1);
                        }
                        // Buff entries are applied only to a battler that is not gone after the
                        // damage above.
                        if (!this.isGone()) {
                            switch (this.extra) {
                                case 4:
                                case 11: {
                                    break;
                                }
                                default: {
                                    // two buff entries per skill, 8 values apart
                                    for (int entry = 31; entry < 47; entry += 8) {
                                        final int buffId = skillData[entry];
                                        if (buffId < 0) {
                                            continue;
                                        }
                                        // Offset 7 of an entry is its apply chance in percent. A
                                        // value of 100 or more always applies; otherwise a roll
                                        // above the chance skips that entry only.
                                        final int chance = skillData[entry + 7];
                                        if (chance < 100 && EngineCanvas.random(0, 100) > chance) {
                                            continue;
                                        }
                                        // With extra 6 and action state 1, buff ids 1 to 5 and 14
                                        // are skipped while other ids apply normally.
                                        if (this.extra == 6 && this.actionState == 1) {
                                            switch (buffId) {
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
                                            boolean pushes = false;
                                            switch (buffId) {
                                                case 1:
                                                case 2:
                                                case 3: {
                                                    pushes = true;
                                                    break;
                                                }
                                                default: {
                                                    break;
                                                }
                                            }
                                            if (pushes) {
                                                this.knockback = skillData[entry + 5];
                                                buffs[3][3] = skillData[entry + 6];
                                                final int hitDirection = this.hitDirection;
                                                // Mask bits are tested in order (up, down, left,
                                                // right), and the first match sets dx and dy. A mask
                                                // matching none leaves them unchanged.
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
                                        // Copies the seven values starting at the entry's buff id,
                                        // including duration at +1 and effect id at +2.
                                        final int[] buffData = new int[7];
                                        System.arraycopy(skillData, entry, buffData, 0, 7);
                                        this.stats.addBuff(buffId, baseDamage, buffData, this.key);
                                        // The extra state and the buff effect change only if
                                        // addBuff left the buff active.
                                        if (buffs[buffId][0] > 0) {
                                            switch (buffId) {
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
                                            // Skipped when offset 2 is zero or negative. For
                                            // positive buff ids the slot was created in the
                                            // constructor from the same offsets of the skill rows.
                                            final int effectId = skillData[entry + 2];
                                            if (effectId > 0) {
                                                final int duration = skillData[entry + 1];
                                                if (this.buffAnims != null) {
                                                    this.buffAnims[buffId].switchEffect(effectId, this, false);
                                                    this.buffAnims[buffId].setDuration(duration);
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
                contact = true;
            }
        }
        return contact;
    }
    
    /**
     * params[0] of 1 applies the effect of buff params[1], and 2 removes that buff. handled never
     * changes, so the result is always true.
     */
    protected final boolean handleAction(final int[] params) {
        final int id = params[1];
        boolean handled = true;
        switch (params[0]) {
            case 1: {
                // A gone battler ignores type 1 messages but still has buffs removed by type 2.
                if (this.isGone()) {
                    break;
                }
                switch (id) {
                    case 15:
                    case 16: {
                        // Buffs 15 and 16 deal the amount stored at slot 2 of their entry. Going
                        // through takeDamage means the minimum of 1, the body effect and death
                        // handling all apply.
                        this.takeDamage(this.stats.buffs[id][2], false);
                        break;
                    }
                    default: {
                        this.stats.updateBuffEffect(id);
                        break;
                    }
                }
                break;
            }
            case 2: {
                this.stats.removeBuffById(id);
                // Ending buff 1, 4, 5 or 14 returns a living battler to extra 1. Buffs 2 and 3
                // leave the extra they set unchanged here.
                switch (id) {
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
        return handled;
    }
    
    public final int[] getHitbox() {
        // Computed once from getBounds(0, 0, 1) and then reused; it is computed again only while
        // getBounds keeps returning null.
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
     * Buff effects are recycled before their references are dropped; after this the battler
     * cannot update or render until it is rebuilt.
     */
    public void reset() {
        // Body, hurt and miss effects are simply dropped, while buff effects are recycled first.
        // super.reset runs last, after this class's references are cleared.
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
        this.missAnim = null;
        if (this.buffAnims != null) {
            int length = this.buffAnims.length;
            while (--length >= 0) {
                if (this.buffAnims[length] != null) {
                    this.buffAnims[length].recycle();
                    this.buffAnims[length] = null;
                }
            }
            this.buffAnims = null;
        }
        super.reset();
    }
    
    public abstract void onCommand(final int[] command);
    
    public abstract void onSkillEnd();
    
    public abstract void onSkillMoveEnd();
    
    /**
     * The result is dereferenced by tryAttack, so it must resolve every skill id that can appear
     * in params[8].
     */
    public abstract SkillObject findSkill(final int skillId);
}
