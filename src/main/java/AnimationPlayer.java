import javax.microedition.lcdui.Graphics;

/**
 * Plays an animation of a SpriteSheet for a single owner. Several owners, each
 * with its own AnimationPlayer, can animate with the same SpriteSheet.
 * 
 * The no-argument constructor is private; use create() to get an empty player.
 */
public final class AnimationPlayer {
    private int x; //Actor position
    int y; //Actor position
    private int anchor;
    
    SpriteSheet sheet; //the sprite whose animation we're playing

    private int animation; //this is the animation whose frame we check each time we paint
    private int frame; //current frame of the animation
    private int elapsed; //this is reset every time the frame changes
    
    private int loopsLeft; //negative means loop forever
    private boolean stopped; //set once the last loop has finished
    
    private Graphics g;
    private FrameListener listener;
    
    /**
     * Leaves the player empty: no sheet, no animation, stopped. Only create() calls it.
     */
    private AnimationPlayer() { 
        reset(); 
    }
    
    public AnimationPlayer(SpriteSheet sheet, int x, int y) {
        reset(); //reset stuff
        this.x = x;
        this.y = y;
        setSheet(sheet);
    }

    /**
     * Animation -1 means "no animation"; paint, setFrame, getTransformedBounds and isDone all
     * treat a negative animation as nothing to show. loopsLeft 1 and stopped true make the next
     * start() always take effect.
     */
    final void reset() {
        x = y = 0;
        animation = -1;
        frame = 0;
        sheet = null;
        anchor = 0;
        elapsed = 0;
        loopsLeft = 1;
        stopped = true;

    }
    
    //////////////////////////////////////////////////////////////////////////////////////
    // Common (controller accessible) settings
    //////////////////////////////////////////////////////////////////////////////////////
 
    final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Stores the anchor; nothing reads it, and reset() clears it.
     */
    final void setAnchor(int anchor) {
        this.anchor = anchor;
    }

    /**
     * @return the sprite that the animation player is parsing.
     */
    final SpriteSheet getSheet() {
        return sheet;
    }
    
    /**
     * Replaces the sprite and, if it is not null, restarts the player without an animation
     * @param sprite the new sprite
     */
    final void setSheet(SpriteSheet sprite) {
        sheet = sprite;
        // Starting animation -1 with loopCount -1 clears the frame and marks the player running,
        // so the next start() on any real animation is not skipped as "already playing".
        if (sheet != null) start(-1, -1);
    }
    
    /**
     * @param animation
     */
    final void startLooping(int animation) {
        start(animation, -1);
    }
    
    /**
     * 
     * @param animation
     * @param loopCount the total number of time you want it to play, use -1 for infinite
     */
    final void startAt(int animation, int loopCount, boolean hardReset) {
        // Starting -1 first makes the following start() run even when the same animation is
        // already playing, so it restarts from frame 0 with the new loop count.
        if (hardReset) start(-1, 1);
        start(animation, loopCount);
    }
    
    /**
     * Plays the given animation
     * @param animation the animation you want to play
     * @param loopCount the number of time you want it to play, use -1 for infinite
     */
    final void start(int animation, int loopCount) {
        // A running animation that is asked to start again is left alone, keeping its frame,
        // elapsed time and loop count. Stopped players, or a different animation, always restart.
        if (!(stopped || animation != this.animation))
            return; //already playing
        
        this.animation = animation;
        setFrame(0); //start from beginning of animation
        // loopsLeft counts the plays after the current one: loopCount 3 stores 2, loopCount 1
        // stores 0 (play once), loopCount -1 stores -2, and any negative value loops forever.
        loopsLeft = loopCount - 1;
        stopped = false;
    }
    
    /**
     * Changes the number of times the animation is played
     * @param count the number of times to play, use -1 for infinite
     */
    final void setLoopCount(int count) {
        loopsLeft = count - 1;
    }
    
    /**
     * Returns data for the given frame of an animation.
     * @param animation
     * @param frame 
     */
    final int[] getFrameInfo(int animation, int frame) {
        int[] data = new int[4];
        // Needs a non-null sheet. The rectangle is written into a fresh 4-int array.
        sheet.getFrameRect(data, sheet.getFrameIndex(animation, frame), 0, 0, 0);
        return data;
    }
    
    
    
