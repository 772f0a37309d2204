/*
 * Keeps a character's stats as 23-slot int arrays: saved base values plus separate equipment, buff
 * and skill layers that recalculateStats sums into totalStats, deriving the secondary stats from
 * the primary ones by job. Buffs live in 35 six-int slots; addBuff applies blocking and
 * replacement rules, fills a slot and schedules its expiry through Timers, and removeBuff or
 * clearBuffStat undo it. parseBonuses turns bonus text into additions to a layer and a display
 * string, and it serves both skills and equipment. Base stats persist through RecordStorage under
 * a key per jobType; loadStats either restores them or seeds a new character from the shared
 * mc_data table.
 */
import java.util.Enumeration;
import java.util.Hashtable;

public class CharacterStats
{

    /**
     * Allocates the base, buff and total arrays again, replacing the ones from the field
     * initializers, and gives the 35 buff slots six zeroed ints each, so every buff starts
     * inactive.
     */
    public CharacterStats()
    {
        stats = new int[23];
        buffStats = new int[23];
        totalStats = new int[23];
        buffs = new int[35][];
        for(int i = buffs.length - 1; i >= 0; i--)
            buffs[i] = new int[6];

    }

    /**
     * Slot layout: [0] active flag, [1] timer id, [2] effect value, [3] percentage. From row it
     * uses [1] as the duration, [3] as an event argument, [4] as a mode flag, [5] as the value and
     * [6] as the percentage. Returns true only when the buff is activated with the normal path; a
     * refused buff returns false.
     */
    protected final boolean addBuff(int buffId, int baseValue, int row[], int ownerKey)
    {
        int buff[] = buffs[buffId];
        // Buff 0 and a duration of -1 only set the active flag; no stat is changed and no expiry
        // event is scheduled.
        if(buffId == 0)
        {
            buff[0] = 1;
            return true;
        }
        int duration = row[1];
        if(duration == -1)
        {
            buff[0] = 1;
            return true;
        }
        // Active buffs 4, 3, 11, 22, 23 and 21 block every other id except the one each rule
        // names; 8 and 6 block only the listed ids.
        if(buffs[4][0] > 0)
            return false;
        if(buffs[3][0] > 0 && buffId != 4)
            return false;
        if(buffs[11][0] > 0 && buffId != 11)
            return false;
        if(buffs[8][0] > 0)
            switch(buffId)
            {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 14:
            case 24:
                return false;
            }
        if(buffs[22][0] > 0 && buffId != 2)
            return false;
        if(buffs[23][0] > 0 && buffId != 2)
            return false;
        if(buffs[21][0] > 0 && buffId != 3)
            return false;
        if(buffs[6][0] > 0)
            switch(buffId)
            {
            case 1:
            case 2:
            case 3:
            case 4:
                return false;
            }
        boolean activate = false;
        // Reapplying an active buff cancels its pending timer, zeroes its stat slot and
        // reactivates it with the stored value, so buff[2] and buff[3] are not refreshed from row.
        if(buff[0] > 0)
        {
            if(buff[1] >= 0)
                Timers.cancel(buff[1]);
            clearBuffStat(buffId);
            activate = true;
        } else
        {
            // Ids 1, 2, 3, 5 and 14 form a group in which only one can run: the first of 1, 5, 14
            // that is active and holds a timer id is cancelled and removed, otherwise an active
            // buff 2 is removed.
            int replaced = 0;
            switch(buffId)
            {
            default:
                activate = true;
                // When row[4] is 0, the value is a percentage of baseValue: baseValue = 250 with
                // row[5] = 8 gives 20. A result of zero or less is raised to 1.
                if(row[4] == 0)
                    buff[2] = (baseValue * row[5]) / 100;
                else
                    buff[2] = row[5];
                if(buff[2] <= 0)
                    buff[2] = 1;
                buff[3] = row[6];
                break;

            case 10:
            case 24:
                activate = true;
                // This value is a percentage of stat 13; stat 13 = 500 with row[5] = 10 gives 50.
                buff[2] = (row[5] * stats[13]) / 100;
                buff[3] = 0;
                break;

            // Buff 8 only sets its flag; activate stays false, so no expiry is scheduled and false
            // is returned.
            case 8:
                buff[0] = 1;
                break;

            // Buff 4 first drops buff 3, then falls through to share the group handling of 1, 2,
            // 3, 5 and 14.
            case 4:
                if(buffs[3][0] > 0)
                    removeBuff(3, false);

            case 1:
            case 2:
            case 3:
            case 5:
            case 14:
                replaced = -1;
                if(buffs[1][0] > 0 && buffs[1][1] >= 0)
                    replaced = 1;
                else
                if(buffs[5][0] > 0 && buffs[5][1] >= 0)
                    replaced = 5;
                else
                if(buffs[14][0] > 0 && buffs[14][1] >= 0)
                    replaced = 14;
                if(replaced > 0)
                {
                    Timers.cancel(buffs[replaced][1]);
                    removeBuff(replaced, false);
                } else
                if(buffs[2][0] > 0)
                    removeBuff(2, false);
                // Buffs 2 and 3 are flagged on without activate, so they get no expiry event and
                // the call returns false.
                if(buffId == 2 || buffId == 3)
                    buff[0] = 1;
                else
                    activate = true;
                buff[2] = row[5];
                buff[3] = row[6];
                break;
            }
        }
        DebugConsole.startTimer("Timer_add_buff");
        if(activate)
        {
            buff[0] = 1;
            // A duration of -2 turns the buff on without an expiry event; the event fires 1000 ms
            // after the current elapsed time.
            if(duration != -2)
                buff[1] = Timers.schedule(PooledEvent.obtain(Timers.elapsed + 1000L, row[3], duration, 4, new int[] {
                    1, buffId
                }, ownerKey));
        }
        DebugConsole.stopTimer("Timer_add_buff", 1);
        return activate;
    }

