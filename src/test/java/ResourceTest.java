import java.io.DataInputStream;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Reading the string table and the resource containers, and the tile of a 16.16 position. */
public class ResourceTest {

    @Test
    public void stringsEntriesAndTiles() throws Exception {
        Phone.start();
        String help = Phone.callStatic("TC2MIDlet", "getString", 94);
        assertTrue(help, help.startsWith("Keys:\n2, 4, 6, 8: move\n"));
        assertEquals("/music.bin", Phone.callStatic("TC2MIDlet", "getString", 104));
        // An entry starts at its offset and ends where the next starts; the last at the total size.
        DataInputStream png = Phone.callStatic("TC2MIDlet", "openResource", 98, 8);
        byte[] signature = new byte[4];
        png.readFully(signature);
        png.close();
        assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, signature);
        DataInputStream font = Phone.callStatic("TC2MIDlet", "openResource", 98, 9);
        int length = Phone.getStatic("TC2MIDlet", "resourceLength");
        font.close();
        // Six header bytes and ten shorts for each of the 97 glyphs.
        assertEquals(6 + 97 * 20, length);
        byte[] music = Phone.callStatic("TC2MIDlet", "readResource", 104, 0);
        assertEquals(-2, music[0]);
        // Positions round down to tiles, negative ones one step up.
        assertEquals(1, (int) (Integer) Phone.callStatic("TC2MIDlet", "fixedToTile", 0x18000));
        assertEquals(-1, (int) (Integer) Phone.callStatic("TC2MIDlet", "fixedToTile", -98304));
    }
}
