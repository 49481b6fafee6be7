/*
 * Plays a timed intro on a full-screen canvas: a bar slides in from the right, an underline grows
 * outward from the centre, and then two stage images are shown in turn before the MIDlet is told
 * to switch screens. run() is a step function that reschedules itself through
 * Display.callSerially. It advances a state byte from 0 to 6 using milliseconds gathered in
 * elapsed, and asks for repaints of either the whole screen or only the bar band. paint() reads
 * the same state and bar fields to decide what to draw. loadResources() must run first for
 * anything but black to appear, since every image stays null and barHalfWidth stays 0 until then.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IntroCanvas extends FullCanvas implements Runnable
{
    // Display
    private final Display display;

    // TC2MIDlet
    public final TC2MIDlet midlet;

    // Screen dimensions
    private int screenWidth;
    private int screenHeight;
    private int centerX, centerY;

    // Images
    private Image logoImage;
    private Image barImage;
    private Image stageImage4;
    private Image stageImage5;

    // Bar animation position
    private int barX, barY;
    /**
     * barHalfWidth is half the bar image width, set in loadResources(). barGrowth is the current
     * half-width of the underline, which grows from 0 up to barHalfWidth.
     */
    private int barHalfWidth, barGrowth;

    // Timing
    private long lastTime;
    /**
     * elapsed holds milliseconds not yet turned into animation steps. state runs from 0 to 6 and
     * only run() advances it.
     */
    private int elapsed;
    private byte state;
    private boolean paused = false;

    public IntroCanvas( final TC2MIDlet midlet, final Display display )
    {
        this.display = display;
        this.midlet = midlet;
        logoImage = null;
        barImage = null;

        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;

        state = 0;
        // Starting 24 pixels past the right edge keeps the 24-pixel leading strip, drawn at barX -
        // 24, fully off screen on the first frame.
        barX = screenWidth + 24;
        barGrowth = 0;
        elapsed = 0;
        lastTime = System.currentTimeMillis();
        // Centres the 22 bar rows vertically, with 11 rows above centerY and 11 below.
        barY = centerY - 11;
        barHalfWidth = 0;
    }

    @Override
    public final void hideNotify()
    {
        if( midlet.screenState == 9 )
        {
            paused = true;
            midlet.showScreen( 3 );
        }
    }

    @Override
    public final void showNotify()
    {
        paused = false;
        // Restarting the clock keeps the time spent hidden out of elapsed on the next run().
        lastTime = System.currentTimeMillis();
    }

    /**
     * Load required resources (images, font).
     * 
     * @throws IOException
     */
    public final void loadResources() throws IOException
    {
        logoImage = TC2MIDlet.loadImage( 99, 0 );
        barImage = TC2MIDlet.loadImage( 99, 1 );
        stageImage4 = TC2MIDlet.loadImage( 99, 2 );
        stageImage5 = TC2MIDlet.loadImage( 99, 3 );
        Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );
        barHalfWidth = barImage.getWidth() >> 1;
    }

    /**
     * Unload resources to reduce the memory usage.
     * 
     * @throws IOException
     */
    public final void unloadResources() throws IOException
    {
        logoImage = null;
        barImage = null;
        stageImage4 = null;
        stageImage5 = null;
        System.gc();
    }

    @Override
    public final void run()
    {
        if( !paused && isShown() )
        {
            // If the clock steps backwards the delta would be negative; clamping it to 0 keeps the
            // animation from running in reverse.
            int deltaTime = (int)( System.currentTimeMillis() - lastTime );
            if( deltaTime < 0 )
            {
                deltaTime = 0;
            }

            lastTime = System.currentTimeMillis();
            elapsed += deltaTime;
            switch( state )
            {
                case 0:
                    repaint();
                    state = 1;
                    break;
                case 1:
                    repaint( 0, barY, screenWidth, 29 );
                    // Catches up on late frames: each whole 80 ms moves the bar 5 pixels. For
                    // example, elapsed 250 gives three steps, so barX drops by 15 and 10 ms carry
                    // over.
                    while( elapsed >= 80 )
                    {
                        elapsed -= 80;
                        barX -= 5;
                    }

                    // The stop position puts the leading strip at centerX - barHalfWidth, which is
                    // the left edge of the centred bar image, so the sliding strip lands exactly
                    // on it.
                    if( barX <= centerX - barHalfWidth + 24 )
                    {
                        barX = centerX - barHalfWidth + 24;
                        state = 2;
                    }
                    break;
                case 2:
                    repaint( 0, barY, screenWidth, 29 );
                    while( elapsed >= 80 )
                    {
                        barGrowth += 5;
                        elapsed -= 80;
                    }

                    // Clamping lets the underline match the bar width exactly. elapsed is cleared
                    // so that the one-second hold in state 3 starts from zero.
                    if( barGrowth >= barHalfWidth )
                    {
                        barGrowth = barHalfWidth;
                        elapsed = 0;
                        state = 3;
                        repaint();
                    }
                    break;
                case 3:
                    if( elapsed >= 1000 )
                    {
                        state = 4;
                        elapsed = 0;
                        repaint();
                    }
                    break;
                case 4:
                    if( elapsed >= 2000 )
                    {
                        state = 5;
                        elapsed = 0;
                        repaint();
                    }
                case 5:
                    if( elapsed >= 2000 )
                    {
                        state = 6;
                        midlet.showScreen( 1 );
                    }

                    break;
                case 6:
                    // Finished: stop scheduling further updates
                    return;
                default:
                    break;
            }

            // The step is queued behind pending repaints and events, so the animation advances
            // once per event cycle until state 6.
            display.callSerially( this );
        }
        else if( state != 6 )
        {
            // While paused or hidden, it keeps polling without advancing; once finished it stops.
            display.callSerially( this );
        }
    }

    @Override
    public final void paint( final Graphics g )
    {
        if( !paused && isShown() )
        {
            g.setColor( 0 );
            g.fillRect( 0, 0, screenWidth, screenHeight );
            if( state == 4 )
            {
                if( stageImage4 != null )
                {
                    g.drawImage( stageImage4, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER );
                }
            }
            else if( state == 5 )
            {
                if( stageImage5 != null )
                {
                    g.drawImage( stageImage5, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER );
                }
            }
            else
            {
                if( logoImage != null )
                {
                    g.drawImage( logoImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER );
                }

                if( barImage != null )
                {
                    // clipRect intersects with the current clip, so the clip is reset to the
                    // 29-pixel band before each later clipRect; without that reset, each draw
                    // would also be cut by the one before. This first draw shows the centred bar
                    // only from barX rightwards, in its top 22 rows.
                    g.clipRect( barX, barY, screenWidth - barX, 22 );
                    g.drawImage( barImage, centerX, barY, Graphics.TOP | Graphics.HCENTER );
                    g.setClip( 0, barY, screenWidth, 29 );
                    g.clipRect( barX - 24, barY, 24, 22 );
                    // Draws the 24-pixel leading strip just left of barX, taken from the first 24
                    // columns of the image.
                    g.drawImage( barImage, barX - 24, barY, Graphics.TOP | Graphics.LEFT );
                    g.setClip( 0, barY, screenWidth, 29 );
                    // The underline shows image rows 22 to 28 through a window 2 * barGrowth wide
                    // and centred on centerX, so it grows outward in both directions.
                    g.clipRect( centerX - barGrowth, barY + 22, barGrowth << 1, 7 );
                    g.drawImage( barImage, centerX, barY, Graphics.TOP | Graphics.HCENTER );
                }
            }
        }
    }
}
