import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite sheet: images, modules (rectangles cut from an image), frames (modules placed around a
 * hot spot, with a bounds rect and hit boxes) and animations (steps of frame, duration in 100 ms
 * units, offset and an optional 5-int frame event). Loaded and shared by ResourceLoader.
 *
 * Text format (UTF-8, one command per line, numbers separated by spaces, '#' starts a comment):
 *   images /a.png [/b.png ...]        one image set per line (set 0 first); setAction(k) picks set k
 *   module M IMG X Y W H              module M = rectangle X,Y,W,H of image IMG of the current set
 *   tiles IMG W H                     appends modules cutting image IMG of set 0 into W x H cells,
 *                                     row by row
 *   rendermode N                      0 (default): tile maps draw modules; else they draw frames
 *   frame F                           starts frame F; the lines below belong to it:
 *     piece M DX DY [FLAGS]           module M with its top-left at DX,DY from the hot spot
 *     box X Y W H                     hit box (numbered 0, 1, ... in order)
 *     rect X0 Y0 X1 Y1                bounds; without it the union of the pieces
 *   anim A                            starts animation A; the lines below belong to it:
 *     step F DUR [DX DY [E0 E1 E2 E3 E4]]   frame F shown DUR x 100 ms, moved by DX,DY; E0..E4 is
 *                                     the frame event sent to the player's listener when drawn
 * Indices may skip numbers; missing frames and animations are empty. Flags: 1 flips X, 2 flips Y;
 * a flipped frame is mirrored around its hot spot.
 */
public final class SpriteSheet {

	/** The images the modules are cut from; Actor puts its own part images here before painting. */
	Image[] images;

	private Image[][] imageSets;
	private int[] modules;       // 5 ints per module: image, x, y, w, h
	private int[][] framePieces; // per frame: 4 ints per piece: module, dx, dy, flags
	private int[][] frameBoxes;  // per frame: 4 ints per box: x, y, w, h
	private int[][] frameRects;  // per frame: x0, y0, x1, y1
	private int[][] animSteps;   // per animation: 4 ints per step: frame, duration, dx, dy
	private int[][][] stepEvents;
	private int renderMode;

	/** Loads that are not yet released; kept by ResourceLoader. */
	int refCount;

