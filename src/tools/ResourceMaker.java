/*
 * Writes the string table /s.v as a file length, an offset table and ASCII text. It then writes
 * one container per resource name in strings 95..104, holding PNG images, SpriteData tables, level
 * maps or a tone sequence. main sets outputDir first, which write() needs for every file. STRINGS
 * supplies both the text and the container file names, so its indexes and the ones passed to
 * writeContainer must stay in step.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the game's resource files into the folder given as the first argument: the string table
 * /s.v and the containers it names. The build runs it before the tests and the jar. The art is
 * missing, so every image is a blank placeholder of one plain colour. Layouts follow
 * TC2MIDlet.loadResources, openResource, SpriteData and LevelCanvas.loadLevelStep.
 */
public class ResourceMaker {

    /** Strings 0..104 of /s.v; '^' is read back as a line break. */
    private static final String[] STRINGS = {
        "TC2",
        "New game",
        "Continue",
        "Sound",
        "Copyright",
        "Advert",
        "Exit",
        "Back",
        "Cancel",
        "Menu",
        "Mission text",
        "Continue",
        "Save and quit",
        "Yes",
        "No",
        "OK",
        "Music: on",
        "Music: off",
        "Loading",
        "Start a new game? The saved game will be lost.",
        "Quit the game?",
        "LOCK",
        // 22..41: level titles
        "Mission 1: Outpost",
        "Mission 2: The courier",
        "Mission 3: Canal",
        "Mission 4: Depot chief",
        "Mission 5: Supply run",
        "Mission 6: Crossroads",
        "Mission 7: Barracks",
        "Mission 8: Radio officer",
        "Mission 9: Armoury keeper",
        "Mission 10: Maze",
        "Mission 11: Docks",
        "Mission 12: Courtyard",
        "Mission 13: Cells",
        "Mission 14: Commander",
        "Mission 15: Bridge guard",
        "Mission 16: Hall",
        "Mission 17: Data disks",
        "Mission 18: Scout leader",
        "Mission 19: Bunkers",
        "Mission 20: General",
        // 42: title of the screen after the last level
        "Victory",
        // 43..62: level briefings
        "Two guards hold the outpost.^Goal: eliminate every enemy.",
        "A courier carries orders through the camp.^Goal: eliminate the courier; the mission ends when he falls.",
        "The canal station is guarded.^Goal: eliminate every enemy.",
        "The depot chief hides among his men.^Goal: eliminate the depot chief; the mission ends when he falls.",
        "Supplies lie scattered in the warehouse.^Goal: collect every supply crate.",
        "Four patrols meet at the crossroads.^Goal: eliminate every enemy.",
        "The barracks are full of soldiers.^Goal: eliminate every enemy.",
        "The radio officer calls for help.^Goal: eliminate the radio officer; the mission ends when he falls.",
        "The armoury keeper guards the weapons.^Goal: eliminate the armoury keeper; the mission ends when he falls.",
        "Guards wander the maze.^Goal: eliminate every enemy.",
        "The docks are watched day and night.^Goal: eliminate every enemy.",
        "Sentries stand in the courtyard.^Goal: eliminate every enemy.",
        "The cells hold armed jailers.^Goal: eliminate every enemy.",
        "The commander leads the defence.^Goal: eliminate the commander; the mission ends when he falls.",
        "The bridge guard blocks the way.^Goal: eliminate the bridge guard; the mission ends when he falls.",
        "The great hall is held by the enemy.^Goal: eliminate every enemy.",
        "Data disks are hidden in the archive.^Goal: collect every disk.",
        "The scout leader plans an ambush.^Goal: eliminate the scout leader; the mission ends when he falls.",
        "Soldiers hide in the bunkers.^Goal: eliminate every enemy.",
        "The general commands the last stronghold.^Goal: eliminate the general; the mission ends when he falls.",
        // 63: text of the screen after the last level
        "All twenty missions are done. Well fought, soldier.",
        // 64..83: level-complete texts
        "The outpost is clear.",
        "The courier is down and his orders are ours.",
        "The canal station is clear.",
        "The depot chief is down.",
        "Every supply crate is safe.",
        "The crossroads are clear.",
        "The barracks are clear.",
        "The radio is silent.",
        "The armoury is ours.",
        "The maze is clear.",
        "The docks are clear.",
        "The courtyard is clear.",
        "The cells are clear.",
        "The commander is down.",
        "The bridge is open.",
        "The hall is clear.",
        "Every data disk is safe.",
        "The ambush is broken.",
        "The bunkers are clear.",
        "The general is down.",
        // 84: not read
        "",
        "More games are waiting in your phone's download menu.",
        "Copyright notice:^this game, its texts and pictures are protected by copyright.",
        "Thank you for playing",
        "TC2",
        "See you soon",
        "Enter your name",
        "Final score",
        "High scores",
        "No high scores yet.",
        "Keys:^2, 4, 6, 8: move^5: fire^1: tap to switch weapon, hold to reload^3: lock facing^Right soft key: menu",
        // 95..104: the resource containers
        "/terrain.bin",
        "/hero.bin",
        "/enemy.bin",
        "/objects.bin",
        "/intro.bin",
        "/levels0.bin",
        "/levels1.bin",
        "/levels2.bin",
        "/levels3.bin",
        "/music.bin",
    };

