/*
 * Boots the game once and then checks four kinds of resources through the callers that use them:
 * the menu table and text lookup for config sections, sprite sheet 46 for shared loading and
 * animation timing, the game font for line wrapping, and the hotkey panel for saving slots to a
 * record. The sprite, font and save checks run inside GameDriver.onGameThread, so they use game
 * state on the thread that owns it. head trims a wrap result to its leading entries, and slots
 * reads the panel's private slot array.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue 4: configs, sprite sheets, text layout and saves, each through the game's own callers after
 * the boot that GameMidlet starts (texts, font and menu table loaded).
 */
public class ResourceTest {

    @BeforeClass
    public static void start() throws Exception {
        GameDriver.start();
        // The boot has to run first, because the sound question (row 0 of the menu table, text
        // 100) only comes after it. Running both here, once per class, lets every test start from
        // a game past that point.
        GameDriver.soundQuestion();
    }

    /** menu.ini and txt0.ini sections as their callers hold them; a missing file or section is null. */
    @Test
    public void configSection() throws Exception {
        // get reads a static field by name, so the table is the one MenuScreen holds after the
        // boot.
        int[][] menu = (int[][]) GameDriver.get(MenuScreen.class, "menuTable");
        assertArrayEquals("row 0, the sound question", new int[] {110, 0, 100, 0, 0, 0, 0}, menu[0]);
        assertArrayEquals("row 1, hex flags", new int[] {1001, 1, 160, 0x40, 152, 0, 0}, menu[1]);
        // A row can begin with -1; only that first value is checked here.
        assertEquals(-1, menu[3][0]);
        assertEquals("是否开启声音？", TextLoader.getText(100));
        assertEquals("狂战士：狂暴的战士。\n转职条件：战士，等级1。", TextLoader.getText(1525));
        assertEquals("colour codes kept", "\\6方向键移动，走到地点上按5进入\\0", TextLoader.getText(5659));
        assertEquals("a missing id", "", TextLoader.getText(9998));

        // A file that isn't there gives null, not an empty section.
        assertNull("no /chapterOption.ini", GameScreen.getChapterOption());
        assertNull("no such section", ConfigReader.loadConfig("/menu.ini", 0, 0, "NOSUCH", "UTF-8"));
        assertNull("no such file", ConfigReader.loadConfig("/nosuch.ini", 0, 3, "TXT0", "UTF-8"));
    }

