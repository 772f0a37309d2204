import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The engine canvas: a full-screen Canvas whose loop thread asks for one frame every frameInterval
 * ms. The frame itself (update() then render() into the off-screen buffer behind the static
 * graphics, then the blit) runs inside paint, so game logic and key events are serialised by the
 * event thread. onTick() starts or resumes the loop, pause() pauses it; nextState = -1 ends it and
 * destroys the MIDlet.
 */
public class EngineCanvas extends Canvas implements Runnable {
    /** Graphics of the off-screen buffer; the same object for the whole run. */
    public static Graphics graphics;
    /** Canvas size; 240x320 until the canvas exists (static initialisers read it). */
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    /** Length of the last frame in ms, at least 1. */
    public static int frameTime = 70;
    /** Target frame period in ms. */
    public static int frameInterval = 70;
    public static int frameCount;
    /** Game time in ms: the sum of all frame times. */
    public static long tickCount;
    /** True once the loop has been started. */
    public static boolean isActive;
    public static boolean fullRedraw;
    public static boolean busy;
    /** -1 asks the loop to end and the MIDlet to be destroyed. */
    public static int nextState;

    /** A frame longer than this (a stall, a pause) counts as this long. */
    private static final int MAX_FRAME_TIME = 250;
    /** Rows per drawRGB call of the translucent fill. */
    private static final int FILL_ROWS = 16;

    private static EngineCanvas instance;
    private static int heldKeys;
    private static final Random rnd = new Random();
    /**
     * Optional sqrt table set by loadTable; lookup reads the same array.
     */
    private static int[] table;
    private static int fillColor;
    private static int[] fillBuffer;
    /**
     * Starts true so the first fillRect fills the buffer.
     */
    private static boolean fillDirty = true;
    /**
     * Shared by every sortIndices call.
     */
    private static int[] sortBuffer;
    private static String profileName;

    private final MIDlet midlet;
    private final Display display;
    private Image buffer;
    private Thread thread;
    /**
     * Written from the event thread (showNotify, hideNotify) and read by the loop thread.
     */
    private volatile boolean paused;
    /**
     * The loop sets this before repaint, which lets paint tell its own frames from system
     * repaints.
     */
    private volatile boolean frameDue;
    private long lastFrame;

    public EngineCanvas(Object midlet, Object display) {
        this.midlet = (MIDlet) midlet;
        this.display = (Display) display;
        instance = this;
        // Full-screen mode is set first so that the size read next is the full-screen size;
        // sizeChanged covers later changes.
        setFullScreenMode(true);
        setScreenSize(getWidth(), getHeight());
    }

    /** Keeps one buffer; it is only replaced when the canvas grows beyond it. */
    private void setScreenSize(int w, int h) {
        // A zero or negative size keeps the previous size and buffer.
        if (w <= 0 || h <= 0) {
            return;
        }
        screenWidth = w;
        screenHeight = h;
        // A smaller canvas keeps the larger buffer, because the frame clip uses screenWidth and
        // screenHeight and not the buffer size.
        if (buffer == null || buffer.getWidth() < w || buffer.getHeight() < h) {
            buffer = Image.createImage(w, h);
            graphics = buffer.getGraphics();
            graphics.setColor(0);
            graphics.fillRect(0, 0, w, h);
        }
    }

    protected void sizeChanged(int w, int h) {
        setScreenSize(w, h);
    }

    /** The Display the canvas shows itself on; null before the canvas exists. */
    public static Display getDisplay() {
        return instance == null ? null : instance.display;
    }

    /** Starts the loop the first time, resumes it afterwards. */
    public void onTick() {
        paused = false;
        // The first frame after a resume counts frameInterval ms instead of the whole pause.
        lastFrame = 0;
        // Only the first start shows the canvas. Setting it again would hide it again (and so
        // pause it), also from showNotify, where the Form it returns from is still current.
        if (display.getCurrent() == null) {
            display.setCurrent(this);
        }
        // There is one loop thread for the life of the canvas; later calls only unpause it.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
        isActive = true;
    }