    /**
     * The 20 levels, five to a pack. '#' and '=' are walls, '_' a wall that is not drawn, '.'
     * floor, 'P' the player, '1'..'3' enemies of that type, 'a' 'b' 'c' ammo for weapons 0..2,
     * 's' shield, '*' collectible, 'h' health, 'o' and 'x' objects of one tile, 'D' an object two
     * tiles wide whose second tile is '-'. Units take slots in reading order.
     */
    private static final String[][] LEVELS = {
        { // level index 0
            "####################",
            "#P.................#",
            "#..................#",
            "#....####..####....#",
            "#....#........#....#",
            "#....#...1....#....#",
            "#.........a........#",
            "#....#........#....#",
            "#....####..####....#",
            "#..................#",
            "#..o...........1...#",
            "#..................#",
            "#.....h....s.......#",
            "#..................#",
            "#..................#",
            "____________________",
        },
        { // level index 1
            "####################",
            "#..................#",
            "#.P..#.......#.....#",
            "#....#...o...#..3..#",
            "#....#.......#.....#",
            "#....###...###.....#",
            "#..................#",
            "#......a...........#",
            "#..###......###....#",
            "#..#..........#....#",
            "#..#...1..2...#....#",
            "#..#..........#..h.#",
            "#..####....####....#",
            "#..................#",
            "#..................#",
            "____________________",
        },
        { // level index 2
            "####################",
            "#P....#............#",
            "#.....#....1.......#",
            "#.....#............#",
            "#..a..#...####.....#",
            "#.....#...#..#..2..#",
            "#.........#..#.....#",
            "#.........#..#.....#",
            "#.....#...####.....#",
            "#.....#............#",
            "#.....#.....s......#",
            "#==========....=====",
            "#..................#",
            "#....2.....b....1..#",
            "#..................#",
            "____________________",
        },
        { // level index 3
            "######################",
            "#P...#..............1#",
            "#....#..1.....2......#",
            "#....#...............#",
            "#.a..#....####....2..#",
            "#.........#..#.......#",
            "#..1......#..#...3...#",
            "#.........####.......#",
            "#....#...............#",
            "#....#..2.....h..1...#",
            "#....#...............#",
            "#======.....=====....#",
            "#.......2........3...#",
            "#..s.........c.......#",
            "#....................#",
            "______________________",
        },
        { // level index 4
            "####################",
            "#P.......*.........#",
            "#..................#",
            "#..####.....####...#",
            "#..#*.........*#...#",
            "#..#...........#...#",
            "#..#.....1.....#...#",
            "#......o...o.......#",
            "#..#...........#...#",
            "#..#*.........*#...#",
            "#..####.....####...#",
            "#..................#",
            "#........2.......*.#",
            "#..*...............#",
            "#..................#",
            "____________________",
        },
        { // level index 5
            "####################",
            "#.....#......#.....#",
            "#.P...#..1...#..2..#",
            "#.....#......#.....#",
            "#..........a.......#",
            "#.....#......#.....#",
            "###.###......###.###",
            "#..................#",
            "#..D-......o....D-.#",
            "#..................#",
            "###.###......###.###",
            "#.....#......#.....#",
            "#..1..#..h...#..3..#",
            "#.....#......#.....#",
            "#.....#......#.....#",
            "____________________",
        },
        { // level index 6
            "######################",
            "#P.........#.........#",
            "#..........#....1....#",
            "#...a......#.........#",
            "#....................#",
            "#######...####...#####",
            "#....................#",
            "#..2......o.......3..#",
            "#....................#",
            "#####....#####....####",
            "#....................#",
            "#...1.....s......2...#",
            "#....................#",
            "#.........h..........#",
            "#....................#",
            "______________________",
        },
        { // level index 7
            "######################",
            "#P...#.........#....1#",
            "#....#....2....#.....#",
            "#....#.........#..3..#",
            "#.b......1...........#",
            "#....#.........#.....#",
            "#....###.....###.....#",
            "#..2.................#",
            "#.........x..........#",
            "#....###.....###..1..#",
            "#....#.........#.....#",
            "#.h..#...3.....#.....#",
            "#....#.........#.....#",
            "#..........2.........#",
            "#....................#",
            "______________________",
        },
        { // level index 8
            "######################",
            "#P.......#...........#",
            "#........#..1....2...#",
            "#..c.....#...........#",
            "#........#....===....#",
            "#..............1.....#",
            "#####.....####.......#",
            "#.....3........o.....#",
            "#..........2.........#",
            "#.....####.....####..#",
            "#..1.................#",
            "#......s......3......#",
            "#.........2..........#",
            "#..h..............1..#",
            "#....................#",
            "______________________",
        },
        { // level index 9
            "####################",
            "#P........o........#",
            "#..................#",
            "#..###..######..#..#",
            "#..#.........#..#..#",
            "#..#..2...a..#..#..#",
            "#..#.........#.....#",
            "#..#####..####..#..#",
            "#...............#..#",
            "#..####..####...#..#",
            "#.....#..#..3...#..#",
            "#..1..#..#......#..#",
            "#.....#..####..##..#",
            "#.......h..........#",
            "#.............2....#",
            "____________________",
        },
        { // level index 10
            "######################",
            "#P.....#.............#",
            "#......#...3.....1...#",
            "#..a...#.............#",
            "#......####...####...#",
            "#....................#",
            "#..2......D-.....3...#",
            "#....................#",
            "####...####...####...#",
            "#....................#",
            "#...1.....o......2...#",
            "#....................#",
            "#.......s.....h......#",
            "#....................#",
            "#....................#",
            "______________________",
        },
        { // level index 11
            "####################",
            "#..................#",
            "#.P................#",
            "#...####....####...#",
            "#...#..1....3..#...#",
            "#...#..........#...#",
            "#...#....b.....#...#",
            "#...######..####...#",
            "#..................#",
            "#.2......o.......2.#",
            "#..................#",
            "#..####......####..#",
            "#..#....1..3....#..#",
            "#..#..h......s..#..#",
            "#..................#",
            "____________________",
        },
        { // level index 12
            "######################",
            "#P...................#",
            "#....#####....#####..#",
            "#....#...#....#...#..#",
            "#..c.#.1.#....#.2.#..#",
            "#....#...#....#...#..#",
            "#....##.##....##.##..#",
            "#....................#",
            "#.3......x.....3.....#",
            "#....................#",
            "#....##.##....##.##..#",
            "#....#...#....#...#..#",
            "#....#.1.#.h..#.2.#..#",
            "#....#...#....#...#..#",
            "#....#####..s.#####..#",
            "______________________",
        },
        { // level index 13
            "######################",
            "#P......#............#",
            "#.......#..1...2..3..#",
            "#..a....#............#",
            "#.......#...====.....#",
            "#.....1........2.....#",
            "#####...#####........#",
            "#.........3.....1....#",
            "#..2.................#",
            "#......####....####..#",
            "#...3........o.......#",
            "#..........1.....2...#",
            "#..h.....s...........#",
            "#.............3......#",
            "#....................#",
            "______________________",
        },
        { // level index 14
            "######################",
            "#P.........#.........#",
            "#..........#..1...2..#",
            "#.b........#.........#",
            "#...######...######..#",
            "#...#..3.........#...#",
            "#...#.....o......#...#",
            "#...#..1......2..#...#",
            "#...######...######..#",
            "#....................#",
            "#..3..........1......#",
            "#.......h.....s......#",
            "#....................#",
            "#..........2.........#",
            "#....................#",
            "______________________",
        },
        { // level index 15
            "####################",
            "#P.................#",
            "#....1.............#",
            "#..######..######..#",
            "#..................#",
            "#..#..a.......c.#..#",
            "#..#............#..#",
            "#..#....D-......#..#",
            "#..#............#..#",
            "#..######..######..#",
            "#..................#",
            "#.......2......3...#",
            "#...h..............#",
            "#..........s.......#",
            "#..................#",
            "____________________",
        },
        { // level index 16
            "######################",
            "#P......*......*.....#",
            "#....................#",
            "#..####.......####...#",
            "#..#*.#...1...#.*#...#",
            "#..#..#.......#..#...#",
            "#..##.#.......#.##...#",
            "#.........o..........#",
            "#...*......2.....*...#",
            "#..##.#.......#.##...#",
            "#..#..#...3...#..#...#",
            "#..#*.#.......#.*#...#",
            "#..####.......####...#",
            "#.........*..........#",
            "#....................#",
            "______________________",
        },
        { // level index 17
            "######################",
            "#P...#...............#",
            "#....#...1.....2.....#",
            "#.a..#...............#",
            "#....#####.....####..#",
            "#....................#",
            "#..3......x.....1....#",
            "#....................#",
            "#####.....####.......#",
            "#.........#..#...2...#",
            "#..2......#..#.......#",
            "#.........####.......#",
            "#....h.........3.....#",
            "#.......s............#",
            "#....................#",
            "______________________",
        },
        { // level index 18
            "######################",
            "#P...................#",
            "#...1.....####.......#",
            "#.........#..#...2...#",
            "#..####...#..#.......#",
            "#..#..#...####..###..#",
            "#..#..#..........3...#",
            "#..####..c...........#",
            "#........o.....####..#",
            "#..1...........#..#..#",
            "#..............####..#",
            "#..####....2.........#",
            "#..#..#..........3...#",
            "#..####..h...s.......#",
            "#....................#",
            "______________________",
        },
        { // level index 19
            "######################",
            "#P.......#...........#",
            "#........#..1..2..3..#",
            "#..a.....#...........#",
            "#........#..3..1..2..#",
            "#....................#",
            "####.....#####.......#",
            "#...1..2.........3...#",
            "#....................#",
            "#..3.....####....1...#",
            "#.........o..........#",
            "#..2.....1.....3.....#",
            "#..........2.........#",
            "#..h.....s.....c.....#",
            "#....................#",
            "______________________",
        },
    };

