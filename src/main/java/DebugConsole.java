/*
 * Collects named timing counters and draws them as a paged overlay, and matches incoming key codes
 * against fixed sequences to run debug commands. init must run before any timer call, since
 * indexOfTimer and resetTimers use the vectors and table it creates. startTimer and stopTimer fill
 * each timer's five-slot array, paint refreshes the peaks and draws one page of them, and
 * handleKeyCode changes the page, resets timers or toggles the overlay, or passes other command
 * ids to cheatTarget.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class DebugConsole {
	/**
	 * Maps a timer name to its position; the same position indexes both timerData and timerNames.
	 */
	private static Hashtable timerIndices;
	
	// per timer: [0] accumulated count, [1] start time, [2] stop time, [3] elapsed total, [4] peak elapsed
	private static Vector timerData;
	
	private static Vector timerNames;

	private static int pageIndex = 0;
	private static int linesPerPage = 10;
	private static Font font;
	private static boolean overlayVisible = false;
	
	// each row: command id, current match position, then the key sequence to enter
	private static final int[][] cheatTable = {
		{ 1, 2, 65536, 131072, 128, 128, 64, 131072	},
	    { 2, 2, 65536, 131072, 8192, 8192, 64, 131072 }, 
	    { 3, 2, 65536, 131072, 64, 64, 64, 131072 },
	    { 4, 2, 65536, 131072, 65536, 65536, 64, 131072 },
	    { 5, 2, 65536, 131072, 32768, 8192, 512, 128, 131072 },
	    { 6, 2, 65536, 131072, 65536, 131072, 128, 32768, 131072 },
	    { 10, 2, 65536, 131072, 128, 512, 8192, 32768, 131072 }, 
	    { 11, 2, 65536, 131072, 128, 32768, 128, 32768, 131072 },
	    { 12, 2, 65536, 131072, 128, 32768, 256, 32768, 131072 }, 
	    { 13, 2, 65536, 131072, 128, 32768, 512, 32768, 131072 }, 
	    { 25, 2, 65536, 131072, 512, 32768, 128, 32768, 131072 },
	    { 26, 2, 65536, 131072, 512, 32768, 256, 32768, 131072 }, 
	    { 27, 2, 65536, 131072, 512, 32768, 512, 32768, 131072 }, 
	    { 28, 2, 65536, 131072, 512, 32768, 1024, 32768, 131072 }, 
	    { 29, 2, 65536, 131072, 512, 32768, 2048, 32768, 131072 }
	};
	
	private static String cheatMessage = null;
	private static int messageTimer = 0;
	static CheatHandler cheatTarget;

	/**
	 * Returns the timer's position, adding a zeroed entry on first use; the new position is the
	 * size before appending, so positions stay consecutive from 0 and match across both vectors.
	 */
	private static int indexOfTimer(String name) {
		Integer index;
		int count;
		if ((index = (Integer) timerIndices.get(name)) == null) {
			long[] array = new long[5];
			count = timerData.size();
			timerData.addElement(array);
			timerNames.addElement(name);
			timerIndices.put(name, new Integer(count));
		} else
			count = index.intValue();
		return count;
	}

	public static final void init(int defaultType) {
		timerData = new Vector(50, 1);
		timerNames = new Vector(50, 1);
		timerIndices = new Hashtable(50);
		linesPerPage = 10;
	}

	/**
	 * Clears count, start, stop and total; the peak in slot 4 survives unless extended is true.
	 */
	public static final void resetTimers(boolean extended) {
		int i = DebugConsole.timerIndices.size() - 1;
		while (i >= 0) {
			long[] array = (long[]) timerData.elementAt(i);
			int idx = 0;
			while (idx <= 3) {
				array[idx] = 0L;
				idx++;
			}
			if (extended)
				array[4] = 0L;
			i--;
		}
	}

	public static final void startTimer(String timerName) {
		long now = System.currentTimeMillis();
		int idx = indexOfTimer(timerName);
		long[] data = (long[]) timerData.elementAt(idx);
		data[1] = now;
	}

	/**
	 * Adds the time since the last startTimer to the total and adds duration to the count; for
	 * example, a start at 1000 ms and a stop at 1250 ms adds 250. With no earlier start, the start
	 * slot holds 0 or an older value.
	 */
	public static final void stopTimer(String timerName, int duration) {
		long now = System.currentTimeMillis();
		int idx = indexOfTimer(timerName);
		long[] data = (long[]) timerData.elementAt(idx);
		data[2] = now;
		data[3] += (data[2] - data[1]);
		data[0] += duration;
	}

	public static final void paint(Graphics g, int timeNow, int timePerFrame, int w) {
		// A cheat message stays up until frame times add up to 1000; with a frameTime of 50 that
		// is 20 paints.
		if (cheatMessage != null) {
			g.setColor(255);
			g.drawString(cheatMessage, EngineCanvas.screenWidth >> 1, EngineCanvas.screenHeight >> 1,
					Graphics.HCENTER | Graphics.BASELINE);
			messageTimer += EngineCanvas.frameTime;
			if (messageTimer >= 1000) {
				cheatMessage = null;
				messageTimer = 0;
			}
		}
		if (!overlayVisible)
			return;

		// With 10 lines per page, page 2 starts at timer 20.
		int pageStart = linesPerPage * pageIndex;
		if (font == null)
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					Font.SIZE_SMALL);
		g.setFont(font);
		g.setColor(0xFFFFFF);
		// The background covers the title row plus one 12-pixel row per line: 132 pixels for 10
		// lines.
		g.fillRect(0, 0, w, 12 * (1 + linesPerPage));
		g.setColor(0);
		// The title shows two rates, 1000 divided by frameInterval and 1000 divided by frameTime,
		// using integer division.
		String title = 1000L / EngineCanvas.frameInterval + " " + (1000 / EngineCanvas.frameTime) + " "
				+ "*#0#" + "," + "*7" + "," + "*9";
		g.drawString(title, 0, -3, 0);

		int yPos = 1;
		int timerCount = timerData.size();
		// Peaks are refreshed for every timer, not only the shown page, before any row is drawn.
		int i = timerData.size() - 1;
		while (i >= 0) {
			long[] d = (long[]) timerData.elementAt(i);
			long max = d[4];
			long current = d[3];
			if (current > max)
				d[4] = current;
			i--;
		}
		int lineIdx = 0;
		while (lineIdx < linesPerPage) {
			int idx = lineIdx + pageStart;
			if (idx >= timerCount)
				break;
			long[] d = (long[]) timerData.elementAt(idx);
			String name = (String) timerNames.elementAt(idx);
			StringBuffer line = new StringBuffer();
			line.append(name);
			line.append(" ");
			line.append(d[0]);
			line.append(" ");
			line.append(d[3]);
			line.append(" ");
			line.append(d[4]);
			// Each row shows name, count, total and peak; rows sit 12 pixels apart, shifted up 3
			// like the title.
			g.drawString(line.toString(), 0, yPos * 12 - 3,
					Graphics.TOP | Graphics.LEFT);
			yPos++;
			lineIdx++;
		}
	}

	public static void handleKeyCode(int code) {
		// Every row is checked on each key, so several sequences can be in progress at once;
		// column 1 holds how far each row has matched, starting at 2, just past the command id and
		// position columns.
		int entry = cheatTable.length - 1;
		while (entry >= 0) {
			int idx = cheatTable[entry][1];
			if (idx < cheatTable[entry].length) {
				// A wrong key restarts the row at its first key without testing this key against
				// it.
				if (cheatTable[entry][idx] != code)
					cheatTable[entry][1] = 2;
				else
					cheatTable[entry][1] += 1;
			}
			// Once the whole sequence has matched, the command runs and the row is rewound
			// afterwards.
			if (cheatTable[entry][1] >= cheatTable[entry].length) {
				int cmd = cheatTable[entry][0];
				switch (cmd) {
				case 0x01:
					pageIndex--;
					// Wraps to the last page: 25 timers at 10 per page gives (25 - 1) / 10 = page
					// 2.
					if (pageIndex < 0)
						pageIndex = (timerNames.size() - 1) / linesPerPage;
					break;
				case 0x02:
					pageIndex += 1;
					// Wraps to the first page once the page would start past the last timer.
					if (pageIndex * linesPerPage >= timerNames.size())
						pageIndex = 0;
					break;
				case 0x03:
					DebugConsole.resetTimers(true);
					break;
				case 0x04:
					overlayVisible = !overlayVisible;
					break;
				case 0x05:
					GameScreen.player.setAutoFight(true);
					break;
				case 0x06:
					GameScreen.toggleDebug();
					break;
				// Other ids go to cheatTarget and show a confirmation; with no target they do
				// nothing.
				default:
					if (cheatTarget != null) {
						cheatTarget.handleCheat(cmd);
						cheatMessage = "Cheat [" + cmd + "] Enabled!";
						messageTimer = 0;
					}
					break;
				}
				cheatTable[entry][1] = 2;
			}
			entry--;
		}
	}
}
