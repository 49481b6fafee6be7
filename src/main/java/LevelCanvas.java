import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen for one level. Each run() pass performs either one load step or one game tick, then
 * re-posts itself. Per-unit state lives in MIDlet arrays indexed by unit, where unit 0 is the
 * player. A unit's index is also its slot in slotType/slotColumn/slotRow. Direction codes are
 * shared everywhere: 0 right, 1 up, 2 down, 3 left, so 3 - d is the opposite direction. Map tiles
 * are 16 x 12 pixels. In a tile byte, the low nibble is the type, 0x20 means blocked, 0x40 means
 * not drawn and 0x80 means marked.
 */
public final class LevelCanvas extends FullCanvas implements Runnable {

    // The display for this MIDlet
    private final Display display;

    // The game MIDlet
    public final TC2MIDlet game;

    private ClipStack clipStack; // ClipStack wrapping the last painted Graphics context
    private Graphics lastPaintedGraphics = null; // last Graphics context received in paint()

    /**
     * Starts true; showNotify calls resume. run() checks for loading before this flag, so a level
     * loads while the canvas is still paused.
     */
    private boolean paused = true; // game is paused
    private boolean stopRequested = false; // request exit
    private boolean fireHeld = false; // fire key is held down (continuous fire)

    // Game timing
    private static int lastTickMillis; // last tick

    // Camera control, scrolling map
    private Rect camera; // current camera rectangle (viewport in map pixels)
    /**
     * x and y are the smallest camera origin; width and height are the right and bottom map edges
     * in pixels.
     */
    private Rect cameraBounds; // map bounds limiting camera movement
    /**
     * Not a size: x and y are the first column and row, width and height the last column and row,
     * all inclusive.
     */
    private Rect visibleTiles; // tile coordinates of visible map area (first col, first row, last col, last row)

    // Input state
    private int heldKeys; // bitmask of currently held directional keys (bit0=right, bit1=up, bit2=down, bit3=left)

    // Weapon stats indexed by weapon kind
    private byte[] clipSizes; // rounds per clip (8, 7, 30)
    /**
     * Reloads fill the clip up to clipSizes, and an ammo pickup adds that many rounds. This table
     * caps the total rounds (unitAmmo) on pickup.
     */
    private byte[] maxAmmo; // maximum ammo carried (64, 35, 120)
    private short[] shotDelays; // delay in ms between shots (500, 850, 150)
    /**
     * Base frame of the muzzle flash in the weapon sprite, to which the facing 0..3 is added.
     * Weapon 0 uses frames 12..15, and weapons 1 and 2 share frames 16..19.
     */
    private byte[] flashFrames; // first muzzle flash frame of each weapon (12, 16, 16)

    // Rendering
    private TextRenderer textRenderer; // bitmap font (resource 98, parts 8/9)
    private Image[] terrainImages; // terrain tile images indexed by tile type

    // Sprite sheet images
    private Image heroBodyImage; // hero body sprite sheet (resource 96, part 0)
    private Image headImage; // head sprite sheet (resource 96, part 2)
    private Image enemyBodyImage; // enemy body sprite sheet (resource 97, part 0)
    private Image weaponImage; // weapon sprite sheet (resource 98, part 2)

    // Sprite animation data
    private SpriteData heroBodyFrames; // hero body animation data (resource 96, part 1)
    private SpriteData headFrames; // head animation data (resource 96, part 3)
    private SpriteData enemyBodyFrames; // enemy body animation data (resource 97, part 1)
    private SpriteData weaponFrames; // weapon animation data (resource 98, part 3)

    // Effect and map object sprites
    private Sprite impactSprite; // impact and hit effect sprite (resource 98, parts 6/7)
    private Sprite objectSprite; // map object and item sprite (resource 98, parts 0/1)

    // HUD elements
    private Sprite hudSprite; // HUD sprite: weapon icons, health and shield bars (resource 98, parts 4/5)

    // Units
    private Sprite[] unitBodySprites; // per-unit body sprites (index 0 = player, rest = enemies)
    private Sprite[] unitHeadSprites; // per-unit head sprites (same index)
    private Sprite[] unitWeaponSprites; // per-unit weapon sprites (same index)

    // HUD rectangles
    private Rect hudTextRect; // ammo text area inside the HUD box
    private Rect hudBoxRect; // HUD box in screen pixels
    private Rect reloadBarRect; // reload progress bar
    private Rect weaponIconRect; // position of the current weapon icon

    // HUD texts
    private String ammoText; // ammo text shown in the HUD: "loaded/spare"
    private String scoreText; // score text, drawn at (0,0)
    private StringBuffer ammoBuffer; // buffer for ammoText
    private StringBuffer scoreBuffer; // buffer for scoreText
    private int ammoTextX; // pixel x-offset to center the HUD text

    // Pathfinding
    private byte[] pathPrev; // offset to the predecessor node
    private byte[] pathCost; // accumulated cost so far
    private byte[] pathHeuristic; // estimated distance to the goal
    private short[] pathQueue; // open nodes, sorted so that the best one is last

    /**
     * One bit per pathfinding node, cleared before each search.
     */
    private byte[] pathVisited; // visited flags (bit array, pathSize bits)

    private int pathWidth; // pathfinding grid columns
    private int pathHeight; // pathfinding grid rows
    private int pathOriginX; // map column = pathOriginX + nodeX
    private int pathOriginY; // map row = pathOriginY + nodeY
    private int pathSize; // pathWidth * pathHeight

    private short queueSize; // number of nodes in pathQueue
    private byte visitedBytes; // size of pathVisited
    /**
     * 0 means no hold is in progress; otherwise it is a game-clock deadline. If the key is still
     * held past it, updateGame reloads the weapon; if released before it, the weapon is cycled.
     */
    private int weaponKeyDeadline; // time at which the held weapon key reloads the weapon

    // Reusable helpers
    private Random random; // random generator for AI decisions
    private Rect bodyDirtyRect; // previous bounds of the body sprite
    private Rect headDirtyRect; // previous bounds of the head sprite
    private Rect weaponDirtyRect; // previous bounds of the weapon sprite
    private Rect flashDirtyRect; // previous bounds of the muzzle flash
    private Rect tileRect; // reusable: current tile rectangle
    private Rect highlightRect; // reusable: repaint rect for the tiles marked around a unit
    private byte[] pathStepOut; // direction output of the path search
    private byte[] pathTargetOut; // target tile output of the target search

    // Load sequence
    private boolean loadRequested; // whether we should load
    private boolean freshLevel; // true: read the level from its data file; false: keep the state already in the game
    public int loadStep; // current step in the load sequence: (0) weapon tables, (1) hero sprites, (2) enemy sprites, (3) object sprite, (4) weapon sprites, (5) effect sprite, (6) terrain, (7) HUD, (9) level data, (10) units, (11) camera, (12) input, (13) complete

    /**
     * Only allocates helpers; sprites, HUD and map are created by the load steps. tileRect starts
     * as one 16 x 12 tile.
     */
    public LevelCanvas(TC2MIDlet game, Display display) {
        this.camera = new Rect();
        this.cameraBounds = new Rect();
        this.visibleTiles = new Rect();
        this.random = new Random(nowMillis());
        this.bodyDirtyRect = new Rect();
        this.headDirtyRect = new Rect();
        this.weaponDirtyRect = new Rect();
        this.flashDirtyRect = new Rect();
        this.tileRect = new Rect(0, 0, 16, 12);
        this.highlightRect = new Rect();
        this.pathStepOut = new byte[1];
        this.pathTargetOut = new byte[2];
        this.loadRequested = false;
        this.loadStep = 0;
        this.display = display;
        this.game = game;
        this.heldKeys = 0;
        // lastTickMillis is static, so it is shared by all instances. It is reset here, on resume
        // and in the last load step.
        LevelCanvas.lastTickMillis = nowMillis();
        this.weaponKeyDeadline = 0;
    }

    // Pause the game when the canvas gets hidden while the game screen is active
    public final void hideNotify() {
        // State 0 is the one load step 13 enters with showScreen(0). Hiding the canvas there
        // pauses the game and opens screen 2, the same screen the 0x400000 action opens.
        if (this.game.screenState == 0) {
            this.pauseGame();
            this.game.showScreen(2);
            return;
        }
    }

    // Resume when the canvas is shown again
    public final void showNotify() {
        // A key release that happens while the canvas is hidden is never delivered, so continuous
        // fire is cancelled here.
        this.fireHeld = false;
        this.resumeGame();
    }

    // Pause the game loop (keeps all state)
    public final void pauseGame() {
        if (!this.paused) {
            this.paused = true;
        }
    }

    // Resume the game loop from a paused state
    public final void resumeGame() {
        if (this.paused) {
            this.paused = false;
            // Restarting the tick base keeps the hidden interval out of the next frame delta.
            LevelCanvas.lastTickMillis = nowMillis();
            // Held keys are forgotten and the player's requested step cleared, since releases
            // during the pause were not seen.
            this.heldKeys = 0;
            this.game.unitStep[0] = -1;
            this.repaint();
        }
    }

    // Returns current time in milliseconds
    private static int nowMillis() {
        return (int) System.currentTimeMillis();
    }

    // Compute the frame delta (at most 150 ms) and advance the game clock
    private void updateFrameTime() {
        // game.frameDelta holds the frame delta and game.gameTime the game clock. The clock is
        // passed as `now` to every update and advances only by capped deltas.
        int now = LevelCanvas.nowMillis();
        // Int subtraction stays correct when the truncated millisecond count wraps, as long as the
        // two readings are less than 2^31 ms apart.
        int delta = now - LevelCanvas.lastTickMillis;
        // The cap keeps a long stall from moving units several tiles in one tick: a 400 ms gap
        // advances the clock and movement by only 150 ms.
        if (delta > 150) {
            this.game.frameDelta = 150;
        } else {
            this.game.frameDelta = delta;
        }
        LevelCanvas.lastTickMillis = now;
        this.game.gameTime += this.game.frameDelta;
    }

    // Full game tick: weapon reload, all unit updates, repaints
    private void updateGame(int now, int delta) throws IOException {
        // Marks are cleared at the old positions before any unit moves and set again at the new
        // ones at the end of the tick. Marking before moving would leave stale marks behind.
        for (int unit = 0; unit < this.game.unitCount; unit++) { // clear the tile marks around every unit
            this.setUnitHighlight(false, unit);
        }

        if (this.weaponKeyDeadline > 0 && this.weaponKeyDeadline < now) { // weapon key held for 500 ms: reload the current weapon
            byte weaponKind = this.game.unitWeapon[0];
            this.weaponKeyDeadline = 0;
            byte totalAmmo = this.game.unitAmmo[0][weaponKind];
            byte clipAmmo = this.game.unitClipAmmo[0][weaponKind];
            boolean clipFull = this.clipSizes[weaponKind] == clipAmmo; // clip already full
            boolean noSpareAmmo = totalAmmo - clipAmmo <= 0; // no spare ammo
            if (!clipFull && !noSpareAmmo) { // empty the clip
                // Emptying the clip while keeping the total turns the timer started below into a
                // reload. Nothing is lost, because unitAmmo also counts the loaded rounds.
                // Example for weapon 0: 20 total with 3 loaded shows "3/17", then "0/20", and
                // after 3000 ms "8/12".
                this.setAmmo((byte) 0, weaponKind, this.game.unitAmmo[0][weaponKind], (byte) 0); // start reloading
                this.startReload((byte) 0, now);
            }
        }

        if (this.fireHeld) { // fire key held: keep firing
            this.tryAttack((byte) 0, now);
        }

        for (byte unit = 0; unit < this.game.unitCount; unit++) {
            this.updateWeaponTimer(unit, now);

            // Old bounds are saved before the unit updates, so both the old and the new sprite
            // areas get repainted when the unit changes.
            this.bodyDirtyRect.copyFrom(this.unitBodySprites[unit].cellRect);
            this.headDirtyRect.copyFrom(this.unitHeadSprites[unit].cellRect);
            this.weaponDirtyRect.copyFrom(this.unitWeaponSprites[unit].cellRect);

            if (this.game.unitWeapon[unit] != -1) {
                // Bounds of the muzzle flash frame at the old position, so a flash that ends this
                // tick is erased too.
                this.unitWeaponSprites[unit].computeFrameBounds(this.flashDirtyRect, this.unitWeaponSprites[unit].posX, this.unitWeaponSprites[unit].posY, this.flashFrames[this.game.unitWeapon[unit]] + this.game.unitFacing[unit]);
            } else {
                this.flashDirtyRect.set(0, 0, 0, 0);
            }

            // The non-short-circuit | makes updateUnitBehavior run every frame even when
            // updateUnitAi reports a change. With || its state timers would be skipped on
            // those frames.
            boolean changed = this.updateUnitAi(unit, now, delta) | this.updateUnitBehavior(unit, now);

            // A state change above can end the game; the remaining units are then skipped for this
            // frame.
            if (!this.game.inGame) {
                return;
            }

            changed |= this.updateUnitAnimation(unit, now);
            changed |= this.moveUnit(unit, now, delta);

            if (!this.game.inGame) {
                return;
            }

            // Sprites are placed at the pixel centre of the unit: tile 1.0 (0x10000) gives x 24
            // and y 18, and tile 1.5 gives x 32.
            int pixelX = tileToPixelX(this.game.unitX[unit]);
            int pixelY = tileToPixelY(this.game.unitY[unit]);

            if (pixelX != this.unitBodySprites[unit].posX || pixelY != this.unitBodySprites[unit].posY) {
                this.setUnitPosition(unit, pixelX, pixelY);

                if (unit == 0) {
                    this.centerCameraOn(pixelX, pixelY);
                }

                changed = true;
            }

            // flashEndTime holds the game time at which the muzzle flash ends (now + 200 on
            // firing); 0 means no flash.
            if (this.game.flashEndTime[unit] > 0 && this.game.flashEndTime[unit] <= now) {
                this.game.flashEndTime[unit] = 0;
                changed = true;
            }

            if (changed) {
                this.repaintCameraRect(this.bodyDirtyRect);
                this.repaintCameraRect(this.headDirtyRect);
                this.repaintCameraRect(this.weaponDirtyRect);
                this.repaintCameraRect(this.flashDirtyRect);
                this.repaintCameraRect(this.unitWeaponSprites[unit].cellRect);
                this.repaintCameraRect(this.unitBodySprites[unit].cellRect);
                this.repaintCameraRect(this.unitHeadSprites[unit].cellRect);
            }
        }

        this.clearShownImpacts();

        // Units in state 6 have been removed from the map and get no marks.
        for (int unit = 0; unit < this.game.unitCount; unit++) { // mark the tiles around every unit still on the map
            if (this.game.unitState[unit] != 6) {
                this.setUnitHighlight(true, unit);
            }
        }

        // Bit n of heldKeys belongs to direction n, so the requested step is kept only while its
        // key is held. A move that has started still runs to the next tile boundary, where
        // moveUnit stops it.
        if (this.game.unitStep[0] != -1 && (this.heldKeys & (1 << this.game.unitStep[0])) == 0) {    // stop moving when no key held
            this.game.unitStep[0] = -1;
        }
    }

    // Cycle to next available weapon type for the player
    private void cycleWeapon(int now) {
        // Tries the kinds after the current one in the order 0, 1, 2, 0 and stops at the first
        // owned one (its bit set in unitOwnedWeapons[0]). At least one of the low three bits must
        // be set. With only the current weapon owned, the loop comes back to it and nothing
        // changes.
        byte currentKind = this.game.unitWeapon[0];
        byte nextKind = currentKind;
        do {
            nextKind = (byte) ((nextKind + 1) % 3);
        } while ((this.game.unitOwnedWeapons[0] & (1 << nextKind)) == 0);
        if (this.game.unitWeapon[0] == nextKind) {    // no other weapon owned
            return;
        }
        // The kind must be stored before setAmmo, which refreshes the HUD text only for
        // the current weapon.
        this.game.unitWeapon[0] = nextKind;
        // Re-entering the unit's current state picks the pose and weapon frame for the new weapon.
        this.setUnitState((byte) 0, this.game.unitState[0], now);
        this.repaintRect(this.weaponIconRect);
        this.setAmmo((byte) 0, nextKind, this.game.unitAmmo[0][nextKind], this.game.unitClipAmmo[0][nextKind]);
    }

