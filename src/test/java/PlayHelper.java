import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Level starts, rolls and pauses shared by PlayTest and MoveRulesTest. */
final class PlayHelper {
    // From the main menu: Play, New game, the page of menu 19, then confirm; returns once the intro is over.
    static void newGame(boolean hard) throws Exception {
        Harness.choose(16);
        Harness.choose(18);
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() {
                return Common.currentMenu == 19 && GameState.screen == 6;
            }
        }, 5000);
        Thread.sleep(300);
        while (Common.menuCursor != (hard ? 1 : 0)) {
            Harness.press(Harness.RIGHT);
        }
        confirmAndAwaitLevel(false);
    }

    // FIRE that starts a level: the loading screen shows, then the tiles fly in until a confirm key skips them.
    // After a first win a records page covers the loading; a key closes it.
    static void confirmAndAwaitLevel(boolean closeRecords) throws Exception {
        NET_Lizard.game.keyPressed(Harness.FIRE);
        Harness.waitForScreen(3);
        NET_Lizard.game.keyReleased(Harness.FIRE);
        if (closeRecords) {
            Harness.press('0');
        }
        Harness.waitForScreen(2);
        assertTrue("tiles fly in", GameState.scatterPhase != 0);
        skipIntro();
    }

    // Once the game loop runs again (the HUD has been drawn), a confirm key ends the intro at once.
    static void skipIntro() throws Exception {
        waitFor(new Harness.Condition() {
            public boolean holds() {
                return GameState.scatterPhase != 0 && GameState.hudTicks > 0;
            }
        });
        Harness.press(Harness.FIRE);
        assertEquals(0, GameState.scatterPhase);
        awaitPlay();
    }

    static void awaitPlay() throws Exception {
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() {
                return GameState.screen == 2 && GameState.inGame && GameState.scatterPhase == 0
                        && GameState.entities != null && !GameState.levelOver;
            }
        }, 15000);
    }

    // One key press, then waits until the roll, teleport, slide or fall it started has ended.
    static void roll(int key) throws Exception {
        Harness.press(key);
        awaitRest();
    }

    static void awaitRest() throws Exception {
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() {
                return GameState.entities[0][1] <= 2 && GameState.entities[0][3] == -1 && !GameState.teleporting
                        && !GameState.onSlider && !(GameState.onIce && GameState.iceSpeed > 0);
            }
        }, 5000);
        Thread.sleep(40);
    }

    // The right softkey opens the pause menu.
    static void pause() throws Exception {
        Harness.press(Harness.SOFT2);
        waitFor(new Harness.Condition() {
            public boolean holds() {
                return GameState.paused && GameState.screen == 1 && Common.menuData.length < 20;
            }
        });
    }

    // Pause, main menu, yes: back in the main menu.
    static void toMainMenu() throws Exception {
        pause();
        Harness.choose(7);
        Harness.choose(4);
        waitFor(new Harness.Condition() {
            public boolean holds() {
                return GameState.inMenu && GameState.screen == 1 && Common.menuData.length > 20;
            }
        });
    }

    static void awaitPanel(final boolean won) throws Exception {
        waitFor(new Harness.Condition() {
            public boolean holds() {
                return GameState.levelOver && GameState.levelWon == won && GameState.panelAlpha == 255;
            }
        });
    }

    // FIRE on the failed panel restarts the level, without the loading screen but with the intro.
    static void restartAfterFall() throws Exception {
        Harness.press(Harness.FIRE);
        skipIntro();
    }

    static void assertBlock(int state, int col, int row) {
        assertEquals("state", state, GameState.blockState);
        assertEquals("column", col, GameState.blockX);
        assertEquals("row", row, GameState.blockY);
    }

    // The grid cell's entity: grid cells come first in entities, exit decorations after them.
    static int[] cell(int col, int row) {
        for (int k = 1; k < GameState.entityCount; k++) {
            if (GameState.entities[k][8] == col && GameState.entities[k][9] == row) {
                return GameState.entities[k];
            }
        }
        throw new AssertionError("no cell " + col + "," + row);
    }

    // A private static field of GameState, for state nothing else shows.
    static Object field(String name) throws Exception {
        java.lang.reflect.Field field = GameState.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static void waitFor(Harness.Condition condition) throws Exception {
        Harness.waitFor(condition, 10000);
    }
}