    /**
     * Adds the buff's value to the mapped stat slot of buffStats (buff 24 subtracts it), then
     * scales buff[2] by buff[3] percent for the next call: value 40 with percentage 50 becomes 20.
     * Buff 1 and unmapped ids change no stat but are still scaled, and totals are recomputed.
     */
    protected final void updateBuffEffect(int buffId)
    {
        int[] buff = buffs[buffId];
        int statIndex = -1;
        int sign = 1;
        switch(buffId)
        {
        case 1:
            break;

        default:
            new StringBuffer().append("\u662f\u5426\u8981\u5904\u7406buff:").append(buffId);
            break;

        case 9:
            statIndex = 10;
            break;

        case 10:
            statIndex = 13;
            break;

        case 17:
            statIndex = 5;
            break;

        case 18:
            statIndex = 4;
            break;

        case 19:
            statIndex = 4;
            break;

        case 12:
            statIndex = 6;
            break;

        case 20:
            statIndex = 7;
            break;

        case 24:
            statIndex = 13;
            sign = -1;
            break;
        }
        if(statIndex >= 0)
            if(sign > 0)
                buffStats[statIndex] += buff[2];
            else
                buffStats[statIndex] -= buff[2];
        if(buff[2] > 0 && buff[3] > 0)
            buff[2] = (buff[2] * buff[3]) / 100;
        recalculateStats();
    }

    /**
     * Sets the mapped slot to zero rather than subtracting, so buffs sharing a slot (18 and 19 on
     * stat 4; 9 and 15 on stat 10) lose their combined contribution. Ids 15 and 16 map here
     * although updateBuffEffect adds nothing for them.
     */
    private void clearBuffStat(int buffId)
    {
        int statIndex = -1;
        switch(buffId)
        {
        case 9:
            statIndex = 10;
            break;

        case 10:
            statIndex = 13;
            break;

        case 17:
            statIndex = 5;
            break;

        case 18:
            statIndex = 4;
            break;

        case 19:
            statIndex = 4;
            break;

        case 12:
            statIndex = 6;
            break;

        case 20:
            statIndex = 7;
            break;

        case 24:
            statIndex = 13;
            break;

        case 15:
            statIndex = 10;
            break;

        case 16:
            statIndex = 11;
            break;

        case 11:
        case 13:
        case 14:
        case 21:
        case 22:
        case 23:
        default:
            break;
        }
        if(statIndex >= 0)
            buffStats[statIndex] = 0;
    }

    /**
     * Does nothing for an inactive buff; otherwise clears the flag, optionally cancels the timer,
     * zeroes the buff's stat slot and recomputes totals.
     */
    protected final void removeBuff(int buffId, boolean cancelTimer)
    {
        int buff[] = buffs[buffId];
        if(buff[0] == 0)
            return;
        buff[0] = 0;
        // The timer is cancelled only when cancelTimer is true; callers that already cancelled it
        // pass false.
        if(cancelTimer)
        {
            int timerId = buff[1];
            if(timerId >= 0)
                Timers.cancel(timerId);
        }
        clearBuffStat(buffId);
        recalculateStats();
    }

