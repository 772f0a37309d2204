/*
 * Keeps per-layer tile maps and images and draws them onto a Graphics. initLayers sizes every
 * per-layer array and sets ready; setLayerImage or setLayerData then fill a layer, setting its
 * active and visible slots, its size and, for tile data, an optional circular buffer image that
 * another layer may share. setCamera stores a view origin. draw walks the layers in order, and
 * drawLayer either repeats the layer image across the area at that origin or, on the tile path,
 * paints newly exposed tile rows and columns into the circular buffer through drawTiles and copies
 * the buffer out in up to four wrapped pieces. Per-layer state lives in sixteen int slots of
 * layerState, and slot 15 holds bit flags read through hasFlag.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most members index arrays that are allocated only in initLayers, so it must run before any other
 * call; layer numbers run from 0 to layerCount-1 and nothing checks them.
 */
public final class TileMap {

/**
 * One tile set per layer; releaseLayer passes it to ResourceLoader.release and then sets it to
 * null.
 */
SpriteSheet[] layerTileSets;
int         layerCount;
/**
 * Graphics for the layer's buffer image; a layer that shares another layer's buffer holds that
 * layer's Graphics object.
 */
Graphics[][] layerGraphics;

/**
 * tileData[layer][0] holds one unsigned tile index per cell, row-major with the layer width in
 * tiles per row; [1] holds flip bits per cell or null.
 */
byte[][][]   tileData;

/**
 * Set only by initLayers; methods that check it return without effect until then.
 */
boolean     ready       = false;

/**
 * Per-layer offsets, written only through setLayerOffset.
 */
int[]       offsetX, offsetY;
Image       layerImages[][];
/**
 * Slots 2 and 5 are read as tile width and height in pixels, 3 and 6 as shift counts that turn
 * pixels into tiles, 4 and 7 as masks cleared from the view size when sizing buffers, and 8 and 9
 * as the origin set by setCamera.
 */
int[]       viewParams; // view width/height, tile sizes and shifts, view origin
/**
 * Flag bits in slot 15: 1 and 2 repeat the map in X and Y, 4 marks a circular buffer, 16 and 32
 * skip edge clamping in drawTiles, 128 fills each cell black first; slots 9 to 12 hold -1 while
 * the buffer holds no tiles.
 */
int[][]     layerState; /*
                         * bLayerActive, bLayerVisible, width, height, pixelW, pixelH, bufferLayer, widthBuffer
                         * , heightBuffer, nXOldBegin, nYOldBegin, nXOldEnd, nYOldEnd
                         * , xCam, yCam, dwFlags
                         */

private boolean configured;
/**
 * Area size in pixels; setLayerImage uses it as the layer's pixel size, and the image path of
 * drawLayer uses it to place the right and bottom edges of the area.
 */
private int areaWidth;
private int areaHeight;

private int focusIndex = -1;
/**
 * Layer that drawLayer(g, x, y, -1) leaves out; the default -1 matches no layer index, so no layer
 * is left out.
 */
private int skipLayer=-1;
private int tickCount=0;

