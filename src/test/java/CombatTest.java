import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 17-20, 22, 25 played with the level-1 hero in the prologue after its opening script and
 * in the village: the wolf chases, bites and dies under FIRE, experience raises the level, death
 * offers the revive popup, a learned skill goes on a hotkey and casts from it; then the damage,
 * experience, MP and cooldown rules.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {
    /**
     * Matched against each enemy's typeId field.
     */
    private static final int WOLF = 1;

    /** Jobs 17, 19: a wolf chases and bites; FIRE toward it hits, combos and kills it for 40 exp. */
    @Test
    public void a_wolfChasesBitesAndDiesUnderFire() throws Exception {
        // The tests run in name order and share one game. Later tests rely on the hero, wolf,
        // experience and hotkey this one and the others leave behind.
        toPrologueFight();
        final EnemyActor wolf = nearest(WOLF);
        final int wolfX = wolf.getX();
        // the wolf bites sideways: come up beside it
        GameDriver.hold(GameDriver.RIGHT, "a walk", new GameDriver.Condition() {
            public boolean holds() {
                return GameScreen.player.getX() >= wolf.getX() + 40;
            }
        });
        GameDriver.hold(GameDriver.UP, "a walk", new GameDriver.Condition() {
            public boolean holds() {
                return GameScreen.player.getY() <= wolf.getY() + 4;
            }
        });
        // the wolf picks attack, move or idle at random, and may roam off and idle a while first
        GameDriver.waitFor("a bite", new GameDriver.Condition() {
            public boolean holds() {
                return StageRewardScreen.hurtCount > 0;
            }
        }, 90000);
        // The wolf's x grew, and it ended within 60 pixels of the hero by the Manhattan distance.
        assertTrue("the wolf came to the hero", wolf.getX() > wolfX && distance(wolf) < 60);
        assertTrue(GameScreen.player.hp < GameScreen.player.getMaxHp());
        // Index 17 of getStats holds the experience, as the asserts below read it.
        int exp = GameScreen.player.stats.getStats()[17];
        fight(wolf);
        assertTrue("combo counted", StageRewardScreen.maxCombo >= 2);
        assertEquals(exp + 40, GameScreen.player.stats.getStats()[17]);
        // "\3" is the colour code written before the 40.
        assertTrue(hasLine("获得经验：\\340"));
        assertEquals("kill counted for the goal", 1, GameScreen.stageGoal[3]);
    }

    /**
     * Damage: attack - defence/2; hit% = accuracy (max 99) + 85 - evasion; crit doubles, cut by
     * resistance; the combo bonus (30 % from 20 hits) multiplies the hero's hits; +-5 %, at least 1.
     * A wolf's bite on the hero counts a hurt and shows the hero's hurt effect.
     */
    @Test
    public void b_damageRules() throws Exception {
        // Test a killed the nearest wolf, so this waits until a living wolf is present again.
        GameDriver.waitFor("the wolf back", new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return living(WOLF) != null;
            }
        });
        final EnemyActor wolf = nearest(WOLF);
        final int[] out = new int[10];
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                BattleView p = GameScreen.player;
                int[] h = p.stats.totalStats, w = wolf.stats.totalStats;
                // Every value changed below is saved here and restored at the end of the Runnable,
                // so later tests see the original stats.
                int[] keep = {h[4], h[7], h[8], w[6], w[7], w[8], wolf.hp, p.hp, StageRewardScreen.hurtCount};
                // Positions 3 to 6 span 100 pixels each way around the wolf's point. The bite at
                // 611 does the same around the hero.
                int[] hit = {1, 1, 0, wolf.getX() - 100, wolf.getY() - 100, 200, 200, p.key, h[22]};
                int[] bite = {1, 2, 0, p.getX() - 100, p.getY() - 100, 200, 200, wolf.key, 5};
                // the hits come from the two sides' own skills, as while they are cast
                arm(p.findSkill(h[22]), p);
                arm(wolf.findSkill(5), wolf);
                wolf.hp = 5000;
                // Accuracy 99 gives 99 + 85 = 184 % less evasion, so the hit lands. Crit -100
                // rules out a crit for the plain hit.
                h[7] = 99;
                h[8] = -100;
                BattleView.comboBonus = 0;
                // With the combo at 19, this hit is the 20th, which sets the 30 % bonus read into
                // out[2].
                setCombo(19);
                // For example, attack 100 and defence 40 give 80. assertNear then allows 80 * 5 /
                // 100 = 4 either way.
                out[0] = h[4] - w[5] / 2;
                out[1] = strike(wolf, hit);
                out[2] = BattleView.comboBonus;
                h[8] = 1000;
                // Base 80 with resistance 10 gives 160 * 90 / 100 = 144, then * 130 / 100 = 187.
                out[3] = (out[0] << 1) * (100 - w[9]) / 100 * 130 / 100;
                out[4] = strike(wolf, hit);
                w[6] = 1000;
                // tryAttack runs twice here: first to check that it touches, then inside strike to
                // measure the HP lost.
                out[5] = wolf.tryAttack(hit) && strike(wolf, hit) == 0 ? 1 : 0;
                // Evasion is restored before the minimum-damage check so that this hit lands.
                w[6] = keep[3];
                // With attack 0 the formula gives 0 or less, which the floor raises to 1.
                h[4] = 0;
                out[6] = strike(wolf, hit);
                // The wolf hits surely and without a crit, so the bite matches attack - defence /
                // 2.
                w[7] = 99;
                w[8] = -100;
                out[7] = w[4] - p.stats.totalStats[5] / 2;
                out[8] = strike(p, bite);
                out[9] = StageRewardScreen.hurtCount - keep[8];
                h[4] = keep[0]; h[7] = keep[1]; h[8] = keep[2]; w[7] = keep[4]; w[8] = keep[5];
                wolf.hp = keep[6];
                p.hp = keep[7];
                setCombo(0);
                BattleView.comboBonus = 0;
            }
        });
        assertNear("a plain hit", out[0], out[1]);
        assertEquals("the 20th hit brings a 30 % combo bonus", 30, out[2]);
        assertNear("a crit with the bonus", out[3], out[4]);
        assertEquals("a miss touches but does no damage", 1, out[5]);
        assertEquals("at least 1", 1, out[6]);
        assertNear("a bite", out[7], out[8]);
        assertEquals("a hurt counted", 1, out[9]);
    }

    /**
     * Job 18, skill motion: mode 8 homes on the target, mode 3 goes the caster's way, mode 6 starts
     * at the target's point.
     */
    @Test
    public void ba_skillMotionModes() throws Exception {
        final EnemyActor wolf = nearest(WOLF);
        final int[][] got = new int[3][];
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                BattleView p = GameScreen.player;
                int[] row = CharacterStats.getSkillData(1);
                // The edited skill row is written back in finally, even when the Runnable throws.
                int[] keep = (int[]) row.clone();
                int bits = p.facing;
                int[] modes = {8, 3, 6};
                try {
                    // no sheet (no hit box), 1000 ms in the move state at speed 10
                    row[1] = -1;
                    row[23] = 1000;
                    row[24] = 1000;
                    row[27] = 10;
                    p.setFacing(0x408);
                    for (int i = 0; i < modes.length; i++) {
                        row[26] = modes[i];
                        SkillObject s = SkillObject.create(1, p, wolf, 0, false);
                        s.setup(p, wolf);
                        s.setExtra(3);
                        int x = s.getX(), y = s.getY();
                        s.update();
                        got[i] = new int[] {x, y, s.getX(), s.getY(), wolf.getX(), wolf.getY()};
                    }
                } finally {
                    System.arraycopy(keep, 0, row, 0, row.length);
                    p.facing = bits;
                }
            }
        });
        // the wolf's point as the skills were made, as it goes on moving between frames
        int dx = got[0][4] - got[0][0], dy = got[0][5] - got[0][1];
        int before = dx * dx + dy * dy;
        dx = got[0][4] - got[0][2];
        dy = got[0][5] - got[0][3];
        assertTrue("mode 8 nears the wolf", dx * dx + dy * dy < before);
        // At speed 10, one update moves it 10 pixels to the left.
        assertEquals("mode 3 goes left, as the hero faces", got[1][0] - 10, got[1][2]);
        assertEquals(got[1][1], got[1][3]);
        assertEquals("mode 6 at the wolf", got[2][4], got[2][0]);
        assertEquals(got[2][5], got[2][1]);
    }

    /**
     * Job 20: experience short of a level shows at once in the EXP bar and the character tab; a kill that
     * passes the level's need raises the level with a point and rebuilt stats.
     */
    @Test
    public void c_killExperienceRaisesTheLevel() throws Exception {
        final int[] v = GameScreen.player.stats.getStats();
        final int attack = GameScreen.player.stats.totalStats[4];
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                // Since expForLevel(1) is 83, this leaves the experience at 82, one short of the
                // level, for the bar and tab checks.
                GameScreen.player.gainExp(BattleView.expForLevel(1) - v[17] - 1);
            }
        });
        assertEquals(1, v[20]);
        assertEquals("the EXP bar", HudPanel.expBarWidth * 82 / 83, HudPanel.expBarClipWidth);
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals("the character tab", 82, GameDriver.field(MenuTest.tabs()[0], "exp"));
        MenuTest.closeMenu();
        // The wolf's 40 takes 82 to 122; the level's 83 is spent and 39 carries over.
        fight(nearest(WOLF));
        assertEquals(2, v[20]);
        assertEquals(1, v[21]);
        assertEquals(39, v[17]);
        assertEquals("attack rebuilt for level 2", attack + 30, GameScreen.player.stats.totalStats[4]);
        assertTrue(GameScreen.player.hp > GameScreen.player.getMaxHp() - 1000);
        assertNotNull(GameDriver.get(BattleView.class, "levelUpEffect"));
    }

    /** Job 22: at 0 HP popup 90; the trial refuses the paid revive but keeps the popup; the village revive costs 20 % exp, 10 % money. */
    @Test
    public void d_deathOffersTheRevivePopup() throws Exception {
        final int[] v = GameScreen.player.stats.getStats();
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                // 10 % of 1000 leaves 900 after the village revive, as asserted below.
                GameScreen.player.addMoney(1000);
                // Damage equal to the current HP brings the hero to 0.
                GameScreen.player.takeDamage(GameScreen.player.hp, false);
            }
        });
        GameDriver.waitFor("popup 90", new GameDriver.Condition() {
            public boolean holds() throws Exception {
                // The popup's currentId holds an index, so it is compared with indexOfId(90).
                return MenuScreen.menuActive && popupId() == (Integer) GameDriver.call(null, MenuScreen.class, "indexOfId", new Class[] {int.class}, 90);
            }
        });
        assertEquals(11, GameScreen.player.extra);
        int exp = v[17];
        // The first choice is the paid revive, which the trial refuses.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForText("此功能尚未开放！");
        assertTrue("the popup stays for the other choice", MenuScreen.menuActive);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.inPlay(1, 1);
        GameDriver.settle();
        assertEquals(1, GameScreen.player.extra);
        assertEquals(GameScreen.player.getMaxHp(), GameScreen.player.hp);
        // Integer percent: for example, 39 experience loses 7 and keeps 32.
        assertEquals(exp - exp * 20 / 100, v[17]);
        assertEquals(900, v[18]);
    }

    /** Job 25: skill tab, add the point to 旋风斩, then popup 113 puts it on hotkey 1. */
    @Test
    public void e_learnedSkillGoesOnAHotkey() throws Exception {
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForText("加点成功！");
        assertEquals(1, GameScreen.player.stats.getSkill(3)[0]);
        assertEquals(0, GameScreen.player.stats.getStats()[21]);
        GameDriver.frames(20);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("请选择一个快捷键", GameScreen.hotkeyPanel.hasFlag(16));
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForText("热键设置成功！");
        assertFalse(GameScreen.hotkeyPanel.hasFlag(16));
        assertEquals(2, GameScreen.hotkeyPanel.getSlot(1)[0]);
        assertEquals(3, GameScreen.hotkeyPanel.getSlot(1)[1]);
        // Two backs: one closes the popup, the other the menu.
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertFalse(GameMenuScreen.isOpen);
    }

    /** Job 18 and the MP and cooldown rules: cost 100 + 20 per level, 3000 ms cooldown, refusals. */
    @Test
    public void f_hotkeyCastsSpendMpAndCoolDown() throws Exception {
        int mp = GameScreen.player.mp;
        // Key '3' fires slot 1, where test e put the skill.
        GameDriver.press('3');
        // The cost is 100 + 20 per level; at skill level 1 that is 120.
        assertEquals(mp - 120, GameScreen.player.mp);
        int[] slot = GameScreen.hotkeyPanel.getSlot(1);
        assertTrue(slot[2] > 0 && slot[2] <= 3000);
        waitIdle();
        GameDriver.press('3');
        assertTrue(hasLine("技能冷却中！"));
        assertEquals(mp - 120, GameScreen.player.mp);
        // The cooldowns are reset between casts until less than one cast's MP remains.
        while (GameScreen.player.mp >= 120) {
            GameDriver.onGameThread(new Runnable() {
                public void run() {
                    GameScreen.hotkeyPanel.resetCooldowns();
                }
            });
            waitIdle();
            mp = GameScreen.player.mp;
            GameDriver.press('3');
            assertEquals(mp - 120, GameScreen.player.mp);
        }
        // Waiting for the cooldown to end and the hero to go idle means the next refusal is for
        // MP, not for the cooldown.
        GameDriver.waitFor("the cooldown to run out", new GameDriver.Condition() {
            public boolean holds() {
                return GameScreen.hotkeyPanel.getSlot(1)[2] <= 0 && GameScreen.player.extra == 1;
            }
        });
        mp = GameScreen.player.mp;
        GameDriver.press('3');
        assertTrue(hasLine("蓝不够！"));
        assertEquals(mp, GameScreen.player.mp);
        assertTrue("no cooldown started", GameScreen.hotkeyPanel.getSlot(1)[2] <= 0);
    }

    /** Experience counts x1, passes levels with the rest carried, is 1 a gain from 45, x3 when bought, none from 60. */
    @Test
    public void g_experienceRules() throws Exception {
        final int[] v = GameScreen.player.stats.getStats();
        final int[] got = new int[12];
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                BattleView p = GameScreen.player;
                int e = v[17];
                p.gainExp(10);
                got[0] = v[17] - e;
                // From level 2 this passes to level 3 with 5 left over, and the new level adds 1
                // point to the 0 left by test e.
                p.gainExp(BattleView.expForLevel(2) - v[17] + 5);
                got[1] = v[20];
                got[2] = v[17];
                got[3] = v[21];
                // 2 + 1 + 42 is level 45, and the 42 levels bring the points to 43.
                p.addLevel(42);
                got[4] = v[21];
                e = v[17];
                p.gainExp(1000);
                got[5] = v[17] - e;
                GameScreen.tripleExp = true;
                // e still points before the 1 gained above, so 1 + 3 = 4.
                p.gainExp(1000);
                got[6] = v[17] - e;
                GameScreen.tripleExp = false;
                // 45 + 15 is level 60, from which gainExp returns false and adds nothing.
                p.addLevel(15);
                got[7] = v[20];
                e = v[17];
                got[8] = p.gainExp(1000) ? 1 : 0;
                got[9] = v[17] - e;
            }
        });
        assertEquals("x1", 10, got[0]);
        assertEquals(3, got[1]);
        assertEquals("the rest carried", 5, got[2]);
        assertEquals(1, got[3]);
        assertEquals(43, got[4]);
        assertEquals("from 45 each gain is 1", 1, got[5]);
        assertEquals("x3 after the 1", 4, got[6]);
        assertEquals(60, got[7]);
        assertEquals(0, got[8]);
        assertEquals(0, got[9]);
        assertEquals(83, BattleView.expForLevel(1));
        assertEquals("x1.5 from 20", 30306, BattleView.expForLevel(20));
        assertEquals("x2 from 30", 90588, BattleView.expForLevel(30));
    }

    /** One hit on the target through its hit test; returns the HP it lost. */
    private static int strike(Battler target, int[] hit) {
        // A miss returns 0.
        int hp = target.hp;
        target.tryAttack(hit);
        return hp - target.hp;
    }

    /**
     * The field is private, so it is set by reflection. Checked exceptions are rethrown unchecked
     * because Runnable.run cannot throw them.
     */
    private static void arm(SkillObject skill, Battler owner) {
        try {
            java.lang.reflect.Field f = SkillObject.class.getDeclaredField("owner");
            f.setAccessible(true);
            f.set(skill, owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void setCombo(int n) {
        try {
            GameDriver.set(BattleView.class, "comboCount", new Integer(n));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void assertNear(String what, int expected, int actual) {
        // The tolerance is rounded down, so an expected value under 20 must match exactly.
        assertTrue(what + ": " + actual + " for " + expected, Math.abs(actual - expected) <= expected * 5 / 100);
    }

    /** The prologue after its opening script, with auto-fight off as its portal would leave it. */
    static void toPrologueFight() throws Exception {
        GameDriver.newGameAfterOpening(null);
        GameDriver.settle();
    }

    static EnemyActor nearest(int type) throws Exception {
        EnemyActor best = living(type);
        assertNotNull("a living enemy of type " + type, best);
        return best;
    }

    /** The nearest living enemy of a type, or null. */
    static EnemyActor living(int type) throws Exception {
        EnemyActor best = null;
        for (int i = 0; i < GameScreen.secondaryActors.length; i++) {
            Actor a = GameScreen.secondaryActors[i];
            // typeId is read by reflection and compared as an Integer.
            if (a instanceof EnemyActor && !((EnemyActor) a).isGone() && GameDriver.field(a, "typeId").equals(new Integer(type))
                    && (best == null || distance((EnemyActor) a) < distance(best))) {
                best = (EnemyActor) a;
            }
        }
        return best;
    }

    static int distance(Actor a) {
        return Math.abs(a.getX() - GameScreen.player.getX()) + Math.abs(a.getY() - GameScreen.player.getY());
    }

    /**
     * Turns toward the enemy (a step) and strikes with FIRE until it dies and is gone. In the prologue the wolf
     * roams by the portal and the talking NPC, whose events (on a touch, on FIRE) hold the dying enemy until the
     * player answers them: there, within 30 pixels of an NPC's area the hero steps away, he strikes only where
     * FIRE's dash (up to 60 pixels ahead) stays out of the areas, and a talk that starts anyway is closed with 5.
     * A wolf that has roamed where the hero keeps away (the portal's corner) is set down in the open, at 160,160.
     */
    static void fight(final EnemyActor e) throws Exception {
        BattleView p = GameScreen.player;
        boolean prologue = GameScreen.chapter == 26;
        // The loop gives up after 150 rounds, and the assert below then reports both positions.
        for (int i = 0; i < 150 && !e.isGone(); i++) {
            int[] away = prologue ? awayFromNpcArea(p.getX(), p.getY(), 30) : null;
            if (prologue && GameScreen.talkActive && !GameScreen.actorScript.isPlaying()) {
                GameDriver.press('5');
            } else if (away != null) {
                step(away[0], away[1], 0);
            } else if (prologue && awayFromNpcArea(e.getX(), e.getY(), 30) != null) {
                GameDriver.onGameThread(new Runnable() {
                    public void run() {
                        e.setPosition(160, 160);
                    }
                });
            } else {
                step(e.getX(), e.getY(), 0);
                int dir = p.getDir();
                // The dash point lies 60 pixels ahead: dir 1 is +x, 3 is -x, 2 is +y and 0 is -y.
                if (!prologue || awayFromNpcArea(p.getX() + (dir == 1 ? 60 : dir == 3 ? -60 : 0), p.getY() + (dir == 2 ? 60 : dir == 0 ? -60 : 0), 10) == null) {
                    GameDriver.press('5');
                }
            }
        }
        assertTrue("the enemy died; it at " + e.getX() + "," + e.getY() + ", the hero at " + GameScreen.player.getX() + ","
                + GameScreen.player.getY(), e.isGone());
        GameDriver.waitFor("the enemy gone", new GameDriver.Condition() {
            public boolean holds() {
                return e.hasFlag(8);
            }
        });
    }

    /** The point mirrored through the centre of the NPC area it lies within the margin of, or null. */
    static int[] awayFromNpcArea(int px, int py, int margin) throws Exception {
        for (int i = 0; i < GameScreen.primaryActors.length; i++) {
            if (GameScreen.primaryActors[i] instanceof Npc) {
                Npc n = (Npc) GameScreen.primaryActors[i];
                int[] a = (int[]) GameDriver.field(n, "attrs");
                // attrs holds the area's offset from the NPC, then its width and height. x, y is
                // the area's centre.
                int x = n.getX() + a[0] + a[2] / 2, y = n.getY() + a[1] + a[3] / 2;
                if (Math.abs(px - x) < a[2] / 2 + margin && Math.abs(py - y) < a[3] / 2 + margin) {
                    // With px 110 and the centre at 100, the result is 90: the point's mirror on
                    // the other side of the centre.
                    return new int[] {2 * px - x, 2 * py - y};
                }
            }
        }
        return null;
    }

    /** One step toward the point along the longer way (the other way when a wall stops it), unless within tolerance. */
    static void step(int x, int y, int tolerance) throws Exception {
        BattleView p = GameScreen.player;
        int dx = x - p.getX(), dy = y - p.getY();
        if (Math.abs(dx) <= tolerance && Math.abs(dy) <= tolerance) {
            GameDriver.frames(2);
            return;
        }
        boolean alongX = Math.abs(dx) > Math.abs(dy);
        // The longer axis is tried first; the other axis is tried only when the position did not
        // change.
        for (int t = 0; t < 2; t++, alongX = !alongX) {
            int x0 = p.getX(), y0 = p.getY();
            int d = alongX ? dx : dy;
            // When dy is 0, DOWN is pressed.
            GameDriver.press(alongX ? (d > 0 ? GameDriver.RIGHT : GameDriver.LEFT) : (d >= 0 ? GameDriver.DOWN : GameDriver.UP));
            if (p.getX() != x0 || p.getY() != y0) {
                return;
            }
        }
    }

    private static void waitIdle() throws Exception {
        GameDriver.waitFor("the hero idle", new GameDriver.Condition() {
            public boolean holds() {
                return GameScreen.player.extra == 1;
            }
        });
    }

    static boolean hasLine(String line) throws Exception {
        // messageLines is private and is read by name.
        String[] lines = (String[]) GameDriver.get(GameScreen.class, "messageLines");
        for (int i = 0; i < lines.length; i++) {
            if (line.equals(lines[i])) {
                return true;
            }
        }
        return false;
    }

    private static int popupId() throws Exception {
        return ((Integer) GameDriver.field(GameScreen.popupMenu, "currentId")).intValue();
    }
}
