/*
 * Drives the running game through GameDriver and checks the engine rules the rest of the game
 * rests on: the frame loop advancing and paint showing the off-screen buffer, each key code giving
 * one held bit, IntHashtable dropping its cached key array on each change, the ranges of random,
 * sqrt and the rectangle tests, animation and effect edge cases, timer queue order and tile map
 * layers. The tests run in name order on one emulator that start brings up once. Tests touching
 * game objects run their body on the game thread through onGameThread and copy results into final
 * arrays, which the test thread asserts on afterwards.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 3: the engine canvas as GameMidlet creates it (GameScreen on EngineCanvas): the frame loop, the
 * key bits, and the engine rules the jobs rest on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EngineTest {

    /**
     * Starts the emulator once for the class and waits for the boot's sound question, so every
     * test begins from the same screen.
     */
    @BeforeClass
    public static void start() throws Exception {
        GameDriver.start();
        GameDriver.soundQuestion();
    }

    /** Frames advance, each at least 1 ms; each frame renders into the one static graphics that paint shows. */
    @Test
    public void a_frameLoop() throws Exception {
        // Captured before the wait so the same-object check afterwards proves that the loop reuses
        // one Graphics across frames.
        final Graphics g = EngineCanvas.graphics;
        final int frame0 = EngineCanvas.frameCount;
        final long time0 = EngineCanvas.tickCount;
        GameDriver.waitFor("20 frames", new GameDriver.Condition() {
            public boolean holds() {
                // Checked on every poll, so a frame seen with a time below 1 fails the test at
                // once.
                assertTrue("frameTime " + EngineCanvas.frameTime, EngineCanvas.frameTime >= 1);
                return EngineCanvas.frameCount >= frame0 + 20;
            }
        });
        int frames = EngineCanvas.frameCount - frame0;
        long time = EngineCanvas.tickCount - time0;
        // Each frame is at least 1 ms and at most 250 ms on average: 20 frames must take between
        // 20 and 5000 ticks.
        assertTrue("game time " + time + " for " + frames + " frames", time >= frames && time <= 250L * frames);
        assertSame("the graphics AnimationPlayer keeps", g, EngineCanvas.graphics);

        final int w = EngineCanvas.screenWidth, h = EngineCanvas.screenHeight;
        assertEquals(240, w);
        assertEquals(320, h);
        // Row-major pixel arrays, index y * w + x, 76800 entries for 240x320.
        final int[] shown = new int[w * h], rendered = new int[w * h];
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                try {
                    Image screen = Image.createImage(w, h);
                    // paint is called by reflection on the live canvas with a fresh image's
                    // graphics, inside one game-thread run, so no frame redraws the buffer between
                    // the paint and reading the buffer.
                    GameDriver.call(GameMidlet.game, EngineCanvas.class, "paint", new Class<?>[] {Graphics.class},
                            screen.getGraphics());
                    screen.getRGB(shown, 0, w, 0, 0, w, h);
                    // The canvas's buffer field is read by name; its pixels must match exactly
                    // what paint drew.
                    Image buffer = (Image) GameDriver.field(GameMidlet.game, "buffer");
                    buffer.getRGB(rendered, 0, w, 0, 0, w, h);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        assertArrayEquals("paint shows the rendered frame", rendered, shown);
        int lit = 0;
        for (int i = 0; i < shown.length; i++) {
            // Alpha is masked off, so only a non-black colour counts as lit.
            if ((shown[i] & 0xffffff) != 0) {
                lit++;
            }
        }
        // More than 100 lit pixels shows that the frame holds the sound question's drawing and not
        // an empty buffer.
        assertTrue("the sound question is drawn", lit > 100);
    }

    /** Each key the handlers test gives exactly its one bit while held, and only while held. */
    @Test
    public void b_keyBits() throws Exception {
        // The first nine codes pair with bits by index; the digit keys from index 9 on have no
        // table entry.
        int[] codes = {-1, -2, -3, -4, -5, '*', '#', -6, -7, '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
        int[] bits = {0x2, 0x4, 0x8, 0x10, 0x20, 0x10000, 0x20000, 0x40000, 0x80000};
        for (int i = 0; i < codes.length; i++) {
            // Digits get 1 << (6 + digit): '0' gives 1 << 6 = 0x40 and '5' gives 1 << 11 = 0x800,
            // the bit used in the two-key check below.
            final int bit = i < bits.length ? bits[i] : 1 << (6 + codes[i] - '0');
            // The press arrives through the emulator's display on another thread, so the bit is
            // polled for rather than checked at once.
            GameDriver.display().keyPressed(codes[i]);
            GameDriver.waitFor("bit of key " + codes[i], new GameDriver.Condition() {
                public boolean holds() {
                    return EngineCanvas.isKeyDown(bit);
                }
            });
            // With every bit but this one as the mask, a true result would mean the key set some
            // other bit too.
            assertFalse("key " + codes[i] + " sets only its bit", EngineCanvas.isKeyDown(~bit));
            // mapKey must agree with the held bit, so the mapping and the key state stay in step.
            assertEquals(bit, EngineCanvas.mapKey(codes[i]));
            GameDriver.display().keyReleased(codes[i]);
            GameDriver.waitFor("release of key " + codes[i], new GameDriver.Condition() {
                public boolean holds() {
                    return !EngineCanvas.isKeyDown(bit);
                }
            });
        }
        // Two keys held: releasing one keeps the other.
        GameDriver.display().keyPressed(-3);
        // Left is 0x8 and '5' is 0x800 from the rules above.
        GameDriver.display().keyPressed('5');
        GameDriver.waitFor("left and 5 held", new GameDriver.Condition() {
            public boolean holds() {
                return EngineCanvas.isKeyDown(0x8) && EngineCanvas.isKeyDown(0x800);
            }
        });
        GameDriver.display().keyReleased(-3);
        GameDriver.waitFor("left released", new GameDriver.Condition() {
            public boolean holds() {
                return !EngineCanvas.isKeyDown(0x8);
            }
        });
        // Checked only after the release wait, so releasing left cleared just its own bit.
        assertTrue("5 still held", EngineCanvas.isKeyDown(0x800));
        GameDriver.display().keyReleased('5');
        GameDriver.frames(2);
        // -1 has every bit set, so this checks that no key at all is left held.
        assertFalse(EngineCanvas.isKeyDown(-1));
    }

    /** Every change drops the cached keys, so GameScreen.clearScene rebuilds them from the table as it is. */
    @Test
    public void c_intHashtableKeys() {
        // 100 keys spaced 7 apart, 0 to 693, make the table grow; every value is read back
        // afterwards.
        IntHashtable t = new IntHashtable();
        for (int k = 0; k < 100; k++) {
            t.put(k * 7, "v" + k);
        }
        assertEquals(100, t.count);
        for (int k = 0; k < 100; k++) {
            assertEquals("after growing", "v" + k, t.get(k * 7));
        }
        // 1 is not a multiple of 7, so it was never put.
        assertNull(t.get(1));
        // keys is set to an empty, non-null array before each change, so a null afterwards proves
        // that this change dropped the cache.
        t.keys = new int[0];
        // 21 is 3 * 7, so it held v3; put returns the old value, and the count stays 100 because
        // no entry was added.
        assertEquals("v3", t.put(21, "w"));
        assertNull("put of a present key", t.keys);
        assertEquals(100, t.count);
        t.keys = new int[0];
        t.put(-5, "neg");
        assertNull("put of a new key", t.keys);
        assertEquals("neg", t.get(-5));
        t.keys = new int[0];
        assertEquals("w", t.remove(21));
        assertNull("remove", t.keys);
        assertNull(t.get(21));
        // A second remove of the same key gives null.
        assertNull(t.remove(21));
        // 100 again: the new key -5 added one entry and removing 21 took one away.
        assertEquals(100, t.count);
        t.keys = new int[0];
        t.clear();
        assertNull("clear", t.keys);
        assertEquals(0, t.count);
        assertNull(t.get(0));
    }

    /** random(a, b) gives every value of [a, b) and nothing else; sqrt is the exact floor; rectangles that touch intersect. */
    @Test
    public void d_numberRules() {
        // One slot per value of [-2, 2); r + 2 maps -2..1 to 0..3, and 2000 draws make a missed
        // value very unlikely.
        boolean[] seen = new boolean[4];
        for (int i = 0; i < 2000; i++) {
            int r = EngineCanvas.random(-2, 2);
            assertTrue("random(-2, 2) gave " + r, r >= -2 && r < 2);
            seen[r + 2] = true;
        }
        for (int i = 0; i < seen.length; i++) {
            assertTrue("random(-2, 2) never gave " + (i - 2), seen[i]);
        }
        // A range of width one holds a single value, so 5 is the only result.
        assertEquals(5, EngineCanvas.random(5, 6));

        for (int n = 0; n < 70000; n++) {
            // s is a long, so (s + 1) * (s + 1) cannot overflow while the floor root is checked
            // for every n below 70000.
            long s = EngineCanvas.sqrt(n);
            assertTrue("sqrt(" + n + ") = " + s, s * s <= n && (s + 1) * (s + 1) > n);
        }
        // 46340 squared is 2147395600, within Integer.MAX_VALUE, while 46341 squared is
        // 2147488281, beyond it.
        assertEquals(46340, EngineCanvas.sqrt(Integer.MAX_VALUE));
        // A negative argument gives 0.
        assertEquals(0, EngineCanvas.sqrt(-4));

        // Read as x, y, width, height for each rectangle, with edges included: 0..10 and 10..15
        // share the line x = 10.
        assertTrue("edges touch", EngineCanvas.intersects(0, 0, 10, 10, 10, 10, 5, 5));
        assertTrue("point on the edge", EngineCanvas.intersects(0, 0, 10, 10, 0, 5, 0, 0));
        assertTrue("inside", EngineCanvas.intersects(0, 0, 10, 10, 2, 2, 3, 3));
        assertFalse("one pixel right", EngineCanvas.intersects(0, 0, 10, 10, 11, 0, 5, 5));
        // The second rectangle spans y 0..9 and the first starts at y 10, a gap of one pixel.
        assertFalse("one pixel above", EngineCanvas.intersects(0, 10, 10, 10, 0, 0, 5, 9));
        // Meeting at the single point (10, 10) counts as an overlap, while starting at y 11 leaves
        // a one-pixel gap.
        assertTrue("corners touch", EngineCanvas.rectsOverlap(0, 0, 10, 10, 10, 10, 20, 20));
        assertFalse("corners apart", EngineCanvas.rectsOverlap(0, 0, 10, 10, 0, 11, 20, 20));
    }

    /**
     * A frame index equal to the frame count wraps to frame 0; an effect switched to another id of
     * its sheet and back plays its own id again; a duration set on one effect leaves the others of
     * its id; a pooled effect whose parent is gone goes back to the pool once.
     */
    @Test
    public void e_animationsAndEffects() throws Exception {
        // Six results are filled on the game thread and asserted afterwards on the test thread.
        final int[] r = new int[6];
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                try {
                    SpriteSheet sheet = ResourceLoader.load(46);
                    AnimationPlayer player = new AnimationPlayer(sheet, 0, 0);
                    player.startLooping(0);
                    r[0] = sheet.getFrameCount(0);
                    // Given the frame count itself, one past the last index, setFrame returns the
                    // index it settled on, which must wrap to 0.
                    r[1] = player.setFrame(r[0]);
                    Effect hurt = Effect.create(25, null, false);
                    // Switching to 26 and back to 25 must bring back 25's own animation in
                    // attrs[1], not keep 26's.
                    hurt.switchEffect(26, null, false);
                    r[2] = hurt.getEffectId();
                    hurt.switchEffect(25, null, false);
                    r[3] = ((int[]) GameDriver.field(hurt, "attrs"))[1];
                    hurt.setDuration(500);
                    // The duration was set on hurt only; a freshly created effect 25 must still
                    // carry -2 in attrs[4].
                    r[4] = ((int[]) GameDriver.field(Effect.create(25, null, false), "attrs"))[4];
                    Effect parent = Effect.create(25, null, false);
                    parent.setExtra(11);
                    Effect child = Effect.create(0, parent);
                    int pooled = (Integer) GameDriver.get(Effect.class, "poolCount");
                    // One update of the child must raise poolCount by exactly one.
                    child.update();
                    r[5] = (Integer) GameDriver.get(Effect.class, "poolCount") - pooled;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        assertTrue(r[0] > 0);
        assertEquals("frame index = frame count", 0, r[1]);
        assertEquals(26, r[2]);
        assertEquals("effect 25's animation again", 0, r[3]);
        assertEquals("another effect 25 keeps its duration", -2, r[4]);
        assertEquals("pooled once", 1, r[5]);
    }

    /** A timer event goes into the queue in due-time order, also between events before the middle one. */
    @Test
    public void f_timerQueueOrder() throws Exception {
        final long[] due = new long[6];
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                // The live queue is set aside for an empty one, so only the six test events are
                // ordered, and it is put back at the end.
                Vector queued = Timers.timers;
                Timers.timers = new Vector(25);
                // 150 comes last; its place is second, ahead of the middle element 300, so the
                // insertion must also search below the middle.
                long[] delays = {100, 200, 300, 400, 500, 150};
                for (int i = 0; i < delays.length; i++) {
                    Timers.schedule(PooledEvent.obtain(Timers.elapsed + delays[i], 0, 0, 4, new int[] {3}, 0));
                }
                for (int i = 0; i < due.length; i++) {
                    // longs[0] holds the due time, elapsed plus the delay, so subtracting elapsed
                    // gives the delays back in queue order.
                    due[i] = ((PooledEvent) Timers.timers.elementAt(i)).longs[0] - Timers.elapsed;
                }
                Timers.timers = queued;
            }
        });
        assertArrayEquals(new long[] {100, 150, 200, 300, 400, 500}, due);
    }

    /** Image layers: each loaded layer is drawn, one never loaded is passed over, and clearLayer releases only its own layer. */
    @Test
    public void g_tileMapLayers() throws Exception {
        final int[] pixel = new int[1];
        final Image[] kept = new Image[2];
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                TileMap map = new TileMap();
                // Only layers 0 and 1 get an image, so layer 2 stays unloaded and draw must pass
                // it over.
                map.initLayers(3, 240, 320, 240, 320);
                map.setCamera(0, 0);
                for (int layer = 0; layer < 2; layer++) {
                    Image image = Image.createImage(16, 16);
                    Graphics g = image.getGraphics();
                    // Layer 0 is solid red and layer 1 solid green.
                    g.setColor(layer == 0 ? 0xff0000 : 0x00ff00);
                    g.fillRect(0, 0, 16, 16);
                    map.setLayerImage(layer, image, 0, 0);
                }
                Image screen = Image.createImage(240, 320);
                map.draw(screen.getGraphics());
                // The centre pixel (120, 160) is green only if layer 1 was drawn after, and over,
                // layer 0.
                screen.getRGB(pixel, 0, 1, 120, 160, 1, 1);
                // Clearing layer 1 must null its image and leave layer 0's in place.
                map.clearLayer(1);
                kept[0] = map.layerImages[0][0];
                kept[1] = map.layerImages[1][0];
            }
        });
        assertEquals("layer 1 over layer 0", 0x00ff00, pixel[0] & 0xffffff);
        assertNotNull("layer 0 kept", kept[0]);
        assertNull("layer 1 released", kept[1]);
    }
}
