/*
 * Positions and animates one sprite cut from a shared image, using the per-frame and per-sequence
 * tables in SpriteData. A sprite shows either a single frame (sequence -1) or a sequence, where
 * update() picks the current frame from elapsed time. When the position, frame or sequence
 * changes, the setters recompute the cached frameRect, cellRect and flipFlags. Drawing then passes
 * cellRect and the frame's source position to ClipStack.drawImageRegion. With no SpriteData the
 * whole image is used as one frame.
 */
import javax.microedition.lcdui.Image;

public final class Sprite
{
    public Image image;
    public SpriteData data;
    /**
     * Bit flags read here: 2 mirrors horizontally, 1 mirrors vertically, 4 plays sequences
     * backwards, and 8 makes drawAt() draw nothing and return false.
     */
    public int transform;
    public int posX, posY;
    public int sequence;
    /**
     * frameIndex is the position inside the current sequence, and frameNumber is the index into
     * SpriteData's per-frame arrays that it maps to. Without a sequence the two are equal.
     */
    public int frameIndex, frameNumber;
    /**
     * Times in milliseconds: startTime is when the sequence began, and time is the last value
     * passed to update().
     */
    public int startTime, time;
    /**
     * cellRect is the drawn cell at posX, posY. screenRect is rebuilt on each draw. frameRect is
     * the box reported by getWidth() and getHeight().
     */
    public Rect cellRect = new Rect();
    public Rect screenRect = new Rect();
    public Rect frameRect = new Rect();
    /**
     * Bit 31 marks an effective horizontal mirror and bit 30 a vertical one, combining transform
     * with the sequence frame's own flags.
     */
    public int flipFlags;

    public Sprite( final Image image, final SpriteData data )
    {
        this.image = image;
        this.data = data;
        // Starts with no sequence, so frame 0 is shown.
        sequence = -1;

        updateFrameRect();
        updateCellRect();
        updateFlipFlags();
    }

    private void computeBounds( final Rect bounds, int x, int y )
    {
        if( data == null )
        {
            bounds.set( x, y, image.getWidth(), image.getHeight() );
            return;
        }

        int anchorX, anchorY;
        int boxWidth, boxHeight;

        // Inside a sequence the box and anchor come from the sequence, so the reported size stays
        // the same while its frames change.
        if( sequence == -1 )
        {
            anchorX = data.anchorX[frameNumber];
            anchorY = data.anchorY[frameNumber];
            boxWidth = data.boxWidth[frameNumber];
            boxHeight = data.boxHeight[frameNumber];
        }
        else
        {
            anchorX = data.seqAnchorX[sequence];
            anchorY = data.seqAnchorY[sequence];
            boxWidth = data.seqWidth[sequence];
            boxHeight = data.seqHeight[sequence];
        }

        if( ( transform & 2 ) != 0 )
        {
            // Mirrors the anchor inside the box: with width 16, an anchor of 3 becomes 12.
            anchorX = boxWidth - 1 - anchorX;
        }

        if( ( transform & 1 ) != 0 )
        {
            anchorY = boxHeight - 1 - anchorY;
        }

        bounds.set( x - anchorX, y - anchorY, boxWidth, boxHeight );
    }

    private void computeOffsetBounds( final Rect bounds, int x, int y )
    {
        if( data == null )
        {
            bounds.set( x, y, image.getWidth(), image.getHeight() );
            return;
        }

        // Places the cell so that (x, y) sits at anchor - pivot inside it.
        int offsetX = data.anchorX[frameNumber] - data.pivotX[frameNumber];
        int offsetY = data.anchorY[frameNumber] - data.pivotY[frameNumber];
        int cellWidth = data.cellWidth[frameNumber];
        int cellHeight = data.cellHeight[frameNumber];

        if( sequence != -1 )
        {
            // The sequence frame's flags mirror the offset within the cell first, then the
            // per-frame offsets shift it; the sprite's own transform is applied after both.
            if( ( data.frameFlags[sequence][frameIndex] & 2 ) != 0 )
            {
                offsetX = cellWidth - 1 - offsetX;
            }

            if( ( data.frameFlags[sequence][frameIndex] & 1 ) != 0 )
            {
                offsetY = cellHeight - 1 - offsetY;
            }

            offsetX -= data.frameOffsetX[sequence][frameIndex];
            offsetY -= data.frameOffsetY[sequence][frameIndex];
        }

        if( ( transform & 2 ) != 0 )
        {
            offsetX = cellWidth - 1 - offsetX;
        }

        if( ( transform & 1 ) != 0 )
        {
            offsetY = cellHeight - 1 - offsetY;
        }

        bounds.set( x - offsetX, y - offsetY, cellWidth, cellHeight );
    }