    // Apply an input action (direction key or fire key)
    private void applyInputAction(int now, int actionFlags) {
        // Receives only the action bits, because keyPressed strips the per-key low bits. Direction
        // keys set the held-key bit whose index equals the direction code, and request a step in
        // that direction.
        switch (actionFlags) {
            case 0x8000: // key down
                this.heldKeys |= (1 << 2);
                this.game.unitStep[0] = 2;
                return;
            case 0x10000: // fire
                byte weaponKind = this.game.unitWeapon[0];
                // Weapon 2 sets fireHeld, and updateGame then fires each tick until the key is
                // released; other weapons fire once per press.
                if (weaponKind == 2) { // weapon 2 fires continuously while the key is held
                    this.fireHeld = true;
                    return;
                }
                this.tryAttack((byte) 0, now);
                return;
            case 0x1000: // key left
                this.heldKeys |= (1 << 3);
                this.game.unitStep[0] = 3;
                return;
            case 0x400000: // leave the game screen
                this.game.showScreen(2);
                return;
            case 0x20000: // weapon key pressed: start the hold timer
                // Whether the press becomes a reload or a weapon switch is decided later, in
                // updateGame or releaseInputAction.
                this.weaponKeyDeadline = now + 500;
                return;
            case 0x4000: // key up
                this.heldKeys |= (1 << 1);
                this.game.unitStep[0] = 1;
                return;
            case 0x2000: // key right
                this.heldKeys |= (1 << 0);
                this.game.unitStep[0] = 0;
                return;
            case 0x40000: // toggle the facing lock
                // With unitFacingLocked set, moveUnit walks without turning, so the unit can move
                // backwards while keeping its facing.
                this.game.unitFacingLocked[0] = !this.game.unitFacingLocked[0];
                this.repaint();
                return;
        }
    }

    // Release an input action (direction key or fire key)
    private void releaseInputAction(int now, int actionFlags) {
        switch (actionFlags) {
            case 0x8000: { // key down
                this.heldKeys &= ~(1 << 2);
                return;
            }
            case 0x10000: { // fire
                this.fireHeld = false;
                return;
            }
            case 0x1000: { // key left
                this.heldKeys &= ~(1 << 3);
                return;
            }
            case 0x20000: { // weapon key
                // A release before the 500 ms deadline is a short press and switches weapons. A
                // dying or removed player (state 5 or 6) cannot switch.
                if (now < this.weaponKeyDeadline && this.game.unitState[0] < 5) {
                    this.cycleWeapon(now); // key released within 500 ms: switch to the next weapon
                }
                // Cleared in every case, so the reload in updateGame cannot trigger after the key
                // is up.
                this.weaponKeyDeadline = 0;
                return;
            }
            case 0x4000: { // key up
                this.heldKeys &= ~(1 << 1);
                return;
            }
            case 0x2000: { // key right
                this.heldKeys &= ~(1 << 0);
                return;
            }
        }
    }

    // Request exit
    public final void requestExit() {
        this.stopRequested = true;
    }

    // Main game loop: called via display.callSerially() for continuous updates
    public final void run() {
        // Each pass re-posts itself with callSerially, so the loop runs once per pass of the event
        // queue. It stops only through requestExit or a failure.
        if (this.stopRequested) {
            this.game.exit();
            return;
        }
        try {
            if (this.loadRequested) {
                this.loadLevelStep();
                this.display.callSerially(this);
                return;
            }
            // Re-posting while paused keeps the loop alive, so resume needs no restart.
            if (this.paused || !this.isShown()) { // not visible or paused: re-schedule only
                this.display.callSerially(this);
                return;
            }
            this.updateFrameTime(); // compute how much time elapsed since last frame
            this.updateGame(this.game.gameTime, this.game.frameDelta); // update all game logic for this frame, passing current time and frame delta
            this.display.callSerially(this);
        } catch (Throwable caught) { // any failure ends the game with the error flag set
            this.game.criticalError = true;
            this.game.exit();
        }
    }

    // Dispatch key down event as action
    public final void keyPressed(int keyCode) {
        if (this.paused) {
            return;
        }
        int action = this.mapKeyToAction(keyCode);
        if (action != 0) {
            // Example: KEY_NUM4 maps to 0x1010, and the mask leaves 0x1000, the left action.
            this.applyInputAction(this.game.gameTime, action & 0xFFFFF000); // drop the low 12 key bits, keeping the action bits
        }
    }

    // Dispatch key up event as action
    public final void keyReleased(int keyCode) {
        if (this.paused) {
            return;
        }
        int action = this.mapKeyToAction(keyCode);
        if (action != 0) {
            this.releaseInputAction(this.game.gameTime, action & 0xFFFFF000); // drop the low 12 key bits, keeping the action bits
        }
    }

    // Map a MIDP key code to a game action bitflag constant (0 if not bound)
    private final int mapKeyToAction(int keyCode) {
        // The result holds action bits above bit 11 and, for keypad keys, one bit per key below
        // bit 12 (KEY_NUM0 0x1 up to KEY_POUND 0x800). Game actions are looked up first and key
        // codes override them.
        int actionFlags = 0;
        switch (this.getGameAction(keyCode)) {
            case Canvas.UP:
                actionFlags = 0x4000;
                break;
            case Canvas.FIRE:
                actionFlags = 0x10000;
                break;
            case Canvas.RIGHT:
                actionFlags = 0x2000;
                break;
            case Canvas.LEFT:
                actionFlags = 0x1000;
                break;
            case Canvas.DOWN:
                actionFlags = 0x8000;
                break;
        }
        switch (keyCode) { // keycodes override game actions
            case Canvas.KEY_STAR:
                actionFlags = 0x400;
                break;
            case Canvas.KEY_POUND:
                actionFlags = 0x800;
                break;
            case Canvas.KEY_NUM0:
                actionFlags = 0x1;
                break;
            case Canvas.KEY_NUM3:
                actionFlags = 0x40008; // facing lock
                break;
            case Canvas.KEY_NUM4:
                actionFlags = 0x1010; // left
                break;
            case Canvas.KEY_NUM5:
                actionFlags = 0x10020; // fire
                break;
            case Canvas.KEY_NUM6:
                actionFlags = 0x2040; // right
                break;
            case Canvas.KEY_NUM9:
                actionFlags = 0x100200;
                break;
            case Canvas.KEY_NUM8:
                actionFlags = 0x8100; // down
                break;
            case Canvas.KEY_NUM7:
                actionFlags = 0x80080;
                break;
            case Canvas.KEY_NUM2:
                actionFlags = 0x4004; // up
                break;
            case Canvas.KEY_NUM1:
                actionFlags = 0x20002; // weapon switch / reload
                break;
            case -6:
            case -5:
                actionFlags = 0x200000;
                break;
            case -7:
                actionFlags = 0x400000; // leave the game screen
                break;
        }
        // A bare FIRE game action becomes 0x200000, which neither input handler acts on. Only key
        // 5 (0x10020) reaches the fire case.
        if (actionFlags == 0x10000) {
            actionFlags = 0x200000;
        }
        return actionFlags;
    }

    // Repaint a rect given in screen pixels
    private void repaintRect(Rect rect) {
        int sx = rect.x;
        int sy = rect.y;
        int sw = rect.width;
        int sh = rect.height;
        // A negative origin is moved to 0 and the size shrunk by the same amount: x -5 with width
        // 20 repaints x 0 with width 15.
        if (sx < 0) {
            sw += sx;
            sx = 0;
        }
        if (sy < 0) {
            sh += sy;
            sy = 0;
        }
        this.repaint(sx, sy, sw, sh);
    }

    // Repaint a rect given in map pixels (subtract camera origin)
    private void repaintCameraRect(Rect rect) {
        // Converts map pixels to screen pixels by subtracting the camera origin.
        int sx = rect.x - this.camera.x;
        int sy = rect.y - this.camera.y;
        int sw = rect.width;
        int sh = rect.height;
        if (sx < 0) {
            sw += sx;
            sx = 0;
        }
        if (sy < 0) {
            sh += sy;
            sy = 0;
        }
        this.repaint(sx, sy, sw, sh);
    }

