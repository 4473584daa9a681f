/*
 * Runs the whole game on a thread of its own. It starts with a splash screen whose loading bar
 * performs one initialization step per tick, then a title and an optional sound prompt, then an
 * outer loop that alternates between the main or pause menu and the in-game frame loop until
 * exitRequested is set. Nearly all state is static and shared by three parties: the key and
 * pointer callbacks only record keyCode and pointer flags, run() consumes them each frame through
 * handleInput, update and redraw, and paint reads the result to draw whichever screen the screen
 * field selects. A level is a grid of two-byte cell codes turned into the entities table, where
 * cellMap holds each cell's entity index and entity 0 is always the player's block. tryMove, the
 * update methods and the switch side tables change entity fields, and sortEntities decides the
 * order paint draws them in. Options, best results, attempt counts and a continue snapshot live in
 * four record stores, read by loadData and written by saveData.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Made the current display in start(), so its key, pointer, paint and visibility callbacks come
 * from the platform's event thread while run() owns the game thread; the two sides communicate
 * only through the static fields below.
 */
public final class GameState extends GraphicsUtil implements Runnable {
    /**
     * Darkness of the full-screen fade overlay driven by fade(). At 255 the screen is hidden
     * completely and paint skips the splash, sound prompt and title screens; at 0 the screen shows
     * unobstructed.
     */
    static int fadeAlpha;
    /**
     * Set from Common.cheats[0] in showCredits; when true, buildLevelMenu lists every level
     * instead of only the unlocked ones.
     */
    private static boolean cheatAllLevels;
    /**
     * Set from Common.cheats[1]; paint then prints the last frame's paint and update durations in
     * milliseconds in the top-left corner of the game screen.
     */
    private static boolean cheatShowTiming;
    /**
     * Set from Common.cheats[2]; tryMove then treats every move as allowed and supported and also
     * forces hardMode on.
     */
    private static boolean cheatNoClip;
    /**
     * Index into Common.fonts used for softkey labels and for placing the second title image one
     * line below the top.
     */
    static byte softkeyFont;
    /**
     * Index into Common.fonts used for the HUD, banner, result panel, menus and notices; its line
     * height also sizes the HUD and the panel in loadStep.
     */
    static byte mainFont;
    // entity index of every map cell, [row][column]
    private static int[][] cellMap;
    /**
     * Cleared by countMusicTracks when no music track and no probe image are found. When false,
     * the sound prompt is skipped and an item is removed from the options row and from the pause
     * menu.
     */
    public static boolean musicAvailable = true;
    /**
     * Enables the darkening overlay over the background: startLevel starts it at 255 so each level
     * fades in, and nextBackground darkens to 255 before swapping images.
     */
    public static boolean backgroundFade;
    /**
     * When false, runMainMenu removes the vibration item and loadData's defaults leave vibration
     * off.
     */
    public static boolean vibrationSupported = true;
    // encoded resource names, decoded with Common.decode
    static final int[] encMusicSuffixAlt;
    static final int[] encFrameFile;
    static final int[] encCreditsFile;
    static final int[] encHelpFile;
    static final int[] encBackgroundSuffix;
    static final int[] encLevelsFile;
    static final int[] encSplashName;
    static final int[] encMusicSuffix;
    static final int[] encTitleImageFile;
    static final int[] encImageSuffix;
    static final int[] encSpritePrefix;
    static final int[] encBackgroundPrefix;
    static final int[] encSpriteTableFile;
    static final int[] encStringsFile;
    static final int[] encAnimFile;
    static int[] encMenuIconPrefix;
    static int[] encFooterImageFile;
    // encoded name suffix of the new-game pages that Common shows for menu 19
    static int[] suffixCodes;
    /**
     * Taken from the application properties in run() while still null; a non-null value adds the
     * main menu item that openSiteUrl serves.
     */
    static String siteUrl;
    /**
     * Number of consecutively numbered music tracks found from 0 upward; playRandomMusic picks
     * among them.
     */
    private static int musicTrackCount;
    /**
     * How many exit decorations addExitDecorations appended after the grid cells; they occupy the
     * last extraEntityCount slots below entityCount, which is where findExtraEntity searches.
     */
    static int extraEntityCount;
    /**
     * Counted from the level file markers by loadLevelIndex. Every per-level array is sized from
     * it, so it has to be set before loadStep reaches initRecordArrays.
     */
    public static int levelCount;
    /**
     * One past the index of the level most recently completed for the first time, as saveRecord
     * sets it; defaults to 1 when no records exist.
     */
    public static int completedLevels;
    /**
     * Number of valid entries at the front of drawOrder for the current frame, rebuilt by
     * sortEntities.
     */
    static int drawCount;
    /**
     * Number of background images found by findBackgrounds; zero disables background loading and
     * switching.
     */
    private static int backgroundCount;
    /**
     * Next free slot in entities. It starts at 1 because slot 0 is the block, then counts the grid
     * cells and the exit decorations.
     */
    static int entityCount;
    /**
     * True from a pointer press until a paint has seen its release; isDraggingIn relies on it.
     */
    static boolean pointerDown;
    /**
     * Per frame, the sprite index drawn for each of its three parts; 0 means that part is empty.
     */
    private static short[][] frameSprites;
    /**
     * Per entity type, the first frame of that type in the frame tables; animTable offsets are
     * added to it.
     */
    private static short[] animBase;
    /**
     * Per frame and part, the pixel offset of that part from the entity's screen position.
     */
    private static short[][] frameOffsetX;
    private static short[][] frameOffsetY;
    /**
     * Numeric ids of the background files that exist, in ascending order; backgroundIndex and
     * levelBackgrounds index this list.
     */
    private static byte[] backgroundIds;
    /**
     * Opacity of the free-look arrows, raised by 10 per drawn frame up to 255 after handleInput
     * resets it to 0.
     */
    static int arrowAlpha;
    /**
     * Current bob offset of the horizontal and vertical free-look arrows, swinging between 0 and
     * plus or minus arrowShiftMax by arrowStepX and arrowStepY.
     */
    static int arrowShiftX;
    static int arrowShiftY;
    static int arrowStepX;
    static int arrowStepY;
    /**
     * Screen displacement of one column step and one row step of the isometric grid: cell
     * (col,row) sits at x = col*cellDxPerCol - row*cellDxPerRow and y = col*cellDyPerCol +
     * row*cellDyPerRow. With the 176-pixel tier (8, 12, 24, 4), cell (2,1) lands at x = 16 - 24 =
     * -8 and y = 24 + 4 = 28.
     */
    private static int cellDxPerCol;
    private static int cellDyPerCol;
    private static int cellDxPerRow;
    private static int cellDyPerRow;
    /**
     * Set when the player pauses from a level's result panel; preparePauseMenu then drops the
     * first pause item. A restart from the pause menu or unloadLevel clears it.
     */
    static boolean pausedFromResult;
    /**
     * Makes updateFall perform its one-time tipping check only on the first frame of a fall.
     */
    static boolean fallStarted;
    static boolean showingCredits;
    /**
     * Menu and text screen options of Common that this version never sets: a decrease below the
     * first option wraps, back is ignored in list menus, the credits close by themselves.
     */
    static boolean repeatOn;
    static boolean exitAllowed;
    static boolean autoClose;
    /**
     * Whether the current startLevel call shows the loading screen.
     */
    static boolean showLoading;
    /**
     * Set by winLevel or by a finished fall. While true, update only animates the result panel and
     * the movement keys are ignored.
     */
    public static boolean levelOver;
    /**
     * Ends run()'s outer loop. It is set by the exit items of both menus and by a successful
     * openSiteUrl.
     */
    static boolean exitRequested;
    /**
     * While true, updateCamera leaves the target chosen by focusCamera alone instead of following
     * the block; updateCameraFocus clears it once the camera has rested on the target.
     */
    static boolean cameraFocus;
    /**
     * Option that lets switch activation move the camera to the first affected cell; stored in the
     * options record.
     */
    static boolean followTriggers;
    /**
     * When true, tryMove accepts moves onto unsupported cells, which then start a fall instead of
     * being refused; the two new-game items choose it.
     */
    static boolean hardMode;
    /**
     * Set by tryMove when an accepted move leaves the block unsupported; handleInput ignores every
     * key while it is set.
     */
    static boolean falling;
    /**
     * Set when a one-cell move lands on an exit cell. handleInput then ignores keys, updateExit
     * sinks the block and winLevel clears the flag.
     */
    static boolean reachedExit;
    /**
     * Set by tryMove when every cell under the block is a slider cell; updateSlider then moves the
     * block along slideDirX/slideDirY until it leaves slider cells.
     */
    static boolean onSlider;
    /**
     * Set by tryMove when every covered cell is ice; movement keys then push through pushOnIce
     * instead of rolling.
     */
    static boolean onIce;
    /**
     * Free camera mode. Movement keys and drags move targetCameraX/Y, the clock stops and the
     * arrows are drawn instead of the bottom bar.
     */
    static boolean freeLook;
    /**
     * When true, the result panel's score first shows zeros, then random digits, before the real
     * value.
     */
    static boolean scoreRoll;
    static boolean teleporting;
    /**
     * Cleared in showSplash when the device reports no pointer events. It switches the prompts and
     * menu layout to their touch variants and enables handlePointer.
     */
    static boolean touchScreen;
    public static boolean levelWon;
    public static boolean alphaSupported;
    /**
     * Drag distances in pixels that produce one swipe move; handlePointer sets them to three
     * quarters of a column's vertical step and of a row's horizontal step.
     */
    static int swipeThresholdX;
    static int swipeThresholdY;
    /**
     * Result panel opacity: -1 means hidden. It climbs by 16 per frame while panelFadeDir is 1 and
     * falls while it is -1.
     */
    static int panelAlpha;
    /**
     * Paints since the level started, used by drawHud to blink the attempts counter during the
     * first 50.
     */
    static int hudTicks;
    /**
     * Opacity of the glow drawn over active type-11 cells, bouncing between 0 and 255 by 16 times
     * glowStep per frame.
     */
    static int glowAlpha;
    static int glowStep;
    /**
     * Frames the camera has rested on a switch target; updateCameraFocus ends the focus once this
     * exceeds 5.
     */
    static int focusTicks;
    /**
     * Extra downward offset of the falling block in 8-bit fixed point: 0 before a fall starts and
     * -1 once the block has left the screen.
     */
    static int fallOffset;
    /**
     * Height in fixed point by which the block is lifted during the intro; scatter phase 2 drains
     * it by 5120 (20 pixels) per frame.
     */
    static int scatterOffset;
    /**
     * Pixels by which the block is drawn lower while sinking into an exit or teleport; capped at
     * spriteHeight[16] - spriteHeight[5].
     */
    static int sinkOffset;
    /**
     * Frames of the current shake in scatter phase 1.
     */
    static int shakeTicks;
    /**
     * Frames of the press-start prompt's blink cycle: paint shows the text after 5 and restarts
     * the cycle after 20.
     */
    static int titleTicks;
    /**
     * Frames the fully shown result panel has been visible; drives the score roll.
     */
    static int resultTicks;
    /**
     * When false, showCredits ignores the cheat flags entered on the credits screen.
     */
    static boolean cheatsEnabled;
    /**
     * Per hide switch index: [0],[1] hold the switch cell's column and row, followed by a
     * column,row pair for every target cell, as addHideSwitch builds them.
     */
    public static int[][] hideSwitches;
    /**
     * Pause menu tables for Common.openMenu. Row 0 is restored from pauseMenuTemplate before each
     * pause, and runPauseMenu writes the current settings into byte 2 of rows 1, 11 and 12.
     */
    private static byte[][] pauseMenu;
    public static boolean paused;
    /**
     * Pristine copy of pauseMenu[0]; preparePauseMenu copies it back over row 0 because a pause
     * from a result panel shifts items in place.
     */
    static byte[] pauseMenuTemplate;
    /**
     * Width of the widest pause menu string, measured in loadTexts.
     */
    static int pauseMenuTextWidth;
    /**
     * Track chosen by playRandomMusic, replayed when the pause menu resumes the game.
     */
    static int musicTrack;
    /**
     * Position in backgroundIds of the background currently shown.
     */
    private static int backgroundIndex;
    /**
     * Index of the level being played; also written to and read from the continue record.
     */
    public static int currentLevel;
    /**
     * Optional image drawn centred in the bottom bar; tapping it toggles free look.
     */
    static Image cursorImage;
    /**
     * Half the width of the first menu icon, or 5 without it; menu widths reserve twice this
     * beside the text.
     */
    static int menuArrowHalfWidth;
    /**
     * Set through TrialManager.checkDemo. It limits play to the trial and adds the offer item to
     * the main menu.
     */
    static boolean demoVersion;
    /**
     * Direction of the result panel fade: 1 fading in, -1 fading out, 0 settled.
     */
    static int panelFadeDir;
    /**
     * Drag offset at which the last swipe move was emitted; each further move needs a drag beyond
     * the threshold measured from here.
     */
    static int swipeAnchorX;
    static int swipeAnchorY;
    /**
     * Four menu icons: 0 and 1 are loaded at start-up, 2 and 3 are loaded and released
     * separately by the extra-icon methods.
     */
    static Image[] menuIcons;
    private static Font systemFont;
    /**
     * True while run()'s frame loop should keep running the level.
     */
    static boolean inGame;
    static int reservedSetting;
    /**
     * Pixel size of one cell's footprint, used to centre the camera and pointer taps on the block.
     */
    private static int cellHeight;
    private static int screenHeight;
    /**
     * Half the screen size, cached by initScreenSize.
     */
    private static int centerY;
    /**
     * Fraction of a cell the block has moved while sliding or on ice, in 1/256-cell units;
     * normalizeSubOffset carries whole cells into blockX and blockY.
     */
    static int subOffsetX;
    static int subOffsetY;
    /**
     * Zero-padded clock parts last produced by formatTime, shown by the HUD and the result panel.
     */
    static String hoursText;
    static String minutesText;
    /**
     * Block orientation: 0 covers one cell, 1 covers blockLength cells along a row ending at
     * blockX, 2 covers blockLength cells along a column ending at blockY.
     */
    static int blockState;
    /**
     * Current level score, recomputed each frame by updateScore.
     */
    static int score;
    static String secondsText;
    /**
     * Number of cells a lying block covers; startLevel sets it to 2.
     */
    static int blockLength;
    static int moves;
    /**
     * Milliseconds of play in the current level, excluding frames spent in free look or while
     * paused.
     */
    static long elapsedTime;
    /**
     * Grid column and row of the block; for a lying block this is the last covered cell.
     */
    static int blockX;
    /**
     * Pixel position of the block before camera scrolling, recomputed by updateBlockPosition and
     * mirrored into entities[0][6] and [7].
     */
    static int blockScreenX;
    static int blockY;
    static int blockScreenY;
    /**
     * Spacing used throughout the HUD: 4 or 8 pixels depending on screen width.
     */
    private static int hudPadding;
    private static int hudHeight;
    /**
     * Optional strip of three equal HUD icons; when it is missing, drawHud shows text labels
     * instead.
     */
    static Image hudIcons;
    static int hudIconHeight;
    static int hudIconWidth;
    private static int hudWidth;
    /**
     * Step of the last accepted slider move or ice push, in grid cells.
     */
    static int slideDirX;
    static int slideDirY;
    /**
     * Per cell, the intro displacement of each tile in fixed point; scatter phase 3 shrinks it to
     * zero.
     */
    static int[][] scatterX;
    static int[][] scatterY;
    /**
     * Last key code delivered by keyPressed or synthesized from a pointer gesture; 0 means no key
     * is pending.
     */
    static int keyCode;
    /**
     * Set by handleInput when it has looked at keyCode; only then does keyReleased clear keyCode
     * at once.
     */
    static boolean keyConsumed;
    /**
     * Set when a key is released before handleInput saw it, so run() clears keyCode only after
     * handling it.
     */
    static boolean keyReleasePending;
    /**
     * Number of sound tracks; playSound substitutes this value for the track on stop requests.
     */
    public static int soundCount;
    /**
     * Encoded file name of the loading bar image, decoded in runLoadingBar.
     */
    int[] encLoadingBarImage;
    /**
     * Chosen background position per level. It defaults to the level number modulo backgroundCount
     * and is stored in the options record.
     */
    private static int[] levelBackgrounds;
    Image loadingBarImage;
    private static Image splashImage;
    private static int splashHeight;
    private static int splashWidth;
    /**
     * Loading bar progress in steps, -1 before runLoadingBar starts. It is set to screenWidth at
     * the end so paint stops drawing the bar.
     */
    short loadingProgress;
    /**
     * Grid size of the loaded level.
     */
    private static int mapRows;
    private static int mapCols;
    /**
     * Largest free-look arrow bob, in pixels.
     */
    static int arrowShiftMax;
    /**
     * True while the main menu should run; run()'s outer loop checks it first.
     */
    public static boolean inMenu;
    /**
     * Menu images: 0 is the full-screen background, stretched to the screen size when smaller in
     * either dimension; 1 is a header strip stretched to the screen width; 2 is loaded as is.
     */
    static Image[] menuImages;
    static int menuTextWidth;
    /**
     * Main menu tables for Common.openMenu; row 0 is the top list and row 2 the level list rebuilt
     * by buildLevelMenu. In list rows, bytes from index 4 on are the items and byte 2 is kept as
     * their count by insertMenuItem and removeMenuItem; in rows 8, 9 and 31, byte 2 holds the
     * current setting.
     */
    private static byte[][] mainMenu;
    /**
     * Move waiting for applyMove: [0] block state, [1] column, [2] row. tryMove, updateTeleport,
     * updateSlider and updateIce write it.
     */
    private static int[] pendingMove;
    /**
     * Per entity type, 15 pairs indexed by animation*2: the animation's first frame offset from
     * animBase, then its frame count.
     */
    private static short[][] animTable;
    /**
     * Level titles taken from text group 4, one per level.
     */
    public static String[] levelNames;
    /**
     * Image shown at the bottom of the reset notice; loaded with the main menu and dropped by
     * startLevel.
     */
    static Image footerImage;
    /**
     * Vertical slide of the level banner below the HUD: -bannerHeight means hidden, 0 means fully
     * shown.
     */
    static int bannerOffset;
    static int bannerPadding;
    static int bannerHeight;
    /**
     * Time the banner became fully visible; 0 means it is still sliding in.
     */
    static long bannerShownAt;
    static int bannerWidth;
    /**
     * True once a paint has ended the current pointer frame; a release that arrives after that
     * clears pointerDown at once.
     */
    static boolean pressSeen;
    /**
     * Start offset of each level in the level file, with one more entry than there are levels, so
     * level k ends just before levelOffsets[k+1] - 1.
     */
    private static int[] levelOffsets;
    /**
     * Per show switch index, laid out like hideSwitches.
     */
    public static int[][] showSwitches;
    /**
     * Number of levels listed in the level menu. It rises when a won level leads into a later one
     * and is stored in the options record.
     */
    private static int unlockedLevels;
    /**
     * Title images: the first is drawn centred, the second just below the top; both are dropped
     * after the start sequence.
     */
    public static Image titleImage;
    public static Image titleImage2;
    /**
     * Camera step per frame of a held free-look key, in fixed point; 2560 is 10 pixels.
     */
    static int freeLookSpeed;
    /**
     * Selects the paint routine: 1 menus, 2 game, 3 loading, 4 splash, 5 sound prompt, 6 text
     * screen, 7 title, 8 loading notice, 10 ending, 11 reset notice, 12 press-start prompt.
     */
    public static byte screen;
    /**
     * Pointer is held; onPointer treats a drag while this is false as a new press.
     */
    static boolean pointerActive;
    /**
     * True only from a press until the next paint ends the pointer frame; isPressedIn needs it.
     */
    static boolean pressPending;
    /**
     * True from a release until the next paint ends the pointer frame; isTapIn needs it.
     */
    static boolean pointerUp;
    /**
     * Best result per level; a bestMoves value of 0 marks a level never completed.
     */
    public static int[] bestScores;
    public static int[] bestMoves;
    public static long[] bestTimes;
    /**
     * Number of times each level was started, shown on the HUD and the result panel.
     */
    public static int[] attempts;
    /**
     * Result panel layout, computed in loadStep step 5.
     */
    private static int panelLineHeight;
    private static int panelHeight;
    private static int panelWidth;
    private static int panelX;
    private static int panelY;
    /**
     * A release that arrived before any paint saw the press; endPointerFrame clears pointerDown
     * afterwards so the press is not lost.
     */
    static boolean releasePending;
    /**
     * Intro and crash animation stage: 3 tiles fly in, 2 block drops, 1 shake, 0 normal play.
     * While it is non-zero, update runs only the scatter animation.
     */
    static byte scatterPhase;
    /**
     * Camera limits in pixels for free look, computed by loadLevel from the grid's corner cells.
     */
    static int cameraMaxX;
    static int cameraMaxY;
    static int cameraMinX;
    static int cameraMinY;
    /**
     * Camera position and its goal in 8-bit fixed point; each frame cameraX covers a quarter of
     * the distance to targetCameraX.
     */
    static int cameraX;
    static int targetCameraX;
    /**
     * Drag offset seen on the previous frame in free look, so only the change since then pans the
     * camera.
     */
    static int dragLastX;
    static int cameraY;
    static int targetCameraY;
    static int dragLastY;
    /**
     * Per index of the second toggle switch set, laid out like hideSwitches.
     */
    public static int[][] secondToggleSwitches;
    /**
     * Target frame period in milliseconds for the game loop and the ending.
     */
    private static long frameTime;
    /**
     * Correction added to pointer y so reported positions stay inside the screen; adjusted in
     * onPointer.
     */
    static int pointerOffsetY;
    /**
     * Entity indexes in paint order for the current frame, built by sortEntities.
     */
    static int[] drawOrder;
    /**
     * Chosen at the sound prompt; when false, playSound does nothing.
     */
    public static boolean soundOn;
    /**
     * Volume handed to Sound; the menus show it divided by 10.
     */
    public static int volume;
    /**
     * Ice slide speed in 1/256 cell per frame. It is multiplied by five per push, capped at 30 and
     * decays by an eighth per frame.
     */
    static int iceSpeed;
    /**
     * Sprite table loaded from one file: source rectangle on the sheet, draw offset and sheet
     * index, with entry 0 reserved as the empty sprite.
     */
    static short[] spriteHeight;
    static short[] spriteWidth;
    static short[] spriteSrcX;
    static short[] spriteSrcY;
    /**
     * Up to 20 sprite sheets; missing files leave null slots, which drawSprite skips.
     */
    static Image[] spriteSheets;
    static byte[] spriteSheetIndex;
    static short[] spriteOffsetX;
    static short[] spriteOffsetY;
    /**
     * Per toggle switch index, laid out like hideSwitches.
     */
    public static int[][] toggleSwitches;
    /**
     * Text groups from the strings file: 1 holds the main menu strings, 2 the pause menu strings,
     * 4 the level names; the other groups hold prompts and labels indexed directly.
     */
    public static String[][] texts;
    /**
     * 0 while the block sinks into a teleport, 1 while it rises at the destination.
     */
    static int teleportPhase;
    /**
     * Destination cell of the teleport currently in use.
     */
    static int teleportX;
    static int teleportY;
    /**
     * Per teleport index: [0],[1] the source cell, [2],[3] the single destination cell.
     */
    public static int[][] teleports;
    /**
     * Screen value restored after a one-off paint of another screen.
     */
    public static byte savedScreen;
    /**
     * Darkness of the overlay drawn over the background, and its fade direction per frame.
     */
    private static int backgroundAlpha;
    private static int backgroundFadeDir;
    /**
     * Current background, flattened onto black.
     */
    private static Image backgroundImage;
    private static Thread gameThread;
    /**
     * Duration of the last frame in milliseconds.
     */
    private static long frameDuration;
    /**
     * Minimum milliseconds per fade step in fade().
     */
    int fadeFrameTime = 50;
    /**
     * Last update and paint durations, shown by the timing cheat.
     */
    private static long updateTime;
    private static long paintTime;
    static long pressTime;
    static long releaseTime;
    /**
     * Time the level clock last advanced; 0 makes updateTimer restart counting without adding
     * anything.
     */
    private static long lastTickTime;
    private static long stepStartTime;
    private static long fadeStartTime;
    private static long updateEndTime;
    private static long paintEndTime;
    private static long frameStartTime;
    /**
     * Cached result of checkAlpha: -1 not probed, 0 no usable alpha, 1 usable.
     */
    int alphaCheck;
    // per entity: [0] type, [1] animation, [2] frame tick, [3] next animation, [4] link index,
    // [5] hidden, [6] screen x, [7] screen y, [8] column, [9] row, [10] alpha
    static int[][] entities;
    /**
     * Vibration requests set by input handling and consumed by processVibration on the next
     * redraw; the longest requested duration wins.
     */
    static boolean vibrateMedium;
    static boolean vibrateTap;
    static boolean vibrateShort;
    static boolean vibrateLong;
    public static boolean vibrationOn;
    /**
     * Marks that the current drag has already produced its single vibration.
     */
    static boolean swipeStarted;
    private static int cellWidth;
    private static int screenWidth;
    private static int centerX;
    /**
     * Ending animation sprites: [0] frame 0-3, [1] x, [2] y, [3] fall speed in pixels per frame,
     * [4] frame tick.
     */
    static int[][] endingSprites;
    /**
     * Random shake applied to the scene in scatter phase 1.
     */
    static int shakeX;
    /**
     * Latest pointer position; y includes pointerOffsetY.
     */
    static int pointerX;
    /**
     * Position where the current press began.
     */
    static int pressX;
    static int shakeY;
    static int pointerY;
    static int pressY;

