import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads one section of a plain-text table file (UTF-8) into a Hashtable.
 *
 * File syntax (this loader defines it):
 *   # comment line                      blank lines and lines starting with '#' are skipped
 *   [SECTION]                           a section runs until the next '[' line
 *   key=value,value,"text, with comma"  one row: key, '=', values separated by ','
 * Spaces around keys and values are dropped. A value in double quotes keeps its commas and spaces;
 * "" inside quotes is one quote. In every value the two characters \n become a line break; any
 * other backslash (the "\6" colour codes) is kept as it is. Numbers are decimal, or hex with 0x;
 * an empty or non-numeric value reads as 0 in a numeric column.
 *
 * Key types: 0 and 2 int (mc_data's job ids, up to 2050, do not fit a byte), 1 short (all returned
 * as Integer), 3 String.
 * Value types: 0 int[], 1 short[], 2 byte[], 3 String[], 4 ValueSnapshot (every field both as
 * intValues[k] and stringValues[k]).
 */
public final class ConfigReader {

	private ConfigReader() {
	}

	/**
	 * Returns the rows of the section, or null when the file or the section is missing.
	 */
	public static Hashtable loadConfig(String path, int keyType, int valType, String section, String enc) {
		byte[] data = readFile(path);
		if (data == null) {
			return null;
		}
		String text;
		try {
			// An encoding name the platform does not know throws here; the bytes are then decoded
			// with the default charset instead of failing the load.
			text = new String(data, enc);
		} catch (Exception e) {
			text = new String(data);
		}
		Hashtable table = null;
		// Lines split on "\n" alone keep a trailing "\r" from CRLF files, and the trim in
		// splitArray removes it.
		String[] lines = (String[]) splitArray(text, 0, "\n", 3);
		for (int n = 0; n < lines.length; n++) {
			String line = lines[n];
			// A UTF-8 byte order mark decodes as U+FEFF at the start of the first line. It is
			// dropped so that a '#' or '[' behind it is still recognised.
			if (line.length() > 0 && line.charAt(0) == '\uFEFF') {
				line = line.substring(1).trim();
			}
			if (line.length() == 0 || line.charAt(0) == '#') {
				continue;
			}
			if (line.charAt(0) == '[') {
				if (table != null) {
					break; // the next section starts: ours is complete
				}
				int close = line.indexOf(']');
				// A header with no ']' takes the rest of the line as its name.
				String name = (close < 0 ? line.substring(1) : line.substring(1, close)).trim();
				// Names compare case-sensitively after trimming. Since any later header ends the
				// read, only the first section with this name is loaded.
				if (name.equals(section)) {
					table = new Hashtable();
				}
				continue;
			}
			if (table == null) {
				continue;
			}
			int eq = line.indexOf('=');
			if (eq < 0) {
				continue;
			}
			String keyText = line.substring(0, eq).trim();
			Object key;
			if (keyType == 3) {
				key = keyText;
			} else {
				int k = parseInt(keyText);
				if (keyType == 1) {
					// Type 1 keys wrap to 16 bits, so "0xFFFF" gives the key -1.
					k = (short) k;
				}
				// Integer keys hash by value, so callers look rows up with new Integer(k).
				key = new Integer(k);
			}
			// A repeated key replaces the earlier row.
			table.put(key, toValues(splitRow(line, eq + 1), valType));
		}
		// Null when the header was never found; a section with no rows gives an empty table.
		return table;
	}

	/**
	 * Splits s from startIdx at every sep (no quoting) and converts the parts by value type:
	 * 0 int[], 1 short[], 2 byte[], 3 String[]. An empty input gives an empty array.
	 */
	public static Object splitArray(String s, int startIdx, String sep, int valType) {
		Vector parts = new Vector();
		// A startIdx at or past the end gives no parts. A trailing sep gives a final empty part:
		// "a,b," yields "a", "b", "".
		if (startIdx < s.length()) {
			int pos = startIdx;
			while (true) {
				int next = s.indexOf(sep, pos);
				if (next < 0) {
					parts.addElement(s.substring(pos).trim());
					break;
				}
				parts.addElement(s.substring(pos, next).trim());
				pos = next + sep.length();
			}
		}
		String[] strings = new String[parts.size()];
		parts.copyInto(strings);
		return toValues(strings, valType);
	}

