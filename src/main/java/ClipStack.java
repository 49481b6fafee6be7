import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wraps a Graphics with a clip rectangle, a drawing origin and a fixed stack of 16 saved clips.
 * The clip is in destination coordinates and is not moved by the origin.
 */
public final class ClipStack
{
    private Graphics graphics;
    /** Clipping area (in the destination coordinate system). */
    private Rect clipRect = new Rect();
    /** Translation offset added to the specified drawing positions. */
    private int originX;
    private int originY;
    /** Width and height of this instance. */
    private int areaWidth;
    private int areaHeight;
    /** Auxiliary rectangle used in drawing operations. */
    private Rect scratch = new Rect();
    /** Stack of clips */
    private Rect[] savedClips = new Rect[16];
    /**
     * Number of saved clips in use. Pushes and pops must pair, with at most 16 nested pushes, or
     * the array index goes out of range.
     */
    private int stackDepth;

    public ClipStack( final Graphics graphics, final int width, final int height )
    {
        this.graphics = graphics;
        areaWidth = width;
        areaHeight = height;

        clipRect.set( 0, 0, width, height );

        // Slots are allocated once, so pushing never creates objects.
        for( int i = 0; i < 16; i++ )
        {
            savedClips[i] = new Rect();
        }
    }

    /**
     * Rebinds to a new Graphics, takes its current clip and empties the stack. The origin keeps
     * its value.
     */
    public final void reset( final Graphics graphics, final int width, final int height )
    {
        this.graphics = graphics;
        areaWidth = width;
        areaHeight = height;
        clipRect.set( graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight() );
        stackDepth = 0;
    }

    /**
     * Draw an image with its top-left corner at the specified position,
     * translated by the current origin.
     * 
     * @param img Image to draw.
     * @param x Destination X coordinate of the top-left corner.
     * @param y Destination Y coordinate of the top-left corner.
     * 
     * @return True if the image intersects the current clipping rectangle
     */
    public final boolean drawImage( final Image img, final int x, final int y )
    {
        final int offsetX = x + originX;
        final int offsetY = y + originY;
        scratch.set( offsetX, offsetY, img.getWidth(), img.getHeight() );
        // Only tests visibility; the Graphics clip does the actual clipping.
        if( !scratch.intersect( clipRect ) )
        {
            return false;
        }

        graphics.drawImage( img, offsetX, offsetY, Graphics.TOP | Graphics.LEFT );
        return true;
    }

    /**
     * Draw an area specified with a (srcx, srcy, width, height) rectangle from
     * the source image at position (x, y).
     * 
     * @param image Image to draw.
     * @param x Destination X coordinate of the region start.
     * @param y Destination Y coordinate of the region start.
     * @param width The width of the region to be drawn.
     * @param height The height of the region to be drawn.
     * @param srcx Source X coordinate of the region start.
     * @param srcy Source Y coordinate of the region start.
     * 
     * @return True if the region intersects the current clipping rectangle
     */
    public final boolean drawImageRegion( final Image image, final int x, final int y, final int width, final int height, final int srcx, final int srcy )
    {
        final int offsetX = x + originX;
        final int offsetY = y + originY;
        scratch.set( offsetX, offsetY, width, height );
        if( !scratch.intersect( clipRect ) )
        {
            return false;
        }

        // The region is cut out by clipping. The clip is narrowed to the region, and the whole
        // image is drawn shifted so (srcx, srcy) lands on the target. Then the clip is restored.
        // With origin 0, srcx 32 at x 10 draws the image at -22.
        pushClip();
        if( intersectClip( scratch ) )
        {
            graphics.drawImage( image, offsetX - srcx, offsetY - srcy, Graphics.TOP | Graphics.LEFT );
        }

        popClip();
        return true;
    }

    /**
     * Narrows the clip and applies it to the Graphics; only popClip or setClipArea widens it
     * again. No overlap leaves a zero clip.
     */
    public final boolean intersectClip( final Rect rect )
    {
        final boolean didIntersect = clipRect.intersect( rect );
        graphics.setClip( clipRect.x, clipRect.y, clipRect.width, clipRect.height );
        return didIntersect;
    }