    /**
     * Passes false, so any scheduled expiry event for the buff stays pending.
     */
    protected final void removeBuffById(int buffId)
    {
        removeBuff(buffId, false);
    }

    public final boolean hasBuff(int buffId)
    {
        return buffs[buffId][0] > 0;
    }

    /**
     * Reads fields of a code letter followed by a number, separated by '|': "S10|a5" adds 10 to
     * slot 0 and 5 to slot 4. Values are added with +=, so callers reset the target array first.
     * The labelled text is returned, or "" for empty text; a field whose number does not parse
     * throws NumberFormatException.
     */
    protected final String parseBonuses(int bonuses[], String text, String bonusRow[])
    {
        StringBuffer description = new StringBuffer();
        int textLength;
        if((textLength = text.length()) <= 0)
            return "";
        int base[] = stats;
        int pos = 0;
        int value = 0;
        boolean percent = false;
        // A bonus row whose first column is 0 marks its values as percentages of the current base
        // stats.
        if(bonusRow != null && Integer.parseInt(bonusRow[0]) == 0)
            percent = true;
        while(pos < textLength)
        {
            char code = text.charAt(pos++);
            int end;
            if((end = text.indexOf('|', pos)) < 0)
                end = textLength;
            value = Integer.parseInt(text.substring(pos, end));
            pos = end + 1;
            int statIndex = -1;
            switch(code)
            {
            case 'S':
                statIndex = 0;
                description.append("\u529B\u91CF");
                break;

            case 'A':
                statIndex = 1;
                description.append("\u654F\u6377");
                break;

            case 'V':
                statIndex = 2;
                description.append("\u4F53\u529B");
                break;

            case 'L':
                statIndex = 3;
                description.append("\u5E78\u8FD0");
                break;
            }
            // Codes S, A, V and L (slots 0 to 3) are always added as flat values and shown without
            // a percent sign.
            if(statIndex >= 0)
            {
                bonuses[statIndex] += value;
                description.append("\\2+");
                description.append(value);
                description.append("\\0\uFF0C");
                continue;
            }
            switch(code)
            {
            case 'd':
                statIndex = 5;
                description.append("\u9632\u5FA1");
                break;

            case 'a':
                statIndex = 4;
                description.append("\u653B\u51FB");
                break;

            default:
                // Digits '1' to '9' and ':' fall in this range. For field "25" the code is '2' and
                // value 5, but the whole field is reparsed: lastIndexOf returns -1, so
                // substring(0, 2) gives 25. This number is only shown and is added to no slot.
                if(code > '0' && code < ';')
                {
                    description.append("\u653B\u51FB");
                    // A field led by a digit is a bare number (an active skill's damage), read whole.
                    int damage = Integer.parseInt(text.substring(text.lastIndexOf('|', end - 1) + 1, end));
                    description.append("\\2+");
                    description.append(damage);
                    if(percent)
                        description.append("%");
                    description.append("\\0\uFF0C");
                }
                StringBuffer stringbuffer1 = new StringBuffer("Wrong Bonus ");
                stringbuffer1.append(code).append(" = ").append(value);
                break;

            case 'c':
                statIndex = 8;
                description.append("\u66B4\u51FB");
                break;

            case 'h':
                statIndex = 7;
                description.append("\u547D\u4E2D");
                break;

            case 'b':
            case 's':
                break;

            case 'f':
                statIndex = 6;
                description.append("\u95EA\u907F");
                break;

            case 'r':
                statIndex = 9;
                description.append("\u97E7\u6027");
                break;

            case 'H':
                statIndex = 10;
                description.append("\u8840\u91CF\u4E0A\u9650");
                break;

            case 'M':
                statIndex = 11;
                description.append("\u9B54\u6CD5\u4E0A\u9650");
                break;
            }
            // statIndex > 0 rather than >= 0: here every mapped index is at least 4.
            if(statIndex > 0)
            {
                description.append("\\2+");
                description.append(value);
                if(percent)
                    description.append("%");
                description.append("\\0\uFF0C");
                // Percent values convert against stats, whose derived slots were written by the
                // last recalculateStats: 20 with stats[4] = 150 adds 30.
                if(percent)
                    value = (value * base[statIndex]) / 100;
                bonuses[statIndex] += value;
            }
        }
        int length;
        // Drops the separator written after the last entry.
        if((length = description.length()) > 0)
            description.deleteCharAt(length - 1);
        return description.toString();
    }