    static {
        backgroundFade = true;
        alphaSupported = true;
        // One frame every 33 milliseconds, about 30 frames per second.
        frameTime = 33L;
        menuArrowHalfWidth = 5;
        encMenuIconPrefix = new int[]{1701642240};
        encFooterImageFile = new int[]{1852571648};
        touchScreen = true;
        reservedSetting = 1;
        cheatsEnabled = true;
        demoVersion = false;
        siteUrl = null;
        keyCode = 0;
        pointerDown = false;
        pressSeen = false;
        releasePending = false;
        pressPending = false;
        pointerUp = false;
        pointerActive = false;
        pendingMove = new int[3];
        freeLookSpeed = 2560;
        scoreRoll = true;
        arrowShiftMax = 3;
        arrowStepX = 1;
        arrowStepY = 1;
        glowStep = 1;
        bannerPadding = 5;
        hudPadding = 4;
        // Rows are interpreted by Common's menu code. The row indexes used elsewhere (2 for
        // levels; 8, 9 and 31 for settings; the choice numbers in runMainMenu) refer to positions
        // in this array, so rows must not be reordered.
        mainMenu = new byte[][]{{0, -1, 5, 0, 16, 5, 12, 13, 7}, {0, 6, 4, 0, 8, 9, 21, 4},
                {0, 5, 9, 0, 24, 25, 26, 27, 28, 29, 30, 31, 32, 4}, {0, 16, 2, 0, 14, 4}, {3, 1, 0, 1}, {3, 6, 1, 1},
                {3, 5, 2, 1}, {3, 2, 3, 1}, {2, 11, 1, 1, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30},
                {2, 2, 0, 1, 13, 14}, {1, 17, 1}, {1, 4, 1}, {1, 7, 1}, {1, 8, 1}, {1, 16, 1}, {1, 15, 1},
                {3, 3, 17, 1}, {0, 3, 2, 0, 18, 4}, {3, 9, 19, 1}, {0, 9, 2, 0, 10, 20}, {1, 18, 1},
                {2, 2, 0, 1, 17, 18}, {1, 31, 1}, {0, 16, 2, 0, 22, 24}, {3, 1, 1, 1}, {3, 19, 23, 1}, {1, 35, 1},
                {1, 36, 1}, {3, 15, 29, 1}, {0, 9, 3, 0, 15, 30, 4}, {1, 37, 1}, {2, 2, 0, 1, 38, 39}};
        // runPauseMenu writes the current volume, trigger focus and vibration settings into byte 2
        // of rows 1, 11 and 12 each time it opens.
        pauseMenu = new byte[][]{{0, -1, 7, 0, 2, 1, 11, 12, 3, 7, 9}, {2, 11, 1, 1, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20},
                {1, 0, 1}, {1, 5, 1}, {1, 8, 1}, {1, 8, 1}, {0, 6, 2, 0, 4, 10}, {3, 6, 6, 1}, {0, 7, 2, 0, 5, 10},
                {3, 7, 8, 1}, {3, 9, 0, 1}, {2, 2, 0, 1, 21, 22}, {2, 2, 0, 1, 23, 24}};
        // Must match pauseMenu[0] exactly, since preparePauseMenu restores row 0 from it.
        pauseMenuTemplate = new byte[]{0, -1, 7, 0, 2, 1, 11, 12, 3, 7, 9};
        soundCount = 6;
        mainFont = 0;
        softkeyFont = 1;
        encSpriteTableFile = new int[]{796160814, 1886283520};
        encBackgroundPrefix = new int[]{1711276032};
        encSpritePrefix = new int[]{796065792};
        encLevelsFile = new int[]{795633014, 779120231};
        encCreditsFile = new int[]{795046446, 1886283520};
        encHelpFile = new int[]{795356784, 1852243968};
        encStringsFile = new int[]{796161070, 1886283520};
        int[] unusedName = {795832927, 1714319470, 1728053248};
        encTitleImageFile = new int[]{795832878, 1886283520};
        encSplashName = new int[]{795638272};
        encImageSuffix = new int[]{779120231};
        suffixCodes = encImageSuffix;
        encBackgroundSuffix = new int[]{778727527};
        encMusicSuffix = new int[]{778922340};
        encMusicSuffixAlt = new int[]{778136946};
        encFrameFile = new int[]{794914350, 1886283520};
        encAnimFile = new int[]{796225070, 1886283520};
    }

