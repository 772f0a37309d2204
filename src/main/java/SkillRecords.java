import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The hero's stats. Beside the CharacterStats record "GZ2-MCBA" it keeps what only the hero has,
 * the skill levels and the worn equipment, in a record of its own, "GZ2-MCSK" plus the job type
 * (only this class uses it): 5 shorts of equipIds, a short count, then per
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
        // Base stats load first; equipment and skills are reset and filled after.
        loadStats(true);
        int equip[] = equipIds;
        // Equip slots are indexed by ItemEntry.getEquipSlot and hold a bag 0 index; -1 is empty.
        for(int i = 0; i < equip.length; i++)
            equip[i] = -1;

        // Every skill of the skill panel gets {level, max level}; the max level is the last
        // level the skillBonus row has text for (entry 0 is its percent flag).
        Hashtable table = skillTable = new Hashtable();
        int panel[][] = getPanelData();
        for(int j = 0; j < panel.length; j++)
            if(panel[j] != null)
            {
                for(int k = 0; k < panel[j].length; k++)
                {
                    int id = panel[j][k];
                    if(id > 0)
                    {
                        String bonus[] = getSkillBonus(id);
                        table.put(new Integer(id), new int[] {
                            0, bonus != null ? bonus.length - 1 : 0
                        });
                    }
                }

            }

        byte data[];
        // The record name is built from jobType, so each job type has its own save.
        if((data = RecordStorage.load(FrameUtils.concatInt("GZ2-MCSK", jobType))) != null)
        {
            ByteReader reader = new ByteReader(data);
            // Equip values are read as signed shorts, so an empty slot's -1 survives.
            for(int slot = 0; slot < equip.length; slot++)
                equip[slot] = reader.readShort();

            // Entries are read even for skipped skills, so the later entries stay aligned.
            int count = reader.readShort();
            for(int n = 0; n < count; n++)
            {
                int skillId = reader.readShort();
                int skillLevel = reader.readUnsignedByte();
                int skill[];
                // A skill no longer on the panel is skipped.
                if((skill = getSkill(skillId)) != null)
                    skill[0] = skillLevel;
            }

        }
        // The totals are recalculated only once both equipment and skill levels are in place.
        refreshSkills(true);
    }

    public final void saveState()
    {
        saveStats();
        Hashtable table = skillTable;
        int equip[] = equipIds;
        // Every panel skill is written, including those at level 0.
        int count = table.size();
        // Size is 5 × 2 + 2 + count × 3 bytes. For example, 4 skills give 24 bytes.
        byte data[] = new byte[equip.length * 2 + 2 + count * 3];
        ByteReader writer = new ByteReader(data);
        for(int j = 0; j < equip.length; j++)
            writer.writeShort(equip[j]);

        writer.writeShort(count);
        for(Enumeration keys = table.keys(); keys.hasMoreElements();)
        {
            Integer id = (Integer)keys.nextElement();
            writer.writeShort(id.intValue());
            // The level is one byte and is read back unsigned, so 0-255 round-trips.
            writer.writeByte(((int[])table.get(id))[0]);
        }

        RecordStorage.save(FrameUtils.concatInt("GZ2-MCSK", jobType), data);
    }

    /**
     * Deletes both records of jobType and loads a new hero's stats in their place, so a new game
     * started on this hero begins at level 1.
     */
    public final void deleteState()
    {
        RecordStorage.delete(FrameUtils.concatInt("GZ2-MCBA", jobType));
        RecordStorage.delete(FrameUtils.concatInt("GZ2-MCSK", jobType));
        // Both records are gone by now, so loadState finds no save and uses the defaults.
        loadState();
    }

    public BattleView source;
}