    /** Pauses the loop; keys held now will get no release. */
    public void pause() {
        paused = true;
        heldKeys = 0;
    }

    /** Coming back from another Displayable (a Form) resumes. */
    protected void showNotify() {
        if (paused) {
            onTick();
        }
    }

    protected void hideNotify() {
        if (!paused) {
            pause();
        }
    }

    /** One frame of game logic; overridden by the game. */
    public void update() {
    }

    /** Draws one frame into graphics; overridden by the game. */
    public void render() {
    }

    public void run() {
        // nextState is checked once per period, so setting it to -1 ends the loop within about one
        // frameInterval.
        while (nextState >= 0) {
            long start = System.currentTimeMillis();
            if (!paused) {
                frameDue = true;
                repaint();
                // serviceRepaints blocks until paint has run, so frames never overlap and the wait
                // below includes the frame's own time.
                serviceRepaints();
            }
            // The wait is the rest of the period and at least 1 ms: a 50 ms frame at a 70 ms
            // interval sleeps 20 ms, and a 90 ms frame sleeps 1.
            long wait = frameInterval - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
        isActive = false;
        // Called from the loop thread once the loop has ended.
        midlet.notifyDestroyed();
    }

    protected void paint(Graphics g) {
        // Only a repaint asked for by the loop runs a frame; other repaints show the last one.
        if (frameDue && !paused && nextState >= 0) {
            frameDue = false;
            long now = System.currentTimeMillis();
            // With the clamps below, a 2000 ms gap counts as 250 ms and a 0 ms gap as 1 ms.
            int dt = lastFrame == 0 ? frameInterval : (int) (now - lastFrame);
            lastFrame = now;
            if (dt < 1) {
                dt = 1;
            } else if (dt > MAX_FRAME_TIME) {
                dt = MAX_FRAME_TIME;
            }
            frameTime = dt;
            tickCount += dt;
            frameCount++;
            // The clip is reset every frame so that a clip left by the previous render does not
            // cut this one.
            graphics.setClip(0, 0, screenWidth, screenHeight);
            update();
            render();
        }
        // This runs on every paint, so a system repaint shows the last finished frame again.
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int keyCode) {
        // Bits are ORed, so several keys can be held at once. All unknown keys share bit 1, so
        // releasing any one of them clears it for all.
        heldKeys |= mapKey(keyCode);
    }

    protected void keyReleased(int keyCode) {
        heldKeys &= ~mapKey(keyCode);
    }

    /**
     * One bit per key: 1 unknown, 2/4/8/16/32 UP/DOWN/LEFT/RIGHT/FIRE, 1 << (6 + d) digit d,
     * 1 << 16 '*', 1 << 17 '#', 1 << 18 left soft, 1 << 19 right soft. Digits and soft keys are
     * tested first, as many phones also give '2' the UP action.
     */
    public static int mapKey(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << (6 + keyCode - KEY_NUM0);
        }
        switch (keyCode) {
        case KEY_STAR:
            return 1 << 16;
        case KEY_POUND:
            return 1 << 17;
        // Several raw codes map to each soft key.
        case -6:
        case -21:
        case 21:
            return 1 << 18;
        case -7:
        case -22:
        case 22:
            return 1 << 19;
        }
        int action = 0;
        if (instance != null) {
            try {
                // getGameAction throws IllegalArgumentException for a code that is not a valid
                // key. The action then stays 0, and the key maps to bit 1.
                action = instance.getGameAction(keyCode);
            } catch (IllegalArgumentException e) {
            }
        }
        switch (action) {
        case UP:
            return 1 << 1;
        case DOWN:
            return 1 << 2;
        case LEFT:
            return 1 << 3;
        case RIGHT:
            return 1 << 4;
        case FIRE:
            return 1 << 5;
        }
        return 1;
    }

