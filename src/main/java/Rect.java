/**
 * Mutable rectangle whose width and height are not checked for sign.
 */
public final class Rect
{
    public int x, y;
    public int width, height;

    public Rect()
    {
    }

    public Rect( final int x, final int y, final int width, final int height )
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final void set( final int x, final int y, final int width, final int height )
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Copy coordinates and the dimensions of the specified Rectangle to this
     * object.
     * 
     * @param rect Source rectangle.
     */
    public final void copyFrom( final Rect rect )
    {
        x = rect.x;
        y = rect.y;
        width = rect.width;
        height = rect.height;
    }

    /**
     * Reduce this rectangle to its intersection with the specified rectangle.
     * If the rectangles do not overlap, this rectangle is set to all zeros.
     * 
     * @param rect Rectangle to intersect with.
     * 
     * @return True if intersection of both rectangles is not empty
     */
    public final boolean intersect( final Rect rect )
    {
        // Edges that only touch count as no overlap: x 0 width 10 against x 10 gives false. In
        // that case all four fields are zeroed.
        if( rect.x >= x + width ||
        rect.y >= y + height ||
        x >= rect.x + rect.width ||
        y >= rect.y + rect.height )
        {
            x = y = width = height = 0;
            return false;
        }

        if( x < rect.x )
        {
            width -= rect.x - x;
            x = rect.x;
        }

        if( y < rect.y )
        {
            height -= rect.y - y;
            y = rect.y;
        }

        if( x + width > rect.x + rect.width )
        {
            width = rect.x + rect.width - x;
        }

        if( y + height > rect.y + rect.height )
        {
            height = rect.y + rect.height - y;
        }

        // A zero or negative size that got past the overlap test is reported as empty here, but
        // its fields are left as clipped, not zeroed.
        if( width <= 0 || height <= 0 )
        {
            return false;
        }

        return true;
    }
}