    /**
     * Returns the width of the sprite's box.
     * 
     * @return Width of the sprite
     */
    public final int getWidth()
    {
        return frameRect.width;
    }

    /**
     * Returns the height of the sprite's box.
     * 
     * @return Height of the sprite
     */
    public final int getHeight()
    {
        return frameRect.height;
    }

    /**
     * Sets the position of the sprite.
     * 
     * @param x X coordinate
     * @param y Y coordinate
     */
    public final void setPosition( final int x, final int y )
    {
        posX = x;
        posY = y;
        updateFrameRect();
        updateCellRect();
    }

    /**
     * Works like computeOffsetBounds for an explicit frame number, but skips the sequence flags
     * and offsets.
     */
    public final void computeFrameBounds( final Rect bounds, final int x, final int y, final int frame )
    {
        if( data == null )
        {
            bounds.set( x, y, image.getWidth(), image.getHeight() );
            return;
        }

        int offsetX = data.anchorX[frame] - data.pivotX[frame];
        int offsetY = data.anchorY[frame] - data.pivotY[frame];
        int cellWidth = data.cellWidth[frame];
        int cellHeight = data.cellHeight[frame];

        if( ( transform & 2 ) != 0 )
        {
            offsetX = cellWidth - 1 - offsetX;
        }

        if( ( transform & 1 ) != 0 )
        {
            offsetY = cellHeight - 1 - offsetY;
        }

        bounds.set( x - offsetX, y - offsetY, cellWidth, cellHeight );
    }

    /**
     * Only bit 4 changes, and it takes effect at the next update().
     */
    public final void setReversed( final boolean reversed )
    {
        if( reversed )
        {
            transform |= 4;
        }
        else
        {
            transform &= ~4;
        }
    }

    public final void setSequence( final int seq, final int startTime )
    {
        if( seq == -1 )
        {
            sequence = seq;
            // Keeps the frame now on screen as the still frame once the sequence is dropped.
            frameIndex = frameNumber;
            this.startTime = startTime;
            updateFrameRect();
            updateCellRect();
            updateFlipFlags();
            return;
        }

        // frameIndex is reset before update() runs, so update compares against 0. The refresh
        // calls after it run even if update saw no change, because the sequence itself has
        // changed.
        frameIndex = 0;
        this.startTime = startTime;
        sequence = seq;
        update( time );

        updateFrameNumber();
        updateFrameRect();
        updateCellRect();
        updateFlipFlags();
    }

    public final void setFrame( final int frame )
    {
        if( data == null )
        {
            return;
        }

        frameIndex = frame;
        updateFrameNumber();
        updateFrameRect();
        updateCellRect();
        updateFlipFlags();
    }

