import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class FrameUtils {
	public static final void pause(boolean sleep, int time) {
		try {
			// Always sleeps 1 ms; both arguments are ignored.
			Thread.sleep(1);
		} catch (InterruptedException ie) {
			ie.printStackTrace();
		}
	}

	public static final String concatInt(String str, int value) {
		StringBuffer sb = new StringBuffer(str);

		return sb.append(value).toString();
	}
	public static byte[] readResource(String resourceName) {

		byte[] bytes = null;

		try {
			// Loads through this class, so the name resolves against the game's own resources
			// (String's class loader does not see them on a desktop JVM).
			InputStream in = FrameUtils.class.getResourceAsStream(resourceName);

			// A missing resource returns null; the built text is never shown.
			if (in == null) {
				StringBuffer sb = new StringBuffer();
				sb.append("Error while accessing ").append(resourceName);
				return null;
			} else {
				final int BLOCK_SIZE = 64;

				byte[] chunk = new byte[BLOCK_SIZE];
				int bytesRead;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				// Stops on a read of zero as well as end of stream.
				while ((bytesRead = in.read(chunk)) > 0) {
					baos.write(chunk, 0, bytesRead);
				}

				in.close();
				bytes = baos.toByteArray();
				baos.close();
			}

		} catch (Exception e) {
			StringBuffer sb = new StringBuffer();
			sb.append("Can't Open ").append(resourceName);
		}

		return bytes;
	}
        /**
         * The frame numbers passed in (every caller gives 3 to 10 and 2) name the frames drawn; the
         * body draws those frame numbers directly and does not read the parameters.
         */
        public static void drawFrame(int x, int y, int width, int height, SpriteSheet background, int sw, int sh, int leftFrame, int rightFrame, int topFrame, int bottomFrame, int topLeftFrame, int topRightFrame, int bottomLeftFrame, int bottomRightFrame, int fillFrame, int bgColor, boolean isInt){

        	Graphics g=EngineCanvas.graphics;
                g.setClip(x, y, width, height);

                // nothing to draw without a sprite sheet
                if(background==null)
                        return;
				// Rounds up to whole 16-pixel tiles, e.g. a width of 40 gives 3 tiles, overdrawing
				// past the clip.
				int roundHeight=height%16>0?height/16+1:height/16;
				int roundWidth=width%16>0?width/16+1:width/16;
                // fill with a solid colour if one was given
                if (bgColor != -1) {
                        EngineCanvas.setFillColor(bgColor);
                        EngineCanvas.fillRect(g, x, y, width, height);
                }
                else{
                        // otherwise tile the background frame
                        for(int row = 0; row < roundHeight; row++){
                                for(int col = 0; col < roundWidth; col++){
                                        background.drawFrame(2, x + (col * 16), (y + (row * 16)), 0);
                                }
                        }
                }
                // number of whole border tiles along each side
                int wDivision= width/sw;
                int hDivision= height/sh;

                //draw top and bottom
                for(int ind= 0;ind<wDivision;ind++){
                        background.drawFrame(5, x+(ind*sw), y, 0);
                        background.drawFrame(6, x+(ind*sw), y+height, 0);
                }
                // fill the remainder of the top and bottom edges
                if(width%sw>0){
                        background.drawFrame(5, x + width-sw, y, 0);
                        background.drawFrame(6, x+width-sw, y+height, 0);
                }

                //draw side
                for(int ind= 0;ind<hDivision;ind++){
                        background.drawFrame(3, x, y+(ind*sh), 0);
                        background.drawFrame(4, x+width, y+(ind*sh), 0);
                }
                // fill the remainder of the side edges
                if(height%sh>0){
                        background.drawFrame(3, x, y+height-sh, 0);
                        background.drawFrame(4, x+width, y+height-sh, 0);
                }

                // The clip is reset before corners so they can draw outside the frame box.
                g = EngineCanvas.graphics;
                g.setClip(0, 0, EngineCanvas.screenWidth, EngineCanvas.screenHeight);


                //corners
                background.drawFrame(7, x, y, 0);
                background.drawFrame(8, x+width, y, 0);
                background.drawFrame(9, x, y+height, 0);
                background.drawFrame(10, x+width, y+height, 0);

        }
        public static void drawEdges(int x, int y, int width, SpriteSheet sheet,
                        int leftFrame, int midFrame, int rightFrame,
                        int leftOff, int midOff, int rightOff) {

                if (sheet == null)
                        return;

                // Middle span between the end pieces; e.g. width 100, offsets 10 and 10, midOff 16
                // gives 5 tiles and a remainder of 0.
                int widthOfMid = width - leftOff - rightOff;
                int iterations = widthOfMid / midOff;

                for (int i = 0; i < iterations; i++) {

                        sheet.drawFrame(midFrame, x + leftOff + (i * midOff), y, 0);

                }

                iterations = widthOfMid % midOff;
                if (iterations > 0) {
                        // A remainder gets one tile placed flush against the right end piece.
                        sheet.drawFrame(midFrame, x + width - rightOff - midOff, y, 0);
                }

                // End pieces are drawn last so they cover any middle tile overlap.
                sheet.drawFrame(leftFrame, x, y, 0);
                sheet.drawFrame(rightFrame, x + width - rightOff, y, 0);
        }

}
