/*
 * Keeps a camera actor following a target, clamped to a rectangle, and overlays a back-and-forth
 * shake. Each update picks a target, falling back to GameScreen.player when none is set, and
 * places the view around it through clampAndMove. While shake time remains, it also moves the
 * shake offsets and reapplies the position. The shake state is one static array, so every
 * CameraFollower shares a single shake, and messages are always refused.
 */
import java.util.Vector;

/**
 * Camera actor that follows a target within bounds. It has also
 * the ability to shake.
 */
public final class CameraFollower extends Actor {
    private Actor target;

    private int minX;
    private int maxX;
    private int minY;
    private int maxY;
    
    int viewWidth;
    int viewHeight;
    
    private int offsetX;
    private int offsetY;
    
    public final boolean accept(Message message) {return false; }

    static { new Vector(5); }

    
    public final void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }
    
    /**
     * Arguments come as minX, maxX, minY, maxY rather than in x,y pairs.
     */
    public final void setBounds(int minX, int maxX, int minY, int maxY) {
        this.maxX = maxX;
        this.minX = minX;
        this.maxY = maxY;
        this.minY = minY;
    }

    public final void setTarget(Actor target) {
        this.target = target;
    }
    
    /**
     * Subtracting half the screen turns the target point into a top-left corner. For example, on a
     * 240-wide screen with target x 500 and offset 0, x is 380 before clamping. A null target
     * positions on the offset alone.
     */
    public final void centerOn(Actor target, int offsetX, int offsetY) {
        this.target = target;
        int x = offsetX - (EngineCanvas.screenWidth >> 1);
        int y = offsetY - (EngineCanvas.screenHeight >> 1);
        if (target != null) {
            x += target.getX();
            y += target.getY();
        }
        clampAndMove(x, y);
    }
    
    
    /**
     * Move the camera to the x and y given, clamped to the bounds
     * @param x
     * @param y
     */
    public final void clampAndMove(int x, int y) {
        // The bounds limit the top-left corner, not the centre, and the lower bound is tested
        // first.
        if (x < minX) x = minX;
        else if (x > maxX) x = maxX;
        
        if(y < minY) y = minY;
        else if (y > maxY) y = maxY;
            
        setPosition(x, y);         
    }
    
    
    
    
    public final void setOffset(int x, int y) {
        offsetX = 0;
        offsetY = y;
    }
    
    
    //////////////////////////////////////////////////////////////////////////////////
	// Actor update
	//////////////////////////////////////////////////////////////////////////////////
    protected final void update() {
        if (hasFlag(64))
            return;

        int displayWidth = viewWidth;
        int displayHeight = viewHeight;
        if (target == null && GameScreen.player != null) target = GameScreen.player;
        // This uses viewWidth and viewHeight, not the screen size that centerOn uses. For example,
        // target x 300, viewWidth 200 and offsetX 10 give 190.
        if (target != null) clampAndMove(target.getX() - (displayWidth >> 1) - offsetX, target.getY() - (displayHeight >> 1) - offsetY);
        
        if (CameraFollower.shake[0] > 0) {
            int elapsed = EngineCanvas.frameTime;
            CameraFollower.shake[0] -= elapsed;

            //calculate the position...
            CameraFollower.shake[1] += (CameraFollower.shake[5] * elapsed);
            // Once an offset reaches its limit in size, it is pinned to that limit with its
            // direction's sign and its speed is reversed. The offset thus swings between minus and
            // plus the limit.
            if (Math.abs(CameraFollower.shake[1]) >= Math.abs(CameraFollower.shake[3])) {
                if ((CameraFollower.shake[5] > 0)) CameraFollower.shake[1] = CameraFollower.shake[3];
                else                 CameraFollower.shake[1] = -CameraFollower.shake[3];
                CameraFollower.shake[5] = -CameraFollower.shake[5];
            }
            CameraFollower.shake[2] += (CameraFollower.shake[6] * elapsed);
            if (Math.abs(CameraFollower.shake[2]) >= Math.abs(CameraFollower.shake[4])) {
                if ((CameraFollower.shake[6] > 0)) CameraFollower.shake[2] = CameraFollower.shake[4];
                else CameraFollower.shake[2] = -CameraFollower.shake[4];
                CameraFollower.shake[6] = -CameraFollower.shake[6];
            }
            // The shake is applied after clamping, on top of the fixed position.
            placeAt(xFixed + CameraFollower.shake[1], yFixed + CameraFollower.shake[2], false);
        }
    }
    
    
    
    
    /**
     * 0 time left 1 x offset 2 y offset 3 x limit 4 y limit 5 x speed 6 y speed
     */
    private static int[] shake = new int[7];

    /**
     * Used to shake the camera
     */
    public static void startShake(int length, int horIntensity, int verIntensity, int decay) {
        CameraFollower.shake[0] = 200;
        // The shift binds after the subtraction, so the result is (r % 5 - 2) * 256.
        CameraFollower.shake[2] = EngineCanvas.nextRandom() % 5 - 2 << 8;
        CameraFollower.shake[3] = 0;
        CameraFollower.shake[4] = 1280;
        // Each speed is twice the current offset divided by 22; for example, an offset of 512
        // gives 1024 / 22 = 46.
        CameraFollower.shake[5] = (CameraFollower.shake[1] << 1) / 22;
        CameraFollower.shake[6] = (CameraFollower.shake[2] << 1) / 22;
    }
    
    
    
    
    /**
     * Stop the camera shaking immediately
     */
    public static void stopShake() { CameraFollower.shake[0] = 0; }
}