    /**
     * Fill and outline the given rectangle. If the rectangle is
     * <code>null</code> the whole area of this instance is used.
     * 
     * @param rect Area to fill.
     * @param borderColor The border color 0xRRGGBB
     * @param backgroundColor The background color 0xRRGGBB
     * 
     * @return True if intersection of rect and current clipping rectangle is not
     * empty
     */
    public final boolean paintRect( final Rect rect, final int borderColor, final int backgroundColor )
    {
        // The outline is drawn only when the fill touched the clip.
        if( rect == null )
        {
            if( fillRect( null, backgroundColor ) )
            {
                drawOutline( null, borderColor );
                return true;
            }
        }
        else if( fillRect( rect, backgroundColor ) )
        {
            drawOutline( rect, borderColor );
            return true;
        }

        return false;
    }

    /**
     * Draw the outline of the given rectangle in the given color. If the
     * rectangle is <code>null</code> the whole area of this instance, limited
     * to the current clipping rectangle, is used.
     * 
     * @param rect The coordinates of the area to draw.
     * @param color The color 0xRRGGBB
     * 
     * @return True if the rectangle intersects the current clipping rectangle
     */
    public final boolean drawOutline( final Rect rect, final int color )
    {
        if( rect != null )
        {
            scratch.set( rect.x + originX, rect.y + originY, rect.width, rect.height );
        }
        else
        {
            scratch.set( 0, 0, areaWidth, areaHeight );
            scratch.intersect( clipRect );
            scratch.height--;
        }

        final int oldColor = graphics.getColor();
        graphics.setColor( color );
        // Graphics.drawRect covers width + 1 pixels, so a 10-pixel rect is drawn with width 9.
        graphics.drawRect( scratch.x, scratch.y, scratch.width - 1, scratch.height - 1 );
        graphics.setColor( oldColor );

        return scratch.intersect( clipRect );
    }

    /**
     * Fill the given rectangle with the given color. If the
     * rectangle is <code>null</code> the whole area of this instance is used.
     * 
     * @param rect The coordinates of the area to fill
     * @param color The color 0xRRGGBB
     * 
     * @return True if intersection of rect and current clipping rectangle is not
     * empty
     */
    public final boolean fillRect( final Rect rect, final int color )
    {
        if( rect != null )
        {
            scratch.set( rect.x + originX, rect.y + originY, rect.width, rect.height );
        }
        else
        {
            // The null case covers the area in destination coordinates, without the origin.
            scratch.set( 0, 0, areaWidth, areaHeight );
        }

        if( !scratch.intersect( clipRect ) )
        {
            return false;
        }

        final int oldColor = graphics.getColor();
        graphics.setColor( color );
        graphics.fillRect( scratch.x, scratch.y, scratch.width, scratch.height );
        graphics.setColor( oldColor );

        return true;
    }

    public final void pushClip()
    {
        // Stores a copy of the clip, so later narrowing leaves the saved one unchanged.
        savedClips[stackDepth++].copyFrom( clipRect );
    }

    public final void popClip()
    {
        clipRect.copyFrom( savedClips[--stackDepth] );
        graphics.setClip( clipRect.x, clipRect.y, clipRect.width, clipRect.height );
    }

    /**
     * Set the clipping area, limited to the bounds of this instance.
     * 
     * @param x The left-top x-coordinate
     * @param y The left-top y-coordinate
     * @param width The width of the clipping rectangle
     * @param height The height of the clipping rectangle
     */
    public final void setClipArea( final int x, final int y, final int width, final int height )
    {
        scratch.set( x, y, width, height );
        applyClip( scratch );
    }

    private void applyClip( final Rect rect )
    {
        // Replaces the clip rather than narrowing it: the new clip is the area intersected with
        // rect. The stack is left alone, and the coordinates are not shifted by the origin.
        clipRect.set( 0, 0, areaWidth, areaHeight );
        if( rect != null )
        {
            clipRect.intersect( rect );
        }

        graphics.setClip( clipRect.x, clipRect.y, clipRect.width, clipRect.height );
    }

    /**
     * Translate the drawing origin
     * 
     * @param dx The value of translation x coordinate
     * @param dy The value of translation y coordinate
     */
    public final void translate( final int dx, final int dy )
    {
        // Offsets accumulate; undo a translation by translating back by the negated amounts.
        originX += dx;
        originY += dy;
    }
}