    /**
     * Returns the int[] kept for a skill in skillTable, where [0] is its current level; null when
     * there is no table or the id is negative.
     */
    protected final int[] getSkill(int skillId)
    {
        Hashtable hashtable;
        if((hashtable = skillTable) != null && skillId >= 0)
            return (int[])hashtable.get(new Integer(skillId));
        else
            return null;
    }

    /**
     * Requires the skill to be present in skillTable, since getSkill's result is indexed directly.
     */
    public final boolean isStarted(int skillId)
    {
        return getSkill(skillId)[0] > 0;
    }

    /**
     * Compares the current level [0] with the value in [1]; a skill is complete once its level
     * reaches it.
     */
    public final boolean isCompleted(int skillId)
    {
        int skill[] = getSkill(skillId);
        return skill[0] >= skill[1];
    }

    public final boolean canUnlock(int skillId)
    {
        int node[];
        // The rules the skill tree's detail text marks: job -1 (any), a base job 1 or 2, or the
        // current job; the minimum level; and each prerequisite id above 0 at its level.
        if((node = SkillTree.getNodes(skillId)) == null)
            return true;
        if(node[0] != -1 && node[0] != stats[19] && node[0] != 1 && node[0] != 2)
            return false;
        if(node[1] > totalStats[20])
            return false;
        // j takes 3, 5 and 7: node[5] = 12 with node[6] = 3 requires skill 12 to be at level 3 or
        // more.
        for(int j = 3; j < 9; j += 2)
            if(node[j] > 0 && node[j + 1] > getSkill(node[j])[0])
                return false;

        return true;
    }

    public final void resetSkillStats()
    {
        skillStats = new int[23];
    }

    /**
     * Rebuilds the skill layer from scratch; only skills with a level above 0 whose skill data has
     * 2 in column 0 contribute. Pass false to defer recomputing totals.
     */
    public final void refreshSkills(boolean recalculate)
    {
        resetSkillStats();
        Hashtable hashtable;
        if((hashtable = skillTable) != null)
        {
            Enumeration enumeration = hashtable.keys();
            while(enumeration.hasMoreElements())
            {
                Integer key = (Integer)enumeration.nextElement();
                int skillId = key.intValue();
                int level;
                if((level = ((int[])hashtable.get(key))[0]) > 0 && getSkillData(skillId)[0] == 2)
                    applySkillBonus(skillId, level);
            }
        }
        if(recalculate)
            recalculateStats();
    }

    /**
     * Level 1 reads bonusRow[1], so level must be at least 1 and within the row's columns.
     */
    public final void applySkillBonus(int skillId, int level)
    {
        if(skillId < 0)
            return;
        String bonusRow[];
        if((bonusRow = getSkillBonus(skillId)) != null)
        {
            // The bonus text of a level is bonusRow[level]; bonusRow[0] holds the percentage flag.
            parseBonuses(skillStats, bonusRow[1 + (level - 1)], bonusRow);
        }
    }

    /**
     * Loads the shared skill table once; later calls return at once.
     */
    public static void loadSkillData()
    {
        if(skillData != null)
        {
            return;
        } else
        {
            skillData = ConfigReader.loadConfig("/skill.ini", 0, 0, "SKILL", "UTF-8");
            return;
        }
    }

    /**
     * Loads the skill table on first use; returns null for an id it does not hold.
     */
    public static int[] getSkillData(int skillId)
    {
        if(skillData == null)
            loadSkillData();
        return (int[])skillData.get(new Integer(skillId));
    }

    /**
     * Loads the bonus table lazily on first use and keeps it for every instance.
     */
    public static String[] getSkillBonus(int skillId)
    {
        if(skillBonusData == null)
            skillBonusData = ConfigReader.loadConfig("/skillBonus.ini", 0, 3, "SB", "UTF-8");
        return (String[])skillBonusData.get(new Integer(skillId));
    }

