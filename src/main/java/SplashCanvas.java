/*
 * Shows a still splash screen and closes the MIDlet after three seconds or at the first key press.
 * loadResources() fetches two images, a font and three strings, and starts the timer. paint()
 * draws only what has been loaded, so before loading it draws the black background alone. run()
 * asks for a repaint, checks the timer and reschedules itself through Display.callSerially.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends FullCanvas implements Runnable
{
    // Display
    private final Display display;

    // TC2MIDlet
    public final TC2MIDlet midlet;

    // Screen dimensions
    private int screenWidth;
    private int screenHeight;

    // Images
    private Image logoImage;
    private Image titleImage;

    // Font
    private Font font;

    // Texts
    private String topText;
    private String middleText;
    private String bottomText;

    // Timer state
    private int startMillis;

    public SplashCanvas( final TC2MIDlet midlet, final Display display )
    {
        this.display = display;
        this.midlet = midlet;
        logoImage = null;
        titleImage = null;

        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    /**
     * Load required resources (images, fonts, strings).
     * 
     * @throws IOException
     */
    public final void loadResources() throws IOException
    {
        logoImage = TC2MIDlet.loadImage( 99, 0 );
        titleImage = TC2MIDlet.loadImage( 99, 1 );
        font = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );
        middleText = TC2MIDlet.getString( 88 );
        topText = TC2MIDlet.getString( 87 );
        bottomText = TC2MIDlet.getString( 89 );
        startMillis = (int) System.currentTimeMillis();
    }

    @Override
    public final void run()
    {
        repaint();

        if( (int) System.currentTimeMillis() - startMillis >= 3000 )
        {
            midlet.exit();
        }

        display.callSerially( this );
    }

    @Override
    public final void keyPressed( final int keyCode )
    {
        midlet.exit();// ***just exit immediately***
    }

    @Override
    public final void paint( final Graphics g )
    {
        g.setColor( 0 );
        g.fillRect( 0, 0, screenWidth, screenHeight );

        if( logoImage != null )
        {
            g.drawImage( logoImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER );
        }

        if( titleImage != null )
        {
            // Limits the title image to a 22-pixel band that starts 11 pixels above the screen
            // centre.
            g.clipRect( 0, ( screenHeight >> 1 ) - 11, screenWidth, 22 );
            g.drawImage( titleImage, screenWidth >> 1, ( screenHeight >> 1 ) - 11, Graphics.TOP | Graphics.HCENTER );
        }

        if( font != null )
        {
            // The title band clip has to be lifted first, because the texts lie outside that band
            // and would otherwise be clipped away.
            g.setClip( 0, 0, screenWidth, screenHeight );
            g.clipRect( 0, 0, screenWidth, screenHeight );
            g.setColor( 0xFFFFFF );
            g.setFont( font );
            if( topText != null )
            {
                g.drawString( topText, screenWidth >> 1, 3, Graphics.TOP | Graphics.HCENTER );
            }

            if( middleText != null )
            {
                // Placed one font line below the top text, which starts at y = 3.
                g.drawString( middleText, screenWidth >> 1, font.getHeight() + 3, Graphics.TOP | Graphics.HCENTER );
            }

            if( bottomText != null )
            {
                // The bottom anchor puts the bottom of the text 6 pixels above the screen edge.
                g.drawString( bottomText, screenWidth >> 1, screenHeight - 6, Graphics.BOTTOM | Graphics.HCENTER );
            }
        }
    }
}
