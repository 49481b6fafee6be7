/*
 * Checks Rect.intersect and ClipStack against MicroEmulator images, reading pixels back through
 * Phone.pixel. It covers nested clip push and pop, fills moved by the origin, full-area painting
 * and region copies. A new mutable MIDP image starts white, so an untouched pixel reads 0xFFFFFF.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Rect's intersection and ClipStack's clip stack, origin and region drawing. */
public class RectAndClipTest {

    @BeforeClass
    public static void device() throws Exception {
        // Images and graphics need MicroEmulator's device.
        Phone.start();
    }

    /**
     * Flattens a Rect so that assertArrayEquals compares all four fields at once.
     */
    private static int[] fields(Rect r) {
        return new int[] { r.x, r.y, r.width, r.height };
    }

    @Test
    public void intersectClipsOverlapAndZeroesDisjoint() {
        Rect r = new Rect(0, 0, 10, 10);
        // x runs from max(0, 5) = 5 to min(10, 15) = 10 and y from max(0, -5) = 0 to min(10, 5) =
        // 5, so the receiver becomes (5, 0, 5, 5) in place.
        assertTrue(r.intersect(new Rect(5, -5, 10, 10)));
        assertArrayEquals(new int[] { 5, 0, 5, 5 }, fields(r));
        r = new Rect(2, 2, 4, 4);
        assertTrue(r.intersect(new Rect(0, 0, 10, 10)));
        assertArrayEquals(new int[] { 2, 2, 4, 4 }, fields(r));
        // Touching edges do not overlap.
        r = new Rect(0, 0, 10, 10);
        // The x ranges 0..10 and 10..15 overlap by zero pixels, so intersect returns false and
        // leaves all four fields zero.
        assertFalse(r.intersect(new Rect(10, 0, 5, 5)));
        assertArrayEquals(new int[] { 0, 0, 0, 0 }, fields(r));
    }

    @Test
    public void clipsNestAndPopBackAndTheOriginMovesDrawing() {
        Image image = Image.createImage(20, 20);
        Graphics g = image.getGraphics();
        ClipStack clip = new ClipStack(g, 20, 20);
        clip.pushClip();
        // The first push saves the full 20x20 clip, which the second pop at the end must bring
        // back.
        assertTrue(clip.intersectClip(new Rect(5, 5, 10, 10)));
        clip.pushClip();
        // (0, 0, 3, 3) lies outside the current (5, 5, 10, 10) clip, so intersectClip reports
        // false. The pop that follows restores (5, 5, 10, 10).
        assertFalse(clip.intersectClip(new Rect(0, 0, 3, 3)));
        clip.popClip();
        assertArrayEquals(new int[] { 5, 5, 10, 10 }, new int[] { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() });
        // Filled in map coordinates shifted by the origin, and cut by the clip.
        clip.translate(4, 4);
        // With origin (4, 4) the map rect (0, 0, 4, 4) covers pixels 4..7, but the clip starts at
        // 5. So pixel (4, 4) stays white and (5, 5) turns red.
        assertTrue(clip.fillRect(new Rect(0, 0, 4, 4), 0xFF0000));
        assertEquals(0xFFFFFF, Phone.pixel(image, 4, 4));
        assertEquals(0xFF0000, Phone.pixel(image, 5, 5));
        clip.popClip();
        assertArrayEquals(new int[] { 0, 0, 20, 20 }, new int[] { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() });
        // The rect starts at pixel 20, or at 24 if the origin still applies; either way it is off
        // the 20x20 image, so nothing is filled and false comes back.
        assertFalse(clip.fillRect(new Rect(20, 20, 4, 4), 0x00FF00));
    }

    @Test
    public void paintRectWithoutARectCoversTheAreaWhateverTheOrigin() {
        Image image = Image.createImage(10, 10);
        ClipStack clip = new ClipStack(image.getGraphics(), 10, 10);
        clip.translate(3, 3);
        // With null the whole 10x10 area is painted despite the (3, 3) origin. The first colour
        // shows at corner (0, 0) and the second at (1, 1).
        assertTrue(clip.paintRect(null, 0x0000FF, 0xFF0000));
        assertEquals(0x0000FF, Phone.pixel(image, 0, 0));
        assertEquals(0xFF0000, Phone.pixel(image, 1, 1));
    }

    @Test
    public void drawImageRegionCopiesOnlyTheRegion() {
        Image source = Image.createImage(8, 4);
        Graphics s = source.getGraphics();
        s.setColor(0x0000FF);
        s.fillRect(0, 0, 4, 4);
        s.setColor(0x00FF00);
        s.fillRect(4, 0, 4, 4);
        Image image = Image.createImage(10, 10);
        ClipStack clip = new ClipStack(image.getGraphics(), 10, 10);
        // The 4x4 region at source (4, 0) is the green half. Placed at (2, 2) it covers pixels
        // 2..5, so (2, 2) and (5, 5) are green while (1, 2) and (6, 2), just outside, stay white.
        assertTrue(clip.drawImageRegion(source, 2, 2, 4, 4, 4, 0));
        assertEquals(0x00FF00, Phone.pixel(image, 2, 2));
        assertEquals(0x00FF00, Phone.pixel(image, 5, 5));
        assertEquals(0xFFFFFF, Phone.pixel(image, 6, 2));
        assertEquals(0xFFFFFF, Phone.pixel(image, 1, 2));
        // The clip is restored after the region.
        assertEquals(10, image.getGraphics().getClipWidth());
        // A source x of 10 is past the 8-wide source image, so nothing is drawn and the call
        // reports false.
        assertFalse(clip.drawImageRegion(source, 10, 0, 4, 4, 0, 0));
    }
}
