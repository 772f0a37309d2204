/**
 * Only passes the MIDlet and its Display straight to Display2.
 */
public class ItemBase extends Display2 {
   public ItemBase(Object midlet, Object display) {
      super(midlet, display);
   }
}