	SpriteSheet(String text) {
		Vector sets = new Vector();
		Vector moduleList = new Vector();
		Vector pieces = new Vector();
		Vector boxes = new Vector();
		Vector rects = new Vector();
		Vector steps = new Vector();
		Vector events = new Vector();
		int frame = -1;
		int anim = -1;
		String[] lines = (String[]) ConfigReader.splitArray(text, 0, "\n", 3);
		for (int n = 0; n < lines.length; n++) {
			String line = lines[n];
			// The comment is cut before tokenizing, so a name cannot contain '#'.
			int hash = line.indexOf('#');
			if (hash >= 0) {
				line = line.substring(0, hash);
			}
			String[] t = tokens(line);
			if (t.length == 0) {
				continue;
			}
			String cmd = t[0];
			if (cmd.equals("images")) {
				Image[] set = new Image[t.length - 1];
				for (int i = 1; i < t.length; i++) {
					String name = t[i];
					// ImageCache.loadImage adds ".png" itself
					if (name.endsWith(".png")) {
						name = name.substring(0, name.length() - 4);
					}
					set[i - 1] = ImageCache.loadImage(name);
				}
				sets.addElement(set);
			} else if (cmd.equals("module")) {
				int m = num(t, 1);
				// The Vector is sized first, because setElementAt fails past the current size.
				grow(moduleList, m);
				moduleList.setElementAt(new int[] { num(t, 2), num(t, 3), num(t, 4), num(t, 5), num(t, 6) }, m);
			} else if (cmd.equals("tiles")) {
				int img = num(t, 1);
				int w = num(t, 2);
				int h = num(t, 3);
				Image image = null;
				if (sets.size() > 0) {
					Image[] set0 = (Image[]) sets.elementAt(0);
					// Tiles always cut from set 0. Cells that do not fit fully are dropped. A
					// 100x40 image cut 32x32 gives 3 modules, one row. They are appended after the
					// highest module so far.
					image = img >= 0 && img < set0.length ? set0[img] : null;
				}
				if (image != null && w > 0 && h > 0) {
					for (int y = 0; y + h <= image.getHeight(); y += h) {
						for (int x = 0; x + w <= image.getWidth(); x += w) {
							moduleList.addElement(new int[] { img, x, y, w, h });
						}
					}
				}
			} else if (cmd.equals("rendermode")) {
				renderMode = num(t, 1);
			} else if (cmd.equals("frame")) {
				// Repeating "frame F" adds to the same frame rather than starting over.
				frame = num(t, 1);
				grow(pieces, frame);
				grow(boxes, frame);
				grow(rects, frame);
			} else if (cmd.equals("piece") && frame >= 0) {
				pieces.setElementAt(append((int[]) pieces.elementAt(frame), new int[] { num(t, 1), num(t, 2), num(t, 3), num(t, 4) }), frame);
			} else if (cmd.equals("box") && frame >= 0) {
				boxes.setElementAt(append((int[]) boxes.elementAt(frame), new int[] { num(t, 1), num(t, 2), num(t, 3), num(t, 4) }), frame);
			} else if (cmd.equals("rect") && frame >= 0) {
				// The last rect line of a frame wins.
				rects.setElementAt(new int[] { num(t, 1), num(t, 2), num(t, 3), num(t, 4) }, frame);
			} else if (cmd.equals("anim")) {
				anim = num(t, 1);
				grow(steps, anim);
				grow(events, anim);
			} else if (cmd.equals("step") && anim >= 0) {
				int[] old = (int[]) steps.elementAt(anim);
				steps.setElementAt(append(old, new int[] { num(t, 1), num(t, 2), num(t, 3), num(t, 4) }), anim);
				// The number of steps before this one, which is this step's index.
				int stepIndex = old == null ? 0 : old.length >> 2;
				Vector ev = (Vector) events.elementAt(anim);
				if (ev == null) {
					ev = new Vector();
					events.setElementAt(ev, anim);
				}
				grow(ev, stepIndex);
				// An event needs all 10 tokens. With fewer there is no event, and missing DX DY
				// read as 0.
				if (t.length >= 10) {
					ev.setElementAt(new int[] { num(t, 5), num(t, 6), num(t, 7), num(t, 8), num(t, 9) }, stepIndex);
				}
			}
		}

		imageSets = new Image[sets.size()][];
		sets.copyInto(imageSets);
		images = imageSets.length > 0 ? imageSets[0] : null;

		modules = new int[moduleList.size() * 5];
		for (int m = 0; m < moduleList.size(); m++) {
			int[] def = (int[]) moduleList.elementAt(m);
			// Gaps in module numbers stay all zero. Their 0x0 size makes drawTile skip them.
			if (def != null) {
				System.arraycopy(def, 0, modules, m * 5, 5);
			}
		}

		int frameCount = pieces.size();
		framePieces = new int[frameCount][];
		frameBoxes = new int[frameCount][];
		frameRects = new int[frameCount][];
		pieces.copyInto(framePieces);
		boxes.copyInto(frameBoxes);
		for (int f = 0; f < frameCount; f++) {
			int[] r = (int[]) rects.elementAt(f);
			// A frame without pieces gets {0, 0, 0, 0}. Pieces 16x16 at -8,-16 and 8x8 at 0,0 give
			// {-8, -16, 8, 8}.
			if (r == null) {
				// union of the pieces
				r = new int[4];
				int[] p = framePieces[f];
				for (int i = 0; p != null && i < p.length; i += 4) {
					int m = p[i];
					// An unknown module counts as 0x0 at its offset.
					int w = m >= 0 && m * 5 < modules.length ? modules[m * 5 + 3] : 0;
					int h = m >= 0 && m * 5 < modules.length ? modules[m * 5 + 4] : 0;
					if (i == 0 || p[i + 1] < r[0]) r[0] = p[i + 1];
					if (i == 0 || p[i + 2] < r[1]) r[1] = p[i + 2];
					if (i == 0 || p[i + 1] + w > r[2]) r[2] = p[i + 1] + w;
					if (i == 0 || p[i + 2] + h > r[3]) r[3] = p[i + 2] + h;
				}
			}
			frameRects[f] = r;
		}

		int animCount = steps.size();
		animSteps = new int[animCount][];
		steps.copyInto(animSteps);
		stepEvents = new int[animCount][][];
		for (int a = 0; a < animCount; a++) {
			Vector ev = (Vector) events.elementAt(a);
			// An animation without steps keeps null events.
			if (ev != null) {
				stepEvents[a] = new int[ev.size()][];
				ev.copyInto(stepEvents[a]);
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////
	// Animations
	//////////////////////////////////////////////////////////////////////////////////////

	/** Number of steps of the animation; 0 when it does not exist. */
	final int getFrameCount(int anim) {
		int[] s = steps(anim);
		return s == null ? 0 : s.length >> 2;
	}

	/** Frame shown at that step, or -1. */
	final int getFrameIndex(int anim, int aframe) {
		int[] s = steps(anim);
		return s == null || aframe < 0 || (aframe << 2) >= s.length ? -1 : s[aframe << 2];
	}

	/** Step time in units of 100 ms. */
	final int getFrameDuration(int anim, int aframe) {
		int[] s = steps(anim);
		return s == null || aframe < 0 || (aframe << 2) >= s.length ? 0 : s[(aframe << 2) + 1];
	}

	/**
	 * Draws one animation step and, when the owner has a listener, sends it the step's frame
	 * event (ints 0..4; [4] is the event kind). The event is sent every time the step is drawn.
	 */
	final void paintFrame(Graphics g, int anim, int aframe, int x, int y, int flags, int hx, int hy,
			AnimationPlayer owner) {
		int[] s = steps(anim);
		if (s == null || aframe < 0 || (aframe << 2) >= s.length) {
			return;
		}
		int i = aframe << 2;
		// The step offset is mirrored with the same flags as the frame.
		drawFrame(g, s[i], x + flipX(s[i + 2], flags), y + flipY(s[i + 3], flags), flags, hx, hy);
		if (owner != null && owner.hasListener()) {
			int[][] ev = stepEvents[anim];
			if (ev != null && aframe < ev.length && ev[aframe] != null) {
				owner.dispatch(ev[aframe]);
			}
		}
	}

	/** Bounds {x0, y0, x1, y1} of the step at x, y, with the step offset. */
	final void getAnimFrameBounds(int[] out, int anim, int aframe, int x, int y, int flags) {
		int[] s = steps(anim);
		if (s == null || aframe < 0 || (aframe << 2) >= s.length) {
			out[0] = out[1] = out[2] = out[3] = 0;
			return;
		}
		int i = aframe << 2;
		getFrameRect(out, s[i], x + flipX(s[i + 2], flags), y + flipY(s[i + 3], flags), flags);
	}

	/**
	 * Writes {x, y, w, h} of hit box boxIndex of the frame shown at that step (with the step
	 * offset, relative to the hot spot); all 0 when the frame has no such box. With frameRect set,
	 * the frame's bounds are given instead of a hit box.
	 */
	final void computeBounds(int anim, int aframe, int boxIndex, int[] out, int flags, boolean frameRect) {
		out[0] = out[1] = out[2] = out[3] = 0;
		int[] s = steps(anim);
		if (s == null || aframe < 0 || (aframe << 2) >= s.length) {
			return;
		}
		int i = aframe << 2;
		int f = s[i];
		if (f < 0 || f >= frameRects.length) {
			return;
		}
		int bx, by, bw, bh;
		if (frameRect) {
			int[] r = frameRects[f];
			bx = r[0];
			by = r[1];
			bw = r[2] - r[0];
			bh = r[3] - r[1];
		} else {
			int[] b = frameBoxes[f];
			if (b == null || boxIndex < 0 || (boxIndex << 2) >= b.length) {
				return;
			}
			int k = boxIndex << 2;
			bx = b[k];
			by = b[k + 1];
			bw = b[k + 2];
			bh = b[k + 3];
		}
		// A mirrored box keeps its size but flips around the hot spot: x 2, w 6 becomes x -8.
		out[0] = ((flags & 1) != 0 ? -(bx + bw) : bx) + flipX(s[i + 2], flags);
		out[1] = ((flags & 2) != 0 ? -(by + bh) : by) + flipY(s[i + 3], flags);
		out[2] = bw;
		out[3] = bh;
	}

	//////////////////////////////////////////////////////////////////////////////////////
	// Frames
	//////////////////////////////////////////////////////////////////////////////////////

	/** Bounds {x0, y0, x1, y1} of the frame drawn at x, y with the flags. */
	final void getFrameRect(int[] out, int frame, int x, int y, int flags) {
		if (frame < 0 || frame >= frameRects.length) {
			out[0] = out[1] = out[2] = out[3] = 0;
			return;
		}
		int[] r = frameRects[frame];
		// Mirroring swaps the edges and negates them: x0..x1 of -4..12 becomes -12..4.
		out[0] = x + ((flags & 1) != 0 ? -r[2] : r[0]);
		out[1] = y + ((flags & 2) != 0 ? -r[3] : r[1]);
		out[2] = x + ((flags & 1) != 0 ? -r[0] : r[2]);
		out[3] = y + ((flags & 2) != 0 ? -r[1] : r[3]);
	}

	final int getFrameWidth(int frame) {
		if (frame < 0 || frame >= frameRects.length) {
			return 0;
		}
		return frameRects[frame][2] - frameRects[frame][0];
	}

	final int getFrameHeight(int frame) {
		if (frame < 0 || frame >= frameRects.length) {
			return 0;
		}
		return frameRects[frame][3] - frameRects[frame][1];
	}

	/** Draws the frame on EngineCanvas.graphics. */
	final void drawFrame(int frame, int x, int y, int flags) {
		drawFrame(EngineCanvas.graphics, frame, x, y, flags, 0, 0);
	}

	/**
	 * Draws the frame with its hot spot at x, y; hx, hy move the hot spot inside the frame. Flag 1
	 * mirrors the frame left-right around the hot spot, flag 2 top-bottom.
	 */
	final void drawFrame(Graphics g, int frame, int x, int y, int flags, int hx, int hy) {
		// A declared frame with no pieces, or a numbering gap, is null here.
		if (g == null || frame < 0 || frame >= framePieces.length || framePieces[frame] == null) {
			return;
		}
		int[] p = framePieces[frame];
		for (int i = 0; i < p.length; i += 4) {
			int m = p[i];
			if (m < 0 || m * 5 >= modules.length) {
				continue;
			}
			int w = modules[m * 5 + 3];
			int h = modules[m * 5 + 4];
			// A mirrored piece ends where the unmirrored one started. With x 100, dx 2, hx 0, w
			// 10, it spans 88-98 instead of 102-112.
			int px = (flags & 1) != 0 ? x - (p[i + 1] - hx) - w : x + p[i + 1] - hx;
			int py = (flags & 2) != 0 ? y - (p[i + 2] - hy) - h : y + p[i + 2] - hy;
			// XOR, so a flipped piece inside a flipped frame draws unflipped.
			drawTile(g, m, px, py, p[i + 3] ^ (flags & 3));
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////
	// Modules (tiles)
	//////////////////////////////////////////////////////////////////////////////////////

	final int getRenderMode() {
		return renderMode;
	}

	/** Draws module tile with its top-left corner at x, y; flag 1 flips X, flag 2 flips Y. */
	final void drawTile(Graphics g, int tile, int x, int y, int flipFlags) {
		if (tile < 0 || tile * 5 >= modules.length || images == null) {
			return;
		}
		int k = tile * 5;
		int img = modules[k];
		if (img < 0 || img >= images.length || images[img] == null) {
			return;
		}
		Image image = images[img];
		int sx = modules[k + 1];
		int sy = modules[k + 2];
		// A region is cut down to the image, so an image smaller than the module draws what it
		// has instead of throwing.
		int w = Math.min(modules[k + 3], image.getWidth() - sx);
		int h = Math.min(modules[k + 4], image.getHeight() - sy);
		// Negative source coordinates are rejected only after clamping; nothing is drawn.
		if (w <= 0 || h <= 0 || sx < 0 || sy < 0) {
			return;
		}
		int transform;
		// A vertical-only flip is a mirror rotated 180; both flips together are a plain 180
		// rotation.
		switch (flipFlags & 3) {
		case 1:
			transform = Sprite.TRANS_MIRROR;
			break;
		case 2:
			transform = Sprite.TRANS_MIRROR_ROT180;
			break;
		case 3:
			transform = Sprite.TRANS_ROT180;
			break;
		default:
			transform = Sprite.TRANS_NONE;
			break;
		}
		g.drawRegion(image, sx, sy, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Selects image set k of the sheet file (set 0 is used at load). */
	final void setAction(int k) {
		// An out-of-range k keeps the current set.
		if (k >= 0 && k < imageSets.length) {
			images = imageSets[k];
		}
	}

	/** Gives the sheet's own images back to ImageCache; ResourceLoader calls it when it drops the sheet. */
	final void releaseImages() {
		for (int s = 0; s < imageSets.length; s++) {
			// Every set is released, not only the current one.
			for (int i = 0; i < imageSets[s].length; i++) {
				ImageCache.release(imageSets[s][i]);
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////
	// Helpers
	//////////////////////////////////////////////////////////////////////////////////////

	private int[] steps(int anim) {
		// An unknown animation is null, which every caller treats as empty.
		return anim >= 0 && anim < animSteps.length ? animSteps[anim] : null;
	}

	private static int flipX(int dx, int flags) {
		return (flags & 1) != 0 ? -dx : dx;
	}

	private static int flipY(int dy, int flags) {
		return (flags & 2) != 0 ? -dy : dy;
	}

	private static void grow(Vector v, int index) {
		if (index >= v.size()) {
			// setSize pads with nulls, which the parser reads as "nothing yet".
			v.setSize(index + 1);
		}
	}

	private static int[] append(int[] a, int[] b) {
		if (a == null) {
			// With no earlier array, b itself is kept, not copied.
			return b;
		}
		int[] r = new int[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/**
	 * A missing or non-numeric token reads 0, so "piece 3" means offset 0,0 with no flags.
	 */
	private static int num(String[] t, int i) {
		if (i >= t.length) {
			return 0;
		}
		try {
			return Integer.parseInt(t[i]);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String[] tokens(String line) {
		Vector v = new Vector();
		int len = line.length();
		int i = 0;
		while (i < len) {
			// Any character at or below space separates tokens, so tabs and a trailing '\r' are
			// dropped.
			while (i < len && line.charAt(i) <= ' ') {
				i++;
			}
			int start = i;
			while (i < len && line.charAt(i) > ' ') {
				i++;
			}
			if (i > start) {
				v.addElement(line.substring(start, i));
			}
		}
		String[] t = new String[v.size()];
		v.copyInto(t);
		return t;
	}
}
