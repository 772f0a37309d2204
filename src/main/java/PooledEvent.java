/**
 * Pool of reusable events holding ints, longs and an int array payload.
 */
public final class PooledEvent {
  
  /** Data pool */
  private static PooledEvent []xEvent = new PooledEvent[20];

  /** Next pool */
  private static int xIndex = 0;

  int []ints =  new int[3];
  long []longs = new long[3];
  int []outpayload;

  private PooledEvent(){
  }

  public final static PooledEvent obtain(long now, long a, long b, int gameAction, int []payload, int keys ) {

    PooledEvent e;

    // Takes the most recently recycled event, or allocates one when the pool is empty. ints[1] holds
    // gameAction, the type of the message the timer sends; Timers.schedule sets the handle in
    // ints[0].
    if( xIndex > 0 ) {
      e = xEvent[--xIndex];
      xEvent[xIndex] = null;
    } else
      e = new PooledEvent();

    e.ints[1] = gameAction;
    e.ints[2] = keys;
    e.longs[1] = a;
    e.longs[0] = now;
    e.longs[2] = b;
    e.outpayload = payload;
    return(e);
  }

  public final static void recycle( PooledEvent e) {

    // The pool holds at most 20 events; any others are left for the garbage collector. Recycling
    // the same event twice puts it in the pool twice.
    if( xIndex < 20 ) {
      // Fresh arrays are given, so anyone still holding the old arrays does not see them reused.
      e.ints = new int[3];
      e.longs = new long[3];
      e.outpayload = null;
      xEvent[xIndex++] = e;
    }

  }


}
