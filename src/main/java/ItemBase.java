/**
 * Only passes the MIDlet and its Display straight to EngineCanvas.
 */
public class ItemBase extends EngineCanvas {
   public ItemBase(Object midlet, Object display) {
      super(midlet, display);
   }
}
