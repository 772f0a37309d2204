import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Shared sprite sheets by numeric id, counted per load. Sprite sheet id N is the text file
 * "/spriteN.txt" (format: see SpriteSheet) plus the PNG images that file names. A released sheet
 * stays cached until releaseUnused() drops every sheet whose count has reached 0.
 */
public final class ResourceLoader {

	private static Hashtable sheets; // Integer id -> SpriteSheet

	private ResourceLoader() {
	}

	public static void init() {
		if (sheets == null) {
			sheets = new Hashtable();
		}
	}

	/** The file a sprite id is read from. */
	public static String getResourceName(int id) {
		return new StringBuffer().append("/sprite").append(id).append(".txt").toString();
	}

	/**
	 * Returns the sheet with that id, counting one more user, or null when the id has no file.
	 */
	public static SpriteSheet load(int id) {
		init();
		Integer key = new Integer(id);
		SpriteSheet sheet = (SpriteSheet) sheets.get(key);
		if (sheet == null) {
			try {
				sheet = readSheet(id);
			} catch (OutOfMemoryError e) {
				handleOutOfMemory(); // free what is unused and try once more
				// A second OutOfMemoryError is not caught and reaches the caller.
				sheet = readSheet(id);
			}
			// A missing sheet is not cached, so each load of that id reads the file again.
			if (sheet == null) {
				return null;
			}
			sheets.put(key, sheet);
		}
		// Cache hits count too; every load needs exactly one release.
		sheet.refCount++;
		return sheet;
	}

	/** The tile set of a tile layer; counted like load, released by TileMap through release. */
	public static SpriteSheet getSprite(int id) {
		return load(id);
	}

	/** Gives back one load of the sheet; null is ignored. */
	public static void release(SpriteSheet sheet) {
		// The count never goes below 0, so extra releases are ignored.
		if (sheet != null && sheet.refCount > 0) {
			sheet.refCount--;
		}
	}

	/** Drops the cached sheets nobody holds, and gives their images back to ImageCache. */
	public static void releaseUnused() {
		if (sheets == null) {
			return;
		}
		Enumeration keys = sheets.keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			SpriteSheet sheet = (SpriteSheet) sheets.get(key);
			if (sheet.refCount <= 0) {
				sheets.remove(key);
				sheet.releaseImages();
			}
		}
	}

	public static void compact() {
		System.gc();
	}

	/** Frees unused sheets and images, then collects garbage. */
	public static void handleOutOfMemory() {
		// Sheets are dropped first, so their images are released before ImageCache purges.
		releaseUnused();
		ImageCache.purgeUnused();
		System.gc();
	}

	private static SpriteSheet readSheet(int id) {
		byte[] data = ConfigReader.readFile(getResourceName(id));
		if (data == null) {
			return null;
		}
		try {
			return new SpriteSheet(new String(data, "UTF-8"));
		} catch (Exception e) {
			return null; // unreadable sheet file: treated like a missing one
		}
	}
}
