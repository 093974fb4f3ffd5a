/*
 * Runs the game on one background thread. run shows the splash, initialises the subsystems, then
 * loops; each pass waits until shouldTick finds work, drains the one-key queue that keyPressed
 * fills under the canvas lock, steps queued wall moves, ticks Combat and calls the update for the
 * current state. The integer state, changed only through setGameState, picks both the key handler
 * in dispatchKey and the per-frame work in run. Movement sets targetX, targetY and targetAngle;
 * updateCamera steps camX, camY and angle toward them. drawView renders into Renderer.pixels and
 * blitView copies that to the screen, each gated by redrawRequested or blitRequested.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class DoomCanvas
extends GameCanvas
implements Runnable {
    /**
     * Heap bytes taken by images loaded through loadImage, summed from the drop in free memory
     * around each load; freeImages sets it back to 0.
     */
    public static int imageBytes = 0;
    public static long timeStamp = 0;
    /**
     * Glyph sheet for drawTextSlice: 16 glyphs per row, each cell 9 by 12 px. loadRuntimeImages
     * loads it once, and freeImages(false) drops it.
     */
    public static Image fontImage = null;
    /**
     * Glyph ranges read from a.map, one [first, last] character pair per row, in file order.
     * drawTextSlice adds up the sizes of earlier rows to turn a character into its glyph index.
     */
    public static char[][] charTable = null;
    /**
     * Sheet of 6 by 6 px player arrows for the automap; renderMinimap picks a frame by facing and
     * blink state.
     */
    public static Image playerSprite = null;
    /**
     * Full canvas size, read from the clip right after the constructor enters full-screen mode.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    /**
     * Size of the area the game draws in. viewWidth is the screen width unless the ViewSize
     * property sets it, and viewHeight is the 3D image height plus 40. viewX and viewY centre it
     * on the screen; centerX and centerY are its middle in view coordinates.
     */
    public static int viewWidth = 0;
    public static int viewHeight = 0;
    public static int viewX = 0;
    public static int viewY = 0;
    public static int centerX = 0;
    public static int centerY = 0;
    public static final String clearString = String.valueOf('\u007f');
    /**
     * The game-loop thread started by startThread; its run only returns when an error ends it.
     */
    public static Thread thread = null;
    /**
     * The one canvas, set in the constructor; static methods use it to flush and to lock the key
     * queue.
     */
    public static DoomCanvas instance = null;
    /**
     * The canvas's off-screen Graphics, taken once. run translates it so that 0,0 is the view's
     * top-left corner, and most drawing assumes that translation.
     */
    public static Graphics graphics = null;
    /**
     * Displayed position in map units, where one cell is 64 units (the code takes >> 6 for the
     * cell). It trails targetX and targetY while a move animates.
     */
    public static int camX = 0;
    public static int camY = 0;
    /**
     * Displayed facing, at 256 units per full turn, so 64 is a quarter turn; tables are indexed
     * with & 0xFF. It trails targetAngle during a turn.
     */
    public static int angle = 0;
    /**
     * Where the player is going or already stands. Probes, markVisited and the hit-target trace
     * read these rather than camX and camY.
     */
    public static int targetX = 0;
    public static int targetY = 0;
    public static int targetAngle = 0;
    /**
     * Sine and cosine of targetAngle from Renderer.sinTable, in 16.16 fixed point (hence the >> 16
     * after multiplying). updateAngle and handleGameKey set them.
     */
    public static int sinAngle = 0;
    public static int cosAngle = 0;
    /**
     * One cell (64 units) along the facing: stepX is cos × 64 >> 16 and stepY is -sin × 64 >> 16,
     * so y grows downward. For a table holding 1.0 as 65536, angle 0 gives (64, 0).
     */
    public static int stepX = 0;
    public static int stepY = 0;
    /**
     * Frames per one-cell move or quarter turn, clamped to 2..64 from the DoomRPG-Frames property.
     * setMoveFrames derives moveStep and turnStep from it.
     */
    public static int moveFrames;
    public static int moveStep;
    public static int turnStep;
    /**
     * One-shot wake-up for shouldTick, which clears it when it acts on it.
     */
    public static boolean needsRedraw = false;
    /**
     * Set by requestRedraw. updateCamera and renderOverlay re-render the 3D view only while it is
     * set, and they clear it.
     */
    public static boolean redrawRequested = false;
    /**
     * Set by requestBlitAll. blitView copies Renderer.pixels to the screen only while it is set,
     * and clears it.
     */
    public static boolean blitRequested = false;
    /**
     * Marks that the 3D view changed while it was not shown. setGameState forces a redraw when
     * leaving the automap with it set.
     */
    public static boolean viewDirty = false;
    /**
     * Cleared to make renderAutomap draw the whole map again; while it is set, only the player
     * marker is redrawn.
     */
    public static boolean automapDrawn = false;
    public static boolean showStats = false;
    public static boolean debugOverlay = false;
    /**
     * Switches read from properties in the constructor. skipShakeX keeps shakes vertical, and
     * slowDraw makes drawRegion clip by hand. slowBlit drops shaking and throttles particle blits,
     * and splitBlit copies the view in two halves.
     */
    public static boolean skipShakeX = false;
    public static boolean slowDraw = false;
    public static boolean slowBlit = false;
    public static boolean splitBlit = false;
    /**
     * In states 2 and 15, set once a battle scene or cast step has finished, so keys and the next
     * step may go on.
     */
    public static boolean sceneDone = false;
    /**
     * Loop clock in milliseconds, read once per pass in run before shouldTick. Timers compare
     * against it rather than against the live clock.
     */
    public static long now = 0L;
    /**
     * Current state number, set through setGameState. run, dispatchKey and shouldTick switch on
     * it: 1 runs handleGameKey and updateGameplay, 3 the automap, 5 and 6 the message and code
     * panels, and 8 the menu.
     */
    public static int state = 0;
    /**
     * The state at the start of the last pass. A difference makes shouldTick return true, so a new
     * state gets at least one pass.
     */
    public static int prevState = -1;
    public static String mapName = null;
    public static String startMapName = null;
    /**
     * Set during the timing run. setTarget then moves without tracing or probing, and
     * handleGameKey snaps the camera.
     */
    public static boolean instantMove = false;
    public static boolean vibrateEnabled = true;
    public static boolean skipIntro = false;
    /**
     * Set by keyPressed while state is 0, which holds during the splash. showSplash clears it to
     * cut a frame short.
     */
    public static boolean keyPressedFlag = false;
    /**
     * setTarget clears this before its probe and refuses the step if it is set afterwards, unless
     * Player2.walkThrough is set.
     */
    public static boolean moveBlocked = false;
    /**
     * Screen shake: until shakeEnd, blitView draws the view offset by random shakeX and shakeY
     * within about ±shakeAmount.
     */
    public static long shakeEnd = 0L;
    public static int shakeAmount = 0;
    public static int shakeX = 0;
    public static int shakeY = 0;
    /**
     * Line table for the message panel: entry 2n is the start of line n in messageText and entry
     * 2n+1 is its length. setMessage fills it.
     */
    public static short[] messageLines = new short[100];
    public static StringBuffer messageText = null;
    /**
     * Typewriter state: revealLine is the visible slot (0-3) now being revealed, started at
     * revealStart. messageScroll is the first line shown, and messageLineCount is the total.
     */
    public static long revealStart = 0L;
    public static int revealLine = 0;
    public static int messageLineCount = 0;
    public static int messageScroll = 0;
    /**
     * When set, the left, right and back actions close the message panel. It comes from
     * setMessage's keepOpen argument.
     */
    public static boolean sideKeysClose = false;
    /**
     * Nonzero once a code has been submitted. handleCodeKey ignores keys until run checks the code
     * after now passes this time.
     */
    public static long codeDeadline = 0L;
    /**
     * The digits typed so far. codeDisplay is the shown form, padded with '_' to the length of the
     * answer.
     */
    public static StringBuffer codeEntered = new StringBuffer(4);
    public static StringBuffer codeDisplay = new StringBuffer(4);
    /**
     * Timestamps of the last render, flush, blit and loop pass, used for the on-screen timing
     * text. The last* fields hold the values shown, and the *Total fields add up a timing run.
     */
    public static long renderStart = 0L;
    public static long renderEnd = 0L;
    public static long flushStart = 0L;
    public static long flushEnd = 0L;
    public static long blitStart = 0L;
    public static long blitEnd = 0L;
    public static long frameStart = 0L;
    public static long frameEnd = 0L;
    public static long lastRenderMs = 0L;
    public static long lastFlushMs = 0L;
    public static long lastFrameMs = 0L;
    public static long lastBlitMs = 0L;
    public static long statsTime = 0L;
    /**
     * Set when the screen has at least 20 spare rows around the view; without it drawStatusBar
     * draws nothing.
     */
    public static boolean softKeysShown = false;
    public static boolean timingMode = false;
    public static long flushTotal = 0L;
    public static long renderTotal = 0L;
    public static long frameTotal = 0L;
    public static long blitTotal = 0L;
    /**
     * Action code for each digit key, indexed by key code minus 48. For example '2' (50) reads
     * index 2 and gives action 1, which handleGameKey treats as a step forward.
     */
    public static final byte[] keyMap = new byte[]{5, 9, 1, 10, 3, 6, 4, 12, 2, 14};
    /**
     * Pairs of (key code, action), searched by keyToAction after the digit and game-action checks.
     * For example key code -7 maps to action 7.
     */
    public static final short[] keyCodeMap = new short[]{-7, 7, -6, 5, -21, 5, -22, 7, -23, 5, -10, 5, -20, 5, -21, 7, -22, 5, -14, 5, -52, 0, -51, 0, -50, 0, -53, 0, -54, 0};
    /**
     * Holds at most one pending key: startThread allocates one slot, and keyPressed drops presses
     * while keyQueueCount is 1.
     */
    public static int[] keyQueue = null;
    public static int keyQueueCount = 0;
    /**
     * Intro art. startIntro loads all four, and introLayer1 is reused as the scrolling backdrop of
     * the ending and the credits.
     */
    public static Image introLayer1 = null;
    public static Image introLayer2 = null;
    public static Image introLayer3 = null;
    public static Image introLayer4 = null;
    /**
     * The intro timers use -1 for not started, and renderIntro sets them from the clock on first
     * use. introStart times the current page, and introSegmentStart times the current phase.
     */
    public static long introStart = 0L;
    public static long introSegmentStart = 0L;
    public static StringBuffer[] introPages = null;
    public static StringBuffer[] introPagesAlt = null;
    /**
     * Phase 0 shows introPages, 1 the animated scene and 2 introPagesAlt; reaching 3 ends the
     * intro.
     */
    public static int introPhase = 0;
    public static int introPage = 0;
    /**
     * On a text page this is set once the page has paused, by time or by a first key press; the
     * next confirm then turns the page.
     */
    public static boolean pagePaused = false;
    public static StringBuffer[] endingPages = null;
    public static int endingPage = 0;
    public static long endingStart = 0L;
    /**
     * Toggled every 333 ms by renderMinimap to blink the player marker.
     */
    public static long flickerTime = 0L;
    public static boolean flickerOn = false;
    /**
     * Shared scratch buffer. drawText and several status texts overwrite it, so its content lasts
     * only until the next such call.
     */
    public static StringBuffer textBuffer = new StringBuffer(100);
    public static long deathFadeStart = 0L;
    /**
     * -1 until renderCredits first runs; after that it holds the credits' start time.
     */
    public static long creditsTimer = 0L;
    public static StringBuffer creditsText = null;
    /**
     * The translation run applies to graphics so that view coordinates start at the view's corner.
     * blitView undoes it for the duration of the copy.
     */
    public static int drawOffsetX = 0;
    public static int drawOffsetY = 0;
    /**
     * The step (0-2) of the timed sequence in updateCapture, and the time the next step waits for.
     */
    public static int captureStep = 0;
    public static long captureDeadline = 0L;
    /**
     * Cast sequence: castActor is the actor shown, castStep its phase, and castDistance the x
     * offset it walks from. scanCellX and scanCellY are the grid cell where nextCastMember looks
     * next.
     */
    public static Actor castActor = null;
    public static int castStep = 0;
    public static int castDistance = 0;
    public static int scanCellX = 0;
    public static int scanCellY = 0;
    /**
     * Up to 8 wall moves, animated together by stepMoves. moveCount is how many are queued, and
     * moveProgress is how many frames have run.
     */
    public static final Slot[] moveTasks = new Slot[8];
    public static int moveProgress = 0;
    public static int moveCount = 0;
    /**
     * Loading spinner: the box to fill next and the time of the last draw, used to limit draws to
     * one per 75 ms.
     */
    public static int spinnerStep = 0;
    public static long spinnerTime = 0L;
    /**
     * run reads paused under this lock.
     */
    public static final Integer lockObject = new Integer(0);
    /**
     * While this is set, run's wait loop neither advances now nor runs a pass.
     */
    public static boolean paused = false;
    public static long memoryUsed = 0L;
    /**
     * Save-slot facts: hasSave tells whether a saved game exists; a new game then enters
     * returnState (7, the intro, as without a save). The checkpoint is savedLevel (a map name,
     * e.g. "/level01.bsp") at savedX, savedY facing savedAngle.
     */
    public static boolean hasSave = false;
    public static int returnState = 7;
    public static String savedLevel = null;
    public static int savedX = 0;
    public static int savedY = 0;
    public static int savedAngle = 0;
    public static String playerName = ResourceStrings.playerNameText;
    /**
     * Offset added to the player's target cell when monsters pick where to walk.
     */
    public static int scatterX = 0;
    public static int scatterY = 0;
    /**
     * Set while Renderer.pixels holds a menu preview instead of the 3D view.
     */
    public static boolean previewShown = false;
    public static int introStep = 0;
    public static int[] waitBuffer = null;
    public static int waitIndex = 0;

    /**
     * Stops the music whenever the canvas is hidden; showNotify does not restart it.
     */
    public final void hideNotify() {
        SoundPlayer.stopTrack();
    }

    public final void showNotify() {
    }

    /**
     * Starts a screen shake, a vibration or both. In slowBlit mode there is no shake: it only
     * vibrates, for vibrateMs or for shakeDuration when vibrateMs is 0. Otherwise a shakeAmount of
     * 0 leaves any running shake untouched, and there is no vibration when vibrateMs is 0 or
     * vibration is off.
     */
    public static final void shakeAndVibrate(int shakeDuration, int shakeAmount, int vibrateMs) {
        if (DoomCanvas.slowBlit) {
            if (vibrateEnabled) {
                DoomRPG.display.vibrate(vibrateMs == 0 ? shakeDuration : vibrateMs);
            }
            return;
        }
        if (shakeAmount != 0) {
            DoomCanvas.shakeEnd = now + shakeDuration;
            DoomCanvas.shakeAmount = shakeAmount;
        }
        if (vibrateMs != 0 && vibrateEnabled) {
            DoomRPG.display.vibrate(vibrateMs);
        }
    }

    /**
     * Builds the one canvas: goes full screen, clears it, then sizes the view and reads the
     * application properties.
     */
    public DoomCanvas(MIDlet midlet) {
        super(false);
        instance = this;
        // Full screen first: the host rebuilds the buffer on the size change, leaving a Graphics
        // taken before it drawing into the old one.
        this.setFullScreenMode(true);
        graphics = this.getGraphics();
        DoomCanvas.screenWidth = graphics.getClipWidth();
        DoomCanvas.screenHeight = graphics.getClipHeight();
        graphics.setColor(0xFF000000);
        graphics.fillRect(0, 0, DoomCanvas.screenWidth, DoomCanvas.screenHeight);
        instance.flushGraphics();
        // A property that is not a number raises NumberFormatException, a RuntimeException. It is
        // reported, and the properties after it keep their defaults.
        try {
            String viewSizeProp = DoomRPG.app.getAppProperty("DoomRPG-ViewSize");
            int viewSize = DoomCanvas.screenWidth;
            // A ViewSize below 128 is raised to 128; without the property the view is as wide as
            // the screen.
            if (viewSizeProp != null && (viewSize = Integer.parseInt(viewSizeProp)) < 128) {
                viewSize = 128;
            }
            DoomCanvas.viewWidth = viewSize;
            Renderer.screenWidth = DoomCanvas.viewWidth;
            // The 3D image is the screen height less 62 rows, rounded up to an even number so
            // horizonY falls exactly on its middle.
            Renderer.screenHeight = DoomCanvas.screenHeight - 60 - 2;
            if ((Renderer.screenHeight & 1) != 0) {
                ++Renderer.screenHeight;
            }
            Renderer.horizonY = Renderer.screenHeight / 2;
            // The view is the 3D image plus 20 rows above it (blitView draws at +20) and 20
            // below. For example, a screenHeight of 208 gives a renderer height of 146 and a view
            // of 186.
            DoomCanvas.viewHeight = Renderer.screenHeight + 40;
            // For example, a 240 px wide screen with a 176 px view gives viewX 32.
            DoomCanvas.viewX = (DoomCanvas.screenWidth - DoomCanvas.viewWidth) / 2;
            DoomCanvas.viewY = (DoomCanvas.screenHeight - DoomCanvas.viewHeight) / 2;
            DoomCanvas.centerX = DoomCanvas.viewWidth / 2;
            DoomCanvas.centerY = DoomCanvas.viewHeight / 2;
            // With 20 or more spare rows the view moves up 9 px and a soft-key bar is drawn under
            // it. For example, a screenHeight of 208 with a view of 186 leaves 22 rows, so viewY
            // goes from 11 to 2.
            if (DoomCanvas.screenHeight - DoomCanvas.viewHeight > 19) {
                DoomCanvas.viewY -= 9;
                DoomCanvas.softKeysShown = true;
            }
            String framesProp = DoomRPG.app.getAppProperty("DoomRPG-Frames");
            int frames = 4;
            if (framesProp != null) {
                frames = Integer.parseInt(framesProp);
                // The frame count is clamped to 2..64, with 4 when the property is absent.
                frames = frames < 2 ? 2 : (frames > 64 ? 64 : frames);
            }
            DoomCanvas.setMoveFrames(frames);
            DoomCanvas.startMapName = DoomRPG.app.getAppProperty("DoomRPG-Map");
            String skipIntroProp = DoomRPG.app.getAppProperty("DoomRPG-SkipIntro");
            // Only a nonzero number sets skipIntro. It also skips the splash frames and the title
            // menu in run.
            DoomCanvas.skipIntro = skipIntroProp == null || Integer.parseInt(skipIntroProp) == 0 ? false : true;
            String skipShakeProp = DoomRPG.app.getAppProperty("DoomRPG-SkipShakeX");
            if (skipShakeProp != null && Integer.parseInt(skipShakeProp) != 0) {
                DoomCanvas.skipShakeX = true;
            }
            String maxPrefetchedProp = DoomRPG.app.getAppProperty("DoomRPG-S-MaxPrefetched");
            if (maxPrefetchedProp != null) {
                SoundPlayer.maxPrefetched = Integer.parseInt(maxPrefetchedProp);
                // The sound limits are clamped: prefetched players to 1..3 and realized players to
                // 1..2.
                SoundPlayer.maxPrefetched = SoundPlayer.maxPrefetched < 1 ? 1 : (SoundPlayer.maxPrefetched > 3 ? 3 : SoundPlayer.maxPrefetched);
            }
            String maxRealizedProp = DoomRPG.app.getAppProperty("DoomRPG-S-MaxRealized");
            if (maxRealizedProp != null) {
                SoundPlayer.maxRealized = Integer.parseInt(maxRealizedProp);
                SoundPlayer.maxRealized = SoundPlayer.maxRealized < 1 ? 1 : (SoundPlayer.maxRealized > 2 ? 2 : SoundPlayer.maxRealized);
            }
            String explosionsProp = DoomRPG.app.getAppProperty("DoomRPG-S-Explosions");
            if (explosionsProp != null && Integer.parseInt(explosionsProp) != 0) {
                Combat.explosions = true;
            }
            String limitedProp = DoomRPG.app.getAppProperty("DoomRPG-S-Limited");
            if (limitedProp != null && Integer.parseInt(limitedProp) != 0) {
                SoundPlayer.muted = true;
            }
            String slowDrawProp = DoomRPG.app.getAppProperty("DoomRPG-SlowDrawRegion");
            if (slowDrawProp != null) {
                DoomCanvas.slowDraw = Integer.parseInt(slowDrawProp) != 0;
            }
            String slowBlitProp = DoomRPG.app.getAppProperty("DoomRPG-SlowBlit");
            if (slowBlitProp != null) {
                DoomCanvas.slowBlit = Integer.parseInt(slowBlitProp) != 0;
            }
            String splitBlitProp = DoomRPG.app.getAppProperty("DoomRPG-SplitBlit");
            if (splitBlitProp != null) {
                DoomCanvas.splitBlit = Integer.parseInt(splitBlitProp) != 0;
            }
        }
        catch (RuntimeException e) {
            DoomRPG.showError("DoomCanvas:", e.toString());
        }
    }

    public final void startThread() {
        // The queue exists only from here on, so keyPressed's null check drops keys pressed
        // earlier.
        keyQueue = new int[1];
        (DoomCanvas.thread = new Thread(this)).start();
    }

    /**
     * Switches to newState and runs its entry work: redrawing or clearing the soft-key bar,
     * resetting the key queue, or starting the intro, ending, credits or death fade. Every change
     * of state in this class goes through here. oldState lets state 8 keep its queued key when it
     * is entered again.
     */
    public static final void setGameState(int newState) {
        // A state change made from the automap with a dirty view forces a redraw of the 3D view.
        if (state == 3 && viewDirty) {
            DoomCanvas.requestRedraw();
        }
        int oldState = state;
        state = newState;
        if (newState == 2) {
            drawStatusBar(null, null);
            sceneDone = false;
        } else if (newState == 1) {
            // While Combat.waiting is set, the bar is left as it was.
            if (!Combat.waiting) {
                drawStatusBar(ResourceStrings.softKeyLeft, ResourceStrings.softKeyRightGame);
            }
            ParticleSystem.updateTimestamp();
        } else if (newState == 5 || newState == 6) {
            drawStatusBar(null, null);
            // Clears any earlier code submission so that handleCodeKey accepts keys again.
            DoomCanvas.codeDeadline = 0L;
            keyQueueCount = 0;
        } else if (newState == 12) {
            drawStatusBar(null, null);
            // State 12 uses deathFadeStart as the fade's start time.
            deathFadeStart = now;
            // Weapons are emptied and the weapon bar redrawn as the fade begins.
            Player2.currentWeapon = 0;
            Player2.weaponMask = 0;
            Hud.renderWeaponBar(graphics);
        } else if (newState == 14) {
            drawStatusBar(null, null);
            startEnding();
        } else if (newState == 16) {
            drawStatusBar(null, null);
            startCredits();
        } else if (newState == 7) {
            drawStatusBar(null, null);
            DoomCanvas.startIntro();
        } else if (newState == 4) {
            drawStatusBar(null, null);
        } else if (newState == 13) {
            // State 13 has no entry drawing; needsRedraw makes sure the next pass runs.
            needsRedraw = true;
            ParticleSystem.updateTimestamp();
        } else if (newState == 3) {
            // Entering the automap marks the view dirty if moves, a combat lock or a redraw are
            // pending.
            viewDirty = moveCount > 0 || Combat.locked || redrawRequested ? true : false;
            automapDrawn = false;
            DoomCanvas.requestBlitAll();
            DoomCanvas.drawStatusBar(ResourceStrings.softKeyLeft, ResourceStrings.softKeyRightAutomap);
        } else if (newState == 8) {
            if (oldState != 8) {
                keyQueueCount = 0;
            }
        }
    }

    /**
     * Stores the frame count and derives the per-frame move and turn as 64 / frames, rounded up.
     * For example, 4 frames give 16, and 3 give 22, whose last step the camera code cuts short at
     * the target.
     */
    public static final void setMoveFrames(int frames) {
        DoomCanvas.moveFrames = frames;
        DoomCanvas.moveStep = (64 + DoomCanvas.moveFrames - 1) / DoomCanvas.moveFrames;
        DoomCanvas.turnStep = (64 + DoomCanvas.moveFrames - 1) / DoomCanvas.moveFrames;
    }

    public static final void updateHitTarget() {
        // The trace starts 31 units ahead of the target position and runs three more cells along
        // the facing. 128767 is the trace mask passed to Combat.
        int tx = DoomCanvas.targetX + (DoomCanvas.cosAngle * 31 >> 16);
        int ty = DoomCanvas.targetY + (-DoomCanvas.sinAngle * 31 >> 16);
        Combat.traceLine(tx, ty, tx + 3 * DoomCanvas.stepX, ty + 3 * DoomCanvas.stepY, null, 128767);
        // The target is cleared first, so it stays null when the trace hits nothing.
        Player2.target = null;
        if (Combat.traceCount == 0) {
            return;
        }
        // Hits are taken in trace order. An actor is skipped only when all of these hold: its kind
        // is not 14, bit 0x200000 is clear, its flags are nonzero, and its thing in
        // Renderer.things (1-based index in the low 16 bits) stands in the trace's start cell. The
        // first actor not skipped becomes the target.
        for (int i = 0; i < Combat.traceCount; ++i) {
            Actor actor;
            ActorNode node;
            if ((actor = Combat.traceHits[i]).type.kind == 14 || (actor.flags & 0x200000) != 0 || actor.flags == 0 || (node = Renderer.things[(actor.flags & 0xFFFF) - 1]).x >> 6 != tx >> 6 || node.y >> 6 != ty >> 6) {
                Player2.target = actor;
                return;
            }
        }
    }

    /**
     * Finishes a one-cell move: probes the new cell with the facing bits, refreshes the target
     * ahead and marks the area seen. Only then does it end the player's turn and start the
     * monsters' turn.
     */
    public static final void arriveAtTarget() {
        Combat.probeTile(DoomCanvas.targetX, DoomCanvas.targetY, Combat.probeFlags[1] | 0x400 | DoomCanvas.facingBits());
        DoomCanvas.updateHitTarget();
        DoomCanvas.markVisited();
        Combat.endPlayerTurn(DoomCanvas.targetX, DoomCanvas.targetY, true);
        Combat.startMonstersTurn();
    }

    /**
     * Only the four exact quarter headings give a bit, and 128 maps to the sign bit. Any angle
     * mid-turn gives 0.
     */
    public static final int facingBits() {
        int dir;
        if ((dir = DoomCanvas.targetAngle & 0xFF) == 64) {
            return 0x10000000;
        }
        if (dir == 0) {
            return 0x20000000;
        }
        if (dir == 192) {
            return 0x40000000;
        }
        if (dir == 128) {
            return 0x80000000;
        }
        return 0;
    }

    /**
     * Recomputes the trig and the one-cell step for targetAngle, then probes the current cell with
     * the new facing and refreshes the target ahead. The cosine is read from the sine table a
     * quarter turn (64) further on.
     */
    public static final void updateAngle() {
        DoomCanvas.sinAngle = Renderer.sinTable[DoomCanvas.targetAngle & 0xFF];
        DoomCanvas.cosAngle = Renderer.sinTable[DoomCanvas.targetAngle + 64 & 0xFF];
        DoomCanvas.stepX = DoomCanvas.cosAngle * 64 >> 16;
        DoomCanvas.stepY = -DoomCanvas.sinAngle * 64 >> 16;
        Combat.probeTile(DoomCanvas.targetX, DoomCanvas.targetY, DoomCanvas.facingBits() | 0x400);
        DoomCanvas.updateHitTarget();
    }

    /**
     * Maps a key code to an action number in a fixed order: digit keys through keyMap, '*' (42) to
     * 11 and '#' (35) to 7. Then come the MIDP game actions (LEFT 3, RIGHT 4, UP 1, DOWN 2, FIRE
     * 6), then the pairs in keyCodeMap. Anything else gives 0, which the handlers here have no
     * case for.
     */
    public static final int keyToAction(int keyCode) {
        if (keyCode >= 48 && keyCode <= 57) {
            return DoomCanvas.keyMap[keyCode - 48];
        }
        if (keyCode == 42) {
            return 11;
        }
        if (keyCode == 35) {
            return 7;
        }
        // getGameAction throws IllegalArgumentException for a code that is not a valid key code,
        // so such codes fall through to the table.
        try {
            int gameAction;
            if ((gameAction = instance.getGameAction(keyCode)) == 2) {
                return 3;
            }
            if (gameAction == 5) {
                return 4;
            }
            if (gameAction == 1) {
                return 1;
            }
            if (gameAction == 6) {
                return 2;
            }
            if (gameAction == 8) {
                return 6;
            }
        }
        catch (IllegalArgumentException e) {
            // empty catch block
        }
        // keyCodeMap is scanned two entries at a time: even indexes hold key codes, odd ones the
        // action.
        int length = DoomCanvas.keyCodeMap.length;
        int i = 0;
        while (i < length) {
            if (DoomCanvas.keyCodeMap[i] == keyCode) {
                return DoomCanvas.keyCodeMap[i + 1];
            }
            i += 2;
        }
        return 0;
    }

    /**
     * Asks to move the player to (newX, newY). In instant mode the target is set at once.
     * Otherwise the line from the camera must be clear, or the player must walk through; Combat
     * then prepares the move, and a probe of the current cell decides through moveBlocked. A
     * blocked line while on the automap passes the turn to the monsters.
     */
    public static final void setTarget(int newX, int newY) {
        if (instantMove) {
            targetX = newX;
            targetY = newY;
            return;
        }
        Combat.traceLine(camX, camY, newX, newY, null, 62087);
        // The move is checked only when Player2.walkThrough is set or the trace hit nothing.
        // Otherwise the target is left as it is.
        if (Player2.walkThrough || Combat.traceCount == 0) {
            viewDirty = true;
            Combat.prepareMove(camX, camY, newX, newY);
            // moveBlocked is cleared so only this probe can block. A walkThrough player moves
            // regardless.
            moveBlocked = false;
            Combat.probeTile(camX, camY, Combat.probeFlags[0] | 0x400);
            if (Player2.walkThrough || !moveBlocked) {
                targetX = newX;
                targetY = newY;
                DoomCanvas.requestRedraw();
            }
        } else if (state == 3) {
            Combat.startMonstersTurn();
        }
    }

    /**
     * Runs on the UI thread. Under the canvas lock it stores the key in the one-slot queue for the
     * game thread; a second press before the queue is drained is dropped.
     */
    public final void keyPressed(int keyCode) {
        synchronized (this) {
            if (DoomCanvas.state == 0) {
                DoomCanvas.keyPressedFlag = true;
            }
            if (DoomCanvas.keyQueueCount == 1) {
                return;
            }
            if (DoomCanvas.keyQueue == null) {
                return;
            }
            DoomCanvas.keyQueue[DoomCanvas.keyQueueCount++] = keyCode;
        }
    }

    /**
     * Sets the map to load. The end map frees the level at once and goes to state 14; any other
     * map goes to state 4, which run loads on its next pass.
     */
    public static final void changeMap(final String name) {
        DoomCanvas.mapName = name;
        SoundPlayer.stopTrack();
        if (name.compareTo("/endgame.bsp") == 0) {
            Renderer.freeAssets();
            Combat.clearAll();
            System.gc();
            setGameState(14);
        } else {
            setGameState(4);
        }
    }

    /**
     * Adds a wall move to the batch. If a batch is part-way through, it is first run to its end at
     * once, so the new task starts a fresh batch from frame 0.
     */
    public static final void queueTask(final Slot task) {
        if (DoomCanvas.moveProgress != 0) {
            while (stepMoves()) {
            }
        }
        moveTasks[DoomCanvas.moveCount++] = task;
    }

    /**
     * Advances every queued task by one frame and reports whether frames remain; callers loop on
     * it to finish a batch at once. After the last frame, a batch with any task lacking flag 4
     * adds the pushwallText message, 5 experience and a sound. The gate hook runs if flagged, the
     * target is refreshed and the batch is emptied.
     */
    public static final boolean stepMoves() {
        if (DoomCanvas.moveCount == 0) {
            return false;
        }
        requestRedraw();
        int moved = 0;
        int extra = 0;
        int i = 0;
        while (i < DoomCanvas.moveCount) {
            Slot task;
            int flags = (task = moveTasks[i]).segFlags;
            Vertex firstVertex = task.first;
            Vertex secondVertex = task.second;
            // A texture-7 task with 0x40 set makes completion call Combat.unmarkOpenGates.
            if (task.texId == 7 && (flags & 0x40) != 0) {
                extra = 1;
            }
            // Flag 4 slides the first vertex by moveStep per frame, along y when 0x200 is set and
            // along x otherwise, forward when 0x40 is set. The second vertex's tex moves the
            // opposite way by the same amount.
            if ((flags & 4) != 0) {
                int delta = (flags & 0x40) != 0 ? DoomCanvas.moveStep : -DoomCanvas.moveStep;
                if ((flags & 0x200) != 0) {
                    firstVertex.y += delta;
                    secondVertex.tex -= delta;
                } else {
                    firstVertex.x += delta;
                    secondVertex.tex -= delta;
                }
            } else {
                moved = 1;
                // Other tasks move in two halves. In the first moveFrames / 2 frames both vertices
                // shift by moveStep, along x when 0x200 is set and along y otherwise, positive
                // when flag 8 is set. After that, one vertex moves by 64 / (remaining frames)
                // while the other's tex drops by as much. With 4 frames: two frames of 16 (32
                // units), then two of 32.
                if (DoomCanvas.moveProgress < DoomCanvas.moveFrames / 2) {
                    if ((flags & 0x200) != 0) {
                        if ((flags & 8) != 0) {
                            firstVertex.x += DoomCanvas.moveStep;
                            secondVertex.x += DoomCanvas.moveStep;
                        } else {
                            firstVertex.x -= DoomCanvas.moveStep;
                            secondVertex.x -= DoomCanvas.moveStep;
                        }
                    } else if ((flags & 8) != 0) {
                        firstVertex.y += DoomCanvas.moveStep;
                        secondVertex.y += DoomCanvas.moveStep;
                    } else {
                        firstVertex.y -= DoomCanvas.moveStep;
                        secondVertex.y -= DoomCanvas.moveStep;
                    }
                } else {
                    int delta = 64 / (DoomCanvas.moveFrames - DoomCanvas.moveFrames / 2);
                    if ((flags & 0x200) != 0) {
                        if ((flags & 8) != 0) {
                            firstVertex.y += delta;
                            secondVertex.tex -= delta;
                        } else {
                            secondVertex.y += delta;
                            firstVertex.tex -= delta;
                        }
                    } else if ((flags & 8) != 0) {
                        secondVertex.x += delta;
                        firstVertex.tex -= delta;
                    } else {
                        firstVertex.x += delta;
                        secondVertex.tex -= delta;
                    }
                }
            }
            ++i;
        }
        // The reward and hooks run only on the final frame; returning false then ends the callers'
        // loops.
        if (++DoomCanvas.moveProgress == DoomCanvas.moveFrames) {
            if (moved != 0) {
                Hud.addMessage(ResourceStrings.pushwallText);
                Player2.gainExperience(5);
                SoundPlayer.playWithPriority(1);
            }
            if (extra != 0) {
                Combat.unmarkOpenGates();
            }
            DoomCanvas.updateHitTarget();
            DoomCanvas.moveCount = 0;
            DoomCanvas.moveProgress = 0;
            return false;
        }
        return true;
    }

    /**
     * Shows the loading text, loads the intro art and music, and resets the page and phase state.
     * If an image fails to load, the intro is skipped straight to the start map.
     */
    public static final void startIntro() {
        graphics.setColor(0xFF000000);
        graphics.fillRect(0, 0, DoomCanvas.viewWidth, DoomCanvas.viewHeight);
        graphics.setColor(0xFFFFFFFF);
        DoomCanvas.drawText(graphics, ResourceStrings.loadingText, DoomCanvas.centerX, DoomCanvas.centerY, 81);
        instance.flushGraphics();
        try {
            introLayer1 = DoomCanvas.loadImage("/c.png");
            introLayer2 = DoomCanvas.loadImage("/d.png");
            introLayer3 = DoomCanvas.loadImage("/e.png");
            introLayer4 = DoomCanvas.loadImage("/f.png");
            SoundPlayer.queueTrack("/i.mid", true);
            SoundPlayer.playWithPriority(2);
            introPages = new StringBuffer[]{new StringBuffer(ResourceStrings.introText1), new StringBuffer(ResourceStrings.introText2)};
            introPagesAlt = new StringBuffer[]{new StringBuffer(ResourceStrings.introText3)};
            // -1 marks the timers unset; renderIntro fills them from the clock on its first call.
            DoomCanvas.introStart = -1L;
            DoomCanvas.introSegmentStart = -1L;
            pagePaused = false;
            introPhase = 0;
            introPage = 0;
            graphics.setColor(0xFF000000);
            graphics.fillRect(0, 0, DoomCanvas.viewWidth, DoomCanvas.viewHeight);
            graphics.setColor(0xFFFFFFFF);
        }
        catch (IOException e) {
            DoomCanvas.endIntro();
        }
    }

    /**
     * Drops the intro images and text, restores the full-view clip that renderIntro narrowed, and
     * loads the start map through changeMap.
     */
    public static final void endIntro() {
        introLayer1 = null;
        introLayer2 = null;
        introLayer3 = null;
        introLayer4 = null;
        introPagesAlt = null;
        introPages = null;
        graphics.setClip(0, 0, DoomCanvas.viewWidth, DoomCanvas.viewHeight);
        DoomCanvas.changeMap(startMapName);
    }

    /**
     * Handles confirm in the intro. In the animated phase (1) it jumps to the next phase. On a
     * text page the first press pauses it, and a second press turns to the next page with a fresh
     * page timer. The view is cleared first so the next frame draws on black.
     */
    public static final void advanceIntro() {
        graphics.setColor(0xFF000000);
        graphics.fillRect(0, 0, DoomCanvas.viewWidth, DoomCanvas.viewHeight);
        graphics.setColor(0xFFFFFFFF);
        if (introPhase == 1) {
            DoomCanvas.advanceIntroPhase();
        } else if (pagePaused) {
            ++introPage;
            introStart = -1L;
            pagePaused = false;
        } else {
            pagePaused = true;
        }
    }

    /**
     * Moves to the next intro phase; leaving phase 2 ends the intro. Otherwise the page index and
     * both timers restart.
     */
    public static final void advanceIntroPhase() {
        ++introPhase;
        if (introPhase == 3) {
            DoomCanvas.endIntro();
        } else {
            introPage = 0;
            introSegmentStart = -1L;
            introStart = -1L;
        }
    }

    /**
     * Draws one intro frame. Text phases show the current page over the scrolling backdrop,
     * revealing one character per 25 ms; when the pages run out, the phase advances. Phase 1 draws
     * the four layers for 10 s with parallax drift and a blinking marker.
     */
    public static final void renderIntro() {
        if (introSegmentStart == -1L) {
            introSegmentStart = System.currentTimeMillis();
        }
        if (introStart == -1L) {
            introStart = System.currentTimeMillis();
        }
        // A timer just set from the live clock can be ahead of the loop's now; the frame is
        // skipped until now catches up.
        if (now < introStart || now < introSegmentStart) {
            return;
        }
        int elapsed = (int)(now - introSegmentStart);
        int pageElapsed = (int)(now - introStart);
        graphics.setColor(0xFFFFFFFF);
        // All intro drawing is clipped to the 128×128 box at the view center. endIntro restores
        // the full clip.
        graphics.setClip(centerX - 64, centerY - 64, 128, 128);
        if (introPhase == 0 || introPhase == 2) {
            StringBuffer[] pages = introPhase == 0 ? introPages : introPagesAlt;
            // Running past the last page moves to the next phase; if that ends the intro, nothing
            // more is drawn.
            if (introPage >= pages.length) {
                DoomCanvas.advanceIntroPhase();
                if (introPhase == 3) {
                    return;
                }
            }
            DoomCanvas.drawBackdrop();
            // Prompts sit 4 px inside the box's right edge at 7 px per character, with the cursor
            // image anchored just left of them.
            int textWidth = ResourceStrings.continuePrompt.length() * 7;
            DoomCanvas.drawTextTimed(graphics, pages[introPage], (centerX + 64) - 10, centerY - 64, 64, pagePaused ? -1L : introStart);
            if (introPage < pages.length - 1) {
                graphics.drawImage(MenuSystem.cursorImage, centerX + 64 - 4 - textWidth, centerY + 64 - 2, 40);
                DoomCanvas.drawText(graphics, ResourceStrings.continuePrompt, centerX + 64 - 4 - textWidth, centerY + 64, 104);
            } else {
                textWidth = ResourceStrings.finishPrompt.length() * 7;
                graphics.drawImage(MenuSystem.cursorImage, centerX + 64 - 4 - textWidth, centerY + 64 - 2, 40);
                DoomCanvas.drawText(graphics, ResourceStrings.finishPrompt, centerX + 64 - 4 - textWidth, centerY + 64, 104);
            }
            // A page pauses once its reveal time has passed, at 25 ms per character, so a
            // 200-character page pauses after 5 s.
            if (pageElapsed > pages[introPage].length() * 25) {
                pagePaused = true;
            }
            return;
        }
        if (elapsed > 10000) {
            DoomCanvas.advanceIntroPhase();
        }
        // The layers drift left at different rates while the marker moves right and up. For
        // example, at 10000 ms the far layer has moved 21 px, the near layer 63 px, and the marker
        // 70 px right and 30 px up.
        int farDrift = elapsed / 457;
        int nearDrift = elapsed / 157;
        int markerX = centerX - 64 + elapsed / 142;
        int markerY = centerY + 22 + elapsed / -333;
        graphics.drawImage(introLayer1, centerX - 64 - farDrift, centerY - 64, 0);
        graphics.drawImage(introLayer2, centerX - 64 - nearDrift, centerY - 64, 0);
        graphics.drawImage(introLayer3, centerX - 64, centerY - 64, 0);
        graphics.drawImage(introLayer4, markerX, markerY, 0);
        int blinkState;
        // The lines are drawn only in even half-second spans, so they show for 500 ms and hide for
        // 500 ms.
        if ((blinkState = elapsed / 500 % 2 == 0 ? 1 : 0) == 0) {
            return;
        }
        // Red lines frame the 10 by 10 marker box and run from its sides to the edges of the view,
        // where the clip cuts them.
        graphics.setColor(0xFFBB0000);
        graphics.drawLine(markerX, markerY - 1, markerX + 9, markerY - 1);
        graphics.drawLine(markerX + 4, 0, markerX + 4, markerY - 1);
        graphics.drawLine(markerX, markerY + 9, markerX + 9, markerY + 9);
        graphics.drawLine(markerX + 4, markerY + 9, markerX + 4, centerY + 64 - 1);
        graphics.drawLine(markerX - 1, markerY, markerX - 1, markerY + 9);
        graphics.drawLine(0, markerY + 4, markerX - 1, markerY + 4);
        graphics.drawLine(markerX + 9, markerY, markerX + 9, markerY + 9);
        graphics.drawLine(markerX + 9, markerY + 4, centerX + 64 - 1, markerY + 4);
    }

    /**
     * Confirm in the ending: the first press pauses the page, and the second clears the clip area
     * and turns to the next page. endingStart -1 makes renderEnding restart the timer.
     */
    public static final void advanceEnding() {
        if (!pagePaused) {
            pagePaused = true;
        } else {
            pagePaused = false;
            ++endingPage;
            endingStart = -1L;
            graphics.setColor(0xFF000000);
            graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
        }
    }

    /**
     * Score for the ending rank. With 10 level names, all three masks full and no deaths, this is
     * 60 + 25 = 85. Each death below five costs 5 points, and five or more deaths add nothing.
     */
    public static final int endingScore() {
        int points = 0;
        // Gives 2 points per set bit in each of the three masks, so up to 6 per index below
        // levelNames.length.
        for (int i = 0; i < Player2.levelNames.length; ++i) {
            if ((Player2.fullyClearedMask & 1 << i) != 0) {
                points += 2;
            }
            if ((Player2.allItemsMask & 1 << i) != 0) {
                points += 2;
            }
            if ((Player2.completedMask & 1 << i) == 0) continue;
            points += 2;
        }
        int deaths;
        if ((deaths = 5 - Player2.deathCount) > 0) {
            points += 5 * deaths;
        }
        return points;
    }

    /**
     * Builds the two ending pages: page 0 from endingFormat with the rank title, page 1 from the
     * matching ending text. The ranks are 80 or more, 70-79, 50-69 and below 50. If the backdrop
     * image fails to load, the ending is skipped.
     */
    public static final void startEnding() {
        try {
            endingPage = 0;
            pagePaused = false;
            int score = DoomCanvas.endingScore();
            endingPages = new StringBuffer[]{new StringBuffer(), null};
            Template template = new Template(ResourceStrings.endingFormat);
            if (score >= 80) {
                template.addArgument(ResourceStrings.rankTitle1);
                endingPages[1] = new StringBuffer(ResourceStrings.endingText1);
            } else if (score >= 70) {
                template.addArgument(ResourceStrings.rankTitle2);
                endingPages[1] = new StringBuffer(ResourceStrings.endingText2);
            } else if (score >= 50) {
                template.addArgument(ResourceStrings.rankTitle3);
                endingPages[1] = new StringBuffer(ResourceStrings.endingText3);
            } else {
                template.addArgument(ResourceStrings.rankTitle4);
                endingPages[1] = new StringBuffer(ResourceStrings.endingText4);
            }
            template.appendTo(endingPages[0]);
            introLayer1 = DoomCanvas.loadImage("/c.png");
            SoundPlayer.queueTrack("/i.mid", true);
            SoundPlayer.playWithPriority(2);
            endingStart = -1L;
        }
        catch (IOException e) {
            DoomCanvas.endGame();
        }
    }

    /**
     * Releases the ending data and stops the music, then goes to state 4, which reloads mapName;
     * when that is the end map, run then switches to state 15.
     */
    public static final void endGame() {
        endingPages = null;
        introLayer1 = null;
        SoundPlayer.stopTrack();
        setGameState(4);
    }

    /**
     * Tiles introLayer1 horizontally, scrolling left one pixel per 157 ms. The offset stays within
     * -191..0 and a second copy follows 192 px to the right, so the strip repeats every 192 px.
     */
    public static final void drawBackdrop() {
        int offset;
        int secondX = (offset = (int)(-(now / 157L % 192L))) + 192;
        if (offset <= -192) {
            offset = secondX + 192;
        }
        graphics.drawImage(introLayer1, offset, centerY - 64, 0);
        graphics.drawImage(introLayer1, secondX, centerY - 64, 0);
    }

    /**
     * Draws one ending frame. The first frame after a page change clears the clip area and sets
     * the 128 by 128 box. Once the last page is turned, it restores the clip and leaves through
     * endGame.
     */
    public static final void renderEnding() {
        if (endingStart == -1L) {
            graphics.setColor(0xFF000000);
            graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
            endingStart = now;
            graphics.setColor(0xFFFFFFFF);
            graphics.setClip(centerX - 64, centerY - 64, 128, 128);
        }
        if (endingPage == endingPages.length) {
            graphics.setClip(0, 0, DoomCanvas.viewWidth, DoomCanvas.viewHeight);
            DoomCanvas.endGame();
            return;
        }
        DoomCanvas.drawBackdrop();
        int textWidth = ResourceStrings.continuePrompt.length() * 7;
        DoomCanvas.drawTextTimed(graphics, endingPages[endingPage], (centerX + 64) - 10, centerY - 64, 64, pagePaused ? -1L : endingStart);
        if (endingPage < endingPages.length - 1) {
            graphics.drawImage(MenuSystem.cursorImage, centerX + 64 - 4 - textWidth, centerY + 64 - 2, 40);
            DoomCanvas.drawText(graphics, ResourceStrings.continuePrompt, centerX + 64 - 4 - textWidth, centerY + 64, 104);
        } else {
            textWidth = ResourceStrings.finishPrompt.length() * 7;
            graphics.drawImage(MenuSystem.cursorImage, centerX + 64 - 4 - textWidth, centerY + 64 - 2, 40);
            DoomCanvas.drawText(graphics, ResourceStrings.finishPrompt, centerX + 64 - 4 - textWidth, centerY + 64, 104);
        }
        // As in the intro, a page pauses after 25 ms per character.
        if (now - endingStart > endingPages[endingPage].length() * 25) {
            pagePaused = true;
        }
    }

    /**
     * Loads the backdrop and the credits music; renderCredits sets up the text and timer when it
     * first sees -1.
     */
    public static final void startCredits() {
        try {
            creditsTimer = -1L;
            introLayer1 = DoomCanvas.loadImage("/c.png");
            SoundPlayer.queueTrack("/t.mid", true);
            SoundPlayer.playWithPriority(2);
        }
        catch (IOException e) {
            DoomRPG.showError("DoomCanvas.initCredits:", e.toString());
        }
    }

    /**
     * Scrolls the credits up over the backdrop at one pixel per 62 ms. After 24 s the elapsed time
     * is held at 24000, so the text stops about 387 px above where it started.
     */
    public static final void renderCredits() {
        if (creditsTimer == -1L) {
            creditsText = new StringBuffer(ResourceStrings.credits);
            creditsTimer = now;
            graphics.setColor(0xFF000000);
            graphics.fillRect(0, 0, DoomCanvas.viewWidth, DoomCanvas.viewHeight);
            graphics.setColor(0xFFFFFFFF);
            graphics.setClip(centerX - 64, centerY - 64, 128, 128);
        }
        if (now - creditsTimer > 24000L) {
            creditsTimer = now - 24000L;
        }
        DoomCanvas.drawBackdrop();
        DoomCanvas.drawTextTimed(graphics, creditsText, (centerX + 64) - 10, centerY + 64 - (int)((now - creditsTimer) / 62L), 64, -1L);
    }

    /**
     * Menu keys: a digit first goes to MenuSystem.enterCode, and only if that does not take it is
     * the key mapped to an action.
     */
    public static final void handleMenuKey(final int keyCode) {
        int action;
        if (keyCode >= 48 && keyCode <= 57 && MenuSystem.enterCode(keyCode - 48)) {
            return;
        }
        if ((action = DoomCanvas.keyToAction(keyCode)) == 1) {
            MenuSystem.selectPrevious();
        } else if (action == 2) {
            MenuSystem.selectNext();
        } else if (action == 3) {
            MenuSystem.pageUp();
        } else if (action == 4) {
            MenuSystem.pageDown();
        } else if (action == 6) {
            MenuSystem.activateSelection();
        } else if (action == 5) {
            MenuSystem.goBack();
        }
    }

    /**
     * Code-entry keys. Digits append and submit automatically at the answer's length, left (action
     * 3) deletes the last digit, and fire (action 6) submits. codeDisplay is then rebuilt from the
     * entry and padded with '_'.
     */
    public static final void handleCodeKey(final int keyCode) {
        int action = DoomCanvas.keyToAction(keyCode);
        boolean submit = false;
        if (DoomCanvas.codeDeadline != 0L) {
            return;
        }
        // keyCode - 48 is appended as an int, which adds its decimal digit.
        if (keyCode >= 48 && keyCode <= 57) {
            codeEntered.append(keyCode - 48);
            submit = codeEntered.length() == Combat.codeAnswer.length();
        } else if (action == 3) {
            if (codeEntered.length() != 0) {
                codeEntered.setLength(codeEntered.length() - 1);
            }
        } else if (action == 6) {
            submit = true;
        }
        codeDisplay.setLength(0);
        int i = 0;
        while (i < codeEntered.length()) {
            codeDisplay.append(codeEntered.charAt(i));
            ++i;
        }
        i = codeEntered.length();
        while (i < Combat.codeAnswer.length()) {
            codeDisplay.append('_');
            ++i;
        }
        // run checks a complete code 300 ms later. A short code gets a deadline of now, so it is
        // checked on the next pass and does not match.
        if (submit) {
            if (codeEntered.length() == Combat.codeAnswer.length()) {
                codeDeadline = now + 300L;
            } else {
                codeDeadline = now;
            }
        }
    }

    /**
     * Keys for the message panel, which shows four lines at a time. Fire first finishes revealing
     * the visible lines, then pages down by four with a fresh reveal. On the last page it closes
     * the panel and, when Combat.mapIndex is nonzero, enters that map at mapX + 1.
     */
    public static final void handleListKey(final int keyCode) {
        int action;
        if ((action = DoomCanvas.keyToAction(keyCode)) == 6) {
            // revealLine below 4 and below the lines left on this page means a visible line is
            // still being revealed.
            if (revealLine < 4 && revealLine < messageLineCount - messageScroll) {
                revealLine = 4;
            } else if (messageScroll < messageLineCount - 4) {
                revealStart = now;
                revealLine = 0;
                messageScroll += 4;
            } else {
                closeMessage();
                if (Combat.mapIndex != 0) {
                    Combat.enterMap(Combat.mapIndex, Combat.mapX + 1, Combat.mapY);
                }
            }
        } else if (action == 1) {
            // Up scrolls one line without replaying any reveal.
            if (--messageScroll < 0) {
                messageScroll = 0;
            }
        } else if (action == 2) {
            // Down scrolls one line, clamped to [0, messageLineCount - 4]. Only when the list
            // actually moved does the new bottom line (slot 3) replay its reveal.
            if (++messageScroll > messageLineCount - 4) {
                messageScroll = messageLineCount - 4;
                if (messageScroll < 0) {
                    messageScroll = 0;
                }
            } else {
                revealStart = now;
                revealLine = 3;
            }
        } else if (sideKeysClose && (action == 3 || action == 4 || action == 5)) {
            closeMessage();
        }
    }

    /**
     * Handles a key in play or on the automap. Outside instant mode, keys are dropped while a
     * Combat timer runs or combat is locked, and any pending move or turn is completed at once
     * first. The action then picks a step, turn, sideways step, use, weapon change, menu or map
     * toggle. If the completed move changed the state, the frame is drawn and the key goes to the
     * new state's handler.
     */
    public static final void handleGameKey(final int keyCode) {
        int action = DoomCanvas.keyToAction(keyCode);
        boolean moved = false;
        // In instant mode the camera jumps to the target and the trig is recomputed without probes
        // or turn handling; then the action runs.
        if (instantMove) {
            camX = targetX;
            camY = targetY;
            angle = targetAngle;
            sinAngle = Renderer.sinTable[targetAngle & 0xFF];
            cosAngle = Renderer.sinTable[targetAngle + 64 & 0xFF];
            stepX = cosAngle * 64 >> 16;
            stepY = -sinAngle * 64 >> 16;
        } else {
            if (Combat.timerDeadline != 0L) {
                return;
            }
            if (Combat.locked) {
                return;
            }
            // Finishes any wall moves at once, then snaps the camera to its target and runs the
            // arrival or facing work that the animation would have run.
            while (stepMoves()) {
                moved = true;
            }
            if (camX != targetX || camY != targetY) {
                moved = true;
                camX = targetX;
                camY = targetY;
                DoomCanvas.arriveAtTarget();
                DoomCanvas.requestRedraw();
                DoomCanvas.requestBlitAll();
            } else if (angle != targetAngle) {
                moved = true;
                angle = targetAngle;
                DoomCanvas.updateAngle();
                DoomCanvas.requestRedraw();
                DoomCanvas.requestBlitAll();
            }
            // While the monsters' turn runs, only the weapon keys (11, 12) get through.
            if (action != 11 && action != 12 && Combat.isMonstersTurn()) {
                return;
            }
            // The arrival work may have changed the state; if so, the frame is drawn and the key
            // is passed to the new state's handler.
            if (state != 1 && state != 3) {
                DoomCanvas.drawView(camX, camY, angle);
                DoomCanvas.blitView(graphics, drawOffsetX, drawOffsetY);
                DoomCanvas.dispatchKey(keyCode);
                return;
            }
        }
        switch (action) {
            case 1: {
                DoomCanvas.setTarget(camX + stepX, camY + stepY);
                break;
            }
            case 2: {
                DoomCanvas.setTarget(camX - stepX, camY - stepY);
                break;
            }
            case 3:
            case 4: {
                // Left (3) adds a quarter turn of 64 and right (4) subtracts one; the camera
                // catches up over the next frames.
                int turn = 64;
                if (action == 4) {
                    turn = -64;
                }
                targetAngle += turn;
                DoomCanvas.requestRedraw();
                viewDirty = true;
                break;
            }
            case 5: {
                // Back clears the HUD message lines and opens menu state 20.
                Hud.lineCount = 0;
                MenuSystem.setState(20);
                break;
            }
            // Use first probes the cell ahead with mask 1280. If that returns false, it traces up
            // to 8 cells ahead, and the first actor not standing in the player's cell decides.
            // Kind 12 needs the current weapon's bit in its value, kind 10 needs weapon 1, and
            // kind 1 is taken. Kind 0 takes a later kind-1 hit with the same cellIndex. Kind 2 or
            // any other kind gives nothing. A true probe ends the turn unless Combat.triggered is
            // set.
            case 6: {
                viewDirty = true;
                if (!Combat.probeTile(targetX + stepX, targetY + stepY, 1280)) {
                    Combat.traceLine(camX, camY, camX + 8 * stepX, camY + 8 * stepY, null, 22151);
                    Actor chosen = null;
                    boolean found = false;
                    int idx = 0;
                    while (idx < Combat.traceCount) {
                        Actor candidate;
                        ActorNode thingNode;
                        // things standing in the player's own cell are skipped
                        if ((candidate = Combat.traceHits[idx]).type.kind != 14 && (candidate.flags & 0x200000) == 0 && candidate.flags != 0 && (thingNode = Renderer.things[(candidate.flags & 0xFFFF) - 1]).x >> 6 == camX >> 6 && thingNode.y >> 6 == camY >> 6) {
                            found = false;
                            ++idx;
                            continue;
                        }
                        if (candidate.type.kind != 2) {
                            if (candidate.type.kind == 12) {
                                if ((1 << Player2.currentWeapon & candidate.type.value) != 0) {
                                    chosen = candidate;
                                    found = true;
                                }
                            } else if (candidate.type.kind == 10) {
                                if (Player2.currentWeapon == 1) {
                                    chosen = candidate;
                                    found = true;
                                }
                            } else if (candidate.type.kind == 1) {
                                chosen = candidate;
                                found = true;
                            } else if (candidate.type.kind != 0) {
                                found = false;
                            } else {
                                int j = idx + 1;
                                while (j < Combat.traceCount) {
                                    Actor other;
                                    if ((other = Combat.traceHits[j]).type.kind == 1 && other.cellIndex == candidate.cellIndex) break;
                                    ++j;
                                }
                                if (j != Combat.traceCount) {
                                    chosen = Combat.traceHits[j];
                                    found = true;
                                }
                            }
                        }
                        break;
                    }
                    if (found) {
                        Player2.fireWeapon(chosen);
                    } else {
                        Hud.addMessage(ResourceStrings.nothingToUseText);
                    }
                } else if (!Combat.triggered) {
                    Combat.endPlayerTurn(targetX, targetY, false);
                    Combat.startMonstersTurn();
                }
                break;
            }
            case 7: {
                // Toggles between the automap (3) and play (1).
                DoomCanvas.setGameState(state != 3 ? 3 : 1);
                break;
            }
            case 9:
            case 10: {
                // Sideways step: the facing is turned a quarter left (9) or right (10) only for
                // the step vector, so the view angle stays.
                int turn = 64;
                if (action == 10) {
                    turn = -64;
                }
                DoomCanvas.setTarget(camX + (Renderer.sinTable[angle + turn + 64 & 0xFF] * 64 >> 16), camY + (-Renderer.sinTable[angle + turn & 0xFF] * 64 >> 16));
                break;
            }
            case 11: {
                Player2.previousWeapon();
                viewDirty = true;
                break;
            }
            case 12: {
                Player2.nextWeapon();
                viewDirty = true;
                break;
            }
            case 14: {
                // Action 14 passes the turn without moving, with a message.
                Hud.addMessage(ResourceStrings.triggerText);
                Combat.endPlayerTurn(targetX, targetY, false);
                Combat.startMonstersTurn();
            }
        }
        // After a snap, when the action has left states 1 and 3, the final frame is drawn here.
        if (moved && state != 1 && state != 3) {
            DoomCanvas.drawView(camX, camY, angle);
            DoomCanvas.blitView(graphics, drawOffsetX, drawOffsetY);
        }
    }

    /**
     * Routes a key by state. In states 9 and 10 any key returns to play with normal stepping. Keys
     * in states with no case here are ignored.
     */
    public static final void dispatchKey(final int keyCode) {
        switch (state) {
            case 1: {
                DoomCanvas.handleGameKey(keyCode);
                return;
            }
            case 9:
            case 10: {
                DoomCanvas.setGameState(1);
                // Reapplying the frame count restores turnStep, which startTimingRun set to 4.
                DoomCanvas.setMoveFrames(moveFrames);
                timingMode = false;
                instantMove = false;
                return;
            }
            case 3: {
                automapDrawn = false;
                DoomCanvas.handleGameKey(keyCode);
                return;
            }
            case 2: {
                // Keys are ignored until sceneDone is set. Then play resumes, and the same key acts
                // in game unless a battle scene is active or startMonstersTurn changed the state.
                if (!sceneDone) {
                    return;
                }
                ParticleSystem.clearParticles();
                DoomCanvas.setGameState(1);
                if (BattleScene.actor != null) {
                    return;
                }
                Combat.startMonstersTurn();
                if (state != 1) {
                    return;
                }
                DoomCanvas.handleGameKey(keyCode);
                return;
            }
            case 5: {
                DoomCanvas.handleListKey(keyCode);
                return;
            }
            case 6: {
                DoomCanvas.handleCodeKey(keyCode);
                return;
            }
            case 8: {
                DoomCanvas.handleMenuKey(keyCode);
                return;
            }
            case 14: {
                if (DoomCanvas.keyToAction(keyCode) == 6) {
                    DoomCanvas.advanceEnding();
                }
                return;
            }
            case 7: {
                if (DoomCanvas.keyToAction(keyCode) == 6) {
                    DoomCanvas.advanceIntro();
                }
                return;
            }
            case 16: {
                // Confirm leaves the credits for menu state 8 only after 32 × 750 = 24000 ms, the
                // point where renderCredits stops the scroll.
                if ((now - creditsTimer) / 750L > 31L && DoomCanvas.keyToAction(keyCode) == 6) {
                    graphics.setClip(0, 0, DoomCanvas.viewWidth, DoomCanvas.viewHeight);
                    introLayer1 = null;
                    MenuSystem.setState(8);
                }
                return;
            }
        }
    }

    /**
     * Runs on the game thread and hands each queued key to dispatchKey.
     */
    public static final void processKeyQueue() {
        // Empties the queue only when a key was taken, under keyPressed's lock, so a press that
        // lands during an empty pass is kept for the next one.
        int count = keyQueueCount;
        for (int i = 0; i < count; ++i) {
            DoomCanvas.dispatchKey(keyQueue[i]);
        }
        synchronized (instance) {
            if (count > 0) keyQueueCount = 0;
        }
    }

    /**
     * Decides whether run should do a pass now: on a state change, a queued key, a one-shot
     * needsRedraw or a combat lock. States 1 and 9 also wake for a redraw, a due timer, a shake,
     * particles, camera motion, monster slides, HUD lines, wall moves or zero health. States 2, 3,
     * 5-7, 11-14 and 16 always tick, and the menu ticks only when MenuSystem asks.
     */
    public static final boolean shouldTick() {
        if (state != prevState) {
            return true;
        }
        if (keyQueueCount > 0) {
            return true;
        }
        if (needsRedraw) {
            needsRedraw = false;
            return true;
        }
        if (Combat.locked) {
            return true;
        }
        switch (state) {
            case 1:
            case 9: {
                if (redrawRequested) {
                    return true;
                }
                // A due Combat timer needs a pass so that updateGameplay can fire it.
                if (Combat.timerDeadline != 0L && now >= Combat.timerDeadline) {
                    return true;
                }
                // A running shake, or offsets not yet reset after it, needs passes so that
                // blitView can bring the view back to rest.
                if (now < shakeEnd || shakeX != 0 || shakeY != 0) {
                    return true;
                }
                // The particle list is circular with a sentinel head; a head that does not point
                // to itself means particles remain.
                if (ParticleSystem.listHead.nextNode != ParticleSystem.listHead) {
                    return true;
                }
                if (camX != targetX || camY != targetY || angle != targetAngle) {
                    return true;
                }
                if (Combat.monstersSliding) {
                    return true;
                }
                if (Hud.lineCount > 0) {
                    return true;
                }
                if (moveCount > 0) {
                    return true;
                }
                if (Player2.stats.getHealth() <= 0) {
                    return true;
                }
                return false;
            }
            case 2:
            case 5:
            case 6:
            case 7:
            case 11:
            case 12:
            case 13:
            case 14:
            case 16: {
                return true;
            }
            case 3: {
                return true;
            }
            case 8: {
                return MenuSystem.redrawNeeded;
            }
        }
        // States 0, 4, 10 and 15 are not listed. State 4 runs on the state-change tick itself, and
        // updateCastParade keeps state 15 going by setting needsRedraw.
        return false;
    }

    /**
     * Draws five boxes 7 px apart with one filled, moves the fill one box per call, and flushes so
     * the spinner shows during long loads. Calls within 75 ms of the last draw do nothing.
     */
    public static final void drawLoadingSpinner() {
        long time;
        if ((time = System.currentTimeMillis()) - DoomCanvas.spinnerTime < 75L) {
            return;
        }
        DoomCanvas.spinnerTime = time;
        int x = DoomCanvas.centerX - 17;
        int y = DoomCanvas.centerY - 4;
        graphics.setColor(0xFF000000);
        graphics.fillRect(x, y, 35, 8);
        graphics.setColor(0xFFAAAAAA);
        int i = 0;
        while (i < 5) {
            if (i == spinnerStep) {
                graphics.fillRect(x, y, 5, 8);
            } else {
                graphics.drawRect(x, y, 4, 7);
            }
            x += 7;
            ++i;
        }
        spinnerStep = (spinnerStep + 1) % 5;
        instance.flushGraphics();
    }

    /**
     * Loads mapName, updating loading screens between steps. It frees the previous level and the
     * menu art, loads the map and level, places the player, and sets facing and seen cells. On a
     * map with neither lift nor end it saves a checkpoint. It ends in state 1 with a redraw
     * queued.
     */
    public static final void loadMap() {
        MenuSystem.titleImage = null;
        MenuSystem.backdropImage = null;
        Renderer.freeAssets();
        Combat.clearAll();
        System.gc();
        Renderer.loadMap(mapName);
        // Renderer.loadMap runs first so the loading screen can use the map's colour and name.
        graphics.setColor(Renderer.loadingColor);
        graphics.fillRect(0, 0, DoomCanvas.viewWidth, DoomCanvas.viewHeight);
        DoomCanvas.drawText(graphics, ResourceStrings.loadingText, DoomCanvas.centerX, DoomCanvas.centerY - 48, 81);
        DoomCanvas.drawTextTimed(graphics, Renderer.mapName, DoomCanvas.centerX, DoomCanvas.centerY - 36, 81, -1L);
        spinnerStep = 0;
        DoomCanvas.drawLoadingSpinner();
        if (Combat.hasGuard) {
            DoomCanvas.drawText(graphics, ResourceStrings.guardLoadingText, DoomCanvas.centerX, DoomCanvas.viewHeight, 97);
        } else if (Combat.hasLift) {
            DoomCanvas.drawText(graphics, ResourceStrings.liftLoadingText, DoomCanvas.centerX, DoomCanvas.viewHeight, 97);
        }
        DoomCanvas.drawStatusBar(null, null);
        instance.flushGraphics();
        // Runtime images are freed before the level data loads, which also drops Renderer.pixels.
        DoomCanvas.freeImages(false);
        Renderer.loadLevel();
        DoomCanvas.drawLoadingSpinner();
        Combat.loadAssets();
        // A lift map with ambush 1 starts its encounter before the player is placed.
        if (Combat.hasLift && Combat.liftAmbush == 1) {
            DoomCanvas.drawLoadingSpinner();
            Combat.startEncounter();
        }
        Combat.placePlayer();
        DoomCanvas.updateAngle();
        Hud.lineCount = 0;
        Hud.overrideText = null;
        Hud.titleText.setLength(0);
        // The junction map runs its own entry; other maps mark the area around the start as seen.
        if (mapName.equals("/junction.bsp")) {
            Combat.enterJunction();
        } else {
            DoomCanvas.markVisited();
        }
        Player2.selectWeapon(Player2.currentWeapon);
        boolean isEnding;
        if (!(isEnding = mapName.equals("/endgame.bsp"))) {
            if (!Combat.hasLift) {
                // On a map with no lift, the arrival is saved as a checkpoint.
                Combat.saveCheckpoint(mapName, camX, camY, angle, false);
            } else {
                DoomCanvas.loadRuntimeImages(true);
            }
        } else {
            DoomCanvas.loadRuntimeImages(true);
        }
        Combat.hasLift = false;
        Combat.hasGuard = false;
        Combat.liftAmbush = 0;
        // Keys pressed during the load are discarded.
        keyQueueCount = 0;
        ParticleSystem.clearParticles();
        DoomCanvas.requestRedraw();
        DoomCanvas.setGameState(1);
        // Once the state is 1, the starting cell is probed with the facing bits, as after a move.
        Combat.probeTile(camX, camY, Combat.probeFlags[1] | 0x400 | DoomCanvas.facingBits());
        if (isEnding) {
            SoundPlayer.queueTrack("/e.mid", true);
            SoundPlayer.playWithPriority(2);
        }
        System.gc();
    }

    /**
     * Per-frame work of state 2: re-renders or re-blits the view when needed, draws particles, and
     * steps the battle scene and the HUD. When the scene ends it hands the turn on. Once sceneDone
     * is set and the particles are gone, it returns to play.
     */
    public static final void renderOverlay() {
        boolean drawn = true;
        if (redrawRequested) {
            DoomCanvas.drawView(camX, camY, angle);
            redrawRequested = false;
            DoomCanvas.requestBlitAll();
            DoomCanvas.blitView(graphics, drawOffsetX, drawOffsetY);
        } else if (ParticleSystem.listHead.nextNode != ParticleSystem.listHead && (!slowBlit || now - ParticleSystem.lastRenderTime >= 250L)) {
            DoomCanvas.requestBlitAll();
            DoomCanvas.blitView(graphics, drawOffsetX, drawOffsetY);
        } else {
            drawn = false;
        }
        ParticleSystem.render(graphics, drawn);
        // While the battle effect is still running, the scene and the HUD are left as they are.
        if (BattleScene.actor != null && now < BattleScene.effectEnd) {
            return;
        }
        if (sceneDone) {
            // With sceneDone set, play resumes once all particles are gone.
            if (ParticleSystem.listHead.nextNode == ParticleSystem.listHead) {
                if (BattleScene.actor == null) {
                    Combat.startMonstersTurn();
                }
                DoomCanvas.setGameState(1);
            }
        } else if (!BattleScene.update(graphics)) {
            // When the scene ends: with no actor, the player's turn ends; an actor with a next
            // attacker starts that attack; otherwise the monsters' turn ends.
            if (BattleScene.actor == null) {
                Combat.endPlayerTurn(targetX, targetY, false);
                sceneDone = true;
            } else if (BattleScene.actor.move.nextAttacker != null) {
                BattleScene.start(BattleScene.actor.move.nextAttacker, BattleScene.actor.move.nextAttacker.move.attackTarget);
            } else {
                Combat.pendingActor = null;
                Combat.endMonstersTurn();
                sceneDone = true;
                DoomCanvas.requestRedraw();
            }
        }
        Hud.renderStatus(graphics);
        Hud.render(graphics);
        Hud.renderWeaponBar(graphics);
    }

    /**
     * Draws the message panel: a 128 by 54 box at the bottom of the view, green-bordered when the
     * target has kind 7 and subKind 5. In state 6 the code entry blinks its cursor and follows the
     * last line. A scrollbar shows when there are more than four lines.
     */
    public static final void renderMessagePanel() {
        if (messageText == null) {
            return;
        }
        graphics.setColor(0xFF000000);
        graphics.fillRect(centerX - 64, viewHeight - 54, 128, 54);
        if (!(Player2.target == null || Player2.target.type.kind != 7 || Player2.target.type.subKind != 5)) {
            graphics.setColor(0xFF3FBF00);
        } else {
            graphics.setColor(0xFFFFFFFF);
        }
        graphics.drawRect(centerX - 65, viewHeight - 55, 129, 54);
        // The cursor blinks every 300 ms by swapping the first empty slot between '_' and ' '.
        if (state == 6) {
            int blink = (System.currentTimeMillis() / 300L & 1L) == 1L ? 1 : 0;
            int length;
            if ((length = codeEntered.length()) < codeDisplay.length()) {
                if (blink != 0 && codeDisplay.charAt(length) == ' ') {
                    codeDisplay.setCharAt(length, '_');
                } else if (blink == 0 && codeDisplay.charAt(length) == '_') {
                    codeDisplay.setCharAt(length, ' ');
                }
            }
        }
        int y = viewHeight - 52;
        int i = 0;
        // Up to four lines from messageScroll, 12 px apart. Lines past revealLine get a count of 0
        // and are not drawn yet.
        while (i < 4 && messageScroll + i < messageLineCount) {
            short lineStart = messageLines[(messageScroll + i) * 2];
            short length = messageLines[(messageScroll + i) * 2 + 1];
            int reveal = 0;
            if (i == revealLine) {
                // The line being revealed gains one character per 25 ms. When it is complete, the
                // next line starts. Lines above revealLine are drawn in full.
                if ((reveal = (int)(now - revealStart) / 25) >= length) {
                    reveal = length;
                    ++revealLine;
                    revealStart = now;
                }
            } else if (i < revealLine) {
                reveal = length;
            }
            DoomCanvas.drawTextSlice(graphics, messageText, centerX + 48, y, 64, lineStart, reveal);
            y += 12;
            ++i;
        }
        // Once every line is revealed, the code entry is drawn one character cell after the last
        // line's text, at 7 px per character.
        if (state == 6 && revealLine == messageLineCount) {
            DoomCanvas.drawTextTimed(graphics, codeDisplay, centerX + 48 + (messageLines[(messageLineCount - 1) * 2 + 1] + 1) * 7, y - 12, 8, -1L);
        }
        // On the last page end equals total, which pins the thumb to the bottom.
        if (messageLineCount > 4) {
            if (messageScroll + 4 == messageLineCount) {
                DoomCanvas.drawScrollbar(graphics, viewHeight - 54, 53, messageScroll, messageLineCount, messageLineCount);
            } else {
                DoomCanvas.drawScrollbar(graphics, viewHeight - 54, 53, messageScroll, messageScroll + 4, messageLineCount + 4);
            }
        }
    }

    /**
     * The automap draws the whole map once wall moves have finished. Before that it catches the
     * camera up with Renderer.renderDisabled set. Later frames only redraw the blinking player
     * marker.
     */
    public static final void renderAutomap() {
        if (!automapDrawn && moveCount == 0) {
            automapDrawn = true;
            Renderer.renderDisabled = true;
            DoomCanvas.updateCamera();
            Renderer.renderDisabled = false;
            DoomCanvas.renderMinimap(graphics, true);
            return;
        }
        DoomCanvas.renderMinimap(graphics, false);
    }

    /**
     * Camera step of the timing run: any call with motion left moves camX, camY and angle one step
     * toward the target, then renders and blits. When the turn completes it shows the render, blit
     * and flush totals (total ms, ms per frame over 64 frames, frames per second) and goes to
     * state 10.
     */
    public static final void animateCamera() {
        if (camX == targetX && camY == targetY && angle == targetAngle) {
            return;
        }
        statsTime = now;
        if (camX < targetX) {
            camX += moveStep;
            if (camX > targetX) {
                camX = targetX;
            }
        } else if (camX > targetX) {
            camX -= moveStep;
            if (camX < targetX) {
                camX = targetX;
            }
        }
        if (camY < targetY) {
            camY += moveStep;
            if (camY > targetY) {
                camY = targetY;
            }
        } else if (camY > targetY) {
            camY -= moveStep;
            if (camY < targetY) {
                camY = targetY;
            }
        }
        if (angle < targetAngle) {
            angle += turnStep;
            if (angle > targetAngle) {
                angle = targetAngle;
            }
        } else if (angle > targetAngle) {
            angle -= turnStep;
            if (angle < targetAngle) {
                angle = targetAngle;
            }
        }
        Renderer.renderView(camX, camY, angle);
        DoomCanvas.requestBlitAll();
        DoomCanvas.blitView(graphics, drawOffsetX, drawOffsetY);
        frameEnd = System.currentTimeMillis();
        if (timingMode && angle == targetAngle) {
            // Totals are floored at 64 so the per-frame value is at least 1 and can be divided by.
            // For example, 1280 ms gives 20 ms per frame and 50 fps.
            long renderTime = renderTotal > 64L ? renderTotal : 64L;
            textBuffer.setLength(0);
            Template.of("Rndr:%1 %2 %3").addArgument(Long.toString(renderTime)).addArgument(Long.toString(renderTime / 64L)).addArgument(Long.toString(1000L / (renderTime / 64L))).appendTo(textBuffer);
            DoomCanvas.drawTextTimed(graphics, textBuffer, 0, 20, 0, -1L);
            renderTime = blitTotal > 64L ? blitTotal : 64L;
            textBuffer.setLength(0);
            Template.of("Draw:%1 %2 %3").addArgument(Long.toString(renderTime)).addArgument(Long.toString(renderTime / 64L)).addArgument(Long.toString(1000L / (renderTime / 64L))).appendTo(textBuffer);
            DoomCanvas.drawTextTimed(graphics, textBuffer, 0, 32, 0, -1L);
            renderTime = flushTotal > 64L ? flushTotal : 64L;
            textBuffer.setLength(0);
            Template.of("Flsh:%1 %2 %3").addArgument(Long.toString(renderTime)).addArgument(Long.toString(renderTime / 64L)).addArgument(Long.toString(1000L / (renderTime / 64L))).appendTo(textBuffer);
            DoomCanvas.drawTextTimed(graphics, textBuffer, 0, 44, 0, -1L);
            needsRedraw = false;
            timingMode = false;
            instantMove = false;
            DoomCanvas.setGameState(10);
        }
    }

    /**
     * Per-frame work of play: checks health and the Combat timer, lets the monsters' turn run,
     * advances the camera, then blits the view and draws particles and the HUD.
     */
    public static final void updateGameplay() {
        if (instantMove) {
            DoomCanvas.animateCamera();
            return;
        }
        if (Player2.stats.getHealth() <= 0) {
            Player2.die();
            return;
        }
        // When the timer falls due it is cleared, and the map at Combat.mapIndex is entered at
        // mapX + 1.
        if (Combat.timerDeadline != 0L && now >= Combat.timerDeadline) {
            Combat.timerDeadline = 0L;
            Combat.enterMap(Combat.mapIndex, Combat.mapX + 1, Combat.mapY);
        }
        // While the monsters' turn runs and combat is not locked, with no moves pending, the
        // frame stops here unless runMonstersTurn returns true.
        if (!Combat.locked && Combat.waiting && moveCount == 0 && !Combat.runMonstersTurn()) {
            return;
        }
        // Particles are dropped whenever the camera is still moving.
        if (camX != targetX || camY != targetY || angle != targetAngle) {
            ParticleSystem.clearParticles();
        }
        DoomCanvas.updateCamera();
        boolean draw = true;
        // In slowBlit mode particles are drawn at most every 250 ms; between those frames no blit
        // is requested and no particles are drawn.
        if (ParticleSystem.particleCount > 0) {
            if (slowBlit && now - ParticleSystem.lastRenderTime < 250L) {
                draw = false;
            } else {
                DoomCanvas.requestBlitAll();
            }
        }
        DoomCanvas.blitView(graphics, drawOffsetX, drawOffsetY);
        if (draw) {
            ParticleSystem.render(graphics, true);
        }
        Hud.render(graphics);
        Hud.renderWeaponBar(graphics);
        Hud.renderStatus(graphics);
    }

    /**
     * Runs in state 11 as a timed sequence, with captureDeadline holding back each step. Step 0
     * relinks the actor, then waits 100 ms. Step 1 changes weapon and ammo, then waits 500 ms.
     * Step 2 shows the capture message.
     */
    public static final void updateCapture() {
        Actor heldActor = Player2.capturedActor;
        if (now < captureDeadline) {
            return;
        }
        switch (captureStep) {
            case 0: {
                Renderer.things[(heldActor.flags & 0xFFFF) - 1].flags |= 0x10000;
                heldActor.flags |= 0x20000;
                Combat.removeFromCell(heldActor);
                Combat.linkActor(heldActor);
                DoomCanvas.updateHitTarget();
                DoomCanvas.requestRedraw();
                DoomCanvas.captureDeadline = now + 100L;
                captureStep = 1;
                break;
            }
            case 1: {
                // The weapon given depends on the actor's type value: 294 gives weapon 9 and 467
                // weapon 10, each with its bit in weaponMask, and any other value gives weapon 11.
                if (heldActor.type.value == 294) {
                    Player2.weaponMask |= 0x200;
                    Player2.selectWeapon(9);
                } else if (heldActor.type.value == 467) {
                    Player2.weaponMask |= 0x400;
                    Player2.selectWeapon(10);
                } else {
                    Player2.weaponMask |= 0x800;
                    Player2.selectWeapon(11);
                }
                Player2.ammo[5] = 0;
                // Ammo slot 5 is refilled with five times the area of the item for the actor's
                // attack. The attack index is subKind × 2 plus bit 23 of the actor's flags, so
                // each subKind has two attacks.
                Player2.addAmmo(5, ItemSpec.ITEMS[Weapon.MONSTER_ATTACKS[heldActor.type.subKind * 2 + (heldActor.flags >> 23 & 1)]].computeArea() * 5);
                SoundPlayer.playWithPriority(1);
                captureStep = 2;
                DoomCanvas.captureDeadline = now + 500L;
                break;
            }
            case 2: {
                textBuffer.setLength(0);
                Template.of(ResourceStrings.pickupFormat).addArgument(heldActor.type.label.toString()).appendTo(textBuffer);
                // mapIndex 0 makes handleListKey skip entering a map when this message is closed.
                Combat.mapIndex = 0;
                DoomCanvas.showMessage(textBuffer, false);
                captureStep = 0;
                captureDeadline = 0L;
                DoomCanvas.requestRedraw();
                Combat.startMonstersTurn();
                break;
            }
        }
    }

    /**
     * Moves the cast scan one cell right. If that cell has no actor of kind 1 or 2, it tries
     * column 1 of the next row. On success castActor takes that actor's type, so one actor plays
     * each member in turn.
     */
    public static final boolean nextCastMember() {
        Actor cellActor;
        ++scanCellX;
        if (null == (cellActor = Combat.findActorAt(scanCellX << 6, scanCellY << 6)) || cellActor.type.kind != 2 && cellActor.type.kind != 1) {
            ++scanCellY;
            scanCellX = 1;
            if (null == (cellActor = Combat.findActorAt(scanCellX << 6, scanCellY << 6)) || cellActor.type.kind != 2 && cellActor.type.kind != 1) {
                // If there is no match there either, the sequence ends: the level is freed and the
                // credits start. The next parade starts from no actor again.
                castActor = null;
                Renderer.freeAssets();
                Combat.clearAll();
                DoomCanvas.setGameState(16);
                return false;
            }
        }
        castActor.type = cellActor.type;
        return true;
    }

    /**
     * Runs the cast sequence in state 15, redrawing the view each frame with the current type's
     * label at the bottom. The first call finds the actor two cells right of and one cell above
     * the camera and starts the scan on the row below the camera. From then on, each finished move
     * advances castStep.
     */
    public static final void updateCastParade() {
        if (castStep == 5) {
            return;
        }
        graphics.setColor(0xFF000000);
        graphics.fillRect(0, 0, DoomCanvas.viewWidth, DoomCanvas.viewHeight);
        DoomCanvas.requestRedraw();
        DoomCanvas.requestBlitAll();
        DoomCanvas.drawView(camX, camY, angle);
        DoomCanvas.blitView(graphics, drawOffsetX, drawOffsetY);
        if (castActor != null) {
            DoomCanvas.drawTextTimed(graphics, castActor.type.label, DoomCanvas.viewWidth / 2, DoomCanvas.viewHeight, 97, -1L);
        }
        needsRedraw = true;
        if (castActor == null) {
            Player2.inCutscene = true;
            sceneDone = true;
            int cellX = camX >> 6;
            int cellY = camY >> 6;
            castActor = Combat.findActorAt(cellX + 2 << 6, cellY - 1 << 6);
            // A cell can hold several actors; prev is followed until one has movement data.
            while (castActor != null && castActor.move == null) {
                castActor = castActor.prev;
            }
            if (castActor != null) {
                // How far the actor starts from the camera on x, kept for walking in and back out.
                DoomCanvas.castDistance = camX - castActor.move.slideX;
                scanCellY = cellY + 1;
                if (DoomCanvas.nextCastMember()) {
                    castActor.moveTo(camX - castDistance, castActor.move.slideY);
                }
            }
        } else if (!castActor.advancePosition() && sceneDone) {
            ++castStep;
            // Each finished movement advances one step: 1 walks to the player's x, 2 starts the
            // battle scene, 3 walks back by castDistance, and 4 moves on to the next cell and
            // restarts at 0.
            switch (castStep) {
                case 1: {
                    castActor.move.slideX = camX;
                    break;
                }
                case 2: {
                    sceneDone = false;
                    castActor.queueAttack();
                    BattleScene.start(castActor, null);
                    DoomCanvas.setGameState(15);
                    break;
                }
                case 3: {
                    castActor.move.slideX = camX + castDistance;
                    break;
                }
                case 5: {
                    break;
                }
                default: {
                    if (DoomCanvas.nextCastMember()) {
                        castActor.moveTo(camX - castDistance, castActor.move.slideY);
                    }
                    castStep = 0;
                }
            }
        } else if ((castActor.flags & 0x10000) != 0) {
            if (!BattleScene.update(graphics)) {
                castActor.flags &= 0xFFFEFFFF;
            }
        } else {
            // An actor at rest with no scene marks the step done, so the next call advances it.
            sceneDone = true;
        }
        instance.flushGraphics();
    }

    /**
     * Per-frame work of the menu state. Under menu states 20 and above the HUD is drawn first,
     * then the menu. The bar then gets a back label unless backState is -1 or 27.
     */
    public static final void updateMenuScreen() {
        if (MenuSystem.menuState >= 20) {
            Hud.render(graphics);
            Hud.renderWeaponBar(graphics);
        }
        MenuSystem.render(graphics);
        if (MenuSystem.backState == -1 || MenuSystem.backState == 27) {
            DoomCanvas.drawStatusBar(null, null);
        } else {
            DoomCanvas.drawStatusBar(ResourceStrings.menuBackLabel, null);
        }
    }

    /**
     * Death sequence in three parts, timed from deathFadeStart. For 750 ms the eye drops and the
     * view re-renders, until 3000 ms the frame darkens, and then menu state 27 opens.
     */
    public static final void updateDeathFade() {
        if (now < deathFadeStart + 750L) {
            // The eye height falls linearly from 4 at the start to -28 at 750 ms. For example, at
            // 375 ms the term is 16, giving 4 - 16 = -12. The << 16 keeps the division precise.
            Renderer.eyeHeight = 4 - (8192 * (((int)(now - deathFadeStart) << 16) / 192000) >> 16);
            DoomCanvas.requestRedraw();
            DoomCanvas.updateCamera();
            DoomCanvas.blitView(graphics, drawOffsetX, drawOffsetY);
            instance.flushGraphics();
        } else if (now < deathFadeStart + 3000L) {
            // The channel cap falls from 255 at 750 ms to 0 at 3000 ms. For example, at 1875 ms
            // the fixed-point term is 127, so the cap is 128. Each pass writes the capped pixels
            // back, so the darkening builds on itself.
            int max = 255 - (65280 * (((int)(now - deathFadeStart - 750L) << 16) / 576000) >> 16);
            int length = Renderer.pixels.length;
            int[] pixels = Renderer.pixels;
            int i = 0;
            while (i < length) {
                int red = (pixels[i] & 0xFF0000) >> 16;
                int green = (pixels[i] & 0xFF00) >> 8;
                int blue = pixels[i] & 0xFF;
                if (red > max) {
                    red = max;
                }
                if (green > max) {
                    green = max;
                }
                if (blue > max) {
                    blue = max;
                }
                pixels[i] = 0xFF000000 | red << 16 | green << 8 | blue & 0xFF;
                ++i;
            }
            DoomCanvas.blitView(graphics, drawOffsetX, drawOffsetY);
            instance.flushGraphics();
        } else {
            Renderer.eyeHeight = 4;
            MenuSystem.setState(27);
        }
    }

    /**
     * Body of the game thread. After the splash and loads it enters the start map when skipIntro
     * is set, or menu state 10 otherwise, then loops for good. Errors and exceptions alike end the
     * loop, with the images freed and the error shown.
     */
    public final void run() {
        graphics.setColor(0xFF000000);
        graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
        try {
            // The Graphics is translated so that view coordinates start at viewX, viewY whatever
            // its translation was; all later drawing uses that origin.
            drawOffsetX = DoomCanvas.viewX - graphics.getTranslateX();
            drawOffsetY = DoomCanvas.viewY - graphics.getTranslateY();
            graphics.translate(drawOffsetX, drawOffsetY);
            DoomCanvas.showSplash(graphics);
            // A failure while loading the saved frame count leaves the default.
            try {
                Combat.loadMoveFrames();
            }
            catch (Exception e) {
                // empty catch block
            }
            if (skipIntro) {
                DoomCanvas.changeMap(startMapName);
            } else {
                try {
                    Thread.sleep(1L);
                }
                catch (InterruptedException e) {
                    // empty catch block
                }
                keyQueueCount = 0;
                MenuSystem.setState(10);
            }
            try {
                Thread.sleep(100L);
            }
            catch (Exception e) {
                // empty catch block
            }
            graphics.setClip(0, 0, DoomCanvas.viewWidth, DoomCanvas.viewHeight);
            while (true) {
                // In a timing run there is no wait: passes run back to back and their times are
                // added up. Otherwise it polls every 1 ms until not paused and shouldTick agrees.
                if (!timingMode) {
                    while (true) {
                        try {
                            Thread.sleep(1L);
                        }
                        catch (InterruptedException e) {
                            // empty catch block
                        }
                        boolean isPaused;
                        synchronized (lockObject) {
                            isPaused = paused;
                        }
                        if (!isPaused) {
                            now = System.currentTimeMillis();
                            if (DoomCanvas.shouldTick()) break;
                        }
                    }
                } else {
                    renderTotal += Renderer.frameEndMs - Renderer.frameStartMs;
                    blitTotal += blitEnd - blitStart;
                    flushTotal += flushEnd - flushStart;
                    frameTotal += frameEnd - frameStart;
                }
                // Each pass handles keys first, then one frame of wall moves and Combat, then the
                // state's update, then stats and the flush.
                frameStart = now;
                prevState = state;
                DoomCanvas.processKeyQueue();
                DoomCanvas.stepMoves();
                Combat.tick();
                switch (state) {
                    case 1: 
                    case 9: {
                        DoomCanvas.updateGameplay();
                        break;
                    }
                    // The capture sequence runs on top of normal gameplay frames.
                    case 11: {
                        DoomCanvas.updateGameplay();
                        DoomCanvas.updateCapture();
                        break;
                    }
                    // Loading the end map leads straight into the cast sequence.
                    case 4: {
                        DoomCanvas.loadMap();
                        if (mapName.compareTo("/endgame.bsp") != 0) break;
                        DoomCanvas.setGameState(15);
                        break;
                    }
                    case 13: {
                        // State 13 returns to play once the particles are gone, while running
                        // gameplay on each pass.
                        if (ParticleSystem.listHead.nextNode == ParticleSystem.listHead) {
                            DoomCanvas.setGameState(1);
                        }
                        if (DoomCanvas.slowBlit && now - ParticleSystem.lastRenderTime < 250L) {
                            DoomCanvas.updateGameplay();
                            break;
                        }
                        DoomCanvas.requestBlitAll();
                        DoomCanvas.updateGameplay();
                        break;
                    }
                    case 2: {
                        DoomCanvas.renderOverlay();
                        break;
                    }
                    case 15: {
                        DoomCanvas.updateCastParade();
                        break;
                    }
                    // When the deadline has passed the panel closes and the entry is compared. A
                    // match enters the map, and a nonempty mismatch adds the rejection message.
                    case 6: {
                        if (codeDeadline != 0L && now > codeDeadline) {
                            closeMessage();
                            if (codeEntered.toString().compareTo(Combat.codeAnswer.toString()) == 0) {
                                Hud.addMessage(ResourceStrings.codeAcceptedText, true);
                                Combat.enterMap(Combat.mapIndex, Combat.mapX + 1, Combat.mapY);
                                DoomCanvas.renderMessagePanel();
                                break;
                            }
                            if (codeEntered.length() != 0) {
                                Hud.addMessage(ResourceStrings.codeRejectedText, true);
                            }
                        }
                        DoomCanvas.renderMessagePanel();
                        break;
                    }
                    case 5: {
                        DoomCanvas.renderMessagePanel();
                        break;
                    }
                    case 3: {
                        DoomCanvas.renderAutomap();
                        break;
                    }
                    case 8: {
                        DoomCanvas.updateMenuScreen();
                        break;
                    }
                    case 16: {
                        DoomCanvas.renderCredits();
                        break;
                    }
                    case 12: {
                        DoomCanvas.updateDeathFade();
                        break;
                    }
                    case 7: {
                        DoomCanvas.renderIntro();
                        break;
                    }
                    case 14: {
                        DoomCanvas.renderEnding();
                    }
                }
                frameEnd = System.currentTimeMillis();
                if (debugOverlay && state != 8) {
                    graphics.setColor(0xFFFFFFFF);
                }
                // Stats overlay. The values are refreshed only on passes that rendered (statsTime
                // equals now), so they hold between renders. The ms line is render, blit, other
                // work and flush.
                if (showStats && state != 8) {
                    long renderMs = renderEnd - renderStart;
                    long blitMs = blitEnd - blitStart;
                    long flushMs = flushEnd - flushStart;
                    long frameMs = frameEnd - frameStart;
                    if (statsTime == now) {
                        renderStart = 0L;
                        renderEnd = 0L;
                        blitStart = 0L;
                        blitEnd = 0L;
                        lastRenderMs = renderMs;
                        lastFlushMs = flushMs;
                        lastFrameMs = frameMs;
                        lastBlitMs = blitMs;
                    }
                    graphics.setColor(0xFFFFFFFF);
                    textBuffer.setLength(0);
                    Template.of("ms:%1/%2/%3/%4").addArgument(Long.toString(lastRenderMs)).addArgument(Long.toString(lastBlitMs)).addArgument(Long.toString(lastFrameMs - (lastRenderMs + lastBlitMs))).addArgument(Long.toString(lastFlushMs)).appendTo(textBuffer);
                    DoomCanvas.drawTextTimed(graphics, textBuffer, 0, 20, 0, -1L);
                    textBuffer.setLength(0);
                    Template.of("li:%1/%2/%3").addArgument(Integer.toString(Renderer.wallCount)).addArgument(Integer.toString(Renderer.segmentCount)).addArgument(Integer.toString(Renderer.segments.length)).appendTo(textBuffer);
                    DoomCanvas.drawTextTimed(graphics, textBuffer, 0, 32, 0, -1L);
                    textBuffer.setLength(0);
                    Template.of("sp:%1/%2/%3").addArgument(Integer.toString(Renderer.spriteCount)).addArgument(Integer.toString(Renderer.thingVisits)).addArgument(Integer.toString(Renderer.segments.length)).appendTo(textBuffer);
                    DoomCanvas.drawTextTimed(graphics, textBuffer, 0, 44, 0, -1L);
                    textBuffer.setLength(0);
                    Template.of("nd:%1/%2").addArgument(Integer.toString(Renderer.nodeVisits)).addArgument(Integer.toString(Renderer.segments.length)).appendTo(textBuffer);
                    DoomCanvas.drawTextTimed(graphics, textBuffer, 0, 56, 0, -1L);
                }
                // The flush is timed for the overlay and the timing run.
                flushStart = System.currentTimeMillis();
                flushGraphics();
                flushEnd = System.currentTimeMillis();
            }
        }
        catch (Error e) {
            DoomCanvas.freeImages(false);
            DoomRPG.showError("DoomCanvas.run:", e.toString());
        }
        catch (Exception e) {
            DoomCanvas.freeImages(false);
            DoomRPG.showError("DoomCanvas.run:", e.toString());
        }
    }

    /**
     * The bar runs height px down from top. The horizontal place is fixed at centerX +
     * 64, the right edge of the 128-px text box, with 7-px arrows at each end.
     */
    public static final void drawScrollbar(Graphics graphics, int top, int height, int start, int end, int total) {
        // Draws a vertical scrollbar for the range start..end out of total entries.
        int span;
        if ((span = end - start) == 0) {
            return;
        }
        // The thumb height is the bar height divided by the page count, rounded up. With height 53,
        // span 4 and total 12 there are 3 pages, so the thumb is 17 px.
        int thumb = height / ((total + span - 1) / span);
        // The position is start/(total - 1) as an 8-bit fraction, times the free track (height -
        // thumb). With height 53, thumb 17, start 4 and total 12: 262144/2816 = 93, and 93 × 9216 >> 16
        // = 13. Then 7 is added to clear the top arrow.
        int thumbPos = (start << 16) / (total - 1 << 8) * (height - thumb << 8) >> 16;
        // At the end the thumb sits just above the bottom arrow: height - 14 - thumb before the 7
        // is added.
        if (end == total) {
            thumbPos = height - 14 - thumb;
        }
        thumbPos += 7;
        DoomCanvas.drawRegion(MenuSystem.scrollArrowsImage, 0, 0, 7, 7, 0, centerX + 64, top, 24);
        DoomCanvas.drawRegion(MenuSystem.scrollArrowsImage, 0, 7, 7, 7, 0, centerX + 64, top + height, 40);
        graphics.setColor(0xFF888888);
        graphics.fillRect(centerX + 64 - 7, top + 7, 7, height - 14);
        graphics.setColor(0xFFDDDDDD);
        graphics.fillRect(centerX + 64 - 7, top + thumbPos, 7, thumb);
        graphics.setColor(0xFF000000);
        graphics.drawRect(centerX + 64 - 7, top + thumbPos, 6, thumb - 1);
        graphics.drawRect(centerX + 64 - 7, top, 6, height - 1);
    }

    /**
     * Copies text into the shared textBuffer and draws it through drawTextTimed, so any earlier
     * content of that buffer is lost.
     */
    public static final void drawText(Graphics graphics, String text, int x, int y, int flags) {
        textBuffer.setLength(0);
        textBuffer.append(text);
        DoomCanvas.drawTextTimed(graphics, textBuffer, x, y, flags, -1L);
    }

    /**
     * Draws (now - startTime) / 25 characters, one more for every 25 ms since startTime;
     * drawTextSlice treats a negative count as the whole text.
     */
    public static final void drawTextTimed(Graphics graphics, StringBuffer buffer, int x, int y, int flags, long startTime) {
        DoomCanvas.drawTextSlice(graphics, buffer, x, y, flags, 0, (int)(now - startTime) / 25);
    }

    /**
     * Draws count characters of buffer from index skip in the bitmap font, at 7 px per character
     * and 12 px per line. flags anchor it: 8 right, 1 centred, 0x20 bottom, 2 vertical centre. A
     * count of 0 draws nothing, and a negative or too large count draws to the end.
     */
    public static final void drawTextSlice(Graphics graphics, StringBuffer buffer, int x, int y, int flags, int skip, int count) {
        if (count == 0) {
            return;
        }
        // flag 0x40 lays the text out right to left
        boolean rtl = (flags & 0x40) != 0;
        String text = buffer.toString();
        if (rtl) {
            text = Template.reverseDigitRuns(buffer.toString());
        }
        int visible = text.length() - skip;
        if (visible <= count || count < 0) {
            count = visible;
        }
        visible = count;
        if (rtl) {
            if ((flags & 8) != 0) {
                x += 7 * visible - 7;
            } else if ((flags & 1) != 0) {
                // (visible << 16) / 512 × 7 >> 8 is visible × 3.5, half the text width. For 10
                // characters: 655360 / 512 = 1280, × 7 = 8960, and >> 8 gives 35.
                x += ((visible << 16) / 512 * 7 >> 8) - 7;
            }
        } else if ((flags & 8) != 0) {
            x -= 7 * visible;
        } else if ((flags & 1) != 0) {
            x -= (visible << 16) / 512 * 7 >> 8;
        }
        int startX = x;
        // Bottom anchoring lifts the text by one full line of 12 px, and vertical centring by half
        // a line.
        if ((flags & 0x20) != 0) {
            y -= 12;
        } else if ((flags & 2) != 0) {
            y -= 6;
        }
        int end = skip + visible;
        int i = skip;
        while (i < end) {
            char ch;
            if ((ch = text.charAt(i)) == '\n') {
                y += 12;
                x = startX;
            } else {
                // Spaces and control characters draw nothing but still advance the pen.
                if (ch > ' ') {
                    // Finds the range that holds ch, with offset adding the size of each range
                    // passed over.
                    int row = 0;
                    int offset = 0;
                    while (ch > DoomCanvas.charTable[row][1]) {
                        offset += DoomCanvas.charTable[row][1] - DoomCanvas.charTable[row][0] + 1;
                        if (++row >= DoomCanvas.charTable.length) {
                            row = DoomCanvas.charTable.length - 1;
                            break;
                        }
                    }
                    // The sheet has 16 glyphs per row, each 9 by 12 px. For example, glyph 58 is
                    // column 10, row 3, read from (90, 36).
                    int glyph = offset + (ch - DoomCanvas.charTable[row][0]);
                    DoomCanvas.drawRegion(fontImage, (glyph & 0xF) * 9, ((glyph & 0xF0) >> 4) * 12, 9, 12, 0, x, y, 0);
                }
                if (rtl) {
                    x -= 7;
                } else {
                    x += 7;
                }
            }
            ++i;
        }
    }

    /**
     * Marks cells as seen for the automap by setting bit 0x10 in the 32 by 32 Renderer.blockFlags
     * around the target cell. Neighbours with bit 2 set are skipped, but the target cell itself is
     * always marked. A target outside the grid or already marked ends the call at once.
     */
    public static final void markVisited() {
        int cellX = targetX >> 6;
        int cellY = targetY >> 6;
        if (cellX < 0 || cellX >= 32 || cellY < 0 || cellY >= 32) {
            return;
        }
        if ((Renderer.blockFlags[cellX + cellY * 32] & 0x10) != 0) {
            return;
        }
        int ny = cellY - 1;
        while (ny <= cellY + 1) {
            if (ny >= 0 && ny < 32) {
                int nx = cellX - 1;
                while (nx <= cellX + 1) {
                    if (nx >= 0 && nx < 32 && ((Renderer.blockFlags[ny * 32 + nx] & 2) == 0 || nx == cellX && ny == cellY)) {
                        Renderer.blockFlags[ny * 32 + nx] = (byte)(Renderer.blockFlags[ny * 32 + nx] | 0x10);
                    }
                    ++nx;
                }
            }
            ++ny;
        }
    }

    /**
     * Draws the automap on a grid of squares cell px wide, centred on the view. With redraw set it
     * clears the view and draws seen cells, kind-2 markers, flagged thing lines and flagged
     * segments. Every call then draws the blinking player arrow.
     */
    public static final void renderMinimap(Graphics graphics, boolean redraw) {
        // For a 176 px view, cell is 176 / 32 - 1 = 4.
        int cell = DoomCanvas.viewWidth / 32 - 1;
        int originX = centerX - cell * 16;
        int originY = centerY - cell * 16;
        // scale is 16384 / cell, so (v << 16) / scale is v × cell / 64 in 8.8 fixed point, and the
        // later + 128 >> 8 rounds it. For cell 4 and v = 96: 6291456 / 4096 = 1536, and (1536 +
        // 128) >> 8 = 6 px.
        int scale = 4194304 / (cell << 8);
        if (redraw) {
            graphics.setColor(0xFF000000);
            graphics.fillRect(0, 0, DoomCanvas.viewWidth, DoomCanvas.viewHeight);
            int rowStart = 0;
            for (int y = 0; y < 32; ++y) {
                for (int x = 0; x < 32; ++x) {
                    byte flags = Renderer.blockFlags[rowStart + x];
                    int visible = 0;
                    // Cells drawn are those seen (0x10) without bit 1; bit 4 picks the brighter
                    // colour.
                    if ((flags & 0x10) != 0 && (flags & 1) == 0) {
                        visible = 1;
                        if ((flags & 4) != 0) {
                            graphics.setColor(0xFFFFAA00);
                        } else {
                            graphics.setColor(0xFF660000);
                        }
                        graphics.fillRect(originX + cell * x, originY + cell * y, cell, cell);
                    }
                    // Each cell's actors form a list from Combat.tileHeads, linked through prev. A
                    // kind-2 actor in a drawn cell gets a green square in the cell's lower-right
                    // quarter.
                    for (Actor cellActor = Combat.tileHeads[rowStart + x]; cellActor != null; cellActor = cellActor.prev) {
                        if (visible != 0 && cellActor.type.kind == 2) {
                            graphics.setColor(0xFF33BB00);
                            graphics.fillRect(originX + cell * x + cell / 2, originY + cell * y + cell / 2, cell / 2, cell / 2);
                        }
                    }
                }
                rowStart += 32;
            }
            rowStart = 0;
            for (int y = 0; y < 32; ++y) {
                for (int x = 0; x < 32; ++x) {
                    for (Actor cellActor = Combat.tileHeads[rowStart + x]; cellActor != null; cellActor = cellActor.prev) {
                        ActorNode thingNode;
                        // Kind 14 or 15 actors whose thing has bit 0x10000000 are drawn as 64-unit
                        // lines centred on the thing. The line is horizontal when 0x80000 or
                        // 0x100000 is set and vertical otherwise, and 0x40000 picks the brighter
                        // red.
                        if ((cellActor.type.kind == 14 || cellActor.type.kind == 15) && ((thingNode = Renderer.things[(cellActor.flags & 0xFFFF) - 1]).flags & 0x10000000) != 0) {
                            if ((thingNode.flags & 0x40000) != 0) {
                                graphics.setColor(0xFFCC0000);
                            } else {
                                graphics.setColor(0xFF880000);
                            }
                            int x1;
                            int x2;
                            int y1;
                            int y2;
                            if ((thingNode.flags & 0x80000) != 0) {
                                x1 = (thingNode.x - 32 << 16) / scale;
                                x2 = (thingNode.x + 32 << 16) / scale;
                                y1 = (thingNode.y << 16) / scale;
                                y2 = (thingNode.y << 16) / scale;
                            } else if ((thingNode.flags & 0x100000) != 0) {
                                x1 = (thingNode.x - 32 << 16) / scale;
                                x2 = (thingNode.x + 32 << 16) / scale;
                                y1 = (thingNode.y << 16) / scale;
                                y2 = (thingNode.y << 16) / scale;
                            } else if ((thingNode.flags & 0x400000) != 0) {
                                x1 = (thingNode.x << 16) / scale;
                                x2 = (thingNode.x << 16) / scale;
                                y1 = (thingNode.y - 32 << 16) / scale;
                                y2 = (thingNode.y + 32 << 16) / scale;
                            } else {
                                x1 = (thingNode.x << 16) / scale;
                                x2 = (thingNode.x << 16) / scale;
                                y1 = (thingNode.y - 32 << 16) / scale;
                                y2 = (thingNode.y + 32 << 16) / scale;
                            }
                            graphics.drawLine(originX + (x1 + 128 >> 8), originY + (y1 + 128 >> 8), originX + (x2 + 128 >> 8), originY + (y2 + 128 >> 8));
                        }
                    }
                }
                rowStart += 32;
            }
            graphics.setColor(0xFFCC0000);
            int i = 0;
            while (i < Renderer.segments.length) {
                Slot seg;
                // Segments with flag 0x80 are drawn, those also carrying flag 4 in a second
                // colour.
                if (((seg = Renderer.segments[i]).segFlags & 0x80) != 0) {
                    int ax = (seg.first.x << 16) / scale;
                    int ay = (seg.first.y << 16) / scale;
                    int bx = (seg.second.x << 16) / scale;
                    int by = (seg.second.y << 16) / scale;
                    if ((seg.segFlags & 4) != 0) {
                        graphics.setColor(0xFFCC9900);
                    } else {
                        graphics.setColor(0xFFCC0000);
                    }
                    graphics.drawLine(originX + (ax + 128 >> 8), originY + (ay + 128 >> 8), originX + (bx + 128 >> 8), originY + (by + 128 >> 8));
                }
                ++i;
            }
        }
        // The marker toggles every 333 ms of the loop clock.
        if (now > flickerTime) {
            flickerTime = now + 333L;
            flickerOn = !flickerOn;
        }
        // Frame row from the facing: 64 or any angle mid-turn uses row 0, 192 row 1, 0 row 2 and
        // 128 row 3, 6 px each. The blink adds 24 to use the second set.
        int dir = 0;
        switch (targetAngle & 0xFF) {
            case 128: {
                dir = 3;
                break;
            }
            case 192: {
                dir = 1;
                break;
            }
            case 0: {
                dir = 2;
            }
        }
        int frameOffset = dir * 6;
        if (flickerOn) {
            frameOffset += 24;
        }
        // The arrow is centred on the camera's position, converted to cells and shifted by half a
        // cell.
        DoomCanvas.drawRegion(playerSprite, 0, frameOffset, 6, 6, 0, originX + cell * (camX - 32) / 64 + cell / 2, originY + cell * (camY - 32) / 64 + cell / 2, 3);
    }

    /**
     * Loads an image and adds the drop in free memory to imageBytes. The collections before and
     * after keep other garbage out of the difference.
     */
    public static final Image loadImage(String name) throws IOException {
        System.gc();
        long free = DoomRPG.runtime.freeMemory();
        Image image = Image.createImage(name);
        System.gc();
        imageBytes += (int)(free - DoomRPG.runtime.freeMemory());
        return image;
    }

    /**
     * Loads the font (only when none is loaded), then the player sprite and the HUD, menu and
     * particle images. It then allocates Renderer.pixels for the 3D view and queues a redraw. With
     * showProgress the spinner advances between groups. Any failure is rethrown unchecked.
     */
    public static final void loadRuntimeImages(boolean showProgress) {
        try {
            System.out.print("loadRuntimeImages\n");
            if (fontImage == null) {
                InputStream rangeStream;
                // a.map is read twice: once to count its bytes, once for the data. A file
                // stream's skip can pass the end, so the bytes are read. Each entry is two bytes,
                // the first and last character of one glyph range. So entries = bytes / 2, and
                // each bound is 0–255.
                int size = 0;
                for (rangeStream = ResourceStrings.openResource("a.map"); rangeStream.read() >= 0; ++size) {}
                rangeStream.close();
                charTable = new char[size / 2][2];
                rangeStream = ResourceStrings.openResource("a.map");
                int i = 0;
                while (i < charTable.length) {
                    DoomCanvas.charTable[i][0] = (char)rangeStream.read();
                    DoomCanvas.charTable[i][1] = (char)rangeStream.read();
                    ++i;
                }
                rangeStream.close();
                fontImage = DoomCanvas.loadImage("/a_farsi.png");
            }
            // Everything after the font is loaded again on each call.
            playerSprite = DoomCanvas.loadImage("/b.png");
            if (showProgress) {
                DoomCanvas.drawLoadingSpinner();
            }
            Hud.barImage = DoomCanvas.loadImage("/k.png");
            Hud.faceImage = DoomCanvas.loadImage("/l.png");
            Hud.iconImage = DoomCanvas.loadImage("/m.png");
            Hud.arrowImage = DoomCanvas.loadImage("/n.png");
            Hud.badgeImage = DoomCanvas.loadImage("/o.png");
            if (showProgress) {
                DoomCanvas.drawLoadingSpinner();
            }
            MenuSystem.cursorImage = DoomCanvas.loadImage("/p.png");
            MenuSystem.scrollArrowsImage = DoomCanvas.loadImage("/q.png");
            if (showProgress) {
                DoomCanvas.drawLoadingSpinner();
            }
            ParticleSystem.particleImage = DoomCanvas.loadImage("/r.png");
            if (showProgress) {
                DoomCanvas.drawLoadingSpinner();
            }
            // The pixel buffer is sized from the renderer's width and height, which the
            // constructor set.
            Renderer.pixels = new int[Renderer.screenWidth * Renderer.screenHeight];
            DoomCanvas.requestRedraw();
        }
        catch (Throwable thrown) {
            throw DoomCanvas.<RuntimeException>rethrow(thrown);
        }
    }

    /**
     * keepCursor also keeps the font and the scroll arrows. imageBytes restarts at 0.
     */
    public static final void freeImages(boolean keepCursor) {
        if (!keepCursor) {
            fontImage = null;
            MenuSystem.cursorImage = null;
            MenuSystem.scrollArrowsImage = null;
        }
        playerSprite = null;
        Hud.barImage = null;
        Hud.faceImage = null;
        Hud.iconImage = null;
        Hud.arrowImage = null;
        Hud.badgeImage = null;
        ParticleSystem.particleImage = null;
        imageBytes = 0;
        // blitView draws from Renderer.pixels, so nothing may blit until loadRuntimeImages
        // reallocates it.
        Renderer.pixels = null;
        System.gc();
    }

    /**
     * Unless skipIntro is set, shows four 128 px splash frames from one vertical strip, each for 4
     * s or until a key cuts it short. It then sets up the renderer, HUD, entity definitions,
     * combat, player, particles, runtime images and title image in that order. A collection and a
     * short sleep come between steps, with spinner updates.
     */
    public static final void showSplash(Graphics graphics) {
        try {
            Runtime runtime = DoomRPG.runtime;
            if (!skipIntro) {
                Image image = DoomCanvas.loadImage("/g.png");
                for (int i = 0; i < 4; ++i) {
                    DoomCanvas.drawRegion(image, 0, 128 * i, 128, 128, 0, centerX, centerY, 3);
                    instance.flushGraphics();
                    long startMs = System.currentTimeMillis();
                    do {
                        // keyPressedFlag is read under the canvas lock, which keyPressed holds
                        // when it sets the flag.
                        Thread.sleep(10L);
                        synchronized (instance) {
                            if (keyPressedFlag) {
                                keyPressedFlag = false;
                                break;
                            }
                        }
                    } while (System.currentTimeMillis() - startMs < 4000L);
                }
            }
            System.gc();
            graphics.setColor(0xFF000000);
            graphics.fillRect(0, 0, viewWidth, viewHeight);
            DoomCanvas.drawLoadingSpinner();
            try {
                Thread.sleep(100L);
            }
            catch (Exception e) {
                // empty catch block
            }
            runtime.freeMemory();
            Renderer.initRenderer();
            System.gc();
            runtime.freeMemory();
            DoomCanvas.drawLoadingSpinner();
            try {
                Thread.sleep(100L);
            }
            catch (Exception e) {
                // empty catch block
            }
            Hud.startup();
            System.gc();
            runtime.freeMemory();
            DoomCanvas.drawLoadingSpinner();
            try {
                Thread.sleep(100L);
            }
            catch (Exception e) {
                // empty catch block
            }
            EntityDef.load();
            System.gc();
            runtime.freeMemory();
            try {
                Thread.sleep(100L);
            }
            catch (Exception e) {
                // empty catch block
            }
            Combat.initCombat();
            System.gc();
            runtime.freeMemory();
            try {
                Thread.sleep(100L);
            }
            catch (Exception e) {
                // empty catch block
            }
            Player2.startGame();
            System.gc();
            runtime.freeMemory();
            try {
                Thread.sleep(100L);
            }
            catch (Exception e) {
                // empty catch block
            }
            ParticleSystem.startup();
            System.gc();
            runtime.freeMemory();
            try {
                Thread.sleep(100L);
            }
            catch (Exception e) {
                // empty catch block
            }
            DoomCanvas.loadRuntimeImages(true);
            try {
                Thread.sleep(100L);
            }
            catch (Exception e) {
                // empty catch block
            }
            MenuSystem.titleImage = DoomCanvas.loadImage("/j.png");
        }
        catch (Throwable thrown) {
            throw DoomCanvas.<RuntimeException>rethrow(thrown);
        }
    }

    /**
     * Closes the message panel. A looping track is stopped and the weapon reselected, then the
     * text is cleared and play resumes with a blit queued.
     */
    public static final void closeMessage() {
        if (SoundPlayer.looping) {
            SoundPlayer.stopTrack();
            Player2.selectWeapon(Player2.currentWeapon);
        }
        messageText = null;
        setGameState(1);
        DoomCanvas.requestBlitAll();
        System.gc();
    }

    /**
     * Splits message into lines on '|' for the panel and restarts its reveal from the top line.
     * keepOpen is stored as sideKeysClose. In state 6, codeDisplay is reset to one '_' per answer
     * digit.
     */
    public static final void setMessage(final StringBuffer message, boolean keepOpen) {
        int charIndex = 0;
        int lineStart = 0;
        messageLineCount = 0;
        messageText = message;
        int length = message.length();
        while (charIndex < length) {
            if (message.charAt(charIndex) == '|') {
                // Splits the text on '|' into (start, length) pairs. For example, "ab|cde" gives
                // (0,2) and (3,3), with messageLineCount 2. The 100 shorts hold at most 50 lines.
                messageLines[messageLineCount * 2] = (short)lineStart;
                messageLines[messageLineCount * 2 + 1] = (short)(charIndex - lineStart);
                ++messageLineCount;
                lineStart = charIndex + 1;
            }
            ++charIndex;
        }
        // The text after the last '|', possibly empty, is the final line.
        messageLines[messageLineCount * 2] = (short)lineStart;
        messageLines[messageLineCount * 2 + 1] = (short)(length - lineStart);
        if (state == 6) {
            codeDisplay.setLength(0);
            int i = 0;
            while (i < Combat.codeAnswer.length()) {
                codeDisplay.append('_');
                ++i;
            }
        }
        ++messageLineCount;
        messageScroll = 0;
        revealStart = now;
        revealLine = 0;
        sideKeysClose = keepOpen;
    }

    /**
     * Switches to the plain message state, then lays out the text.
     */
    public static final void showMessage(final StringBuffer message, final boolean keepOpen) {
        DoomCanvas.setGameState(5);
        setMessage(message, keepOpen);
    }

    /**
     * The state is set first because setMessage builds codeDisplay only in state 6; the entry is
     * cleared afterwards.
     */
    public static final void showCodePrompt(final StringBuffer message) {
        DoomCanvas.setGameState(6);
        setMessage(message, false);
        codeEntered.setLength(0);
    }

    /**
     * Renders the view and the battle scene into Renderer.pixels, timing it for the stats display.
     */
    public static final void drawView(int x, int y, int viewAngle) {
        statsTime = now;
        renderStart = System.currentTimeMillis();
        Renderer.renderView(x, y, viewAngle);
        if (state != 15) {
            // The battle scene is lifted 10 px during capture step 2.
            BattleScene.render(graphics, shakeX, shakeY - (captureStep == 2 ? 10 : 0));
        }
        renderEnd = System.currentTimeMillis();
    }

    /**
     * Advances the camera one step toward its target when a redraw is requested, then renders.
     * Position moves by moveStep per axis and the angle by turnStep, never past the target; on the
     * automap it jumps there at once. Arrival and facing work run once, on the step that reaches
     * the target, and another redraw is queued while anything is still short.
     */
    public static final void updateCamera() {
        if (!redrawRequested) {
            return;
        }
        redrawRequested = false;
        // wasAtTarget and wasAtAngle record whether position and angle were already at target.
        // arriveAtTarget and updateAngle then run only on the tick that arrives.
        boolean wasAtTarget = camX == targetX && camY == targetY;
        boolean wasAtAngle = angle == targetAngle;
        if (camX < targetX) {
            camX += DoomCanvas.moveStep;
            if (camX > targetX) {
                camX = targetX;
            }
        } else if (camX > targetX) {
            camX -= DoomCanvas.moveStep;
            if (camX < targetX) {
                camX = targetX;
            }
        }
        if (camY < targetY) {
            camY += DoomCanvas.moveStep;
            if (camY > targetY) {
                camY = targetY;
            }
        } else if (camY > targetY) {
            camY -= DoomCanvas.moveStep;
            if (camY < targetY) {
                camY = targetY;
            }
        }
        if (angle < targetAngle) {
            angle += DoomCanvas.turnStep;
            if (angle > targetAngle) {
                angle = targetAngle;
            }
        } else if (angle > targetAngle) {
            angle -= DoomCanvas.turnStep;
            if (angle < targetAngle) {
                angle = targetAngle;
            }
        }
        if (state == 3) {
            camX = targetX;
            camY = targetY;
            angle = targetAngle;
        }
        DoomCanvas.drawView(camX, camY, angle);
        if (!wasAtTarget && camX == targetX && camY == targetY) {
            DoomCanvas.arriveAtTarget();
        }
        if (!wasAtAngle && angle == targetAngle) {
            DoomCanvas.updateAngle();
        }
        if (angle != targetAngle || camY != targetY || camX != targetX) {
            DoomCanvas.requestRedraw();
        }
        DoomCanvas.requestBlitAll();
    }

    /**
     * Draws rows of Renderer.pixels at (dx, dy), keeping to the screen: the host's drawRGB
     * neither clips nor moves the rectangle and fails for pixels outside it, which a shake makes.
     */
    public static final void blitPixels(Graphics g, int offset, int dx, int dy, int height) {
        // Trims the copy to the screen: a negative dx or dy skips that many source columns or
        // rows. For example, dx = -3 with a 176 px row starts 3 pixels in and copies 173 columns.
        int width = Renderer.screenWidth;
        if (dx < 0) {
            offset -= dx;
            width += dx;
            dx = 0;
        }
        if (dy < 0) {
            offset -= dy * Renderer.screenWidth;
            height += dy;
            dy = 0;
        }
        width = Math.min(width, screenWidth - dx);
        height = Math.min(height, screenHeight - dy);
        g.drawRGB(Renderer.pixels, offset, Renderer.screenWidth, dx, dy, width, height, false);
    }

    /**
     * When a blit is requested, copies Renderer.pixels to the screen 20 rows below the view's top,
     * applying the shake offsets, which slowBlit leaves unchanged. The Graphics translation is
     * removed for the copy and restored after it.
     */
    public static final void blitView(Graphics graphics, int x, int y) {
        if (!blitRequested) {
            return;
        }
        blitRequested = false;
        if (DoomCanvas.slowBlit == false) {
            if (now < shakeEnd) {
                if (!skipShakeX) {
                    // Offsets are drawn from [-shakeAmount, shakeAmount - 1]; for example, an
                    // amount of 3 gives -3..2. skipShakeX skips the horizontal offset.
                    shakeX = (DoomRPG.random.nextInt() & 0xFFFF) % (shakeAmount * 2) - shakeAmount;
                }
                shakeY = (DoomRPG.random.nextInt() & 0xFFFF) % (shakeAmount * 2) - shakeAmount;
            } else if (shakeX != 0 || shakeY != 0) {
                shakeY = 0;
                shakeX = 0;
            }
        }
        graphics.translate(-x, -y);
        blitStart = System.currentTimeMillis();
        // In split mode the image goes out in two drawRGB calls of half the rows each.
        if (splitBlit) {
            int half = Renderer.screenHeight / 2;
            DoomCanvas.blitPixels(graphics, 0, x + shakeX, y + shakeY + 20, half);
            DoomCanvas.blitPixels(graphics, Renderer.screenWidth * half, x + shakeX, y + shakeY + 20 + half, half);
        } else {
            DoomCanvas.blitPixels(graphics, 0, x + shakeX, y + shakeY + 20, Renderer.screenHeight);
        }
        blitEnd = System.currentTimeMillis();
        // In slowBlit mode the blit's duration pushes the particles' last render time forward,
        // delaying the next 250 ms particle blit by as much.
        if (slowBlit) {
            ParticleSystem.lastRenderTime += blitEnd - blitStart;
        }
        graphics.translate(x, y);
    }

    /**
     * Starts a benchmark: a full turn of 256 at 4 per frame, so 64 frames, with instant moves and
     * no waits between passes. The totals are reset, and state 9 reaches animateCamera through
     * updateGameplay.
     */
    public static final void startTimingRun() {
        System.gc();
        turnStep = 4;
        targetAngle += 256;
        instantMove = true;
        timingMode = true;
        flushTotal = 0L;
        renderTotal = 0L;
        blitTotal = 0L;
        frameTotal = 0L;
        setGameState(9);
    }

    /**
     * Little-endian 16-bit read; the cast to short makes values of 0x8000 and above negative.
     */
    public static final short readShort(byte[] bytes, int offset) {
        return (short)((bytes[offset + 0] & 0xFF | bytes[offset + 1] << 8 & 0xFF00) & 0xFFFF);
    }

    /**
     * Little-endian 32-bit read from four bytes.
     */
    public static final int readInt(byte[] bytes, int offset) {
        return bytes[offset + 3] << 24 & 0xFF000000 | bytes[offset + 2] << 16 & 0xFF0000 | bytes[offset + 1] << 8 & 0xFF00 | bytes[offset + 0] & 0xFF;
    }

    /**
     * Runs the collector many times with free-memory queries in between, then lists the record
     * stores.
     */
    public static final void clearMemory() {
        Runtime runtime = DoomRPG.runtime;
        System.gc();
        runtime.freeMemory();
        System.gc();
        System.gc();
        System.gc();
        System.gc();
        System.gc();
        runtime.freeMemory();
        System.gc();
        System.gc();
        runtime.freeMemory();
        System.gc();
        System.gc();
        runtime.freeMemory();
        System.gc();
        runtime.freeMemory();
        System.gc();
        runtime.freeMemory();
        System.gc();
        runtime.freeMemory();
        System.gc();
        System.gc();
        runtime.freeMemory();
        System.gc();
        System.gc();
        runtime.freeMemory();
        System.gc();
        runtime.freeMemory();
        System.gc();
        runtime.freeMemory();
        System.gc();
        runtime.freeMemory();
        System.gc();
        runtime.freeMemory();
        System.gc();
        runtime.freeMemory();
        // A zero duration stops any running vibration.
        DoomRPG.display.vibrate(0);
        System.gc();
        RecordStore.listRecordStores();
        System.gc();
    }

    /**
     * Draws part of an image. Normally it defers to Graphics.drawRegion. In slowDraw mode it
     * applies the anchor itself, trims the region to the clip, and draws the whole image under a
     * clip of just that region.
     */
    public static final void drawRegion(Image image, int srcX, int srcY, int srcW, int srcH, int transform, int dstX, int dstY, int anchor) {
        if (!slowDraw) {
            graphics.drawRegion(image, srcX, srcY, srcW, srcH, transform, dstX, dstY, anchor);
            return;
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.getTranslateX();
        graphics.getTranslateY();
        if ((anchor & 2) != 0) {
            dstY -= srcH / 2;
        } else if ((anchor & 0x20) != 0) {
            dstY -= srcH;
        }
        if ((anchor & 1) != 0) {
            dstX -= srcW / 2;
        } else if ((anchor & 8) != 0) {
            dstX -= srcW;
        }
        // A region wholly outside the clip is skipped.
        if (dstX + clipWidth < clipX || dstX >= clipX + clipWidth || dstY + srcH < clipY || dstY >= clipY + clipHeight) {
            return;
        }
        int drawX = dstX;
        int drawY = dstY;
        int drawW = srcW;
        int drawH = srcH;
        if (drawX < clipX) {
            int cut = clipX - drawX;
            srcX += cut;
            drawW -= cut;
            drawX = clipX;
        } else if (drawX + drawW > clipX + clipWidth) {
            drawW -= drawX + drawW - (clipX + clipWidth);
        }
        if (drawY < clipY) {
            int cut = clipY - drawY;
            srcY += cut;
            drawH -= cut;
            drawY = clipY;
        } else if (drawY + drawH > clipY + clipHeight) {
            drawH -= drawY + drawH - (clipY + clipHeight);
        }
        if (drawW > 0 && drawH > 0) {
            // The clip is narrowed to the trimmed region for the draw, then the old clip is put
            // back.
            graphics.setClip(drawX, drawY, drawW, drawH);
            graphics.drawImage(image, dstX - srcX, dstY - srcY, 0);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Frees the level and the runtime images, keeping the font and menu images, then reloads the
     * title and runtime images and restarts the title music. A failed load is ignored.
     */
    public static final void returnToTitle() {
        graphics.setColor(0xFF000000);
        graphics.fillRect(0, 0, viewWidth, viewHeight);
        DoomCanvas.drawText(graphics, ResourceStrings.loadingText, centerX, centerY - 24, 81);
        instance.flushGraphics();
        DoomCanvas.drawStatusBar(null, null);
        Renderer.freeAssets();
        Combat.clearAll();
        DoomCanvas.freeImages(true);
        try {
            MenuSystem.titleImage = DoomCanvas.loadImage("/j.png");
            DoomCanvas.loadRuntimeImages(true);
        }
        catch (Exception e) {
            // empty catch block
        }
        SoundPlayer.queueTrack("/t.mid", true);
        SoundPlayer.playWithPriority(2);
    }

    /**
     * Draws the soft-key bar along the bottom of the screen in screen coordinates, with the
     * translation and clip cleared for the drawing and restored afterwards. A null label leaves
     * that side without a divider or text.
     */
    public static final void drawStatusBar(String left, String right) {
        if (!softKeysShown) {
            return;
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int translateX = graphics.getTranslateX();
        int translateY = graphics.getTranslateY();
        graphics.translate(-translateX, -translateY);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // The bar starts 19 rows above the screen bottom. Labels are centred at x 26 and
        // screenWidth - 28, with dividers at 52 and screenWidth - 52.
        Hud.drawRepeatedImage(graphics, 0, screenHeight - 12 - 7, screenWidth);
        if (left != null) {
            graphics.setColor(0xFF313131);
            graphics.drawLine(52, screenHeight - 12 - 7, 52, screenHeight);
            graphics.setColor(0xFF808591);
            graphics.drawLine(53, screenHeight - 12 - 7, 53, screenHeight);
            DoomCanvas.drawText(graphics, left, 26, screenHeight - 12 - 3, 81);
        }
        if (right != null) {
            int x = screenWidth - 52;
            graphics.setColor(0xFF313131);
            graphics.drawLine(x, screenHeight - 12 - 7, x, screenHeight);
            graphics.setColor(0xFF808591);
            graphics.drawLine(x + 1, screenHeight - 12 - 7, x + 1, screenHeight);
            DoomCanvas.drawText(graphics, right, screenWidth - 2 - 24 - 2, screenHeight - 12 - 3, 81);
        }
        graphics.translate(translateX, translateY);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Queues a re-render of the 3D view; updateCamera and renderOverlay act on it.
     */
    public static final void requestRedraw() {
        redrawRequested = true;
    }

    /**
     * Runs before the canvas exists: reads the saved settings (Combat.saveSettings: version,
     * vibration, sound, move frames; the frames are applied by Combat.loadMoveFrames once the
     * canvas is built) and the save-slot facts (hasSave, savedLevel, savedX, savedY, savedAngle).
     * Without a settings record the defaults stay.
     */
    public static void loadStatics() {
        try {
            // Record 1 of the Settings store: byte 1 is vibration and byte 2 is sound, each on
            // when nonzero.
            RecordStore rs = RecordStore.openRecordStore("Settings", false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            DoomCanvas.vibrateEnabled = data[1] != 0;
            SoundPlayer.enabled = data[2] != 0;
        }
        catch (Exception e) {
            // no settings saved yet
        }
        Combat.canContinue();
    }

    /**
     * An event changed the actors: the target ahead is looked up again and the view redrawn.
     */
    public static final void syncState() {
        DoomCanvas.updateHitTarget();
        DoomCanvas.requestRedraw();
    }

    /**
     * Marks that Renderer.pixels holds a preview; restoreGame clears the mark.
     */
    public static final void markPreview() {
        previewShown = true;
    }

    /**
     * Brings the 3D view back once no particles are left; until then the frame in Renderer.pixels
     * stays, and ParticleSystem.render calls this again when the last particle ends.
     */
    public static final void restoreGame() {
        if (ParticleSystem.particleCount == 0) {
            previewShown = false;
            DoomCanvas.requestRedraw();
        }
        DoomCanvas.requestBlitAll();
    }

    /**
     * Queues a copy of Renderer.pixels to the screen for the next blitView.
     */
    public static final void requestBlitAll() {
        blitRequested = true;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