    public static boolean isKeyDown(int bits) {
        return (heldKeys & bits) != 0;
    }

    /** Starts the engine clock and the held keys afresh. */
    public static void reset() {
        heldKeys = 0;
        frameCount = 0;
        tickCount = 0;
        if (instance != null) {
            instance.lastFrame = 0;
        }
    }

    /** 24.8 fixed point to pixels. */
    public static int fromFixed(int v) {
        // Shifting floors toward minus infinity: 0x180 gives 1, -1 gives -1.
        return v >> 8;
    }

    /** A rate times a time in ms, scaled down by 256. */
    public static int scale(int v) {
        return v >> 8;
    }

    /** Floor of the square root; 0 for n <= 0. */
    public static int sqrt(int n) {
        if (n <= 0) {
            return 0;
        }
        // The table is used only when it covers n; otherwise the bit-by-bit integer root below is
        // used, e.g. n = 10 gives 3.
        if (table != null && n < table.length) {
            return table[n];
        }
        int root = 0;
        int bit = 1 << 30;
        // Start at the highest power of four not above n.
        while (bit > n) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }

    /** Floor of log2; 0 for n <= 1. */
    public static int log2(int n) {
        int r = 0;
        // log2(32) and log2(33) are both 5. A negative n stays negative under >>, so it gives 0.
        while ((n >>= 1) > 0) {
            r++;
        }
        return r;
    }

    /**
     * Table file format: a big-endian int count, then count big-endian ints, entry i being
     * floor(sqrt(i)). A missing or short file leaves sqrt computing every value.
     */
    public static void loadTable(String name) {
        InputStream in = openStream(name);
        if (in == null) {
            return;
        }
        DataInputStream data = new DataInputStream(in);
        try {
            // A file shorter than its count throws EOFException before table is assigned, so any
            // earlier table stays.
            int[] values = new int[data.readInt()];
            for (int i = 0; i < values.length; i++) {
                values[i] = data.readInt();
            }
            table = values;
        } catch (IOException e) {
        } finally {
            try {
                data.close();
            } catch (IOException e) {
            }
        }
    }

    /** Entry n of the loaded table, 0 when there is none. */
    public static int lookup(int n) {
        if (table == null || n < 0 || n >= table.length) {
            return 0;
        }
        return table[n];
    }

    /** Uniform in [min, max); min when max <= min. */
    public static int random(int min, int max) {
        if (max <= min) {
            return min;
        }
        // random(3, 7) returns 3, 4, 5 or 6.
        return min + rnd.nextInt(max - min);
    }

    public static int nextRandom() {
        return rnd.nextInt();
    }

