/**
 * Pool of reusable events holding ints, longs and an int array payload.
 */
public final class PooledEvent {
  
  /** Data pool */
  private static PooledEvent []pool = new PooledEvent[20];

  /** Events in the pool */
  private static int poolSize = 0;

  int []ints =  new int[3];
  long []longs = new long[3];
  int []payload;

  private PooledEvent(){
  }

  public final static PooledEvent obtain(long dueTime, long period, long duration, int type, int []payload, int targetId ) {

    PooledEvent e;

    // Takes the most recently recycled event, or allocates one when the pool is empty. ints[1] holds
    // the type of the message the timer sends and ints[2] the id of its target; Timers.schedule
    // sets the handle in ints[0].
    if( poolSize > 0 ) {
      e = pool[--poolSize];
      pool[poolSize] = null;
    } else
      e = new PooledEvent();

    e.ints[1] = type;
    e.ints[2] = targetId;
    e.longs[1] = period;
    e.longs[0] = dueTime;
    e.longs[2] = duration;
    e.payload = payload;
    return(e);
  }

  public final static void recycle( PooledEvent e) {

    // The pool holds at most 20 events; any others are left for the garbage collector. Recycling
    // the same event twice puts it in the pool twice.
    if( poolSize < 20 ) {
      // Fresh arrays are given, so anyone still holding the old arrays does not see them reused.
      e.ints = new int[3];
      e.longs = new long[3];
      e.payload = null;
      pool[poolSize++] = e;
    }

  }


}
