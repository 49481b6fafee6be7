/**
 * Draws and measures text with a sprite whose atlas frames are glyphs. glyphSprite must be set
 * before any call.
 */
public final class TextRenderer
{
    public Sprite glyphSprite = null;// sprite for font

    /**
     * Calculates the width of a text string using the glyph sprite.
     * 
     * @param string the input text string whose width will be calculated
     * @return the calculated width of the text string
     */
    public final int measureWidth( final String string )
    {
        int width = 0;
        // Each glyph advances by its frame width plus 1 pixel of spacing, including after the last
        // one, and unmapped characters advance 4. Two 5-wide glyphs with a space between give 5 +
        // 1 + 4 + 5 + 1 = 16.
        for( int length = string.length(), i = 0; i != length; )
        {
            final char currentChar = string.charAt( i++ );
            final int glyphIndex = glyphIndex( currentChar );
            if( glyphIndex != 255 )
            {
                // Measuring changes the sprite's current frame, so getLineHeight afterwards
                // returns the last glyph's height. With sequence -1 the index is used directly as
                // the frame number.
                glyphSprite.setFrame( glyphIndex );
                width += glyphSprite.getWidth() + 1;
            }
            else
            {
                width += 4;
            }
        }
        return width;
    }

    /**
     * Draws a given text at the specified coordinates using the current font
     * sprite.
     * 
     * @param clipStack the clip stack used for rendering
     * @param string the text string to be rendered
     * @param x the x-coordinate where the text should be drawn
     * @param y the y-coordinate where the text should be drawn
     */
    public final void drawText( final ClipStack clipStack, final String string, int x, final int y )
    {
        for( int length = string.length(), i = 0; i != length; )
        {
            final char currentChar = string.charAt( i++ );
            final int glyphIndex = glyphIndex( currentChar );
            if( glyphIndex != 255 )
            {
                glyphSprite.setFrame( glyphIndex );
                // y is the glyph's anchor point; each frame is placed by its own anchor and pivot.
                glyphSprite.drawAt( clipStack, x, y );
                x += glyphSprite.getWidth() + 1;
            }
            else
            {
                x += 4;
            }
        }
    }

    /**
     * Converts a character into a corresponding glyph index.
     * 
     * @param c the input character to be converted into a glyph index
     * @return the corresponding glyph index, or 255 if no glyph is found
     */
    private static int glyphIndex( final char c )
    {
        // Layout: digits 0 to 9, letters 10 to 35 for both cases, punctuation 36 to 67, and
        // accented Latin-1 letters from 68. Lowercase maps to uppercase by subtracting 32.
        final int glyphIndex;

        if( c >= '0' && c <= '9' )
        {
            glyphIndex = ( c - '0' );
        }
        else if( c >= 'A' && c <= 'Z' )
        {
            glyphIndex = ( c - 'A' + 10 );
        }
        else if( c >= 'a' && c <= 'z' )
        {
            glyphIndex = ( c - 32 - 'A' + 10 );
        }
        else if( c >= '\u00c0' && c <= '\u00d6' )
        {
            glyphIndex = ( c - 192 + 68 );
        }
        else if( c >= '\u00e0' && c <= '\u00f6' )
        {
            glyphIndex = ( c - 32 - 192 + 68 );
        }
        else if( c >= '\u00d8' && c <= '\u00dd' )
        {
            // Skipping U+00D7 (and U+00F7 below) shifts Ø to Ý down by one: Ø gives 216 - 192 + 67
            // = 91.
            glyphIndex = ( c - 192 + 68 - 1 );
        }
        else if( c >= '\u00f8' && c <= '\u00fd' )
        {
            glyphIndex = ( c - 32 - 192 + 68 - 1 );
        }
        else
        {
            switch( c )
            {
                case '!':
                    glyphIndex = 36;
                    break;
                case '[':
                    glyphIndex = 37;
                    break;
                case ']':
                    glyphIndex = 38;
                    break;
                case '^':
                    glyphIndex = 39;
                    break;
                case '_':
                    glyphIndex = 40;
                    break;
                case '`':
                    glyphIndex = 41;
                    break;
                case '{':
                    glyphIndex = 42;
                    break;
                case '}':
                    glyphIndex = 43;
                    break;
                case '&':
                    glyphIndex = 44;
                    break;
                case '\'':
                    glyphIndex = 45;
                    break;
                case '*':
                    glyphIndex = 46;
                    break;
                case '@':
                    glyphIndex = 47;
                    break;
                case '/':
                    glyphIndex = 48;
                    break;
                case ':':
                    glyphIndex = 49;
                    break;
                case ',':
                    glyphIndex = 50;
                    break;
                case '$':
                    glyphIndex = 51;
                    break;
                case '=':
                    glyphIndex = 52;
                    break;
                case '\\':
                    glyphIndex = 53;
                    break;
                case '>':
                    glyphIndex = 54;
                    break;
                case '<':
                    glyphIndex = 55;
                    break;
                case '-':
                    glyphIndex = 56;
                    break;
                case ')':
                    glyphIndex = 57;
                    break;
                case '(':
                    glyphIndex = 58;
                    break;
                case '%':
                    glyphIndex = 59;
                    break;
                case '.':
                    glyphIndex = 60;
                    break;
                case '+':
                    glyphIndex = 61;
                    break;
                case '#':
                    glyphIndex = 62;
                    break;
                case '?':
                    glyphIndex = 63;
                    break;
                case '"':
                    glyphIndex = 64;
                    break;
                case ';':
                    glyphIndex = 65;
                    break;
                case '\u00a9':
                    glyphIndex = 66;
                    break;
                case '\u00bf':
                    glyphIndex = 67;
                    break;
                case '\u00df':
                    // ß shares glyph 11, the one used for B.
                    glyphIndex = 11;
                    break;
                default:
                    // 255 tells callers to skip the character and advance 4 pixels.
                    glyphIndex = 255;
                    break;
            }
        }

        return glyphIndex;
    }

    /**
     * Returns the height of the glyph sprite's current frame.
     * 
     * @return the height of the glyph sprite's current frame
     */
    public final int getLineHeight()
    {
        // Height of whichever frame was set last, not a fixed font height.
        return glyphSprite.getHeight();
    }
}
