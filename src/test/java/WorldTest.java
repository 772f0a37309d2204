/*
 * Drives one running game from a new game onward and checks what the player sees, then feeds
 * hand-built byte scripts to ActorScript to check its rules. JUnit runs the methods in name order,
 * and each one starts from the scene the one before left: the prologue, the open portal, the
 * village, the world map and back. State is read from GameScreen statics or by name through
 * GameDriver's get, field and call. Changes to game objects are made inside
 * GameDriver.onGameThread, with results carried out in final arrays. The helpers at the end write
 * little-endian words and fetch actors by layer id, talk bubbles by slot and the banner from slot
 * 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 12-15, 32, 34, 35 and 38 played from the start: the prologue's opening script (talks, QTE,
 * skip, auto-fight), its goal and portal, the load of the village, walking, talking to a villager,
 * the world map's gates and the HUD; then the script player's rules.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {
    private static final int FIRE_BITS = 0x820;

    /** Job 12: a new game loads the prologue map, its objects, goal and opening script. */
    @Test
    public void a_newGameLoadsThePrologueScene() throws Exception {
        // The driver goes to the main menu first, so that newGame is issued from there.
        GameDriver.toMainMenu();
        GameDriver.newGame();
        // stageFile is read by name through the driver, not through an accessor.
        assertEquals("/s26-1.ini", GameDriver.get(GameScreen.class, "stageFile"));
        assertEquals(320, GameScreen.mapWidth);
        assertEquals(384, GameScreen.mapHeight);
        // A fresh scene reports no load progress yet.
        assertEquals(0, GameScreen.loadProgress);
        assertEquals(160, GameScreen.player.getX());
        assertEquals(320, GameScreen.player.getY());
        // goal record: opening script 0, 1 kill of enemy type 1, gate 102 hidden until then
        assertEquals(1, GameScreen.stageGoal[1]);
        assertEquals(1, GameScreen.stageGoal[2]);
        assertEquals(102, GameScreen.stageGoal[4]);
        // Flag 4 stays on the gate until the goal is met; c_ checks that it clears.
        assertTrue(actor(102).hasFlag(4));
        // The opening script is already running when newGame returns.
        assertTrue(GameScreen.actorScript.isPlaying());
    }

    /** Jobs 14, 15, 34, 35: talks type out, a QTE waits for its key, right soft skips the rest. */
    @Test
    public void b_openingScriptTalksQteSkipAndAutoFight() throws Exception {
        // Blocks until bubble 0 shows exactly this line.
        waitForTalk("年轻人，你终于醒了。");
        // While the script plays, the right soft key shows this hint.
        assertEquals("skip hint", 13, GameScreen.rightHint);
        assertFalse("HUD hidden", GameScreen.hudPanel.hasFlag(16));
        assertTrue("hero input blocked", GameScreen.player.hasFlag(64));
        // Each FIRE moves the talk on, so up to 20 presses reach the QTE. The test reads
        // qteSuccess as true while the QTE is open and false once it has closed, so the loop stops
        // as soon as the QTE appears.
        for (int i = 0; i < 20 && !QteScreen.qteSuccess; i++) {
            GameDriver.press(GameDriver.FIRE);
        }
        assertTrue("QTE open", QteScreen.qteSuccess);
        assertEquals("按5键挣脱藤蔓！", GameScreen.qteScreen.hintText);
        // '1' is not the key named in the hint.
        GameDriver.press('1');
        assertTrue("a wrong key leaves the QTE open", QteScreen.qteSuccess);
        GameDriver.press('5');
        // The QTE may take frames to close after its key, so the test waits rather than checking
        // at once.
        GameDriver.waitFor("the QTE to end", new GameDriver.Condition() {
            public boolean holds() {
                return !QteScreen.qteSuccess;
            }
        });
        waitForTalk("怪物来了！拿起武器，消灭它！");
        assertFalse(GameScreen.player.isAutoFight());
        // The right soft key ends the script. The asserts below show the steps it skipped were
        // still applied.
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertFalse(GameScreen.actorScript.isPlaying());
        // the skipped steps still ran: auto-fight on, level 99, invulnerable
        assertTrue(GameScreen.player.isAutoFight());
        assertEquals(99, GameScreen.player.getLevel());
        assertTrue(GameScreen.hudPanel.hasFlag(16));
        assertFalse(GameScreen.player.hasFlag(64));
        // Slot 3 holds the banner, and flag 2 there means it is drawn. Only the start of the text
        // is checked.
        assertTrue("the goal banner", bannerText().startsWith("\\6开启传送门\\0\n目标：消灭") && bubble(3).hasFlag(2));
        // An anonymous class can only capture final locals, so this array carries the HP values
        // out of the game thread.
        final int[] hp = new int[2];
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                hp[0] = GameScreen.player.hp;
                // 50 damage is dealt while the skipped steps have made the hero invulnerable.
                GameScreen.player.takeDamage(50, false);
                hp[1] = GameScreen.player.hp;
            }
        });
        // An unchanged HP shows that the damage was ignored.
        assertEquals(hp[0], hp[1]);
    }

    /** Job 32: killing the goal's enemy opens the portal. */
    @Test
    public void c_killingTheGoalEnemyOpensThePortal() throws Exception {
        // the QTE's key also swung the sword: its end would stop a walk begun before it
        GameDriver.waitFor("the swing to end", new GameDriver.Condition() {
            public boolean holds() throws Exception {
                // currentSkill is a field of the hero, read by name.
                return GameDriver.field(GameScreen.player, "currentSkill") == null;
            }
        });
        // From the start row at y 320, holding UP for about 130 pixels brings the hero within
        // reach of the goal's enemy.
        GameDriver.hold(GameDriver.UP, "the hero near the monster", new GameDriver.Condition() {
            public boolean holds() {
                return GameScreen.player.getY() <= 190;
            }
        });
        // Up to 150 swings are made, stopping as soon as stageGoal[5] turns non-zero.
        for (int i = 0; i < 150 && GameScreen.stageGoal[5] == 0; i++) {
            GameDriver.press(GameDriver.FIRE);
        }
        // After the goal is met, the kill count in [3] has reached the one kill the goal asks for.
        assertEquals(1, GameScreen.stageGoal[3]);
        assertEquals(1, GameScreen.stageGoal[5]);
        // Flag 4 is cleared, so gate 102 is now shown.
        assertFalse("the gate shows", actor(102).hasFlag(4));
        assertEquals("传送门已经开启", bannerText());
    }

    /** Jobs 12, 32, 35: the portal's script ends auto-fight, and the village loads step by step. */
    @Test
    public void d_thePortalLoadsTheVillage() throws Exception {
        // The hero goes back down to the portal's row, y 320, where the scene began.
        GameDriver.hold(GameDriver.DOWN, "the portal's row", new GameDriver.Condition() {
            public boolean holds() {
                return GameScreen.player.getY() >= 320;
            }
        });
        // Touching the portal starts its script, so holding RIGHT ends as soon as a script plays.
        GameDriver.hold(GameDriver.RIGHT, "the portal", new GameDriver.Condition() {
            public boolean holds() {
                return GameScreen.actorScript.isPlaying();
            }
        });
        // FIRE moves the portal's talk on until the chapter leaves 26, the prologue; at most 20
        // presses are made.
        for (int i = 0; i < 20 && GameScreen.chapter == 26; i++) {
            GameDriver.press(GameDriver.FIRE);
        }
        // While the driver reports state 3, each poll records loadProgress, so the load can be
        // checked as a series of steps.
        final Vector seen = new Vector();
        GameDriver.waitFor("the village in play", new GameDriver.Condition() {
            public boolean holds() throws Exception {
                if (GameDriver.state() == 3) {
                    seen.addElement(new Integer(GameScreen.loadProgress));
                }
                // The scene counts as loaded only once the state is 4 and chapter 1 is current.
                return GameDriver.state() == 4 && GameScreen.chapter == 1;
            }
        });
        // Each sample must be at least the one before it and no more than 25.
        int last = -1;
        for (int i = 0; i < seen.size(); i++) {
            int p = ((Integer) seen.elementAt(i)).intValue();
            assertTrue("progress climbs " + seen, p >= last && p <= 25);
            last = p;
        }
        // More than five samples, with the first below 17, show the load was spread over many
        // polls rather than done in one.
        assertTrue("the scans of a chapter > 0 " + seen, seen.size() > 5 && ((Integer) seen.elementAt(0)).intValue() < 17);
        assertEquals(1, GameScreen.stage);
        // Positions are read only after settle.
        GameDriver.settle();
        assertEquals(240, GameScreen.player.getX());
        assertEquals(400, GameScreen.player.getY());
        assertTrue("HUD in chapter 1", GameScreen.hudPanel.hasFlag(16));
        assertFalse(GameScreen.player.isAutoFight());
        assertEquals(1, GameScreen.player.getLevel());
        assertTrue(ItemStore.countItem(1) >= 3);
        // Both (0,1) and (1,1) are recorded as progress once the village is reached.
        assertTrue(GameScreen.hasStageProgress(0, 1));
        assertTrue(GameScreen.hasStageProgress(1, 1));
    }

    /** Job 13: the hero walks, stops at the map's wall, the camera clamps; a double tap dashes. */
    @Test
    public void e_walkStopsAtTheWallAndDoubleTapDashes() throws Exception {
        // last[0] is the x of the previous poll and last[1] counts polls in a row with no change.
        // For example, x held at 24 for 31 polls makes last[1] 31, and the hold ends.
        final int[] last = { -1, 0 };
        GameDriver.hold(GameDriver.LEFT, "the wall", new GameDriver.Condition() {
            public boolean holds() {
                int x = GameScreen.player.getX();
                last[1] = x == last[0] ? last[1] + 1 : 0;
                last[0] = x;
                // The x < 60 test keeps a pause far from the wall from ending the hold.
                return x < 60 && last[1] > 30;
            }
        });
        int x = GameScreen.player.getX();
        assertTrue("stopped at the wall " + x, x >= 16 && x < 40);
        // The wall is to the hero's left: (8,400) blocks but the hero's own x does not.
        assertTrue(GameScreen.isBlockedAt(8, 400));
        assertFalse(GameScreen.isBlockedAt(x, 400));
        // With the hero near the left edge, the camera cannot go below 0.
        assertEquals("camera clamped at the map edge", 0, GameScreen.camera.getX());
        // A single tap followed at once by a hold makes the double tap. The hold ends when the
        // hero's extra value reaches 5, which the hold's label names a dash.
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.hold(GameDriver.RIGHT, "a dash", new GameDriver.Condition() {
            public boolean holds() {
                return GameScreen.player.extra == 5;
            }
        });
        // 12 frames of dash must carry the hero more than 40 pixels past the wall.
        GameDriver.frames(12);
        int hx = GameScreen.player.getX();
        assertTrue(hx > x + 40);
        // the camera centres the hero, clamped to the 480x480 map
        assertEquals(Math.max(0, Math.min(240, hx - 120)), GameScreen.camera.getX());
        assertEquals(160, GameScreen.camera.getY());
    }

    /** Job 14: FIRE next to a villager opens his bubble; FIRE completes the text, then closes it. */
    @Test
    public void f_talkToAVillager() throws Exception {
        // The hero stops beside villager 202.
        GameDriver.walkTo(120, 265);
        assertEquals("村民", GameDriver.field(actor(202), "label"));
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                // a name above the top of the screen is clipped, not an error
                GameScreen.textFont.drawString(EngineCanvas.graphics, "村民", 1, 4, 33, true);
            }
        });
        // FIRE next to the villager opens his bubble.
        GameDriver.press(GameDriver.FIRE);
        assertTrue(TalkBubble.showing);
        TalkBubble bubble = bubble(0);
        String text = (String) GameDriver.field(bubble, "text");
        // The villager has two lines and either may be chosen, so both are accepted.
        assertTrue(text, text.equals("听说村长正在找人帮忙。") || text.equals("铁匠能把材料打造成好东西。"));
        // Just after opening, charIndex is still below the length, so the text is typed out over
        // time.
        assertTrue("typed out", (Integer) GameDriver.field(bubble, "charIndex") < text.length());
        // The second FIRE completes the text at once, and the third closes the bubble.
        GameDriver.press(GameDriver.FIRE);
        assertEquals(text.length(), GameDriver.field(bubble, "charIndex"));
        GameDriver.press(GameDriver.FIRE);
        assertFalse(TalkBubble.showing);
        assertFalse(GameScreen.talkActive);
    }

    /** Job 32: the village portal leads to the world map; a locked gate refuses, the trial gate holds, an open one loads. */
    @Test
    public void g_worldMapGates() throws Exception {
        // The village's exit lies to the right of (120,400), and holding RIGHT goes until chapter
        // 0 is current.
        GameDriver.walkTo(120, 400);
        GameDriver.hold(GameDriver.RIGHT, "the world map", new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return GameScreen.chapter == 0;
            }
        });
        GameDriver.inPlay(0, 1);
        GameDriver.settle();
        assertFalse("no HUD on the world map", GameScreen.hudPanel.hasFlag(16));
        // Arriving at the locked gate shows its banner without any key press.
        GameDriver.walkTo(224, 165);
        assertTrue(bannerText().startsWith("地图未解锁！"));
        // FIRE at the locked gate only swaps the banner for a refusal.
        GameDriver.press(GameDriver.FIRE);
        assertEquals("没解锁！", bannerText());
        // job 37: the trial gate at the path's east end holds, as the stand-in answers unpaid
        GameDriver.walkTo(280, 165);
        // The key goes straight to the display's handlers. x is taken before the purchase form is
        // answered, so the step back can be measured from it.
        GameDriver.display().keyPressed(GameDriver.FIRE);
        GameDriver.display().keyReleased(GameDriver.FIRE);
        int x = GameScreen.player.getX();
        PurchaseTest.answerPurchaseForm();
        assertFalse(GameScreen.gameUnlocked);
        // With no purchase, the hero is moved 50 pixels back from the gate.
        assertEquals("stepped back", x - 50, GameScreen.player.getX());
        GameDriver.walkTo(96, 165);
        assertTrue(bannerText(), bannerText().startsWith("第一章"));
        // FIRE at the open gate loads chapter 1, stage 1 again.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.inPlay(1, 1);
        GameDriver.settle();
    }

    /** Job 38: bars, the low-HP warning and the three-line log. */
    @Test
    public void h_hudBarsWarningAndLog() throws Exception {
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                BattleView hero = GameScreen.player;
                // onDamaged refreshes the HUD. Here the HP bar is drawn at its full width and no
                // alarm is raised.
                hero.onDamaged();
                assertEquals(HudPanel.hpBarWidth, HudPanel.hpBarClipWidth);
                assertFalse(HudPanel.alarmActive);
                int hp = hero.hp;
                // A fifth of max HP, e.g. 20 of 100, must turn the low-HP alarm on.
                hero.hp = hero.getMaxHp() / 5;
                hero.onDamaged();
                assertTrue("20% HP warns", HudPanel.alarmActive);
                // Restoring HP and refreshing must turn the alarm off again.
                hero.hp = hp;
                hero.onDamaged();
                assertFalse(HudPanel.alarmActive);
                // Four lines go into the three-line log. The asserts below expect the first to be
                // pushed out, with lines[0] and lines[2] holding the second and fourth.
                for (int i = 1; i <= 4; i++) {
                    GameScreen.addMessageLine("" + i, 5);
                }
            }
        });
        String[] lines = (String[]) GameDriver.get(GameScreen.class, "messageLines");
        assertEquals("获得金钱：\\32", lines[0]);
        assertEquals("获得金钱：\\34", lines[2]);
        // Log lines expire by themselves, and the test waits for the first slot to empty.
        GameDriver.waitFor("the log to scroll away", new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return ((String[]) GameDriver.get(GameScreen.class, "messageLines"))[0] == null;
            }
        });
    }

    /**
     * Script rules: an opcode the player has no case for is skipped by its cmd.ini size, and a
     * kind-2 track moves its actor toward the next step's position over the time between steps.
     */
    @Test
    public void i_scriptSkipsUnknownOpcodesAndMovesActors() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Written in order: script 9 with one kind-2 track for actor 202; a first step with opcode
        // 41, which has no case and must be skipped by its size, then opcode 21 to (100,300); a
        // later step with opcode 21 to (200,300). Each le16 writes a word low byte first.
        out.writeByte(1);
        le16(out, 9);
        out.writeByte(1);
        out.writeByte(2);
        out.writeByte(0);
        le16(out, 202);
        le16(out, 2);
        le16(out, 0);
        out.writeByte(2);
        out.writeByte(41);
        le16(out, 7);
        le16(out, 7);
        out.writeByte(21);
        le16(out, 100);
        le16(out, 300);
        le16(out, 10);
        out.writeByte(1);
        out.writeByte(21);
        le16(out, 200);
        le16(out, 300);
        final byte[] data = bytes.toByteArray();
        final int[] xs = new int[3];
        final boolean[] playing = new boolean[2];
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                ActorScript script = new ActorScript();
                script.load(data);
                script.jumpToActor(9);
                // frameTime is shared with the running game, so it is saved here and put back at
                // the end.
                int frameTime = EngineCanvas.frameTime;
                EngineCanvas.frameTime = 1;
                // A frame time of 1 applies the first step, placing the actor at x 100.
                script.update();
                xs[0] = actor(202).getX();
                EngineCanvas.frameTime = 500;
                // After 500 more, the actor is about half way, x 145..155, and the script is still
                // playing.
                script.update();
                xs[1] = actor(202).getX();
                playing[0] = script.isPlaying();
                EngineCanvas.frameTime = 600;
                // After 600 more, the actor has reached (200,300) and the script has ended.
                script.update();
                xs[2] = actor(202).getX();
                playing[1] = script.isPlaying();
                EngineCanvas.frameTime = frameTime;
            }
        });
        assertEquals(100, xs[0]);
        assertTrue("half way " + xs[1], xs[1] >= 145 && xs[1] <= 155);
        assertTrue(playing[0]);
        assertEquals(200, xs[2]);
        assertEquals(300, actor(202).getY());
        assertFalse(playing[1]);
    }

    /** Job 32: a stage marked complete and entered again stays complete, as its world map mark shows. */
    @Test
    public void ia_reenteredStageStaysComplete() throws Exception {
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                // The stage is marked complete first, then started again with the same chapter and
                // stage.
                GameScreen.markProgress(1, 1);
                GameScreen.startScene(1, 1, -1, -1, 0);
            }
        });
        GameDriver.inPlay(1, 1);
        assertTrue("still complete", GameScreen.isStageComplete(1, 1));
    }

    /** Script rules: a kind-3 track acts on its own actor; a view id the table lacks takes definition 1. */
    @Test
    public void j_kind3TrackActsOnItsActor() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Script 9 with one kind-3 track for actor 202: opcode 21 to (120,280), then opcode 28
        // with view id 999, which the table lacks.
        out.writeByte(1);
        le16(out, 9);
        out.writeByte(1);
        out.writeByte(3);
        out.writeByte(0);
        le16(out, 202);
        le16(out, 1);
        le16(out, 0);
        out.writeByte(2);
        out.writeByte(21);
        le16(out, 120);
        le16(out, 280);
        out.writeByte(28);
        le16(out, 999);
        le16(out, 0);
        final byte[] data = bytes.toByteArray();
        final Actor villager = actor(202);
        // The villager's view is saved so it can be put back once the asserts have run.
        final int view = villager.getViewDefId();
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                ActorScript script = new ActorScript();
                script.load(data);
                script.jumpToActor(9);
                script.update();
            }
        });
        assertEquals(120, villager.getX());
        assertEquals(280, villager.getY());
        // The unknown view id falls back to definition 1.
        assertEquals(1, villager.getViewDefId());
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                // The villager is re-initialised with his old view, so later methods see him as
                // before.
                villager.init(view, null, -1);
            }
        });
    }

    /** Job 14: a villager with only one line (the other id -1) always says that line. */
    @Test
    public void k_villagerWithOneLineSaysIt() throws Exception {
        final Npc villager = (Npc) actor(202);
        final Vector queue = (Vector) GameDriver.get(GameScreen.class, "messageQueue");
        final int[] ids = new int[16];
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                // attrs[18] is set to -1 to leave the villager one line, and is put back in
                // finally.
                int talk2 = villager.attrs[18];
                villager.attrs[18] = -1;
                try {
                    for (int i = 0; i < ids.length; i++) {
                        // triggerAction is called by name 16 times. Each call queues a message
                        // whose entry [1] is recorded as the talk id.
                        GameDriver.call(villager, Npc.class, "triggerAction", new Class[] {boolean.class}, false);
                        ids[i] = ((int[]) queue.lastElement())[1];
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                } finally {
                    villager.attrs[18] = talk2;
                    // The queue is emptied so the talks queued here never show in the game.
                    queue.removeAllElements();
                }
            }
        });
        for (int i = 0; i < ids.length; i++) {
            // Each of the 16 picks must be the line in attrs[17].
            assertEquals(villager.attrs[17], ids[i]);
        }
    }

    /**
     * Job 14: a talk whose talker is not in talker.ini shows without an avatar; closing a talk bubble
     * leaves it drawn, inactive, while the next queued talk shows; the last one closes them all.
     */
    @Test
    public void l_talksShowInTurn() throws Exception {
        final String first = TextLoader.getText(1001), second = TextLoader.getText(1003);
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                // Two talks are queued. The first, with 99 where the second has 1, is expected to
                // show without an avatar. processMessageQueue starts the first.
                GameScreen.enqueueMessage(new int[] {21, 1001, 99, 1001, 0});
                GameScreen.enqueueMessage(new int[] {69, 1003, 1, 1003, 0});
                GameScreen.processMessageQueue();
            }
        });
        waitForTalk(first);
        assertEquals(null, GameDriver.field(bubble(0), "avatar"));
        // FIRE is pressed until slot 1 shows the second text with flag 16, which marks the active
        // bubble; at most 10 presses are made.
        for (int i = 0; i < 10 && !(bubble(1) != null && second.equals(GameDriver.field(bubble(1), "text")) && bubble(1).hasFlag(16)); i++) {
            GameDriver.press(GameDriver.FIRE);
        }
        assertTrue("the second talk", bubble(1).hasFlag(16));
        assertTrue("the first still drawn", bubble(0).hasFlag(2));
        assertFalse("the first inactive", bubble(0).hasFlag(16));
        // Further presses close the last talk. Slot 0's flag 2 then clears, so both bubbles are
        // gone.
        for (int i = 0; i < 10 && TalkBubble.showing; i++) {
            GameDriver.press(GameDriver.FIRE);
        }
        assertFalse(TalkBubble.showing);
        assertFalse(bubble(0).hasFlag(2));
        assertFalse(GameScreen.talkActive);
    }

    /** Job 14: a monologue's text scrolls up inside its box; its close in render leaves the full-screen clip. */
    @Test
    public void m_monologueScrollsInItsBox() throws Exception {
        final int[] got = new int[4];
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                int frameTime = EngineCanvas.frameTime;
                // Each render advances by a frame time of 100.
                EngineCanvas.frameTime = 100;
                try {
                    // showTalkWithText is called by name with id 257 and the text.
                    TalkBubble b = (TalkBubble) GameDriver.call(null, GameScreen.class, "showTalkWithText",
                            new Class[] {int.class, String.class, int.class, int.class, int.class}, 257, "独白", -1, -1, 0);
                    for (int i = 0; i < 20; i++) {
                        b.render();
                    }
                    int[] a = b.attrs;
                    // a[5] is added and taken away again, so got[0] is clipHeight plus
                    // scrollOffset times visibleScrollY. For example, 40 + 2 * -5 gives 30, which
                    // passes if the box height a[3] is above 30.
                    got[0] = a[5] + (Integer) GameDriver.field(b, "clipHeight") + (Integer) GameDriver.field(b, "scrollOffset")
                            * (Integer) GameDriver.field(b, "visibleScrollY") - a[5];
                    got[1] = a[3];
                    // Rendering continues, up to 2000 times, until the bubble closes itself by
                    // clearing flag 2.
                    for (int i = 0; i < 2000 && b.hasFlag(2); i++) {
                        b.render();
                    }
                    got[2] = b.hasFlag(2) ? 1 : 0;
                    Graphics g = EngineCanvas.graphics;
                    // After the close, the clip must again cover the whole screen.
                    got[3] = g.getClipX() == 0 && g.getClipY() == 0 && g.getClipWidth() == EngineCanvas.screenWidth
                            && g.getClipHeight() == EngineCanvas.screenHeight ? 1 : 0;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                } finally {
                    EngineCanvas.frameTime = frameTime;
                }
            }
        });
        assertTrue("the line at " + got[0] + " in the box of height " + got[1], got[0] > 0 && got[0] < got[1]);
        assertEquals("closed", 0, got[2]);
        assertEquals("the clip restored", 1, got[3]);
    }

    /** Job 13: a diagonal step into a wall on the x axis only still makes its y step (as enemies move). */
    @Test
    public void n_diagonalStepSlidesAlongAWall() throws Exception {
        final BattleView hero = GameScreen.player;
        // (20,400) is wall and (24,404) is free, so a step to the lower left is blocked on x only.
        assertTrue(GameScreen.isBlockedAt(20, 400));
        assertFalse(GameScreen.isBlockedAt(24, 404));
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                hero.setPosition(24, 400);
                hero.dx = -1;
                hero.dy = 1;
                // Both steps are 4 << 8, i.e. 1024. The asserts expect the hero to end four pixels
                // down at x 24, so x is refused and y is kept.
                hero.moveWithCollision(4 << 8, 4 << 8, false, false);
                // dx and dy are cleared so the hero does not keep moving after this method.
                hero.dx = 0;
                hero.dy = 0;
            }
        });
        assertEquals(24, hero.getX());
        assertEquals(404, hero.getY());
    }

    /**
     * Script rules: skipping a script whose entries a pay gate marked skipped (cmd 74) ends the skip
     * and leaves the script waiting, as the gate does; it ran the game thread forever.
     */
    @Test
    public void o_skipStopsAtSkippedEntries() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Script 9 with one kind-1 track, holding one step with opcode 71 followed by one with
        // opcode 32.
        out.writeByte(1);
        le16(out, 9);
        out.writeByte(1);
        out.writeByte(1);
        out.writeByte(0);
        le16(out, 2);
        le16(out, 0);
        out.writeByte(1);
        out.writeByte(71);
        out.writeByte(1);
        le16(out, 10);
        out.writeByte(1);
        out.writeByte(32);
        le16(out, 0);
        final byte[] data = bytes.toByteArray();
        final boolean[] got = new boolean[2];
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                ActorScript script = new ActorScript();
                script.load(data);
                script.jumpToActor(9);
                // A first update starts the script before its entries are marked skipped.
                script.update();
                try {
                    // markSkipped is called by name, as it is not reachable from here otherwise.
                    GameDriver.call(script, ActorScript.class, "markSkipped", new Class[0]);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                // flushPending must return true and leave the script playing.
                got[0] = script.flushPending();
                got[1] = script.isPlaying();
                // stopCurrent ends the script so it does not keep waiting in the running game.
                script.stopCurrent();
            }
        });
        assertTrue(got[0]);
        assertTrue("waits for the gate", got[1]);
    }

    /**
     * DataOutputStream writes shorts high byte first, so this writes the low byte first. Example:
     * 300 gives 0x2C then 0x01, and 202 gives 0xCA then 0x00.
     */
    private static void le16(DataOutputStream out, int v) throws Exception {
        out.writeByte(v & 0xff);
        out.writeByte(v >> 8 & 0xff);
    }

    private static Actor actor(int layerId) {
        // Layers are registered by id, and the result is cast to Actor.
        return (Actor) GameMidlet.layerRegistry.get(layerId);
    }

    private static TalkBubble bubble(int slot) throws Exception {
        // Reads the bubbles array by name. A slot may hold null before its first use.
        return ((TalkBubble[]) GameDriver.get(GameScreen.class, "bubbles"))[slot];
    }

    private static String bannerText() throws Exception {
        // Slot 3 is the banner bubble, and its text is read by name.
        return (String) GameDriver.field(bubble(3), "text");
    }

    private static void waitForTalk(final String text) throws Exception {
        GameDriver.waitFor("the talk " + text, new GameDriver.Condition() {
            public boolean holds() throws Exception {
                TalkBubble b = bubble(0);
                // The null check covers slot 0 being empty before the first talk. Only an exact
                // text match counts.
                return TalkBubble.showing && b != null && text.equals(GameDriver.field(b, "text"));
            }
        });
    }
}