    /** Sheet 46 (effects, damage digits): frame sizes, an animation played once, shared loads and release. */
    @Test
    public void spriteFrame() throws Exception {
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                assertNull("an id without a file", ResourceLoader.load(9999));
                SpriteSheet sheet = ResourceLoader.load(46);
                assertNotNull(sheet);
                // The boot may already hold sheet 46, so counts are compared with this starting
                // value rather than with a fixed number.
                int held = sheet.refCount;
                assertSame("shared", sheet, ResourceLoader.load(46));
                // Each load of a sheet that is already held returns the same object and adds one
                // to its count.
                assertEquals(held + 1, sheet.refCount);
                assertEquals("digit 0 width", 8, sheet.getFrameWidth(100));
                assertEquals("digit 0 height", 12, sheet.getFrameHeight(100));
                // A frame index the sheet lacks reads as width 0 rather than failing.
                assertEquals("no frame 98", 0, sheet.getFrameWidth(98));

                AnimationPlayer player = new AnimationPlayer(sheet, 0, 0);
                player.start(0, 1);
                assertEquals(3, sheet.getFrameCount(0));
                assertArrayEquals("frame 2 around its hot spot", new int[] {-16, -32, 16, 0}, player.getFrameInfo(0, 2));
                int[] shown = new int[4];
                for (int i = 0; i < 4; i++) {
                    shown[i] = player.getFrame();
                    // With 100 ms steps, update(100) reaches the end of a step and the extra
                    // update(1) moves past it, so each loop shows the next frame. The reads are 0,
                    // 1, 2, and then 2 again, because the animation stops on its last frame
                    // instead of wrapping to 0.
                    player.update(100); // steps last 1 x 100 ms
                    player.update(1);
                }
                assertArrayEquals(new int[] {0, 1, 2, 2}, shown);
                assertTrue("played once", player.isDone());

                // The player's sheet is the same object. Two loads and two releases leave held -
                // 1, so the player itself takes no reference.
                ResourceLoader.release(player.getSheet());
                ResourceLoader.release(sheet);
                assertEquals(held - 1, sheet.refCount);
                // The sheet can only be dropped when nothing else holds it. After releaseUnused,
                // the next load builds a new object.
                if (sheet.refCount == 0) {
                    ResourceLoader.releaseUnused();
                    SpriteSheet again = ResourceLoader.load(46);
                    assertNotSame("dropped when unused", sheet, again);
                    ResourceLoader.release(again);
                }
            }
        });
    }

    /** The game's font: lines break at the width and at \n, a space at the break is dropped, colour codes take no room. */
    @Test
    public void wrappedText() throws Exception {
        final TextRenderer font = GameScreen.textFont;
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                // Entry 0 of a wrap result is the line count, and each line then adds its end
                // index and its width. With width 0, only \n breaks a line, so entry 2 is the
                // width of one glyph.
                int w = font.wrapText("确", 0)[2];
                assertTrue("the font has 确", w > 0);
                // The second glyph has the same width, so w works as a single unit in the checks
                // below.
                assertEquals(w, font.wrapText("定", 0)[2]);
                assertArrayEquals("at the width", new short[] {2, 3, (short) (3 * w), 5, (short) (2 * w)},
                        head(font.wrapText("确定返回完", 3 * w), 5));
                assertArrayEquals("at \\n", new short[] {2, 2, (short) (2 * w), 5, (short) (2 * w)},
                        head(font.wrapText("确定\n返回", 0), 5));
                // The text is 10 chars long, and the three two-char codes add no width: one line
                // of four glyphs, ending at index 10 and 4w wide.
                assertArrayEquals("codes take no room", new short[] {1, 10, (short) (4 * w)},
                        head(font.wrapText("\\2确定\\0返回\\1", 4 * w), 3));
                short[] spaced = font.wrapText("确定 返回", 2 * w);
                // With width 2w, the first line ends at index 3, after the space, but its width
                // stays 2w, so the space at the break takes no room.
                assertArrayEquals("the space at the break", new short[] {2, 3, (short) (2 * w), 5, (short) (2 * w)},
                        head(spaced, 5));
                font.measureText("确定\n返回完\\3成", null);
                // measureText leaves the widest line in a static. "返回完\3成" has four glyphs, since
                // the code takes no room, which makes 4w.
                assertEquals("widest line", 4 * w, TextRenderer.maxLineWidth);
            }
        });
    }

    /** HotkeyPanel saves its six slots as a record and reads them back; a deleted record reads as none. */
    @Test
    public void saveRecordRoundTrip() throws Exception {
        final HotkeyPanel panel = GameScreen.hotkeyPanel;
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                // Clearing first means the slots that load later can only have come from the saved
                // record.
                panel.clearSlots();
                panel.setSlot(0, 2, 3);
                panel.setSlot(5, 2, 1);
                panel.saveSlots(7);
                panel.clearSlots();
                // Saving for 7 leaves the record named for 8 absent.
                assertNull("another hero's record", RecordStorage.load("GZ-RMSHK8"));
                panel.loadSlots(7);
                int[][] slots = slots(panel);
                assertArrayEquals(new int[] {2, 3}, new int[] {slots[0][0], slots[0][1]});
                assertArrayEquals(new int[] {2, 1}, new int[] {slots[5][0], slots[5][1]});
                // Loading fills in slot field 4, which saveSlots was never given.
                assertEquals("icon sheet rebuilt", 47, slots[0][4]);
                assertEquals(0, slots[2][1]);

                panel.setSlot(0, 2, 1);
                panel.saveSlots(7);
                panel.clearSlots();
                panel.loadSlots(7);
                assertEquals("a second save replaces the first", 1, slots(panel)[0][1]);

                // deleteSlots removes the record named for 7, and loading then finds nothing, so
                // the cleared slots stay at 0.
                HotkeyPanel.deleteSlots(7);
                assertNull(RecordStorage.load("GZ-RMSHK7"));
                panel.clearSlots();
                panel.loadSlots(7);
                assertEquals("nothing to load", 0, slots(panel)[0][1]);
            }
        });
    }

    private static short[] head(short[] a, int n) {
        short[] r = new short[n];
        // This throws if the array has fewer than n entries.
        System.arraycopy(a, 0, r, 0, n);
        return r;
    }

    private static int[][] slots(HotkeyPanel panel) {
        try {
            java.lang.reflect.Field f = HotkeyPanel.class.getDeclaredField("slots");
            f.setAccessible(true);
            // Reflection reaches the private array itself, not a copy, so later changes to the
            // panel show through it.
            return (int[][]) f.get(panel);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
