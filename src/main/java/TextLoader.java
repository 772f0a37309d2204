/*
 * Keeps text strings in per-section tables: loadSection fills them from an ini file and getText
 * reads them, with the section taken as id / 10000.
 */
import java.util.Enumeration;
import java.util.Hashtable;

public final class TextLoader {
	// text ids are grouped by section: section index = id / 10000
	static IntHashtable[] sections;

	public static String getText(int textId) {
		// Id 20015 reads section 2; a missing id is stored as empty so later lookups hit.
		int sectionIdx = textId / 10000;
		String text = (String) sections[sectionIdx].get(textId);
		if (text == null) {
			sections[sectionIdx].put(textId, "");
			text = "";
		}
		return text;
	}

	public static void loadSection(int sectionId) {
		String path = new StringBuffer().append("/txt").append(sectionId).append(".ini").toString();
		Hashtable items = ConfigReader.loadConfig(path, 0, 3, new StringBuffer().append("TXT").append(sectionId).toString(), "UTF-8");
		if (items != null) {
			Enumeration keyEnum = items.keys();
			while (keyEnum.hasMoreElements()) {
				Integer keyObj = (Integer) keyEnum.nextElement();
				int key = keyObj.intValue();
				String[] valArr = (String[]) items.get(keyObj);
				items.remove(keyObj);
				// Each entry goes to the section its own key picks, which need not be sectionId.
				sections[key / 10000].put(key, valArr[0]);
			}
		}
	}
}