    /**
     * Cached per instance after the first call. Bit 1 of jobType picks the file: 2 and 1026 read
     * panelst1.ini, 1, 257 and 513 read panelst.ini. Each row's first value is a count of values
     * copied after it; rows with a count of 0 stay null.
     */
    public final int[][] getPanelData()
    {
        if(panelData == null)
        {
            String path = "/panelst.ini";
            if((jobType & 2) != 0)
                path = "/panelst1.ini";
            Hashtable hashtable = ConfigReader.loadConfig(path, 0, 0, "panelST", "UTF-8");
            int rowCount = hashtable.size();
            panelData = new int[rowCount][];
            int count = 0;
            for(int rowIndex = 0; rowIndex < rowCount; rowIndex++)
            {
                int row[];
                if((count = (row = (int[])hashtable.get(new Integer(rowIndex)))[0]) > 0)
                {
                    panelData[rowIndex] = new int[count];
                    System.arraycopy(row, 1, panelData[rowIndex], 0, count);
                }
            }

        }
        return panelData;
    }

    /**
     * Rebuilds the equipment layer from the bonus text of each equipped item; a null bonus row
     * makes every value flat.
     */
    protected final void applyEquipStats(boolean recalculate)
    {
        equipStats = new int[23];
        int ids[] = equipIds;
        int bonuses[] = equipStats;
        if(ids != null)
        {
            // Reads the first five entries of equipIds; a negative id is an empty slot.
            for(int i = 0; i < 5; i++)
                if(ids[i] >= 0)
                {
                    ValueSnapshot item = ItemStore.getSlot(0, ids[i]);
                    String bonusText;
                    if((bonusText = item.stringValues[0]) != null && bonusText.length() > 0)
                        parseBonuses(bonuses, bonusText, null);
                }

        }
        if(recalculate)
            recalculateStats();
    }

    public final int[] getStats()
    {
        return stats;
    }

    /**
     * Slots 0 to 3 sum all four layers; 15 to 22 copy base; the derived slots are computed and
     * written into stats too, then 4 to 14 add the three layers on top.
     */
    protected final void recalculateStats()
    {
        int total[] = totalStats;
        int base[] = stats;
        int equip[] = equipStats;
        int buff[] = buffStats;
        int skill[] = skillStats;
        int job = base[19];
        int j = 0;
        for(j = 0; j < 4; j++)
            total[j] = base[j] + equip[j] + buff[j] + skill[j];

        for(int k = 15; k < 23; k++)
            total[k] = base[k];

        // Agility 40 gives slot 8 = 10, slot 9 = 4, slot 6 = 4 and slot 7 = 8 through integer
        // division.
        int agility = total[1];
        base[11] = total[11] = total[3] * 20;
        base[8] = total[8] = agility / 4;
        base[9] = total[9] = agility / 9;
        base[6] = total[6] = agility / 10;
        base[7] = total[7] = agility / 5;
        // Jobs 1, 257 and 513 share one formula, 2, 1026 and 2050 another. With total[0] = 20 and
        // total[2] = 30, the first gives slot 4 = 30 + 700 / 100 = 37, slot 5 = 22 and slot 10 =
        // 100 + 750 = 850.
        switch(job)
        {
        case 1:
        case 257:
        case 513:
            base[4] = total[4] = (total[2] + (total[0] * 35) / 100);
            base[5] = total[5] = total[0] + 2;
            base[10] = total[10] = total[0] * 5 + total[2] * 25;
            break;

        case 2:
        case 1026:
        case 2050:
            base[4] = total[4] = (total[0] << 1) + (total[3] * 35) / 100;
            base[5] = total[5] = total[0] + 2;
            base[10] = total[10] = total[0] * 5 + total[2] * 25;
            break;

        default:
            base[4] = total[4] = (total[0] * 35) / 100;
            base[5] = total[5] = total[3];
            base[10] = total[10] = total[2] * 25;
            break;
        }
        total[13] = base[13];
        total[14] = base[14];
        // Runs after the derived values are set, so equipment, buff and skill bonuses land on top
        // of them rather than being overwritten.
        for(int k = 4; k < 15; k++)
            total[k] += equip[k] + buff[k] + skill[k];

    }