    public final boolean update( final int newTime )
    {
        if( sequence == -1 )
        {
            return false;
        }

        final int previousIndex = frameIndex;
        time = newTime;

        // The low six bits of seqFlags give frames per second: at 10, a time 250 ms after
        // startTime gives step 2.
        int frameStep = ( time - startTime ) * ( data.seqFlags[sequence] & 63 ) / 1000;

        if( ( transform & 4 ) != 0 )
        {
            // Reversed play counts down from the last frame: with 4 frames, step 0 becomes 3.
            frameStep = data.seqFrameCount[sequence] - frameStep - 1;
        }

        if( ( data.seqFlags[sequence] & 64 ) != 0 )
        {
            final byte frameCount = data.seqFrameCount[sequence];

            if( frameStep < 0 )
            {
                // Bit 64 makes the sequence loop. Negative steps wrap backwards into range: with 4
                // frames, step -3 gives ((-2 % 4) + 4) - 1 = 1.
                frameIndex = ( ( frameStep + 1 ) % frameCount + frameCount ) - 1;
            }
            else
            {
                frameIndex = frameStep % frameCount;
            }
        }
        else if( frameStep < 0 )
        {
            // Without looping, the step is clamped to the first or the last frame.
            frameIndex = 0;
        }
        else if( frameStep >= data.seqFrameCount[sequence] )
        {
            frameIndex = data.seqFrameCount[sequence] - 1;
        }
        else
        {
            frameIndex = frameStep;
        }

        // The rectangles and flip flags are refreshed only when the shown frame changed, and the
        // return value reports that change.
        if( previousIndex != frameIndex )
        {
            updateFrameNumber();
            updateFrameRect();
            updateCellRect();
            updateFlipFlags();
            return true;
        }

        return false;
    }

    public final boolean draw( final ClipStack clipStack )
    {
        return drawAt( clipStack, posX, posY );
    }

    public final boolean drawAt( final ClipStack clipStack, final int x, final int y )
    {
        if( ( transform & 8 ) != 0 )
        {
            return false;
        }

        screenRect.copyFrom( cellRect );
        // cellRect is cached for posX, posY, so it is recomputed only when drawing somewhere else.
        if( x != posX || y != posY )
        {
            computeOffsetBounds( screenRect, x, y );
        }

        if( data == null )
        {
            return clipStack.drawImage( image, screenRect.x, screenRect.y );
        }
        else
        {
            // screenRect already includes the sprite position. Shifting the image by srcX, srcY
            // inside a clip of the cell's size shows only this frame's part of the image.
            return clipStack.drawImageRegion( image, screenRect.x, screenRect.y, screenRect.width, screenRect.height, data.srcX[frameNumber], data.srcY[frameNumber] );
        }
    }

    public final boolean drawFrameAt( final ClipStack clipStack, final int x, final int y, final int frame )
    {
        // Places the frame by anchor - pivot, with no mirroring and no sequence offset. It reads
        // data without a null check, so data must be set.
        return clipStack.drawImageRegion( image,
        ( x - ( data.anchorX[frame] - data.pivotX[frame] ) ),
        ( y - ( data.anchorY[frame] - data.pivotY[frame] ) ), data.cellWidth[frame], data.cellHeight[frame], data.srcX[frame], data.srcY[frame] );
    }

    private void updateFrameRect()
    {
        computeBounds( frameRect, posX, posY );
    }

    private void updateCellRect()
    {
        computeOffsetBounds( cellRect, posX, posY );
    }

    private void updateFrameNumber()
    {
        if( sequence == -1 )
        {
            frameNumber = frameIndex;
        }
        else
        {
            // Maps the sequence position to a frame number through SpriteData.seqFrames.
            frameNumber = data.seqFrames[sequence][frameIndex];
        }
    }

    private void updateFlipFlags()
    {
        flipFlags = 0;

        if( data == null || sequence == -1 )
        {
            if( ( transform & 2 ) != 0 )
            {
                flipFlags |= Integer.MIN_VALUE;
            }

            if( ( transform & 1 ) != 0 )
            {
                flipFlags |= 0x40000000;
            }

            return;
        }

        final byte frameFlag = data.frameFlags[sequence][frameIndex];

        // XOR: a frame flipped by the sequence and a flipped sprite cancel each other out.
        if( ( transform & 2 ) != 0 ^ ( frameFlag & 2 ) != 0 )
        {
            flipFlags |= Integer.MIN_VALUE;
        }

        if( ( transform & 1 ) != 0 ^ ( frameFlag & 1 ) != 0 )
        {
            flipFlags |= 0x40000000;
        }
    }
}