    //////////////////////////////////////////////////////////////////////////////////////
    // Dynamic (controller accessible) settings.
    /////////////////////////////////////////////////////////////////////////////////////
    
    final int getAnimation() {
        return animation;
    }
    
    /**
     * Jumps to a different frame. Subtracts the frame count while the given index
     * is at or past the end of the animation; an animation without frames keeps the index.
     * @param frameIndex the frame you want to jump to
     * @return the index of the frame we went to (maybe not the one you wanted) or -1 in case of error
     */
     final int setFrame(int frameIndex) {
        // Returns before sheet is touched, so a player with no animation may have a null sheet
        // here.
        if (animation < 0) return -1; // pas de frame
        int fc = (animation >= 0)? sheet.getFrameCount(animation): -1;
        
        while (fc > 0 && frameIndex >= fc) frameIndex -= fc;
        this.frame = frameIndex;
        // A jump always restarts the timing of the new frame.
        elapsed = 0;
        return frame;
    }
    
    final int getFrame() {
        return frame;
    }
    
    /**
     * Uses current animation and frame to compute the bounds
     */
    public final int[] getTransformedBounds(int x, int y, int flags) { 
        if (sheet != null && animation >= 0) {
            int[] data = new int[4];
            sheet.getAnimFrameBounds(data, animation, frame, x, y, flags);
            return data;
        }
        return null;
    }
    
    public final int getFlags() { //Animation player drawing flags currently unused
        return 0;
    }
    
    //////////////////////////////////////////////////////////////////////////////////////
    // Movie player Interface
    //////////////////////////////////////////////////////////////////////////////////////
    
    /**
     * Returns true if no animation is playing
     * @return true or false
     */
    final boolean isDone() {
        if (sheet == null) return true;
        if (animation < 0) return true;
        // An endlessly looping animation is never done, even after stop has been set.
        if (loopsLeft < 0) return false;
        return stopped;
    }
    
    final void paint() {
        if (sheet == null) return;
        if (animation < 0) return;
        // The graphics are looked up once and then kept for every later paint.
        if (g == null) g = EngineCanvas.graphics;
        
        sheet.paintFrame(g, animation, frame, x, y, 0, 0, 0, this);
    }
    
    final void tick() {
        if (sheet == null) return;
        update(EngineCanvas.frameTime);
    }
    
    final void update(int amount) {

        if (stopped || animation < 0) return;
        
        // Frame durations are stored in units of 100 time units; a duration of 3 becomes 300.
        int duration = (animation < 0)? 0: sheet.getFrameDuration(animation, frame) * 100;
        
        // This message is built and then dropped; a zero duration is not rejected.
        if (duration == 0)
            new StringBuffer().append("GLLibPlayer.Update.frame ").append(frame).append(" of animation ").append(animation).append(" has a duration of 0");
        
        //advance once the elapsed time reaches the duration
        if (elapsed >= duration) {
            elapsed -= duration;
            
            if (frame < sheet.getFrameCount(animation) - 1) {
                frame++;
            } else {
                // On the last frame of the last loop the player stops and keeps showing that
                // frame.
                if (loopsLeft == 0) 
                    stopped = true; //keep current frame
                else {
                    if (loopsLeft > 0) loopsLeft--;
                    frame = 0; //finish loop
                }
            }
        }
        // The time is added after the check, so a new frame is first shown for a full call before
        // it can advance.
        elapsed += amount;
    }

    
    //////////////////////////////////////////////////////////////////////////////////////
    // FrameListener redirection.
    //////////////////////////////////////////////////////////////////////////////////////
    
    final void setListener(FrameListener fl) {
        listener = fl;
    }

    final boolean hasListener() {
        return listener != null;
    }
    
    final boolean dispatch(int[] data) {
        if (listener != null) return listener.onFrameData(data);
        return false;
    }
    
    //////////////////////////////////////////////////////////////////////////////////////
    // Constructor access to the private class
    //////////////////////////////////////////////////////////////////////////////////////
    
    public static final AnimationPlayer create() {
        return new AnimationPlayer();
    }
}
