import java.util.ArrayList;
import java.util.List;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host, in this JVM, and drives the GameState canvas
 * through its own key and pointer methods. Each test class runs in a JVM of its own (see pom.xml).
 */
final class Harness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    interface Condition {
        boolean holds();
    }

    static GameState start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclassloader", "system", "--rms", "memory",
                "NET_Lizard"});
        waitFor(new Condition() {
            public boolean holds() {
                return NET_Lizard.game != null;
            }
        }, 10000);
        return NET_Lizard.game;
    }

    // From the start to the main menu: the press-start prompt, then the sound question.
    static GameState startToMainMenu(boolean sound) throws Exception {
        GameState game = start();
        waitForPrompt(12);
        press(FIRE);
        waitForPrompt(5);
        press(sound ? SOFT1 : SOFT2);
        waitFor(new Condition() {
            public boolean holds() {
                return GameState.screen == 1 && GameState.inMenu && Common.menuData != null;
            }
        }, 10000);
        return game;
    }

    // The items of a menu row.
    static List<Integer> items(int row) {
        List<Integer> items = new ArrayList<Integer>();
        for (int k = 0; k < Common.menuData[row][2]; k++) {
            items.add((int) Common.menuData[row][k + 4]);
        }
        return items;
    }

    // Moves the cursor of the open list row down onto item.
    static void moveTo(int item) throws Exception {
        int index = items(Common.currentMenu).indexOf(item);
        if (index < 0) {
            throw new AssertionError("item " + item + " not in menu " + Common.currentMenu);
        }
        for (int k = 0; Common.menuCursor != index; k++) {
            if (k > 20) {
                throw new AssertionError("cursor");
            }
            press(DOWN);
        }
    }

    static void choose(int item) throws Exception {
        moveTo(item);
        press(FIRE);
    }

    static void waitForMainMenu() throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                return GameState.screen == 1 && GameState.inMenu && Common.menuData != null && !Common.inListMode
                        && Common.currentMenu == 0 && Common.wrappedLines == null && !TrialManager.isShowing();
            }
        }, 15000);
    }

    static void press(int key) throws Exception {
        NET_Lizard.game.keyPressed(key);
        Thread.sleep(100);
        NET_Lizard.game.keyReleased(key);
        Thread.sleep(150);
    }

    static void tap(int x, int y) throws Exception {
        NET_Lizard.game.pointerPressed(x, y);
        Thread.sleep(60);
        NET_Lizard.game.pointerReleased(x, y);
        Thread.sleep(250);
    }

    // A prompt takes keys once its fade-in has ended.
    static void waitForPrompt(final int screen) throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                return GameState.screen == screen && GameState.fadeAlpha < 0;
            }
        }, 15000);
        Thread.sleep(100);
    }

    static void waitForScreen(final int screen) throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                return GameState.screen == screen;
            }
        }, 15000);
    }

    static void waitFor(Condition condition, long timeout) throws Exception {
        long end = System.currentTimeMillis() + timeout;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
