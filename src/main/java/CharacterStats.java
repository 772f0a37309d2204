import java.util.Enumeration;
import java.util.Hashtable;

public class CharacterStats
{

    public CharacterStats()
    {
        stats = new int[23];
        buffStats = new int[23];
        totalStats = new int[23];
        buffs = new int[35][];
        for(int i = buffs.length - 1; i >= 0; i--)
            buffs[i] = new int[6];

    }

    protected final boolean addBuff(int i, int j, int ai[], int k)
    {
        int ai1[] = buffs[i];
        // Buff 0 and a timer id of -1 only set the active flag; no stat is changed and no expiry
        // event is scheduled.
        if(i == 0)
        {
            ai1[0] = 1;
            return true;
        }
        int l = ai[1];
        if(l == -1)
        {
            ai1[0] = 1;
            return true;
        }
        // Active buffs 4, 3, 11, 8, 22, 23, 21 and 6 block new buffs; the exceptions let 4 replace
        // 3, 11 refresh itself, and 2 or 3 get past 22/23 and 21.
        if(buffs[4][0] > 0)
            return false;
        if(buffs[3][0] > 0 && i != 4)
            return false;
        if(buffs[11][0] > 0 && i != 11)
            return false;
        if(buffs[8][0] > 0)
            switch(i)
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
        if(buffs[22][0] > 0 && i != 2)
            return false;
        if(buffs[23][0] > 0 && i != 2)
            return false;
        if(buffs[21][0] > 0 && i != 3)
            return false;
        if(buffs[6][0] > 0)
            switch(i)
            {
            case 1:
            case 2:
            case 3:
            case 4:
                return false;
            }
        boolean flag = false;
        // An already active buff has its timer cancelled and its stat bonus cleared, then is
        // rescheduled below with its old values in slots 2 and 3.
        if(ai1[0] > 0)
        {
            if(ai1[1] >= 0)
                Timers.cancel(ai1[1]);
            clearBuffStat(i);
            flag = true;
        } else
        {
            int i1 = 0;
            switch(i)
            {
            default:
                flag = true;
                // When ai[4] is 0, the value is a percentage of j: j = 250 with ai[5] = 8 gives
                // 20. A result of zero or less is raised to 1.
                if(ai[4] == 0)
                    ai1[2] = (j * ai[5]) / 100;
                else
                    ai1[2] = ai[5];
                if(ai1[2] <= 0)
                    ai1[2] = 1;
                ai1[3] = ai[6];
                break;

            case 10:
            case 24:
                flag = true;
                // This value is a percentage of stat 13; stat 13 = 500 with ai[5] = 10 gives 50.
                ai1[2] = (ai[5] * stats[13]) / 100;
                ai1[3] = 0;
                break;

            case 8:
                ai1[0] = 1;
                break;

            // Buff 4 removes buff 3 and then falls through to the shared group handling.
            case 4:
                if(buffs[3][0] > 0)
                    removeBuff(3, false);

            case 1:
            case 2:
            case 3:
            case 5:
            case 14:
                i1 = -1;
                // Only one of 1, 5, 14 (with a live timer) or 2 is kept; the first one found is
                // cancelled and removed before the new buff takes over.
                if(buffs[1][0] > 0 && buffs[1][1] >= 0)
                    i1 = 1;
                else
                if(buffs[5][0] > 0 && buffs[5][1] >= 0)
                    i1 = 5;
                else
                if(buffs[14][0] > 0 && buffs[14][1] >= 0)
                    i1 = 14;
                if(i1 > 0)
                {
                    int j1 = buffs[i1][1];
                    Timers.cancel(j1);
                    removeBuff(i1, false);
                } else
                if(buffs[2][0] > 0)
                    removeBuff(2, false);
                // Buffs 2 and 3 are turned on here without scheduling a timer.
                if(i == 2 || i == 3)
                    ai1[0] = 1;
                else
                    flag = true;
                ai1[2] = ai[5];
                ai1[3] = ai[6];
                break;
            }
        }
        DebugConsole.startTimer("Timer_add_buff");
        if(flag)
        {
            ai1[0] = 1;
            // A timer id of -2 turns the buff on without an expiry event; the event fires 1000 ms
            // after the current elapsed time.
            if(l != -2)
                ai1[1] = Timers.schedule(PooledEvent.obtain(Timers.elapsed + 1000L, ai[3], l, 4, new int[] {
                    1, i
                }, k));
        }
        DebugConsole.stopTimer("Timer_add_buff", 1);
        return flag;
    }

