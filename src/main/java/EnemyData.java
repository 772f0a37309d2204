import java.util.Hashtable;

/**
 * An enemy's stats, filled from its row of the enemy table "/enemy.ini" (section "ENEMY", int
 * keys, int rows; the file name is chosen here, no other code names it). Columns read here:
 * [1] char_view id, [2] move speed, [5]..[8] the four base stats; the others are read by
 * EnemyActor.
 */
public final class EnemyData extends CharacterStats
{

    /**
     * The base stats go into stats[0..3] and recalculateStats derives the totals from them (its
     * job-less branch: attack [4], defence [5], evasion, accuracy, crit and toughness [6]..[9],
     * max HP [10]), so a buff that recalculates later keeps the same totals.
     */
    public final void applyEnemy(int type)
    {
        // The type must be in the table; for an unknown type row is null and the loop below
        // throws.
        int row[] = getEnemy(type);
        int values[] = stats;
        for(int j = 0; j < 4; j++)
            values[j] = row[5 + j];

        // Per the class comment, stats[13] takes the move speed (column 2) and stats[15] the
        // char_view id (column 1).
        values[13] = row[2];
        values[15] = row[1];
        // This must follow the stat writes, since the totals are derived from stats[0..3].
        recalculateStats();
    }

    /**
     * Returns the enemy table row of a type; null for an unknown type.
     */
    public static int[] getEnemy(int type)
    {
        if(enemyTable == null)
            enemyTable = ConfigReader.loadConfig("/enemy.ini", 0, 0, "ENEMY", "UTF-8");
        return (int[])enemyTable.get(new Integer(type));
    }

    private static Hashtable enemyTable;
}