    /** Rectangles as x, y, w, h; touching edges count, so a 0x0 point inside hits. */
    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // (0, 0, 10, 10) and (10, 10, 5, 5) touch only at a corner and still count as
        // intersecting.
        return x1 <= x2 + w2 && x2 <= x1 + w1 && y1 <= y2 + h2 && y2 <= y1 + h1;
    }

    /** Rectangles as corners (x0, y0, x1, y1); touching edges count. */
    public static boolean rectsOverlap(int ax0, int ay0, int ax1, int ay1, int bx0, int by0, int bx1, int by1) {
        return ax0 <= bx1 && bx0 <= ax1 && ay0 <= by1 && by0 <= ay1;
    }

    /**
     * Returns base + i for i in 0..count-1, ordered by keys[from + i] (ascending when order > 0,
     * else descending); equal keys keep their order. The array is reused by the next call.
     */
    public static int[] sortIndices(int[] keys, int order, int from, int base, int count) {
        // The buffer only grows. Entries past count are left from earlier calls, and the caller
        // must read just the first count.
        if (sortBuffer == null || sortBuffer.length < count) {
            sortBuffer = new int[count];
        }
        int[] idx = sortBuffer;
        for (int i = 0; i < count; i++) {
            int k = keys[from + i];
            int j = i - 1;
            // This is an insertion sort with a strict compare, which keeps it stable. idx holds
            // base + i, so base is subtracted to find the key again.
            while (j >= 0 && (order > 0 ? keys[from + idx[j] - base] > k : keys[from + idx[j] - base] < k)) {
                idx[j + 1] = idx[j];
                j--;
            }
            idx[j + 1] = base + i;
        }
        return idx;
    }

    /** Colour (ARGB) of the translucent fill. */
    public static void setFillColor(int argb) {
        if (argb != fillColor) {
            fillColor = argb;
            fillDirty = true;
        }
    }

    /** Fills the rectangle with the ARGB fill colour, blending it with what is there. */
    public static void fillRect(Graphics g, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int rows = h < FILL_ROWS ? h : FILL_ROWS;
        // The buffer holds FILL_ROWS rows of width w. Every pixel is the same colour, so a buffer
        // made for a wider rectangle also serves any narrower width as scan.
        if (fillBuffer == null || fillBuffer.length < w * rows) {
            fillBuffer = new int[w * FILL_ROWS];
            fillDirty = true;
        }
        if (fillDirty) {
            for (int i = fillBuffer.length - 1; i >= 0; i--) {
                fillBuffer[i] = fillColor;
            }
            fillDirty = false;
        }
        // The rectangle is drawn in bands of rows lines: h = 40 gives 16, 16 and 8.
        for (int row = 0; row < h; row += rows) {
            int bandHeight = h - row < rows ? h - row : rows;
            drawPixels(g, fillBuffer, 0, w, x, y + row, w, bandHeight, true, 0);
        }
    }

    /** null when the resource is missing. */
    public static InputStream openStream(String name) {
        return EngineCanvas.class.getResourceAsStream(name);
    }

    /** Draws ARGB pixels; transform is a Sprite transform (0 draws them as they are). */
    public static void drawPixels(Graphics g, int[] argb, int offset, int scan, int x, int y, int w, int h,
            boolean alpha, int transform) {
        if (transform == 0) {
            // Clipped here: MicroEmulator's drawRGB throws for pixels off the screen image.
            int left = Math.max(x, g.getClipX()), top = Math.max(y, g.getClipY());
            // The rectangle is cut to the clip. For x = -5, w = 20 and clip x 0, drawing starts at
            // 0 with width 15.
            w = Math.min(x + w, g.getClipX() + g.getClipWidth()) - left;
            h = Math.min(y + h, g.getClipY() + g.getClipHeight()) - top;
            if (w > 0 && h > 0) {
                // The source offset skips the pixels cut off at the left and top.
                g.drawRGB(argb, offset + (left - x) + (top - y) * scan, scan, left, top, w, h, alpha);
            }
            return;
        }
        // Transformed pixels are copied into a fresh w*h image on each call.
        int[] pixels = new int[w * h];
        for (int row = 0; row < h; row++) {
            System.arraycopy(argb, offset + row * scan, pixels, row * w, w);
        }
        g.drawRegion(Image.createRGBImage(pixels, w, h, alpha), 0, 0, w, h, transform, x, y,
                Graphics.TOP | Graphics.LEFT);
    }

    public static void drawDebugText(String text, int x, int y, int color) {
        graphics.setColor(color);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Little-endian signed 16 bits, as ByteReader reads them. */
    public static int readShort(byte[] data, int offset) {
        // Bytes 0xFE, 0xFF read as -2.
        return (short) ((data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8));
    }

    /** Times a section with DebugConsole until profileEnd. */
    public static void profileBegin(String name) {
        profileName = name;
        DebugConsole.startTimer(name);
    }

    public static void profileEnd() {
        // profileEnd without a pending profileBegin does nothing.
        if (profileName != null) {
            DebugConsole.stopTimer(profileName, 1);
            profileName = null;
        }
    }
}
