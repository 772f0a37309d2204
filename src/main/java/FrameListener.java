/**
 *  Receives frame data forwarded by an AnimationPlayer.
 */
public abstract interface FrameListener {
    /**
     * Returns the listener's answer; dispatch returns false when no listener is set.
     */
    abstract public boolean onFrameData(int[] data);
    
}
