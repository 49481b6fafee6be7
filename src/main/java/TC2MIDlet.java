/*
 * Runs a handset game as a MIDlet: it loads a packed resource file of strings and container
 * offsets, builds list and form screens, switches among them by a numbered screen state, and keeps
 * settings and a saved game in two record stores. Menu and form changes go through showScreen,
 * which records previousScreen, pauses the level canvas when it is left and tries to start music
 * through playMusic, while commandAction dispatches on screenState to pick the next screen. A
 * background thread started by startApp polls playMusic every half second until destroyApp sets
 * destroyed. State carried between levels lives in the plain player fields, and the map, per-unit
 * and per-slot tables hold a level in progress; endLevel copies unit 0 back into the carried
 * fields on a win. saveGame writes the carried fields while hasSave is set and the level tables
 * only while inGame is also set, and loadResources must run before any getString call because
 * screen texts come from the pack it fills.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class TC2MIDlet extends MIDlet implements Runnable, CommandListener, SoundListener {

    // --- Display and screens ---
    private Display display;
    /**
     * Displayable last put on the display by showScreen; commandAction ignores commands from any
     * other displayable, and startApp, pauseApp and showScreen compare it with gameScreen to
     * decide whether to resume or pause the level.
     */
    private Displayable currentScreen;
    /**
     * Level canvas, created once in initScreens; saveGame, endLevel, quitGame and the options menu
     * call into it, so it has to exist before any of them runs.
     */
    private LevelCanvas gameScreen;
    /**
     * Intro canvas; showScreen(1) sets it to null the first time the main menu is reached from
     * state 9, after which showScreen(9) sends the player to the main menu instead.
     */
    private IntroCanvas introScreen;
    /**
     * Created by the first showScreen(12) and reused by later calls.
     */
    private SplashCanvas splashScreen;
    /**
     * Form for screen state 4, built once by buildLoadingForm and reused for every load.
     */
    private Form loadingForm;
    /**
     * Gauge on loadingForm with a range of 0 to 100, driven through setGaugeValue.
     */
    private Gauge progressGauge;
    /**
     * Screen the options menu (state 2) was opened from; its first item and BACK return there.
     * showScreen leaves it unchanged when state 2 is re-entered from the notice, sound or level
     * text screens, so those detours do not overwrite it.
     */
    private int lastMenuScreen;
    /**
     * screenState at the start of the last showScreen call; BACK on screens 10, 11, 13 and 57
     * upward returns here. Example: going from the main menu 1 to the sound menu 13 leaves
     * previousScreen at 1.
     */
    private int previousScreen;

    // --- State flags ---
    public int screenState;
    /**
     * When set, destroyApp shows an error alert for five seconds before finishing; initScreens
     * sets it when the intro resources fail to load.
     */
    public boolean criticalError = false;
    /**
     * Set first in destroyApp; ends the polling loop in run on its next pass.
     */
    private boolean destroyed = false;

    // --- Music ---
    public Sound music;

    // --- Resource pack ---
    private static byte[] resourceData;
    /**
     * Length of the entry last opened by openResource.
     */
    private static int resourceLength = 0;

    /**
     * Held by playMusic so the state check and the play call happen as one step, whether they come
     * from the polling thread, toggleSound or a screen change.
     */
    public Object soundLock = new Object();

    // --- Saved game and global state ---
    public boolean hasSave = false;
    /**
     * True while a level is in progress; saveGame and loadFullGame include the map and unit tables
     * only when it is set, and continueGame uses it to choose between restoring a level and
     * showing the level's text screen.
     */
    public boolean inGame = false;
    /** Game clock in ms, advanced by capped frame deltas. */
    public int gameTime = 0;
    /** Last frame delta in ms, at most 150. */
    public int frameDelta = 0;

    /** Current level, 0 to 19. */
    public byte levelIndex;

    /**
     * Read by playMusic, flipped by toggleSound and stored in the settings record; startApp sets
     * it to true before loadSettings may overwrite it.
     */
    public boolean musicOn;
    /**
     * playMusic starts nothing while this is set.
     */
    public boolean paused;

    /**
     * Last name entered for a high score; prefilled into the name input and saved with the
     * settings.
     */
    private String playerName = new String();
    /**
     * Five names parallel to highScores; startApp fills them with empty strings before
     * loadSettings, so saveSettings has a string to write for each even when no settings record
     * was stored.
     */
    private String[] highScoreNames = new String[5];
    /**
     * Five scores in descending order, kept sorted by addHighScore; a zero marks an empty entry
     * for buildHighScores and qualifiesForHighScore.
     */
    private int[] highScores = new int[5];

    // --- Map ---
    /** Map width in tiles. */
    public byte mapWidth;
    /** Map height in tiles. */
    public byte mapHeight;
    /** Tile bytes, indexed [row][column]. */
    public byte[][] mapTiles;
    /** Slot of the unit or map object on each tile, or -1. */
    public byte[][] mapOccupants;
    /** Slot of the item on each tile, or -1. */
    public byte[][] mapItems;

    // --- Player state carried between levels ---
    /** Stage byte read from the level file. */
    public byte stage;
    /** Score at the start of the current level. */
    public int score;
    /** Player's maximum health. */
    public short maxHealth;
    /** Player's health. */
    public short health;
    /** Player's shield. */
    public short shield;
    /** Player's selected weapon kind. */
    public byte currentWeapon;
    /** One bit per weapon kind the player owns. */
    public byte ownedWeapons;
    /** Total rounds per weapon kind, loaded ones included. */
    public byte[] ammo = new byte[3];
    /** Rounds in the clip per weapon kind. */
    public byte[] clipAmmo = new byte[3];
    /** Score while a level is played. */
    public int levelScore;
    /** Number of units in the level; unit 0 is the player. */
    public byte unitCount;

    // --- Per-unit tables, indexed by unit ---
    /** 0 idle, 2 walking, 3 attack, 4 hit, 5 dying, 6 removed. */
    public byte[] unitState;
    /** Game time at which the unit entered its state. */
    public int[] unitStateTime;
    /** Enemy AI mode: -1 not set, 0 idle, 1 searching, 2 chasing. */
    public byte[] unitAiMode;
    /** Game time at which the enemy entered its AI mode. */
    public int[] unitAiModeTime;
    /** Maximum health. */
    public short[] unitMaxHealth;
    /**
     * Player's shield while a level is played. Saved in the header and copied into shield when a
     * level is won.
     */
    public short levelShield;
    /** Health. */
    public short[] unitHealth;
    /** Facing direction. */
    public byte[] unitFacing;
    /** Direction of the move in progress, or -1. */
    public byte[] unitMoveDirection;
    /** Requested step direction, or -1. */
    public byte[] unitStep;

    // --- Weapon timers, muzzle flash and position ---
    public int[][] weaponTimerEnd;
    /**
     * Per-unit end time of the flash, written and read as one int per unit.
     */
    public int[] flashEndTime;
    /**
     * Four ints per unit. saveGame writes these slots through writeSpriteState rather than from
     * this array.
     */
    public int[][] savedSpriteStates;
    /**
     * Per-unit position, written and read as plain ints by saveGame and loadFullGame.
     */
    public int[] unitX;
    /**
     * Paired with unitX; loadFullGame sizes both arrays to unitCount.
     */
    public int[] unitY;

    // --- Per-slot tables: units below 32, items 32 to 63, map objects from 64 ---
    public byte[] slotColumn;
    /**
     * Row of each of the 128 slots, paired with slotColumn; all 128 entries are saved however many
     * are in use.
     */
    public byte[] slotRow;
    /**
     * Type byte of each slot, stored next to its column and row in the save record.
     */
    public byte[] slotType;

    /**
     * Saved and restored with the level data, between levelScore and collectedCount.
     */
    public byte collectibleCount;
    /**
     * Saved and restored right after collectibleCount.
     */
    public byte collectedCount;
    /**
     * Per-unit selected weapon kind; endLevel copies entry 0 into currentWeapon when the player
     * wins.
     */
    public byte[] unitWeapon;
    /**
     * Total rounds per unit and weapon kind, sized [unitCount][3]; row 0 becomes ammo on a win.
     */
    public byte[][] unitAmmo;
    /**
     * Clip rounds per unit and weapon kind, sized [unitCount][3]; row 0 becomes clipAmmo on a win.
     */
    public byte[][] unitClipAmmo;
    /**
     * Per-unit owned-weapon bits; entry 0 becomes ownedWeapons on a win.
     */
    public byte[] unitOwnedWeapons;
    /** Hit animation frame, or -1. */
    public byte[] unitHitFrame;
    /**
     * Per unit and weapon kind, the flag stored next to the matching weaponTimerEnd entry; both
     * are saved together.
     */
    public boolean[][] weaponTimerActive;

    // --- Per-unit display flags ---
    /** The unit is drawn. */
    public boolean[] unitShown;
    /** The unit's weapon is drawn. */
    public boolean[] unitWeaponShown;
    /** The unit keeps its facing while it walks. */
    public boolean[] unitFacingLocked;

    // --- Save lock ---
    private Object saveLock = new Object();

    /**
     * Starts the application, or resumes it after a pause.
     */
    public final void startApp() {
        // display is null only on the first call, so the setup below runs once; later calls come
        // after pauseApp and at most resume the level canvas.
        if (display == null) {
            musicOn = true;
            display = Display.getDisplay(this);
            // The resource pack must be loaded first.
            loadResources("/s.v");
            // initScreens and buildLoadingForm both read texts through getString, so they follow
            // loadResources.
            initScreens();
            buildLoadingForm();
            // Empty names are set before loadSettings so that, with no settings record,
            // saveSettings later writes empty strings instead of failing on null.
            for (int i = 0; i < 5; i++) {
                highScoreNames[i] = "";
            }
            loadSettings();
            // Only the save header is read here; the map and unit tables wait for loadFullGame
            // when the player continues a level.
            loadGame();
            try {
                // The music is entry 0 of the container named by string 104, played as a tone
                // sequence; if it fails to load, music stays null and playMusic does nothing.
                if (music == null) {
                    this.music = new Sound(readResource(104, 0), Sound.FORMAT_TONE);
                    music.setSoundListener(this);
                }
            } catch (IOException e) {}
            // The intro is made current before the polling thread starts, so run's first check
            // already finds it as currentScreen.
            showScreen(9);
            new Thread(this).start();
        }
        // When the MIDlet resumes, the level restarts only if it was the screen on display.
        if (gameScreen == currentScreen) {
            gameScreen.resumeGame();
        }
    }

    /**
     * Pauses the application.
     */
    public final void pauseApp() {
        // Only the level canvas has running state to stop; other screens are left as they are.
        if (gameScreen == currentScreen) {
            gameScreen.pauseGame();
        }
        notifyPaused();
    }

    /**
     * Destroys the application, saving settings and game first.
     */
    public final void destroyApp(boolean unconditional) {
        // Set before anything else so the run loop ends on its next pass.
        destroyed = true;
        if (music != null) {
            music.release();
            music = null;
        }

        // Settings and game are written only when the level canvas exists, since saveGame calls
        // into it; any exception while saving is swallowed so notifyDestroyed is still reached.
        if (gameScreen != null) {
            try {
                // Tell the game canvas to stop.
                gameScreen.requestExit();
                saveSettings();
                saveGame();

                // showAlert sleeps for the whole timeout, so this holds back notifyDestroyed by
                // five seconds.
                if (criticalError) {
                    showAlert(AlertType.ERROR, "Critical Error", "A critical error has occurred.", 5000);
                }
            } catch (Exception e) {} finally {
                gameScreen = null;
            }
        }
        notifyDestroyed();
    }

    /**
     * Quits from inside the MIDlet through destroyApp, so settings and game are saved first.
     */
    public final void exit() {
        destroyApp(false);
    }

    // ==========================================
    //  Resources
    // ==========================================

    // --- Read the resource pack ---
    private void loadResources(String path) {
        DataInputStream stream = null;
        InputStream inputStream = null;
        try {
            // The pack is read whole into the static resourceData, which getString then indexes
            // for every text.
            inputStream = getClass().getResourceAsStream(path);
            stream = new DataInputStream(inputStream);
            // The size stored at the start includes these 4 bytes.
            int size = stream.readInt() - 4;
            resourceData = new byte[size];
            stream.readFully(resourceData);
        } catch (Throwable t) {
            // Any failure, a missing file included, ends the MIDlet.
            exit();
        } finally {
            closeStream(stream);
            closeStream(inputStream);
        }
    }

    // --- String from the offset table ---
    public static final String getString(int index) {
        // The pack starts with a table of 16-bit big-endian offsets, two bytes per entry; entries
        // index and index + 1 give a string's start and end. Example: index 3 reads bytes 6 to 9,
        // and offsets 300 and 310 give a 10-byte string.
        int baseIndex = index << 1;

        // Start and end of the string.
        int start = resourceData[baseIndex] << 8 & 0xFF00 | resourceData[baseIndex + 1] & 255;
        // Each byte is masked before combining so a byte above 127 is not sign-extended: bytes
        // 0x01 and 0x2C give 0x012C, that is 300.
        int end = resourceData[baseIndex + 2] << 8 & 0xFF00 | resourceData[baseIndex + 3] & 255;

        // The bytes are converted with the platform's default character encoding.
        String text = new String(resourceData, start, end - start);

        // '^' stands for a line break.
        return text.replace('^', '\n');
    }

    // --- Close streams ---
    public static final void closeStream(InputStream stream) {
        // Null is accepted so finally blocks can close streams that were never opened.
        try {
            if (stream != null) stream.close();
        } catch (Exception e) {
            // Errors on close are ignored.
        }
    }

    /**
     * Output counterpart of closeStream, with the same null handling and ignored errors.
     */
    private static void closeOutput(OutputStream stream) {
        try {
            if (stream != null) stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * The alert is shown and then the calling thread sleeps for the timeout, so the call returns
     * only once the alert's time is up.
     */
    private void showAlert(AlertType type, String title, String message, int timeout) {
        Alert alert = new Alert(title);
        alert.setTimeout(timeout);
        alert.setString(message);
        alert.setType(type);
        display.setCurrent(alert);

        // Sleep until the alert times out.
        sleep(timeout);
    }

    // --- Sleep ---
    private static void sleep(int millis) {
        // Used by showAlert; an interruption only ends the wait early.
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Interruptions are ignored.
        }
    }

    // --- Byte order ---
    public static short swapBytes(short value) {
        // Reverses the two bytes of a 16-bit value. Example: 0xABCD; the low byte 0xCD moves up to
        // 0xCD00, the high byte masked as 0xAB00 shifts down to 0xAB, giving 0xCDAB. The 0xFF00
        // mask drops the sign-extension bits of a negative short before the shift.
        return (short) ((value & 255) << 8 | (value & 0xFF00) >> 8);
    }

    // --- Tile of a 16.16 fixed-point position ---
    public static final int fixedToTile(int value) {
        // Integer part of a 16.16 value. Non-negative values drop the 16 fraction bits: 0x28000
        // (2.5) gives 2. Negative values get 1 added to the arithmetic shift: -0x18000 (-1.5)
        // shifts to -2 and becomes -1, and -0x8000 (-0.5) becomes 0.
        if (value >= 0) {
            return value >> 16;
        }
        return (value >> 16) + 1;
    }

    // ==========================================
    //  Resource containers
    // ==========================================

    // Opens entry subIndex of the container named by string resIndex, positioned at its start,
    // and records its length.
    public static DataInputStream openResource(int resIndex, int subIndex) throws IOException {
        // The container's file name is itself a string from the pack; the stream is opened through
        // the String class's getResourceAsStream.
        String resourceName = getString(resIndex);
        InputStream inputStream = resourceName.getClass().getResourceAsStream(resourceName);
        DataInputStream stream = new DataInputStream(inputStream);

        // Header layout: entry count, total size, then one int offset per entry. Offsets count
        // from the start of the file, so entry 0 begins just after the 8 + 4 * count byte header.
        int count = stream.readInt();
        int totalSize = stream.readInt();

        int startOffset = 0;
        int endOffset = 0;

        // Every offset is read, not just the two needed, which leaves the stream at the end of the
        // header; an entry ends where the next entry's offset begins.
        for (int i = 0; i < count; i++) {
            int offset = stream.readInt();
            if (i == subIndex) {
                startOffset = offset;
            } else if (i == subIndex + 1) {
                endOffset = offset;
            }
        }

        // The last entry has no following offset, so its end is the total size. Example: count 3,
        // offsets 20, 50 and 90, total 120: entry 2 spans 90 to 120, a length of 30.
        if (endOffset == 0) {
            endOffset = totalSize;
        }

        // Kept in a static field, so the caller must use it before opening another entry;
        // readResource sizes its buffer from it.
        resourceLength = endOffset - startOffset;

        // The stream now sits at the end of the header. In the example above, entry 1 starts at 50
        // and the header is 8 + 12 = 20 bytes, so 30 bytes are skipped; entry 0 needs no skip.
        int skipBytes = startOffset - (8 + 4 * count);
        if (skipBytes > 0) {
            stream.skipBytes(skipBytes);
        }

        // The caller owns the returned stream and closes it.
        return stream;
    }

    // Reads one container entry as bytes.
    private static byte[] readResource(int resIndex, int subIndex) throws IOException {
        // Reads exactly resourceLength bytes, the length openResource just recorded, and closes
        // the stream even when reading fails.
        DataInputStream stream = null;
        byte[] buffer = null;
        try {
            stream = openResource(resIndex, subIndex);
            buffer = new byte[resourceLength];
            stream.readFully(buffer);
        } finally {
            closeStream(stream);
        }
        return buffer;
    }

    // --- Image from a container entry ---
    public static Image loadImage(int resIndex, int subIndex) throws IOException {
        // Decodes the whole entry with Image.createImage, so it must hold an image format the
        // platform accepts.
        byte[] data = readResource(resIndex, subIndex);
        return Image.createImage(data, 0, data.length);
    }

    // --- Sprite data from a container entry ---
    public static SpriteData loadSpriteData(int resIndex, int subIndex) throws IOException {
        // SpriteData reads straight from the positioned stream; the stream is closed whether the
        // constructor returns or throws.
        DataInputStream stream = null;
        try {
            stream = openResource(resIndex, subIndex);
            return new SpriteData(stream);
        } finally {
            closeStream(stream);
        }
    }

    /**
     * SoundListener callback; nothing to do.
     */
    public final void soundStateChanged(Sound sound, int state) {
    }

    /**
     * Starts the music when it may play.
     */
    private void playMusic() {
        // Called from the polling thread, from toggleSound and after each screen change. Nothing
        // happens when the music is already playing, so repeated calls do not restart it.
        synchronized (soundLock) {
            // No music on screens 9, 3 and 12.
            if (screenState != 9 && screenState != 3 && screenState != 12) {
                if (music != null) {
                    int musicState = music.getState();
                    if (musicState != Sound.SOUND_PLAYING) {
                        // Only with music on and the game not paused.
                        if (musicOn && !paused) {
                            // 0 loops forever.
                            music.play(0);
                        }
                    }
                }
            }
        }
    }

    // ==========================================
    //  Saving and loading
    // ==========================================

    private void setHasSave(boolean val) {
        if (val == hasSave) {
            return;
        }
        hasSave = val;
    }

    /**
     * Reads only the save header: the flag, then inGame, timers, level, score, player stats and
     * the two three-byte ammo arrays, 31 bytes in all. A missing store makes openRecordStore
     * throw, which lands in the catch and clears hasSave.
     */
    private boolean loadGame() {
        boolean success = false;
        synchronized (saveLock) {
            RecordStore store = null;
            ByteArrayInputStream byteStream = null;
            DataInputStream dataStream = null;
            try {
                if ((store = RecordStore.openRecordStore("tc2.dat", false)) != null) {
                    byte[] b = store.getRecord(1);
                    byteStream = new ByteArrayInputStream(b);
                    dataStream = new DataInputStream(byteStream);
                    // The first byte tells whether anything follows; a record written after
                    // quitGame holds only this false byte.
                    boolean checkHasSave = dataStream.readBoolean();
                    setHasSave(checkHasSave);

                    if (checkHasSave) {
                        this.inGame = dataStream.readBoolean();
                        this.gameTime = dataStream.readInt();
                        this.frameDelta = dataStream.readInt();
                        this.levelIndex = dataStream.readByte();
                        this.score = dataStream.readInt();
                        this.shield = dataStream.readShort();
                        this.maxHealth = dataStream.readShort();
                        this.health = dataStream.readShort();
                        this.currentWeapon = dataStream.readByte();
                        this.ownedWeapons = dataStream.readByte();
                        this.levelShield = dataStream.readShort();
                        
                        if (this.ammo == null) {
                            this.ammo = new byte[3];
                        }
                        if (this.clipAmmo == null) {
                            this.clipAmmo = new byte[3];
                        }
                        
                        dataStream.read(this.ammo, 0, 3);
                        dataStream.read(this.clipAmmo, 0, 3);
                    }
                    // success means the record was read, not that a save exists; hasSave carries
                    // that.
                    success = true;
                }
            } catch (Exception e) {
                setHasSave(false);
            } finally {
                try {
                    if (store != null) {
                        store.closeRecordStore();
                    }
                } catch (RecordStoreException e) {
                }
                closeStream(byteStream);
                closeStream(dataStream);
            }
        }
        return success;
    }

    /**
     * Reads the same header as loadGame and, when inGame is set, rebuilds the map and every
     * per-unit table from the record. continueGame calls it before telling the level canvas to
     * load.
     */
    private boolean loadFullGame() {
        boolean success = false;
        synchronized (saveLock) {
            RecordStore store = null;
            ByteArrayInputStream byteStream = null;
            DataInputStream dataStream = null;
            try {
                if ((store = RecordStore.openRecordStore("tc2.dat", false)) != null) {
                    byte[] b = store.getRecord(1);
                    byteStream = new ByteArrayInputStream(b);
                    dataStream = new DataInputStream(byteStream);
                    boolean checkHasSave = dataStream.readBoolean();
                    setHasSave(checkHasSave);

                    if (checkHasSave) {
                        this.inGame = dataStream.readBoolean();
                        this.gameTime = dataStream.readInt();
                        this.frameDelta = dataStream.readInt();
                        this.levelIndex = dataStream.readByte();
                        this.score = dataStream.readInt();
                        this.shield = dataStream.readShort();
                        this.maxHealth = dataStream.readShort();
                        this.health = dataStream.readShort();
                        this.currentWeapon = dataStream.readByte();
                        this.ownedWeapons = dataStream.readByte();
                        this.levelShield = dataStream.readShort();
                        
                        if (this.ammo == null) {
                            this.ammo = new byte[3];
                        }
                        if (this.clipAmmo == null) {
                            this.clipAmmo = new byte[3];
                        }
                        
                        dataStream.read(this.ammo, 0, 3);
                        dataStream.read(this.clipAmmo, 0, 3);

                        if (this.inGame) {
                            // Width and height are signed bytes, and the arrays are rebuilt at the
                            // stored size rather than reused.
                            this.mapWidth = dataStream.readByte();
                            this.mapHeight = dataStream.readByte();
                            // mapHeight rows of mapWidth tiles each.
                            this.mapTiles = new byte[mapHeight][this.mapWidth];
                            this.mapOccupants = new byte[mapHeight][this.mapWidth];
                            this.mapItems = new byte[mapHeight][this.mapWidth];
                            // Rows are interleaved in the record: for each row its tiles, then its
                            // occupants, then its items. Example: a 20 by 15 map takes 2 + 3 * 20
                            // * 15 = 902 bytes.
                            for (int i = 0; i < this.mapHeight; i++) {
                                dataStream.read(this.mapTiles[i], 0, this.mapWidth);
                                dataStream.read(this.mapOccupants[i], 0, this.mapWidth);
                                dataStream.read(this.mapItems[i], 0, this.mapWidth);
                            }

                            this.stage = dataStream.readByte();
                            this.levelScore = dataStream.readInt();
                            this.collectibleCount = dataStream.readByte();
                            this.collectedCount = dataStream.readByte();
                            this.unitCount = dataStream.readByte();

                            // All 128 slots are stored, 384 bytes, whatever unitCount is.
                            this.slotColumn = new byte[128];
                            this.slotRow = new byte[128];
                            this.slotType = new byte[128];
                            for (int i = 0; i < 128; i++) {
                                this.slotColumn[i] = dataStream.readByte();
                                this.slotRow[i] = dataStream.readByte();
                                this.slotType[i] = dataStream.readByte();
                            }

                            // Every per-unit array is sized to unitCount, so unit indexes run from
                            // 0 to unitCount - 1.
                            this.unitState = new byte[this.unitCount];
                            this.unitStateTime = new int[this.unitCount];
                            this.unitAiMode = new byte[this.unitCount];
                            this.unitAiModeTime = new int[this.unitCount];
                            this.unitMaxHealth = new short[this.unitCount];
                            this.unitHealth = new short[this.unitCount];
                            this.unitFacing = new byte[this.unitCount];
                            this.unitMoveDirection = new byte[this.unitCount];
                            this.unitStep = new byte[this.unitCount];
                            this.flashEndTime = new int[this.unitCount];
                            this.unitX = new int[this.unitCount];
                            this.unitY = new int[this.unitCount];
                            this.unitWeapon = new byte[this.unitCount];
                            this.unitOwnedWeapons = new byte[this.unitCount];
                            this.unitShown = new boolean[this.unitCount];
                            this.unitWeaponShown = new boolean[this.unitCount];
                            this.unitFacingLocked = new boolean[this.unitCount];

                            this.unitAmmo = new byte[this.unitCount][3];
                            this.unitClipAmmo = new byte[this.unitCount][3];
                            this.weaponTimerEnd = new int[this.unitCount][3];
                            this.weaponTimerActive = new boolean[this.unitCount][3];
                            this.unitHitFrame = new byte[this.unitCount];

                            this.savedSpriteStates = new int[this.unitCount][4];

                            // Each unit takes 71 bytes in this order, which must match saveGame
                            // field for field; 12 units, for example, take 852 bytes.
                            for (int i = 0; i < this.unitCount; i++) {
                                this.unitState[i] = dataStream.readByte();
                                this.unitStateTime[i] = dataStream.readInt();
                                this.unitAiMode[i] = dataStream.readByte();
                                this.unitAiModeTime[i] = dataStream.readInt();
                                this.unitMaxHealth[i] = dataStream.readShort();
                                this.unitHealth[i] = dataStream.readShort();
                                this.unitFacing[i] = dataStream.readByte();
                                this.unitMoveDirection[i] = dataStream.readByte();
                                this.unitStep[i] = dataStream.readByte();
                                this.flashEndTime[i] = dataStream.readInt();
                                this.unitX[i] = dataStream.readInt();
                                this.unitY[i] = dataStream.readInt();
                                // These four ints are the ones writeSpriteState produced when
                                // saving.
                                this.savedSpriteStates[i][0] = dataStream.readInt();
                                this.savedSpriteStates[i][1] = dataStream.readInt();
                                this.savedSpriteStates[i][2] = dataStream.readInt();
                                this.savedSpriteStates[i][3] = dataStream.readInt();
                                this.unitWeapon[i] = dataStream.readByte();
                                this.unitOwnedWeapons[i] = dataStream.readByte();
                                this.unitShown[i] = dataStream.readBoolean();
                                this.unitWeaponShown[i] = dataStream.readBoolean();
                                this.unitFacingLocked[i] = dataStream.readBoolean();
                                // Per weapon kind: timer end, total rounds, clip rounds and timer
                                // flag, 7 bytes each.
                                for (int j = 0; j < 3; j++) {
                                    this.weaponTimerEnd[i][j] = dataStream.readInt();
                                    this.unitAmmo[i][j] = dataStream.readByte();
                                    this.unitClipAmmo[i][j] = dataStream.readByte();
                                    this.weaponTimerActive[i][j] = dataStream.readBoolean();
                                }
                            }
                        }
                    }
                    success = true;
                }
            } catch (Exception e) {
                // Any read failure, a short record included, clears hasSave, so the next main menu
                // drops the continue item.
                setHasSave(false);
            } finally {
                try {
                    if (store != null) {
                        store.closeRecordStore();
                    }
                } catch (RecordStoreException e) {
                }
                closeStream(byteStream);
                closeStream(dataStream);
            }
        }
        return success;
    }

    /**
     * Writes the header while hasSave is set and the level tables while inGame is also set; with
     * hasSave clear the record is a single false byte.
     */
    private boolean saveGame() {
        boolean success = false;

        // In a level whose data is already released, nothing is written.
        if (hasSave && inGame && (this.mapTiles == null || this.slotColumn == null || this.unitState == null || this.weaponTimerEnd == null)) {
            // Returning true here leaves the stored record as it was.
            return true;
        }

        synchronized (this.saveLock) {
            RecordStore store = null;
            ByteArrayOutputStream byteStream = null;
            DataOutputStream dataStream = null;

            // Runs before the record is built, even when writing then fails.
            this.gameScreen.releaseImages();

            try {
                // true creates the store when it is missing.
                store = RecordStore.openRecordStore("tc2.dat", true);
                byteStream = new ByteArrayOutputStream();
                dataStream = new DataOutputStream(byteStream);

                dataStream.writeBoolean(this.hasSave);
                if (this.hasSave) {
                    dataStream.writeBoolean(this.inGame);
                    dataStream.writeInt(this.gameTime);
                    dataStream.writeInt(this.frameDelta);
                    dataStream.writeByte(this.levelIndex);
                    dataStream.writeInt(this.score);
                    dataStream.writeShort(this.shield);
                    dataStream.writeShort(this.maxHealth);
                    dataStream.writeShort(this.health);
                    dataStream.writeByte(this.currentWeapon);
                    dataStream.writeByte(this.ownedWeapons);
                    dataStream.writeShort(this.levelShield);
                    dataStream.write(this.ammo, 0, 3);
                    dataStream.write(this.clipAmmo, 0, 3);

                    if (this.inGame) {
                        dataStream.writeByte(this.mapWidth);
                        dataStream.writeByte(this.mapHeight);
                        for (int i = 0; i < this.mapHeight; ++i) {
                            // Same row interleaving that loadFullGame reads back.
                            dataStream.write(this.mapTiles[i], 0, this.mapWidth);
                            dataStream.write(this.mapOccupants[i], 0, this.mapWidth);
                            dataStream.write(this.mapItems[i], 0, this.mapWidth);
                        }

                        dataStream.writeByte(this.stage);
                        dataStream.writeInt(this.levelScore);
                        dataStream.writeByte(this.collectibleCount);
                        dataStream.writeByte(this.collectedCount);
                        dataStream.writeByte(this.unitCount);

                        // Written for all 128 slots, matching the fixed count the loader reads.
                        for (int i = 0; i < 128; ++i) {
                            dataStream.writeByte(this.slotColumn[i]);
                            dataStream.writeByte(this.slotRow[i]);
                            dataStream.writeByte(this.slotType[i]);
                        }

                        for (int i = 0; i < this.unitCount; ++i) {
                            dataStream.writeByte(this.unitState[i]);
                            dataStream.writeInt(this.unitStateTime[i]);
                            dataStream.writeByte(this.unitAiMode[i]);
                            dataStream.writeInt(this.unitAiModeTime[i]);
                            dataStream.writeShort(this.unitMaxHealth[i]);
                            dataStream.writeShort(this.unitHealth[i]);
                            dataStream.writeByte(this.unitFacing[i]);
                            dataStream.writeByte(this.unitMoveDirection[i]);
                            dataStream.writeByte(this.unitStep[i]);
                            dataStream.writeInt(this.flashEndTime[i]);
                            dataStream.writeInt(this.unitX[i]);
                            dataStream.writeInt(this.unitY[i]);

                            // The loader reads exactly four ints back into savedSpriteStates at
                            // this position, so writeSpriteState must write four ints and nothing
                            // else.
                            this.gameScreen.writeSpriteState(dataStream, i);
                            dataStream.writeByte(this.unitWeapon[i]);
                            dataStream.writeByte(this.unitOwnedWeapons[i]);
                            dataStream.writeBoolean(this.unitShown[i]);
                            dataStream.writeBoolean(this.unitWeaponShown[i]);
                            dataStream.writeBoolean(this.unitFacingLocked[i]);

                            for (int j = 0; j < 3; j++) {
                                dataStream.writeInt(this.weaponTimerEnd[i][j]);
                                dataStream.writeByte(this.unitAmmo[i][j]);
                                dataStream.writeByte(this.unitClipAmmo[i][j]);
                                dataStream.writeBoolean(this.weaponTimerActive[i][j]);
                            }
                        }
                    }
                }

                byte[] bytes = byteStream.toByteArray();
                // An empty store hands out ID 1 next, so the first save adds record 1 and later
                // saves overwrite it; both loaders read record 1.
                if (store.getNextRecordID() == 1) {
                    store.addRecord(bytes, 0, bytes.length);
                } else {
                    store.setRecord(1, bytes, 0, bytes.length);
                }
                success = true;

            } catch (Throwable t) {
                // On any failure the whole store is deleted, so the next load finds no store and
                // clears hasSave instead of reading a partial record.
                try {
                    RecordStore.deleteRecordStore("tc2.dat");
                } catch (RecordStoreException e) {
                }
            } finally {
                try {
                    if (store != null) {
                        store.closeRecordStore();
                    }
                } catch (RecordStoreException e) {
                    // Errors on close are ignored.
                }
                closeOutput(dataStream);
                closeOutput(byteStream);
            }
        }

        return success;
    }

    /**
     * Record layout: music flag, player name, then five name and score pairs. If the store is
     * missing or short, fields read before the failure keep their new values and the rest keep
     * their defaults.
     */
    private boolean loadSettings() {
        boolean success = false;
        synchronized (saveLock) {
            RecordStore store = null;
            ByteArrayInputStream byteStream = null;
            DataInputStream dataStream = null;
            try {
                if ((store = RecordStore.openRecordStore("tc2Settings.dat", false)) != null) {
                    byte[] b = store.getRecord(1);
                    byteStream = new ByteArrayInputStream(b);
                    dataStream = new DataInputStream(byteStream);
                    this.musicOn = dataStream.readBoolean();
                    this.playerName = dataStream.readUTF();
                    for (int i = 0; i < 5; i++) {
                        this.highScoreNames[i] = dataStream.readUTF();
                        this.highScores[i] = dataStream.readInt();
                    }
                    success = true;
                }
            } catch (Exception e) {
            } finally {
                try {
                    if (store != null) {
                        store.closeRecordStore();
                    }
                } catch (RecordStoreException e) {
                }
                closeStream(byteStream);
                closeStream(dataStream);
            }
        }
        return success;
    }

    /**
     * Writes the layout loadSettings reads into record 1 of its own store; on failure the store is
     * deleted, as saveGame does with its own.
     */
    private boolean saveSettings() {
        boolean success = false;
        synchronized (saveLock) {
            RecordStore store = null;
            ByteArrayOutputStream byteStream = null;
            DataOutputStream dataStream = null;
            try {
                store = RecordStore.openRecordStore("tc2Settings.dat", true);
                byteStream = new ByteArrayOutputStream();
                dataStream = new DataOutputStream(byteStream);
                dataStream.writeBoolean(this.musicOn);
                dataStream.writeUTF(this.playerName);
                for (int i = 0; i < 5; i++) {
                    dataStream.writeUTF(this.highScoreNames[i]);
                    dataStream.writeInt(this.highScores[i]);
                }
                byte[] b = byteStream.toByteArray();
                if (store.getNextRecordID() == 1) store.addRecord(b, 0, b.length);
                else store.setRecord(1, b, 0, b.length);
                success = true;
            } catch (Throwable t) {
                try {
                    RecordStore.deleteRecordStore("tc2Settings.dat");
                } catch (RecordStoreException e) {
                }
            } finally {
                try {
                    if (store != null) store.closeRecordStore();
                } catch (RecordStoreException e) {
                }
                closeOutput(dataStream);
                closeOutput(byteStream);
            }
        }
        return success;
    }

    // ==========================================
    //  Music thread and commands
    // ==========================================

    public final void run() {
        // Polls until destroyApp sets destroyed; playMusic is tried only while the current screen
        // is actually shown, so nothing is started while the MIDlet is not visible.
        while (!destroyed) {
            if (currentScreen != null && currentScreen.isShown()) {
                playMusic();
            }
            try {
                // The half-second sleep bounds how long music stays silent after it stops or is
                // allowed again.
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Flips musicOn and, while the sound menu is on display, rewrites its single item with the
     * matching label, string 16 for on and 17 for off, as buildSoundMenu does.
     */
    private void toggleSound() {
        if (this.musicOn) {
            this.musicOn = false;
            if (this.screenState == 13) {
                ((List) this.currentScreen).set(0, getString(17), null);
            }
            // Only a sound that is playing is stopped.
            if (this.music != null && this.music.getState() == Sound.SOUND_PLAYING) {
                this.music.stop();
            }
        } else {
            this.musicOn = true;
            if (this.screenState == 13) {
                ((List) this.currentScreen).set(0, getString(16), null);
            }
            // Turning it on starts the music again.
            playMusic();
        }
    }

    /**
     * Dispatches each command by screenState. Commands from a displayable that is no longer
     * current are dropped, so a late key press on a replaced screen does nothing.
     */
    public final void commandAction(Command cmd, Displayable d) {
        if (this.currentScreen != d) {
            return;
        }
        // Main menu. With no save the continue item is absent, so any index from 1 up is shifted
        // by one to keep the case numbers the same. Example: without a save, index 1 is the high
        // score item and becomes 2, showing screen 7.
        if (this.screenState == 1) {
            if (cmd == List.SELECT_COMMAND) {
                int index = ((List) this.currentScreen).getSelectedIndex();
                if (!this.hasSave && index >= 1) {
                    index++;
                }
                switch (index) {
                    case 0:
                        // With a save present, a new game first asks for confirmation on screen 8.
                        if (this.hasSave) {
                            showScreen(8);
                        } else startNewGame();
                        break;
                    case 1:
                        continueGame();
                        break;
                    case 2:
                        showScreen(7);
                        break;
                    case 3:
                        showScreen(13);
                        break;
                    case 4:
                        showScreen(10);
                        break;
                    case 5:
                        showScreen(11);
                        break;
                    case 6:
                        showScreen(14);
                        break;
                }
            } else if (cmd.getCommandType() == Command.EXIT) {
                showScreen(14);
            }
        } else if (this.screenState == 2) {
            // Options menu. Items 1 to 3 release the object sprite before leaving; item 4 saves
            // and frees the level before the main menu.
            if (cmd == List.SELECT_COMMAND) {
                switch (((List) this.currentScreen).getSelectedIndex()) {
                    case 0:
                        // When returning to the game canvas, the object sprite released by the
                        // other choices is restored.
                        if (this.lastMenuScreen == 0) gameScreen.ensureObjectSprite();
                        showScreen(this.lastMenuScreen);
                        break;
                    case 1:
                        gameScreen.releaseObjectSprite();
                        showScreen(57 + this.levelIndex);
                        break;
                    case 2:
                        gameScreen.releaseObjectSprite();
                        showScreen(13);
                        break;
                    case 3:
                        gameScreen.releaseObjectSprite();
                        showScreen(10);
                        break;
                    case 4:
                        // The save is written while the level tables still exist; releaseLevelData
                        // comes after because saveGame writes nothing once these tables are gone.
                        saveGame();
                        gameScreen.releaseLevelData();
                        gameScreen.releaseImages();
                        showScreen(1);
                        break;
                }
            } else if (cmd.getCommandType() == Command.BACK) {
                if (this.lastMenuScreen == 0) gameScreen.ensureObjectSprite();
                showScreen(this.lastMenuScreen);
            }
        } else if (this.screenState == 3) {
            // OK on the help form returns to the intro.
            if (cmd.getCommandType() == Command.OK) showScreen(9);
        } else if (this.screenState == 5) {
            if (cmd.getCommandType() == Command.OK) {
                // A score that qualifies leads to the name input, otherwise straight to the main
                // menu.
                if (qualifiesForHighScore(this.score)) showScreen(6);
                else showScreen(1);
            }
        } else if (this.screenState == 6) {
            if (cmd.getCommandType() == Command.OK) {
                // An empty entry is stored as AAA; the name stays in playerName to prefill the
                // next input.
                this.playerName = ((TextBox) this.currentScreen).getString();
                if (this.playerName.length() == 0) this.playerName = "AAA";
                addHighScore(this.playerName, this.score);
                showScreen(7);
            }
        } else if (this.screenState == 7) {
            if (cmd.getCommandType() == Command.BACK) showScreen(1);
        } else if (this.screenState == 8) {
            if (cmd.getCommandType() == Command.OK) startNewGame();
            else if (cmd.getCommandType() == Command.CANCEL) showScreen(1);
        } else if (this.screenState == 14) {
            // Confirming shows the splash canvas, screen 12.
            if (cmd.getCommandType() == Command.OK) showScreen(12);
            else if (cmd.getCommandType() == Command.CANCEL) showScreen(1);
        } else if (this.screenState == 4) {
            // Cancelling a load drops everything the canvas loaded and returns to the main menu.
            if (cmd.getCommandType() == Command.CANCEL) {
                gameScreen.unloadAll();
                showScreen(1);
            }
        } else if (this.screenState == 10) {
            if (cmd.getCommandType() == Command.BACK) showScreen(this.previousScreen);
        } else if (this.screenState == 11) {
            if (cmd.getCommandType() == Command.BACK) showScreen(this.previousScreen);
        } else if (this.screenState == 13) {
            if (cmd == List.SELECT_COMMAND) toggleSound();
            else if (cmd.getCommandType() == Command.BACK) {
                saveSettings();
                showScreen(this.previousScreen);
            }
        } else if (this.screenState >= 15 && this.screenState < 57) {
            if (cmd.getCommandType() == Command.OK) {
                if (this.screenState < 36) {
                    if (this.levelIndex == 20) quitGame();
                    else {
                        // true asks the canvas for a fresh load of the level; continueGame passes
                        // false after restoring the saved tables.
                        gameScreen.beginLoad(true);
                        showScreen(4);
                    }
                } else showScreen(15 + this.levelIndex);
            } else if (cmd.getCommandType() == Command.BACK) {
                // BACK opens the options menu, which records this level screen in lastMenuScreen.
                showScreen(2);
            }
        } else if (this.screenState >= 57) {
            // Text screens from 57 up are reached from the options menu and only go back.
            if (cmd.getCommandType() == Command.BACK) showScreen(this.previousScreen);
        }
    }

    // ==========================================
    //  Screens
    // ==========================================

    private List buildMainMenu() {
        // Item order must match the case numbers in commandAction for state 1, with the continue
        // item present only while hasSave is set.
        List menu = new List(getString(0), List.IMPLICIT);
        menu.append(getString(1), null);
        if (this.hasSave) menu.append(getString(2), null);
        menu.append(getString(92), null);
        menu.append(getString(3), null);
        menu.append(getString(4), null);
        menu.append(getString(5), null);
        menu.append(getString(6), null);
        menu.addCommand(new Command(getString(6), Command.EXIT, 1));
        menu.setCommandListener(this);
        return menu;
    }

    /**
     * Five items matching cases 0 to 4 of commandAction for state 2.
     */
    private List buildOptionsMenu() {
        List menu = new List(getString(0), List.IMPLICIT);
        menu.append(getString(11), null);
        menu.append(getString(10), null);
        menu.append(getString(3), null);
        menu.append(getString(4), null);
        menu.append(getString(12), null);
        menu.addCommand(new Command(getString(7), Command.BACK, 1));
        menu.setCommandListener(this);
        return menu;
    }

    /**
     * One item whose label shows the current music setting; toggleSound rewrites it in place.
     */
    private List buildSoundMenu() {
        List menu = new List(getString(0), List.IMPLICIT);
        if (this.musicOn) menu.append(getString(16), null);
        else menu.append(getString(17), null);
        menu.addCommand(new Command(getString(7), Command.BACK, 1));
        menu.setCommandListener(this);
        return menu;
    }

    private TextBox buildNameInput() {
        // Input limited to 6 characters; commandAction for state 6 reads it on OK.
        TextBox box = new TextBox(getString(90), "", 6, TextField.ANY);
        box.addCommand(new Command(getString(15), Command.OK, 1));
        box.setCommandListener(this);
        return box;
    }

    /**
     * Built once; showScreen(4) reuses it, so the gauge keeps its last value until setGaugeValue
     * changes it.
     */
    private void buildLoadingForm() {
        this.loadingForm = new Form(getString(0));
        this.progressGauge = new Gauge(getString(18), false, 100, 0);
        this.loadingForm.append(this.progressGauge);
        Command cancelCmd = new Command(getString(8), Command.CANCEL, 1);
        this.loadingForm.addCommand(cancelCmd);
        this.loadingForm.setCommandListener(this);
    }

    /**
     * The level canvas is created here but loads nothing yet; the intro loads now and runs through
     * callSerially, and a failure is treated as fatal.
     */
    private void initScreens() {
        this.gameScreen = new LevelCanvas(this, this.display);
        this.introScreen = new IntroCanvas(this, this.display);
        try {
            introScreen.loadResources();
            display.callSerially(this.introScreen);
        } catch (Exception e) {
            criticalError = true;
            exit();
        }
    }

    // --- Screen switching ---
    public final void showScreen(int targetState) {
        // previousScreen is recorded first, the level canvas is paused when left, and screenState
        // and music are updated after the switch.
        this.previousScreen = this.screenState;

        // Any target other than the canvas pauses it while it is current; case 0 resumes it.
        if (this.currentScreen == this.gameScreen && targetState != 0) {
            this.gameScreen.pauseGame();
        }

        switch (targetState) {
            case 0: // game canvas
                if (this.currentScreen != this.gameScreen) {
                    this.currentScreen = this.gameScreen;
                    this.display.setCurrent(this.gameScreen);
                    this.gameScreen.resumeGame();
                }
                break;

            case 1: // main menu
                // Most cases rebuild their screen only when it is not already showing, so a
                // repeated call keeps the existing one.
                if (this.screenState != 1) {
                    // Leaving the intro the first time frees its resources and drops the
                    // reference, so a later showScreen(9) goes to the main menu.
                    if (this.previousScreen == 9) {
                        try {
                            this.introScreen.unloadResources();
                            display.callSerially(this.gameScreen);
                        } catch (IOException e) {
                        }
                        this.display.callSerially(this.gameScreen);
                        this.introScreen = null;
                    }
                    // Rebuilt each time so the continue item follows the current hasSave.
                    this.currentScreen = buildMainMenu();
                    this.display.setCurrent(this.currentScreen);
                }
                break;

            case 2: // options menu opened in a level
                if (this.screenState != 2) {
                    // Only screens that open the options menu are recorded; returning from the
                    // notice, sound or level text screens keeps the earlier entry. Example: level
                    // canvas 0, then 2, 13 and back to 2 leaves lastMenuScreen at 0.
                    if (this.previousScreen != 10 && this.previousScreen != 13 && this.previousScreen < 57) {
                        this.lastMenuScreen = this.previousScreen;
                    }
                    this.currentScreen = buildOptionsMenu();
                    this.display.setCurrent(this.currentScreen);
                }
                break;

            case 3:
                if (this.screenState != 3) {
                    Form helpForm = buildHelpForm(0, 94);
                    this.currentScreen = helpForm;
                    this.display.setCurrent(helpForm);
                }
                break;

            case 4: // loading progress
                if (this.screenState != 4) {
                    this.currentScreen = this.loadingForm;
                    this.display.setCurrent(this.loadingForm);
                }
                break;

            case 5: // final score
                if (this.screenState != 5) {
                    this.currentScreen = buildStatsForm();
                    this.display.setCurrent(this.currentScreen);
                }
                break;

            case 6: // player name input
                if (this.screenState != 6) {
                    this.currentScreen = buildNameInput();
                    ((TextBox) this.currentScreen).setString(this.playerName);
                    this.display.setCurrent(this.currentScreen);
                }
                break;

            case 7: // high scores
                if (this.screenState != 7) {
                    this.currentScreen = buildHighScores();
                    this.display.setCurrent(this.currentScreen);
                }
                break;

            case 8: // confirm a new game when a save exists
                if (this.screenState != 8) {
                    Form confirmForm = buildConfirmForm(0, 19);
                    this.currentScreen = confirmForm;
                    this.display.setCurrent(confirmForm);
                }
                break;

            case 9: // intro
                if (this.currentScreen != this.introScreen && this.introScreen != null) {
                    this.currentScreen = this.introScreen;
                    this.display.setCurrent(this.introScreen);
                } else if (this.introScreen == null) {
                    // With the intro gone the request becomes the main menu; the early return
                    // keeps the screenState of 1 set by that call.
                    showScreen(1);
                    return;
                }
                break;

            case 10:
                if (this.screenState != 10) {
                    Form copyrightForm = buildNoticeForm(0, 86);
                    this.currentScreen = copyrightForm;
                    this.display.setCurrent(copyrightForm);
                }
                break;

            case 11:
                if (this.screenState != 11) {
                    Form adForm = buildNoticeForm(0, 85);
                    this.currentScreen = adForm;
                    this.display.setCurrent(adForm);
                }
                break;

            case 12:
                // Unlike the others, this case resets the display and calls callSerially again
                // even when the splash is already current; load errors are ignored.
                if (this.splashScreen == null) {
                    this.splashScreen = new SplashCanvas(this, this.display);
                    try {
                        this.splashScreen.loadResources();
                    } catch (Exception e) {
                    }
                }
                this.currentScreen = this.splashScreen;
                this.display.setCurrent(this.splashScreen);
                this.display.callSerially(this.splashScreen);
                break;

            case 13: // sound settings
                if (this.screenState != 13) {
                    this.currentScreen = buildSoundMenu();
                    this.display.setCurrent(this.currentScreen);
                }
                break;

            case 14: // confirm quitting
                if (this.screenState != 14) {
                    Form quitForm = buildConfirmForm(0, 20);
                    this.currentScreen = quitForm;
                    this.display.setCurrent(quitForm);
                }
                break;

            // Level text forms by range: 57 and up use title 22 and text 43 plus the offset from
            // 57; 36 to 56 use title 22 and text 64 plus the offset from 36; 15 to 35 use
            // levelIndex instead of the state. Example: state 38 gives title 24 and text 66.
            default: // level texts
                Form levelForm;
                if (targetState >= 57) {
                    levelForm = buildTextForm(22 + targetState - 57, 43 + targetState - 57);
                } else if (targetState > 35) {
                    levelForm = buildLevelForm(22 + targetState - 36, 64 + targetState - 36);
                } else {
                    levelForm = buildLevelForm(22 + this.levelIndex, 43 + this.levelIndex);
                }
                this.currentScreen = levelForm;
                this.display.setCurrent(levelForm);
                break;
        }

        // Set only after the switch so the cases above can compare against the screen being left.
        this.screenState = targetState;

        // playMusic only ever starts music; entering screens 3, 9 or 12 leaves music that is
        // already playing as it is.
        playMusic();
    }

    /**
     * A zero score never qualifies and a tie with fifth place does. Example: with scores 500, 400,
     * 300, 200 and 100, a score of 100 qualifies and 99 does not.
     */
    private boolean qualifiesForHighScore(int score) {
        if (score == 0) {
            return false;
        }
        return (score >= this.highScores[4]);
    }

    /**
     * Inserts into the sorted table from the bottom: entries not above the new score move down one
     * place and the fifth falls off. Example: 500, 400, 300, 200, 100 with 350 shifts 300 and 200
     * down and stores 350 at index 2. Equal scores go above older ones, and settings are saved at
     * once.
     */
    private void addHighScore(String name, int score) {
        int i;
        for (i = 4; i > 0; i--) {
            if (score >= this.highScores[i - 1]) {
                this.highScores[i] = this.highScores[i - 1];
                this.highScoreNames[i] = this.highScoreNames[i - 1];
            } else {
                break;
            }
        }
        this.highScores[i] = score;
        this.highScoreNames[i] = name;
        saveSettings();
    }

    /**
     * Lists entries from the top and stops at the first zero score; with no scores at all it shows
     * string 93 instead.
     */
    private Screen buildHighScores() {
        Form form;
        if (this.highScores[0] > 0) {
            form = new Form(getString(92));
            for (int i = 0; i < 5 && this.highScores[i] != 0; i++) {
                form.append(Integer.toString(i + 1) + ". " + this.highScores[i] + " (" + this.highScoreNames[i] + ")\n");
            }
        } else {
            form = new Form(getString(92));
            form.append(new StringItem(null, getString(93)));
        }
        form.addCommand(new Command(getString(7), Command.BACK, 1));
        form.setCommandListener(this);
        return form;
    }

    /**
     * Shows score, the carried total, not levelScore.
     */
    private Form buildStatsForm() {
        Form form = new Form(getString(0));
        form.append(new StringItem(null, getString(91) + "\n" + Integer.toString(this.score)));
        form.addCommand(new Command(getString(15), Command.OK, 1));
        form.setCommandListener(this);
        return form;
    }

    /**
     * OK and CANCEL commands; commandAction handles both on states 8 and 14.
     */
    private Form buildConfirmForm(int titleIdx, int textIdx) {
        Form form = new Form(getString(titleIdx));
        form.append(new StringItem(null, getString(textIdx)));
        Command yesCmd = new Command(getString(13), Command.OK, 1);
        Command noCmd = new Command(getString(14), Command.CANCEL, 1);
        form.addCommand(yesCmd);
        form.addCommand(noCmd);
        form.setCommandListener(this);
        return form;
    }

    /**
     * Only an OK command, which state 3 uses to return to the intro.
     */
    private Form buildHelpForm(int titleIdx, int textIdx) {
        Form form = new Form(getString(titleIdx));
        form.append(new StringItem(null, getString(textIdx)));
        form.addCommand(new Command(getString(13), Command.OK, 1));
        form.setCommandListener(this);
        return form;
    }

    /**
     * OK and BACK commands, handled by the level text ranges in commandAction.
     */
    private Form buildLevelForm(int titleIdx, int textIdx) {
        Form form = new Form(getString(titleIdx));
        form.append(new StringItem(null, getString(textIdx)));
        Command continueCmd = new Command(getString(15), Command.OK, 1);
        Command quitCmd = new Command(getString(9), Command.BACK, 1);
        form.addCommand(continueCmd);
        form.addCommand(quitCmd);
        form.setCommandListener(this);
        return form;
    }

    /**
     * BACK only; commandAction returns to previousScreen.
     */
    private Form buildTextForm(int titleIdx, int textIdx) {
        Form form = new Form(getString(titleIdx));
        form.append(new StringItem(null, getString(textIdx)));
        form.addCommand(new Command(getString(7), Command.BACK, 1));
        form.setCommandListener(this);
        return form;
    }

    /**
     * Same shape as buildTextForm; used for screens 10 and 11.
     */
    private Form buildNoticeForm(int titleIdx, int textIdx) {
        Form form = new Form(getString(titleIdx));
        form.append(new StringItem(null, getString(textIdx)));
        form.addCommand(new Command(getString(7), Command.BACK, 1));
        form.setCommandListener(this);
        return form;
    }

    /**
     * Called during loading; values run from 0 to 100, the gauge's range.
     */
    public final void setGaugeValue(int value) {
        this.progressGauge.setValue(value);
    }

    // --- Game flow ---
    private void startNewGame() {
        // Cleared so continuing before the first load shows the level's text screen; hasSave is
        // set so the main menu offers continue.
        this.inGame = false;
        setHasSave(true);
        this.score = 0;
        // Starting health and weapon loadout for a new game.
        this.maxHealth = 300;
        this.health = this.maxHealth;
        this.shield = 0;
        this.currentWeapon = 0;
        this.ownedWeapons = 1;
        this.ammo[0] = 24;
        this.clipAmmo[0] = 8;
        this.ammo[1] = 0;
        this.clipAmmo[1] = 0;
        this.ammo[2] = 0;
        this.clipAmmo[2] = 0;
        this.levelIndex = 0;
        showScreen(15 + this.levelIndex);
    }

    private void continueGame() {
        // A level in progress is rebuilt from the record and then loaded by the canvas; otherwise
        // the current level's text screen is shown.
        if (this.inGame) {
            loadFullGame();
            this.gameScreen.beginLoad(false);
            showScreen(4);
        } else {
            showScreen(15 + this.levelIndex);
        }
    }

    /**
     * Only a win copies the player's state, unit 0, back into the fields that outlive a level; a
     * loss keeps the values from the level's start. Either way inGame is cleared before the save,
     * so only the header is written, and the level tables are freed afterwards.
     */
    public final void endLevel(boolean isPlayerWin) {
        if (isPlayerWin) {
            this.score = this.levelScore;
            this.maxHealth = this.unitMaxHealth[0];
            this.health = this.unitHealth[0];
            this.shield = this.levelShield;
            this.currentWeapon = this.unitWeapon[0];
            this.ownedWeapons = this.unitOwnedWeapons[0];

            for (int i = 0; i < 3; i++) {
                this.ammo[i] = this.unitAmmo[0][i];
                this.clipAmmo[i] = this.unitClipAmmo[0][i];
            }
            // levelIndex reaches 20 after the last level; the level text range in commandAction
            // treats 20 as the end of the game.
            this.levelIndex++;
        }

        this.inGame = false;
        System.gc();
        saveGame();
        this.gameScreen.releaseLevelData();
        System.gc();

        if (isPlayerWin) {
            // The screen for the level just finished: winning level 0 makes levelIndex 1 and shows
            // 36.
            showScreen(36 + this.levelIndex - 1);
        } else {
            // A loss reloads the same level from scratch.
            this.gameScreen.beginLoad(true);
            showScreen(4);
        }
    }

    /**
     * Clears the save so the written record is a single false byte and the main menu drops
     * continue, then shows the final score.
     */
    private void quitGame() {
        this.inGame = false;
        setHasSave(false);
        saveGame();
        this.gameScreen.releaseLevelData();
        showScreen(5);
    }
}