    // Paint request received
    public final void paint(Graphics g) { // do not paint if paused
        if (this.paused || !this.isShown()) {
            return;
        }
        // The ClipStack is created once and rebound only when paint receives a different Graphics
        // object.
        if (this.lastPaintedGraphics != g) { // lazily allocate / reset ClipStack when the Graphics context changes
            if (this.clipStack == null) {
                this.clipStack = new ClipStack(g, this.getWidth(), this.getHeight());
            } else {
                this.clipStack.reset(g, this.getWidth(), this.getHeight());
            }
            this.lastPaintedGraphics = g;
        }
        // The clip of this paint request is handed to the ClipStack before drawing.
        this.clipStack.setClipArea(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        this.drawWorld(this.clipStack);
    }

    // Draw one full frame
    private void drawWorld(ClipStack clip) {
        clip.fillRect(null, 0x404040); // fill background
        // Everything up to the matching translate below is drawn in map pixels.
        clip.translate(-this.camera.x, -this.camera.y); // now draw in map pixel space

        // Type 8 tiles get no image in the second pass, so this black fill is all that shows
        // there.
        for (int row = this.visibleTiles.y; row <= this.visibleTiles.height; row++) { // black tile backgrounds
            for (int col = this.visibleTiles.x; col <= this.visibleTiles.width; col++) {
                int tileType = this.game.mapTiles[row][col] & 0x0F;
                if (tileType != 8 && tileType != 6 && (this.game.mapTiles[row][col] & 0x80) == 0) {
                    continue;
                }
                this.tileRect.x = col * 16;
                this.tileRect.y = row * 12;
                this.tileRect.width = 16;
                this.tileRect.height = 12;
                clip.fillRect(this.tileRect, 0xFF000000);
            }
        }

        // Rows are drawn from the top, so a lower row covers what stands above it. Terrain images
        // reach 32 pixels above their own row.
        for (int row = this.visibleTiles.y; row <= this.visibleTiles.height; row++) { // tiles, objects, items and units row by row
            for (int col = this.visibleTiles.x; col <= this.visibleTiles.width; col++) {
                if ((this.game.mapTiles[row][col] & 0x80) != 0) { // marked tile
                    // Marked tiles (0x80, set by setUnitHighlight) show terrainImages[7] instead
                    // of their own image.
                    clip.drawImage(this.terrainImages[7], col * 16, row * 12 - 32);
                } else if ((this.game.mapTiles[row][col] & 0x40) == 0) {
                    int tileType = this.game.mapTiles[row][col] & 0x0F;
                    if (tileType != 8) {
                        // Only entries 4 to 7 of terrainImages are loaded, so drawn tiles must
                        // have a type in that range.
                        clip.drawImage(this.terrainImages[tileType], col * 16, row * 12 - 32);
                    }
                }
                // Slots 64 and up are map objects, drawn with frame type - 64. Units (below 32)
                // and empty tiles (-1) fail this test.
                if (this.game.mapOccupants[row][col] >= 64) { // map object
                    byte type = this.game.slotType[this.game.mapOccupants[row][col]];
                    this.objectSprite.drawFrameAt(clip, col * 16, (row + 1) * 12, type - 64);
                } else if (col - 1 > 0 && this.game.mapOccupants[row][col - 1] != -1 && (this.game.slotType[this.game.mapOccupants[row][col - 1]] == 69 || this.game.slotType[this.game.mapOccupants[row][col - 1]] == 66)) { // wide object anchored on the tile to the left
                    byte type = this.game.slotType[this.game.mapOccupants[row][col - 1]];
                    this.objectSprite.drawFrameAt(clip, (col - 1) * 16, (row + 1) * 12, type - 64);
                }
                if (this.game.mapItems[row][col] == -1) { // item there?
                    continue;
                }
                byte type = this.game.slotType[this.game.mapItems[row][col]];
                // Items use frames from 18 on: type 32 is frame 18, type 37 is frame 23.
                if (type != 62) { // ordinary item
                    this.objectSprite.drawFrameAt(clip, col * 16, (row + 1) * 12, type - 32 + 18);
                    continue;
                }
                // Drawing changes type 62 to 63, and clearShownImpacts frees the slot on the next
                // tick. An impact is therefore shown for at least one paint.
                this.impactSprite.drawFrameAt(clip, col * 16, (row + 1) * 12, 0); // impact effect, removed after this frame
                this.game.slotType[this.game.mapItems[row][col]] = 63;
            }
            // Units are drawn after their row's tiles: head first, then body, then weapon and
            // flash.
            for (int unit = 0; unit < this.game.unitCount; unit++) { // draw units
                if (row == this.game.slotRow[unit] && this.game.unitShown[unit]) {
                    this.unitHeadSprites[unit].draw(clip);
                    this.unitBodySprites[unit].draw(clip);
                    if (this.game.unitWeaponShown[unit]) {
                        this.unitWeaponSprites[unit].draw(clip);
                        if (this.game.flashEndTime[unit] != 0) { // muzzle flash
                            byte type = this.game.unitWeapon[unit];
                            this.unitWeaponSprites[unit].drawFrameAt(clip, this.unitWeaponSprites[unit].posX, this.unitWeaponSprites[unit].posY, (this.flashFrames[type] + this.game.unitFacing[unit]));
                        }
                    }
                    if (this.game.unitHitFrame[unit] <= -1) { // no hit animation running
                        continue;
                    }
                    // unitHitFrame 0 to 2 selects hit frames 1 to 3 of the impact sprite; frame 0
                    // is the impact effect.
                    this.impactSprite.drawFrameAt(clip, this.unitBodySprites[unit].posX, this.unitBodySprites[unit].posY, (this.game.unitHitFrame[unit] + 1));
                }
            }
        }
        clip.translate(this.camera.x, this.camera.y); // back to screen coordinates for HUD drawing
        this.hudSprite.drawFrameAt(clip, this.weaponIconRect.x, this.weaponIconRect.y, 4 + this.game.unitWeapon[0]); // current weapon icon
        clip.drawOutline(this.hudBoxRect, 0xFF000000); // box around the ammo text
        // The red box appears while the player's reload runs, i.e. the timer is active and the
        // clip is empty. An active timer with rounds left is only the delay between shots.
        if (this.game.weaponTimerActive[0][this.game.unitWeapon[0]] && this.game.unitClipAmmo[0][this.game.unitWeapon[0]] == 0) { // reloading
            clip.fillRect(this.hudTextRect, 0xFF680000); // dark red
            clip.fillRect(this.reloadBarRect, 0xFFFF0000); // reload progress
        } else {
            clip.fillRect(this.hudTextRect, 0xFF2C8D00); // green
        }
        this.textRenderer.drawText(clip, this.ammoText, this.hudTextRect.x + this.ammoTextX, this.hudTextRect.y - 1); // ammo text
        this.hudSprite.drawFrameAt(clip, this.getWidth(), this.getHeight(), 0); // health bar background
        if (this.game.unitHealth[0] > 0) { // draw health bar
            if (this.game.unitHealth[0] == this.game.unitMaxHealth[0]) { // full health: draw whole bar
                this.hudSprite.drawFrameAt(clip, this.getWidth(), this.getHeight(), 1);
            } else {
                clip.pushClip(); // only the part for the current health is drawn
                SpriteData spriteData = this.hudSprite.data;
                this.tileRect.x = this.getWidth() - spriteData.boxWidth[1]; // frame x
                this.tileRect.width = spriteData.boxWidth[1]; // frame width
                this.tileRect.y = -spriteData.boxHeight[1] + this.getHeight() + spriteData.pivotY[1]; // frame y
                this.tileRect.height = spriteData.cellHeight[1]; // frame height
                // Example: 50 of 100 health on a 20-pixel bar fills the bottom 10 pixels. Division
                // rounds down, so a very low value can show nothing.
                int healthHeight = this.game.unitHealth[0] * this.tileRect.height / this.game.unitMaxHealth[0]; // height of the filled part
                this.tileRect.y += this.tileRect.height - healthHeight;
                this.tileRect.height = healthHeight;
                if (clip.intersectClip(this.tileRect)) {
                    this.hudSprite.drawFrameAt(clip, this.getWidth(), this.getHeight(), 1);
                }
                clip.popClip();
            }
        }
        if (this.game.levelShield > 0) { // draw shield bar
            this.hudSprite.drawFrameAt(clip, this.getWidth(), this.getHeight(), 3);
            if (this.game.levelShield == 300) { // full: draw whole bar
                this.hudSprite.drawFrameAt(clip, this.getWidth(), this.getHeight(), 2);
            } else {
                clip.pushClip(); // only the part for the current value is drawn
                SpriteData spriteData2 = this.hudSprite.data;
                this.tileRect.x = this.getWidth() - spriteData2.boxWidth[2]; // frame x
                this.tileRect.width = spriteData2.boxWidth[2]; // frame width
                this.tileRect.y = this.getHeight() - spriteData2.boxHeight[2]; // frame y
                this.tileRect.height = spriteData2.boxHeight[2]; // frame height
                // 300 is the full shield set by the shield item; 150 fills half the bar.
                int energyHeight = this.game.levelShield * this.tileRect.height / 300; // height of the filled part
                this.tileRect.y += this.tileRect.height - energyHeight;
                this.tileRect.height = energyHeight;
                if (clip.intersectClip(this.tileRect)) {
                    this.hudSprite.drawFrameAt(clip, this.getWidth(), this.getHeight(), 2);
                }
                clip.popClip();
            }
        }
        this.textRenderer.drawText(clip, this.scoreText, 0, 0); // draw score
        if (this.game.unitFacingLocked[0]) { // facing lock on: draw its label in a red box at the top right
            String lockLabel = TC2MIDlet.getString(21);
            int strWidth = this.textRenderer.measureWidth(lockLabel);
            // Placed 3 pixels from the right edge, with a 2-pixel margin around the label.
            int strX = this.getWidth() - strWidth - 3; // right-aligned
            clip.pushClip();
            this.tileRect.set(strX - 2, 1, strWidth + 4, this.textRenderer.getLineHeight() + 2);
            if (clip.intersectClip(this.tileRect)) {
                clip.paintRect(this.tileRect, 0x0, 0xFF0000);
                this.textRenderer.drawText(clip, lockLabel, strX, 1);
            }
            clip.popClip();
        }
    }

    // Center camera on map pixel position (px, py), clamping to cameraBounds, and update visibleTiles
    private void centerCameraOn(int px, int py) {
        // Example on a 128 x 128 screen: the player at (200, 90) gives camera (136, 26) before
        // clamping.
        int camX = px - (this.getWidth() >> 1);
        int camY = py - (this.getHeight() >> 1);
        if (camX < this.cameraBounds.x) {
            camX = this.cameraBounds.x;
        } else if (camX > this.cameraBounds.width - this.getWidth()) {
            camX = this.cameraBounds.width - this.getWidth();
        }
        if (camY < this.cameraBounds.y) {
            camY = this.cameraBounds.y;
        } else if (camY > this.cameraBounds.height - this.getHeight()) {
            camY = this.cameraBounds.height - this.getHeight();
        }
        // Skipping unchanged positions avoids a full repaint on every frame.
        if (camX != this.camera.x || camY != this.camera.y) { // only update when camera actually moved
            this.camera.x = camX;
            this.camera.y = camY;
            this.camera.width = this.getWidth();
            this.camera.height = this.getHeight();
            // Example: camera x 40 with width 128 shows columns 2 to 10.
            this.visibleTiles.x = this.camera.x / 16;
            this.visibleTiles.y = this.camera.y / 12;
            this.visibleTiles.width = (this.camera.x + this.camera.width - 1) / 16;
            // The 32 extra pixels take in rows below the screen whose images reach up into it.
            this.visibleTiles.height = (this.camera.y + this.camera.height + 32 - 1) / 12;
            // The camera y can be -32 (see cameraBounds), which would otherwise give a negative
            // first row.
            if (this.visibleTiles.y < 0) {
                this.visibleTiles.y = 0;
            }
            if (this.visibleTiles.height >= this.game.mapHeight) {
                this.visibleTiles.height = this.game.mapHeight - 1;
            }
            this.repaint(); // mark full screen as dirty so next paint() redraws everything
        }
    }

    /**
     * Adds half a tile, then scales to pixels, which gives the pixel centre of the position.
     */
    private static int tileToPixelX(int fixedTileX) { // Convert a fixed-point tile column to the pixel x of the rounded tile
        return (fixedTileX + 0x8000) * 16 >> 16;
    }

    /**
     * Same for rows of 12 pixels: row 1.0 gives 18.
     */
    private static int tileToPixelY(int fixedTileY) { // Convert a fixed-point tile row to the pixel y of the rounded tile
        return (fixedTileY + 0x8000) * 12 >> 16;
    }

    /**
     * Bit 0x20 is set for walls, for objects from the level file and for tiles that units occupy,
     * so units block each other. Positions outside the map also count as blocked, which keeps
     * movement on the map.
     */
    private boolean isSolid(int col, int row) { // Returns true if the given tile blocks movement (outside the map too)
        if (col >= 0 && row >= 0 && col < this.game.mapWidth && row < this.game.mapHeight) {
            if ((this.game.mapTiles[row][col] & 0x20) != 0) {
                return true;
            }
            return false;
        }
        return true;
    }

    // Set or clear the mark on the tiles below and beside a unit
    private void setUnitHighlight(boolean enable, int unit) {
        // Marks rows 1 to 3 below the unit, two columns to each side. Those rows' images reach up
        // to 32 pixels above them and over the unit; marked tiles are drawn with terrainImages[7]
        // instead.
        int minX = this.game.slotColumn[unit] - 2;
        int maxX = this.game.slotColumn[unit] + 2;
        int minY = this.game.slotRow[unit] + 1;
        int maxY = this.game.slotRow[unit] + 3;
        // Only the visible part of the map is marked, because marks elsewhere are never drawn.
        if (minY > this.visibleTiles.height) {
            return;
        }
        if (maxY > this.visibleTiles.height) {
            maxY = this.visibleTiles.height;
        }
        if (minX < 0) {
            minX = 0;
        }
        if (maxX > this.visibleTiles.width) {
            maxX = this.visibleTiles.width;
        }
        if (enable) {
            // A row is marked only when the tile in the unit's own column is drawn (not type 8, no
            // 0x40), and within that row only drawn tiles are marked.
            for (int row = minY; row <= maxY; row++) { // only rows whose tile in the unit's column is drawn
                int tileType = this.game.mapTiles[row][this.game.slotColumn[unit]] & 0x0F;
                if (tileType == 8) {
                    continue;
                }
                if ((this.game.mapTiles[row][this.game.slotColumn[unit]] & 0x40) != 0) {
                    continue;
                }
                for (int col = minX; col <= maxX; col++) {
                    tileType = this.game.mapTiles[row][col] & 0x0F;
                    if (tileType == 8) {
                        continue;
                    }
                    if ((this.game.mapTiles[row][col] & 0x40) != 0) {
                        continue;
                    }
                    this.game.mapTiles[row][col] |= 0x80;
                }
            }
        } else {
            // Clearing removes every mark in the window. updateGame clears all units before
            // setting any, so overlapping windows stay consistent.
            for (int row = minY; row <= maxY; row++) {
                for (int col = minX; col <= maxX; col++) {
                    this.game.mapTiles[row][col] &= ~0x80;
                }
            }
        }
        this.highlightRect.x = minX * 16;
        // The repaint area starts two rows above the unit, to take in the 32-pixel overhang of the
        // marked rows.
        this.highlightRect.y = (minY - 3) * 12;
        this.highlightRect.width = (maxX - minX + 1) * 16;
        this.highlightRect.height = (maxY - minY + 4) * 12;
        this.repaintCameraRect(this.highlightRect);
    }

    // Move all three sprites of a unit to the given map pixel position
    private void setUnitPosition(byte unit, int col, int row) {
        // col and row are pixel coordinates here, as produced by tileToPixelX/Y.
        this.unitBodySprites[unit].setPosition(col, row);
        this.unitHeadSprites[unit].setPosition(col, row);
        this.unitWeaponSprites[unit].setPosition(col, row);
    }

    // Enter a new state: update timestamp and animation sequences of the unit's sprites
    private void setUnitState(byte unit, byte newState, int now) {
        // States are 0 idle, 2 walking, 3 attack, 4 hit, 5 dying and 6 removed. unitStateTime
        // records the entry time for the timeouts in updateUnitBehavior. Body sequences are the
        // idle base 0, 12 or 16 (by weapon) plus facing, walking 4 plus facing, hit 8 plus facing,
        // and dying 20.
        this.game.unitStateTime[unit] = now;
        this.game.unitState[unit] = newState;
        this.repaintCameraRect(this.unitBodySprites[unit].cellRect);
        this.repaintCameraRect(this.unitHeadSprites[unit].cellRect);
        this.repaintCameraRect(this.unitWeaponSprites[unit].cellRect);

        int bodySeq = 0;
        int headSeq = 0;
        boolean flipH = false;

        switch (newState) {
            case 0: { // idle
                switch (this.game.unitWeapon[unit]) { // pose depends on the weapon
                    case 0:
                        bodySeq = headSeq = 12 + this.game.unitFacing[unit];
                        this.game.unitWeaponShown[unit] = true;
                        break;
                    case 1:
                    case 2:
                        bodySeq = headSeq = 16 + this.game.unitFacing[unit];
                        this.game.unitWeaponShown[unit] = true;
                        break;
                    default:
                        bodySeq = headSeq = this.game.unitFacing[unit];
                        this.game.unitWeaponShown[unit] = false;
                        break;
                }
                break;
            }
            case 2: { // walking
                int dir = this.game.unitMoveDirection[unit];
                if (this.game.unitFacingLocked[unit]) { // facing locked: the weapon stays visible
                    // dir + facing equals 3 exactly when the two are opposite (0/3 or 1/2). The
                    // head then uses the facing direction's walk sequence, mirrored.
                    if (dir + this.game.unitFacing[unit] == 3) { // walking opposite to the facing direction: mirror the legs
                        flipH = true;
                        dir = 3 - dir;
                    }
                    headSeq = 4 + dir;
                    switch (this.game.unitWeapon[unit]) {
                        case 0:
                            bodySeq = 12 + this.game.unitFacing[unit];
                            this.game.unitWeaponShown[unit] = true;
                            break;
                        case 1:
                        case 2:
                            bodySeq = 16 + this.game.unitFacing[unit];
                            this.game.unitWeaponShown[unit] = true;
                            break;
                        default:
                            bodySeq = 4 + this.game.unitFacing[unit];
                            this.game.unitWeaponShown[unit] = false;
                            break;
                    }
                } else {
                    headSeq = 4 + dir;
                    bodySeq = 4 + this.game.unitFacing[unit]; // weapon not shown while walking
                    this.game.unitWeaponShown[unit] = false;
                }
                break;
            }
            case 3: { // attack: muzzle flash for 200 ms
                this.game.flashEndTime[unit] = now + 200;
                switch (this.game.unitWeapon[unit]) {
                    case 0:
                        bodySeq = headSeq = 12 + this.game.unitFacing[unit];
                        this.game.unitWeaponShown[unit] = true;
                        break;
                    case 1:
                    case 2:
                        bodySeq = headSeq = 16 + this.game.unitFacing[unit];
                        this.game.unitWeaponShown[unit] = true;
                        break;
                    default: // no weapon
                        bodySeq = headSeq = this.game.unitFacing[unit];
                        this.game.unitWeaponShown[unit] = false;
                        break;
                }
                if (this.game.unitWeaponShown[unit]) { // repaint the muzzle flash area
                    byte type = this.game.unitWeapon[unit];
                    this.unitWeaponSprites[unit].computeFrameBounds(this.bodyDirtyRect, this.unitWeaponSprites[unit].posX, this.unitWeaponSprites[unit].posY, this.flashFrames[type] + this.game.unitFacing[unit]);
                    this.repaintCameraRect(this.bodyDirtyRect);
                }
                break;
            }
            case 4: { // hit
                bodySeq = headSeq = 8 + this.game.unitFacing[unit];
                this.game.unitWeaponShown[unit] = false;
                // AI mode 2 measures its fire delay from unitAiModeTime, so a hit postpones the
                // enemy's next shot by 500 ms.
                if (this.game.unitAiMode[unit] == 2) {
                    this.game.unitAiModeTime[unit] += 500;
                }
                // updateUnitBehavior advances this every 150 ms.
                this.game.unitHitFrame[unit] = 0; // start the hit animation
                break;
            }
            case 5: { // dying
                this.game.unitWeaponShown[unit] = false;
                bodySeq = headSeq = 20;
                break;
            }
            case 6: { // removed from the map
                // A unit at a fractional position also holds the tile to its right or below, and
                // all of these are freed. Example: x 3.5, y 2.0 frees (3,2) and (4,2).
                int tileX = this.game.unitX[unit] >> 16;
                int tileY = this.game.unitY[unit] >> 16;
                this.game.mapTiles[tileY][tileX] &= ~0x20; // free the tiles the unit occupied
                if ((this.game.unitX[unit] & 0xFFFF) != 0) {
                    this.game.mapTiles[tileY][tileX + 1] &= ~0x20;
                    if ((this.game.unitY[unit] & 0xFFFF) != 0) {
                        this.game.mapTiles[tileY + 1][tileX] &= ~0x20;
                        this.game.mapTiles[tileY + 1][tileX + 1] &= ~0x20;
                    }
                } else if ((this.game.unitY[unit] & 0xFFFF) != 0) {
                    this.game.mapTiles[tileY + 1][tileX] &= ~0x20;
                }
                // Uses the rounded tile, as moveUnit does.
                this.game.mapOccupants[this.game.slotRow[unit]][this.game.slotColumn[unit]] = -1; // erase unit
                this.game.unitShown[unit] = false;
                break;
            }
        }
        // State 6 leaves the sprites as they are, and unitShown false keeps drawWorld from
        // drawing the unit. Every other state shows it again.
        if (newState != 6) {
            this.unitHeadSprites[unit].setReversed(flipH);
            this.unitHeadSprites[unit].setSequence(headSeq, now);
            this.unitBodySprites[unit].setSequence(bodySeq, now);
            this.game.unitShown[unit] = true;
            if (this.game.unitWeaponShown[unit]) { // weapon frame for weapon kind and facing
                // Example: weapon 2 facing left (3) uses frame 11.
                this.unitWeaponSprites[unit].setFrame(this.game.unitWeapon[unit] * 4 + this.game.unitFacing[unit]);
            }
        }
        this.repaintCameraRect(this.unitBodySprites[unit].cellRect);
        this.repaintCameraRect(this.unitHeadSprites[unit].cellRect);
        this.repaintCameraRect(this.unitWeaponSprites[unit].cellRect);
    }

    private boolean isEliminationLevel() { // levels that end when all enemies are dead
        if (!this.isTargetLevel() && !this.isCollectLevel()) {
            return true;
        }
        return false;
    }

    private boolean isTargetLevel() { // levels that end when one particular unit dies
        switch (this.game.levelIndex) {
            case 1:
            case 3:
            case 7:
            case 8:
            case 13:
            case 14:
            case 17:
            case 19:
                return true;
        }
        return false;
    }

    /**
     * Must list the same levels as isTargetLevel. Returns a unit index, or -1 for other levels.
     */
    private byte getTargetUnit() { // index of the unit that ends the level when it dies
        switch (this.game.levelIndex) {
            case 1:
                return 1;
            case 3:
                return 10;
            case 7:
                return 7;
            case 8:
                return 8;
            case 13:
                return 11;
            case 14:
                return 7;
            case 17:
                return 6;
            case 19:
                return 15;
        }
        return -1;
    }

    private boolean isCollectLevel() { // levels that end when all type 36 items are collected
        if (this.game.levelIndex != 4 && this.game.levelIndex != 16) {
            return false;
        }
        return true;
    }

    // Per-frame state machine tick for one unit
    private boolean updateUnitBehavior(byte unit, int now) {
        // Advances the timed states and reports whether a repaint is needed. Timeouts: attack 500
        // ms, hit 500 ms, dying 2000 ms.
        boolean needsRedraw = false;
        int elapsed = now - this.game.unitStateTime[unit];
        if (this.game.unitState[unit] != 4) { // no hit animation outside the hit state
            this.game.unitHitFrame[unit] = -1;
        }
        switch (this.game.unitState[unit]) {
            case 3: { // attack
                if (elapsed >= 500) { // remain in this state for 500 ms
                    this.setUnitState(unit, (byte) 0, now); // back to idle
                    needsRedraw = true;
                }
                break;
            }
            case 4: { // hit
                if (elapsed >= 500) { // remain in this state for 500 ms
                    if (this.game.unitMoveDirection[unit] == -1) {
                        this.setUnitState(unit, (byte) 0, now); // not moving: idle
                    } else {
                        this.setUnitState(unit, (byte) 2, now); // moving: walk on
                    }
                    needsRedraw = true;
                    break;
                }
                if (this.game.unitHitFrame[unit] <= -1) { // hit animation over
                    break;
                }
                // Example: 320 ms into a hit gives level 2, the third frame. From 450 ms the level
                // reaches 3 and the animation ends, while the state itself lasts until 500 ms.
                int level = elapsed / 150;
                if (this.game.unitHitFrame[unit] != (byte) level) { // next frame of the hit animation every 150 ms
                    this.game.unitHitFrame[unit] = (byte) level;
                    needsRedraw = true;
                    if (this.game.unitHitFrame[unit] >= 3) { // animation over
                        this.game.unitHitFrame[unit] = -1;
                    }
                }
                break;
            }
            case 5: { // dying. Remain in this state for 2000 ms
                if (elapsed < 2000) {
                    if (unit != 0) { // enemies blink
                        // The enemy is visible while elapsed / 250 is even (0–249 shown, 250–499
                        // hidden, and so on), which gives four blinks in 2000 ms.
                        boolean isVisible = (elapsed / 250 & 1) == 0;
                        if (isVisible != this.game.unitShown[unit]) {
                            this.game.unitShown[unit] = isVisible;
                            needsRedraw = true;
                        }
                    }
                    break;
                }
                if (unit != 0) { // 2000 ms elapsed: the enemy is removed from the map
                    if (this.game.unitWeapon[unit] != -1) { // an armed enemy drops its weapon
                        // Item type 32 + weapon kind is the pickup for that weapon in collectItem.
                        byte dropType = (byte) (32 + this.game.unitWeapon[unit]);
                        if (!this.isCollectLevel() && Math.abs(this.random.nextInt()) % 100 < 10) {    // sometimes a type 36 item instead
                            dropType = 36;
                        }
                        this.placeItem(dropType, this.game.slotColumn[unit], this.game.slotRow[unit]);
                    }
                    this.setUnitState(unit, (byte) 6, now);
                    needsRedraw = true;
                    boolean allDead = true; // for free levels: if all enemies are dead, then end level
                    if (this.isEliminationLevel()) {
                        for (int enemy = 1; enemy < this.game.unitCount; enemy++) {
                            // Both -1 and 6 count as gone; unit 0 is not part of this check.
                            if (this.game.unitState[enemy] != -1 && this.game.unitState[enemy] != 6) {
                                allDead = false;
                            }
                        }
                        if (allDead) {
                            this.game.endLevel(true);
                        }
                        // Free levels never reach the timed-level check below.
                        break;
                    }
                    if (this.isTargetLevel() && this.getTargetUnit() == unit) { // end level when the target unit is killed
                        this.game.endLevel(true);
                    }
                    break;
                }
                // Only the player reaches this point after 2000 ms in the dying state.
                this.game.endLevel(false); // player died
                break;
            }
        }
        return needsRedraw;
    }

    // Set a new AI mode for an enemy and initialise mode-specific fields
    private void setUnitAiMode(byte unit, byte newMode, int currentTime) {
        // Modes are 0 idle, 1 searching and 2 chasing. unitAiModeTime records when the mode was
        // entered. The player never gets an AI mode.
        if (unit == 0) {
            return;
        }
        this.game.unitAiMode[unit] = newMode;
        this.game.unitAiModeTime[unit] = currentTime;
        switch (newMode) {
            case 0: { // idle
                this.game.unitStep[unit] = -1;
                return;
            }
            case 1: { // searching
                return;
            }
            case 2: { // chasing: face the player
                this.game.unitStep[unit] = -1;
                // Faces the player horizontally first: a column difference decides before a row
                // difference. On the same tile the current facing is kept.
                if (this.game.slotColumn[unit] > this.game.slotColumn[0]) {
                    this.game.unitFacing[unit] = 3;
                    return;
                }
                if (this.game.slotColumn[unit] < this.game.slotColumn[0]) {
                    this.game.unitFacing[unit] = 0;
                    return;
                }
                if (this.game.slotRow[unit] > this.game.slotRow[0]) {
                    this.game.unitFacing[unit] = 1;
                    return;
                }
                if (this.game.slotRow[unit] < this.game.slotRow[0]) {
                    this.game.unitFacing[unit] = 2;
                    return;
                }
                return;
            }
        }
    }

    // AI steering: choose movement direction and optionally fire for one unit
    private boolean updateUnitAi(byte unit, int now, int delta) {
        // Always returns false; setUnitState requests the repaints for any state changes made from
        // here.
        int tileCol = 0;
        int tileRow = 0;
        byte aiMode = this.game.unitAiMode[unit];
        // Applies only to enemies that are neither dying nor removed.
        if (unit != 0 && this.game.unitState[unit] < 5) {
            switch (aiMode) {
                case -1: { // not initialised yet
                    this.setUnitAiMode(unit, (byte) 0, now);
                    break;
                }
                case 0: { // idle: notice the player within 3 tiles when in line of sight
                    int deltaCol = Math.abs(this.game.slotColumn[0] - this.game.slotColumn[unit]);
                    int deltaRow = Math.abs(this.game.slotRow[0] - this.game.slotRow[unit]);
                    // Both differences must be below 3, i.e. within 2 tiles on each axis.
                    if (deltaCol < 3 && deltaRow < 3 && this.hasClearLine(unit, 0)) {
                        this.setUnitAiMode(unit, (byte) 1, now);
                    }
                    break;
                }
                case 1: { // searching
                    byte startCol = this.game.slotColumn[unit];
                    byte startRow = this.game.slotRow[unit];
                    tileCol = startCol;
                    tileRow = startRow;
                    if (this.hasStraightClearPath(startCol, startRow, this.game.slotColumn[0], this.game.slotRow[0])) { // switch to chase mode when a straight path exists between the enemy and the player
                        this.setUnitAiMode(unit, (byte) 2, now);
                        break;
                    }
                    // A step differing from the current movement is still pending and moveUnit
                    // applies it at the next boundary, so no new choice is made in the meantime.
                    if (this.game.unitMoveDirection[unit] != -1 && this.game.unitStep[unit] != this.game.unitMoveDirection[unit]) { // wait until the current move ends
                        break;
                    }
                    boolean needNewDir = false; // choose a new step when the unit enters the next tile
                    switch (this.game.unitMoveDirection[unit]) {
                        case -1: {
                            needNewDir = true;
                            break;
                        }
                        case 0: { // moving right
                            // Predicts the next position at the enemy speed used in moveUnit (87
                            // per ms). A new step is chosen once the predicted tile differs from
                            // the current one.
                            tileCol = TC2MIDlet.fixedToTile(this.game.unitX[unit] + 87 * delta);
                            if (tileCol != startCol) {
                                needNewDir = true;
                                break;
                            }
                            break;
                        }
                        case 1: { // moving up
                            tileRow = TC2MIDlet.fixedToTile(this.game.unitY[unit] + -(87 * delta));
                            if (tileRow != startRow) {
                                needNewDir = true;
                                break;
                            }
                            break;
                        }
                        case 2: { // moving down
                            tileRow = TC2MIDlet.fixedToTile(this.game.unitY[unit] + 87 * delta);
                            if (tileRow != startRow) {
                                needNewDir = true;
                                break;
                            }
                            break;
                        }
                        case 3: { // moving left
                            tileCol = TC2MIDlet.fixedToTile(this.game.unitX[unit] + -(87 * delta));
                            if (tileCol != startCol) {
                                needNewDir = true;
                                break;
                            }
                            break;
                        }
                    }
                    // The preferred target is a tile in the player's row or column with a clear
                    // shot; failing that, any free tile next to the player. The path to the target
                    // supplies one step. If there is no target or path, the enemy falls back to
                    // idle.
                    if (needNewDir) { // pick a target tile, then the first step toward it; give up when there is none
                        if (this.findFiringTile(tileCol, tileRow, this.game.slotColumn[0], this.game.slotRow[0], this.pathTargetOut)) {
                            if (this.findFirstStep(tileCol, tileRow, this.pathTargetOut[0], this.pathTargetOut[1], this.pathStepOut)) {
                                this.game.unitStep[unit] = this.pathStepOut[0];
                                break;
                            }
                            this.setUnitAiMode(unit, (byte) 0, now);
                            break;
                        }
                        if (this.pickRandomNeighbor(this.pathTargetOut)) {
                            if (this.findFirstStep(tileCol, tileRow, this.pathTargetOut[0], this.pathTargetOut[1], this.pathStepOut)) {
                                this.game.unitStep[unit] = this.pathStepOut[0];
                                break;
                            }
                            this.setUnitAiMode(unit, (byte) 0, now);
                            break;
                        }
                        this.setUnitAiMode(unit, (byte) 0, now);
                        break;
                    }
                    break;
                }
                case 2: { // chasing: fire while the player is in a straight clear line
                    if (!this.hasStraightClearPath(this.game.slotColumn[unit], this.game.slotRow[unit], this.game.slotColumn[0], this.game.slotRow[0])) {
                        this.setUnitAiMode(unit, (byte) 1, now);
                        break;
                    }
                    if (this.game.unitState[unit] == 0) {
                        byte unitWeapon = this.game.unitWeapon[unit];
                        // The enemy fires only once 1200 ms have passed since the mode was entered
                        // and no reload or shot delay is running.
                        if (now >= this.game.unitAiModeTime[unit] + 1200 && !this.isWeaponTimerRunning(unit)) { // fire at most every 1200 ms
                            this.tryAttack(unit, now);
                            // Weapon 2 keeps the mode timer, so it may fire again until 1800 ms
                            // after entry. Other weapons restart the 1200 ms wait at once.
                            if (unitWeapon == 2 && this.game.unitAiModeTime[unit] + 1200 + 600 >= now) { // weapon 2 keeps firing for another 600 ms
                                break;
                            }
                            this.setUnitAiMode(unit, (byte) 2, now);
                        }
                    }
                    break;
                }
            }
        }
        return false;
    }

    // Tick sprite animation
    private boolean updateUnitAnimation(byte unit, int now) {
        // Advances the body and head animations; true when either Sprite.update call reports true.
        boolean needsRedraw = false;
        if (this.unitBodySprites[unit].update(now)) {
            needsRedraw = true;
        }
        if (this.unitHeadSprites[unit].update(now)) {
            needsRedraw = true;
        }
        return needsRedraw;
    }

    // Move a unit one frame (fixed-point movement with collision against the map)
    private boolean moveUnit(byte unit, int now, int delta) {
        // Positions are 16.16 fixed-point tiles: unitX is the column and unitY the row.
        // A unit moves along one axis at a time and stops or turns only on a tile boundary.
        boolean needsRedraw = false;
        if (delta == 0) {
            return false;
        }
        if (this.game.unitState[unit] != 2 && this.game.unitState[unit] != 0) { // only idle or walking units move
            return false;
        }
        int newState;
        // From rest, a unit not facing the requested way (with facing unlocked) only turns this
        // frame and starts walking on the next.
        if (this.game.unitMoveDirection[unit] == -1) { // not moving: start moving according to unitStep[]
            if (this.game.unitStep[unit] == -1) { // no step requested
                return false;
            }
            newState = 0;
            if (this.game.unitFacing[unit] == this.game.unitStep[unit] || this.game.unitFacingLocked[unit]) { // already facing that way (or facing locked): walk
                newState = 2;
                this.game.unitMoveDirection[unit] = this.game.unitStep[unit];
            }
            if (!this.game.unitFacingLocked[unit]) { // otherwise just turn
                this.game.unitFacing[unit] = this.game.unitStep[unit];
            }
            this.setUnitState(unit, (byte) newState, now);
            needsRedraw = true;
        }
        int fixedX = this.game.unitX[unit]; // fixed point: high 16 bits = tile, low 16 = fraction
        int fixedY = this.game.unitY[unit];
        int dx = 0;
        int dy = 0;
        boolean atBoundary = false; // movement stopped
        int nextFixedX = 0;
        int nextFixedY = 0;
        int speed;

        // Example: a 20 ms frame moves the player 3480/65536 of a tile, so one tile takes about
        // 377 ms for the player and 753 ms for an enemy. At the 150 ms cap the player moves 26100,
        // less than one tile.
        if (unit == 0) { // movement per millisecond in 1/65536 tiles
            speed = 174;
        } else {
            speed = 87;
        }

        switch (this.game.unitMoveDirection[unit]) {
            case 0: { // right
                dx = delta * speed;
                // Fixed-point position of the next tile boundary in the moving direction; right
                // and down round up to the next whole tile.
                nextFixedX = (fixedX & 0xFFFF0000) + 0x10000;
                nextFixedY = fixedY;
                break;
            }
            case 1: { // up
                dy = -(delta * speed);
                nextFixedX = fixedX;
                // Up and left subtract 1 before truncating, so a unit standing exactly on a
                // boundary targets the tile before it. Both 0x30000 and 0x28000 give 0x20000.
                nextFixedY = fixedY - 1 & 0xFFFF0000;
                break;
            }
            case 2: { // down
                dy = delta * speed;
                nextFixedX = fixedX;
                nextFixedY = (fixedY & 0xFFFF0000) + 0x10000;
                break;
            }
            case 3: { // left
                dx = -(delta * speed);
                nextFixedX = fixedX - 1 & 0xFFFF0000;
                nextFixedY = fixedY;
                break;
            }
        }
        int enteredTileX = TC2MIDlet.fixedToTile(nextFixedX);
        int enteredTileY = TC2MIDlet.fixedToTile(nextFixedY);
        boolean partialMove = ((fixedX | fixedY) & 0xFFFF) != 0; // unit is between two tiles
        // A unit between tiles already holds the tile it is entering, so only a unit at rest on a
        // boundary checks for a wall.
        if (!partialMove && this.isSolid(enteredTileX, enteredTileY)) { // standing on a tile and the next one is blocked
            atBoundary = true;
        } else {
            int deltaX = nextFixedX - fixedX;
            int deltaY = nextFixedY - fixedY; // move tile by tile

            if (dx > 0) {
                // Each pass claims the entered tile (0x20), moves up to its boundary, frees the
                // tile left behind and checks the next one. Movement left over at a stop is
                // dropped, so a stopped unit sits exactly on a tile boundary.
                while (true) { // occupy the tile being entered
                    this.game.mapTiles[enteredTileY][enteredTileX] |= 0x20;
                    if (dx <= deltaX) {
                        fixedX += dx;
                        break;
                    }
                    fixedX += deltaX;
                    this.game.mapTiles[enteredTileY][enteredTileX - 1] &= ~0x20; // free the tile left behind
                    enteredTileX++;
                    dx -= deltaX;
                    deltaX = 0x10000;
                    // A requested step that differs from the current direction takes effect only
                    // here, at a boundary.
                    if (this.isSolid(enteredTileX, enteredTileY) || this.game.unitStep[unit] != this.game.unitMoveDirection[unit]) { // blocked or direction changed: stop
                        atBoundary = true;
                        break;
                    }
                    if (dx <= 0) {
                        break;
                    }
                }
            } else if (dx < 0) {
                while (true) { // occupy the tile being entered
                    this.game.mapTiles[enteredTileY][enteredTileX] |= 0x20;
                    if (dx >= deltaX) {
                        fixedX += dx;
                        break;
                    }
                    fixedX += deltaX;
                    this.game.mapTiles[enteredTileY][enteredTileX + 1] &= ~0x20; // free the tile left behind
                    enteredTileX--;
                    dx -= deltaX;
                    deltaX = -0x10000;
                    if (this.isSolid(enteredTileX, enteredTileY) || this.game.unitStep[unit] != this.game.unitMoveDirection[unit]) { // blocked or direction changed: stop
                        atBoundary = true;
                        break;
                    }
                    if (dx >= 0) {
                        break;
                    }
                }
            } else if (dy > 0) {
                while (true) {
                    this.game.mapTiles[enteredTileY][enteredTileX] |= 0x20;
                    if (dy <= deltaY) {
                        fixedY += dy;
                        break;
                    }
                    fixedY += deltaY;
                    this.game.mapTiles[enteredTileY - 1][enteredTileX] &= ~0x20; // free the tile left behind
                    enteredTileY++;
                    dy -= deltaY;
                    deltaY = 0x10000;
                    if (this.isSolid(enteredTileX, enteredTileY) || this.game.unitStep[unit] != this.game.unitMoveDirection[unit]) { // blocked or direction changed: stop
                        atBoundary = true;
                        break;
                    }
                    if (dy <= 0) {
                        break;
                    }
                }
            } else if (dy < 0) {
                while (true) {
                    this.game.mapTiles[enteredTileY][enteredTileX] |= 0x20;
                    if (dy >= deltaY) {
                        fixedY += dy;
                        break;
                    }
                    fixedY += deltaY;
                    this.game.mapTiles[enteredTileY + 1][enteredTileX] &= ~0x20; // free the tile left behind
                    enteredTileY--;
                    dy -= deltaY;
                    deltaY = -0x10000;
                    if (this.isSolid(enteredTileX, enteredTileY) || this.game.unitStep[unit] != this.game.unitMoveDirection[unit]) { // blocked or direction changed: stop
                        atBoundary = true;
                        break;
                    }
                    if (dy >= 0) {
                        break;
                    }
                }
            }
        }
        if (atBoundary) {
            this.game.unitMoveDirection[unit] = -1; // stop movement
            this.setUnitState(unit, (byte) 0, now);
            needsRedraw = true;
        }
        this.game.unitX[unit] = fixedX;
        this.game.unitY[unit] = fixedY;
        nextFixedX = fixedX + 0x8000;
        nextFixedY = fixedY + 0x8000;
        // The unit belongs to the tile that holds its centre: 1.49 gives tile 1, 1.5 gives tile 2.
        byte nextCol = (byte) (nextFixedX >> 16); // rounded tile position
        byte nextRow = (byte) (nextFixedY >> 16);
        if (nextCol != this.game.slotColumn[unit] || nextRow != this.game.slotRow[unit]) { // the unit entered a new tile
            if (unit == 0) {
                // Only the player collects items, and this happens before mapOccupants is moved.
                this.collectItem(nextCol, nextRow);
            }
            // Picking up the last collectible can end the level.
            if (!this.game.inGame) {
                return false;
            }
            this.game.mapOccupants[nextRow][nextCol] = unit;
            this.game.mapOccupants[this.game.slotRow[unit]][this.game.slotColumn[unit]] = -1;
            this.game.slotColumn[unit] = nextCol;
            this.game.slotRow[unit] = nextRow;
        }
        return needsRedraw;
    }

    // Find a free item slot
    private byte findFreeItemSlot() {
        // Slots 32 to 63 hold items; returns -1 when all are in use.
        byte found = -1;
        for (byte slot = 32; slot < 64; slot++) {
            if (this.game.slotType[slot] == -1) {
                found = slot;
                break;
            }
        }
        return found;
    }

    // Create on-the-map item
    private void placeItem(byte itemType, int col, int row) {
        // A tile holds at most one live item. The call does nothing when the tile already has one
        // or no slot is free.
        if (this.game.mapItems[row][col] >= 0 && this.game.mapItems[row][col] < this.game.slotType.length && this.game.slotType[this.game.mapItems[row][col]] != -1) {
            return;
        }
        byte slot;
        if ((slot = this.findFreeItemSlot()) >= 32) {
            this.game.slotType[slot] = itemType;
            this.game.mapItems[row][col] = slot;
        }
    }

    // Player picks up item from floor
    private void collectItem(int col, int row) {
        // Items that cannot be used (full ammo, full shield, full health) return early and stay on
        // the map.
        int itemIndex = this.game.mapItems[row][col];
        if (itemIndex == -1) {
            return;
        }
        byte itemType = this.game.slotType[itemIndex];
        boolean completeCollectLevel = false;
        switch (itemType) {
            case 32:
            case 33:
            case 34: { // weapon
                byte weaponIndex = (byte) (itemType - 32);
                byte currentTotal = this.game.unitAmmo[0][weaponIndex];
                if (currentTotal == this.maxAmmo[weaponIndex]) { // cannot carry more ammo
                    return;
                }
                byte newTotal = 0;
                // A pickup adds one clip, capped at maxAmmo: weapon 0 goes from 60 to 64, or
                // from 20 to 28.
                if (this.maxAmmo[weaponIndex] - this.game.unitAmmo[0][weaponIndex] <= this.clipSizes[weaponIndex]) {
                    newTotal = this.maxAmmo[weaponIndex];
                } else {
                    newTotal = (byte) (this.game.unitAmmo[0][weaponIndex] + this.clipSizes[weaponIndex]);
                }
                int weaponFlag = 1 << weaponIndex;
                byte newClip = 0;
                // unitOwnedWeapons holds one ownership bit per weapon kind.
                if ((this.game.unitOwnedWeapons[0] & weaponFlag) == 0) { // first time owning this weapon: full clip
                    this.game.unitOwnedWeapons[0] |= weaponFlag;
                    newClip = this.clipSizes[weaponIndex];
                } else if (this.game.unitClipAmmo[0][weaponIndex] == 0) {
                    newClip = this.clipSizes[weaponIndex];
                } else {
                    newClip = this.game.unitClipAmmo[0][weaponIndex];
                }
                this.setAmmo((byte) 0, weaponIndex, newTotal, newClip);
                break;
            }
            case 35: { // shield item
                if (this.game.levelShield == 300) { // shield already full
                    return;
                }
                this.setShield((short) 300);
                break;
            }
            case 36: { // collectible
                this.game.collectedCount++;
                this.addScore(100);
                // collectedCount counts collected items, and collectibleCount holds the total
                // counted while loading.
                if (this.isCollectLevel() && this.game.collectedCount >= this.game.collectibleCount) { // end level when all of them are collected
                    completeCollectLevel = true;
                }
                break;
            }
            case 37: { // health item
                if (this.game.unitHealth[0] == this.game.unitMaxHealth[0]) { // full health
                    return;
                }
                // Adds 300, capped at the maximum stored in unitMaxHealth[0].
                short healthGain = (short) (this.game.unitHealth[0] + 300);
                if (healthGain > this.game.unitMaxHealth[0]) {
                    healthGain = this.game.unitMaxHealth[0];
                }
                this.setUnitHealth((byte) 0, healthGain);
                break;
            }
        }
        this.game.slotType[this.game.mapItems[row][col]] = -1;
        this.game.mapItems[row][col] = -1;
        if (completeCollectLevel) {
            this.game.endLevel(true);
        }
    }

    // Add to the score and refresh its text
    private void addScore(int delta) {
        // The score never drops below 0.
        this.game.levelScore += delta;
        if (this.game.levelScore < 0) {
            this.game.levelScore = 0;
        }
        this.scoreBuffer.setLength(0);
        this.scoreBuffer.append(this.game.levelScore);
        this.scoreText = this.scoreBuffer.toString();
    }

    // Set unit health; repaint the health bar for the player
    private void setUnitHealth(byte unit, short health) {
        if (unit == 0) {
            SpriteData spriteData = this.hudSprite.data;
            // Repaints the area of HUD frame 0 at the bottom right, where the health bar is drawn.
            this.repaint(this.getWidth() - spriteData.boxWidth[0], this.getHeight() - spriteData.boxHeight[0], spriteData.boxWidth[0], spriteData.boxHeight[0]);
        }
        this.game.unitHealth[unit] = health;
    }

    // Set the shield value and repaint its bar
    private void setShield(short shield) {
        SpriteData spriteData = this.hudSprite.data;
        // Repaints the area of HUD frame 3, where the shield bar is drawn.
        this.repaint(this.getWidth() - spriteData.boxWidth[3], this.getHeight() - spriteData.boxHeight[3], spriteData.boxWidth[3], spriteData.boxHeight[3]);
        this.game.levelShield = shield;
    }

    // Change ammo values for weapon idx of unit
    private void setAmmo(byte unit, byte weaponIdx, byte totalAmmo, byte clipAmmo) {
        // unitAmmo is the total number of rounds including loaded ones, and
        // unitClipAmmo the rounds in the clip. The HUD shows "clip/(total - clip)".
        this.game.unitAmmo[unit][weaponIdx] = totalAmmo; // total ammo
        this.game.unitClipAmmo[unit][weaponIdx] = clipAmmo; // rounds in the clip
        if (unit == 0 && weaponIdx == this.game.unitWeapon[0]) { // player: update HUD ammo text
            this.ammoBuffer.setLength(0);
            this.ammoBuffer.append(clipAmmo);
            this.ammoBuffer.append('/');
            this.ammoBuffer.append(totalAmmo - clipAmmo);
            this.ammoText = this.ammoBuffer.toString();
            // The shift applies after the subtraction, giving (box width - text width) / 2; e.g.
            // 40 and 22 give 9.
            this.ammoTextX = this.hudTextRect.width - this.textRenderer.measureWidth(this.ammoText) >> 1; // center HUD text
            this.repaintRect(this.hudTextRect);
        }
    }

    // Start reloading the current weapon
    private void startReload(byte unit, int now) {
        // weaponTimerActive/weaponTimerEnd form one timer per weapon, used both for reloading and
        // for the delay between shots. updateWeaponTimer refills the clip only when the clip is
        // empty at expiry, so the clip value at that moment decides which one it was.
        byte weaponKind = this.game.unitWeapon[unit];
        if (this.game.weaponTimerActive[unit][weaponKind]) { // timer already running
            return;
        }
        if (this.game.unitClipAmmo[unit][weaponKind] == this.clipSizes[weaponKind]) { // clip already full
            return;
        }
        if (this.game.unitAmmo[unit][weaponKind] == this.game.unitClipAmmo[unit][weaponKind]) { // no spare ammo
            return;
        }
        this.game.weaponTimerActive[unit][weaponKind] = true;
        this.game.weaponTimerEnd[unit][weaponKind] = now + 3000; // 3000 ms reload time
    }

    // Update the weapon timer and refill the clip when a reload ends
    private void updateWeaponTimer(byte unit, int now) {
        byte weaponKind = this.game.unitWeapon[unit];
        if (!this.game.weaponTimerActive[unit][weaponKind]) {
            return;
        }
        if (unit == 0 && this.game.unitClipAmmo[unit][weaponKind] == 0) { // player reloading: update progress bar
            int endTime = this.game.weaponTimerEnd[unit][weaponKind];
            // Example: 1000 ms into the reload with a 40-pixel box gives a 13-pixel bar, growing
            // from the right.
            int progressWidth = 3000 - (endTime - now);
            progressWidth = progressWidth * this.hudTextRect.width / 3000;
            this.reloadBarRect.set(this.hudTextRect.x + this.hudTextRect.width - progressWidth, this.hudTextRect.y, progressWidth, this.hudTextRect.height);
            this.repaintRect(this.hudTextRect);
        }
        if (now >= this.game.weaponTimerEnd[unit][weaponKind]) { // timer elapsed
            if (this.game.unitClipAmmo[unit][weaponKind] == 0) { // refill the clip
                byte chargeAmount = this.clipSizes[weaponKind];
                // Gives a partial clip when fewer rounds remain than a clip holds.
                if (this.game.unitAmmo[unit][weaponKind] < chargeAmount) {
                    chargeAmount = this.game.unitAmmo[unit][weaponKind];
                }
                this.setAmmo(unit, weaponKind, this.game.unitAmmo[unit][weaponKind], chargeAmount);
            }
            this.game.weaponTimerActive[unit][weaponKind] = false;
        }
    }

    // Returns true if the unit's weapon timer is running
    private boolean isWeaponTimerRunning(byte unit) {
        byte weaponKind = this.game.unitWeapon[unit];
        return this.game.weaponTimerActive[unit][weaponKind];
    }

    // Try to fire: check ammo and timer, animate unit, trace the shot
    private void tryAttack(byte unit, int now) {
        // Only an idle unit (state 0) fires, and firing puts it in state 3 for 500 ms. Consecutive
        // shots are therefore at least 500 ms apart, whatever shotDelays holds.
        byte weaponKind = this.game.unitWeapon[unit];
        if (this.game.unitWeapon[unit] == -1) {
            return;
        }
        if (this.game.weaponTimerActive[unit][weaponKind]) {
            return;
        }
        if (this.game.unitState[unit] != 0) {
            return;
        }
        if (this.game.unitClipAmmo[unit][weaponKind] == 0) { // do not fire when the clip is empty
            return;
        }
        this.setUnitState(unit, (byte) 3, now);
        switch (weaponKind) {
            // Weapons 0 and 2 fire a straight shot and weapon 1 a spread shot, each dealing 25
            // damage per hit.
            case 0: {
                this.fireStraightShot(unit, 25, now);
                break;
            }
            case 1: {
                this.fireSpreadShot(unit, 25, now);
                break;
            }
            case 2: {
                this.fireStraightShot(unit, 25, now);
                break;
            }
        }
        if (this.game.unitClipAmmo[unit][weaponKind] != 0) { // use one round and block firing for the shot delay
            // Both the total and the clip lose one round: "8/20" becomes "7/20".
            this.setAmmo(unit, this.game.unitWeapon[unit], (byte) (this.game.unitAmmo[unit][weaponKind] - 1), (byte) (this.game.unitClipAmmo[unit][weaponKind] - 1));
            if (this.game.unitClipAmmo[unit][weaponKind] == 0) { // clip empty: reload
                // startReload does nothing when there are no spare rounds, so an empty weapon
                // with nothing spare stays empty.
                this.startReload(unit, now);
                return;
            }
            this.game.weaponTimerEnd[unit][weaponKind] = now + this.shotDelays[weaponKind];
            this.game.weaponTimerActive[unit][weaponKind] = true;
        }
    }

    // Subtract damage from a unit and set corresponding state
    private void reduceUnitHealth(byte unit, int now, int damage) {
        // Dying or removed units take no damage.
        if (this.game.unitState[unit] >= 5) {
            return;
        }
        if (unit == 0 && this.game.levelShield > 0) { // the shield takes the damage first
            // Example: a shield of 10 against 25 damage leaves the shield at 0 and 15 damage for
            // health.
            if (this.game.levelShield >= damage) {
                this.setShield((short) (this.game.levelShield - damage));
                damage = 0;
            } else {
                damage -= this.game.levelShield;
                this.setShield((short) 0);
            }
        }
        // Enemies start at 100 health, so four 25-point hits kill one.
        if (damage >= this.game.unitHealth[unit]) { // unit is dead
            this.setUnitHealth(unit, (short) 0);
            this.setUnitState(unit, (byte) 5, now);
        } else {
            this.setUnitHealth(unit, (short) (this.game.unitHealth[unit] - damage));
            this.setUnitState(unit, (byte) 4, now); // unit is not dead: hit animation
            if (unit != 0 && this.game.unitAiMode[unit] == 0) {
                // Being hit makes an idle enemy start searching even if it has not seen the
                // player.
                this.setUnitAiMode(unit, (byte) 1, now); // an idle enemy starts searching for the player
            }
        }
    }

    // Place an impact effect on the tile before the blocking one
    private void spawnEffectAt(int col, int row, int now, int dirIdx) {
        // dirIdx is the shot direction. The effect goes one tile back toward the shooter, in front
        // of the blocking tile.
        switch (dirIdx) { // step back toward the shooter
            case 0: {
                col--;
                break;
            }
            case 1: {
                row++;
                break;
            }
            case 2: {
                row--;
                break;
            }
            case 3: {
                col++;
                break;
            }
        }
        // Effects are placed only in the visible area, the only area drawWorld and
        // clearShownImpacts scan, so each effect is drawn and then freed.
        if (col < this.visibleTiles.x || col > this.visibleTiles.width || row < this.visibleTiles.y || row > this.visibleTiles.height) {
            return;
        }
        this.placeItem((byte) 62, col, row);
        this.impactSprite.computeFrameBounds(this.bodyDirtyRect, col * 16, (row + 1) * 12, 0);
        this.repaintCameraRect(this.bodyDirtyRect);
    }

    // Remove impact effects that have been drawn once
    private void clearShownImpacts() {
        for (int row = this.visibleTiles.y; row <= this.visibleTiles.height; row++) {
            for (int col = this.visibleTiles.x; col <= this.visibleTiles.width; col++) {
                int itemIndex = this.game.mapItems[row][col];
                if (itemIndex != -1 && this.game.slotType[itemIndex] == 63) {
                    this.game.slotType[itemIndex] = -1;
                    this.game.mapItems[row][col] = -1;
                    this.impactSprite.computeFrameBounds(this.bodyDirtyRect, col * 16, (row + 1) * 12, 0);
                    this.repaintCameraRect(this.bodyDirtyRect);
                }
            }
        }
    }

    // Returns true if a shot stops at this tile: it hits a unit or a blocked tile
    private boolean stopsShot(int col, int row, int now, int dirIdx, int damage) {
        // damage is dealt to a unit that is hit. A false result lets the shot continue.
        if (this.game.mapOccupants[row][col] != -1) {
            // Slots below 32 are units; other occupants of mapOccupants do not stop the shot here.
            if (this.game.mapOccupants[row][col] < 32) { // hit a unit
                this.reduceUnitHealth(this.game.mapOccupants[row][col], now, damage);
                return true;
            }
            return false;
        }
        boolean blocked = this.isSolid(col, row);
        if (col - 1 > 0 && this.game.mapOccupants[row][col - 1] != -1 && (this.game.slotType[this.game.mapOccupants[row][col - 1]] == 69 || this.game.slotType[this.game.mapOccupants[row][col - 1]] == 66)) { // shots pass wide objects anchored to the left
            blocked = false;
        }
        if (row + 1 < this.game.mapHeight && this.game.mapOccupants[row + 1][col] != -1 && this.game.slotType[this.game.mapOccupants[row + 1][col]] == 80) { // shots pass over type 80 objects on the row below
            blocked = false;
        }
        if (this.game.mapOccupants[row][col] != -1 && (this.game.slotType[this.game.mapOccupants[row][col]] == 64 || this.game.slotType[this.game.mapOccupants[row][col]] == 65 || this.game.slotType[this.game.mapOccupants[row][col]] == 66 || this.game.slotType[this.game.mapOccupants[row][col]] == 67 || this.game.slotType[this.game.mapOccupants[row][col]] == 68 || this.game.slotType[this.game.mapOccupants[row][col]] == 69 || this.game.slotType[this.game.mapOccupants[row][col]] == 70 || this.game.slotType[this.game.mapOccupants[row][col]] == 71 || this.game.slotType[this.game.mapOccupants[row][col]] == 72 || this.game.slotType[this.game.mapOccupants[row][col]] == 73 || this.game.slotType[this.game.mapOccupants[row][col]] == 74 || this.game.slotType[this.game.mapOccupants[row][col]] == 76 || this.game.slotType[this.game.mapOccupants[row][col]] == 77 || this.game.slotType[this.game.mapOccupants[row][col]] == 78 || this.game.slotType[this.game.mapOccupants[row][col]] == 79 || this.game.slotType[this.game.mapOccupants[row][col]] == 80 || this.game.slotType[this.game.mapOccupants[row][col]] == 81)) { // shots pass these map objects
            blocked = false;
        }
        if (blocked) {
            this.spawnEffectAt(col, row, now, dirIdx);
        }
        return blocked;
    }


    // Request level load
    public final void beginLoad(boolean freshLevel) {
        // freshLevel true reads the level file; false keeps the state already in the game arrays.
        this.freshLevel = freshLevel;
        this.loadStep = 0;
        this.game.setGaugeValue(this.loadStep);
        this.loadRequested = true;
    }

    // Release all loaded level data
    public final void unloadAll() {
        this.loadStep = 0;
        this.loadRequested = false;
        this.releaseLevelData();
        this.releaseImages();
    }

    // Step through the level load sequence one step at a time, updating the loading gauge
    private void loadLevelStep() throws IOException {
        // Runs one step per run() pass, so the loading gauge can update between steps. Steps skip
        // anything already loaded, so later loads reuse the images. Step 8 matches no case and
        // only advances the gauge.
        switch (this.loadStep) {
            case 0: { // weapon tables
                if (this.clipSizes == null) {
                    this.clipSizes = new byte[3];
                    this.clipSizes[0] = 8;
                    this.clipSizes[1] = 7;
                    this.clipSizes[2] = 30;
                }
                if (this.maxAmmo == null) {
                    this.maxAmmo = new byte[3];
                    this.maxAmmo[0] = 64;
                    this.maxAmmo[1] = 35;
                    this.maxAmmo[2] = 120;
                }
                if (this.flashFrames == null) {
                    this.flashFrames = new byte[3];
                    this.flashFrames[0] = 12;
                    this.flashFrames[1] = 16;
                    this.flashFrames[2] = 16;
                }
                if (this.shotDelays == null) {
                    this.shotDelays = new short[3];
                    this.shotDelays[0] = 500;
                    this.shotDelays[1] = 850;
                    this.shotDelays[2] = 150;
                }
                break;
            }
            case 1: { // load images for the player
                if (this.heroBodyImage == null) {
                    this.heroBodyImage = TC2MIDlet.loadImage(96, 0);
                }
                if (this.headImage == null) {
                    this.headImage = TC2MIDlet.loadImage(96, 2);
                }
                if (this.heroBodyFrames == null) {
                    this.heroBodyFrames = TC2MIDlet.loadSpriteData(96, 1);
                }
                if (this.headFrames == null) {
                    this.headFrames = TC2MIDlet.loadSpriteData(96, 3);
                }
                break;
            }
            case 2: { // load the enemy image
                if (this.enemyBodyImage == null) {
                    this.enemyBodyImage = TC2MIDlet.loadImage(97, 0);
                }
                if (this.enemyBodyFrames == null) {
                    this.enemyBodyFrames = TC2MIDlet.loadSpriteData(97, 1);
                }
                break;
            }
            case 3: { // load the object and item sprite
                if (this.objectSprite == null) {
                    Image image = TC2MIDlet.loadImage(98, 0);
                    SpriteData spriteData = TC2MIDlet.loadSpriteData(98, 1);
                    this.objectSprite = new Sprite(image, spriteData);
                }
                break;
            }
            case 4: { // load the weapon sprite
                if (this.weaponImage == null) {
                    this.weaponImage = TC2MIDlet.loadImage(98, 2);
                }
                if (this.weaponFrames == null) {
                    this.weaponFrames = TC2MIDlet.loadSpriteData(98, 3);
                }
                break;
            }
            case 5: {
                if (this.impactSprite == null) {
                    Image image = TC2MIDlet.loadImage(98, 6);
                    SpriteData spriteData = TC2MIDlet.loadSpriteData(98, 7);
                    this.impactSprite = new Sprite(image, spriteData);
                }
                break;
            }
            case 6: {
                if (this.terrainImages == null) {
                    this.terrainImages = new Image[8];
                    for (int tile = 4; tile < 8; tile++) {
                        this.terrainImages[tile] = TC2MIDlet.loadImage(95, tile - 4);
                    }
                }
                break;
            }
            case 7: { // HUD
                Image textImage = null;
                SpriteData textData = null;
                SpriteData spriteData = null;
                Image image = null;
                if (this.hudSprite == null) {
                    image = TC2MIDlet.loadImage(98, 4);
                    spriteData = TC2MIDlet.loadSpriteData(98, 5);
                    this.hudSprite = new Sprite(image, spriteData);
                }
                if (this.textRenderer == null) { // bitmap font
                    textImage = TC2MIDlet.loadImage(98, 8);
                    textData = TC2MIDlet.loadSpriteData(98, 9);
                    Sprite fxSprite = new Sprite(textImage, textData);
                    this.textRenderer = new TextRenderer();
                    this.textRenderer.glyphSprite = fxSprite;
                }
                if (this.hudBoxRect == null) {
                    this.hudBoxRect = new Rect(0, this.getHeight() - this.textRenderer.getLineHeight() - 2, 42, this.textRenderer.getLineHeight() + 2);
                }
                if (this.hudTextRect == null) {
                    this.hudTextRect = new Rect(1, this.getHeight() - this.textRenderer.getLineHeight() - 1, 40, this.textRenderer.getLineHeight());
                }
                if (this.weaponIconRect == null) {
                    this.weaponIconRect = new Rect(this.hudBoxRect.width - spriteData.boxWidth[4] >> 1, this.hudBoxRect.y - spriteData.boxHeight[4], spriteData.boxWidth[4], spriteData.boxHeight[4]);
                }
                if (this.reloadBarRect == null) {
                    this.reloadBarRect = new Rect();
                }
                if (this.ammoBuffer == null) {
                    this.ammoBuffer = new StringBuffer();
                }
                if (this.ammoText == null) {
                    this.ammoText = new String();
                }
                if (this.scoreBuffer == null) {
                    this.scoreBuffer = new StringBuffer();
                }
                if (this.scoreText == null) {
                    this.scoreText = new String();
                }
                // Outside a running game, the score starts from game.score.
                if (!this.game.inGame) {
                    this.game.levelScore = this.game.score;
                }
                this.scoreBuffer.setLength(0);
                this.scoreBuffer.append(this.game.levelScore);
                this.scoreText = this.scoreBuffer.toString();
                break;
            }
            case 9: { // level data
                DataInputStream dis = null;
                if (this.freshLevel) {
                    this.game.collectibleCount = 0;
                    this.game.collectedCount = 0;
                    try {
                        // Example: levelIndex 13 opens stream (102, 3).
                        int world = this.game.levelIndex / 5;
                        int levelInPack = this.game.levelIndex % 5;
                        world += 100;
                        dis = TC2MIDlet.openResource(world, levelInPack);
                        dis.readUnsignedShort();
                        dis.readUnsignedShort();
                        // Map sizes are single signed bytes, so a map is at most 127 tiles each
                        // way.
                        this.game.mapWidth = dis.readByte();
                        this.game.mapHeight = dis.readByte();
                        this.game.mapTiles = new byte[this.game.mapHeight][this.game.mapWidth];
                        this.game.mapOccupants = new byte[this.game.mapHeight][this.game.mapWidth];
                        this.game.mapItems = new byte[this.game.mapHeight][this.game.mapWidth];
                        for (int ty = 0; ty < this.game.mapHeight; ty++) {
                            for (int tx = 0; tx < this.game.mapWidth; tx++) {
                                this.game.mapTiles[ty][tx] = dis.readByte();
                                this.game.mapOccupants[ty][tx] = -1;
                                this.game.mapItems[ty][tx] = -1;
                            }
                        }
                        // Stops one row short so that ty + 1 stays inside the map.
                        for (int ty = 0; ty < this.game.mapHeight - 1; ty++) {
                            for (int tx = 0; tx < this.game.mapWidth; tx++) {
                                int tileType;
                                if ((this.game.mapTiles[ty][tx] & 0x40) != 0 || (tileType = this.game.mapTiles[ty][tx] & 0x0F) == 8) {
                                    continue;
                                }
                                if ((this.game.mapTiles[ty + 1][tx] & 0x40) != 0 || (tileType = this.game.mapTiles[ty + 1][tx] & 0x0F) == 8) {
                                    continue;
                                }
                                // A drawn tile with a drawn tile below it becomes a blocked type-6
                                // tile (38 = 0x20 | 6).
                                this.game.mapTiles[ty][tx] = 38; // drawn tile above another drawn tile
                            }
                        }
                        // After the map, the file holds the item count, the unit count and the
                        // stage, then per entry: slot, type, column, row, width and height.
                        byte itemCount = dis.readByte();
                        this.game.unitCount = dis.readByte();
                        this.game.stage = dis.readByte();
                        this.game.slotColumn = new byte[128];
                        this.game.slotRow = new byte[128];
                        this.game.slotType = new byte[128];
                        for (int slot = 0; slot < 128; slot++) {
                            this.game.slotType[slot] = -1;
                        }
                        // Unit arrays are sized unitCount, so units must use slots 0 to
                        // unitCount - 1.
                        this.game.unitState = new byte[this.game.unitCount];
                        this.game.unitStateTime = new int[this.game.unitCount];
                        this.game.unitAiMode = new byte[this.game.unitCount];
                        this.game.unitAiModeTime = new int[this.game.unitCount];
                        this.game.unitFacing = new byte[this.game.unitCount];
                        this.game.unitMoveDirection = new byte[this.game.unitCount];
                        this.game.unitStep = new byte[this.game.unitCount];
                        this.game.unitX = new int[this.game.unitCount];
                        this.game.unitY = new int[this.game.unitCount];
                        this.game.unitWeapon = new byte[this.game.unitCount];
                        this.game.unitOwnedWeapons = new byte[this.game.unitCount];
                        this.game.unitAmmo = new byte[this.game.unitCount][3];
                        this.game.unitClipAmmo = new byte[this.game.unitCount][3];
                        this.game.weaponTimerEnd = new int[this.game.unitCount][3];
                        this.game.weaponTimerActive = new boolean[this.game.unitCount][3];
                        this.game.unitMaxHealth = new short[this.game.unitCount];
                        this.game.unitHealth = new short[this.game.unitCount];
                        this.game.unitShown = new boolean[this.game.unitCount];
                        this.game.unitWeaponShown = new boolean[this.game.unitCount];
                        this.game.unitFacingLocked = new boolean[this.game.unitCount];
                        this.game.flashEndTime = new int[this.game.unitCount];
                        this.game.unitHitFrame = new byte[this.game.unitCount];
                        this.unitBodySprites = new Sprite[this.game.unitCount];
                        this.unitHeadSprites = new Sprite[this.game.unitCount];
                        this.unitWeaponSprites = new Sprite[this.game.unitCount];
                        for (int i = 0; i < itemCount; i++) {
                            byte slot = dis.readByte();
                            this.game.slotType[slot] = dis.readByte();
                            this.game.slotColumn[slot] = dis.readByte();
                            this.game.slotRow[slot] = dis.readByte();
                            if (this.game.slotType[slot] == 36) {
                                this.game.collectibleCount++;
                            }
                            byte w = dis.readByte();
                            byte h = dis.readByte();
                            // Slots 32–63 are items and go into mapItems. All other entries go
                            // into mapOccupants and block their area.
                            if (slot >= 32 && slot < 64) { // item
                                this.game.mapItems[this.game.slotRow[slot]][this.game.slotColumn[slot]] = slot;
                            } else {
                                // The blocked area grows upward and to the right from the anchor
                                // tile.
                                for (int py = 0; py < h; py++) { // block the tiles the object covers
                                    for (int px = 0; px < w; px++) { // w - width, h - height
                                        this.game.mapTiles[this.game.slotRow[slot] - py][this.game.slotColumn[slot] + px] |= 0x20;
                                    }
                                }
                                this.game.mapOccupants[this.game.slotRow[slot]][this.game.slotColumn[slot]] = slot; // set actor position
                            }
                            if (this.game.slotType[slot] >= 0 && this.game.slotType[slot] < 32) { // units: set weapons
                                switch (this.game.slotType[slot]) {
                                    case 0: {
                                        // The player's weapons come from the saved game fields.
                                        this.game.unitOwnedWeapons[slot] = this.game.ownedWeapons;
                                        this.game.unitWeapon[slot] = this.game.currentWeapon;
                                        for (int weapon = 0; weapon < 3; weapon++) {
                                            this.game.unitAmmo[slot][weapon] = this.game.ammo[weapon];
                                            this.game.unitClipAmmo[slot][weapon] = this.game.clipAmmo[weapon];
                                        }
                                        break;
                                    }
                                    case 1:
                                    case 2:
                                    case 3: {
                                        // Enemy types 1 to 3 own only weapon type - 1; type 3, for
                                        // example, gets rank bit 0x4 and kind 2.
                                        this.game.unitOwnedWeapons[slot] = (byte) (1 << this.game.slotType[slot] - 1);
                                        this.game.unitWeapon[slot] = (byte) (this.game.slotType[slot] - 1);
                                        for (int weapon = 0; weapon < 3; weapon++) {
                                            this.game.unitAmmo[slot][weapon] = -1;
                                            this.game.unitClipAmmo[slot][weapon] = this.clipSizes[weapon];
                                        }
                                    }
                                }
                            }
                        }
                    } finally {
                        TC2MIDlet.closeStream(dis);
                    }
                } else {
                    this.unitBodySprites = new Sprite[this.game.unitCount];
                    this.unitHeadSprites = new Sprite[this.game.unitCount];
                    this.unitWeaponSprites = new Sprite[this.game.unitCount];
                }
                this.cameraBounds.x = 0;
                // -32 lets the 32-pixel overhang of the top row scroll into view.
                this.cameraBounds.y = -32;
                // width and height are the right and bottom map edges in pixels.
                this.cameraBounds.width = this.game.mapWidth * 16;
                this.cameraBounds.height = this.game.mapHeight * 12;
                this.initPathBuffers();
                break;
            }
            case 10: { // units
                for (byte unit = 0; unit < this.game.unitCount; unit++) {
                    if (unit == 0) {
                        this.unitBodySprites[unit] = new Sprite(this.heroBodyImage, this.heroBodyFrames);
                        this.unitHeadSprites[unit] = new Sprite(this.headImage, this.headFrames);
                        this.unitWeaponSprites[unit] = new Sprite(this.weaponImage, this.weaponFrames);
                        this.game.unitMaxHealth[unit] = this.game.maxHealth; // player's maximum health
                        this.setUnitHealth(unit, this.game.health);
                        if (!this.game.inGame) {
                            this.setShield(this.game.shield);
                        }
                    } else {
                        this.unitBodySprites[unit] = new Sprite(this.enemyBodyImage, this.enemyBodyFrames);
                        this.unitHeadSprites[unit] = new Sprite(this.headImage, this.headFrames);
                        this.unitWeaponSprites[unit] = new Sprite(this.weaponImage, this.weaponFrames);
                        this.game.unitMaxHealth[unit] = 100;
                        if (this.freshLevel) {
                            this.setUnitHealth(unit, (short) 100);
                        }
                    }
                    // Fresh units start idle at their tile centre, facing down (2). Their AI mode
                    // -1 makes updateUnitAi set mode 0.
                    if (this.freshLevel) {
                        this.game.unitState[unit] = -1;
                        this.game.unitAiMode[unit] = -1;
                        this.game.unitFacing[unit] = 2;
                        this.game.unitMoveDirection[unit] = -1;
                        // The tile column as a whole number in 16.16 fixed point.
                        this.game.unitX[unit] = this.game.slotColumn[unit] << 16;
                        this.game.unitY[unit] = this.game.slotRow[unit] << 16;
                        this.setUnitPosition(unit, tileToPixelX(this.game.unitX[unit]), tileToPixelY(this.game.unitY[unit]));
                        this.setUnitState(unit, (byte) 0, 0);
                        this.game.unitStep[unit] = -1;
                    } else {
                        // savedSpriteStates holds, per unit, the body sequence, body start, head
                        // sequence and head start, in the order writeSpriteState writes them.
                        this.unitBodySprites[unit].setSequence(this.game.savedSpriteStates[unit][0], this.game.savedSpriteStates[unit][1]);
                        this.unitHeadSprites[unit].setSequence(this.game.savedSpriteStates[unit][2], this.game.savedSpriteStates[unit][3]);
                        this.unitBodySprites[unit].update(this.game.gameTime);
                        this.unitHeadSprites[unit].update(this.game.gameTime);
                        if (this.game.unitWeaponShown[unit]) { // weapon frame for weapon kind and facing
                            this.unitWeaponSprites[unit].setFrame(this.game.unitWeapon[unit] * 4 + this.game.unitFacing[unit]);
                        }
                    }
                    this.game.unitHitFrame[unit] = -1;
                }
                for (byte weapon = 0; weapon < 3; weapon++) {
                    if (this.freshLevel) {
                        // A fresh level starts with full clips, or with all rounds when there are
                        // fewer than a clip.
                        this.game.unitClipAmmo[0][weapon] = (byte) Math.min(this.clipSizes[weapon], this.game.unitAmmo[0][weapon]);
                    }
                    this.setAmmo((byte) 0, weapon, this.game.unitAmmo[0][weapon], this.game.unitClipAmmo[0][weapon]);
                }
                this.game.savedSpriteStates = null;
                break;
            }
            case 11: {
                this.centerCameraOn(this.unitBodySprites[0].posX, this.unitBodySprites[0].posY);
                break;
            }
            case 12: {
                this.heldKeys = 0;
                this.game.unitStep[0] = -1;
                break;
            }
            case 13: {
                // Restarts the frame clock so the loading time does not become a frame delta.
                LevelCanvas.lastTickMillis = nowMillis();
                if (this.freshLevel) {
                    this.game.gameTime = 0;
                    this.game.inGame = true;
                }
                this.game.showScreen(0);
                this.loadRequested = false;
                break;
            }
        }
        // Example: step 9 shows 69, and step 13 shows 100.
        this.game.setGaugeValue(this.loadStep * 100 / 13);
        this.loadStep++;
        // Keeps the counter at the last step.
        if (this.loadStep > 13) {
            this.loadStep = 13;
        }
    }

    // Release all data for the current level
    public final void releaseLevelData() {
        this.game.mapTiles = null;
        this.game.mapOccupants = null;
        this.game.mapItems = null;
        this.unitBodySprites = null;
        this.unitHeadSprites = null;
        this.unitWeaponSprites = null;
        this.pathPrev = null;
        this.pathCost = null;
        this.pathHeuristic = null;
        this.pathQueue = null;
        this.pathVisited = null;
        System.gc();
    }

    // Release all tile and sprite sheet images
    public final void releaseImages() {
        this.terrainImages = null;
        this.heroBodyImage = null;
        this.headImage = null;
        this.enemyBodyImage = null;
        this.weaponImage = null;
        this.heroBodyFrames = null;
        this.headFrames = null;
        this.enemyBodyFrames = null;
        this.weaponFrames = null;
        this.impactSprite = null;
        this.objectSprite = null;
    }

    // Release the object and item sprite
    public final void releaseObjectSprite() {
        this.objectSprite = null;
    }

    // Ensure the object and item sprite is loaded
    public final void ensureObjectSprite() {
        if (this.objectSprite == null) {
            try {
                Image img = TC2MIDlet.loadImage(98, 0);
                SpriteData spriteData = TC2MIDlet.loadSpriteData(98, 1);
                this.objectSprite = new Sprite(img, spriteData);
            } catch (Throwable caught) {
            }
        }
    }

    // Allocate path buffers; the search window is at most 12x12 tiles
    private void initPathBuffers() {
        // Pathfinding works in a window of at most 12 x 12 map tiles. Node index = y * pathWidth +
        // x in window coordinates.
        if (this.game.mapWidth < 12) {
            this.pathWidth = this.game.mapWidth;
        } else {
            this.pathWidth = 12;
        }
        if (this.game.mapHeight < 12) {
            this.pathHeight = this.game.mapHeight;
        } else {
            this.pathHeight = 12;
        }
        this.pathSize = this.pathHeight * this.pathWidth;
        this.pathPrev = new byte[this.pathSize];
        this.pathCost = new byte[this.pathSize];
        this.pathHeuristic = new byte[this.pathSize];
        this.pathQueue = new short[this.pathSize];
        // One bit per node, rounded up to whole bytes: 144 nodes need 18 bytes, 77 need 10.
        this.visitedBytes = (byte) (this.pathSize / 8);
        this.visitedBytes += (this.pathSize & 7) == 0 ? 0 : 1;
        this.pathVisited = new byte[this.visitedBytes];
        this.queueSize = 0;
        this.pathOriginX = 0;
        this.pathOriginY = 0;
    }

    // Insert a node into the sorted open list
    private boolean pushPathQueue(short node) {
        // pathQueue is kept in order of cost + heuristic, highest first, so the best node is
        // popped from the end. A new node moves forward past every entry with a lower total; among
        // equal totals the newest is popped first.
        int nodeByte = node / 8;
        int nodeBit = node & 7;
        short insertPos = this.queueSize;
        ++this.queueSize;
        this.pathQueue[insertPos] = node;
        while (insertPos > 0) { // move toward the front while the cost is higher
            if (this.pathHeuristic[this.pathQueue[insertPos]] + this.pathCost[this.pathQueue[insertPos]] <= this.pathHeuristic[this.pathQueue[insertPos - 1]] + this.pathCost[this.pathQueue[insertPos - 1]]) {
                break;
            }
            short tmp = this.pathQueue[insertPos - 1];
            this.pathQueue[insertPos - 1] = this.pathQueue[insertPos];
            this.pathQueue[insertPos] = tmp;
            --insertPos;
        }
        this.pathVisited[nodeByte] &= ~(1 << nodeBit);
        return true;
    }

    // Pop the best (lowest-cost) node from the open list
    private short popPathQueue() {
        // Returns -1 when the queue is empty.
        short node = -1;
        if (this.queueSize > 0) {
            node = this.pathQueue[--this.queueSize];
        }
        return node;
    }

    // Find the queue index of a node
    private short indexOfPathQueue(short node) {
        short idx = -1;
        for (short i = 0; i < this.queueSize; ++i) {
            if (this.pathQueue[i] == node) {
                idx = i;
                break;
            }
        }
        return idx;
    }

    // Re-sort the queue entry at the given position after its cost changes
    private void siftPathQueue(short node) {
        // The argument is used as a position in pathQueue. The entry there is moved in both
        // directions until the descending order holds again.
        for (short pos = node; pos > 0; --pos) { // move toward the front while the cost is higher
            if (this.pathHeuristic[this.pathQueue[pos]] + this.pathCost[this.pathQueue[pos]] <= this.pathHeuristic[this.pathQueue[pos - 1]] + this.pathCost[this.pathQueue[pos - 1]]) {
                break;
            }
            short tmp = this.pathQueue[pos - 1];
            this.pathQueue[pos - 1] = this.pathQueue[pos];
            this.pathQueue[pos] = tmp;
        }
        for (short pos = node; pos + 1 < this.queueSize; ++pos) { // move toward the end while the cost is lower
            if (this.pathHeuristic[this.pathQueue[pos]] + this.pathCost[this.pathQueue[pos]] >= this.pathHeuristic[this.pathQueue[pos + 1]] + this.pathCost[this.pathQueue[pos + 1]]) {
                break;
            }
            short tmp = this.pathQueue[pos + 1];
            this.pathQueue[pos + 1] = this.pathQueue[pos];
            this.pathQueue[pos] = tmp;
        }
    }

    // Mark node as visited
    private void markVisited(short node) {
        int numByte = node / 8;
        int numBit = node & 7;
        this.pathVisited[numByte] |= 1 << numBit;
    }

    // Check if node is visited
    private boolean isVisited(short node) {
        int numByte = node / 8;
        int numBit = node & 7;
        if ((this.pathVisited[numByte] & (1 << numBit)) != 0) {
            return true;
        }
        return false;
    }

    // Expand one node: returns true when it is the goal, else enqueues all free neighbours
    private boolean expandPathNode(short currentNode, int goalX, int goalY) {
        // One A* expansion over the four neighbours, in window coordinates.
        int neighborX = 0;
        int neighborY = 0;
        short curY = (short) (currentNode / this.pathWidth);
        short curX = (short) (currentNode - curY * this.pathWidth);
        if (curX == goalX && curY == goalY) { // goal reached
            return true;
        }
        this.markVisited(currentNode);
        for (int i = 0; i < 4; i++) {
            switch (i) {
                case 0: { // right
                    neighborX = curX + 1;
                    neighborY = curY;
                    if (neighborX >= this.pathWidth) {
                        continue; // out of bounds
                    }
                    break;
                }
                case 1: { // up
                    if (curY == 0) {
                        continue;
                    }
                    neighborY = curY - 1;
                    neighborX = curX;
                    break;
                }
                case 2: { // down
                    neighborY = curY + 1;
                    neighborX = curX;
                    if (neighborY >= this.pathHeight) {
                        continue; // out of bounds
                    }
                    break;
                }
                case 3: { // left
                    if (curX == 0) {
                        continue;
                    }
                    neighborX = curX - 1;
                    neighborY = curY;
                    break;
                }
            }
            // Window coordinates are shifted by pathOrigin to index the map.
            if ((this.game.mapTiles[neighborY + this.pathOriginY][neighborX + this.pathOriginX] & 0x20) != 0) { // blocked tile?
                continue;
            }
            int nodeIdx = neighborY * this.pathWidth + neighborX;
            if (this.isVisited((short) nodeIdx)) { // already visited?
                continue;
            }
            short queueIdx = this.indexOfPathQueue((short) nodeIdx); // already queued: take the cheaper cost and re-sort
            if (queueIdx > -1) {
                // Only the cost can improve here; the heuristic of a node never changes.
                if (this.pathCost[nodeIdx] <= this.pathCost[currentNode] + 1) {
                    continue;
                }
                this.pathCost[nodeIdx] = (byte) (this.pathCost[currentNode] + 1);
                // The offset fits a byte, because neighbours are at most one window row (12)
                // apart.
                this.pathPrev[nodeIdx] = (byte) (currentNode - nodeIdx); // offset to the predecessor
                this.siftPathQueue(queueIdx);
                continue;
            }
            // not queued yet: compute cost and heuristic, then enqueue
            if (this.pathCost[currentNode] == 127) {
                continue;
            }
            // Costs are bytes, so a node at cost 127 is not expanded further.
            this.pathCost[nodeIdx] = (byte) (this.pathCost[currentNode] + 1);
            this.pathHeuristic[nodeIdx] = (byte) (Math.abs(goalX - neighborX) + Math.abs(goalY - neighborY)); // Manhattan distance to the goal
            this.pathPrev[nodeIdx] = (byte) (currentNode - nodeIdx); // offset to the predecessor
            this.pushPathQueue((short) nodeIdx);
        }
        return false;
    }

    // Search a path to the goal and return its first step direction in step[0]
    private boolean findFirstStep(int startX, int startY, int goalX, int goalY, byte[] step) {
        // A* over a window centred on the start and shifted to lie inside the map; the goal must
        // fall inside the window. Only the direction of the first step is returned. When start
        // equals goal, the result is true with step -1.
        step[0] = -1;
        if (startX == goalX && startY == goalY) { // already there
            return true;
        }
        // Tiles held by units are blocked too, so a goal on a unit fails.
        if ((this.game.mapTiles[goalY][goalX] & 0x20) != 0) { // blocked tile?
            return false;
        }
        for (int i = 0; i < this.visitedBytes; i++) { // reset visited state
            this.pathVisited[i] = 0;
        }
        this.queueSize = 0;
        // Example: start (20, 5) on a 40 x 10 map with a 12 x 10 window gives origin (14, 0).
        this.pathOriginX = startX - (this.pathWidth >> 1);
        this.pathOriginY = startY - (this.pathHeight >> 1);
        if (this.pathOriginX < 0) {
            this.pathOriginX = 0;
        }
        if (this.pathOriginY < 0) {
            this.pathOriginY = 0;
        }
        if (this.pathOriginX + this.pathWidth > this.game.mapWidth) {
            this.pathOriginX = this.game.mapWidth - this.pathWidth;
        }
        if (this.pathOriginY + this.pathHeight > this.game.mapHeight) {
            this.pathOriginY = this.game.mapHeight - this.pathHeight;
        }
        int localGoalX = goalX - this.pathOriginX;
        int localGoalY = goalY - this.pathOriginY;
        if (localGoalX < 0 || localGoalX >= this.pathWidth) { // out of search area?
            return false;
        }
        if (localGoalY < 0 || localGoalY >= this.pathHeight) { // out of search area?
            return false;
        }
        int localStartX = startX - this.pathOriginX;
        int localStartY = startY - this.pathOriginY;
        this.pathQueue[0] = (short) (localStartY * this.pathWidth + localStartX); // create initial queue
        this.queueSize = 1;
        // Offset 0 marks the start; every other reached node has a non-zero offset.
        this.pathPrev[this.pathQueue[0]] = 0;
        this.pathCost[this.pathQueue[0]] = 0;
        while (this.queueSize > 0) {
            short pathStep = this.popPathQueue();
            if (this.expandPathNode(pathStep, localGoalX, localGoalY)) {
                // Follows the offsets until the predecessor is the start. When the goal is next to
                // the start, the loop does not run.
                while (this.pathPrev[pathStep + this.pathPrev[pathStep]] != 0) { // walk back to the node next to the start
                    pathStep += this.pathPrev[pathStep];
                }
                int wpY = pathStep / this.pathWidth;
                int wpX = pathStep - wpY * this.pathWidth;
                if (wpY == localStartY) {
                    if (wpX - localStartX > 0) {
                        step[0] = 0;
                    } else {
                        step[0] = 3;
                    }
                    return true;
                }
                if (wpX == localStartX) {
                    if (wpY - localStartY > 0) {
                        step[0] = 2;
                    } else {
                        step[0] = 1;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    // Find a tile in the player's row or column with a clear straight line to the player, choosing the nearer candidate
    private boolean findFiringTile(int fromX, int fromY, int toX, int toY, byte[] pathTargetOut) {
        // Scans the player's column from the enemy's row, and the player's row from the enemy's
        // column, moving toward the player. Each scan looks for the first free tile with a clear
        // straight line to the player. A scan that reaches the player found no candidate on that
        // line.
        int curX = fromX;
        int curY = fromY;
        int distanceX = 65336;
        int distanceY = 65336;
        int stepXDir = 1;
        int stepYDir = 1;
        if (fromX > toX) {
            stepXDir = -1;
        }
        if (fromY > toY) {
            stepYDir = -1;
        }
        while (curY != toY) { // candidate in the player's column
            if ((this.game.mapTiles[curY][toX] & 0x20) == 0 && this.hasStraightClearPath(toX, curY, toX, toY)) {
                break;
            }
            curY += stepYDir;
        }
        while (curX != toX) { // candidate in the player's row
            if ((this.game.mapTiles[toY][curX] & 0x20) == 0 && this.hasStraightClearPath(curX, toY, toX, toY)) {
                break;
            }
            curX += stepXDir;
        }
        if (curX == toX && curY == toY) {
            return false;
        }
        // A scan without a candidate keeps its large initial distance and loses the comparison.
        if (curX != toX) {
            // Squared distance from the enemy to the candidate.
            distanceX = (curX - fromX) * (curX - fromX) + (toY - fromY) * (toY - fromY);
        }
        if (curY != toY) {
            distanceY = (toX - fromX) * (toX - fromX) + (curY - fromY) * (curY - fromY);
        }
        if (distanceX < distanceY) {
            pathTargetOut[0] = (byte) curX;
            pathTargetOut[1] = (byte) toY;
        } else {
            pathTargetOut[0] = (byte) toX;
            pathTargetOut[1] = (byte) curY;
        }
        return true;
    }

    // Pick a random free tile next to the player
    private boolean pickRandomNeighbor(byte[] pathTargetOut) {
        // Starts on a random side and tries the others in turn, so any free neighbour can be
        // returned.
        byte startSide = (byte) (Math.abs(this.random.nextInt()) % 4);
        byte neighborX = 0;
        byte neighborY = 0;
        byte side = startSide;
        do {
            switch (side) { // 0 = right, 1 = up, 2 = down, 3 = left
                case 0: {
                    neighborX = (byte) (this.game.slotColumn[0] + 1);
                    neighborY = this.game.slotRow[0];
                    break;
                }
                case 1: {
                    neighborX = this.game.slotColumn[0];
                    neighborY = (byte) (this.game.slotRow[0] - 1);
                    break;
                }
                case 2: {
                    neighborX = this.game.slotColumn[0];
                    neighborY = (byte) (this.game.slotRow[0] + 1);
                    break;
                }
                case 3: {
                    neighborX = (byte) (this.game.slotColumn[0] - 1);
                    neighborY = this.game.slotRow[0];
                    break;
                }
            }
            if (neighborX >= 0 && neighborX < this.game.mapWidth && neighborY >= 0 && neighborY < this.game.mapHeight && (this.game.mapTiles[neighborY][neighborX] & 0x20) == 0) {
                pathTargetOut[0] = neighborX;
                pathTargetOut[1] = neighborY;
                return true;
            }
            if (++side >= 4) {
                side = 0;
            }
            if (side == startSide) { // all sides tried
                return false;
            }
        } while (side != 4);
        return false;
    }

    // Spread shot: triple damage at point-blank range, else three parallel lines of up to 10 tiles
    private void fireSpreadShot(byte unit, int damage, int now) {
        // damage is dealt per hit.
        int currentX = this.game.slotColumn[unit];
        int currentY = this.game.slotRow[unit];
        int directionX = 0;
        int directionY = 0;
        int leftOffsetX = 0;
        int leftOffsetY = 0;
        // leftOffset is perpendicular to the shot; the two side lines use +offset and -offset.
        switch (this.game.unitFacing[unit]) {
            case 0: { // right
                ++currentX;
                directionX = 1;
                leftOffsetY = 1;
                break;
            }
            case 1: { // up
                --currentY;
                directionY = -1;
                leftOffsetX = -1;
                break;
            }
            case 2: { // down
                ++currentY;
                directionY = 1;
                leftOffsetX = 1;
                break;
            }
            case 3: { // left
                --currentX;
                directionX = -1;
                leftOffsetY = -1;
                break;
            }
        }
        // The first tile ahead takes triple damage (75 for 25), and a hit there stops the
        // whole shot.
        if (this.stopsShot(currentX, currentY, now, this.game.unitFacing[unit], damage * 3)) { // point-blank hit
            return;
        }
        int lineStartY = currentY + directionY;
        int lineStartX = currentX + directionX;
        int frontX = lineStartX; // center line
        int frontY = lineStartY;
        // Each line starts two tiles ahead and runs for at most 11 tiles, or until stopsShot
        // stops it.
        while (Math.abs(frontX - lineStartX) <= 10 && Math.abs(frontY - lineStartY) <= 10 && frontX >= 0 && frontX < this.game.mapWidth && frontY >= 0 && frontY < this.game.mapHeight && !this.stopsShot(frontX, frontY, now, this.game.unitFacing[unit], damage)) {
            frontX += directionX;
            frontY += directionY;
        }
        int leftY = lineStartY + leftOffsetY; // first side line
        int leftX = lineStartX + leftOffsetX;
        while (Math.abs(leftX - lineStartX) <= 10 && Math.abs(leftY - lineStartY) <= 10 && leftX >= 0 && leftX < this.game.mapWidth && leftY >= 0 && leftY < this.game.mapHeight && !this.stopsShot(leftX, leftY, now, this.game.unitFacing[unit], damage)) {
            leftX += directionX;
            leftY += directionY;
        }
        int rightY = lineStartY - leftOffsetY; // second side line
        int rightX = lineStartX - leftOffsetX;
        while (Math.abs(rightX - lineStartX) <= 10 && Math.abs(rightY - lineStartY) <= 10 && rightX >= 0 && rightX < this.game.mapWidth && rightY >= 0 && rightY < this.game.mapHeight && !this.stopsShot(rightX, rightY, now, this.game.unitFacing[unit], damage)) {
            rightX += directionX;
            rightY += directionY;
        }
    }

    // Straight shot: trace up to 10 tiles in the facing direction until something stops it
    private void fireStraightShot(byte unit, int damage, int now) {
        // Checks tiles 1 to 10 from the shooter in the facing direction.
        int currentX = this.game.slotColumn[unit];
        int currentY = this.game.slotRow[unit];
        int directionX = 0;
        int directionY = 0;
        switch (this.game.unitFacing[unit]) {
            case 0: { // right
                directionX = 1;
                ++currentX;
                break;
            }
            case 2: { // down
                directionY = 1;
                ++currentY;
                break;
            }
            case 1: { // up
                directionY = -1;
                --currentY;
                break;
            }
            case 3: { // left
                directionX = -1;
                --currentX;
                break;
            }
        }
        while (Math.abs(currentX - this.game.slotColumn[unit]) <= 10 && Math.abs(currentY - this.game.slotRow[unit]) <= 10 && currentX >= 0 && currentX < this.game.mapWidth && currentY >= 0 && currentY < this.game.mapHeight && !this.stopsShot(currentX, currentY, now, this.game.unitFacing[unit], damage)) {
            currentX += directionX;
            currentY += directionY;
        }
    }

    // Check for a non-blocked line between two units using a Bresenham-like line algorithm
    private boolean hasClearLine(int unitA, int unitB) {
        // Bresenham walk over tiles from unit A to unit B. Neither end tile is tested for
        // blocking, since both are held by the units themselves.
        int xMin = 0;
        int yMin = 0;
        int xMax = 0;
        int yMax = 0;
        int dx = 0;
        int offsetX = 1;
        int dy = 0;
        int offsetY = 1;
        int accumulator = 0;
        int currentX = xMin;
        int currentY = yMin;
        boolean pathIsClear = false;
        xMin = this.game.slotColumn[unitA];
        yMin = this.game.slotRow[unitA];
        xMax = this.game.slotColumn[unitB];
        yMax = this.game.slotRow[unitB];
        dx = Math.abs(xMax - xMin);
        dy = Math.abs(yMax - yMin);
        // Equal distances take the vertical branch. Two units on the same tile give false there,
        // because the loop never runs.
        if (dy < dx) { // mostly horizontal
            offsetX = 1;
            if (xMin > xMax) {
                int tmp = xMin;
                xMin = xMax;
                xMax = tmp;
                tmp = yMin;
                yMin = yMax;
                yMax = tmp;
            }
            offsetY = 1;
            if (yMax < yMin) {
                offsetY = -1;
            }
            currentY = yMin;
            currentX = xMin + 1;
            while (currentX <= xMax) { // advance in x, step in y when the error is large enough
                accumulator += dy;
                if (accumulator << 1 >= dx) {
                    accumulator -= dx;
                    currentY += offsetY;
                }
                // The target test must come before the block test, because the target's own tile
                // is held by that unit and is therefore blocked.
                if (currentX == xMax && currentY == yMax) { // reached the target
                    pathIsClear = true;
                    break;
                }
                if ((this.game.mapTiles[currentY][currentX] & 0x20) != 0) { // blocked before the target
                    break;
                }
                currentX++;
            }
        } else { // mostly vertical
            offsetY = 1;
            if (yMin > yMax) {
                int tmp = xMin;
                xMin = xMax;
                xMax = tmp;
                tmp = yMin;
                yMin = yMax;
                yMax = tmp;
            }
            offsetX = 1;
            if (xMax < xMin) {
                offsetX = -1;
            }
            currentX = xMin;
            currentY = yMin + 1;
            while (currentY <= yMax) { // advance in y, step in x when the error is large enough
                accumulator += dx;
                if (accumulator << 1 >= dy) {
                    accumulator -= dy;
                    currentX += offsetX;
                }
                if (currentX == xMax && currentY == yMax) { // reached the target
                    pathIsClear = true;
                    break;
                }
                if ((this.game.mapTiles[currentY][currentX] & 0x20) != 0) { // blocked before the target
                    break;
                }
                ++currentY;
            }
        }
        return pathIsClear;
    }

    // Check for a clear straight row or column line between two positions (a shot could pass)
    private boolean hasStraightClearPath(int sourceX, int sourceY, int targetX, int targetY) {
        // Only straight lines along a row or column are accepted. The start and target tiles are
        // not tested, and identical points return true.
        int dx = 0;
        int dy = 0;
        int currentX = sourceX;
        int currentY = sourceY;

        if (sourceX != targetX && sourceY != targetY) {
            return false;
        }
        if (sourceX == targetX) {
            if (sourceY > targetY) {
                dy = -1;
            } else if (sourceY < targetY) {
                dy = 1;
            }
        }
        if (sourceY == targetY) {
            if (sourceX > targetX) {
                dx = -1;
            } else if (sourceX < targetX) {
                dx = 1;
            }
        }
        currentX += dx; // start at the tile next to the source
        currentY += dy;
        while (currentX != targetX || currentY != targetY) {
            if ((this.game.mapTiles[currentY][currentX] & 0x20) != 0) { // blocked tile?
                // A blocked tile with no occupant lets the line pass when its terrain type is
                // below 4, unless a type 71 object stands on the tile to its left.
                if (this.game.mapOccupants[currentY][currentX] == -1) {
                    if (this.game.mapOccupants[currentY][currentX - 1] != -1 && this.game.slotType[this.game.mapOccupants[currentY][currentX - 1]] == 71) { // covered by a type 71 object to the left
                        return false;
                    }
                    if ((this.game.mapTiles[currentY][currentX] & 0x0F) >= 4) {
                        return false;
                    }
                } else {
                    if (this.game.mapOccupants[currentY][currentX] == -1) {
                        return false;
                    }
                    // An occupied tile lets the line pass only for the listed object types; units
                    // (types 0 to 3) block it.
                    if (this.game.slotType[this.game.mapOccupants[currentY][currentX]] != 64 && this.game.slotType[this.game.mapOccupants[currentY][currentX]] != 65 && this.game.slotType[this.game.mapOccupants[currentY][currentX]] != 66 && this.game.slotType[this.game.mapOccupants[currentY][currentX]] != 67 && this.game.slotType[this.game.mapOccupants[currentY][currentX]] != 68 && this.game.slotType[this.game.mapOccupants[currentY][currentX]] != 69 && this.game.slotType[this.game.mapOccupants[currentY][currentX]] != 70 && this.game.slotType[this.game.mapOccupants[currentY][currentX]] != 71 && this.game.slotType[this.game.mapOccupants[currentY][currentX]] != 72 && this.game.slotType[this.game.mapOccupants[currentY][currentX]] != 73 && this.game.slotType[this.game.mapOccupants[currentY][currentX]] != 74 && this.game.slotType[this.game.mapOccupants[currentY][currentX]] != 76 && this.game.slotType[this.game.mapOccupants[currentY][currentX]] != 77 && this.game.slotType[this.game.mapOccupants[currentY][currentX]] != 78 && this.game.slotType[this.game.mapOccupants[currentY][currentX]] != 79 && this.game.slotType[this.game.mapOccupants[currentY][currentX]] != 80 && this.game.slotType[this.game.mapOccupants[currentY][currentX]] != 81) {
                        return false;
                    }
                }
            }
            currentX += dx;
            currentY += dy;
        }
        return true;
    }

    // Write the animation state of one unit's body and head sprites
    public final void writeSpriteState(DataOutputStream dos, int unit) throws IOException {
        // The write order must match the savedSpriteStates reads in load step 10.
        dos.writeInt(this.unitBodySprites[unit].sequence);
        dos.writeInt(this.unitBodySprites[unit].startTime);
        dos.writeInt(this.unitHeadSprites[unit].sequence);
        dos.writeInt(this.unitHeadSprites[unit].startTime);
    }
}
