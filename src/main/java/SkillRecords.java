import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The hero's stats. Beside the CharacterStats record "GZ2-MCBA" it keeps what only the hero has,
 * the skill levels and the worn equipment, in a record of its own, "GZ2-MCSK" plus the job type
 * (a name chosen here; no other code names it): 5 shorts of equipIds, a short count, then per
 * skill a short id and a byte level.
 */
public final class SkillRecords extends CharacterStats
{

    public SkillRecords(BattleView battleview)
    {
        source = battleview;
        equipIds = new int[5];
    }

    /**
     * Loads the saved stats, skill levels and equipment of jobType, or a new hero's when there
     * is no save, and recalculates the totals (BattleView reads totalStats[15] right after).
     */
    public final void loadState()
    {
        loadStats(true);
        int ai[] = equipIds;
        // Equip slots are indexed by ItemEntry.getEquipSlot and hold a bag 0 index; -1 is empty.
        for(int i = 0; i < ai.length; i++)
            ai[i] = -1;

        // Every skill of the skill panel gets {level, max level}; the max level is the last
        // level the skillBonus row has text for (entry 0 is its percent flag).
        Hashtable hashtable = skillTable = new Hashtable();
        int ai1[][] = getPanelData();
        for(int j = 0; j < ai1.length; j++)
            if(ai1[j] != null)
            {
                for(int k = 0; k < ai1[j].length; k++)
                {
                    int l = ai1[j][k];
                    if(l > 0)
                    {
                        String as[] = getSkillBonus(l);
                        hashtable.put(new Integer(l), new int[] {
                            0, as != null ? as.length - 1 : 0
                        });
                    }
                }

            }

        byte abyte0[];
        if((abyte0 = RecordStorage.load(FrameUtils.concatInt("GZ2-MCSK", jobType))) != null)
        {
            ByteReader bytereader = new ByteReader(abyte0);
            for(int i1 = 0; i1 < ai.length; i1++)
                ai[i1] = bytereader.readShort();

            int j1 = bytereader.readShort();
            for(int k1 = 0; k1 < j1; k1++)
            {
                int l1 = bytereader.readShort();
                int i2 = bytereader.readUnsignedByte();
                int ai2[];
                // A skill no longer on the panel is skipped.
                if((ai2 = getSkill(l1)) != null)
                    ai2[0] = i2;
            }

        }
        refreshSkills(true);
    }

    public final void saveState()
    {
        saveStats();
        Hashtable hashtable = skillTable;
        int ai[] = equipIds;
        int i = hashtable.size();
        byte abyte0[] = new byte[ai.length * 2 + 2 + i * 3];
        ByteReader bytereader = new ByteReader(abyte0);
        for(int j = 0; j < ai.length; j++)
            bytereader.writeShort(ai[j]);

        bytereader.writeShort(i);
        for(Enumeration enumeration = hashtable.keys(); enumeration.hasMoreElements();)
        {
            Integer integer = (Integer)enumeration.nextElement();
            bytereader.writeShort(integer.intValue());
            bytereader.writeByte(((int[])hashtable.get(integer))[0]);
        }

        RecordStorage.save(FrameUtils.concatInt("GZ2-MCSK", jobType), abyte0);
    }

    /**
     * Deletes both records of jobType and loads a new hero's stats in their place, so a new game
     * started on this hero begins at level 1.
     */
    public final void deleteState()
    {
        RecordStorage.delete(FrameUtils.concatInt("GZ2-MCBA", jobType));
        RecordStorage.delete(FrameUtils.concatInt("GZ2-MCSK", jobType));
        loadState();
    }

    public BattleView source;
}
