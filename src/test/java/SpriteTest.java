/*
 * Builds SpriteData bytes in memory and checks the parsed tables in both byte orders. The same
 * data then drives Sprite's timed frame playback and TextRenderer's mapping of characters to
 * glyphs and their widths. Sprites get a null image, so only tables and timing are exercised,
 * never drawing.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** SpriteData's reading in both byte orders, Sprite's playback, and TextRenderer's glyphs. */
public class SpriteTest {

    /**
     * SpriteData bytes: frame i has srcX i, box width widths[i], anchor (1, 2); one sequence of
     * four frames with the given flags, when flags is not -1.
     */
    private static SpriteData data(boolean bigEndian, int[] widths, int flags) throws IOException {
        // Bytes are collected in memory and parsed straight back by the SpriteData constructor.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Three filler bytes, the byte-order flag (1 for big-endian), the frame count, and a
        // sequence count of 0 when flags is -1, else 1.
        out.write(new byte[] { 9, 9, 9, (byte) (bigEndian ? 1 : 0), (byte) widths.length, (byte) (flags == -1 ? 0 : 1) });
        // Values for the ten frame columns, written column by column; column 0 (srcX) and column 6
        // (box width) are replaced per frame. The -1 is therefore never written, and anchorY is 2
        // in every frame.
        int[] columns = { 0, 0, 5, 6, 0, 0, -1, 8, 1, 2 };
        for (int column = 0; column < 10; column++) {
            for (int i = 0; i < widths.length; i++) {
                int value = column == 0 ? i : column == 6 ? widths[i] : columns[column];
                // For little-endian data each short is byte-swapped before DataOutputStream writes
                // it big-endian.
                out.writeShort(bigEndian ? value : Short.reverseBytes((short) value));
            }
        }
        if (flags != -1) {
            // The sequence's width 20, height 30 and anchor (10, 15), one short each.
            for (int value : new int[] { 20, 30, 10, 15 }) {
                out.writeShort(bigEndian ? value : Short.reverseBytes((short) value));
            }
            // Frame count 4, the flags, frame numbers 3, 2, 1, 0, then twelve zero bytes, three
            // for each frame.
            out.write(new byte[] { 4, (byte) flags, 3, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
        }
        return new SpriteData(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }

    @Test
    public void bothByteOrdersReadTheSameTables() throws IOException {
        for (boolean bigEndian : new boolean[] { true, false }) {
            // A width of 300 fills both bytes of a short, so a wrong byte order would change it;
            // 64 | 12 reads back as 76.
            SpriteData d = data(bigEndian, new int[] { 300, 7, 8, 9 }, 64 | 12);
            assertEquals(4, d.frameCount);
            assertArrayEquals(new short[] { 0, 1, 2, 3 }, d.srcX);
            assertArrayEquals(new short[] { 300, 7, 8, 9 }, d.boxWidth);
            assertArrayEquals(new short[] { 2, 2, 2, 2 }, d.anchorY);
            assertArrayEquals(new short[] { 30 }, d.seqHeight);
            assertArrayEquals(new byte[] { 3, 2, 1, 0 }, d.seqFrames[0]);
            assertEquals(76, d.seqFlags[0]);
        }
    }

    @Test
    public void playbackLoopsOrClampsAndRunsBackwards() throws IOException {
        int[] widths = { 5, 5, 5, 5 };
        // 12 frames per second: 250 ms is step 3, 350 ms step 4.
        Sprite looping = new Sprite(null, data(true, widths, 64 | 12));
        // With flag 64 the sequence loops; 250 ms at 12 frames per second is 250 * 12 / 1000 = 3
        // steps.
        looping.setSequence(0, 1000);
        looping.update(1250);
        assertEquals(3, looping.frameIndex);
        // frameIndex is the position in the sequence; frameNumber is the frame listed there, and
        // index 3 lists frame 0.
        assertEquals(0, looping.frameNumber);
        looping.update(1350);
        // 350 ms is 4.2 steps, so step 4, which wraps to index 0 in a four-frame loop; index 0
        // lists frame 3.
        assertEquals(0, looping.frameIndex);
        assertEquals(3, looping.frameNumber);
        // Before the start a looping sequence wraps backwards.
        looping.update(900);
        assertEquals(3, looping.frameIndex);

        // Without bit 64 the index stops at the last one, 3, after the end and stays at 0 before
        // the start.
        Sprite clamped = new Sprite(null, data(true, widths, 12));
        clamped.setSequence(0, 1000);
        clamped.update(1350);
        assertEquals(3, clamped.frameIndex);
        clamped.update(900);
        assertEquals(0, clamped.frameIndex);

        Sprite reversed = new Sprite(null, data(true, widths, 12));
        // Reversed play starts at the last index: 0 ms in gives index 3, and at 1100 ms, 1.2 steps
        // in, index 2.
        reversed.setReversed(true);
        reversed.setSequence(0, 1000);
        reversed.update(1000);
        assertEquals(3, reversed.frameIndex);
        reversed.update(1100);
        assertEquals(2, reversed.frameIndex);
        // The sequence's box is placed by its anchor.
        reversed.setPosition(40, 50);
        // The size comes from the sequence's 20x30 box, not from the frames' box widths of 5.
        assertEquals(20, reversed.getWidth());
        assertEquals(30, reversed.getHeight());
    }

    @Test
    public void glyphsMapByCharacterAndMeasureTheirWidths() throws IOException {
        // Glyph i is i + 1 pixels wide, so a width names the glyph.
        int[] widths = new int[97];
        for (int i = 0; i < widths.length; i++) {
            widths[i] = i + 1;
        }
        TextRenderer text = new TextRenderer();
        // Glyph data has no sequences (flags -1), like the game's font data.
        text.glyphSprite = new Sprite(null, data(true, widths, -1));
        // Each width is glyph width plus one pixel of spacing. '0' is glyph 0, 'A' and 'a' share
        // glyph 10, 'z' is 35, '!' 36 and '.' 60, so digits come first and letters ignore case.
        assertEquals(1 + 1, text.measureWidth("0"));
        assertEquals(11 + 1, text.measureWidth("A"));
        assertEquals(11 + 1, text.measureWidth("a"));
        assertEquals(36 + 1, text.measureWidth("z"));
        assertEquals(37 + 1, text.measureWidth("!"));
        assertEquals(61 + 1, text.measureWidth("."));
        assertEquals(69 + 1, text.measureWidth("\u00c0"));
        assertEquals(69 + 1, text.measureWidth("\u00e0"));
        // Past the skipped multiplication sign.
        assertEquals(92 + 1, text.measureWidth("\u00d8"));
        // ß uses glyph 11, the one after 'A' in the letter run.
        assertEquals(12 + 1, text.measureWidth("\u00df"));
        // Unmapped characters advance 4; widths add up.
        assertEquals(4, text.measureWidth("~"));
        // The space is unmapped and adds 4; '0' adds 1 + 1 and '1' adds 2 + 1.
        assertEquals(2 + 4 + 3, text.measureWidth("0 1"));
        // The line height matches the frames' box height of 8.
        assertEquals(8, text.getLineHeight());
    }
}