    protected final void updateBuffEffect(int i)
    {
        int[] aint = buffs[i];
        int j = -1;
        int k = 1;
        switch(i)
        {
        case 1:
            break;

        default:
            new StringBuffer().append("\u662f\u5426\u8981\u5904\u7406buff:").append(i);
            break;

        case 9:
            j = 10;
            break;

        case 10:
            j = 13;
            break;

        case 17:
            j = 5;
            break;

        case 18:
            j = 4;
            break;

        case 19:
            j = 4;
            break;

        case 12:
            j = 6;
            break;

        case 20:
            j = 7;
            break;

        case 24:
            j = 13;
            k = -1;
            break;
        }
        // Buff 24 subtracts its value from stat 13, while the other mapped buffs add theirs.
        if(j >= 0)
            if(k > 0)
                buffStats[j] += aint[2];
            else
                buffStats[j] -= aint[2];
        // After each tick the value decays by slot 3 percent: 40 with slot 3 = 50 becomes 20.
        if(aint[2] > 0 && aint[3] > 0)
            aint[2] = (aint[2] * aint[3]) / 100;
        recalculateStats();
    }

    private void clearBuffStat(int i)
    {
        int j = -1;
        switch(i)
        {
        case 9:
            j = 10;
            break;

        case 10:
            j = 13;
            break;

        case 17:
            j = 5;
            break;

        case 18:
            j = 4;
            break;

        case 19:
            j = 4;
            break;

        case 12:
            j = 6;
            break;

        case 20:
            j = 7;
            break;

        case 24:
            j = 13;
            break;

        case 15:
            j = 10;
            break;

        case 16:
            j = 11;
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
        // The mapped buff stat is zeroed, not reduced, so two buffs sharing a stat (18 and 19 both
        // map to 4) clear each other's bonus.
        if(j >= 0)
            buffStats[j] = 0;
    }

    protected final void removeBuff(int i, boolean flag)
    {
        int ai[] = buffs[i];
        if(ai[0] == 0)
            return;
        ai[0] = 0;
        // The timer is cancelled only when flag is true; callers that already cancelled it pass
        // false.
        if(flag)
        {
            int j = ai[1];
            if(j >= 0)
                Timers.cancel(j);
        }
        clearBuffStat(i);
        recalculateStats();
    }

    protected final void removeBuffById(int i)
    {
        removeBuff(i, false);
    }

    public final boolean hasBuff(int i)
    {
        return buffs[i][0] > 0;
    }

    protected final String parseBonuses(int i[], String s, String as[])
    {
        StringBuffer stringbuffer = new StringBuffer();
        int j;
        if((j = s.length()) <= 0)
            return "";
        int ai[] = stats;
        int k = 0;
        int l = 0;
        boolean flag = false;
        // When the first field of the skill bonus row is 0, the values after d, a, c, h, f, r, H
        // and M are percentages of the current stat.
        if(as != null && Integer.parseInt(as[0]) == 0)
            flag = true;
        while(k < j)
        {
            char c = s.charAt(k++);
            int i1;
            // The text holds fields of one letter code followed by a number, separated by '|', for
            // example "S5|d10".
            if((i1 = s.indexOf('|', k)) < 0)
                i1 = j;
            l = Integer.parseInt(s.substring(k, i1));
            k = i1 + 1;
            int j1 = -1;
            switch(c)
            {
            case 'S':
                j1 = 0;
                stringbuffer.append("\u529B\u91CF");
                break;

            case 'A':
                j1 = 1;
                stringbuffer.append("\u654F\u6377");
                break;

            case 'V':
                j1 = 2;
                stringbuffer.append("\u4F53\u529B");
                break;

            case 'L':
                j1 = 3;
                stringbuffer.append("\u5E78\u8FD0");
                break;
            }
            // Codes S, A, V and L always add flat values to stats 0 to 3, even in percentage mode.
            if(j1 >= 0)
            {
                i[j1] += l;
                stringbuffer.append("\\2+");
                stringbuffer.append(l);
                stringbuffer.append("\\0\uFF0C");
                continue;
            }
            switch(c)
            {
            case 'd':
                j1 = 5;
                stringbuffer.append("\u9632\u5FA1");
                break;

            case 'a':
                j1 = 4;
                stringbuffer.append("\u653B\u51FB");
                break;

            default:
                if(c > '0' && c < ';')
                {
                    stringbuffer.append("\u653B\u51FB");
                    // A field led by a digit is a bare number (an active skill's damage), read whole.
                    int k1 = Integer.parseInt(s.substring(s.lastIndexOf('|', i1 - 1) + 1, i1));
                    stringbuffer.append("\\2+");
                    stringbuffer.append(k1);
                    if(flag)
                        stringbuffer.append("%");
                    stringbuffer.append("\\0\uFF0C");
                }
                StringBuffer stringbuffer1 = new StringBuffer("Wrong Bonus ");
                stringbuffer1.append(c).append(" = ").append(l);
                break;

            case 'c':
                j1 = 8;
                stringbuffer.append("\u66B4\u51FB");
                break;

            case 'h':
                j1 = 7;
                stringbuffer.append("\u547D\u4E2D");
                break;

            case 'b':
            case 's':
                break;

            case 'f':
                j1 = 6;
                stringbuffer.append("\u95EA\u907F");
                break;

            case 'r':
                j1 = 9;
                stringbuffer.append("\u97E7\u6027");
                break;

            case 'H':
                j1 = 10;
                stringbuffer.append("\u8840\u91CF\u4E0A\u9650");
                break;

            case 'M':
                j1 = 11;
                stringbuffer.append("\u9B54\u6CD5\u4E0A\u9650");
                break;
            }
            // j1 > 0 rather than >= 0: here every mapped index is at least 4.
            if(j1 > 0)
            {
                stringbuffer.append("\\2+");
                stringbuffer.append(l);
                if(flag)
                    stringbuffer.append("%");
                stringbuffer.append("\\0\uFF0C");
                if(flag)
                    l = (l * ai[j1]) / 100;
                i[j1] += l;
            }
        }
        int l1;
        // Drops the trailing separator left after the last field.
        if((l1 = stringbuffer.length()) > 0)
            stringbuffer.deleteCharAt(l1 - 1);
        return stringbuffer.toString();
    }

    protected final int[] getSkill(int i)
    {
        Hashtable hashtable;
        if((hashtable = skillTable) != null && i >= 0)
            return (int[])hashtable.get(new Integer(i));
        else
            return null;
    }

    public final boolean isStarted(int i)
    {
        return getSkill(i)[0] > 0;
    }

    public final boolean isCompleted(int i)
    {
        int ai[] = getSkill(i);
        return ai[0] >= ai[1];
    }

    public final boolean canUnlock(int i)
    {
        int ai[];
        // The rules the skill tree's detail text marks: job -1 (any), a base job 1 or 2, or the
        // current job; the minimum level; and each prerequisite id above 0 at its level.
        if((ai = SkillTree.getNodes(i)) == null)
            return true;
        if(ai[0] != -1 && ai[0] != stats[19] && ai[0] != 1 && ai[0] != 2)
            return false;
        if(ai[1] > totalStats[20])
            return false;
        for(int j = 3; j < 9; j += 2)
            if(ai[j] > 0 && ai[j + 1] > getSkill(ai[j])[0])
                return false;

        return true;
    }

    public final void resetSkillStats()
    {
        skillStats = new int[23];
    }

    public final void refreshSkills(boolean flag)
    {
        resetSkillStats();
        Hashtable hashtable;
        if((hashtable = skillTable) != null)
        {
            Enumeration enumeration = hashtable.keys();
            while(enumeration.hasMoreElements())
            {
                Integer integer = (Integer)enumeration.nextElement();
                int i = integer.intValue();
                int j;
                // Only skills with level above 0 whose skill data type is 2 contribute bonuses.
                if((j = ((int[])hashtable.get(integer))[0]) > 0 && getSkillData(i)[0] == 2)
                    applySkillBonus(i, j);
            }
        }
        if(flag)
            recalculateStats();
    }

    public final void applySkillBonus(int i, int j)
    {
        if(i < 0)
            return;
        String as[];
        if((as = getSkillBonus(i)) != null)
        {
            // Bonus text for level j is taken from as[j]; as[0] holds the percentage flag.
            String s = as[1 + (j - 1)];
            parseBonuses(skillStats, s, as);
        }
    }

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

    public static int[] getSkillData(int i)
    {
        if(skillData == null)
            loadSkillData();
        return (int[])skillData.get(new Integer(i));
    }

    public static String[] getSkillBonus(int i)
    {
        if(skillBonusData == null && skillBonusData == null)
            skillBonusData = ConfigReader.loadConfig("/skillBonus.ini", 0, 3, "SB", "UTF-8");
        return (String[])skillBonusData.get(new Integer(i));
    }

    public final int[][] getPanelData()
    {
        if(panelData == null)
        {
            String s = "/panelst.ini";
            if((jobType & 2) != 0)
                s = "/panelst1.ini";
            Hashtable hashtable = ConfigReader.loadConfig(s, 0, 0, "panelST", "UTF-8");
            int i = hashtable.size();
            panelData = new int[i][];
            int j = 0;
            for(int k = 0; k < i; k++)
            {
                int ai[];
                // Each row starts with a count followed by that many values; rows with count 0
                // stay null.
                if((j = (ai = (int[])hashtable.get(new Integer(k)))[0]) > 0)
                {
                    panelData[k] = new int[j];
                    System.arraycopy(ai, 1, panelData[k], 0, j);
                }
            }

        }
        return panelData;
    }

    protected final void applyEquipStats(boolean flag)
    {
        int ai[] = equipStats;
        equipStats = new int[23];
        int ai1[] = equipIds;
        int ai2[] = equipStats;
        if(ai1 != null)
        {
            // Only the first five equipment slots are read; a negative id means the slot is empty.
            for(int i = 0; i < 5; i++)
                if(ai1[i] >= 0)
                {
                    ValueSnapshot valuesnapshot = ItemStore.getSlot(0, ai1[i]);
                    String s;
                    if((s = valuesnapshot.stringValues[0]) != null && s.length() > 0)
                        parseBonuses(ai2, s, null);
                }

        }
        if(flag)
            recalculateStats();
    }

    public final int[] getStats()
    {
        return stats;
    }

    protected final void recalculateStats()
    {
        int ai[] = totalStats;
        int ai1[] = stats;
        int ai2[] = equipStats;
        int ai3[] = buffStats;
        int ai4[] = skillStats;
        // Stat 19 picks the formula branch below; it is read from stats before any stat is
        // rewritten.
        int i = ai1[19];
        int j = 0;
        // Stats 0 to 3 are the sum of base, equipment, buff and skill bonuses; 15 to 22 are copied
        // from base unchanged.
        for(j = 0; j < 4; j++)
            ai[j] = ai1[j] + ai2[j] + ai3[j] + ai4[j];

        for(int k = 15; k < 23; k++)
            ai[k] = ai1[k];

        // Derived stats are written into both stats and totalStats, so stats also holds the latest
        // derived values. For example stat 1 = 40 gives 8 = 10, 9 = 4, 6 = 4, 7 = 8.
        int l = ai[1];
        ai1[11] = ai[11] = ai[3] * 20;
        ai1[8] = ai[8] = l / 4;
        ai1[9] = ai[9] = l / 9;
        ai1[6] = ai[6] = l / 10;
        ai1[7] = ai[7] = l / 5;
        switch(i)
        {
        case 1:
        case 257:
        case 513:
            // For a base stat 0 of 20 and stat 2 of 10: stat 4 = 10 + 700/100 = 17, stat 5 = 22,
            // stat 10 = 100 + 250 = 350.
            ai1[4] = ai[4] = (ai[2] + (ai[0] * 35) / 100);
            ai1[5] = ai[5] = ai[0] + 2;
            ai1[10] = ai[10] = ai[0] * 5 + ai[2] * 25;
            break;

        case 2:
        case 1026:
        case 2050:
            ai1[4] = ai[4] = (ai[0] << 1) + (ai[3] * 35) / 100;
            ai1[5] = ai[5] = ai[0] + 2;
            ai1[10] = ai[10] = ai[0] * 5 + ai[2] * 25;
            break;

        default:
            ai1[4] = ai[4] = (ai[0] * 35) / 100;
            ai1[5] = ai[5] = ai[3];
            ai1[10] = ai[10] = ai[2] * 25;
            break;
        }
        ai[13] = ai1[13];
        ai[14] = ai1[14];
        // Bonuses to 4 to 14 are added after the base derivation, so they are not written back
        // into stats.
        for(int j1 = 4; j1 < 15; j1++)
            ai[j1] += ai2[j1] + ai3[j1] + ai4[j1];

    }

    protected final void saveStats()
    {
        // The record is 29 bytes: four shorts for stats 0 to 3 (8), then for 15 to 22 five shorts
        // (10), three ints (12) and... wait, 15 and 16 are shorts (4), 17 to 19 ints (12), 20 to
        // 22 bytes (3), giving 8+4+12+3 = 27 used bytes.
        byte abyte0[] = new byte[29];
        ByteReader bytereader = new ByteReader(abyte0);
        int ai[] = stats;
        for(int i = 0; i < 4; i++)
            bytereader.writeShort(ai[i]);

        for(int j = 15; j < 23; j++)
            switch(j)
            {
            case 20:
            case 21:
            case 22:
                bytereader.writeByte(ai[j]);
                break;

            case 17:
            case 18:
            case 19:
                {
                    // little-endian int written straight into the reader's buffer
                    int k = ai[j];
                    byte abyte1[] = bytereader.data;
                    int l = bytereader.index;
                    abyte1[l++] = (byte)k;
                    abyte1[l++] = (byte)(k >> 8);
                    abyte1[l++] = (byte)(k >> 16);
                    abyte1[l++] = (byte)(k >>> 24);
                    bytereader.index = l;
                    break;
                }

            default:
                bytereader.writeShort(ai[j]);
                break;
            }

        String s = FrameUtils.concatInt("GZ2-MCBA", jobType);
        RecordStorage.save(s, abyte0);
    }

    protected final void loadStats(boolean flag)
    {
        if(stats == null)
            stats = new int[23];
        int ai[] = stats;
        String s = "";
        byte abyte0[];
        // The record key joins a fixed prefix with jobType, so each job type keeps its own saved
        // stats; loadStats must read fields in the same order and widths that saveStats writes
        // them.
        if((abyte0 = RecordStorage.load(s = FrameUtils.concatInt("GZ2-MCBA", jobType))) != null)
        {
            int i = 0;
            ByteReader bytereader = new ByteReader(abyte0);
            for(i = 0; i < 4; i++)
                ai[i] = bytereader.readShort();

            for(int j = 15; j < 23; j++)
                switch(j)
                {
                case 20:
                case 21:
                case 22:
                    ai[j] = bytereader.readByte();
                    break;

                case 17:
                case 18:
                case 19:
                    ai[j] = bytereader.readInt();
                    break;

                default:
                    ai[j] = bytereader.readShort();
                    break;
                }

            // Stats 13 and 14 are not saved; they are always refilled from the mc_data row chosen
            // by stat 19.
            short aword0[] = getMcStats(ai[19]);
            ai[14] = aword0[6];
            ai[13] = aword0[5];
        } else
        {
            // With no saved record, defaults come from the mc_data row for jobType; note the row's
            // index 2 feeds stat 3 and index 3 feeds stat 2.
            ai[19] = jobType;
            ai[17] = 0;
            ai[20] = 1;
            ai[18] = 0;
            short aword1[] = getMcStats(ai[19]);
            ai[1] = aword1[1];
            ai[0] = aword1[0];
            ai[2] = aword1[3];
            ai[3] = aword1[2];
            ai[15] = aword1[4];
            ai[16] = aword1[9];
            ai[17] = aword1[11];
            ai[22] = aword1[8];
            ai[14] = aword1[6];
            ai[13] = aword1[5];
        }
    }

    public static short[] getMcStats(int i)
    {
        if(mcStatsData == null)
            mcStatsData = ConfigReader.loadConfig("/mc_data.ini", 2, 1, "mcData", "UTF-8");
        return (short[])mcStatsData.get(new Integer(i));
    }

    public int jobType;
    public int buffs[][];
    public Hashtable skillTable;
    static Hashtable skillData;
    private static Hashtable skillBonusData;
    private int panelData[][];
    int extraSlots[][];
    public int equipIds[];
    protected int stats[] = new int[23];
    int totalStats[] = new int[23];
    private int equipStats[] = new int[23];
    private int buffStats[] = new int[23];
    private int skillStats[] = new int[23];
    protected static Hashtable mcStatsData;
}