    /**
     * Set once by main before anything is written; write() places every file under it.
     */
    private static File outputDir;

    public static void main(String[] args) throws IOException {
        // An empty args array throws here before anything is written. The result of mkdirs is not
        // checked, so a folder that cannot be made only fails when the first file is opened.
        outputDir = new File(args[0]);
        outputDir.mkdirs();
        writeStrings();
        // writeContainer takes its file name from STRINGS, so index 95 writes /terrain.bin.
        writeContainer(95, terrain());
        // Image and SpriteData come in pairs: entries 0 and 1 are the body, 2 and 3 the head. The
        // enemy container below has the body pair only.
        writeContainer(96, new byte[][] {
            png(12, 16, 0x3060FF, 0), bodyData(),
            png(8, 6, 0xF0C090, 0), headData() });
        writeContainer(97, new byte[][] { png(12, 16, 0xD03030, 0), bodyData() });
        // Entries 0..9 are five image and data pairs. ResourceTest reads entry 8 as a PNG and
        // entry 9 as font data of 6 + 97 * 20 bytes.
        writeContainer(98, new byte[][] {
            png(32, 16, 0xA0A040, 0), objectData(),
            png(8, 8, 0x303030, 0), weaponData(),
            png(12, 40, 0x20C020, 0), hudData(),
            png(8, 8, 0xFFD000, 0), effectData(),
            png(5, 7, 0xFFFFFF, 0), fontData() });
        // The intro container holds four images and no sprite data.
        writeContainer(99, new byte[][] {
            png(64, 64, 0x102040, 0), png(120, 29, 0xE08020, 0),
            png(120, 90, 0x204020, 0), png(120, 90, 0x402020, 0) });
        // Level i goes into pack i / 5 as entry i % 5. Level index 7, for example, is entry 2 of
        // /levels1.bin (name index 101).
        for (int pack = 0; pack < 4; pack++) {
            byte[][] levels = new byte[5][];
            for (int i = 0; i < 5; i++) {
                levels[i] = level(pack * 5 + i);
            }
            writeContainer(100 + pack, levels);
        }
        // A tone sequence: version 1, tempo 30, then note and duration pairs.
        writeContainer(104, new byte[][] { { -2, 1, -3, 30, 60, 8, 62, 8, 64, 8, 65, 8, 67, 16, 67, 16, 65, 8, 64, 8, 62, 8, 60, 16 } });
    }

