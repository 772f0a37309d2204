import java.util.Hashtable;

public final class RestraintTable {
  private static boolean loaded = false;
  private static Hashtable table;

  /**
   * get the percent of restraint of the Attack received by an Defence
   * @param attack
   * @param defence
   * @return the percentage from the table, 100 when the attack has no entry
   */
  public static int getRestraint(int attack, int defence) {
    short[] row = null;
    // The table is loaded on first use only. If loading gives null, loaded stays true, so every
    // later call returns 100 without trying again.
    if (!loaded) {
      table = ConfigReader.loadConfig("/att_restrain.ini", 0, 1, "ATT", "UTF-8");
      loaded = true;
    }
    if (table != null) row = (short[]) table.get(new Integer(attack));
    // defence must be a valid index of the row; there is no bounds check.
    return (row != null) ? row[defence] : 100;
  }
}
