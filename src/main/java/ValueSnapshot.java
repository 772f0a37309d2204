/**
 * Holds its own copies of an int array and a String array. setInts and setStrings allocate arrays
 * of length count and copy the first count entries, so later changes to the caller's array do not
 * show here; their flag argument is not read. obtain takes the last instance from a pool of up to
 * 200 when one is present, otherwise it creates a new one.
 */
public final class ValueSnapshot {
   int[] intValues;
   String[] stringValues;
   private static boolean poolEnabled = true;
   private static ValueSnapshot[] pool = new ValueSnapshot[200];
   private static int poolSize = 0;


   protected ValueSnapshot() {}

   public final void setInts(int[] values, int count, boolean flag) {
      this.intValues = new int[count];
      System.arraycopy(values, 0, this.intValues, 0, count);
   }

   public final void setStrings(String[] values, int count, boolean flag) {
      this.stringValues = new String[count];
      System.arraycopy(values, 0, this.stringValues, 0, count);
   }

   public static ValueSnapshot obtain() {
      if(poolEnabled) {
         ValueSnapshot snapshot;
         if(poolEnabled) {
            if(poolSize > 0) {
               // A pooled instance keeps its earlier arrays until setInts or setStrings replaces
               // them.
               snapshot = pool[poolSize - 1];
               pool[poolSize - 1] = null;
               --poolSize;
            } else {
               snapshot = new ValueSnapshot();
            }
         } else {
            snapshot = new ValueSnapshot();
         }

         return snapshot;
      } else {
         return new ValueSnapshot();
      }
   }
}
