/*
 * Drives help, credits, cheat entry, the ending and a level with the cheats on, all against one
 * game started once into the main menu. Every test but the last ends back in the main menu for the
 * next one. The helpers from openText down read game fields and draw the game's paint into an
 * offscreen image, and TrialAndSiteTest calls newGame, roll, painted and squash too. Text is
 * compared with squash on both sides, so differences in wrapping or spacing do not matter.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.util.Scanner;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

// Help, credits, the cheat codes and the ending share one game; the no-clip cheat (last) would stop
// the ice and the slider of level 3, so the order is fixed.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TextScreensTest {
    @BeforeClass
    public static void start() throws Exception {
        // Runs once for the class, so the tests share the game and its cheat flags instead of each
        // starting fresh.
        Harness.startToMainMenu(false);
    }

    @Test
    public void a_helpAndCreditsScrollTheirTextAndGoBack() throws Exception {
        assertFalse(GameState.demoVersion);
        // A full build: item 26, which TrialAndSiteTest opens as the trial screen, is missing from
        // menu 0.
        assertFalse(Harness.items(0).contains(26));
        openText(12);
        assertEquals(squash(resource(GameState.encHelpFile)), squash(String.join(" ", Common.wrappedLines)));
        final int scrolled = Common.scrollAccum;
        // With no key held, the text must scroll on its own by more than 1024 units of scrollAccum
        // within three seconds.
        Harness.waitFor(() -> Common.scrollAccum > scrolled + 1024, 3000);
        // keyPressed and keyReleased are called directly so the key stays held between them,
        // unlike press; speed must turn positive while DOWN is held and return to 0 after release.
        NET_Lizard.game.keyPressed(Harness.DOWN);
        Harness.waitFor(() -> Common.scrollSpeed > 0, 2000);
        NET_Lizard.game.keyReleased(Harness.DOWN);
        Harness.waitFor(() -> Common.scrollSpeed == 0, 3000);
        NET_Lizard.game.keyPressed(Harness.UP);
        Harness.waitFor(() -> Common.scrollSpeed < 0, 2000);
        NET_Lizard.game.keyReleased(Harness.UP);
        Harness.waitFor(() -> Common.scrollSpeed == 0, 3000);
        Harness.press(Harness.SOFT2);
        Harness.waitForMainMenu();

        openText(13);
        assertEquals(squash(resource(GameState.encCreditsFile)), squash(String.join(" ", Common.wrappedLines)));
        // A tap 3 pixels inside the bottom-right corner leaves the credits.
        Harness.tap(NET_Lizard.game.getWidth() - 3, NET_Lizard.game.getHeight() - 3);
        Harness.waitForMainMenu();
    }

    @Test
    public void b_cheatInputResetsAfterASecondOrAWrongDigit() throws Exception {
        openText(13);
        Harness.press('#');
        // More than a second after '#', so the cheat input has already reset and '8' leaves
        // cheatStage at 0.
        Thread.sleep(1100);
        Harness.press('8');
        assertEquals(0, Common.cheatStage);
        Harness.press('#');
        // 3 is a wrong digit after '#' and resets the stage at once.
        Harness.press('3');
        assertEquals(0, Common.cheatStage);
        Harness.press('#');
        Harness.press('8');
        assertEquals(12, Common.cheatStage);
        Thread.sleep(1100);
        // '5' comes more than a second after '#8', so the cheat is not completed; it still leaves
        // the credits. cheats[2] is the flag that '8' sets in the last test.
        Harness.press('5');
        Harness.waitForMainMenu();
        assertFalse(Common.cheats[2]);
        assertEquals(0, Common.cheatStage);
    }

    @Test
    public void c_allLevelsCheatThenTheLastLevelLeadsToEndingCreditsAndMenu() throws Exception {
        enterCheat('2');
        assertTrue(Common.cheats[0]);
        assertTrue(Harness.items(0).contains(6));
        // With all levels open, menuData[2][2] holds the level count.
        assertEquals(GameState.levelCount, Common.menuData[2][2]);
        Harness.choose(6);
        // a tap on a level's row starts it
        SoundTest.tapItem(SoundTest.rowOf(Common.menuData.length + 2));
        waitForLevel(2);
        roll(Harness.DOWN, 2, 1);
        roll(Harness.DOWN, 3, 1);
        roll(Harness.DOWN, 5, 1);
        roll(Harness.DOWN, 1, 4); // the teleport at column 6
        roll(Harness.DOWN, 3, 4);
        roll(Harness.DOWN, 4, 4); // slides on the ice
        roll(Harness.DOWN, 5, 4);
        // Each roll waits until the block rests on the given column and row, so a missed move
        // times out at that step.
        roll(Harness.DOWN, 10, 4); // carried by the slider
        Harness.press(Harness.DOWN);
        // Won, with the result panel fully opaque and no longer fading, so FIRE reaches the panel.
        Harness.waitFor(() -> GameState.levelWon && GameState.panelAlpha == 255 && GameState.panelFadeDir == 0, 10000);
        Harness.press(Harness.FIRE);
        Harness.waitForScreen(10);
        assertTrue(Common.endingSprite != null);
        // The records screen appears only on a new best result, so it is closed only when its text
        // is painted.
        if (painted().contains(squash(InfoScreen.texts[1][15]))) {
            Harness.press(Harness.FIRE); // closes the records of the new best result
        }
        assertEquals(10, GameState.screen);
        final int spriteY = GameState.endingSprites[0][2];
        // A change in the first sprite's y proves that the ending animates.
        Harness.waitFor(() -> GameState.endingSprites[0][2] != spriteY, 2000);
        String text = painted();
        assertTrue(text.contains(squash(GameState.texts[3][1])));
        assertTrue(text.contains(squash(GameState.texts[3][11])));
        Harness.press(Harness.FIRE);
        // FIRE leaves the ending for the credits text screen.
        assertEquals(6, GameState.screen);
        assertEquals(squash(resource(GameState.encCreditsFile)), squash(String.join(" ", Common.wrappedLines)));
        Harness.press(Harness.SOFT2);
        Harness.waitForMainMenu();
        assertFalse(GameState.inGame);
    }

    @Test
    public void d_cheatCodesShowTimingAndLetTheBlockIgnoreTheTiles() throws Exception {
        char[] digits = {'7', '8', '9'};
        for (int k = 0; k < digits.length; k++) {
            enterCheat(digits[k]);
            // Digits 7, 8 and 9 set cheats[1], cheats[2] and cheats[3] in turn.
            assertTrue(Common.cheats[k + 1]);
        }
        newGame();
        assertFalse(GameState.hardMode);
        // With these cheats on, the painted level shows the "P: " and "M: " timing lines.
        Harness.waitFor(() -> painted().contains("P: ") && painted().contains("M: "), 3000);
        roll(Harness.DOWN, 2, 1);
        assertTrue(GameState.hardMode);
        roll(Harness.DOWN, 3, 1);
        roll(Harness.DOWN, 5, 1);
        roll(Harness.DOWN, 6, 1);
        roll(Harness.DOWN, 8, 1);
        roll(Harness.RIGHT, 8, 0); // lies over two empty cells of row 0
        Thread.sleep(500);
        // The block still rests on row 0 half a second later and is not falling, so tiles are
        // ignored.
        assertEquals(0, GameState.blockY);
        assertFalse(GameState.falling);
    }

    private static void enterCheat(char digit) throws Exception {
        openText(13);
        Harness.press('#');
        Harness.press(digit);
        // Without this, '#' and the digit would stay a pending cheat instead of completing it.
        Harness.press('5'); // also leaves the credits
        Harness.waitForMainMenu();
    }

    private static void openText(int item) throws Exception {
        Harness.choose(item);
        Harness.waitFor(() -> GameState.screen == 6 && Common.wrappedLines != null, 5000);
        // The pause gives the screen time to settle before keys arrive.
        Thread.sleep(200);
    }

    private static void waitForLevel(int level) throws Exception {
        // scatterPhase 0 means the level's intro has finished, so moves are taken.
        Harness.waitFor(() -> GameState.screen == 2 && GameState.inGame && GameState.currentLevel == level
                && GameState.scatterPhase == 0, 15000);
        Thread.sleep(200);
    }

    // From the main menu: Play, New game, then the normal page of menu 19.
    static void newGame() throws Exception {
        Harness.choose(16);
        Harness.choose(18);
        Harness.waitFor(() -> Common.currentMenu == 19 && GameState.screen == 6 && Common.wrappedLines != null, 5000);
        Thread.sleep(200);
        Harness.press(Harness.FIRE);
        waitForLevel(0);
    }

    static void roll(int key, int column, int row) throws Exception {
        Harness.press(key);
        // Besides the position, it waits until neither the slider nor a teleport moves the block,
        // so the next key starts from rest.
        Harness.waitFor(() -> GameState.blockX == column && GameState.blockY == row && GameState.entities[0][1] <= 2
                && !GameState.onSlider && !GameState.teleporting, 8000);
    }

    // The text the game's paint draws on an image of the canvas's size, its lines joined by spaces.
    static String painted() {
        int width = NET_Lizard.game.getWidth();
        int height = NET_Lizard.game.getHeight();
        J2SEMutableImage image = new J2SEMutableImage(width, height);
        Graphics2D awt = (Graphics2D) image.getImage().getGraphics();
        awt.setClip(0, 0, width, height);
        final StringBuilder text = new StringBuilder();
        // Overriding drawString records every string the paint draws while still drawing it, so
        // the text can be read without parsing pixels.
        NET_Lizard.game.paint(new J2SEDisplayGraphics(awt, image) {
            public void drawString(String s, int x, int y, int anchor) {
                text.append(s).append(' ');
                super.drawString(s, x, y, anchor);
            }
        });
        return squash(text.toString());
    }

    static String squash(String text) {
        // Collapses every whitespace run to one space and trims the ends.
        return text.replaceAll("\\s+", " ").trim();
    }

    private static String resource(int[] name) {
        // The delimiter \A matches only at the start of input, so next() returns the whole
        // resource as one string.
        return new Scanner(Common.class.getResourceAsStream(Common.decode(name)), "UTF-8").useDelimiter("\\A").next();
    }
}