	/** Splits the value part of a row at commas outside double quotes. */
	private static String[] splitRow(String line, int start) {
		Vector parts = new Vector();
		StringBuffer value = new StringBuffer();
		boolean quoted = false;
		boolean wasQuoted = false;
		int len = line.length();
		// The loop runs one step past the end with a virtual ',' so that the last value is
		// flushed. A row ending in ',' therefore gets a final empty value.
		for (int i = start; i <= len; i++) {
			char c = i < len ? line.charAt(i) : ',';
			if (quoted) {
				if (c == '"') {
					if (i + 1 < len && line.charAt(i + 1) == '"') {
						value.append('"');
						i++;
					} else {
						quoted = false;
					}
				} else if (i == len) {
					quoted = false; // unclosed quote: the value runs to the end of the line
					// Step back so the virtual ',' is seen again outside quotes and flushes the
					// value.
					i--;
				} else {
					value.append(c);
				}
			} else if (c == ',') {
				// Quoted values keep their inner spaces; unquoted ones are trimmed.
				String v = wasQuoted ? value.toString() : value.toString().trim();
				parts.addElement(unescape(v));
				value.setLength(0);
				wasQuoted = false;
			} else if (c == '"' && value.toString().trim().length() == 0) {
				value.setLength(0);
				quoted = true;
				wasQuoted = true;
			} else if (!(wasQuoted && c == ' ')) {
				value.append(c);
			}
		}
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/** Turns the two characters \n into a line break. */
	private static String unescape(String v) {
		int i = v.indexOf("\\n");
		if (i < 0) {
			return v;
		}
		StringBuffer sb = new StringBuffer();
		int pos = 0;
		while (i >= 0) {
			sb.append(v.substring(pos, i)).append('\n');
			pos = i + 2;
			i = v.indexOf("\\n", pos);
		}
		return sb.append(v.substring(pos)).toString();
	}

	/**
	 * Byte and short columns keep only the low bits: 300 in a byte column reads as 44.
	 */
	private static Object toValues(String[] parts, int valType) {
		int n = parts.length;
		switch (valType) {
		case 0: {
			int[] values = new int[n];
			for (int i = 0; i < n; i++) {
				values[i] = parseInt(parts[i]);
			}
			return values;
		}
		case 1: {
			short[] values = new short[n];
			for (int i = 0; i < n; i++) {
				values[i] = (short) parseInt(parts[i]);
			}
			return values;
		}
		case 2: {
			byte[] values = new byte[n];
			for (int i = 0; i < n; i++) {
				values[i] = (byte) parseInt(parts[i]);
			}
			return values;
		}
		case 4: {
			int[] ints = new int[n];
			for (int i = 0; i < n; i++) {
				ints[i] = parseInt(parts[i]);
			}
			ValueSnapshot snapshot = ValueSnapshot.obtain();
			snapshot.setInts(ints, n, false);
			// The strings are the raw parts, so a non-numeric field is 0 in intValues but keeps
			// its text in stringValues.
			snapshot.setStrings(parts, n, false);
			return snapshot;
		}
		default:
			return parts;
		}
	}

	/** Decimal or 0x hex, with an optional sign; anything else reads as 0. */
	private static int parseInt(String s) {
		s = s.trim();
		try {
			boolean negative = s.startsWith("-");
			String digits = negative || s.startsWith("+") ? s.substring(1) : s;
			int value;
			if (digits.startsWith("0x") || digits.startsWith("0X")) {
				// Hex is parsed as a long, so 0xFFFFFFFF is accepted and wraps to -1, which
				// Integer.parseInt with radix 16 would reject.
				value = (int) Long.parseLong(digits.substring(2), 16);
			} else {
				value = Integer.parseInt(digits);
			}
			return negative ? -value : value;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Reads a whole resource of the game's jar (names start with "/"), or null if it is missing.
	 * Also used by ResourceLoader for sprite sheet files.
	 */
	static byte[] readFile(String path) {
		InputStream in = null;
		try {
			in = ConfigReader.class.getResourceAsStream(path);
			if (in == null) {
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			int n;
			// The stream is read in 1024-byte chunks until -1, so the resource size never needs to
			// be known.
			while ((n = in.read(chunk, 0, chunk.length)) != -1) {
				out.write(chunk, 0, n);
			}
			return out.toByteArray();
		} catch (Exception e) {
			// Any read error gives null, the same as a missing resource.
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
