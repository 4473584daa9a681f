/*
 * Drives one running game through its pause menu, settings, records screens and saved data,
 * checking the statics of GameState, Common, Sound and InfoScreen after each key, tap or
 * reflective call. The tests run in name order and share that state: t1 starts the game and
 * answers the sound question, and each later test picks up from the screen the one before left.
 * The private saveData, loadData, insertMenuItem and removeMenuItem of GameState are reached
 * through reflection and called directly. The helpers at the end wait for rolls and levels to
 * settle and read private fields.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// One running game: the methods run in name order, each but the last leaving it in the main menu.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseAndSavedDataTest {

    @Test
    public void t1_soundQuestionNoByTapOnTheRightLabel() throws Exception {
        Harness.start();
        Harness.waitForPrompt(12);
        Harness.press(Harness.FIRE);
        Harness.waitForPrompt(5);
        // The tap lands near the bottom-right corner of the 240 x 320 screen that overlayShown
        // also paints on, where the right label of the sound question sits; answering no leaves
        // all three volume values at 0.
        Harness.tap(236, 317);
        Harness.waitForMainMenu();
        assertFalse(GameState.soundOn);
        assertEquals(0, GameState.volume);
        assertEquals(0, Sound.volume);
        // no continue point yet: neither Continue nor Reset records
        assertFalse(Harness.items(0).contains(11));
        assertFalse(Harness.items(1).contains(25));
    }

    @Test
    public void t2_pauseMenuOverTheGameAndOnHide() throws Exception {
        SoundTest.startNewGame();
        // One counted roll puts moves at 1, so resuming can be shown to keep it and restarting to
        // clear it.
        roll(Harness.DOWN);
        Harness.press('#');
        SoundTest.waitForPause();
        // pauseMenu is a private static of GameState; assertSame proves it is the very array
        // Common now shows, so a value written into one of its rows is seen through both.
        byte[][] pauseMenu = (byte[][]) field("pauseMenu").get(null);
        assertSame(pauseMenu, Common.menuData);
        Harness.press(Harness.DOWN);
        // LEFT on the volume row at 0 leaves it at 0, so the value has a lower bound there.
        Harness.press(Harness.LEFT);
        assertEquals(0, GameState.volume);
        Harness.press(Harness.RIGHT);
        // sound comes on and the player is created, which may take a while without an audio device
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() {
                // The condition also needs keyCode back at 0, so the next press is not sent while
                // this one is still being handled.
                return Sound.player != null && GameState.keyCode == 0;
            }
        }, 5000);
        assertEquals(10, GameState.volume);
        // The row keeps volume in steps of ten: volume 10 gives 1 here, and volume 0 gives 0 two
        // asserts below.
        assertEquals(1, pauseMenu[1][2]);
        assertTrue(GameState.soundOn);
        Harness.press(Harness.LEFT);
        assertEquals(0, pauseMenu[1][2]);
        assertFalse(GameState.soundOn);
        Harness.press(Harness.DOWN);
        // FIRE on the follow row turns followTriggers off, and the row stores 1 for that state.
        Harness.press(Harness.FIRE);
        assertFalse(GameState.followTriggers);
        assertEquals(1, pauseMenu[11][2]);
        Harness.press(Harness.DOWN);
        // RIGHT on the vibration row turns it off.
        Harness.press(Harness.RIGHT);
        assertFalse(GameState.vibrationOn);
        Harness.choose(2);
        SoundTest.waitForGame();
        assertEquals(1, GameState.moves);
        // The platform hides the canvas: the level pauses; restart starts it over.
        NET_Lizard.game.hideNotify();
        SoundTest.waitForPause();
        // Restarting counts as a new attempt: the count read here must come back one higher, with
        // moves and the column both at 0.
        int attempts = GameState.attempts[0];
        Harness.choose(3);
        waitForLevel();
        assertEquals(0, GameState.moves);
        assertEquals(0, GameState.blockX);
        assertEquals(attempts + 1, GameState.attempts[0]);
    }

    @Test
    public void t3_continueResumesTheLeftLevel() throws Exception {
        roll(Harness.DOWN);
        // The pause gives elapsedTime time to grow, so the window check below means something.
        Thread.sleep(300);
        Harness.press('#');
        SoundTest.waitForPause();
        int x = GameState.blockX, y = GameState.blockY, state = GameState.blockState, moves = GameState.moves;
        long time = GameState.elapsedTime;
        Harness.choose(7);
        // FIRE confirms leaving the level, which writes the NL_RB_con record and puts Continue
        // (11) in the first item slot of the main menu row.
        Harness.press(Harness.FIRE);
        Harness.waitForMainMenu();
        assertTrue(Common.recordExists("NL_RB_con"));
        assertEquals(11, Common.menuData[0][4]);
        // Zeroing these proves that Continue reads them back from the record and does not find
        // them left over.
        GameState.blockX = GameState.blockY = GameState.moves = 0;
        Harness.choose(11);
        waitForLevel();
        assertEquals(0, GameState.currentLevel);
        assertEquals(moves, GameState.moves);
        // The restored clock may have run on by up to 2000 ms but never goes back.
        assertTrue(GameState.elapsedTime >= time && GameState.elapsedTime < time + 2000);
        // Joined into one string, so a failure shows all three values at once.
        assertEquals(x + "," + y + "," + state, GameState.blockX + "," + GameState.blockY + "," + GameState.blockState);
    }

    @Test
    public void t4_settingsDifficultyFollowsOptionAndPage() throws Exception {
        SoundTest.leaveLevel();
        Harness.choose(5);
        // with a continue point, Reset records is there
        Harness.moveTo(25);
        Harness.moveTo(21);
        // RIGHT on the difficulty row sets hard mode and also moves the page kept in row 19,
        // column 3 to 1.
        Harness.press(Harness.RIGHT);
        assertTrue(GameState.hardMode);
        assertEquals(1, Common.menuData[21][2]);
        assertEquals(1, Common.menuData[19][3]);
        // FIRE on the same row toggles back to normal mode, and the row value returns to 0.
        Harness.press(Harness.FIRE);
        assertFalse(GameState.hardMode);
        assertEquals(0, Common.menuData[21][2]);
        // New game opens menu 19 on the page of the chosen difficulty.
        Harness.press(Harness.SOFT2);
        Harness.choose(16);
        Harness.choose(18);
        Harness.waitForScreen(6);
        // Read while menu 19 is still shown, because SOFT2 leaves it; normal mode must give page
        // 0.
        int page = Common.menuCursor;
        Harness.press(Harness.SOFT2);
        Harness.waitForMainMenu();
        assertEquals(0, page);
    }

    @Test
    public void t5_recordsAfterAWinAndFromTheMenu() throws Exception {
        SoundTest.startNewGame();
        for (int k = 0; k < 6; k++) {
            // From the start of level one, six rolls down reach the exit.
            roll(Harness.DOWN);
        }
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() {
                // panelAlpha at 255 means the panel has fully faded in, and only then does FIRE
                // act on it.
                return GameState.levelOver && GameState.levelWon && GameState.panelAlpha == 255;
            }
        }, 10000);
        Harness.press(Harness.FIRE);
        // After this first win, FIRE shows the records overlay instead of going straight to the
        // next level.
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() {
                return overlayShown();
            }
        }, 5000);
        assertEquals(6, GameState.bestMoves[0]);
        // The overlay text holds the label at InfoScreen.texts[3][18] followed by the best score
        // just stored.
        assertTrue(overlayText().contains(InfoScreen.texts[3][18] + " " + GameState.bestScores[0]));
        // Kept to the end of the test, where it must not be null.
        Object winBackground = overlayField("background");
        Harness.press(Harness.FIRE);
        assertFalse(overlayShown());
        waitForLevel();
        assertEquals(1, GameState.currentLevel);
        SoundTest.leaveLevel();
        Harness.choose(28);
        Harness.choose(15);
        assertTrue(overlayText().contains(GameState.getLevelName(0)));
        assertSame(GameState.menuImages[0], overlayField("background"));
        // A tap at the screen centre closes this overlay, as FIRE closes the next one.
        Harness.tap(120, 160);
        assertFalse(overlayShown());
        Harness.choose(30);
        assertTrue(overlayText().contains(InfoScreen.texts[6][0]));
        Harness.press(Harness.FIRE);
        assertFalse(overlayShown());
        Harness.press(Harness.SOFT2);
        assertNotNull(winBackground);
    }

    @Test
    public void t6_savedDataComesBackAfterARestart() throws Exception {
        Method save = method("saveData"), load = method("loadData");
        Field unlocked = field("unlockedLevels");
        Harness.choose(5);
        // Two RIGHT presses on the first settings row and one on the difficulty row give the save
        // options other than the defaults.
        Harness.press(Harness.RIGHT);
        Harness.press(Harness.RIGHT);
        Harness.moveTo(21);
        Harness.press(Harness.RIGHT);
        Harness.press(Harness.SOFT2);
        // what Exit saves, then the statics and menu values a new start has before loading
        save.invoke(null, (byte) 0);
        // Snapshot of what was saved; every value is then changed, so only loading can bring it
        // back.
        String options = options();
        int[] scores = GameState.bestScores.clone(), moves = GameState.bestMoves.clone();
        int[] attempts = GameState.attempts.clone();
        long[] times = GameState.bestTimes.clone();
        int level = GameState.currentLevel, completed = GameState.completedLevels, unlockedLevels = unlocked.getInt(null);
        GameState.volume = 50;
        GameState.hardMode = !GameState.hardMode;
        GameState.vibrationOn = !GameState.vibrationOn;
        GameState.followTriggers = !GameState.followTriggers;
        unlocked.setInt(null, 1);
        GameState.completedLevels = GameState.currentLevel = 0;
        GameState.bestScores = new int[GameState.levelCount];
        GameState.bestMoves = new int[GameState.levelCount];
        GameState.bestTimes = new long[GameState.levelCount];
        GameState.attempts = new int[GameState.levelCount];
        Common.menuData[8][2] = 1;
        Common.menuData[9][2] = Common.menuData[21][2] = Common.menuData[19][3] = 0;
        // Each kind reads its own part of the saved data, and the asserts below need all three
        // loaded.
        for (byte kind = 0; kind < 3; kind++) {
            load.invoke(null, kind);
        }
        assertEquals(options, options());
        assertEquals(unlockedLevels, unlocked.getInt(null));
        assertEquals(completed, GameState.completedLevels);
        assertArrayEquals(scores, GameState.bestScores);
        assertArrayEquals(moves, GameState.bestMoves);
        assertArrayEquals(times, GameState.bestTimes);
        assertArrayEquals(attempts, GameState.attempts);
        // Continue reads the level from its store; the main menu shows the loaded options.
        Harness.choose(11);
        waitForLevel();
        assertEquals(level, GameState.currentLevel);
        SoundTest.leaveLevel();
        Harness.choose(5);
        // The menu values derive from the loaded options: volume 20 gives 2 here, and vibration on
        // gives 0 in the next row.
        assertEquals(GameState.volume / 10, Common.menuData[8][2]);
        assertEquals(GameState.vibrationOn ? 0 : 1, Common.menuData[9][2]);
        int difficulty = Common.menuData[21][2], page = Common.menuData[19][3];
        Harness.press(Harness.SOFT2);
        // Difficulty and page are 1 because RIGHT on the difficulty row set hard mode before
        // saving.
        assertEquals(1, difficulty);
        assertEquals(1, page);
    }

    @Test
    public void t7_resetRecordsAfterConfirmation() throws Exception {
        Harness.choose(5);
        Harness.choose(25);
        // Item 24 backs out of the reset without clearing anything: menu 1 is shown and the best
        // score stays.
        Harness.choose(24);
        assertEquals(1, Common.currentMenu);
        assertTrue(GameState.bestScores[0] > 0);
        Harness.choose(25);
        long start = System.currentTimeMillis();
        // Item 22 confirms the reset, which clears the records about a second later; the
        // elapsed-time assert checks that delay.
        Harness.choose(22);
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() {
                return GameState.bestScores[0] == 0;
            }
        }, 5000);
        assertTrue(System.currentTimeMillis() - start >= 950);
        // A further 100 ms lets the rest of the reset finish before moves, times and the continue
        // record are checked.
        Thread.sleep(100);
        assertEquals(0, GameState.bestMoves[0]);
        assertEquals(0L, GameState.bestTimes[0]);
        assertFalse(Common.recordExists("NL_RB_con"));
        assertFalse(Harness.items(0).contains(11));
        // With the records reset, the main menu loses Continue (11) and the level list (6), and
        // the settings lose Reset records (25).
        assertFalse(Harness.items(0).contains(6));
        assertFalse(Harness.items(1).contains(25));
        Harness.press(Harness.SOFT2);
    }

    @Test
    public void t8_menuItemRules() throws Exception {
        Method insert = GameState.class.getDeclaredMethod("insertMenuItem", byte[].class, int.class, int[].class);
        Method remove = GameState.class.getDeclaredMethod("removeMenuItem", byte[].class, int.class);
        insert.setAccessible(true);
        remove.setAccessible(true);
        // Row layout: four header values, with the item count at index 2 (here 3), then the item
        // ids; insert and remove change the count along with the items.
        byte[] row = {0, -1, 3, 0, 10, 11, 12};
        // present: the same row; after none of the listed items or after -1: first slot; else after the last one
        assertSame(row, insert.invoke(null, row, 11, new int[] {16}));
        assertArrayEquals(new byte[] {0, -1, 4, 0, 9, 10, 11, 12}, (byte[]) insert.invoke(null, row, 9, new int[] {-1}));
        assertArrayEquals(new byte[] {0, -1, 4, 0, 9, 10, 11, 12}, (byte[]) insert.invoke(null, row, 9, new int[] {16}));
        // With {11, 16}, only 11 is in the row, at slot 5, so 9 goes in right after it and the
        // count goes from 3 to 4.
        assertArrayEquals(new byte[] {0, -1, 4, 0, 10, 11, 9, 12},
                (byte[]) insert.invoke(null, row, 9, new int[] {11, 16}));
        // With {12, 10}, both are present and 12 sits furthest along, at slot 6, so 9 ends up
        // last.
        assertArrayEquals(new byte[] {0, -1, 4, 0, 10, 11, 12, 9},
                (byte[]) insert.invoke(null, row, 9, new int[] {12, 10}));
        // absent: the same row; else the last occurrence goes
        assertSame(row, remove.invoke(null, row, 9));
        // Item 12 sits at slots 4 and 6; the one at slot 6 goes and the count drops from 3 to 2.
        assertArrayEquals(new byte[] {0, -1, 2, 0, 12, 11},
                (byte[]) remove.invoke(null, new byte[] {0, -1, 3, 0, 12, 11, 12}, 12));
    }

    @Test
    public void t9_exitFromThePauseMenuSavesAndEndsTheMidlet() throws Exception {
        SoundTest.startNewGame();
        roll(Harness.DOWN);
        // Without music the volume item is left out of every pause menu, the second one too.
        GameState.musicAvailable = false;
        Harness.press('#');
        SoundTest.waitForPause();
        Harness.choose(2);
        SoundTest.waitForGame();
        Harness.press('#');
        SoundTest.waitForPause();
        // The list also shows that the second pause menu keeps the same order of items.
        assertEquals(Arrays.asList(2, 11, 12, 3, 7, 9), Harness.items(0));
        Harness.moveTo(12);
        // RIGHT on item 12 flips vibration, the value that is checked after loading.
        Harness.press(Harness.RIGHT);
        boolean vibration = GameState.vibrationOn;
        int x = GameState.blockX;
        Harness.choose(9);
        // FIRE confirms the exit, which saves before exitRequested is set.
        Harness.press(Harness.FIRE);
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() {
                return GameState.exitRequested;
            }
        }, 5000);
        // Both values are changed after the exit; loading kinds 0 and 3 must bring back what the
        // exit saved.
        GameState.vibrationOn = !vibration;
        GameState.blockX = 0;
        method("loadData").invoke(null, (byte) 0);
        method("loadData").invoke(null, (byte) 3);
        assertEquals(vibration, GameState.vibrationOn);
        assertEquals(x, GameState.blockX);
    }

    /**
     * Waits for moves to go up by one and for entity 0 to come to rest; a refused roll never
     * raises moves, so this times out after 3 seconds.
     */
    static void roll(int key) throws Exception {
        final int moves = GameState.moves;
        Harness.press(key);
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() {
                return GameState.moves == moves + 1 && GameState.entities[0][1] <= 2;
            }
        }, 3000);
    }

    // A level started without the new-game menus: wait for it, skip the intro.
    static void waitForLevel() throws Exception {
        SoundTest.waitForGame();
        // FIRE skips the tile intro, and scatterPhase falls to 0 once it ends.
        Harness.press(Harness.FIRE);
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() {
                return GameState.scatterPhase == 0;
            }
        }, 5000);
    }

    static String options() {
        // The four options joined with spaces, so one assertEquals compares them all.
        return GameState.volume + " " + GameState.hardMode + " " + GameState.vibrationOn + " " + GameState.followTriggers;
    }

    static boolean overlayShown() {
        // Paints onto a throwaway 240 x 320 image; the tests read the returned flag as whether an
        // overlay is shown.
        return InfoScreen.paintOverlay(Image.createImage(240, 320).getGraphics());
    }

    static String overlayText() throws Exception {
        StringBuilder text = new StringBuilder();
        // Lines are joined with newlines, so contains can look for a label anywhere in the
        // overlay.
        for (String line : (String[]) overlayField("lines")) {
            text.append(line).append('\n');
        }
        return text.toString();
    }

    static Object overlayField(String name) throws Exception {
        // Reads a private static of InfoScreen, such as its lines or background image.
        Field field = InfoScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static Field field(String name) throws Exception {
        Field field = GameState.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static Method method(String name) throws Exception {
        // Looks for the single-byte parameter, the kind that saveData and loadData take.
        Method method = GameState.class.getDeclaredMethod(name, byte.class);
        method.setAccessible(true);
        return method;
    }
}