    /** An int with the file's length, 106 offsets counted from the byte after it, the strings. */
    private static void writeStrings() throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        DataOutputStream offsets = new DataOutputStream(table);
        // One short per string plus one closing short: 105 strings give 106 shorts, 212 bytes. The
        // first string therefore starts at offset 212, counted from the byte after the length int.
        int tableSize = (STRINGS.length + 1) * 2;
        for (int i = 0; i < STRINGS.length; i++) {
            // A string runs from its offset to the next one, so no terminators are written, and
            // the empty string 84 gets two equal offsets. writeShort keeps only the low 16 bits,
            // so offsets past 65535 would wrap.
            offsets.writeShort(tableSize + text.size());
            // With US-ASCII any character outside ASCII would be written as '?'.
            text.write(STRINGS[i].getBytes("US-ASCII"));
        }
        // The closing offset marks where the last string ends.
        offsets.writeShort(tableSize + text.size());
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        // The length counts its own four bytes: 4 + 212 + the text bytes.
        out.writeInt(4 + table.size() + text.size());
        table.writeTo(out);
        text.writeTo(out);
        write("/s.v", file.toByteArray());
    }

    /** Entry count, total size, each entry's absolute start offset, then the entries. */
    private static void writeContainer(int nameIndex, byte[][] entries) throws IOException {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        // The header is two ints plus one int per entry, so with two entries the first starts at 8
        // + 8 = 16.
        int offset = 8 + 4 * entries.length;
        // total is the whole file size, header included, which is where the last entry ends.
        int total = offset;
        for (int i = 0; i < entries.length; i++) {
            total += entries[i].length;
        }
        out.writeInt(entries.length);
        out.writeInt(total);
        for (int i = 0; i < entries.length; i++) {
            // Offsets are absolute from the file's start: entries of 100 and 50 bytes start at 16
            // and 116, and the total is 166.
            out.writeInt(offset);
            offset += entries[i].length;
        }
        for (int i = 0; i < entries.length; i++) {
            out.write(entries[i]);
        }
        write(STRINGS[nameIndex], file.toByteArray());
    }

    private static void write(String name, byte[] data) throws IOException {
        // substring(1) drops the leading '/' of the resource name so the file lands directly in
        // outputDir. An existing file is overwritten.
        FileOutputStream out = new FileOutputStream(new File(outputDir, name.substring(1)));
        // The stream is closed in finally even when the write throws.
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    /**
     * A blank placeholder: a width x height PNG of one colour. The top clearRows rows are left
     * transparent.
     */
    private static byte[] png(int width, int height, int rgb, int clearRows) throws IOException {
        // A TYPE_INT_ARGB image starts with every pixel zero, fully transparent, so the top
        // clearRows rows stay transparent.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = clearRows; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // 0xFF000000 makes each filled pixel fully opaque.
                image.setRGB(x, y, 0xFF000000 | rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * Tile types 4, 5 and 6 are walls, drawn 32 pixels above their row. Type 7 replaces them
     * near units, so only its bottom 12 rows (the tile itself) are drawn.
     */
    private static byte[][] terrain() throws IOException {
        // Each image is 16 wide and 44 high, 32 + 12. The last one leaves its top 32 rows clear,
        // so only the bottom 12 show.
        return new byte[][] {
            png(16, 44, 0x808080, 0), png(16, 44, 0x806040, 0),
            png(16, 44, 0x606060, 0), png(16, 44, 0x707070, 32) };
    }

    /**
     * SpriteData with big-endian shorts. Each frame row holds srcX, srcY, cellWidth, cellHeight,
     * pivotX, pivotY, boxWidth, boxHeight, anchorX, anchorY; each sequence row holds width,
     * height, anchorX, anchorY, flags and its frame numbers.
     */
    private static byte[] spriteData(int[][] frames, int[][] sequences) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The fourth byte, 1, marks big-endian shorts; SpriteTest writes 0 there for little-endian
        // data.
        out.write(new byte[] { 0, 0, 0, 1 });
        // writeByte keeps the low 8 bits, so frame and sequence counts must stay within 255; the
        // 97 glyphs fit.
        out.writeByte(frames.length);
        out.writeByte(sequences.length);
        // The table is written column by column: every frame's srcX, then every frame's srcY, and
        // so on for all ten columns.
        for (int column = 0; column < 10; column++) {
            for (int i = 0; i < frames.length; i++) {
                out.writeShort(frames[i][column]);
            }
        }
        // With no sequences nothing follows the frame table; the object, weapon, HUD, effect and
        // font data end there.
        if (sequences.length > 0) {
            // The first four values of each row (width, height, anchorX, anchorY), again column by
            // column.
            for (int column = 0; column < 4; column++) {
                for (int i = 0; i < sequences.length; i++) {
                    out.writeShort(sequences[i][column]);
                }
            }
            for (int i = 0; i < sequences.length; i++) {
                // A row's frame count is its length minus the five fixed values, so the six-value
                // rows from sequences() list one frame.
                out.writeByte(sequences[i].length - 5);
            }
            for (int i = 0; i < sequences.length; i++) {
                // The flags byte, 0 in every sequence made here.
                out.writeByte(sequences[i][4]);
            }
            for (int i = 0; i < sequences.length; i++) {
                int count = sequences[i].length - 5;
                for (int j = 0; j < count; j++) {
                    out.writeByte(sequences[i][5 + j]);
                }
                // No per-frame mirror flags and no offsets.
                out.write(new byte[count * 3]);
            }
        }
        return bytes.toByteArray();
    }

    /** A frame drawn with its cell's top-left at (x + dx, y + dy) from the point it is drawn at. */
    private static int[] frame(int srcX, int srcY, int width, int height, int dx, int dy) {
        // The cell comes from (srcX, srcY) with no pivot and a box equal to the cell. The anchor
        // is the negated offset: dx -6, dy -12 give anchor (6, 12), putting the cell's top-left 6
        // left and 12 above the point drawn at.
        return new int[] { srcX, srcY, width, height, 0, 0, width, height, -dx, -dy };
    }

    /**
     * Bodies stand on the unit's pixel centre, 12 wide and 16 high; sequences 0..20 (idle, walking,
     * hit, the two armed poses by facing, and dying) all show the one frame.
     */
    private static byte[] bodyData() throws IOException {
        // With anchor (6, 12) the 12x16 cell spans 6 pixels each side of the point, from 12 above
        // it to 4 below.
        return spriteData(new int[][] { frame(0, 0, 12, 16, -6, -12) }, sequences(12, 16, 6, 12));
    }

    /** The head sits above the body; its sequences match the body's. */
    private static byte[] headData() throws IOException {
        // With anchor (4, 18) the 8x6 cell spans 18 to 12 pixels above the point, ending on the
        // body's top edge at 12.
        return spriteData(new int[][] { frame(0, 0, 8, 6, -4, -18) }, sequences(8, 6, 4, 18));
    }

    /**
     * Every one of the 21 rows is the same: the given box, flags 0 and frame 0. For the body that
     * is { 12, 16, 6, 12, 0, 0 }.
     */
    private static int[][] sequences(int width, int height, int anchorX, int anchorY) {
        int[][] sequences = new int[21][];
        for (int i = 0; i < 21; i++) {
            sequences[i] = new int[] { width, height, anchorX, anchorY, 0, 0 };
        }
        return sequences;
    }

    /**
     * Frames 0..17 are map objects (types 64..81), drawn from the bottom-left of their tile;
     * types 66 and 69 are two tiles wide. Frames 18..23 are the items (types 32..37).
     */
    private static byte[] objectData() throws IOException {
        int[][] frames = new int[24][];
        for (int i = 0; i < 18; i++) {
            // Frames 2 and 5 are types 66 and 69, frame index plus 64, and are 32 wide, two
            // 16-pixel tiles. level() writes type 66 for 'D'.
            int width = (i == 2 || i == 5) ? 32 : 16;
            // dy -16 puts the 16-high cell's top 16 above the point, so the object's bottom edge
            // rests on it.
            frames[i] = frame(0, 0, width, 16, 0, -16);
        }
        for (int i = 18; i < 24; i++) {
            // Item frames are type minus 14, 32 → 18. The 8x8 cell spans x + 4..x + 12 and y -
            // 10..y - 2.
            frames[i] = frame(0, 0, 8, 8, 4, -10);
        }
        return spriteData(frames, new int[0][]);
    }

    /**
     * Frames 0..11 are weapon kind * 4 + facing (0 right, 1 up, 2 down, 3 left), longer for each
     * kind; 12..15 the muzzle flash of weapon 0 and 16..19 that of weapons 1 and 2.
     */
    private static byte[] weaponData() throws IOException {
        int[][] frames = new int[20][];
        for (int kind = 0; kind < 3; kind++) {
            // Lengths 4, 6 and 8 for kinds 0, 1 and 2.
            int length = 4 + kind * 2;
            // Frame index is kind * 4 + facing: kind 1 facing down (2) is frame 6, a 3x6 cell
            // whose top-left sits at (-5, 0).
            frames[kind * 4] = frame(0, 0, length, 3, 3, -7);
            // The top edge sits at -12 - length so the bottom edge stays at -12 for every kind;
            // kind 2 spans -20 to -12.
            frames[kind * 4 + 1] = frame(0, 0, 3, length, 3, -12 - length);
            frames[kind * 4 + 2] = frame(0, 0, 3, length, -5, 0);
            // Likewise the left edge sits at -3 - length so the right edge stays at -3.
            frames[kind * 4 + 3] = frame(0, 0, length, 3, -3 - length, -7);
        }
        for (int flash = 0; flash < 2; flash++) {
            // Sizes 3 and 4. Flash 0 fills frames 12..15 and flash 1 frames 16..19.
            int size = 3 + flash;
            frames[12 + flash * 4] = frame(0, 0, size, size, 12, -8);
            // The top at -24 - size keeps the bottom edge at -24 for both sizes.
            frames[13 + flash * 4] = frame(0, 0, size, size, 3, -24 - size);
            frames[14 + flash * 4] = frame(0, 0, size, size, -5, 9);
            frames[15 + flash * 4] = frame(0, 0, size, size, -12 - size, -8);
        }
        return spriteData(frames, new int[0][]);
    }

    /**
     * Frames 0..3 (health background and bar, shield bar and background) hang from the screen's
     * bottom-right corner, the health bar left of the shield bar; a background is a thin line, a
     * bar a wide block cut to the value. Frames 4..6 are the weapon icons, anchored at their
     * top-left.
     */
    private static byte[] hudData() throws IOException {
        // Order: health background (1 wide, 14 box), health bar (5, 14), shield bar (5, 7), shield
        // background (1, 7). Each cell sits at its box's left, so from the corner the health cells
        // start 14 pixels left and the shield cells 7, keeping the health bar left of the shield
        // bar.
        return spriteData(new int[][] {
            bar(1, 14), bar(5, 14), bar(5, 7), bar(1, 7),
            frame(0, 0, 8, 6, 0, 0), frame(0, 0, 10, 6, 0, 0), frame(0, 0, 12, 6, 0, 0) },
            new int[0][]);
    }

    /** A bar 40 high at the left of a box boxWidth wide, anchored at the box's bottom-right. */
    private static int[] bar(int width, int boxWidth) {
        // The anchor (boxWidth, 40) is the box's bottom-right, so drawing at the screen corner
        // puts the box's left edge boxWidth pixels left of it.
        return new int[] { 0, 0, width, 40, 0, 0, boxWidth, 40, boxWidth, 40 };
    }

    /** Frame 0 is the impact, drawn like an item; 1..3 the growing hit animation on a unit. */
    private static byte[] effectData() throws IOException {
        // Frame 0 uses the same 8x8 cell and offset as the item frames. Frames 1..3 grow from 4 to
        // 8 pixels, each offset by half its size sideways and from -8 to -10 upward.
        return spriteData(new int[][] {
            frame(0, 0, 8, 8, 4, -10), frame(0, 0, 4, 4, -2, -8),
            frame(0, 0, 6, 6, -3, -9), frame(0, 0, 8, 8, -4, -10) },
            new int[0][]);
    }

    /** 97 glyphs, 5 wide in a line 8 high, each drawn one pixel below its anchor. */
    private static byte[] fontData() throws IOException {
        int[][] frames = new int[97][];
        for (int i = 0; i < 97; i++) {
            // A 5x7 cell with pivotY 1 in a 5x8 box anchored at (0, 0). With no sequences the data
            // is 6 header bytes plus 20 bytes per glyph.
            frames[i] = new int[] { 0, 0, 5, 7, 0, 1, 5, 8, 0, 0 };
        }
        return spriteData(frames, new int[0][]);
    }

    /**
     * Two unused shorts, columns, rows, the tile bytes, then the entry count, unit count and stage,
     * and six bytes an entry: slot, type, column, row, width, height.
     */
    private static byte[] level(int index) throws IOException {
        // Every row is taken to be as long as the first: a shorter row throws
        // StringIndexOutOfBoundsException and extra characters in a longer one are ignored.
        String[] map = LEVELS[index];
        int rows = map.length;
        int columns = map[0].length();
        // Entries get their own buffer because their count goes before them but is known only
        // after the whole map is scanned.
        ByteArrayOutputStream entryBytes = new ByteArrayOutputStream();
        DataOutputStream entries = new DataOutputStream(entryBytes);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(0);
        out.writeShort(0);
        // Sizes are single bytes, so maps must stay within 255 columns and rows; the widest here
        // is 22 x 16.
        out.writeByte(columns);
        out.writeByte(rows);
        // Slot counters: the player takes slot 0 and enemies count from 1, items from 32 and
        // objects from 64, in reading order.
        int nextUnit = 1;
        int nextItem = 32;
        int nextObject = 64;
        int entryCount = 0;
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                char c = map[row].charAt(column);
                int slot = -1;
                int type = 0;
                int width = 1;
                switch (c) {
                    // Wall characters write their own tile byte, and continue skips the floor byte
                    // and the entry below.
                    case '#':
                        out.writeByte(0x24);
                        continue;
                    case '=':
                        out.writeByte(0x25);
                        continue;
                    case '_':
                        out.writeByte(0x64);
                        continue;
                    case 'P':
                        slot = 0;
                        break;
                    case '1':
                    case '2':
                    case '3':
                        slot = nextUnit++;
                        // The digit is the enemy type: '2' gives type 2.
                        type = c - '0';
                        break;
                    case 'o':
                    case 'x':
                    case 'D':
                        slot = nextObject++;
                        // 'o' gives 64, 'x' gives 75 and 'D' gives 66, the 32-wide frame, two
                        // tiles wide. The '-' after a 'D' matches nothing here, so it becomes
                        // plain floor with no entry.
                        type = c == 'o' ? 64 : c == 'x' ? 75 : 66;
                        width = c == 'D' ? 2 : 1;
                        break;
                    default:
                        // Item type is 32 plus the position in "abcs*h": a 32, b 33, c 34, s 35, *
                        // 36, h 37. Any other character, '.' included, is plain floor.
                        int item = "abcs*h".indexOf(c);
                        if (item >= 0) {
                            slot = nextItem++;
                            type = 32 + item;
                        }
                        break;
                }
                // Every tile that is not a wall gets the same floor byte, including those under
                // the player, units, items and objects.
                out.writeByte(0x08);
                if (slot >= 0) {
                    // Every entry is one tile high; only objects from 'D' are wider.
                    entries.write(new byte[] { (byte) slot, (byte) type, (byte) column, (byte) row, (byte) width, 1 });
                    entryCount++;
                }
            }
        }
        out.writeByte(entryCount);
        // nextUnit ends as the unit count including the player. Level 0 has 'P' and two '1's, so
        // it writes 3.
        out.writeByte(nextUnit);
        // The stage is one more than the level index, so level 0 writes 1.
        out.writeByte(index + 1);
        entryBytes.writeTo(out);
        return bytes.toByteArray();
    }
}
