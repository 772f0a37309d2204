/**
 * Only passes both constructor arguments straight to Display2.
 */
public class ItemBase extends Display2 {
   public ItemBase(Object first, Object second) {
      super(first, second);
   }
}