			/**
			 * Calling this again replaces every per-layer array, so earlier layers are dropped
			 * without passing through releaseLayer. Each layer gets one image slot, one Graphics
			 * slot, two data slots and sixteen state ints.
			 */
			public final void initLayers(int layers, int areaWidth, int areaHeight,
                         int viewWidth, int viewHeight )
{
    // With configured true, drawLayer takes its image-tiling path.
    configured=true;
    
		layerCount 		= layers;
        layerImages     = new Image[layerCount][1];
        layerGraphics   = new Graphics[layerCount][1];
        tileData        = new byte[layerCount][2][];
		layerTileSets   = new SpriteSheet[layerCount];
        offsetX         = new int[layerCount];
        offsetY         = new int[layerCount];
        layerState      = new int[layerCount][16];
        // Only slots 0 and 1 are set here; slots 2 to 9 stay zero until other code writes them,
        // and setCamera writes 8 and 9.
        viewParams      = new int[10];
        this.areaWidth   = areaWidth;
        this.areaHeight  = areaHeight;
        viewParams[0]   = viewWidth;
        viewParams[1]   = viewHeight;

		// Set last, once every array exists, so methods that check ready never see partly built
		// arrays.
		ready = true;

	}

/**
 * Ignored before initLayers. The layer's state array is replaced with a new one, so flags and
 * buffer bounds left by setLayerData are lost.
 */
public final void setLayerImage( 	    int nLayer, Image image,
                                        int xOffset, int yOffset )
{
    if ( !ready )
    {
        return;
    }
    layerImages[nLayer][0]         = image;
    setLayerOffset( nLayer, xOffset, yOffset);
    int[] state = new int[16];
    layerState[nLayer]      = state;
    // The layer's pixel size comes from the area size, not from the image size.
    state[4]=areaWidth;
    state[5]=areaHeight;
    state[13]=0;
    state[14]=0;
    // drawLayer's image path reads the layer camera in slots 13 and 14 only while both of these
    // slots are 1.
    state[0] = 1;
    state[1] = 1;

}

/**
 * Sets the shared origin in viewParams 8 and 9, not the per-layer camera in layerState slots 13
 * and 14.
 */
public final void setCamera( int x, int y )
{
    viewParams[8] = x;
    viewParams[9] = y;
}

/**
 * True when any bit of flag is set, so hasFlag(layer, 17) holds when bit 1 or bit 16 is on.
 */
final boolean hasFlag( int layer, int flag )
{ 
	return (layerState[layer][15] & flag) != 0; 
}

/**
 * Sets or clears every bit of the mask at once, leaving the other flag bits unchanged.
 */
private final void setFlag( int layer, int flag, boolean value )
{
	if ( value ) 
    {
		layerState[layer][15] |= flag;
	} 
    else 
    {
		layerState[layer][15] &= ~flag;
	}
}

/**
 * Stores the offsets without checking the layer index; an index outside the arrays throws
 * ArrayIndexOutOfBoundsException.
 */
public final void setLayerOffset( int layer, int x, int y )
{
    offsetX[layer] = x;
    offsetY[layer] = y;
}

/**
 * Ignored before initLayers. header carries width and height in tiles as two shorts at bytes 0 and
 * 2, tiles holds one index byte per cell, and flips may be null. A negative bufferLayer gives no
 * buffer; the layer's own index gives it its own buffer; any other index shares that layer's image
 * and Graphics, so that layer has to be loaded first.
 */
final void setLayerData( 	int layer, byte[] header, byte[] tiles,	byte[] flips,
							SpriteSheet tileSet, int bufferLayer, int heightBuffer, 
							int posH, int posV )
{

	if (!ready)
    {
		return;
    }


    // Passing false keeps this layer's image and Graphics, so a buffer of the same size is reused
    // below; the state array, tile data and tile set are still reset.
    releaseLayer(layer, false );

    // releaseLayer has just put a new two-slot array here, so this fills fresh slots.
    byte[][] currLayerData = tileData[layer];
    currLayerData[0] = tiles;
    currLayerData[1] = flips;

    int[] currLayerState = layerState[layer];
    int[] view = viewParams;

    currLayerState[2] = EngineCanvas.readShort( header, 0 ); // width
    currLayerState[3] = EngineCanvas.readShort( header, 2 ); // height
    // Pixel size is tile count times tile size; for example, 40 tiles at 16 pixels gives 640.
    currLayerState[4] = currLayerState[2] * view[2];
    currLayerState[5] = currLayerState[3] * view[5];

    layerTileSets[layer] = tileSet;

    if ( bufferLayer >= 0 )
    {
        try
        {
            currLayerState[6] = bufferLayer;
            // Buffer width is the view width with the mask bits cleared, plus one tile; for
            // example, view 180, mask 15 and tile 16 give 176 + 16 = 192.
            currLayerState[7] = ( view[0] & ~(view[4])) + view[2];
            currLayerState[8] = ( view[1] & ~(view[7])) + view[5];
            // Grows the buffer by one more tile when it is less than a full tile wider than the
            // view; in the example above 192 - 180 = 12 is less than 16, so the width becomes 208.
            if ( ( currLayerState[7] - view[0] ) < view[2] )
            {
                currLayerState[7] += view[2];
            }
            if ( ( currLayerState[8] - view[1] ) < view[5] )
            {
                currLayerState[8] += view[5];
            }
            Image[] currBuffer = layerImages[layer];
            if ( bufferLayer == layer )
            {
                // A new image is made only when there is none or its size differs from the
                // computed buffer size.
                if (currBuffer[0] == null || currBuffer[0].getWidth() != currLayerState[7] || currBuffer[0].getHeight() != currLayerState[8])
                {
                    Exception ex = null;
                    do
                    {
                        try
                        {
                            if ( ex != null )
                            {
                                Thread.sleep(10);
                            }
                            currBuffer[0] = Image.createImage( currLayerState[7], currLayerState[8] );
                        }
                        catch (Exception ee)
                        {
                            ex=ee;
                        }
                    }
                    while ( ex != null );

                    // The new buffer is filled with color 0 before any tile is drawn into it.
                    layerGraphics[layer][0] = currBuffer[0].getGraphics();
                    layerGraphics[layer][0].setColor( 0 );
                    layerGraphics[layer][0].fillRect( 0, 0, currBuffer[0].getWidth(), currBuffer[0].getHeight() );
                }
            }
            else
            {
                if ( layerImages[bufferLayer][0] == null )
                {
                    new StringBuffer().append( "zJYLibPlayer.Tileset_LoadLayer. layer " ).append( bufferLayer ).append(
                            " has no circular buffer allocated" );
                }
                // Both layers then draw into the same image, and draw() skips this layer because
                // its slot 6 holds a lower index than its own.
                currBuffer[0] 			= layerImages[bufferLayer][0];
                layerGraphics[layer][0] = layerGraphics[bufferLayer][0];
            }
            // Flag 4 is set only if nothing above threw.
            setFlag( layer, 4, true );
        }
        catch (Exception e)
        {
            new StringBuffer().append( "zJYLibPlayer.Tileset_LoadLayer.pb while ceating circular buffer : " ).append( e.toString() );
        }
    }

	// -1 in all four bounds makes the next buffered drawLayer treat every visible row and column
	// as new and fill the whole view.
	currLayerState[9] = -1;
	currLayerState[10] = -1;
	currLayerState[11] = -1;
	currLayerState[12] = -1;
	currLayerState[0] = 1;
    currLayerState[1] = 1;
	// The layer camera starts at 0, 0.
	currLayerState[13] = 0;
	currLayerState[14] = 0;
	// Clears the repeat, clamp-skip and 8 bits; bit 4, set above for buffered layers, stays on.
	setFlag( layer,  1,	false );
	setFlag( layer, 16,	false );
	setFlag( layer,  2,	false );
	setFlag( layer, 32,	false );
	setFlag( layer,  8,	false );
}

/**
 * Full release, which also frees the layer's image and replaces its Graphics slot.
 */
final void clearLayer( int layer )
{
    releaseLayer( layer, true );
}

/**
 * Releases every layer with doClear true, from the highest index down to 0.
 */
final void resetAll(boolean justDrop )
{
    int i = layerCount - 1;
    while ( i >= 0 )
    {
        releaseLayer( i, true );
        i--;
    }
    return;

}

/**
 * Does nothing before initLayers. The state array is replaced first, so flags, size and camera are
 * all reset to zero.
 */
private void releaseLayer( int layer, boolean doClear )
{

	if (!ready)
    {
		return;
    }

    layerState[layer] = new int[16];

	if ( doClear ) 
    {
        // tile  buffers
        int i = 0;
        // The loop runs once, for image slot 0.
        while ( i >= 0 )
        {
            ImageCache.release( layerImages[layer][0] );
            i--;
        }
        // New arrays, so this layer no longer refers to the old buffer image or its Graphics.
        layerImages[layer] = new Image[1];
        layerGraphics[layer] = new Graphics[1];
		
	}

	// Tile indices and flips are dropped along with the state.
	tileData[layer] = new byte[2][];

	// The tile set reference is dropped after release, so a second release passes null to
	// ResourceLoader.
	ResourceLoader.release(layerTileSets[layer]);
    layerTileSets[layer] = null;
}


/**
 * Layers are drawn in index order, so higher layers paint over lower ones; each gets a screen
 * offset of 0, 0.
 */
final void draw( Graphics g )
{
    int[][] currLayerState = layerState;
    int numLayer = layerCount;
    int i=0;
    while ( i < numLayer )
    {
       // A buffered layer (flag 4) is drawn only when its buffer index in slot 6 is not below its
       // own index: a layer that shares a lower layer's buffer is not drawn on its own. A layer
       // without a buffer is always drawn.
       if ( currLayerState[i][6] >= i || !hasFlag( i, 4 ) )
        {
            drawLayer( g, 0, 0, i );
        }
        i++;
    }
}


/**
 * With configured true the layer image is repeated across the area; otherwise a negative layer
 * draws all layers, and a tile layer is drawn either through its circular buffer (flag 4) or
 * straight to g.
 */
private void drawLayer( Graphics g, int x, int y, int layer )
{
    if ( configured )
    {
        // tile the layer image over the visible part of the view
        if ( ready )
        {
            // The image path draws nothing when the layer has no image or there is no Graphics, as
            // in updateAll.
            Image image = layerImages[layer][0];
            if ( image == null || g == null )
            {
                return;
            }
            // The caller's clip is saved because each image copy below sets its own clip; it is
            // restored once all copies are drawn.
            int previousClipX = g.getClipX();
            int previousClipY = g.getClipY();
            int previousClipWidth = g.getClipWidth();
            int previousClipHeight = g.getClipHeight();
            int viewLeft = viewParams[8];
            int viewTop = viewParams[9];
            // The area spans from the setCamera origin to that origin plus areaWidth and
            // areaHeight.
            int viewRight = viewLeft + areaWidth;
            int viewBottom = viewTop + areaHeight;
            int[] state = layerState[layer];
            int[] cam;
            if ( !ready )
            {
                cam = null;
            }
            else if ( layer >= 0 && layer < layerCount )
            {
                // The layer camera comes from slots 13 and 14 only while the layer is active and
                // visible.
                cam = ( state[0] == 1 && state[1] == 1 ) ? new int[] { state[13], state[14] } : null;
            }
            else
            {
                new StringBuffer().append( "Tileset_GetCamera: nLayer invalid : " ).append( layer );
                cam = null;
            }
            int camX = cam[0];
            int camY = cam[1];
            int viewWidth = viewParams[0];
            int viewHeight = viewParams[1];

            int drawX;
            int drawWidth;
            int srcX;
            // Clips the layer horizontally to the area. With viewLeft 0, camX -20 and view width
            // 176, drawing starts at 0, is 156 wide and skips 20 source pixels; with camX 100 and
            // areaWidth 240, 100 + 176 > 240, so the width becomes 140.
            if ( camX < viewLeft )
            {
                drawX = viewLeft;
                drawWidth = viewWidth - ( viewLeft - camX );
                srcX = viewLeft - camX;
            }
            else
            {
                drawX = camX;
                if ( camX + viewWidth > viewRight )
                {
                    drawWidth = viewRight - camX;
                }
                else
                {
                    drawWidth = viewWidth;
                }
                srcX = 0;
            }

            int drawY;
            int drawHeight;
            int srcY;
            if ( camY < viewTop )
            {
                drawY = viewTop;
                drawHeight = viewHeight - ( viewTop - camY );
                srcY = viewTop - camY;
            }
            else
            {
                drawY = camY;
                if ( camY + viewHeight > viewBottom )
                {
                    drawHeight = viewBottom - camY;
                }
                else
                {
                    drawHeight = viewHeight;
                }
                srcY = 0;
            }

            // Returns before any clip change when nothing overlaps the area, so there is no clip
            // to restore.
            if ( drawWidth <= 0 || drawHeight <= 0 )
            {
                return;
            }

            int imageWidth = image.getWidth();
            int imageHeight = image.getHeight();
            int relX = drawX - viewLeft;
            int relY = drawY - viewTop;
            // Counts the image copies needed to cover the span. relX 0, width 156 and image width
            // 64 give firstCol 0 and cols 155 / 64 + 1 = 3.
            int firstCol = relX / imageWidth;
            int firstRow = relY / imageHeight;
            int cols = ( relX + drawWidth - 1 ) / imageWidth - firstCol + 1;
            int rows = ( relY + drawHeight - 1 ) / imageHeight - firstRow + 1;
            // The first row starts at srcY less relY's remainder within one image height; srcY 0,
            // relY 70 and height 64 give -6.
            int posY = srcY - ( drawY - viewTop ) % imageHeight;
            for ( int row = 0; row < rows; row++ )
            {
                int posX = srcX - ( drawX - viewLeft ) % imageWidth;
                for ( int col = 0; col < cols; col++ )
                {
                    // Each copy replaces the clip with its own rectangle rather than intersecting
                    // it with the caller's clip.
                    g.setClip( posX, posY, imageWidth, imageHeight );
                    g.drawImage( image, posX, posY, Graphics.TOP | Graphics.LEFT );
                    posX += imageWidth;
                }
                posY += imageHeight;
            }
            g.setClip( previousClipX, previousClipY, previousClipWidth, previousClipHeight );
        }
        return;
    }
    
    // Tile path, taken only when configured is false.
    if ( !ready )
    {
        return;
    }

    int viewWidth = ( viewParams[0] );
    int viewHeight = ( viewParams[1] );
    int camX;
    int camY;
    // -1 draws every layer except skipLayer through this same method, with the same screen offset.
    if ( layer == -1 )
    {
        // Draw the tileset
        for (int i = 0; i < layerCount; i++)
        {
            if (i!=skipLayer)
                drawLayer( g, x, y, i );
        }
        return;
    }

    int[] state = layerState[layer];
    // Returning before profileBegin keeps profileBegin and profileEnd paired, since no later step
    // returns early.
    if (state[0] != 1 || state[1] != 1)
        return;
        
    EngineCanvas.profileBegin( "Tileset_Draw" );

    // The tile path reads the per-layer camera, not the setCamera origin.
    camX = state[13] ;
    camY = state[14] ;

    if ( hasFlag( layer, 4 ) )
    {

        
        ////////// CIRCULAR BUFFER TILESET - BEGIN /////////////////////
        int previousClipX = 0;
        int previousClipY = 0;
        int previousClipWidth = 0;
        int previousClipHeight = 0;
        if ( g != null )
        {
            previousClipX = g.getClipX();
            previousClipY = g.getClipY();
            previousClipWidth = g.getClipWidth();
            previousClipHeight = g.getClipHeight();
        }


        // retrieve bounds of tileset on screen
        int tilesetLeftTiles = camX >> viewParams[3];
        // Converts pixels to tiles by arithmetic shift; camX 100 with shift 4 gives tile 6, and
        // 100 + 176 gives right tile 17. A negative camX gives a negative tile, for example -20 >>
        // 4 = -2.
        int tilesetTopTiles = camY >> viewParams[6];
        int tilesetRightTiles = ( camX + viewParams[0] ) >> viewParams[3];
        int tilesetBottomTiles = ( camY + viewParams[1] ) >> viewParams[6];

        // rows and columns not yet in the buffer
        int beginRow;
        int endRow;
        int beginCol;
        int endCol;
        int stripHeight;
        int stripTop;

        // Finds the rows that have just come into view. Moving up adds rows from the new top to
        // the old top - 1; moving down adds rows from the old bottom + 1 to the new bottom; with
        // no overlap, every row is new. For example, old rows 6 to 17 and new rows 7 to 18 give
        // row 18 alone. The initial -1 bounds fall into the no-overlap case.
        if ( state[10] != tilesetTopTiles || state[12] != tilesetBottomTiles )
        {
            if ( state[10] >= tilesetTopTiles && state[12] >= tilesetBottomTiles )
            {
                if ( state[10] > tilesetBottomTiles )
                {
                    beginRow = tilesetTopTiles;
                    endRow = tilesetBottomTiles;
                }
                else
                {
                    beginRow = tilesetTopTiles;
                    endRow = state[10] - 1;
                }
            }
            else
            {
                if ( state[12] < tilesetTopTiles )
                {
                    beginRow = tilesetTopTiles;
                    endRow = tilesetBottomTiles;
                }
                else
                {
                    beginRow = state[12] + 1;
                    endRow = tilesetBottomTiles;
                }
            }
        }
        else
        {
            // Rows have not changed; these values are only read when columns change, and the
            // change test then leaves stripHeight as is.
            beginRow = 0;
            endRow = 0;
        }

        // Same test as for rows, on the column bounds in slots 9 and 11.
        if ( state[9] != tilesetLeftTiles || state[11] != tilesetRightTiles )
        {
            if ( state[9] >= tilesetLeftTiles && state[11] >= tilesetRightTiles )
            {
                if ( state[9] > tilesetRightTiles )
                {
                    beginCol = tilesetLeftTiles;
                    endCol = tilesetRightTiles;
                }
                else
                {
                    beginCol = tilesetLeftTiles;
                    endCol = state[9] - 1;
                }
            }
            else
            {
                if ( state[11] < tilesetLeftTiles )
                {
                    beginCol = tilesetLeftTiles;
                    endCol = tilesetRightTiles;
                }
                else
                {
                    beginCol = state[11] + 1;
                    endCol = tilesetRightTiles;
                }
            }
            stripTop = tilesetTopTiles;
            stripHeight = tilesetBottomTiles - tilesetTopTiles;
            if ( state[10] != tilesetTopTiles || state[12] != tilesetBottomTiles )
            {
                if ( state[10] >= tilesetTopTiles && state[12] >= tilesetBottomTiles )
                {
                    stripTop += endRow - beginRow + 1;
                    stripHeight -= endRow - beginRow + 1;
                }
                else
                {
                    stripHeight -= endRow - beginRow + 1;
                }
            }

            // A negative height means no old rows remain, so only the row pass draws.
            if ( stripHeight >= 0 )
            {
                drawTiles(layerGraphics[layer][0],  layer, beginCol, stripTop, ( endCol - beginCol ), stripHeight, 0, 0 );
            }
            // Column bounds are recorded only after the strip is drawn.
            state[9] = tilesetLeftTiles;
            state[11] = tilesetRightTiles;
        }
        if ( state[10] != tilesetTopTiles || state[12] != tilesetBottomTiles )
        {
            // New rows span every current column, so cells in both a new row and a new column are
            // drawn here.
            drawTiles(layerGraphics[layer][0],  layer, tilesetLeftTiles, beginRow, ( tilesetRightTiles - tilesetLeftTiles ), ( endRow - beginRow ), 0, 0 );
            state[10] = tilesetTopTiles;
            state[12] = tilesetBottomTiles;
        }

        if ( g != null )
        {
            boolean areaModified = false;
            int leftX, leftY;
            // Mask 17 tests bits 1 and 16. With neither set the camera is clamped to the layer's
            // pixel width, and the overshoot moves the screen offset instead; camX -10 gives leftX
            // 0 and x + 10, and marks the area modified so pieces are checked against the screen.
            if ( !hasFlag( layer, 17 ) )
            {
                leftX=camX;
                if ( leftX < 0 )
                {
                    x -= leftX;
                    leftX = 0;
                    areaModified = true;
                }
                else
                {
                    if ( leftX > state[4] - viewWidth )
                    {
                        x -= leftX - ( state[4] - viewWidth );
                        leftX = state[4] - viewWidth;
                        areaModified = true;
                    }
                }
            }

            else
            {
                leftX=camX;

                if ( leftX < 0 )
                {
                    // Adds buffer widths until the position is non-negative, so the modulo below
                    // gives a valid buffer column; -10 with a 192-pixel buffer gives 182.
                    for ( ; leftX < 0; leftX += state[7]);
                }
            }
            // Mask 34 tests bits 2 and 32 and does the same for Y against the layer's pixel
            // height.
            if ( !hasFlag( layer, 34 ) )
            {
                leftY=camY;
                if ( leftY < 0 )
                {
                    y -= leftY;
                    leftY = 0;
                    areaModified = true;
                }
                else
                {
                    if ( leftY > state[5] - viewHeight )
                    {
                        y -= leftY - ( state[5] - viewHeight );
                        leftY = state[5] - viewHeight;
                        areaModified = true;
                    }
                }
            }
            else
            {
                leftY=camY;

                if ( leftY < 0 )
                {
                    for ( ; leftY < 0; leftY += state[8])
                        ;
                }
            }

            // Buffer positions where the view starts and ends; endX <= beginX means the view wraps
            // at the buffer's right edge. With buffer 192, leftX 100 and view 176, beginX is 100
            // and endX is 276 % 192 = 84.
            int beginX = leftX % state[7];
            int beginY = leftY % state[8];
            int endX = ( leftX + viewWidth ) % state[7];
            int endY = ( leftY + viewHeight ) % state[8];


            // copy the buffer to the screen, split where it wraps around
            g.setClip( previousClipX, previousClipY, previousClipWidth, previousClipHeight );
            // Copies one, two or four pieces. drawTileClipped narrows the clip with clipRect, so
            // the caller's clip is restored before each piece.
            if ( endX > beginX )
            {
                if ( endY > beginY )
                {
                    drawTileClipped( g, layer, beginX, beginY, viewWidth, viewHeight, 0 + x, 0 + y, areaModified );
                }
                else
                {
                    // Vertical wrap: the top piece starts at beginY, and the bottom piece comes
                    // from buffer row 0 and lands viewHeight - endY lower on screen.
                    drawTileClipped( g, layer, beginX, beginY, viewWidth, viewHeight - endY, 0 + x, 0 + y, areaModified );
                    g.setClip( previousClipX, previousClipY, previousClipWidth , previousClipHeight);
                    drawTileClipped( g, layer, beginX, 0, viewWidth, endY, 0 + x, viewHeight - endY + y, areaModified );
                }

            }
            else
            {
                if ( endY > beginY )
                {
                    // Horizontal wrap: the left piece starts at beginX, and the right piece comes
                    // from buffer column 0 and lands viewWidth - endX further right.
                    drawTileClipped( g, layer, beginX, beginY, viewWidth - endX, viewHeight, 0 + x, 0 + y, areaModified );
                    g.setClip( previousClipX, previousClipY, previousClipWidth, previousClipHeight );
                    drawTileClipped( g, layer, 0, beginY, endX, viewHeight, viewWidth - endX + x, 0 + y, areaModified );
                }
                else
                {
                    // Wraps both ways: four corner pieces, each placed as in the two-piece cases.
                    drawTileClipped( g, layer, beginX, beginY, viewWidth - endX, viewHeight - endY, 0 + x, 0 + y, areaModified );
                    g.setClip( previousClipX, previousClipY, previousClipWidth, previousClipHeight );
                    drawTileClipped( g, layer, beginX, 0, viewWidth - endX, endY, 0 + x, viewHeight - endY + y, areaModified );
                    g.setClip( previousClipX, previousClipY, previousClipWidth, previousClipHeight);
                    drawTileClipped( g, layer, 0, beginY, endX, viewHeight - endY, viewWidth - endX + x, 0 + y, areaModified );
                    g.setClip( previousClipX, previousClipY, previousClipWidth, previousClipHeight );
                    drawTileClipped( g, layer, 0, 0, endX, endY, viewWidth - endX + x, viewHeight - endY + y, areaModified );
                }
            }

            // Leaves g with the clip it had on entry.
            g.setClip( previousClipX, previousClipY, previousClipWidth, previousClipHeight );
        }
        ////////// CIRCULAR BUFFER TILESET - END /////////////////////
    }
    else // FIXED SIZE BUFFER : draw all tileset
    {


        if ( g != null )
        {
            // Fixed path: visible tiles go straight to g. tilesright and tilesbottom count the
            // tiles across the view, rounded up.
            int tilesleft = camX >> viewParams[3];
            int tilestop = camY >> viewParams[6];
            int tilesright;
            int tilesbottom;

            // 176 >> 4 = 11 and 11 << 4 = 176 is not below 176, so 11 stays; drawTiles then draws
            // 12 columns, which covers a partly visible tile at the edge.
            if ( ( tilesright = viewWidth >> viewParams[3] ) << viewParams[3] < viewWidth )
            {
                tilesright++;
            }

            if ( ( tilesbottom = viewHeight >> viewParams[6] ) << viewParams[6] < viewHeight )
            {
                tilesbottom++;
            }

            // The destination aligns to the tile grid; camX 100 gives tile 6 and an x of 96 - 100
            // = -4.
            drawTiles( g, layer, tilesleft, tilestop, tilesright, tilesbottom, ( tilesleft << viewParams[3] ) - camX + x, ( tilestop << viewParams[6] ) - camY + y );
        }

        
    }
    EngineCanvas.profileEnd();
}


/**
 * Copies the buffer area at (xp, yp) of the given size to (x, y) on screen by drawing the whole
 * buffer shifted by (x - xp, y - yp) under a narrowed clip; anchor 0 is read as TOP|LEFT.
 */
private void drawTileClipped(   Graphics g, int layer, int xp, int yp,
                                int width, int height, int x, int y, boolean clipping)
{
    if ( clipping )
    {
        if ( x <= EngineCanvas.screenWidth && y <= EngineCanvas.screenHeight && x + width >= 0 && y + height >= 0 )
        {
            g.clipRect( x, y, width, height );
            // When clipping, pieces entirely off screen are skipped, and the rest are also limited
            // to the EngineCanvas screen size.
            g.clipRect( 0, 0, EngineCanvas.screenWidth, EngineCanvas.screenHeight);
            g.drawImage( layerImages[layer][0], x - xp, y - yp, 0 );
        }
    }
    else
    {
        g.clipRect( x, y, width, height );
		g.drawImage( layerImages[layer][0], x - xp, y - yp, 0 );
    }
}







/**
 * With a null Graphics the image path returns at once; on the tile path buffered layers still
 * paint newly exposed rows and columns into their buffers and skip the screen copy.
 */
final void updateAll()
{
	int i;
    
	for ( i = 0; i < layerCount; i++)
    {
		drawLayer( null, 0, 0, i );
    }
}





/**
 * Draws width + 1 columns and height + 1 rows starting at tile (begin_x, begin_y), because both
 * loops test the post-decremented count against 0. Buffered layers write at wrapped buffer
 * positions; others write at destX, destY.
 */
private void drawTiles( Graphics g, int layer, int begin_x, int begin_y, int width, int height, int destX, int destY )
{
    boolean buffered=hasFlag( layer, 4 );
    int[] layerStates=layerState[layer];
    byte[][] tiles=tileData[layer];
    int[] view=viewParams;
    boolean repeatX = hasFlag( layer, 1 );
    boolean repeatY = hasFlag( layer, 2 );
    int sizeW=layerStates[2];
    int sizeH=layerStates[3];
    byte[]  tileBuffer=tiles[0];
    byte[]  flipBuffer=tiles[1];
    int tileWidth=view[2];
    int tileHeight=view[5];
    // Each tile narrows the clip to its cell, and the saved clip is restored after every tile.
    int previousClipX = g.getClipX();
    int previousClipY = g.getClipY();
    int previousClipWidth = g.getClipWidth();
    int previousClipHeight = g.getClipHeight();
    int off_x;
    int off_y;
    if (buffered)
    {
        // position inside the circular buffer
        off_x=(begin_x << view[3])% layerStates[7] + destX;
        // Tile pixel position modulo the buffer size. Java's % keeps the sign, so one buffer size
        // is added to a negative result; begin_x -2 with shift 4 and buffer 192 gives -32, then
        // 160.
        off_y=(begin_y << view[6])% layerStates[8] + destY;
        if (off_x<0)
            off_x+=layerStates[7];
        if (off_y<0)
            off_y+=layerStates[8];
    }
    else
    {
        off_x=destX;
        off_y=destY;
    }

    // check bounds of tile index
    if ( repeatX )
    {
        // Repeating layers bring the index into 0 to sizeW - 1 by whole map widths.
        for ( ; begin_x < 0; begin_x += sizeW)
            ;
        for ( ; begin_x >= sizeW; begin_x -= sizeW)
            ;
    }
    else if ( !hasFlag( layer, 16 ) )
    {
        // Columns left of the map are dropped by moving the start right; begin_x -2 with width 11
        // becomes column 0, width 9, off_x plus 32 for 16-pixel tiles.
        if ( begin_x < 0 )
        {
            off_x -= begin_x * tileWidth;
            width += begin_x;
            begin_x = 0;
            if ( buffered && off_x >= layerStates[7] )
            {
                off_x = 0;
            }
        }
        // Trims so the last column drawn is sizeW - 1; with begin 0, width 45 and sizeW 40, width
        // becomes 39, that is 40 columns.
        if ( begin_x + width >= sizeW )
        {
            width = sizeW - begin_x - 1;
        }
        // A negative width means none of the requested columns lie inside the map.
        if ( width < 0 )
        {
            return;
        }

    }

    if ( repeatY )
    {
        for ( ; begin_y < 0; begin_y += sizeH)
            ;
        for ( ; begin_y >= sizeH; begin_y -= sizeH)
            ;
    }
    else if ( !hasFlag( layer, 32 ) )
    {
        if ( begin_y < 0 )
        {
            off_y -= begin_y * tileHeight;
            height += begin_y;
            begin_y = 0;
            if ( buffered && off_y >= layerStates[8] )
            {
                off_y = 0;
            }
        }
        if ( begin_y + height >= sizeH )
        {
            height = sizeH - begin_y - 1;
        }
        if ( height < 0 )
        {
            return;
        }
    }

    int layer_offset;
    int tileIndex;
    boolean emptyCell;
    int tile_flip;
    SpriteSheet tileSet=layerTileSets[layer];

    // Row loop, which runs height + 1 times unless a non-repeating map ends first.
    while (height-- >= 0  )
    {

            int cellX=off_x;
            int logic_width=width;
            int real_begin_x=begin_x;
            while (logic_width-- >= 0  )
            {
                // TAB INDEX
                layer_offset=real_begin_x + begin_y * sizeW;

                // Cells are row-major; x 3 and y 2 in a 40-wide map give 83. Offsets past the tile
                // data are skipped and leave the cell as it was.
                if ( layer_offset < tileBuffer.length )
                {

                    // Bytes read as 0 to 255; 255 marks an empty cell.
                    tileIndex = tileBuffer[layer_offset]&0xff;
                    emptyCell = ( tileIndex == 255);
                    // With flag 128 the cell is filled with color 0 before drawing, including
                    // empty cells; the current color is restored afterwards.
                    if ( hasFlag( layer, 128 ) )
                    {
                        int color;
                        color = g.getColor();
                        g.setColor( 0 );
                        g.fillRect( cellX, off_y, tileWidth,
                                    tileHeight );
                        g.setColor( color );
                    }

                    // draw tile if index not 255
                    if ( !emptyCell )
                    {
                        // FLIP KEY
                        if (flipBuffer == null)
                        {
                            tile_flip=0;
                        }
                        else
                        {
                            // The flip byte uses the same cell offset as the tile index.
                            tile_flip =  flipBuffer[layer_offset]&0xff ;

                        }
                        g.clipRect( cellX ,
                                    off_y ,
                                    tileWidth,
                                    tileHeight);

                        // Render mode 0 draws at the cell origin; other modes move the anchor one
                        // tile width when flip bit 1 is set and one tile height when bit 2 is set.
                        if ( tileSet.getRenderMode() == 0)
                        {

                            tileSet.drawTile(   g ,
                                        tileIndex,
                                        cellX,
                                        off_y ,tile_flip);
                            
                        }
                        else
                        {
                            // flipped tiles are drawn from the opposite edge
                            int target_x=cellX;
                            int target_y=off_y;
                            if ( (tile_flip & 1) != 0 )
                            {
                                target_x += tileWidth;
                            }
                            if ( (tile_flip & 2) != 0 )
                            {
                                target_y += tileHeight;
                            }

                            tileSet.drawFrame(              g,
                                                        tileIndex,
                                                        target_x,
                                                        target_y,
                                                        tile_flip ,
                                                        0,
                                                        0);
                        }
                        // Restores the clip saved on entry, dropping this cell's narrowing.
                        g.setClip(previousClipX, previousClipY, previousClipWidth, previousClipHeight);
                    }
                }

                // Go to the next frame
                cellX +=  tileWidth;
                // A repeating map wraps to column 0; otherwise the row stops at the map's last
                // column.
                real_begin_x++;
                if ( real_begin_x >= sizeW )
                {
                    // wrap around if repeated horizontally, else stop the row
                    if ( repeatX )
                    {
                        real_begin_x = 0;
                    }
                    else
                    {
                        break;
                    }
                }

                if ( buffered && cellX >= layerStates[7] )
                {
                    cellX = 0;
                }
            }
            // Next row
            off_y += tileHeight;
            // A non-repeating map ends the whole call after its last row; a repeating map wraps to
            // row 0.
            begin_y++;
            if ( begin_y >= sizeH )
            {
                if ( repeatY )
                {
                    begin_y = 0;
                }
                else
                {
                    return;
                }
            }
            // Buffered rows wrap to buffer row 0 once they pass the buffer height.
            if ( buffered && off_y >= layerStates[8] )
            {
                off_y = 0;
            }
    }

}



}