    /**
     * Only prepares the game thread and a font; nothing runs until start() is called.
     */
    public GameState() {
        loadingProgress = -1;
        encLoadingBarImage = new int[]{1818492928};
        alphaCheck = -1;
        gameThread = new Thread(this);
        systemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * Stretches a source rectangle to width x height by nearest-neighbour sampling in two passes
     * through mutable images. First, every output row is clipped to one line and shows source row
     * srcY + y*srcHeight/height; then every output column shows column x*srcWidth/width of that
     * intermediate image. For a 100-row source stretched to 200 rows, output row 50 shows source
     * row 25.
     */
    private static Image scaleImage(Image source, int srcX, int srcY, int srcWidth, int srcHeight, int width, int height,
            int background) {
        Image rows;
        Graphics rowGraphics;
        (rowGraphics = (rows = Image.createImage(srcWidth, height)).getGraphics()).setColor(background);
        // The background colour fills whatever transparent source pixels leave uncovered in the
        // opaque mutable image.
        rowGraphics.fillRect(0, 0, rows.getWidth(), rows.getHeight());
        for (int y = 0; y < height; y++) {
            rowGraphics.setClip(0, y, srcWidth, 1);
            // Drawing the whole source shifted so the wanted row falls on the one-pixel clip strip
            // copies exactly that row.
            rowGraphics.drawImage(source, -srcX, y - srcY - y * srcHeight / height, 20);
        }
        Image result;
        Graphics resultGraphics;
        (resultGraphics = (result = Image.createImage(width, height)).getGraphics()).setColor(background);
        resultGraphics.fillRect(0, 0, result.getWidth(), result.getHeight());
        for (int x = 0; x < width; x++) {
            resultGraphics.setClip(x, 0, 1, height);
            // Same trick per column: drawing at x - x*srcWidth/width puts intermediate column
            // x*srcWidth/width under clip column x.
            resultGraphics.drawImage(rows, x - x * srcWidth / width, 0, 20);
        }
        return result;
    }

    /**
     * Scales the whole image to the given size.
     */
    private static Image scaleImageToSize(Image image, int width, int height, int background) {
        return scaleImage(image, 0, 0, image.getWidth(), image.getHeight(), width, height, background);
    }

    /**
     * Shows the sound prompt (screen 5) and polls keyCode every 50 ms until one of the accepted
     * codes picks sound on or off. Any other key is ignored and the loop keeps redrawing. Turning
     * sound off also zeroes the volume and pushes it to Sound.
     */
    private final void askSound() {
        // Menu images are loaded here, before the prompt is drawn and the menu that follows is
        // shown.
        loadMenuImages();
        Common.loadSparks();
        screen = 5;
        // A positive step fades in from black.
        fade(10);
        // Ends any pointer frame left over from the title so an old tap is not taken as an answer.
        endPointerFrame();
        keyCode = 0;
        while (screen == 5) {
            try {
                switch (keyCode) {
                    case 2:
                    case 20:
                    case 21:
                    case 42:
                    case 52:
                        // Leaving screen 5 ends the loop; run() then continues to the main menu.
                        soundOn = true;
                        screen = 1;
                        break;
                    case 5:
                    case 22:
                    case 35:
                    case 54:
                        soundOn = false;
                        volume = 0;
                        setVolume(volume);
                        screen = 1;
                        break;
                    default:
                        break;
                }
                redraw();
                Thread.sleep(50L);
            } catch (Exception e) {}
        }
    }

    /**
     * Probes device capabilities, loads the texts and shows the splash image while runLoadingBar
     * performs every initialization step. Any exception from loading the splash or from those
     * steps quits the application.
     */
    private final void showSplash() {
        // checkAlpha's answer is used only when it returns normally; if it throws, blending is
        // treated as unavailable.
        if (alphaSupported) {
            try {
                alphaSupported = checkAlpha();
            } catch (Exception e) {
                alphaSupported = false;
            }
        }
        // The flag can only be lowered here: the static default is true, and the device's answer
        // can only turn it off.
        if (touchScreen) {
            touchScreen = hasPointerEvents();
        }
        // Texts must be loaded before the loading steps, which measure strings and read level
        // names.
        loadTexts();
        screen = 4;
        try {
            splashImage = Common.loadImage(new StringBuffer().append(Common.decode(encSplashName))
                    .append(Common.decode(encImageSuffix)).toString());
            splashWidth = splashImage.getWidth();
            splashHeight = splashImage.getHeight();
            // Clamped so the fade rectangle drawn over the splash never exceeds the screen.
            splashWidth = splashWidth > screenWidth ? screenWidth : splashWidth;
            splashHeight = splashHeight > screenHeight ? screenHeight : splashHeight;
            fade(10);
            // Blocks for about four seconds while loadStep runs one step per bar tick.
            runLoadingBar();
            fade(-10);
            // Dropped right after fading out so the memory is free for the menus.
            splashImage = null;
            Common.collectGarbage();
            return;
        } catch (Exception e) {
            // A missing splash image or any failing loading step ends the application.
            NET_Lizard.quit();
            return;
        }
    }

    /**
     * Shows the press-start prompt (screen 12) until one of three confirm codes arrives. paint
     * turns a tap anywhere into code 53, so touch and keys end the wait the same way.
     */
    private final void waitForStart() {
        titleTicks = 0;
        screen = 12;
        endPointerFrame();
        keyCode = 0;
        while (screen == 12) {
            // Drives the prompt blink: paint draws the text only while this is above 5 and wraps
            // it after 20.
            titleTicks++;
            redraw();
            switch (keyCode) {
                case 20:
                case 21:
                case 53:
                    // Zeroed before the last redraw so the prompt text is hidden while the screen
                    // fades out.
                    titleTicks = 0;
                    redraw();
                    fade(-10);
                    // paint has no case for 0, so nothing is drawn until the next screen is set.
                    screen = 0;
                    break;
                default:
                    break;
            }
            try {
                Thread.sleep(50L);
            } catch (Exception e) {}
        }
    }

    /**
     * Loads and fades in the title image, falling back to a fixed path when the first name gives
     * null, then keeps it up until at least one second has passed since the fade began. Load
     * exceptions are swallowed, so a missing title leaves a black screen with no wait.
     */
    private final void loadTitle() {
        screen = 7;
        try {
            titleImage = Common.loadImage(Common.decode(encTitleImageFile));
            if (titleImage == null) {
                titleImage = Common.loadImage("/or.jpg");
            }
        } catch (Exception e) {}
        redraw();
        fadeStartTime = System.currentTimeMillis();
        fade(10);
        stepStartTime = System.currentTimeMillis();
        if (titleImage != null || titleImage2 != null) {
            // spent is the fade's own duration, so only the rest of the second is slept: with
            // alpha support the fade alone takes about 1.3 seconds and nothing is slept, and
            // without it the whole second is slept.
            sleepRemaining(1000L, stepStartTime - fadeStartTime);
        }
    }

    // Cell codes: low nibble 0 marks the switch itself, otherwise a target; high nibble is the switch index.
    private static int addHideSwitch(int x, int y, int cell) {
        // The switch cell is rewritten to (index << 4) + 8, so buildEntities later reads entity
        // type 8 from the low nibble and the link index from the next four bits; a target cell
        // keeps its own code. For a cell whose low byte is 0x30, the switch index is 3 and the
        // returned code is 0x38.
        int code = cell & 0xff;
        int isTarget = (code & 0xf) == 0 ? 0 : 1;
        int index = (code & 0xf0) >> 4;
        // The outer table grows to the largest index seen; rows for lower indexes are carried
        // over, and indexes never seen stay null.
        if (hideSwitches == null) {
            hideSwitches = new int[index + 1][];
        }
        if (index >= hideSwitches.length) {
            int[][] grown = new int[index + 1][];
            for (int k = 0; k < hideSwitches.length; k++) {
                if (hideSwitches[k] != null) {
                    grown[k] = hideSwitches[k];
                }
            }
            hideSwitches = grown;
        }
        if (hideSwitches[index] == null) {
            // Two slots hold the switch's own cell. If a target is read before its switch, those
            // slots stay 0 until the switch arrives, but targets always start at slot 2.
            hideSwitches[index] = new int[2];
        }
        if (isTarget == 0) {
            hideSwitches[index][0] = x;
            hideSwitches[index][1] = y;
            return (index << 4) + 8;
        }
        // Each target appends one column,row pair, so a switch with three targets has a row of 8
        // ints, and tryMove derives the count as (8 - 2) >> 1 = 3.
        int[] targets = new int[hideSwitches[index].length + 2];
        System.arraycopy(hideSwitches[index], 0, targets, 0, hideSwitches[index].length);
        hideSwitches[index] = targets;
        hideSwitches[index][hideSwitches[index].length - 2] = x;
        hideSwitches[index][hideSwitches[index].length - 1] = y;
        return code;
    }

    /**
     * Rebuilds the level list row, mainMenu[2], with one item per selectable level. Items are
     * stored as mainMenu.length + level, so runMainMenu can tell level picks from ordinary rows by
     * comparing against mainMenu.length; as bytes, these values must stay within 127.
     */
    private static void buildLevelMenu() {
        // The all-levels cheat lists every level; otherwise only the unlocked ones are listed.
        int count = cheatAllLevels ? levelCount : unlockedLevels;
        mainMenu[2] = new byte[count + 4];
        for (int k = 0; k < count; k++) {
            mainMenu[2][k + 4] = (byte) (mainMenu.length + k);
        }
        // Bytes 0 and 3 stay zero in the new array; byte 1 and byte 2 (the item count) are filled
        // in the way the other list rows have them.
        mainMenu[2][1] = 5;
        mainMenu[2][2] = (byte) count;
    }

    /**
     * Returns the row with item inserted right after the last position holding any of the items in
     * after, or at the first item slot when after[0] is -1 or none of them is present. An item
     * already in the row returns the same array unchanged, so repeated menu visits never duplicate
     * entries. For items 10, 11, 12 at slots 4 to 6 and after = {11, 16}, the new item lands at
     * slot 6, between 11 and 12.
     */
    private static byte[] insertMenuItem(byte[] menu, int item, int[] after) {
        for (int k = 4; k < menu.length; k++) {
            if (menu[k] == item) {
                return menu;
            }
        }
        int position = 4;
        if (after[0] != -1) {
            for (int a = 0; a < after.length; a++) {
                for (int k = 4; k < menu.length; k++) {
                    if (menu[k] == after[a] && position < k + 1) {
                        position = k + 1;
                    }
                }
            }
        }
        // A new array one byte longer, so callers must store the returned reference.
        byte[] result = new byte[menu.length + 1];
        System.arraycopy(menu, 0, result, 0, position);
        // Byte 2 tracks the number of items in the row.
        result[2]++;
        result[position] = (byte) item;
        System.arraycopy(menu, position, result, position + 1, menu.length - position);
        return result;
    }

    /**
     * Same layout as addHideSwitch, but the switch cell becomes entity type 9; buildEntities hides
     * every cell registered here as a target so that the switch can reveal it.
     */
    private static int addShowSwitch(int x, int y, int cell) {
        int code = cell & 0xff;
        int isTarget = (code & 0xf) == 0 ? 0 : 1;
        int index = (code & 0xf0) >> 4;
        if (showSwitches == null) {
            showSwitches = new int[index + 1][];
        }
        if (index >= showSwitches.length) {
            int[][] grown = new int[index + 1][];
            for (int k = 0; k < showSwitches.length; k++) {
                if (showSwitches[k] != null) {
                    grown[k] = showSwitches[k];
                }
            }
            showSwitches = grown;
        }
        if (showSwitches[index] == null) {
            showSwitches[index] = new int[2];
        }
        if (isTarget == 0) {
            showSwitches[index][0] = x;
            showSwitches[index][1] = y;
            return (index << 4) + 9;
        }
        int[] targets = new int[showSwitches[index].length + 2];
        System.arraycopy(showSwitches[index], 0, targets, 0, showSwitches[index].length);
        showSwitches[index] = targets;
        showSwitches[index][showSwitches[index].length - 2] = x;
        showSwitches[index][showSwitches[index].length - 1] = y;
        return code;
    }

    /**
     * Same layout as addHideSwitch for a second set of toggle switches; the switch cell becomes
     * type 10, which tryMove handles like type 7.
     */
    private static int addSecondToggleSwitch(int x, int y, int cell) {
        int code = cell & 0xff;
        int isTarget = (code & 0xf) == 0 ? 0 : 1;
        int index = (code & 0xf0) >> 4;
        if (secondToggleSwitches == null) {
            secondToggleSwitches = new int[index + 1][];
        }
        if (index >= secondToggleSwitches.length) {
            int[][] grown = new int[index + 1][];
            for (int k = 0; k < secondToggleSwitches.length; k++) {
                if (secondToggleSwitches[k] != null) {
                    grown[k] = secondToggleSwitches[k];
                }
            }
            secondToggleSwitches = grown;
        }
        if (secondToggleSwitches[index] == null) {
            secondToggleSwitches[index] = new int[2];
        }
        if (isTarget == 0) {
            secondToggleSwitches[index][0] = x;
            secondToggleSwitches[index][1] = y;
            return (index << 4) + 10;
        }
        int[] targets = new int[secondToggleSwitches[index].length + 2];
        System.arraycopy(secondToggleSwitches[index], 0, targets, 0, secondToggleSwitches[index].length);
        secondToggleSwitches[index] = targets;
        secondToggleSwitches[index][secondToggleSwitches[index].length - 2] = x;
        secondToggleSwitches[index][secondToggleSwitches[index].length - 1] = y;
        return code;
    }

    /**
     * Same layout as addHideSwitch; the switch cell becomes type 7, and tryMove flips its targets
     * between their two animation states.
     */
    private static int addToggleSwitch(int x, int y, int cell) {
        int code = cell & 0xff;
        int isTarget = (code & 0xf) == 0 ? 0 : 1;
        int index = (code & 0xf0) >> 4;
        if (toggleSwitches == null) {
            toggleSwitches = new int[index + 1][];
        }
        if (index >= toggleSwitches.length) {
            int[][] grown = new int[index + 1][];
            for (int k = 0; k < toggleSwitches.length; k++) {
                if (toggleSwitches[k] != null) {
                    grown[k] = toggleSwitches[k];
                }
            }
            toggleSwitches = grown;
        }
        if (toggleSwitches[index] == null) {
            toggleSwitches[index] = new int[2];
        }
        if (isTarget == 0) {
            toggleSwitches[index][0] = x;
            toggleSwitches[index][1] = y;
            return (index << 4) + 7;
        }
        int[] targets = new int[toggleSwitches[index].length + 2];
        System.arraycopy(toggleSwitches[index], 0, targets, 0, toggleSwitches[index].length);
        toggleSwitches[index] = targets;
        toggleSwitches[index][toggleSwitches[index].length - 2] = x;
        toggleSwitches[index][toggleSwitches[index].length - 1] = y;
        return code;
    }

    /**
     * Registers a teleport pad pair: the source cell becomes type 6 and the destination type 13,
     * both carrying the index in bits 4 to 7. Each index holds one destination, so a second target
     * cell with the same index overwrites the first.
     */
    private static int addTeleport(int x, int y, int cell) {
        int code = cell & 0xff;
        int isTarget = (code & 0xf) == 0 ? 0 : 1;
        int index = (code & 0xf0) >> 4;
        if (teleports == null) {
            teleports = new int[index + 1][];
        }
        if (index >= teleports.length) {
            int[][] grown = new int[index + 1][];
            for (int k = 0; k < teleports.length; k++) {
                if (teleports[k] != null) {
                    grown[k] = teleports[k];
                }
            }
            teleports = grown;
        }
        if (teleports[index] == null) {
            teleports[index] = new int[4];
        }
        if (isTarget == 0) {
            teleports[index][0] = x;
            teleports[index][1] = y;
            return (index << 4) + 6;
        }
        teleports[index][2] = x;
        teleports[index][3] = y;
        return (index << 4) + 13;
    }

    /**
     * Makes this canvas the current display and starts the game thread; a thread may only be
     * started once, so this must be called once.
     */
    public final void start() {
        Display.getDisplay(NET_Lizard.instance).setCurrent(this);
        gameThread.start();
    }

    /**
     * Decides whether the block may step by (dx, dy) from state at (x, y). It computes the cells
     * covered after the roll and inspects each one, triggering switches or a teleport when the
     * block ends on a single cell. For an accepted move it stores the result in pendingMove,
     * queues the roll animation on entity 0 and counts the move; callers then call applyMove.
     * Returns false while sliding, teleporting or mid-roll.
     */
    private static boolean tryMove(int state, int x, int y, int dx, int dy) {
        if (!onSlider && !teleporting) {
            // Animations 0 to 2 are the resting states updateAnimations returns to; anything
            // higher is a roll still playing.
            if (entities[0][1] > 2) {
                return false;
            }
            int fallsIn = 0;
            int supported = 1;
            int allowed = 1;
            int animation = 0;
            int newX = x;
            int newY = y;
            int newState = state;
            // The direction switch and the cell checks are skipped when there is no step or the
            // exit has already been reached.
            if ((dx != 0 || dy != 0) && !reachedExit) {
                switch (state) {
                    case 0:
                        // From one cell, rolling along x lays the block over blockLength cells.
                        // Moving right, the new anchor is the far end: from column 3 with
                        // blockLength 2 the block covers columns 4 and 5 and newX is 5.
                        if (dx != 0) {
                            if (dx < 0) {
                                newX += dx;
                                animation = 6;
                            } else {
                                newX += dx + blockLength - 1;
                                animation = 4;
                            }
                            newState = 1;
                            break;
                        }
                        if (dy < 0) {
                            newY += dy;
                            animation = 3;
                        } else {
                            newY += dy + blockLength - 1;
                            animation = 5;
                        }
                        newState = 2;
                        break;
                    case 1:
                        // A block lying along the row stands up again when rolled along it: from
                        // anchor column 5 covering columns 4 and 5, a step left gives newX = 5 - 1
                        // - 2 + 1 = 3. A step along y keeps it lying and just shifts the row.
                        if (dx != 0) {
                            if (dx < 0) {
                                newX += dx - blockLength + 1;
                                animation = 10;
                            } else {
                                newX += dx;
                                animation = 8;
                            }
                            newState = 0;
                            break;
                        }
                        if (dy < 0) {
                            newY += dy;
                            animation = 7;
                            break;
                        }
                        newY += dy;
                        animation = 9;
                        break;
                    case 2:
                        // A block lying along the column keeps lying when moved along x and stands
                        // up when moved along y, mirroring state 1.
                        if (dx != 0) {
                            if (dx < 0) {
                                newX += dx;
                                animation = 14;
                                break;
                            }
                            newX += dx;
                            animation = 12;
                            break;
                        }
                        if (dy < 0) {
                            newY += dy - blockLength + 1;
                            animation = 11;
                        } else {
                            newY += dy;
                            animation = 13;
                        }
                        newState = 0;
                        break;
                    default:
                        break;
                }
                // Set when any covered cell is not a slider, or not ice, so onSlider and onIce
                // stay true only if every covered cell has that type.
                int offSlider = 0;
                int offIce = 0;
                switch (newState) {
                    case 0:
                        // A single cell inside the grid is checked below; a position outside the
                        // grid leaves the block unsupported.
                        if (newX >= 0 && newX < mapCols && newY >= 0 && newY < mapRows) {
                            int[] cell = entities[cellMap[newY][newX]];
                            // Hidden cells give no support whatever their type.
                            if (cell[5] == 1) {
                                supported = 0;
                                break;
                            }
                            switch (cell[0]) {
                                case -1:
                                    supported = 0;
                                    break;
                                // The exit is only reachable standing on one cell, since the lying
                                // cases ignore type 3.
                                case 3:
                                    supported = 1;
                                    reachedExit = true;
                                    break;
                                // Type 4 blocks the move unless its animation is 2, the state
                                // updateAnimations settles into after animation 1.
                                case 4:
                                    if (cell[1] != 2) {
                                        allowed = 0;
                                    }
                                    break;
                                // A type-5 cell turns empty under a standing block and the block
                                // drops through; fallsIn lets this move through even without
                                // hardMode.
                                case 5:
                                    cell[0] = -1;
                                    supported = 0;
                                    fallsIn = 1;
                                    break;
                                // Only the destination is stored here; updateTeleport performs the
                                // jump once the roll finishes.
                                case 6:
                                    {
                                        teleporting = true;
                                        int index = cell[4];
                                        teleportX = teleports[index][2];
                                        teleportY = teleports[index][3];
                                        break;
                                    }
                                case 7:
                                    {
                                        // Each target toggles: a target resting in animation 0
                                        // gets animation 1 queued (ending in 2), any other gets 3
                                        // queued (ending in 0), through the next-animation slot
                                        // that updateAnimations consumes.
                                        int index = cell[4];
                                        int count = toggleSwitches[index].length - 2 >> 1;
                                        for (int k = 0; k < count; k++) {
                                            int targetX = toggleSwitches[index][2 + (k << 1)];
                                            int targetY = toggleSwitches[index][3 + (k << 1)];
                                            // The camera is sent to the first target only.
                                            if (k == 0) {
                                                focusCamera(targetX, targetY);
                                            }
                                            if (entities[cellMap[targetY][targetX]][1] == 0) {
                                                entities[cellMap[targetY][targetX]][3] = 1;
                                            } else {
                                                entities[cellMap[targetY][targetX]][3] = 3;
                                            }
                                        }
                                        break;
                                    }
                                case 8:
                                    {
                                        int index = cell[4];
                                        int count = hideSwitches[index].length - 2 >> 1;
                                        for (int k = 0; k < count; k++) {
                                            int targetX = hideSwitches[index][2 + (k << 1)];
                                            int targetY = hideSwitches[index][3 + (k << 1)];
                                            if (k == 0) {
                                                focusCamera(targetX, targetY);
                                            }
                                            // Targets that are already hidden are left alone.
                                            // Visible ones are hidden and, with alpha support,
                                            // start fading from 254 down to 0 in updateFades.
                                            if (entities[cellMap[targetY][targetX]][5] != 1) {
                                                entities[cellMap[targetY][targetX]][5] = 1;
                                                if (alphaSupported) {
                                                    entities[cellMap[targetY][targetX]][10] = 254;
                                                }
                                            }
                                        }
                                        break;
                                    }
                                case 9:
                                    {
                                        int index = cell[4];
                                        int count = showSwitches[index].length - 2 >> 1;
                                        for (int k = 0; k < count; k++) {
                                            int targetX = showSwitches[index][2 + (k << 1)];
                                            int targetY = showSwitches[index][3 + (k << 1)];
                                            if (k == 0) {
                                                focusCamera(targetX, targetY);
                                            }
                                            // Hidden targets become visible with alpha 1, so
                                            // updateFades raises them to 255 over 16 frames.
                                            if (entities[cellMap[targetY][targetX]][5] != 0) {
                                                entities[cellMap[targetY][targetX]][5] = 0;
                                                entities[cellMap[targetY][targetX]][10] = 1;
                                            }
                                        }
                                        break;
                                    }
                                case 10:
                                    {
                                        int index = cell[4];
                                        int count = secondToggleSwitches[index].length - 2 >> 1;
                                        for (int k = 0; k < count; k++) {
                                            int targetX = secondToggleSwitches[index][2 + (k << 1)];
                                            int targetY = secondToggleSwitches[index][3 + (k << 1)];
                                            if (k == 0) {
                                                focusCamera(targetX, targetY);
                                            }
                                            if (entities[cellMap[targetY][targetX]][1] == 0) {
                                                entities[cellMap[targetY][targetX]][3] = 1;
                                            } else {
                                                entities[cellMap[targetY][targetX]][3] = 3;
                                            }
                                        }
                                        break;
                                    }
                                // Types 11 and 12 support the block only while their animation is
                                // 0; otherwise the block falls into them.
                                case 11:
                                case 12:
                                    if (cell[1] != 0) {
                                        supported = 0;
                                        fallsIn = 1;
                                    }
                                    break;
                                case 14:
                                    onIce = true;
                                    break;
                                case 15:
                                    onSlider = true;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        supported = 0;
                        break;
                    case 1:
                        // All blockLength cells along the row ending at newX must lie inside the
                        // grid.
                        if (newX - blockLength + 1 >= 0 && newX < mapCols && newY >= 0 && newY < mapRows) {
                            for (int column = newX - blockLength + 1; column <= newX; column++) {
                                int[] cell = entities[cellMap[newY][column]];
                                // A hidden cell ends the scan early; the support flag is already
                                // cleared.
                                if (cell[5] == 1) {
                                    supported = 0;
                                    break;
                                }
                                switch (cell[0]) {
                                    case -1:
                                        supported = 0;
                                        break;
                                    case 4:
                                        if (cell[1] != 2) {
                                            allowed = 0;
                                        }
                                        break;
                                    case 11:
                                    case 12:
                                        if (cell[1] != 0) {
                                            supported = 0;
                                            fallsIn = 1;
                                        }
                                        break;
                                    case 14:
                                        onIce = true;
                                        break;
                                    case 15:
                                        onSlider = true;
                                        break;
                                    default:
                                        break;
                                }
                                // Tracks whether any covered cell breaks a run of slider or ice
                                // cells.
                                if (cell[0] != 15) {
                                    offSlider = 1;
                                }
                                if (cell[0] != 14) {
                                    offIce = 1;
                                }
                            }
                            if (offSlider != 0) {
                                onSlider = false;
                            }
                            if (offIce != 0) {
                                onIce = false;
                            }
                            break;
                        }
                        supported = 0;
                        break;
                    case 2:
                        if (newX >= 0 && newX < mapCols && newY - blockLength + 1 >= 0 && newY < mapRows) {
                            for (int row = newY - blockLength + 1; row <= newY; row++) {
                                int[] cell = entities[cellMap[row][newX]];
                                if (cell[5] == 1) {
                                    supported = 0;
                                    break;
                                }
                                switch (cell[0]) {
                                    case -1:
                                        supported = 0;
                                        break;
                                    case 4:
                                        if (cell[1] != 2) {
                                            allowed = 0;
                                        }
                                        break;
                                    case 11:
                                    case 12:
                                        if (cell[1] != 0) {
                                            supported = 0;
                                            fallsIn = 1;
                                        }
                                        break;
                                    case 14:
                                        onIce = true;
                                        break;
                                    case 15:
                                        onSlider = true;
                                        break;
                                    default:
                                        break;
                                }
                                if (cell[0] != 15) {
                                    offSlider = 1;
                                }
                                if (cell[0] != 14) {
                                    offIce = 1;
                                }
                            }
                            if (offSlider != 0) {
                                onSlider = false;
                            }
                            if (offIce != 0) {
                                onIce = false;
                            }
                            break;
                        }
                        supported = 0;
                        break;
                    default:
                        break;
                }
            }
            // The no-clip cheat overrides every cell result and also turns hardMode on for later
            // moves.
            if (cheatNoClip) {
                allowed = 1;
                fallsIn = 0;
                supported = 1;
                hardMode = true;
                onIce = false;
                onSlider = false;
            }
            // Accepted when the cells allow it and the block is supported, or hardMode is on, or
            // it drops into a trap; an accepted unsupported move starts a fall.
            if (allowed != 0 && (supported != 0 || hardMode || fallsIn != 0)) {
                if (supported == 0) {
                    falling = true;
                }
                pendingMove[0] = newState;
                pendingMove[1] = newX;
                pendingMove[2] = newY;
                entities[0][3] = animation;
                moves++;
                // The slider direction is the move's full displacement, so a right roll from
                // standing at column 3 gives slideDirX = 5 - 3 = 2.
                if (onSlider) {
                    slideDirX = newX - x;
                    slideDirY = newY - y;
                }
            }
            if (allowed != 0 && (supported != 0 || hardMode || fallsIn != 0)) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * True for a visible cell of type 1 or 2 inside the grid; addExitDecorations only decorates
     * such neighbours.
     */
    private static boolean isFloorCell(int x, int y) {
        if (inMap(x, y)) {
            switch (entities[cellMap[y][x]][0]) {
                case 1:
                case 2:
                    if (entities[cellMap[y][x]][5] == 0) {
                        return true;
                    }
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Stores the level's moves, time and score only when the score beats the stored best, then
     * saves the records store and opens the records screen. completedLevels moves to this level +
     * 1 only on the first completion, recognised by a zero best move count.
     */
    private static void saveRecord() {
        if (score > bestScores[currentLevel]) {
            if (bestMoves[currentLevel] == 0) {
                completedLevels = currentLevel + 1;
            }
            bestMoves[currentLevel] = moves;
            bestTimes[currentLevel] = elapsedTime;
            bestScores[currentLevel] = score;
            saveData((byte) 1);
            showRecords();
        }
    }

    /**
     * Restores row 0 from the template and, from a result panel, drops its first item by shifting
     * the rest left and decrementing the count. The array keeps its length, so the last byte stays
     * duplicated: items 2, 1, 11, 12, 3, 7, 9 become 1, 11, 12, 3, 7, 9, 9 with count 6.
     */
    private static void preparePauseMenu() {
        // A fresh row of the template's length: runPauseMenu may have left a shorter one.
        pauseMenu[0] = new byte[pauseMenuTemplate.length];
        System.arraycopy(pauseMenuTemplate, 0, pauseMenu[0], 0, pauseMenu[0].length);
        if (pausedFromResult) {
            pauseMenu[0][2]--;
            for (int k = 5; k < pauseMenu[0].length; k++) {
                pauseMenu[0][k - 1] = pauseMenu[0][k];
            }
            return;
        }
    }

    /**
     * Moves whole cells out of the sub-cell offsets, 256 units being one cell: subOffsetX 300
     * becomes 44 with blockX one higher. Only one cell is carried per axis per call, which
     * suffices because the per-frame steps are at most 100.
     */
    private static void normalizeSubOffset() {
        if (subOffsetX > 255) {
            subOffsetX -= 256;
            blockX++;
        } else if (subOffsetX < -255) {
            subOffsetX += 256;
            blockX--;
        }
        if (subOffsetY > 255) {
            subOffsetY -= 256;
            blockY++;
            return;
        }
        if (subOffsetY < -255) {
            subOffsetY += 256;
            blockY--;
        }
    }

    /**
     * Begins the level intro (scatter phase 3). The block is raised by half a screen plus a cell,
     * and unless keepTiles is set every tile gets a random displacement of at least half the
     * screen on each axis with a random sign, all in fixed point. After a fall, updateFall passes
     * true so the offsets stay zero and then jumps straight to the shake.
     */
    private static void startScatter(boolean keepTiles) {
        shakeTicks = 0;
        scatterPhase = 3;
        scatterX = new int[mapRows][mapCols];
        scatterY = new int[mapRows][mapCols];
        // Parsed as (centerY + cellHeight) << 8: on a 208-pixel screen with 16-pixel cells this
        // adds 120 pixels, which phase 2 drains in 6 frames.
        scatterOffset += centerY + cellHeight << 8;
        if (keepTiles) {
            return;
        }
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                scatterX[row][col] = Common.random(centerX, screenWidth) << 8;
                // Random sign per axis, so tiles come in from all sides.
                scatterX[row][col] = Common.random(0, 1) == 0 ? -scatterX[row][col] : scatterX[row][col];
                scatterY[row][col] = Common.random(centerY, screenHeight) << 8;
                scatterY[row][col] = Common.random(0, 1) == 0 ? -scatterY[row][col] : scatterY[row][col];
            }
        }
    }

    /**
     * Works out per-pixel transparency of an image region by drawing it once over black and once
     * over white into opaque mutable images and comparing the two. Pixels that stay dark over
     * black but light over white are background and become 0; every other pixel is forced fully
     * opaque. transform 2 mirrors each row left to right, and transform 1 flips the rows top to
     * bottom.
     */
    private static int[] getMaskedPixels(Image image, int x, int y, int width, int height, int transform) {
        Image onBlack = Image.createImage(width, height);
        Image onWhite = Image.createImage(width, height);
        Graphics blackGraphics;
        (blackGraphics = onBlack.getGraphics()).setColor(0);
        blackGraphics.fillRect(0, 0, width, height);
        // Drawing at -x, -y places the wanted region at the origin of the width x height image.
        blackGraphics.drawImage(image, -x, -y, 20);
        Graphics whiteGraphics;
        (whiteGraphics = onWhite.getGraphics()).setColor(16777215);
        whiteGraphics.fillRect(0, 0, width, height);
        whiteGraphics.drawImage(image, -x, -y, 20);
        int[] pixels = new int[width * height];
        onBlack.getRGB(pixels, 0, width, 0, 0, width, height);
        int[] whitePixels = new int[width * height];
        onWhite.getRGB(whitePixels, 0, width, 0, 0, width, height);
        // dark over black but light over white means the pixel is transparent
        for (int k = 0; k < pixels.length; k++) {
            if ((pixels[k] & 0xffffff) <= 2105376 && (whitePixels[k] & 0xffffff) >= 14671839) {
                pixels[k] = 0;
            } else {
                pixels[k] |= 0xff000000;
            }
        }
        if (transform == 2) {
            int[] mirrored = new int[pixels.length];
            int dstRow = 0;
            for (int srcRow = 0; srcRow < height; srcRow++) {
                int dstCol = width - 1;
                for (int srcCol = 0; srcCol < width; srcCol++) {
                    mirrored[dstRow * width + dstCol] = pixels[srcRow * width + srcCol];
                    dstCol--;
                }
                dstRow++;
            }
            return mirrored;
        }
        if (transform == 1) {
            int[] flipped = new int[pixels.length];
            int dstRow = height - 1;
            for (int srcRow = 0; srcRow < height; srcRow++) {
                int dstCol = 0;
                for (int srcCol = 0; srcCol < width; srcCol++) {
                    flipped[dstRow * width + dstCol] = pixels[srcRow * width + srcCol];
                    dstCol++;
                }
                dstRow--;
            }
            return flipped;
        }
        return pixels;
    }

    /**
     * Loads sheet index from the sprite prefix, the index and the image suffix; a failed load
     * leaves the slot null, and drawSprite then skips sprites on that sheet.
     */
    private static void loadSpriteSheet(int index) {
        if (spriteSheets == null) {
            spriteSheets = new Image[20];
        }
        try {
            spriteSheets[index] = Common.loadImage(new StringBuffer().append(Common.decode(encSpritePrefix)).append(index)
                    .append(Common.decode(encImageSuffix)).toString());
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * The score starts at 10000 and loses one point per 1024 ms of play and one per move, never
     * going below 0: after 61,440 ms and 25 moves it is 10000 - 60 - 25 = 9915.
     */
    private static void updateScore() {
        score = 10000 - (int) (elapsedTime >> 10) - moves;
        if (score < 0) {
            score = 0;
        }
    }

    /**
     * Returns the row without the last occurrence of item and with its count byte decremented, or
     * the same array when item is absent.
     */
    private static byte[] removeMenuItem(byte[] menu, int item) {
        int position = -1;
        for (int k = 4; k < menu.length; k++) {
            if (menu[k] == item) {
                position = k;
            }
        }
        if (position == -1) {
            return menu;
        }
        byte[] result = new byte[menu.length - 1];
        System.arraycopy(menu, 0, result, 0, position);
        result[2]--;
        System.arraycopy(menu, position + 1, result, position, result.length - position);
        return result;
    }

    /**
     * Sleeps for duration - spent when that is positive; startLevel passes (now + 300, now) to get
     * a plain 300 ms pause.
     */
    private static void sleepRemaining(long duration, long spent) {
        if (spent < duration) {
            try {
                Thread.sleep(duration - spent);
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Zeroes best results in memory only; attempts are kept, and the caller deletes the stored
     * records.
     */
    private static void clearRecords() {
        for (int level = 0; level < levelCount; level++) {
            bestScores[level] = 0;
            bestMoves[level] = 0;
            bestTimes[level] = 0L;
        }
    }

    private static void clearSwitches() {
        teleports = null;
        toggleSwitches = null;
        hideSwitches = null;
        showSwitches = null;
        secondToggleSwitches = null;
    }

    /**
     * Drops level data, images and switch tables so they can be collected before the main menu
     * loads its images; run() calls it each time the main menu opens.
     */
    private static void unloadLevel() {
        cellMap = null;
        entities = null;
        drawOrder = null;
        backgroundImage = null;
        clearSwitches();
        releaseHudIcons();
        pausedFromResult = false;
        cursorImage = null;
    }

    /**
     * Ends any intro or crash animation at once; handleInput calls it when a confirm key skips the
     * intro.
     */
    private static void resetScatter() {
        scatterPhase = 0;
        scatterY = null;
        scatterX = null;
        shakeY = 0;
        shakeX = 0;
        shakeTicks = 0;
    }

    /**
     * Draws sprites 53 to 56 above, right of, below and left of (x, y), spaced by sprite 53's
     * width. Each arrow is displaced outward only when the matching arrowShift has its sign, so
     * only the arrows pointing where the camera is still travelling bob. The opacity ramp fades
     * them in over about 26 frames after free look starts.
     */
    private static void drawFreeLookArrows(Graphics graphics, int x, int y) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        short size = spriteWidth[53];
        arrowAlpha += 10;
        arrowAlpha = arrowAlpha >= 255 ? 255 : arrowAlpha;
        int upShift = arrowShiftY < 0 ? arrowShiftY : 0;
        drawAlphaRegion(graphics, spriteSheets[spriteSheetIndex[53]], x - (size >> 1),
                y - (size >> 1) - spriteHeight[53] + upShift, spriteSrcX[53], spriteSrcY[53], spriteWidth[53],
                spriteHeight[53], arrowAlpha);
        int rightShift = arrowShiftX > 0 ? arrowShiftX : 0;
        drawAlphaRegion(graphics, spriteSheets[spriteSheetIndex[54]], x + (size >> 1) + rightShift,
                y - (size >> 1), spriteSrcX[54], spriteSrcY[54], spriteWidth[54], spriteHeight[54], arrowAlpha);
        int downShift = arrowShiftY > 0 ? arrowShiftY : 0;
        drawAlphaRegion(graphics, spriteSheets[spriteSheetIndex[55]], x - (size >> 1),
                y + (size >> 1) + downShift, spriteSrcX[55], spriteSrcY[55], spriteWidth[55], spriteHeight[55], arrowAlpha);
        int leftShift = arrowShiftX < 0 ? arrowShiftX : 0;
        drawAlphaRegion(graphics, spriteSheets[spriteSheetIndex[56]], x - (size >> 1) - spriteWidth[56] + leftShift,
                y - (size >> 1), spriteSrcX[56], spriteSrcY[56], spriteWidth[56], spriteHeight[56], arrowAlpha);
    }

    /**
     * Paints the reset notice once through a temporary screen switch, restores the previous screen
     * value, then holds the notice for a second.
     */
    private static void showResetScreen() {
        savedScreen = screen;
        screen = 11;
        NET_Lizard.game.redraw();
        screen = savedScreen;
        try {
            Thread.sleep(1000L);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Draws a sheet region at the given opacity. With alpha support, getMaskedPixels converts the
     * region to ARGB, every opaque pixel gets alpha as its top byte, and drawRGB blends it.
     * Without alpha support the region is drawn opaque through a temporary clip. Running out of
     * memory for the pixel arrays just skips the draw.
     */
    private static void drawAlphaRegion(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width,
            int height, int alpha) {
        try {
            if (alphaSupported) {
                int size = width * height;
                int[] pixels = getMaskedPixels(image, srcX, srcY, width, height, 0);
                for (int k = 0; k < size; k++) {
                    // Transparent pixels stay 0, so only the sprite's shape is blended.
                    if (pixels[k] != 0 && (pixels[k] & ~0xffffff) != 0) {
                        pixels[k] = (pixels[k] & 0xffffff) + (alpha << 24);
                    }
                }
                // Through an ARGB image, which is clipped and blended where drawRGB may be neither.
                graphics.drawImage(Image.createRGBImage(pixels, width, height, true), x, y, 20);
                return;
            }
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            // Clipping to the region means that drawing the whole sheet, offset by the source
            // position, shows only that sprite; the caller's clip is restored afterwards.
            graphics.setClip(x, y, width, height);
            graphics.drawImage(image, x - srcX, y - srcY, 20);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            return;
        } catch (OutOfMemoryError e) {
            return;
        }
    }

    /**
     * Paints the game screen in layers: background, level, banner and HUD. On top comes either the
     * result panel with its softkeys, the free-look arrows, or the normal softkeys and cursor.
     * handlePointer runs last so taps are tested against the layout just drawn, before paint ends
     * the pointer frame.
     */
    private static void drawGame(Graphics graphics) {
        drawBackground(graphics);
        drawLevel(graphics);
        drawLevelBanner(graphics);
        drawHud(graphics);
        if (levelOver) {
            drawResultPanel(graphics, mainFont);
            if (levelWon) {
                Common.drawSoftkey(graphics, softkeyFont, texts[3][11], 0, 0, 0, false, true);
            } else {
                Common.drawSoftkey(graphics, softkeyFont, texts[2][5], 0, 0, 0, false, true);
            }
            // The second softkey is only offered when a later level exists.
            if (currentLevel < levelCount - 1) {
                Common.drawSoftkey(graphics, softkeyFont, texts[3][10], 1, 0, 0, false, true);
            }
        } else if (freeLook) {
            drawFreeLookArrows(graphics, centerX, screenHeight - (spriteHeight[54] << 1));
        } else {
            // The background-switch softkey is hidden when there is nothing to switch to.
            if (backgroundCount >= 2 && !paused) {
                Common.drawSoftkey(graphics, softkeyFont, texts[3][9], 0, 0, 0, false, true);
            }
            Common.drawSoftkey(graphics, softkeyFont, texts[3][10], 1, 0, 0, false, true);
            if (cursorImage != null) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                int width = cursorImage.getWidth();
                int height = cursorImage.getHeight();
                graphics.drawImage(cursorImage, centerX - (width >> 1),
                        screenHeight - (Common.softkeyHeight() >> 1) - (height >> 1), 20);
                // A tap on the cursor image becomes code 42, which handleInput uses to toggle free
                // look.
                if (!paused && isTapIn(centerX - (width >> 1), screenHeight - (Common.softkeyHeight() >> 1) - (height >> 1),
                        width, height)) {
                    keyCode = 42;
                    vibrateShort = true;
                }
            }
        }
        handlePointer();
    }

    /**
     * Draws the block's three sprite parts for its current frame, computed as animBase[type] +
     * animTable[type][animation*2] + tick. The parts are lowered by sinkOffset and by the integer
     * part of fallOffset. After a finished fall (fallOffset -1) nothing is drawn.
     */
    private static void drawBlock(Graphics graphics) {
        if (fallOffset == -1) {
            return;
        }
        int frame = animBase[entities[0][0]] + animTable[entities[0][0]][entities[0][1] << 1] + entities[0][2];
        for (int part = 0; part < 3; part++) {
            drawSprite(graphics, frameSprites[frame][part], blockScreenX + frameOffsetX[frame][part] - fromFixed(cameraX),
                    blockScreenY + frameOffsetY[frame][part] - fromFixed(cameraY) + sinkOffset + (fallOffset >> 8));
        }
    }

    /**
     * Draws the top bar and the bottom bar. The top bar shows attempts, moves and an hh:mm:ss
     * clock, using icons from the icon strip when it loaded and text labels otherwise. The clock
     * fields are laid out from the right edge leftwards, each one fieldWidth (the width of three
     * digits) left of the next, with a colon half a digit right of each field's anchor.
     */
    private static void drawHud(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(0, 0, hudWidth, hudHeight);
        graphics.setColor(16711680);
        graphics.drawLine(0, hudHeight, hudWidth, hudHeight);
        byte font = mainFont;
        int fieldWidth = Common.fonts[font].textWidth("000");
        int colonShift = Common.fonts[font].textWidth("0") >> 1;
        // Narrow screens pull the fields 3 pixels closer and the colons one pixel left.
        if (screenWidth <= 128) {
            colonShift--;
            fieldWidth -= 3;
        }
        hudTicks++;
        // attempts blink for a while at level start
        int showAttempts = hudTicks <= 50 && (hudTicks & 0xf) >= 8 && attempts[currentLevel] > 1 ? 0 : 1;
        if (hudIcons != null) {
            int attemptsX = hudPadding + hudIconWidth;
            int lineY = hudHeight >> 1;
            int attemptsTextX;
            if (showAttempts != 0) {
                drawHudIcon(graphics, 0, attemptsX, lineY);
                attemptsTextX = attemptsX + hudPadding;
                Common.fonts[font].drawText(graphics, pad3(attempts[currentLevel]), attemptsTextX, lineY, 6);
            } else {
                attemptsTextX = attemptsX + hudPadding;
            }
            int movesX = attemptsTextX + (fieldWidth + hudPadding + hudIconWidth);
            // Very wide screens centre the moves field instead of placing it right after attempts.
            if (screenWidth >= 640) {
                movesX = centerX - (fieldWidth + hudPadding + hudIconWidth >> 1);
            }
            drawHudIcon(graphics, 1, movesX, lineY);
            int movesTextX = movesX + hudPadding;
            Common.fonts[font].drawText(graphics, pad3(moves), movesTextX, lineY, 6);
            int secondsX = screenWidth - hudPadding;
            Common.fonts[font].drawText(graphics, secondsText, secondsX, lineY, 10);
            int minutesX = secondsX - fieldWidth;
            Common.fonts[font].drawText(graphics, ":", minutesX + colonShift, lineY, 3);
            Common.fonts[font].drawText(graphics, minutesText, minutesX, lineY, 10);
            int hoursX = minutesX - fieldWidth;
            Common.fonts[font].drawText(graphics, ":", hoursX + colonShift, lineY, 3);
            Common.fonts[font].drawText(graphics, hoursText, hoursX, lineY, 10);
            int clockWidth = Common.fonts[font].textWidth("00000000");
            // The clock icon sits left of an eight-digit-wide area measured from the right edge.
            int clockX = screenWidth - clockWidth - (hudPadding << 1);
            if (screenWidth <= 128) {
                clockX = screenWidth - clockWidth - hudPadding;
            }
            drawHudIcon(graphics, 2, clockX, lineY);
        } else {
            int attemptsX = hudPadding;
            int lineY = hudHeight >> 1;
            if (showAttempts != 0) {
                Common.fonts[font].drawText(graphics, texts[3][16], attemptsX, lineY, 6);
                int attemptsValueX = attemptsX + (Common.fonts[font].textWidth(texts[3][16]) + hudPadding);
                Common.fonts[font].drawText(graphics, Integer.toString(attempts[currentLevel]), attemptsValueX, lineY, 6);
            } else {
                Common.fonts[font].textWidth(texts[3][16]);
            }
            int movesX = centerX - (Common.fonts[font].textWidth(texts[3][14]) >> 1);
            Common.fonts[font].drawText(graphics, texts[3][14], movesX, lineY, 3);
            int movesValueX = movesX + ((Common.fonts[font].textWidth(texts[3][14]) >> 1) + hudPadding);
            Common.fonts[font].drawText(graphics, Integer.toString(moves), movesValueX, lineY, 6);
            int secondsX = screenWidth - hudPadding;
            Common.fonts[font].drawText(graphics, secondsText, secondsX, lineY, 10);
            int minutesX = secondsX - fieldWidth;
            Common.fonts[font].drawText(graphics, ":", minutesX + colonShift, lineY, 3);
            Common.fonts[font].drawText(graphics, minutesText, minutesX, lineY, 10);
            int hoursX = minutesX - fieldWidth;
            Common.fonts[font].drawText(graphics, ":", hoursX + colonShift, lineY, 3);
            Common.fonts[font].drawText(graphics, hoursText, hoursX, lineY, 10);
        }
        // The bottom bar is left out in free look so the arrows and the scene show there.
        if (!freeLook) {
            graphics.setColor(0);
            graphics.fillRect(0, screenHeight - Common.softkeyHeight(), screenWidth, Common.softkeyHeight());
            graphics.setColor(16711680);
            graphics.drawLine(0, screenHeight - Common.softkeyHeight() - 1, screenWidth,
                    screenHeight - Common.softkeyHeight() - 1);
        }
    }

    /**
     * Draws icon 0, 1 or 2 of the strip so that it ends at x, vertically centred on y. The clip
     * covers hudIconWidth pixels left of x, and the strip is shifted so the chosen segment falls
     * inside: for icon 1 the strip starts at x - 2w, so the clip from x - w to x shows strip
     * columns w to 2w.
     */
    private static void drawHudIcon(Graphics graphics, int icon, int x, int y) {
        graphics.setClip(x - hudIconWidth, y - (hudIconHeight >> 1), hudIconWidth, hudIconHeight);
        int offset = 0;
        switch (icon) {
            case 0:
                offset = hudIconWidth;
                break;
            case 1:
                offset = hudIconWidth << 1;
                break;
            case 2:
                offset = (hudIconWidth << 1) + hudIconWidth;
                break;
            default:
                break;
        }
        graphics.drawImage(hudIcons, x - offset, y, 6);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the block during the intro or a crash, raised by scatterOffset and jittered by the
     * shake.
     */
    private static void drawScatteredBlock(Graphics graphics) {
        int frame = animBase[entities[0][0]] + animTable[entities[0][0]][entities[0][1] << 1] + entities[0][2];
        for (int part = 0; part < 3; part++) {
            drawSprite(graphics, frameSprites[frame][part],
                    blockScreenX + frameOffsetX[frame][part] - fromFixed(cameraX) + shakeX,
                    blockScreenY + frameOffsetY[frame][part] - fromFixed(cameraY) - (scatterOffset >> 8) + shakeY);
        }
    }

    /**
     * Uses the scattered renderer whenever an intro or crash animation is running.
     */
    private static void drawLevel(Graphics graphics) {
        if (scatterPhase != 0) {
            drawScatteredEntities(graphics);
            return;
        }
        drawEntities(graphics);
    }

    private static void drawLevelBanner(Graphics graphics) {
        graphics.setClip(0, hudHeight, screenWidth, bannerHeight);
        graphics.setColor(16711680);
        if (alphaSupported) {
            GraphicsUtil.fillAlphaRect(graphics, screenWidth - bannerWidth, hudHeight + bannerOffset, bannerWidth,
                    bannerHeight, 16711680, 112);
        } else {
            graphics.fillRect(screenWidth - bannerWidth, hudHeight + bannerOffset, bannerWidth, bannerHeight);
        }
        graphics.drawRect(screenWidth - bannerWidth, hudHeight + bannerOffset, bannerWidth - 1, bannerHeight - 1);
        Common.fonts[mainFont].drawText(graphics,
                new StringBuffer().append(currentLevel + 1).append(" ").append(levelNames[currentLevel]).toString(),
                screenWidth - (bannerWidth >> 1), hudHeight + bannerOffset + (bannerHeight >> 1), 3);
    }

    private static void drawResultPanel(Graphics graphics, int font) {
        if (panelAlpha < 0) {
            return;
        }
        graphics.setColor(0);
        graphics.setClip(panelX, panelY, panelWidth, panelHeight);
        if (alphaSupported) {
            GraphicsUtil.fillAlphaRect(graphics, panelX, panelY, panelWidth, panelHeight, 0,
                    panelAlpha <= 112 ? panelAlpha : 112);
        } else {
            graphics.fillRect(panelX, panelY, panelWidth, panelHeight);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        for (int shadow = 0; shadow < 3; shadow++) {
            if (alphaSupported) {
                GraphicsUtil.fillAlphaRect(graphics, panelX + panelWidth + shadow, panelY + 1 + shadow, 1, panelHeight, 0,
                        panelAlpha <= 160 ? panelAlpha : 160);
                GraphicsUtil.fillAlphaRect(graphics, panelX + 1 + shadow, panelY + panelHeight + shadow, panelWidth, 1, 0,
                        panelAlpha <= 160 ? panelAlpha : 160);
            }
        }
        graphics.setColor(16711680);
        graphics.setClip(panelX, panelY, panelWidth, panelHeight);
        if (panelAlpha >= 112) {
            graphics.drawRect(panelX, panelY, panelWidth - 1, panelHeight - 1);
        }
        int textX = panelX + (panelWidth >> 1);
        int titleY = panelY + panelLineHeight;
        if (levelWon) {
            if (currentLevel + 1 == levelCount) {
                Common.fonts[font].drawText(graphics, texts[3][2], textX, titleY, 33);
            } else {
                Common.fonts[font].drawText(graphics, texts[3][0], textX, titleY, 33);
            }
        } else {
            Common.fonts[font].drawText(graphics, texts[3][3], textX, titleY, 33);
        }
        String movesText = pad3(moves);
        String timeText = new StringBuffer().append(hoursText).append(":").append(minutesText).append(":")
                .append(secondsText).toString();
        String scoreText;
        if (scoreRoll) {
            if (resultTicks < 10) {
                scoreText = "0000";
            } else if (resultTicks < 20) {
                scoreText = randomDigits(4);
            } else {
                scoreText = Integer.toString(score);
            }
        } else {
            scoreText = Integer.toString(score);
        }
        if (!levelWon) {
            scoreText = "0000";
        }
        int attemptsY = titleY + panelLineHeight;
        Common.fonts[font].drawText(graphics,
                new StringBuffer().append(texts[3][16]).append(" ").append(pad3(attempts[currentLevel])).toString(),
                textX, attemptsY, 33);
        int movesY = attemptsY + panelLineHeight;
        int movesHalf = Common.fonts[font].textWidth(new StringBuffer().append(texts[3][12]).append(" 000").toString()) >> 1;
        Common.fonts[font].drawText(graphics, texts[3][12], textX - movesHalf, movesY, 36);
        Common.fonts[font].drawText(graphics, movesText, textX + movesHalf, movesY, 40);
        int timeY = movesY + panelLineHeight;
        int timeHalf = Common.fonts[font]
                .textWidth(new StringBuffer().append(texts[3][13]).append(" 00:00:00").toString()) >> 1;
        Common.fonts[font].drawText(graphics, texts[3][13], textX - timeHalf, timeY, 36);
        Common.fonts[font].drawText(graphics, timeText, textX + timeHalf, timeY, 40);
        int scoreY = timeY + panelLineHeight;
        int scoreHalf = Common.fonts[font].textWidth(new StringBuffer().append(texts[3][18]).append(" 0000").toString()) >> 1;
        Common.fonts[font].drawText(graphics, texts[3][18], textX - scoreHalf, scoreY, 36);
        Common.fonts[font].drawText(graphics, scoreText, textX + scoreHalf, scoreY, 40);
        if (isTapIn(panelX, panelY, panelWidth, panelHeight)) {
            keyCode = 53;
        }
    }

    private static void drawEntities(Graphics graphics) {
        if (drawOrder == null) {
            return;
        }
        int camX = fromFixed(cameraX);
        int camY = fromFixed(cameraY);
        int count = drawCount;
        for (int k = 0; k < count; k++) {
            if (entities[drawOrder[k]][0] != -1) {
                if (drawOrder[k] == 0) {
                    drawBlock(graphics);
                } else {
                    drawEntity(graphics, drawOrder[k], entities[drawOrder[k]][6] - camX, entities[drawOrder[k]][7] - camY);
                }
            }
        }
    }

    private static void drawScatteredEntities(Graphics graphics) {
        if (drawOrder == null) {
            return;
        }
        int camX = fromFixed(cameraX);
        int camY = fromFixed(cameraY);
        int count = drawCount;
        int shiftX = 0;
        int shiftY = 0;
        if (scatterPhase == 1) {
            shiftX = shakeX;
            shiftY = shakeY;
        }
        for (int k = 0; k < count; k++) {
            int[] entity;
            if ((entity = entities[drawOrder[k]])[0] != -1) {
                if (drawOrder[k] == 0) {
                    drawScatteredBlock(graphics);
                } else {
                    drawEntity(graphics, drawOrder[k], entity[6] - camX + shiftX + (scatterX[entity[9]][entity[8]] >> 8),
                            entity[7] - camY + shiftY + (scatterY[entity[9]][entity[8]] >> 8));
                }
            }
        }
    }

    private static void drawTitle(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (titleImage != null) {
            graphics.drawImage(titleImage, centerX, centerY, 3);
        }
        if (titleImage2 != null) {
            graphics.drawImage(titleImage2, centerX, Common.fonts[softkeyFont].lineHeight(), 17);
        }
    }

    public static void drawSprite(Graphics graphics, int sprite, int x, int y) {
        if (sprite == 0) {
            return;
        }
        if (spriteSheets[spriteSheetIndex[sprite]] == null) {
            return;
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int drawX = x + spriteOffsetX[sprite];
        int drawY = y + spriteOffsetY[sprite];
        int width = spriteWidth[sprite];
        int height = spriteHeight[sprite];
        int visibleX = drawX;
        int visibleY = drawY;
        if (drawX < screenWidth && drawY < screenHeight && drawX + width >= 0 && drawY + height >= 0) {
            if (visibleX < clipX) {
                width -= clipX - visibleX;
                visibleX = clipX;
            }
            if (visibleY < clipY) {
                height -= clipY - visibleY;
                visibleY = clipY;
            }
            if (visibleX + width > clipX + clipWidth) {
                width = clipX + clipWidth - visibleX;
            }
            if (visibleY + height > clipY + clipHeight) {
                height = clipY + clipHeight - visibleY;
            }
            if (width > 0 && height > 0) {
                graphics.setClip(visibleX, visibleY, width, height);
                graphics.drawImage(spriteSheets[spriteSheetIndex[sprite]], drawX - spriteSrcX[sprite],
                        drawY - spriteSrcY[sprite], 20);
            }
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            return;
        }
    }

    static void drawBackground(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (backgroundImage != null) {
            graphics.drawImage(backgroundImage, 0, 0, 20);
        }
        if (alphaSupported && backgroundAlpha > 7) {
            GraphicsUtil.fillAlphaRect(graphics, 0, 0, screenWidth, screenHeight, 0, backgroundAlpha);
        }
    }

    private static void drawEntity(Graphics graphics, int index, int x, int y) {
        int[] entity = entities[index];
        int frame = animBase[entity[0]] + animTable[entity[0]][entity[1] << 1] + entity[2];
        for (int part = 0; part < 3; part++) {
            if (alphaSupported && entity[10] != 0 && entity[10] != 255) {
                short sprite = frameSprites[frame][part];
                if (spriteSheetIndex[sprite] >= 0) {
                    drawAlphaRegion(graphics, spriteSheets[spriteSheetIndex[sprite]],
                            x + frameOffsetX[frame][part] + spriteOffsetX[sprite],
                            y + frameOffsetY[frame][part] + spriteOffsetY[sprite], spriteSrcX[sprite], spriteSrcY[sprite],
                            spriteWidth[sprite], spriteHeight[sprite], entity[10]);
                }
            } else if (entity[5] == 0) {
                drawSprite(graphics, frameSprites[frame][part], x + frameOffsetX[frame][part], y + frameOffsetY[frame][part]);
            }
        }
        if (alphaSupported && entity[0] == 11 && entity[1] != 0) {
            drawAlphaRegion(graphics, spriteSheets[spriteSheetIndex[61]], x + spriteOffsetX[61], y + spriteOffsetY[61],
                    spriteSrcX[61], spriteSrcY[61], spriteWidth[61], spriteHeight[61], glowAlpha);
        }
    }

    final void paintLoadingNotice() {
        savedScreen = screen;
        screen = 8;
        redraw();
        screen = savedScreen;
    }

    private static void drawEnding(Graphics graphics) {
        drawBackground(graphics);
        if (Common.endingSprite != null) {
            for (int k = 0; k < endingSprites.length; k++) {
                int[] sprite = endingSprites[k];
                graphics.setClip(sprite[1], sprite[2], Common.endingSpriteWidth, Common.endingSpriteHeight);
                graphics.drawImage(Common.endingSprite, sprite[1] - sprite[0] * Common.endingSpriteWidth, sprite[2], 20);
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, centerY - (Common.softkeyHeight() >> 1), screenWidth, Common.softkeyHeight());
        Common.drawSoftkey(graphics, softkeyFont, texts[3][1], 2, 0, 0, true, true);
        graphics.setColor(0);
        graphics.fillRect(0, screenHeight - Common.softkeyHeight(), screenWidth, Common.softkeyHeight());
        graphics.setColor(16711680);
        graphics.drawLine(0, screenHeight - Common.softkeyHeight() - 1, screenWidth,
                screenHeight - Common.softkeyHeight() - 1);
        Common.drawSoftkey(graphics, softkeyFont, texts[3][11], 0, 0, 0, true, true);
    }

    static void fillTranslucentRect(Graphics graphics, int x, int y, int width, int height, int color, int alpha) {
        if (alphaSupported) {
            if (alpha > 0) {
                GraphicsUtil.fillAlphaRect(graphics, x, y, width, height, color, alpha);
            }
            return;
        }
        Common.fillDitheredRect(graphics, x, y, width, height, color, alpha);
    }

    private static void showDemoScreen() {
        inMenu = false;
        inGame = true;
        TrialManager.showOffer();
    }

    private static void showRecords() {
        // A level has released the menu images; the records are shown over the menu background.
        if (menuImages == null || menuImages[0] == null) {
            loadMenuImages();
        }
        InfoScreen.openRecords(menuImages[0]);
    }

    private static void openSiteUrl() {
        try {
            NET_Lizard.instance.platformRequest(siteUrl);
            inMenu = false;
            inGame = false;
            exitRequested = true;
            return;
        } catch (Exception e) {
            try {
                InfoScreen.showMessage(null, new StringBuffer().append(InfoScreen.texts[9][0]).append(siteUrl).toString());
                return;
            } catch (Exception e2) {
                return;
            }
        }
    }

    private static void openExtras() {
        if (demoVersion) {
            showDemoScreen();
            return;
        }
        InfoScreen.openExtras(menuImages[0]);
    }

    // 8-bit fixed point helpers
    private static int toFixed(int value) {
        if (value >= 0) {
            return value << 8;
        }
        return -(-value << 8);
    }

    private static String pad3(int value) {
        if (value < 10) {
            return new StringBuffer().append("00").append(value).toString();
        }
        if (value < 100) {
            return new StringBuffer().append("0").append(value).toString();
        }
        return new StringBuffer().append("").append(value).toString();
    }

    private static String randomDigits(int count) {
        StringBuffer buffer = new StringBuffer();
        for (int k = 0; k < count; k++) {
            buffer.append(Common.random(0, 9));
        }
        return buffer.toString();
    }

    private static int shiftSigned(int value, int bits) {
        if (value >= 0) {
            return value >> bits;
        }
        return -(-value >> bits);
    }

    private static int fromFixed(int value) {
        if (value >= 0) {
            return value >> 8;
        }
        return -(-value >> 8);
    }

    private static String formatTime(long millis) {
        int totalSeconds;
        int seconds = (totalSeconds = (int) (millis / 1000L)) % 60;
        int withoutSeconds;
        int minuteSeconds = (withoutSeconds = totalSeconds - seconds) % 3600;
        int hourSeconds = withoutSeconds - minuteSeconds;
        int minutes = minuteSeconds / 60;
        int hours = hourSeconds / 3600;
        StringBuffer part = new StringBuffer();
        StringBuffer full = new StringBuffer();
        if (hours <= 9) {
            part.append("0");
        }
        part.append(hours);
        full.append((Object) part).append(":");
        hoursText = part.toString();
        part.delete(0, part.length());
        if (minutes <= 9) {
            part.append("0");
        }
        part.append(minutes);
        full.append((Object) part).append(":");
        minutesText = part.toString();
        part.delete(0, part.length());
        if (seconds <= 9) {
            part.append("0");
        }
        part.append(seconds);
        full.append((Object) part);
        secondsText = part.toString();
        return full.toString();
    }

    public final void hideNotify() {
        if (inGame && !levelOver) {
            lastTickTime = 0L;
            if (!TrialManager.isShowing()) {
                paused = true;
                inGame = false;
            }
            suspendSound();
        }
    }

    static final String getBestTime(int level) {
        return formatTime(bestTimes[level]);
    }

    static final int getBestScore(int level) {
        return bestScores[level];
    }

    private void initScreenSize() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        Common.init(this, screenWidth, screenHeight);
    }

    private static void loadLevelIndex() {
        levelOffsets = new int[500];
        byte[] data;
        int length = (data = Common.loadBytes(Common.decode(encLevelsFile), -1)).length;
        // every level ends with a 0xB6 marker byte
        for (int k = 0; k < length; k++) {
            if ((data[k] & 0xff) == 182) {
                levelCount++;
                levelOffsets[levelCount] = k + 1;
            }
        }
        int[] offsets = new int[levelCount + 1];
        System.arraycopy(levelOffsets, 0, offsets, 0, offsets.length);
        levelOffsets = offsets;
        levelNames = new String[levelCount];
        for (int level = 0; level < levelCount; level++) {
            levelNames[level] = texts[4][level];
        }
    }

    private static void initBanner() {
        bannerWidth = Common.fonts[mainFont].textWidth(
                new StringBuffer().append(currentLevel + 1).append(" ").append(levelNames[currentLevel]).toString())
                + (bannerPadding << 1);
        bannerHeight = Common.fonts[mainFont].lineHeight() + (bannerPadding << 1);
        bannerOffset = -bannerHeight;
    }

    private static void initRecordArrays() {
        bestMoves = new int[levelCount];
        bestTimes = new long[levelCount];
        attempts = new int[levelCount];
        bestScores = new int[levelCount];
    }

    private static void countMusicTracks() {
        musicTrackCount = 0;
        for (int track = 0; track < soundCount; track++) {
            if (Common.loadBytes(new StringBuffer().append("/").append(track).append(Common.decode(encMusicSuffix)).toString(),
                    -1) == null) {
                if (Common.loadBytes(new StringBuffer().append("/").append(track).append(Common.decode(encMusicSuffixAlt))
                        .toString(), -1) == null) {
                    break;
                }
                musicTrackCount++;
            } else {
                musicTrackCount++;
            }
        }
        if (Common.loadBytes("/mm.png", -1) == null && musicTrackCount == 0) {
            musicAvailable = false;
        }
    }

    private static void findBackgrounds() {
        backgroundCount = 0;
        backgroundIndex = 0;
        backgroundIds = new byte[20];
        for (int id = 0; id < 20; id++) {
            if (Common.resources.readFile(new StringBuffer().append(Common.decode(encBackgroundPrefix)).append(pad2(id))
                    .append(Common.decode(encBackgroundSuffix)).toString(), -1) != null) {
                backgroundIds[backgroundCount] = (byte) id;
                backgroundCount++;
            } else {
                if (Common.resources.readFile(new StringBuffer().append(Common.decode(encBackgroundPrefix)).append(pad2(id))
                        .append(Common.decode(encImageSuffix)).toString(), -1) != null) {
                    backgroundIds[backgroundCount] = (byte) id;
                    backgroundCount++;
                }
            }
        }
        levelBackgrounds = new int[levelCount];
        if (backgroundCount > 0) {
            for (int level = 0; level < levelCount; level++) {
                levelBackgrounds[level] = level % backgroundCount;
            }
            return;
        }
    }

    private static int findExtraEntity(int x, int y) {
        for (int k = extraEntityCount - 1; k >= 0; k--) {
            int index = entityCount - k - 1;
            if (entities[index][8] == x && entities[index][9] == y) {
                return index;
            }
        }
        return -1;
    }

    private static void handleInput() {
        keyConsumed = true;
        if (!reachedExit && !falling) {
            if (scatterPhase != 0) {
                if (keyCode == 20 || keyCode == 53 || keyCode == 21) {
                    resetScatter();
                }
                keyCode = 0;
                return;
            }
            switch (keyCode) {
                case 1:
                case 50:
                    if (levelOver) {
                        return;
                    }
                    if (cameraFocus) {
                        cameraFocus = false;
                    }
                    if (freeLook) {
                        targetCameraY -= freeLookSpeed;
                        return;
                    }
                    if (onIce) {
                        pushOnIce(-1, 0);
                        return;
                    }
                    if (tryMove(blockState, blockX, blockY, -1, 0)) {
                        applyMove();
                    }
                    keyCode = 0;
                    return;
                case 2:
                case 52:
                    if (levelOver) {
                        return;
                    }
                    if (cameraFocus) {
                        cameraFocus = false;
                    }
                    if (freeLook) {
                        targetCameraX -= freeLookSpeed;
                        return;
                    }
                    if (onIce) {
                        pushOnIce(0, 1);
                        return;
                    }
                    if (tryMove(blockState, blockX, blockY, 0, 1)) {
                        applyMove();
                    }
                    keyCode = 0;
                    return;
                case 5:
                case 54:
                    if (levelOver) {
                        return;
                    }
                    if (cameraFocus) {
                        cameraFocus = false;
                    }
                    if (freeLook) {
                        targetCameraX += freeLookSpeed;
                        return;
                    }
                    if (onIce) {
                        pushOnIce(0, -1);
                        return;
                    }
                    if (tryMove(blockState, blockX, blockY, 0, -1)) {
                        applyMove();
                    }
                    keyCode = 0;
                    return;
                case 6:
                case 56:
                    if (levelOver) {
                        return;
                    }
                    if (cameraFocus) {
                        cameraFocus = false;
                    }
                    if (freeLook) {
                        targetCameraY += freeLookSpeed;
                        return;
                    }
                    if (onIce) {
                        pushOnIce(1, 0);
                        return;
                    }
                    if (tryMove(blockState, blockX, blockY, 1, 0)) {
                        applyMove();
                    }
                    keyCode = 0;
                    return;
                case 20:
                case 21:
                case 53:
                    if (levelOver) {
                        panelFadeDir = -1;
                        break;
                    }
                    if (freeLook) {
                        freeLook = !freeLook;
                        break;
                    }
                    nextBackground();
                    break;
                case 22:
                case 35:
                    lastTickTime = 0L;
                    if (levelOver) {
                        if (currentLevel < levelCount - 1) {
                            paused = true;
                            inGame = false;
                            levelOver = false;
                            pausedFromResult = true;
                        }
                    } else {
                        paused = true;
                        inGame = false;
                    }
                    keyCode = 0;
                    return;
                case 42:
                    if (levelOver) {
                        return;
                    }
                    freeLook = !freeLook;
                    if (freeLook) {
                        lastTickTime = 0L;
                        arrowAlpha = 0;
                    }
                    keyCode = 0;
                    return;
                case 48:
                    replayBanner();
                    break;
                case 49:
                    if (freeLook) {
                        targetCameraX -= freeLookSpeed;
                        targetCameraY -= freeLookSpeed;
                        return;
                    }
                    return;
                case 51:
                    if (freeLook) {
                        targetCameraX += freeLookSpeed;
                        targetCameraY -= freeLookSpeed;
                        return;
                    }
                    return;
                case 55:
                    if (freeLook) {
                        targetCameraX -= freeLookSpeed;
                        targetCameraY += freeLookSpeed;
                        return;
                    }
                    return;
                case 57:
                    if (freeLook) {
                        targetCameraX += freeLookSpeed;
                        targetCameraY += freeLookSpeed;
                        return;
                    }
                    return;
                default:
                    return;
            }
            keyCode = 0;
            return;
        }
    }

    protected final void keyPressed(int rawKey) {
        int key;
        if (TrialManager.handleKey(key = GraphicsUtil.mapKeyCode(rawKey))) {
            return;
        }
        if (InfoScreen.handleKey(key)) {
            return;
        }
        switch (screen) {
            case 6:
                {
                    // cheat input on the credits screen: '#', then a digit, then '5'
                    long now;
                    if ((now = System.currentTimeMillis()) - Common.cheatTime > 1000L) {
                        Common.cheatStage = 0;
                    }
                    if (Common.cheatStage == 0 && key == 35) {
                        Common.cheatTime = now;
                        Common.cheatStage = 1;
                        keyCode = 0;
                        break;
                    }
                    if (Common.cheatStage == 1) {
                        Common.cheatTime = now;
                        switch (key) {
                            case 50:
                                Common.cheatStage = 10;
                                keyCode = 0;
                                break;
                            case 55:
                                Common.cheatStage = 11;
                                keyCode = 0;
                                break;
                            case 56:
                                Common.cheatStage = 12;
                                keyCode = 0;
                                break;
                            case 57:
                                Common.cheatStage = 13;
                                keyCode = 0;
                                break;
                            default:
                                Common.cheatStage = 0;
                                break;
                        }
                        break;
                    }
                    if (Common.cheatStage >= 10 && key == 53) {
                        Common.cheats[Common.cheatStage - 10] = true;
                        Common.cheatStage = 0;
                    }
                    break;
                }
            case 10:
                screen = 1;
                levelOver = false;
                return;
            default:
                break;
        }
        keyCode = key;
        keyConsumed = false;
    }

    protected final void keyReleased(int rawKey) {
        GraphicsUtil.mapKeyCode(rawKey);
        if (TrialManager.handleKeyRelease()) {
            return;
        }
        if (InfoScreen.handleKeyRelease()) {
            return;
        }
        if (keyConsumed) {
            keyCode = 0;
            return;
        }
        keyReleasePending = true;
    }

    static final int getCompletedLevels() {
        return completedLevels;
    }

    static void loadExtraMenuIcons() {
        if (menuIcons == null) {
            menuIcons = new Image[4];
        }
        for (int k = 2; k < 4; k++) {
            menuIcons[k] = Common.loadImage(new StringBuffer().append(Common.decode(encMenuIconPrefix)).append(k).toString());
        }
    }

    private static void loadMenuIcons() {
        menuIcons = new Image[4];
        for (int k = 0; k < 2; k++) {
            menuIcons[k] = Common.loadImage(new StringBuffer().append(Common.decode(encMenuIconPrefix)).append(k).toString());
        }
        if (menuIcons[0] != null) {
            menuArrowHalfWidth = menuIcons[0].getWidth() >> 1;
        }
    }

    private static void startLevel(int level, boolean resume, boolean withLoading) {
        Common.resetMenu();
        if (backgroundFade) {
            backgroundAlpha = 255;
        } else {
            backgroundAlpha = 0;
        }
        hudTicks = 0;
        footerImage = null;
        backgroundFadeDir = -1;
        resultTicks = 0;
        panelAlpha = -1;
        showLoading = withLoading;
        drawOrder = null;
        clearSwitches();
        lastTickTime = 0L;
        fallStarted = false;
        falling = false;
        fallOffset = 0;
        levelOver = false;
        freeLook = false;
        elapsedTime = 0L;
        score = 10000;
        hoursText = "00";
        minutesText = "00";
        secondsText = "00";
        reachedExit = false;
        sinkOffset = 0;
        moves = 0;
        blockLength = 2;
        if (withLoading) {
            int barY = screenHeight - (screenHeight >> 2);
            int barWidth = screenWidth - 20;
            screen = 3;
            Common.initLoading(26, 0, 10, barY, barWidth, 10, null, texts[0][6]);
        }
        Common.advanceLoading(1);
        loadBackground();
        Common.advanceLoading(1);
        cursorImage = Common.loadImage("cursor");
        Common.advanceLoading(1);
        loadSpriteSheets();
        Common.advanceLoading(1);
        Common.advanceLoading(1);
        Common.advanceLoading(1);
        loadLevel(level);
        // The continue point puts the block back where it was after the level has placed it.
        if (resume) {
            loadData((byte) 3);
            entities[0][1] = blockState;
            entities[0][8] = blockX;
            entities[0][9] = blockY;
            updateBlockPosition(blockX, blockY);
        }
        Common.advanceLoading(1);
        Common.advanceLoading(1);
        Common.advanceLoading(1);
        loadFrames();
        Common.advanceLoading(1);
        Common.advanceLoading(1);
        Common.advanceLoading(1);
        loadAnimations();
        Common.advanceLoading(1);
        Common.advanceLoading(1);
        Common.advanceLoading(1);
        updateCamera(true);
        Common.advanceLoading(1);
        Common.advanceLoading(1);
        Common.advanceLoading(1);
        attempts[level]++;
        saveData((byte) 2);
        Common.advanceLoading(1);
        Common.advanceLoading(1);
        Common.advanceLoading(1);
        saveData((byte) 3);
        updateScore();
        Common.advanceLoading(1);
        Common.advanceLoading(1);
        startScatter(false);
        Common.advanceLoading(1);
        initBanner();
        replayBanner();
        Common.advanceLoading(1);
        loadHudIcons();
        Common.advanceLoading(1);
        Common.collectGarbage();
        playRandomMusic();
        long now;
        sleepRemaining((now = System.currentTimeMillis()) + 300L, now);
        screen = 2;
        keyCode = 0;
    }

    private static void addExitDecorations(int x, int y) {
        extraEntityCount = 0;
        if (isFloorCell(x, y - 1)) {
            entities[entityCount] = new int[11];
            entities[entityCount][0] = 16;
            entities[entityCount][3] = -1;
            entities[entityCount][6] = x * cellDxPerCol - (y - 1) * cellDxPerRow;
            entities[entityCount][7] = x * cellDyPerCol + (y - 1) * cellDyPerRow;
            entities[entityCount][8] = x;
            entities[entityCount][9] = y - 1;
            entityCount++;
            extraEntityCount++;
        }
        if (isFloorCell(x + 1, y)) {
            entities[entityCount] = new int[11];
            entities[entityCount][0] = 17;
            entities[entityCount][3] = -1;
            entities[entityCount][6] = (x + 1) * cellDxPerCol - y * cellDxPerRow;
            entities[entityCount][7] = (x + 1) * cellDyPerCol + y * cellDyPerRow;
            entities[entityCount][8] = x + 1;
            entities[entityCount][9] = y;
            entityCount++;
            extraEntityCount++;
        }
        if (isFloorCell(x, y + 1)) {
            entities[entityCount] = new int[11];
            entities[entityCount][0] = 18;
            entities[entityCount][3] = -1;
            entities[entityCount][6] = x * cellDxPerCol - (y + 1) * cellDxPerRow;
            entities[entityCount][7] = x * cellDyPerCol + (y + 1) * cellDyPerRow;
            entities[entityCount][8] = x;
            entities[entityCount][9] = y + 1;
            entityCount++;
            extraEntityCount++;
        }
        if (isFloorCell(x - 1, y)) {
            entities[entityCount] = new int[11];
            entities[entityCount][0] = 19;
            entities[entityCount][3] = -1;
            entities[entityCount][6] = (x - 1) * cellDxPerCol - y * cellDxPerRow;
            entities[entityCount][7] = (x - 1) * cellDyPerCol + y * cellDyPerRow;
            entities[entityCount][8] = x - 1;
            entities[entityCount][9] = y;
            entityCount++;
            extraEntityCount++;
        }
    }

    private static void loadHudIcons() {
        hudIcons = Common.loadImage("/ic.png");
        if (hudIcons != null) {
            hudIconWidth = hudIcons.getWidth() / 3;
            hudIconHeight = hudIcons.getHeight();
        }
    }

    private static void loadLevel(int level) {
        byte[] allLevels = Common.loadBytes(Common.decode(encLevelsFile), -1);
        byte[] data = new byte[levelOffsets[level + 1] - levelOffsets[level] - 1];
        System.arraycopy(allLevels, levelOffsets[level], data, 0, data.length);
        mapRows = data[0];
        mapCols = (data.length - 0 - 1) / mapRows >> 1;
        cellMap = new int[mapRows][mapCols];
        int position = 1;
        for (int col = 0; col < mapCols; col++) {
            for (int row = mapRows - 1; row >= 0; row--) {
                cellMap[row][col] = ((data[position++] & 0xff) << 8) + (data[position++] & 0xff);
            }
        }
        buildEntities();
        cameraMinX = -(mapRows - 1) * cellDxPerRow - centerX;
        cameraMaxX = (mapCols - 1) * cellDxPerCol - centerX;
        cameraMinY = -centerY;
        cameraMaxY = (mapCols - 1) * cellDyPerCol + (mapRows - 1) * cellDyPerRow - centerY;
    }

    private static void loadMenuImages() {
        menuImages = new Image[3];
        for (int k = 0; k < 3; k++) {
            try {
                try {
                    try {
                        menuImages[k] = Common.loadImage(new StringBuffer().append("/m").append(k).append(".png").toString());
                    } catch (Exception e) {}
                    try {
                        if (k == 0 && menuImages[k] == null) {
                            menuImages[k] = Common.loadImage(new StringBuffer().append("/m").append(k).append(".jpg").toString());
                        }
                    } catch (Exception e) {}
                    try {
                        if (k >= 0 && k <= 1 && menuImages[k] != null) {
                            menuImages[k] = flattenImage(menuImages[k]);
                        }
                        if (k == 0 && menuImages[k] != null
                                && (menuImages[k].getWidth() < screenWidth || menuImages[k].getHeight() < screenHeight)) {
                            menuImages[k] = scaleImageToSize(menuImages[k], screenWidth, screenHeight, 0);
                        }
                        if (k == 1 && menuImages[k] != null && menuImages[k].getWidth() < screenWidth) {
                            menuImages[k] = scaleImageToSize(menuImages[k], screenWidth, menuImages[k].getHeight(), 0);
                        }
                    } catch (OutOfMemoryError e) {}
                } catch (OutOfMemoryError e) {}
            } catch (Exception e) {}
        }
    }

    private static void loadFooterImage() {
        footerImage = Common.loadImage(Common.decode(encFooterImageFile));
    }

    private static void loadSpriteSheets() {
        int index = 0;
        spriteSheets = null;
        spriteSheets = new Image[20];
        for (; index < 20; index++) {
            loadSpriteSheet(index);
        }
    }

    private static void loadSpriteTable() {
        int position = 0;
        byte[] data;
        int count;
        spriteSrcX = new short[(count = (data = Common.loadBytes(Common.decode(encSpriteTableFile), -1)).length / 7) + 1];
        spriteSrcY = new short[count + 1];
        spriteWidth = new short[count + 1];
        spriteHeight = new short[count + 1];
        spriteOffsetX = new short[count + 1];
        spriteOffsetY = new short[count + 1];
        spriteSheetIndex = new byte[count + 1];
        spriteSheetIndex[0] = -1;
        for (int sprite = 1; sprite < count + 1; sprite++) {
            spriteSrcX[sprite] = (short) (data[position++] & 0xff);
            spriteSrcY[sprite] = (short) (data[position++] & 0xff);
            spriteWidth[sprite] = (short) (data[position++] & 0xff);
            spriteHeight[sprite] = (short) (data[position++] & 0xff);
            spriteOffsetX[sprite] = data[position++];
            spriteOffsetY[sprite] = data[position++];
            spriteSheetIndex[sprite] = data[position++];
        }
    }

    private static void loadTexts() {
        texts = Common.loadStrings(Common.decode(encStringsFile));
        if (texts == null) {
            NET_Lizard.quit();
            return;
        }
        int group = 1;
        while (group <= 2) {
            int widest = 0;
            String[] lines = texts[group];
            int line = 0;
            while (true) {
                if (line >= lines.length) {
                    switch (group) {
                        case 1:
                            menuTextWidth = widest;
                            break;
                        case 2:
                            pauseMenuTextWidth = widest;
                            break;
                        default:
                            break;
                    }
                    group++;
                    break;
                }
                int width;
                if ((width = Common.fonts[mainFont].textWidth(lines[line])) > widest) {
                    widest = width;
                }
                line++;
            }
        }
    }

    private static void loadBackground() {
        if (backgroundCount == 0) {
            return;
        }
        backgroundIndex = levelBackgrounds[currentLevel];
        backgroundImage = null;
        try {
            try {
                backgroundImage = Common.loadImage(new StringBuffer().append(Common.decode(encBackgroundPrefix))
                        .append(pad2(backgroundIds[backgroundIndex])).append(Common.decode(encBackgroundSuffix)).toString());
            } catch (Exception e) {}
            if (backgroundImage == null) {
                try {
                    backgroundImage = Common.loadImage(new StringBuffer().append(Common.decode(encBackgroundPrefix))
                            .append(pad2(backgroundIds[backgroundIndex])).append(Common.decode(encImageSuffix)).toString());
                } catch (Exception e) {}
            }
            try {
                backgroundImage = flattenImage(backgroundImage);
                return;
            } catch (OutOfMemoryError e) {}
            return;
        } catch (OutOfMemoryError e) {
            backgroundImage = null;
            return;
        }
    }

    private static void buildEntities() {
        entities = new int[mapCols * mapRows + 1 + 4][];
        entityCount = 1;
        int exitX = 0;
        int exitY = 0;
        int startCells = 0;
        int[] startRows = new int[blockLength];
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                entities[entityCount] = new int[11];
                switch (cellMap[row][col] & 0xff00) {
                    case 256:
                        cellMap[row][col] = addHideSwitch(col, row, cellMap[row][col]);
                        break;
                    case 512:
                        cellMap[row][col] = addShowSwitch(col, row, cellMap[row][col]);
                        if ((cellMap[row][col] & 0xf) != 9) {
                            entities[entityCount][5] = 1;
                        }
                        break;
                    case 768:
                        {
                            addHideSwitch(col, row, cellMap[row][col]);
                            cellMap[row][col] = addShowSwitch(col, row, cellMap[row][col]);
                        }
                        // falls through
                    case 1792:
                        cellMap[row][col] = addSecondToggleSwitch(col, row, cellMap[row][col]);
                        break;
                    case 1024:
                        cellMap[row][col] = addTeleport(col, row, cellMap[row][col]);
                        break;
                    case 1280:
                        cellMap[row][col] -= 1280;
                        startRows[startCells] = row;
                        startCells++;
                        blockX = col;
                        blockY = row;
                        break;
                    case 1536:
                        cellMap[row][col] = addToggleSwitch(col, row, cellMap[row][col]);
                        break;
                    default:
                        break;
                }
                entities[entityCount][0] = cellMap[row][col] & 0xf;
                entities[entityCount][4] = (cellMap[row][col] & 0xf0) >> 4;
                if (entities[entityCount][0] == 0) {
                    entities[entityCount][0] = -1;
                }
                entities[entityCount][3] = -1;
                switch (entities[entityCount][0]) {
                    case 3:
                        exitX = col;
                        exitY = row;
                        break;
                    default:
                        break;
                }
                cellMap[row][col] = entityCount;
                entities[entityCount][6] = col * cellDxPerCol - row * cellDxPerRow;
                entities[entityCount][7] = col * cellDyPerCol + row * cellDyPerRow;
                entities[entityCount][8] = col;
                entities[entityCount][9] = row;
                entityCount++;
            }
        }
        if (startCells == 1) {
            blockState = 0;
        } else if (startRows[0] == startRows[1]) {
            blockState = 1;
        } else {
            blockState = 2;
        }
        entities[0] = new int[11];
        entities[0][1] = blockState;
        entities[0][3] = -1;
        updateBlockPosition(blockX, blockY);
        entities[0][6] = blockScreenX;
        entities[0][7] = blockScreenY;
        entities[0][8] = blockX;
        entities[0][9] = blockY;
        addExitDecorations(exitX, exitY);
    }

    private static void loadFrames() {
        int position = 0;
        byte[] data;
        int count;
        frameOffsetX = new short[count = (data = Common.loadBytes(Common.decode(encFrameFile), -1)).length / 9][3];
        frameOffsetY = new short[count][3];
        frameSprites = new short[count][3];
        for (int frame = 0; frame < count; frame++) {
            for (int part = 0; part < 3; part++) {
                frameOffsetX[frame][part] = data[position++];
                frameOffsetY[frame][part] = data[position++];
                frameSprites[frame][part] = data[position++];
            }
        }
    }

    private static void loadAnimations() {
        int position = 0;
        byte[] data;
        int count;
        animTable = new short[count = (data = Common.loadBytes(Common.decode(encAnimFile), -1)).length / 31][30];
        animBase = new short[count];
        for (int type = 0; type < count; type++) {
            for (int k = 0; k < 31; k++) {
                if (k == 0) {
                    animBase[type] = data[position++];
                } else {
                    animTable[type][k - 1] = data[position++];
                }
            }
        }
    }

    private static void loadStep(int step) {
        switch (step) {
            case 0:
                if (screenWidth >= 360) {
                    hudPadding = 8;
                    cellWidth = 74;
                    cellHeight = 27;
                    cellDxPerCol = 17;
                    cellDyPerCol = 27;
                    cellDxPerRow = 55;
                    cellDyPerRow = 9;
                    Common.arrowMargin = 6;
                    Common.marqueeStep = 23;
                    Common.marqueeGap = 45;
                    Common.marqueeXOffsets[0] = -12;
                    Common.marqueeXOffsets[1] = 7;
                    Common.marqueeXOffsets[2] = 21;
                    Common.marqueeXOffsets[3] = 36;
                    return;
                }
                if (screenWidth >= 240) {
                    hudPadding = 8;
                    cellWidth = 46;
                    cellHeight = 18;
                    cellDxPerCol = 11;
                    cellDyPerCol = 18;
                    cellDxPerRow = 35;
                    cellDyPerRow = 5;
                    Common.arrowMargin = 6;
                    Common.marqueeStep = 15;
                    Common.marqueeGap = 30;
                    Common.marqueeXOffsets[0] = -8;
                    Common.marqueeXOffsets[1] = 4;
                    Common.marqueeXOffsets[2] = 14;
                    Common.marqueeXOffsets[3] = 24;
                    return;
                }
                if (screenWidth >= 176) {
                    hudPadding = 4;
                    cellWidth = 32;
                    cellHeight = 16;
                    cellDxPerCol = 8;
                    cellDyPerCol = 12;
                    cellDxPerRow = 24;
                    cellDyPerRow = 4;
                    Common.arrowMargin = 4;
                    Common.marqueeStep = 11;
                    Common.marqueeGap = 21;
                    Common.marqueeXOffsets[0] = -6;
                    Common.marqueeXOffsets[1] = 3;
                    Common.marqueeXOffsets[2] = 14;
                    Common.marqueeXOffsets[3] = 17;
                    break;
                }
                hudPadding = 4;
                cellWidth = 23;
                cellHeight = 12;
                cellDxPerCol = 6;
                cellDyPerCol = 9;
                cellDxPerRow = 17;
                cellDyPerRow = 3;
                Common.arrowMargin = 2;
                Common.marqueeStep = 8;
                Common.marqueeGap = 15;
                Common.marqueeXOffsets[0] = -4;
                Common.marqueeXOffsets[1] = 3;
                Common.marqueeXOffsets[2] = 7;
                Common.marqueeXOffsets[3] = 13;
                return;
            case 1:
                loadSpriteTable();
                return;
            case 2:
                loadFooterImage();
                return;
            case 3:
                loadMenuIcons();
                return;
            case 4:
                loadSpriteSheet(9);
                return;
            case 5:
                {
                    hudWidth = screenWidth;
                    hudHeight = Common.fonts[mainFont].lineHeight() << 1;
                    byte font = mainFont;
                    panelWidth = Common.fonts[font].textWidth(texts[3][12]) + Common.fonts[font].textWidth("0") * 10;
                    panelX = screenWidth - panelWidth >> 1;
                    panelLineHeight = Common.fonts[font].lineHeight() << 1;
                    if (screenHeight <= 220) {
                        panelLineHeight -= Common.fonts[font].lineHeight() >> 1;
                    }
                    panelHeight = panelLineHeight * 5 + (panelLineHeight >> 1);
                    if (panelHeight > centerY) {
                        panelHeight = centerY;
                        panelLineHeight = (panelHeight - Common.fonts[font].lineHeight() * 5) / 6
                                + Common.fonts[font].lineHeight();
                    }
                    panelY = screenHeight - panelHeight >> 1;
                    return;
                }
            case 6:
                loadLevelIndex();
                return;
            case 7:
                findBackgrounds();
                return;
            case 8:
                countMusicTracks();
                return;
            case 9:
                initRecordArrays();
                return;
            case 10:
                loadData((byte) 0);
                return;
            case 11:
                setVolume(volume);
                return;
            case 12:
                loadData((byte) 1);
                return;
            case 13:
                loadData((byte) 2);
                break;
            default:
                break;
        }
    }

    private final void update() {
        if (!inMenu && !paused) {
            updateResult();
            if (levelOver) {
                return;
            }
            updateBackgroundFade();
            if (scatterPhase != 0) {
                sortEntities();
                updateScatter();
                return;
            }
            updateTimer();
            updateGlow();
            updateFades();
            updateAnimations();
            updateExit();
            updateFall();
            updateTeleport();
            updateCamera(false);
            updateCameraFocus();
            sortEntities();
            updateBanner();
            updateArrows();
            updateSlider();
            updateIce();
            return;
        }
    }

    private void updateResult() {
        if (!levelOver) {
            return;
        }
        if (panelFadeDir == 0) {
            resultTicks++;
        }
        if (panelFadeDir != 0) {
            panelAlpha += panelFadeDir << 4;
            if (panelAlpha > 255) {
                panelAlpha = 255;
                panelFadeDir = 0;
                return;
            }
            if (panelAlpha < 0) {
                panelAlpha = -1;
                panelFadeDir = 0;
                redraw();
                if (levelWon) {
                    saveRecord();
                    if (currentLevel >= levelCount - 1) {
                        runEnding();
                        return;
                    }
                    if (demoVersion) {
                        showDemoScreen();
                        return;
                    }
                    currentLevel++;
                    if (currentLevel + 1 > unlockedLevels) {
                        unlockedLevels = currentLevel + 1;
                    }
                    startLevel(currentLevel, false, true);
                } else {
                    paintLoadingNotice();
                    startLevel(currentLevel, false, false);
                }
            }
        }
    }

    private static void updateAnimations() {
        int length = entities.length;
        for (int k = 0; k < length; k++) {
            if (entities[k] != null && entities[k][0] != -1) {
                int[] entity;
                if ((entity = entities[k])[3] != -1) {
                    entity[1] = entity[3];
                    entity[3] = -1;
                    entity[2] = 0;
                } else {
                    entity[2]++;
                    if (entity[2] >= animTable[entity[0]][(entity[1] << 1) + 1]) {
                        entity[2] = 0;
                        switch (entity[0]) {
                            case 0:
                                switch (entity[1]) {
                                    case 3:
                                    case 5:
                                    case 12:
                                    case 14:
                                        entity[1] = 2;
                                        continue;
                                    case 4:
                                    case 6:
                                    case 7:
                                    case 9:
                                        entity[1] = 1;
                                        continue;
                                    case 8:
                                    case 10:
                                    case 11:
                                    case 13:
                                        entity[1] = 0;
                                        continue;
                                    default:
                                        continue;
                                }
                            case 4:
                            case 11:
                            case 12:
                                switch (entity[1]) {
                                    case 1:
                                        entity[1] = 2;
                                        continue;
                                    case 3:
                                        entity[1] = 0;
                                        continue;
                                    default:
                                        continue;
                                }
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    private static void updateArrows() {
        int distanceX = targetCameraX - cameraX;
        int distanceY = targetCameraY - cameraY;
        int stepX = shiftSigned(distanceX, 8);
        int stepY = shiftSigned(distanceY, 8);
        if (stepX > 0) {
            if (arrowShiftX < 0) {
                arrowShiftX = 1;
            }
            arrowShiftX += arrowStepX;
            if (arrowShiftX >= arrowShiftMax || arrowShiftX <= 0) {
                arrowStepX = -arrowStepX;
            }
        } else if (stepX < 0) {
            if (arrowShiftX > 0) {
                arrowShiftX = -1;
            }
            arrowShiftX += arrowStepX;
            if (arrowShiftX <= -arrowShiftMax || arrowShiftX >= 0) {
                arrowStepX = -arrowStepX;
            }
        } else {
            arrowShiftX = 0;
        }
        if (stepY > 0) {
            if (arrowShiftY < 0) {
                arrowShiftY = 1;
            }
            arrowShiftY += arrowStepY;
            if (arrowShiftY >= arrowShiftMax || arrowShiftY <= 0) {
                arrowStepY = -arrowStepY;
            }
            return;
        }
        if (stepY < 0) {
            if (arrowShiftY > 0) {
                arrowShiftY = -1;
            }
            arrowShiftY += arrowStepY;
            if (arrowShiftY <= -arrowShiftMax || arrowShiftY >= 0) {
                arrowStepY = -arrowStepY;
            }
            return;
        }
        arrowShiftY = 0;
    }

    private static void updateGlow() {
        glowAlpha += glowStep << 4;
        if (glowAlpha >= 255 || glowAlpha <= 0) {
            glowStep = -glowStep;
            if (glowAlpha >= 255) {
                glowAlpha = 255;
            }
            if (glowAlpha <= 0) {
                glowAlpha = 0;
            }
        }
    }

    private static void updateCameraFocus() {
        if (cameraFocus && targetCameraX == cameraX && targetCameraY == cameraY) {
            focusTicks++;
            if (focusTicks > 5) {
                cameraFocus = false;
            }
        }
    }

    private static void updateScatter() {
        switch (scatterPhase) {
            case 1:
                shakeX = Common.random(-3, 3);
                shakeY = Common.random(-2, 2);
                shakeTicks++;
                if (shakeTicks > 5) {
                    shakeY = 0;
                    shakeX = 0;
                    shakeTicks = 0;
                    scatterPhase = 0;
                    resetScatter();
                }
                break;
            case 2:
                scatterOffset -= 5120;
                if (scatterOffset < 0) {
                    scatterOffset = 0;
                    scatterPhase = 1;
                    vibrateCrash();
                    return;
                }
                break;
            case 3:
                {
                    int settled = 1;
                    for (int row = 0; row < mapRows; row++) {
                        for (int col = 0; col < mapCols; col++) {
                            if (scatterX[row][col] != 0 || scatterY[row][col] != 0) {
                                settled = 0;
                            }
                            scatterX[row][col] -= shiftSigned(scatterX[row][col], 2);
                            scatterY[row][col] -= shiftSigned(scatterY[row][col], 2);
                            if (scatterX[row][col] > -512 && scatterX[row][col] < 512) {
                                scatterX[row][col] = 0;
                            }
                            if (scatterY[row][col] > -512 && scatterY[row][col] < 512) {
                                scatterY[row][col] = 0;
                            }
                        }
                    }
                    if (settled != 0) {
                        scatterPhase = 2;
                        return;
                    }
                    break;
                }
            default:
                break;
        }
    }

    private static void updateFall() {
        if (!falling) {
            return;
        }
        if (entities[0][1] >= 3) {
            return;
        }
        if (!fallStarted) {
            fallStarted = true;
            switch (blockState) {
                case 1:
                    {
                        boolean firstInMap;
                        boolean firstHole = isHole(firstInMap = inMap(blockX, blockY), blockX, blockY);
                        boolean secondInMap;
                        boolean secondHole = isHole(secondInMap = inMap(blockX - 1, blockY), blockX - 1, blockY);
                        if (!firstHole && firstInMap || !secondHole && secondInMap) {
                            if (!firstHole && firstInMap) {
                                if (!secondHole && secondInMap) {
                                    break;
                                }
                                blockState = 0;
                                entities[0][3] = 0;
                                blockX--;
                                break;
                            }
                            blockState = 0;
                            entities[0][3] = 0;
                        }
                        break;
                    }
                case 2:
                    {
                        boolean firstInMap;
                        boolean firstHole = isHole(firstInMap = inMap(blockX, blockY), blockX, blockY);
                        boolean secondInMap;
                        boolean secondHole = isHole(secondInMap = inMap(blockX, blockY - 1), blockX, blockY - 1);
                        if (!firstHole && firstInMap || !secondHole && secondInMap) {
                            if (!firstHole && firstInMap) {
                                if (!secondHole && secondInMap) {
                                    break;
                                }
                                blockState = 0;
                                entities[0][3] = 0;
                                blockY--;
                                break;
                            }
                            blockState = 0;
                            entities[0][3] = 0;
                        }
                        break;
                    }
                default:
                    break;
            }
            updateBlockPosition(blockX, blockY);
        }
        if (fallOffset == -1) {
            panelFadeDir = 1;
            levelOver = true;
            levelWon = false;
            falling = false;
            return;
        }
        if (fallOffset == 0) {
            fallOffset = 300;
            shakeTicks = 0;
        } else {
            fallOffset += 300 + (fallOffset >> 2);
        }
        if (blockScreenY - (spriteHeight[16] << 1) - fromFixed(cameraY) + (fallOffset >> 8) > screenHeight) {
            vibrateCrash();
            startScatter(true);
            scatterPhase = 1;
            fallOffset = -1;
        }
    }

    private static void updateExit() {
        if (!reachedExit) {
            return;
        }
        if (entities[0][1] != 0) {
            return;
        }
        if (sinkOffset == spriteHeight[16] - spriteHeight[5]) {
            try {
                Thread.sleep(200L);
            } catch (Exception e) {}
            winLevel();
            return;
        }
        sinkOffset += 6;
        if (sinkOffset > spriteHeight[16] - spriteHeight[5]) {
            sinkOffset = spriteHeight[16] - spriteHeight[5];
        }
    }

    private static void updateTeleport() {
        if (!teleporting) {
            return;
        }
        if (entities[0][1] >= 3) {
            return;
        }
        if (teleportPhase == 0) {
            sinkOffset += 6;
            if (sinkOffset > spriteHeight[16] - spriteHeight[5]) {
                sinkOffset = spriteHeight[16] - spriteHeight[5];
                teleportPhase = 1;
                pendingMove[0] = entities[0][1];
                pendingMove[1] = teleportX;
                pendingMove[2] = teleportY;
                applyMove();
            }
            return;
        }
        sinkOffset -= 6;
        if (sinkOffset < 0) {
            sinkOffset = 0;
            teleporting = false;
            teleportPhase = 0;
        }
    }

    private static void updateSlider() {
        if (onSlider) {
            subOffsetX += 50 * slideDirX;
            subOffsetY += 50 * slideDirY;
            normalizeSubOffset();
            if (!inMap(blockX, blockY) || entities[cellMap[blockY][blockX]][0] != 15) {
                onSlider = false;
                subOffsetY = 0;
                subOffsetX = 0;
            }
            pendingMove[0] = blockState;
            pendingMove[1] = blockX;
            pendingMove[2] = blockY;
            applyMove();
        }
    }

    private static void updateBanner() {
        if (bannerShownAt == 0L) {
            bannerOffset++;
            if (bannerOffset >= 0) {
                bannerOffset = 0;
                bannerShownAt = System.currentTimeMillis();
            }
            return;
        }
        if (System.currentTimeMillis() - bannerShownAt > 3000L && bannerOffset > -bannerHeight) {
            bannerOffset--;
        }
    }

    private static void updateBackgroundFade() {
        if (!backgroundFade) {
            return;
        }
        if (backgroundFadeDir != 0) {
            backgroundAlpha += backgroundFadeDir * 30;
            if (backgroundAlpha >= 255) {
                backgroundAlpha = 255;
                backgroundFadeDir = -1;
                switchBackground();
                return;
            }
            if (backgroundAlpha <= 0) {
                backgroundAlpha = 0;
                backgroundFadeDir = 0;
            }
        }
    }

    // orders the cells for painting so that the block is drawn between the right rows or columns
    private static void sortEntities() {
        if (drawOrder == null) {
            drawOrder = new int[entityCount];
        }
        drawCount = 0;
        int animation;
        switch (animation = entities[0][1]) {
            case 0:
            case 1:
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                {
                    int blockIndex = mapCols * blockY + blockX;
                    if (animation == 6) {
                        blockIndex++;
                    }
                    if (animation == 10) {
                        blockIndex += 2;
                    }
                    if (animation == 7) {
                        blockIndex += mapCols;
                    }
                    if (subOffsetX > 0 || subOffsetY > 0) {
                        blockIndex += mapCols << 1;
                    }
                    addRowsToDrawOrder(0, blockIndex);
                    drawOrder[drawCount++] = 0;
                    addRowsToDrawOrder(blockIndex + 1, Integer.MAX_VALUE);
                    break;
                }
            case 2:
            case 3:
            case 5:
            case 11:
            case 12:
            case 13:
            case 14:
                {
                    int blockIndex = mapRows * blockX + blockY;
                    if (animation == 3) {
                        blockIndex++;
                    }
                    if (animation == 11) {
                        blockIndex += 2;
                    }
                    if (subOffsetX > 0 || subOffsetY > 0) {
                        blockIndex += mapRows << 1;
                    }
                    addColumnsToDrawOrder(0, blockIndex);
                    drawOrder[drawCount++] = 0;
                    addColumnsToDrawOrder(blockIndex + 1, Integer.MAX_VALUE);
                    break;
                }
            default:
                break;
        }
        moveRaisedToFront();
    }

    private static void updateTimer() {
        if (freeLook) {
            return;
        }
        long delta;
        if (lastTickTime == 0L) {
            delta = 0L;
            lastTickTime = System.currentTimeMillis();
        } else {
            delta = System.currentTimeMillis() - lastTickTime;
            lastTickTime += delta;
        }
        elapsedTime += delta;
        formatTime(elapsedTime);
        updateScore();
    }

    private static void updateFades() {
        int length = entities.length;
        for (int k = 0; k < length; k++) {
            int[] entity;
            if (entities[k] != null && entities[k][0] != -1 && (entity = entities[k])[10] > 0 && entity[10] < 255) {
                if (entity[5] == 0) {
                    entity[10] += 16;
                    if (entity[10] > 255) {
                        entity[10] = 255;
                    }
                } else {
                    entity[10] -= 16;
                    if (entity[10] < 0) {
                        entity[10] = 0;
                    }
                }
            }
        }
    }

    private static void updateIce() {
        if (onIce) {
            if (iceSpeed > 30) {
                iceSpeed = 30;
            }
            subOffsetX += iceSpeed * slideDirX;
            subOffsetY += iceSpeed * slideDirY;
            normalizeSubOffset();
            if (!inMap(blockX, blockY) || entities[cellMap[blockY][blockX]][0] != 14) {
                onIce = false;
                subOffsetY = 0;
                subOffsetX = 0;
                iceSpeed = 0;
            }
            pendingMove[0] = blockState;
            pendingMove[1] = blockX;
            pendingMove[2] = blockY;
            applyMove();
            iceSpeed -= iceSpeed >> 3;
        }
    }

    private void runEnding() {
        screen = 10;
        if (endingSprites == null) {
            Common.loadEndingSprite();
            endingSprites = new int[15][5];
            for (int k = 0; k < endingSprites.length; k++) {
                resetEndingSprite(endingSprites[k]);
            }
        }
        while (screen == 10) {
            for (int k = 0; k < endingSprites.length; k++) {
                endingSprites[k][4]++;
                if (endingSprites[k][4] >= 3) {
                    endingSprites[k][4] = 0;
                    endingSprites[k][0]++;
                    if (endingSprites[k][0] >= 4) {
                        endingSprites[k][0] = 0;
                    }
                }
                endingSprites[k][2] += endingSprites[k][3];
                if (endingSprites[k][2] > screenHeight) {
                    resetEndingSprite(endingSprites[k]);
                }
            }
            redraw();
            try {
                Thread.sleep(frameTime);
            } catch (Exception e) {}
        }
        showCredits();
        inMenu = true;
        inGame = false;
        endingSprites = null;
    }

    private static void winLevel() {
        panelFadeDir = 1;
        levelOver = true;
        levelWon = true;
        reachedExit = false;
    }

    private static void pushOnIce(int dirX, int dirY) {
        iceSpeed = iceSpeed <= 0 ? 1 : iceSpeed;
        iceSpeed += iceSpeed << 2;
        slideDirX = dirX;
        slideDirY = dirY;
    }

    private static Image flattenImage(Image image) {
        if (image == null) {
            return null;
        }
        Image result;
        Graphics graphics;
        (graphics = (result = Image.createImage(image.getWidth(), image.getHeight())).getGraphics()).setColor(0);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.drawImage(image, 0, 0, 20);
        return result;
    }

    static String getLevelName(int level) {
        return levelNames[level];
    }

    private static void nextBackground() {
        if (backgroundCount == 0) {
            return;
        }
        if (backgroundFade && alphaSupported) {
            backgroundFadeDir = 1;
            return;
        }
        switchBackground();
    }

    private static void switchBackground() {
        backgroundImage = null;
        backgroundIndex++;
        if (backgroundIndex >= backgroundCount) {
            backgroundIndex = 0;
        }
        levelBackgrounds[currentLevel] = backgroundIndex;
        loadBackground();
    }

    static void releaseExtraMenuIcons() {
        if (menuIcons == null) {
            menuIcons = new Image[4];
        }
        for (int k = 2; k < 4; k++) {
            menuIcons[k] = null;
        }
    }

    private static void releaseHudIcons() {
        hudIcons = null;
    }

    private static final String pad2(int value) {
        if (value < 10) {
            return new StringBuffer().append("0").append(value).toString();
        }
        return new StringBuffer().append("").append(value).toString();
    }

    static final void endPointerFrame() {
        if (pointerUp) {
            pointerActive = false;
        }
        pressPending = false;
        pointerUp = false;
        pressSeen = true;
        if (releasePending) {
            pointerDown = false;
        }
    }

    private static boolean inMap(int x, int y) {
        if (x >= 0 && y >= 0 && y < cellMap.length && x < cellMap[y].length) {
            return true;
        }
        return false;
    }

    private static boolean isHole(boolean inside, int x, int y) {
        if (!inside) {
            return false;
        }
        int index = cellMap[y][x];
        if (entities[index][0] == -1) {
            return true;
        }
        if (entities[index][5] == 1) {
            return true;
        }
        if (entities[index][0] != 11 && entities[index][0] != 12 || entities[index][1] == 0) {
            return false;
        }
        return true;
    }

    private static void replayBanner() {
        if (bannerOffset > -bannerHeight) {
            return;
        }
        bannerShownAt = 0L;
        bannerOffset = -bannerHeight;
    }

    public final void paint(Graphics graphics) {
        try {
            if (TrialManager.paintOverlay(graphics)) {
                endPointerFrame();
                return;
            }
            if (InfoScreen.paintOverlay(graphics)) {
                endPointerFrame();
                return;
            }
            switch (screen) {
                case 1:
                    if (paused) {
                        drawGame(graphics);
                    }
                    Common.drawMenu(graphics);
                    break;
                case 2:
                    drawGame(graphics);
                    if (cheatShowTiming) {
                        graphics.setColor(16777215);
                        graphics.drawString(new StringBuffer().append("P: ").append(paintTime).toString(), 0,
                                Common.softkeyHeight(), 20);
                        graphics.drawString(new StringBuffer().append("M: ").append(updateTime).toString(), 0,
                                Common.softkeyHeight() << 1, 20);
                    }
                    break;
                case 3:
                    Common.drawLoading(graphics);
                    break;
                case 4:
                    graphics.setColor(0);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    if (loadingProgress > 0 && loadingProgress < screenWidth) {
                        if (loadingBarImage != null) {
                            graphics.drawImage(loadingBarImage, (screenWidth >> 1) - (loadingBarImage.getWidth() >> 1),
                                    screenHeight - (screenHeight >> 3) - (loadingBarImage.getHeight() >> 1), 20);
                        }
                        graphics.setColor(185, 185, 185);
                        graphics.fillRect((screenWidth >> 1) - (loadingProgress >> 1) - (loadingProgress >> 2),
                                screenHeight - (screenHeight >> 4), loadingProgress + (loadingProgress >> 1),
                                screenHeight > 320 ? 2 : 1);
                        int stepRed = 640 / loadingProgress;
                        int stepGreen = 640 / loadingProgress;
                        int stepBlue = 640 / loadingProgress;
                        int red = 740;
                        int green = 740;
                        int blue = 740;
                        for (short offset = 0; offset < loadingProgress; offset++) {
                            red -= stepRed;
                            green -= stepGreen;
                            blue -= stepBlue;
                            graphics.setColor(red >> 2, green >> 2, blue >> 2);
                            graphics.fillRect((screenWidth >> 1) - (loadingProgress >> 1) - offset - 1,
                                    screenHeight - (screenHeight >> 4), 1, screenHeight > 320 ? 2 : 1);
                            graphics.fillRect((screenWidth >> 1) + (loadingProgress >> 1) + offset,
                                    screenHeight - (screenHeight >> 4), 1, screenHeight > 320 ? 2 : 1);
                        }
                    }
                    if (fadeAlpha >= 255) {
                        break;
                    }
                    if (splashImage != null) {
                        graphics.drawImage(splashImage, centerX, centerY, 3);
                    }
                    if (fadeAlpha > 0 && fadeAlpha < 255) {
                        GraphicsUtil.fillAlphaRect(graphics, centerX - (splashWidth >> 1), centerY - (splashHeight >> 1),
                                splashWidth, splashHeight, 0, fadeAlpha);
                    }
                    break;
                case 5:
                    if (fadeAlpha >= 255) {
                        break;
                    }
                    Common.drawSoundPrompt(graphics);
                    if (fadeAlpha > 0 && fadeAlpha < 255) {
                        GraphicsUtil.fillAlphaRect(graphics, 0, 0, screenWidth, screenHeight, 0, fadeAlpha);
                    }
                    break;
                case 6:
                    Common.drawTextScreen(graphics);
                    break;
                case 7:
                    if (fadeAlpha >= 255) {
                        break;
                    }
                    drawTitle(graphics);
                    if (fadeAlpha > 0 && fadeAlpha < 255) {
                        GraphicsUtil.fillAlphaRect(graphics, 0, 0, screenWidth, screenHeight, 0, fadeAlpha);
                    }
                    break;
                case 8:
                    if (texts != null) {
                        if (alphaSupported) {
                            GraphicsUtil.fillAlphaRect(graphics, 0,
                                    screenHeight - Common.softkeyHeight() - Common.fonts[mainFont].lineHeight() - 6 - 3,
                                    screenWidth, Common.fonts[mainFont].lineHeight() + 6, 0, 112);
                        } else {
                            graphics.setColor(0);
                            graphics.setClip(0,
                                    screenHeight - Common.softkeyHeight() - Common.fonts[mainFont].lineHeight() - 6 - 3,
                                    screenWidth, Common.fonts[mainFont].lineHeight() + 6);
                            graphics.fillRect(0,
                                    screenHeight - Common.softkeyHeight() - Common.fonts[mainFont].lineHeight() - 6 - 3,
                                    screenWidth, Common.fonts[mainFont].lineHeight() + 6);
                        }
                        Common.fonts[mainFont].drawText(graphics, texts[0][8], centerX,
                                screenHeight - Common.softkeyHeight() - 6, 33);
                    }
                    break;
                case 10:
                    drawEnding(graphics);
                    break;
                case 11:
                    {
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        Common.drawBackdrop(graphics);
                        Common.drawSoftkey(graphics, softkeyFont, texts[0][2], 0, -1, -1, true, true);
                        Common.drawSoftkey(graphics, softkeyFont, texts[0][3], 1, -1, -1, false, true);
                        if (footerImage != null) {
                            graphics.drawImage(footerImage, screenWidth >> 1, screenHeight - (Common.softkeyHeight() >> 1), 3);
                        }
                        int lineStep = Common.fonts[mainFont].lineHeight() + Common.fonts[mainFont].lineSpacing;
                        int boxWidth = Common.fonts[mainFont].textWidth(texts[1][33]) + 10;
                        int boxHeight = lineStep * 3 + Common.fonts[mainFont].lineSpacing + 10;
                        int boxX = screenWidth - boxWidth >> 1;
                        int boxY = screenHeight - boxHeight >> 1;
                        fillTranslucentRect(graphics, boxX, boxY, boxWidth, boxHeight, 16711680, 144);
                        graphics.setColor(16711680);
                        graphics.drawRect(boxX, boxY, boxWidth - 1, boxHeight - 1);
                        Common.fonts[mainFont].drawText(graphics, texts[1][32], centerX, centerY - lineStep, 3);
                        Common.fonts[mainFont].drawText(graphics, texts[1][33], centerX, centerY, 3);
                        Common.fonts[mainFont].drawText(graphics, texts[1][34], centerX, centerY + lineStep, 3);
                        break;
                    }
                case 12:
                    {
                        if (fadeAlpha >= 255) {
                            break;
                        }
                        drawTitle(graphics);
                        if (isTapIn(0, 0, screenWidth, screenHeight)) {
                            keyCode = 53;
                            vibrateShort = true;
                        }
                        String firstLine;
                        String secondLine;
                        if (touchScreen) {
                            firstLine = texts[0][12];
                            secondLine = texts[0][13];
                        } else {
                            firstLine = texts[0][10];
                            secondLine = texts[0][11];
                        }
                        int lineHeight;
                        int halfLine = (lineHeight = Common.fonts[mainFont].lineHeight()) >> 1;
                        fillTranslucentRect(graphics, 0, centerY - (lineHeight + halfLine + (halfLine >> 1)), screenWidth,
                                (lineHeight + halfLine << 1) + halfLine, 0, 144);
                        if (titleTicks > 5) {
                            Common.fonts[mainFont].drawText(graphics, firstLine, centerX,
                                    centerY - (lineHeight + halfLine >> 1), 3);
                            Common.fonts[mainFont].drawText(graphics, secondLine, centerX,
                                    centerY + (lineHeight + halfLine >> 1), 3);
                        }
                        if (titleTicks > 20) {
                            titleTicks = 0;
                        }
                        if (fadeAlpha > 0 && fadeAlpha < 255) {
                            GraphicsUtil.fillAlphaRect(graphics, 0, 0, screenWidth, screenHeight, 0, fadeAlpha);
                        }
                        break;
                    }
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        endPointerFrame();
    }

    private static void playSound(int track, boolean stop) {
        if (soundOn) {
            if (Sound.player == null) {
                Sound.init(NET_Lizard.game);
            }
            if (stop) {
                track = soundCount;
            }
            Sound.play(track);
        }
    }

    protected final void pointerDragged(int x, int y) {
        onPointerDragged(x, y);
    }

    private static void onPointerDragged(int x, int y) {
        onPointer(x, y, false, false, true);
    }

    private static void handlePointer() {
        if (!touchScreen) {
            return;
        }
        if (keyCode != 0) {
            return;
        }
        if (paused) {
            return;
        }
        if (freeLook) {
            if (isTapIn(0, 0, screenWidth, screenHeight)) {
                keyCode = 53;
                vibrateShort = true;
            }
            if (pointerUp) {
                dragLastX = 0;
                dragLastY = 0;
            }
            if (isDraggingIn(0, 0, screenWidth, screenHeight)) {
                int dragX = pointerX - pressX;
                int dragY = pointerY - pressY;
                if (dragLastX != dragX || dragLastY != dragY) {
                    targetCameraX += toFixed(dragLastX - dragX);
                    targetCameraY += toFixed(dragLastY - dragY);
                }
                dragLastX = dragX;
                dragLastY = dragY;
            }
            return;
        }
        if (isTapIn(0, hudHeight, screenWidth, screenHeight - hudHeight - Common.softkeyHeight())) {
            int dx = pressX - (blockScreenX - fromFixed(cameraX) + (cellWidth >> 1));
            int dy = pressY - (blockScreenY - fromFixed(cameraY) + (cellHeight >> 1));
            if (dx > 0) {
                if (Common.abs(dx) > Common.abs(dy)) {
                    keyCode = 54;
                } else {
                    if (dy <= 0) {
                        keyCode = 50;
                        return;
                    }
                    keyCode = 56;
                }
            } else {
                if (Common.abs(dx) > Common.abs(dy)) {
                    keyCode = 52;
                    return;
                }
                if (dy > 0) {
                    keyCode = 56;
                    return;
                }
                keyCode = 50;
            }
            return;
        }
        if (!pointerUp) {
            if (isDraggingIn(0, hudHeight, screenWidth, screenHeight - hudHeight - Common.softkeyHeight())) {
                swipeThresholdY = cellDyPerCol - (cellDyPerCol >> 2);
                swipeThresholdX = cellDxPerRow - (cellDxPerRow >> 2);
                int dragX = pointerX - pressX;
                int dragY = pointerY - pressY;
                int stepX;
                if (Common.abs(dragX - swipeAnchorX) > swipeThresholdX) {
                    stepX = dragX - swipeAnchorX;
                    swipeAnchorX = dragX;
                    swipeAnchorY = dragY;
                } else {
                    stepX = 0;
                }
                int stepY;
                if (Common.abs(dragY - swipeAnchorY) > swipeThresholdY) {
                    stepY = dragY - swipeAnchorY;
                    swipeAnchorX = dragX;
                    swipeAnchorY = dragY;
                } else {
                    stepY = 0;
                }
                if (Common.abs(stepX) > Common.abs(stepY)) {
                    if (stepX < 0) {
                        keyCode = 52;
                    } else if (stepX > 0) {
                        keyCode = 54;
                    }
                } else if (stepY < 0) {
                    keyCode = 50;
                } else if (stepY > 0) {
                    keyCode = 56;
                }
                if (!swipeStarted) {
                    swipeStarted = true;
                    vibrateShort = true;
                }
            }
            return;
        }
        swipeStarted = false;
        keyCode = 0;
        pressX = 0;
        pointerX = 0;
        pressY = 0;
        pointerY = 0;
        swipeAnchorY = 0;
        swipeAnchorX = 0;
    }

    protected final void pointerPressed(int x, int y) {
        onPointerPressed(x, y);
    }

    private static void onPointerPressed(int x, int y) {
        onPointer(x, y, true, false, false);
    }

    protected final void pointerReleased(int x, int y) {
        onPointerReleased(x, y);
    }

    private static void onPointerReleased(int x, int y) {
        onPointer(x, y, false, true, false);
    }

    private static void applyMove() {
        setBlockState(pendingMove);
        updateBlockPosition(blockX, blockY);
    }

    private static void loadData(byte kind) {
        switch (kind) {
            case 0:
                if (!Common.openRecord("NL_RB_opt", 7 + levelCount * 2)) {
                    if (vibrationSupported) {
                        vibrationOn = true;
                    } else {
                        vibrationOn = false;
                    }
                    followTriggers = true;
                    unlockedLevels = 1;
                    hardMode = false;
                    volume = 80;
                    saveData((byte) 0);
                    return;
                }
                levelBackgrounds = Common.readInts(levelCount);
                volume = Common.readInt(1);
                hardMode = Common.readBoolean();
                unlockedLevels = Common.readInt(1);
                vibrationOn = Common.readBoolean();
                followTriggers = Common.readBoolean();
                Common.closeRecord();
                return;
            case 1:
                if (!Common.openRecord("NL_RB_rec", 8 * levelCount + 2)) {
                    completedLevels = 1;
                    for (int level = levelCount - 1; level >= 0; level--) {
                        bestTimes[level] = 0L;
                        bestMoves[level] = 0;
                        bestScores[level] = 0;
                    }
                    saveData((byte) 1);
                    return;
                }
                completedLevels = Common.readInt(1);
                for (int level = levelCount - 1; level >= 0; level--) {
                    bestScores[level] = Common.readInt(1);
                    bestTimes[level] = Common.readLong(1L);
                    bestMoves[level] = Common.readInt(1);
                }
                Common.closeRecord();
                return;
            case 2:
                if (!Common.openRecord("NL_RB_try", 2 * levelCount)) {
                    for (int level = levelCount - 1; level >= 0; level--) {
                        attempts[level] = 0;
                    }
                    saveData((byte) 2);
                    return;
                }
                for (int level = levelCount - 1; level >= 0; level--) {
                    attempts[level] = Common.readInt(1);
                }
                Common.closeRecord();
                return;
            case 3:
                if (Common.recordExists("NL_RB_con")) {
                    Common.openRecord("NL_RB_con", 14);
                    elapsedTime = Common.readLong(1L);
                    moves = Common.readInt(1);
                    blockState = Common.readInt(1);
                    blockY = Common.readInt(1);
                    blockX = Common.readInt(1);
                    currentLevel = Common.readInt(1);
                    Common.closeRecord();
                }
                break;
            default:
                break;
        }
    }

    private static void saveData(byte kind) {
        switch (kind) {
            case 0:
                {
                    Common.beginRecord(7 + levelCount * 2);
                    Common.write(Common.booleanToBytes(followTriggers));
                    Common.write(Common.booleanToBytes(vibrationOn));
                    Common.write(Common.intToBytes(unlockedLevels));
                    Common.write(Common.booleanToBytes(hardMode));
                    Common.write(Common.intToBytes(volume));
                    Common.write(Common.intsToBytes(levelBackgrounds));
                    Common.commitRecord("NL_RB_opt");
                    Common.closeRecord();
                    return;
                }
            case 1:
                {
                    Common.beginRecord(8 * levelCount + 2);
                    for (int level = 0; level < levelCount; level++) {
                        Common.write(Common.intToBytes(bestMoves[level]));
                        Common.write(Common.longToBytes(bestTimes[level]));
                        Common.write(Common.intToBytes(bestScores[level]));
                    }
                    Common.write(Common.intToBytes(completedLevels));
                    Common.commitRecord("NL_RB_rec");
                    Common.closeRecord();
                    return;
                }
            case 2:
                {
                    Common.beginRecord(2 * levelCount);
                    for (int level = 0; level < levelCount; level++) {
                        Common.write(Common.intToBytes(attempts[level]));
                    }
                    Common.commitRecord("NL_RB_try");
                    Common.closeRecord();
                    return;
                }
            case 3:
                {
                    Common.beginRecord(14);
                    Common.write(Common.intToBytes(currentLevel));
                    Common.write(Common.intToBytes(blockX));
                    Common.write(Common.intToBytes(blockY));
                    Common.write(Common.intToBytes(blockState));
                    Common.write(Common.intToBytes(moves));
                    Common.write(Common.longToBytes(elapsedTime));
                    Common.commitRecord("NL_RB_con");
                    Common.closeRecord();
                    break;
                }
            default:
                break;
        }
    }

    public final void run() {
        initScreenSize();
        TrialManager.init(this, Common.fonts[0]);
        demoVersion = TrialManager.checkDemo(demoVersion);
        if (TrialManager.isBlocked()) {
            NET_Lizard.quit();
            return;
        }
        if (siteUrl == null) {
            try {
                siteUrl = NET_Lizard.instance.getAppProperty("SiteURL");
            } catch (Exception e) {}
        }
        if (siteUrl == null) {
            try {
                siteUrl = NET_Lizard.instance.getAppProperty("MIDlet-Info-URL");
            } catch (Exception e) {}
        }
        InfoScreen.init(this, Common.fonts[0]);
        showSplash();
        loadTitle();
        waitForStart();
        if (musicAvailable) {
            askSound();
        }
        titleImage = null;
        titleImage2 = null;
        paintLoadingNotice();
        inMenu = true;
        do {
            if (inMenu) {
                screen = 1;
                unloadLevel();
                runMainMenu();
            } else if (paused) {
                screen = 1;
                runPauseMenu();
            }
            screen = 2;
            while (inGame) {
                if (!demoVersion || !TrialManager.isLimitReached(inMenu)) {
                    if (TrialManager.isShowing()) {
                        repaint();
                        serviceRepaints();
                        try {
                            Thread.sleep(7L);
                            continue;
                        } catch (Exception e) {
                            continue;
                        }
                    }
                    frameStartTime = System.currentTimeMillis();
                    handleInput();
                    if (keyReleasePending) {
                        keyCode = 0;
                        keyReleasePending = false;
                    }
                    if (TrialManager.consumesFrame()) {
                        continue;
                    }
                    update();
                    updateEndTime = System.currentTimeMillis();
                    updateTime = updateEndTime - frameStartTime;
                    redraw();
                    paintEndTime = System.currentTimeMillis();
                    paintTime = paintEndTime - updateEndTime;
                    frameDuration = paintEndTime - frameStartTime;
                    try {
                        Thread.sleep(7L);
                    } catch (Exception e) {}
                    if (frameDuration < frameTime) {
                        try {
                            Thread.sleep(frameTime - frameDuration);
                        } catch (Exception e) {}
                        frameDuration = frameTime;
                    }
                    continue;
                }
                resetPointer();
                keyCode = 0;
                inGame = false;
                inMenu = true;
                break;
            }
        } while (!exitRequested);
        NET_Lizard.quit();
    }

    private void runPauseMenu() {
        paused = true;
        stopMusic();
        preparePauseMenu();
        if (!musicAvailable) {
            pauseMenu[0] = removeMenuItem(pauseMenu[0], 1);
        }
        pauseMenu[1][2] = (byte) (soundOn ? volume / 10 : 0);
        pauseMenu[11][2] = (byte) (followTriggers ? 0 : 1);
        pauseMenu[12][2] = (byte) (vibrationOn ? 0 : 1);
        int itemHeight = (Common.fonts[mainFont].lineHeight() << 1) - (Common.fonts[mainFont].lineHeight() >> 2);
        int gap = 0;
        int width;
        if ((width = pauseMenuTextWidth + (menuArrowHalfWidth << 1)) > screenWidth) {
            width = screenWidth;
        } else if (width < centerX) {
            width = centerX;
        }
        if (width % 2 != 0) {
            width++;
        }
        int height = screenHeight >> 1;
        int x = centerX - (width >> 1);
        int y = centerY - (height >> 1);
        if (touchScreen) {
            gap = (itemHeight = Common.fonts[mainFont].lineHeight() * 3) >> 1;
            height = centerY + (centerY >> 2);
            y = centerY - (height >> 1);
        }
        Common.openMenu(pauseMenu, texts[2], x, y, width, height, itemHeight, gap, -1, -16777216, true);
        int running = 1;
        while (true) {
            if (running == 0) {
                Common.resetMenu();
                paused = false;
                keyCode = 0;
                return;
            }
            byte choice = Common.runMenu();
            running = 0;
            switch (choice) {
                case 3:
                    savedScreen = screen;
                    screen = 8;
                    NET_Lizard.game.redraw();
                    screen = savedScreen;
                    startLevel(currentLevel, false, true);
                    inGame = true;
                    pausedFromResult = false;
                    continue;
                case 4:
                    savedScreen = screen;
                    screen = 8;
                    NET_Lizard.game.redraw();
                    screen = savedScreen;
                    inMenu = true;
                    inGame = false;
                    saveData((byte) 3);
                    unloadLevel();
                    continue;
                case 5:
                    savedScreen = screen;
                    screen = 8;
                    NET_Lizard.game.redraw();
                    screen = savedScreen;
                    inGame = false;
                    exitRequested = true;
                    saveData((byte) 3);
                    saveData((byte) 0);
                    unloadLevel();
                    continue;
                default:
                    playMusic(musicTrack);
                    inGame = true;
                    continue;
            }
        }
    }

    private static void showCredits() {
        showingCredits = true;
        byte previousScreen = screen;
        screen = 6;
        Common.openTextScreen(mainFont, Common.decode(encCreditsFile), 0, 0, screenWidth, screenHeight, false, false);
        Common.runTextScreen(true);
        if (cheatsEnabled) {
            cheatAllLevels = Common.cheats[0];
            cheatShowTiming = Common.cheats[1];
            cheatNoClip = Common.cheats[2];
            if (cheatAllLevels) {
                buildLevelMenu();
                int[] after = {11, 16, 26, 27};
                mainMenu[0] = insertMenuItem(mainMenu[0], 6, after);
                // After the ending no menu is open; the main menu lays itself out when it opens.
                if (Common.menuData != null) {
                    Common.refreshMenu();
                }
            }
        }
        Common.closeTextScreen();
        keyCode = 0;
        screen = previousScreen;
        showingCredits = false;
    }

    private final void fade(int step) {
        if (!alphaSupported) {
            return;
        }
        if (step > 0) {
            fadeAlpha = 255;
        } else {
            fadeAlpha = 0;
        }
        while (fadeAlpha >= 0 && fadeAlpha <= 255) {
            stepStartTime = System.currentTimeMillis();
            fadeAlpha -= step;
            redraw();
            long now;
            if ((now = System.currentTimeMillis()) - stepStartTime < fadeFrameTime) {
                try {
                    Thread.sleep(fadeFrameTime - (now - stepStartTime));
                } catch (Exception e) {}
            }
        }
    }

    private void runMainMenu() {
        inMenu = true;
        keyCode = 0;
        endPointerFrame();
        stopMusic();
        loadFooterImage();
        loadMenuImages();
        buildLevelMenu();
        if (!musicAvailable) {
            mainMenu[1] = removeMenuItem(mainMenu[1], 8);
        }
        if (!vibrationSupported) {
            mainMenu[1] = removeMenuItem(mainMenu[1], 9);
        }
        mainMenu[8][2] = (byte) (soundOn ? volume / 10 : 0);
        mainMenu[9][2] = (byte) (vibrationOn ? 0 : 1);
        mainMenu[31][2] = (byte) (followTriggers ? 0 : 1);
        mainMenu[21][2] = (byte) (hardMode ? 1 : 0);
        mainMenu[19][3] = mainMenu[21][2];
        if (demoVersion) {
            int[] after = {16};
            mainMenu[0] = insertMenuItem(mainMenu[0], 26, after);
        } else {
            mainMenu[0] = removeMenuItem(mainMenu[0], 26);
        }
        if (siteUrl != null) {
            int[] after = {16, 26};
            mainMenu[0] = insertMenuItem(mainMenu[0], 27, after);
        }
        if (Common.recordExists("NL_RB_con")) {
            if (!demoVersion) {
                int[] after = {-1};
                mainMenu[0] = insertMenuItem(mainMenu[0], 11, after);
            }
            if (unlockedLevels > 1) {
                int[] after = {11, 16, 26, 27};
                mainMenu[0] = insertMenuItem(mainMenu[0], 6, after);
            }
            int[] after = {8, 9, 21};
            mainMenu[1] = insertMenuItem(mainMenu[1], 25, after);
        }
        int[] after = {11, 16, 26, 27, 6};
        mainMenu[0] = insertMenuItem(mainMenu[0], 28, after);
        int itemHeight = Common.softkeyHeight();
        int width;
        if ((width = menuTextWidth + (menuArrowHalfWidth << 1)) > screenWidth) {
            width = screenWidth;
        } else if (width < centerX) {
            width = centerX;
        }
        int gap = itemHeight >> 2;
        int height = centerY + (screenHeight >> 3);
        if (menuImages[1] != null && height > screenHeight - menuImages[1].getHeight() - Common.softkeyHeight()
                - (spriteHeight[53] + Common.arrowMargin << 1)) {
            height = screenHeight - menuImages[1].getHeight() - Common.softkeyHeight()
                    - (spriteHeight[53] + Common.arrowMargin << 1);
        }
        if (touchScreen) {
            gap = Common.softkeyHeight();
            height = screenHeight - (menuImages[1] != null ? menuImages[1].getHeight() : 0) - Common.softkeyHeight()
                    - (spriteHeight[53] + Common.arrowMargin << 1);
        }
        int x = centerX - (width >> 1);
        int y = centerY - (height >> 1);
        if (menuImages[1] != null) {
            y = centerY - (height >> 1) + (menuImages[1].getHeight() - Common.softkeyHeight() >> 1);
        }
        Common.openMenu(mainMenu, texts[1], x, y, width, height, itemHeight, gap, -1, -16777216, false);
        while (true) {
            if (!inMenu) {
                Common.resetMenu();
                return;
            }
            byte choice;
            // entries past the menu table are level selections
            if ((choice = Common.runMenu()) >= mainMenu.length) {
                currentLevel = choice - mainMenu.length;
                paintLoadingNotice();
                startLevel(currentLevel, false, true);
                inMenu = false;
                inGame = true;
                continue;
            }
            switch (choice) {
                case 10:
                    unlockedLevels = 1;
                    currentLevel = 0;
                    hardMode = false;
                    startLevel(currentLevel, false, true);
                    inMenu = false;
                    inGame = true;
                    continue;
                case 11:
                    paintLoadingNotice();
                    loadData((byte) 3);
                    startLevel(currentLevel, true, true);
                    inMenu = false;
                    inGame = true;
                    continue;
                case 12:
                    {
                        screen = 6;
                        Common.openTextScreen(mainFont, Common.decode(encHelpFile), 0, 0, screenWidth, screenHeight, false,
                                false);
                        Common.runTextScreen(true);
                        keyCode = 0;
                        Common.closeTextScreen();
                        screen = 1;
                        continue;
                    }
                case 13:
                    showCredits();
                    continue;
                case 14:
                    inGame = false;
                    inMenu = false;
                    exitRequested = true;
                    saveData((byte) 0);
                    continue;
                case 15:
                    showRecords();
                    continue;
                case 20:
                    unlockedLevels = 1;
                    currentLevel = 0;
                    hardMode = true;
                    startLevel(currentLevel, false, true);
                    inMenu = false;
                    inGame = true;
                    continue;
                case 22:
                    showResetScreen();
                    mainMenu[1] = removeMenuItem(mainMenu[1], 25);
                    Common.menuCursor = 1;
                    Common.refreshMenu();
                    Common.deleteRecord("NL_RB_con");
                    Common.deleteRecord("NL_RB_rec");
                    clearRecords();
                    mainMenu[0] = removeMenuItem(mainMenu[0], 6);
                    mainMenu[0] = removeMenuItem(mainMenu[0], 11);
                    unlockedLevels = 1;
                    buildLevelMenu();
                    continue;
                case 26:
                    showDemoScreen();
                    continue;
                case 27:
                    openSiteUrl();
                    continue;
                case 30:
                    openExtras();
                    continue;
                default:
                    inGame = false;
                    inMenu = false;
                    continue;
            }
        }
    }

    private void runLoadingBar() {
        loadingProgress = 0;
        try {
            loadingBarImage = Common.loadImage(Common.decode(encLoadingBarImage));
        } catch (Exception e) {}
        long lastStep = System.currentTimeMillis();
        int stepTime = 4000 / ((screenWidth >> 2) - loadingProgress);
        while (loadingProgress < screenWidth >> 2) {
            loadStep(loadingProgress);
            redraw();
            try {
                Thread.sleep(7L);
            } catch (Exception e) {}
            loadingProgress++;
            long now;
            if ((now = System.currentTimeMillis()) - lastStep < stepTime) {
                try {
                    Thread.sleep(stepTime - (now - lastStep));
                } catch (Exception e) {}
            }
            lastStep = now;
        }
        loadingProgress = (short) screenWidth;
        loadingBarImage = null;
    }

    public final void redraw() {
        processVibration();
        repaint();
        serviceRepaints();
    }

    private static void focusCamera(int x, int y) {
        if (!followTriggers) {
            return;
        }
        focusTicks = 0;
        cameraFocus = true;
        targetCameraX = toFixed(x * cellDxPerCol - y * cellDxPerRow - centerX + (cellWidth >> 1));
        targetCameraY = toFixed(x * cellDyPerCol + y * cellDyPerRow - centerY + (cellHeight >> 1));
    }

    private static void updateBlockPosition(int x, int y) {
        if (subOffsetX == 0 && subOffsetY == 0) {
            blockScreenX = x * cellDxPerCol - y * cellDxPerRow;
            blockScreenY = x * cellDyPerCol + y * cellDyPerRow;
        } else {
            blockScreenX = (((x << 8) + subOffsetX) * cellDxPerCol >> 8) - (((y << 8) + subOffsetY) * cellDxPerRow >> 8);
            blockScreenY = (((x << 8) + subOffsetX) * cellDyPerCol >> 8) + (((y << 8) + subOffsetY) * cellDyPerRow >> 8);
        }
        entities[0][6] = blockScreenX;
        entities[0][7] = blockScreenY;
    }

    private static void setBlockState(int[] move) {
        blockState = move[0];
        blockX = move[1];
        blockY = move[2];
        entities[0][8] = blockX;
        entities[0][9] = blockY;
    }

    private static void updateCamera(boolean immediate) {
        if (!cameraFocus) {
            if (freeLook) {
                if (targetCameraX < toFixed(cameraMinX)) {
                    targetCameraX = toFixed(cameraMinX);
                } else if (targetCameraX > toFixed(cameraMaxX)) {
                    targetCameraX = toFixed(cameraMaxX);
                }
                if (targetCameraY < toFixed(cameraMinY)) {
                    targetCameraY = toFixed(cameraMinY);
                } else if (targetCameraY > toFixed(cameraMaxY)) {
                    targetCameraY = toFixed(cameraMaxY);
                }
            } else {
                targetCameraX = toFixed(blockScreenX - centerX + (cellWidth >> 1));
                targetCameraY = toFixed(blockScreenY - centerY + (cellHeight >> 1));
            }
        }
        if (immediate) {
            cameraX = targetCameraX;
            cameraY = targetCameraY;
            return;
        }
        int distanceX = targetCameraX - cameraX;
        int distanceY = targetCameraY - cameraY;
        if (distanceX != 0) {
            int step;
            if ((step = shiftSigned(distanceX, 2)) == 0) {
                cameraX = targetCameraX;
            } else {
                cameraX += step;
            }
        }
        if (distanceY != 0) {
            int step;
            if ((step = shiftSigned(distanceY, 2)) == 0) {
                cameraY = targetCameraY;
                return;
            }
            cameraY += step;
        }
    }

    public final void showNotify() {
        try {
            redraw();
            stopMusic();
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void addRowsToDrawOrder(int from, int to) {
        int position = 0;
        for (int row = 0; row < mapRows; row++) {
            int col = 0;
            while (col < mapCols) {
                if (position >= from) {
                    if (position > to) {
                        return;
                    }
                    drawOrder[drawCount++] = cellMap[row][col];
                    int extra;
                    if ((extra = findExtraEntity(col, row)) != -1) {
                        drawOrder[drawCount++] = extra;
                    }
                }
                col++;
                position++;
            }
        }
    }

    private static void addColumnsToDrawOrder(int from, int to) {
        int position = 0;
        for (int col = 0; col < mapCols; col++) {
            int row = 0;
            while (row < mapRows) {
                if (position >= from) {
                    if (position > to) {
                        return;
                    }
                    drawOrder[drawCount++] = cellMap[row][col];
                    int extra;
                    if ((extra = findExtraEntity(col, row)) != -1) {
                        drawOrder[drawCount++] = extra;
                    }
                }
                row++;
                position++;
            }
        }
    }

    private static void moveRaisedToFront() {
        for (int k = 0; k < drawCount; k++) {
            switch (entities[drawOrder[k]][0]) {
                case 11:
                case 12:
                    if (entities[drawOrder[k]][1] != 0) {
                        moveToFront(drawOrder, k);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private static void playMusic(int track) {
        if (track >= soundCount) {
            return;
        }
        playSound(track, false);
    }

    private static void setVolume(int level) {
        Sound.volume = level;
    }

    public static final void stopMusic() {
        playSound(soundCount, true);
    }

    public static void suspendSound() {
        Sound.stop();
    }

    private static void playRandomMusic() {
        if (musicTrackCount == 0) {
            return;
        }
        musicTrack = Common.random(0, musicTrackCount - 1);
        playMusic(musicTrack);
    }

    // probes whether translucent fills really blend on this device
    private boolean checkAlpha() {
        if (alphaCheck < 0) {
            alphaCheck = 0;
            try {
                Image probe;
                Graphics probeGraphics;
                (probeGraphics = (probe = Image.createImage(1, 1)).getGraphics()).setColor(16777215);
                probeGraphics.fillRect(0, 0, 1, 1);
                GraphicsUtil.fillAlphaRect(probeGraphics, 0, 0, 1, 1, 0, 127);
                int[] pixel = new int[1];
                probe.getRGB(pixel, 0, 1, 0, 0, 1, 1);
                int blue;
                if ((blue = pixel[0] & 0xff) > 96 && blue < 160) {
                    alphaCheck = 1;
                }
                if (alphaCheck > 0 && Display.getDisplay(NET_Lizard.instance).numAlphaLevels() > 2) {
                    alphaCheck = 1;
                } else {
                    alphaCheck = 0;
                }
            } catch (Exception e) {
                alphaCheck = 0;
            }
        }
        if (alphaCheck > 0) {
            return true;
        }
        return false;
    }

    static final boolean isDraggingIn(int x, int y, int width, int height) {
        if (pointerDown && pointerX >= x && pointerX < x + width && pointerY >= y && pointerY < y + height) {
            return true;
        }
        return false;
    }

    static final boolean isTapIn(int x, int y, int width, int height) {
        if (pointerUp && pressX >= x && pressX < x + width && pressY >= y && pressY < y + height && pointerX >= x
                && pointerX < x + width && pointerY >= y && pointerY < y + height && Math.abs(pointerX - pressX) <= 10
                && Math.abs(pointerY - pressY) <= 10 && releaseTime - pressTime <= 410L) {
            return true;
        }
        return false;
    }

    static final boolean isPressedIn(int x, int y, int width, int height) {
        if (pointerDown && pressPending && pressX >= x && pressX < x + width && pressY >= y && pressY < y + height) {
            return true;
        }
        return false;
    }

    private static void moveToFront(int[] order, int index) {
        int value = order[index];
        System.arraycopy(order, 0, order, 1, index);
        order[0] = value;
    }

    private static void resetPointer() {
        pointerDown = false;
        pressSeen = false;
        releasePending = false;
        pressPending = false;
        pointerUp = false;
        pointerActive = false;
        pressTime = 0L;
        releaseTime = 0L;
    }

    private static final void onPointer(int x, int y, boolean pressed, boolean released, boolean dragged) {
        if (pressed || dragged) {
            if (!pointerActive) {
                pressed = true;
            }
            pointerActive = true;
            pointerX = x;
            pointerY = y + pointerOffsetY;
            if (pointerY < 0) {
                pointerOffsetY += -pointerY;
                pointerY = y + pointerOffsetY;
            }
            try {
                int maxY;
                if ((maxY = screenHeight - 1) > 0 && pointerY > maxY) {
                    pointerOffsetY -= pointerY - maxY;
                    pointerY = y + pointerOffsetY;
                }
            } catch (Exception e) {}
            if (pressed) {
                pointerDown = true;
                pressSeen = false;
                releasePending = false;
                pressPending = true;
            }
            if (pressed) {
                pressX = pointerX;
                pressY = pointerY;
                pressTime = System.currentTimeMillis();
            }
        }
        if (released) {
            pointerUp = true;
            releaseTime = System.currentTimeMillis();
            if (pressSeen) {
                pointerDown = false;
                return;
            }
            releasePending = true;
        }
    }

    private static void processVibration() {
        if (vibrateShort || vibrateTap || vibrateMedium || vibrateLong) {
            int duration = 36;
            if (vibrateMedium) {
                duration = 77;
            }
            if (vibrateLong) {
                duration = 130;
            }
            if (vibrationOn) {
                try {
                    Sound.vibrate(duration);
                } catch (Exception e) {}
            }
            vibrateLong = false;
            vibrateMedium = false;
            vibrateTap = false;
            vibrateShort = false;
        }
    }

    private static void vibrateCrash() {
        if (vibrationOn) {
            Sound.vibrateStrong();
        }
    }

    private static void resetEndingSprite(int[] sprite) {
        sprite[0] = Common.random(0, 3);
        sprite[1] = Common.random(0, screenWidth - Common.endingSpriteWidth);
        sprite[2] = Common.random(-centerY, 0);
        sprite[3] = Common.random(screenHeight >> 6, screenHeight >> 4);
    }
}
