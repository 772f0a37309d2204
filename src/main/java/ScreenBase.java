/**
 * Only passes the MIDlet and its Display straight to EngineCanvas.
 */
public class ScreenBase extends EngineCanvas {
   /**
    * Adds nothing to EngineCanvas; all setup happens there.
    */
   public ScreenBase(Object midlet, Object display) {
      super(midlet, display);
   }
}