    /**
     * Saves only base slots 0 to 3 and 15 to 22; the derived slots are rebuilt by recalculateStats
     * and slots 13 and 14 are reloaded from the mc table.
     */
    protected final void saveStats()
    {
        // The record is 29 bytes, of which 27 are used: four shorts for stats 0 to 3 (8), shorts
        // for 15 and 16 (4), ints for 17 to 19 (12) and bytes for 20 to 22 (3).
        byte record[] = new byte[29];
        ByteReader writer = new ByteReader(record);
        int base[] = stats;
        for(int i = 0; i < 4; i++)
            writer.writeShort(base[i]);

        for(int j = 15; j < 23; j++)
            switch(j)
            {
            case 20:
            case 21:
            case 22:
                writer.writeByte(base[j]);
                break;

            case 17:
            case 18:
            case 19:
                {
                    // little-endian int written straight into the reader's buffer
                    int value = base[j];
                    // The value 300 is written as bytes 2C 01 00 00.
                    byte data[] = writer.data;
                    int pos = writer.index;
                    data[pos++] = (byte)value;
                    data[pos++] = (byte)(value >> 8);
                    data[pos++] = (byte)(value >> 16);
                    data[pos++] = (byte)(value >>> 24);
                    writer.index = pos;
                    break;
                }

            default:
                writer.writeShort(base[j]);
                break;
            }

        // The key includes jobType, so each job type keeps its own record.
        RecordStorage.save(FrameUtils.concatInt("GZ2-MCBA", jobType), record);
    }

    /**
     * The read order must mirror saveStats slot for slot and width for width, or every later field
     * is misaligned.
     */
    protected final void loadStats(boolean flag)
    {
        if(stats == null)
            stats = new int[23];
        int base[] = stats;
        byte record[];
        if((record = RecordStorage.load(FrameUtils.concatInt("GZ2-MCBA", jobType))) != null)
        {
            int i = 0;
            ByteReader reader = new ByteReader(record);
            for(i = 0; i < 4; i++)
                base[i] = reader.readShort();

            for(int j = 15; j < 23; j++)
                switch(j)
                {
                case 20:
                case 21:
                case 22:
                    base[j] = reader.readByte();
                    break;

                case 17:
                case 18:
                case 19:
                    base[j] = reader.readInt();
                    break;

                default:
                    base[j] = reader.readShort();
                    break;
                }

            // Slots 13 and 14 are not stored, so they come from the mc row of the saved job in
            // slot 19.
            short mcRow[] = getMcStats(base[19]);
            base[14] = mcRow[6];
            base[13] = mcRow[5];
        } else
        {
            // With no record, the character starts at level 1 for jobType. Slot 17 is set to 0 and
            // then overwritten by the mc row.
            base[19] = jobType;
            base[17] = 0;
            base[20] = 1;
            base[18] = 0;
            short mcRow[] = getMcStats(base[19]);
            // The columns cross over: slot 2 takes column 3 and slot 3 takes column 2.
            base[1] = mcRow[1];
            base[0] = mcRow[0];
            base[2] = mcRow[3];
            base[3] = mcRow[2];
            base[15] = mcRow[4];
            base[16] = mcRow[9];
            base[17] = mcRow[11];
            base[22] = mcRow[8];
            base[14] = mcRow[6];
            base[13] = mcRow[5];
        }
    }

    /**
     * Loads the shared mc_data table once and returns the short[] row for a job, or null if the
     * job is absent.
     */
    public static short[] getMcStats(int job)
    {
        if(mcStatsData == null)
            mcStatsData = ConfigReader.loadConfig("/mc_data.ini", 2, 1, "mcData", "UTF-8");
        return (short[])mcStatsData.get(new Integer(job));
    }

    /**
     * Selects the panel file, the save key and the job a new character starts with.
     */
    public int jobType;
    public int buffs[][];
    /**
     * Maps Integer skill ids to int[] progress rows whose [0] is the level.
     */
    public Hashtable skillTable;
    static Hashtable skillData;
    private static Hashtable skillBonusData;
    private int panelData[][];
    int panelLineTypes[][];
    /**
     * Item ids per equipment slot, read by applyEquipStats; a negative id means the slot is empty.
     */
    public int equipIds[];
    /**
     * Base values plus the derived slots that recalculateStats writes back.
     */
    protected int stats[] = new int[23];
    int totalStats[] = new int[23];
    /**
     * Layers summed into totalStats; each is rebuilt or reset by its own method before it is
     * filled.
     */
    private int equipStats[] = new int[23];
    private int buffStats[] = new int[23];
    private int skillStats[] = new int[23];
    protected static Hashtable mcStatsData;
}
