/*
 * Caches images loaded by name or by numeric id and keeps a reference count for each image, keyed
 * by the image itself in refCounts. Both loaders create the tables lazily, return the cached image
 * when present, and raise its count on every successful return. release lowers the count and
 * purgeUnused drops entries whose count is zero or less, so each load should be paired with a
 * release.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageCache {
	static Hashtable imageCache;
	
	// image -> { reference count, id }
	static Hashtable refCounts;
	
	private static Image placeholderImage;

	/**
	 * The 1x1 placeholder is cached under id -1 with a count of 1, so a purge keeps it until it is
	 * released.
	 */
	private static void init() {
		imageCache = new Hashtable();
		refCounts = new Hashtable();
		placeholderImage = Image.createImage(1, 1);
		Integer key = new Integer(-1);
		imageCache.put(key, placeholderImage);
		short[] refPair = new short[] { 1 };
		refCounts.put(placeholderImage, refPair);
	}

	public static final void release(Image image) {
		if (image == null)
			return;
		short[] refPair = (short[]) refCounts.get(image);
		// Counts never go below zero; images not from this cache are ignored.
		if (refPair != null && refPair[0] > 0) {
			refPair[0] -= 1;
		} 
	}

	public static final Image loadImage(String name) {
		if (imageCache == null)
			init();
		Image img = (Image) imageCache.get(name);
		if (img == null) {
			try {
				img = Image.createImage(new StringBuffer().append(name).append(".png").toString());
				imageCache.put(name, img);

				// The second slot holds 9999 for images loaded by name and the id for images
				// loaded by id.
				short[] refPair = new short[] { 0, 9999 };
				refCounts.put(img, refPair);
			} catch (Exception ex) {
				new StringBuffer().append("Can't load /").append(name).append(".png");
				img = null;
			} catch (OutOfMemoryError ooe) {
				ResourceLoader.handleOutOfMemory();
			}
		}
		if (img != null) {
			short[] refPair = (short[]) refCounts.get(img);
			refPair[0] += 1;
		}
		return img;
	}

	public static final Image loadImageById(int id) {
		if (imageCache == null)
			init();
		Integer key = new Integer(id);
		Image img = (Image) imageCache.get(key);
		if (img == null) {
			try {
				img = Image.createImage(new StringBuffer().append("/").append(String.valueOf(id)).append(".png").toString());
				imageCache.put(key, img);

				short[] refPair = new short[] { 0, (short) id };
				refCounts.put(img, refPair);
			} catch (IOException ioe) {
				new StringBuffer().append("Can't load /").append(String.valueOf(id)).append(".png");
				img = placeholderImage;
			} catch (OutOfMemoryError ooe) {
				ResourceLoader.handleOutOfMemory();
			}
		}
		if (img != null) {
			short[] refPair = (short[]) refCounts.get(img);
			refPair[0] += 1;
		}
		return img;
	}

	public static final void purgeUnused() {
		if (imageCache == null)
			return;
		
		Enumeration keys = imageCache.keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Image img = (Image) imageCache.get(key);
			short[] refPair;
			refPair = (short[]) refCounts.get(img);
			if (refPair[0] <= 0) {
				imageCache.remove(key);
				refCounts.remove(img);
			}
		}
	}
}
