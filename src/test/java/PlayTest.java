/*
 * Plays level one and part of level two with keys, touch and softkeys in one running game, then
 * uses the level list and a hard-mode new game, checking block position, moves, score, clock,
 * camera and menus through GameState statics. The tests run in name order on state started once by
 * startGame, and each relies on where the one before left the block. PlayHelper does the menu
 * navigation, rolls and waits. settle, awaitRoll and the block-centre helpers here turn the
 * block's cell into screen points for touch input.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The jobs of "Play the levels", in one running game: each test goes on from where the previous one ended. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Harness.startToMainMenu(false);
    }

    @Test
    public void a_newGameInNormalModePlaysAndWinsLevelOneThenGoesOn() throws Exception {
        assertFalse("no level list before a second level is unlocked", Harness.items(0).contains(6));
        PlayHelper.newGame(false);
        assertFalse(GameState.hardMode);
        assertEquals(0, GameState.currentLevel);
        // Starting the level counts as its first attempt.
        assertEquals(1, GameState.attempts[0]);
        assertEquals(0, GameState.moves);
        final long clock = GameState.elapsedTime;
        // The clock runs for over 200 ms, so the score below includes a time term.
        PlayHelper.waitFor(new Harness.Condition() {
            public boolean holds() {
                return GameState.elapsedTime > clock + 200;
            }
        });
        // 8 and 2 roll along the row, 4 and 6 across it.
        PlayHelper.roll('8');
        // Each result is (state, column, row); the first roll takes the block from standing at
        // (0,1) to state 1 at column 2.
        PlayHelper.assertBlock(1, 2, 1);
        PlayHelper.roll('4');
        PlayHelper.assertBlock(1, 2, 2);
        PlayHelper.roll('6');
        PlayHelper.assertBlock(1, 2, 1);
        PlayHelper.roll('2');
        PlayHelper.assertBlock(0, 0, 1);
        // Off the floor: refused in normal mode, not counted.
        PlayHelper.roll(Harness.UP);
        PlayHelper.roll(Harness.RIGHT);
        PlayHelper.assertBlock(0, 0, 1);
        // Four counted rolls; the two refused presses add nothing.
        assertEquals(4, GameState.moves);
        assertFalse(GameState.falling);
        for (int k = 0; k < 6; k++) {
            PlayHelper.roll(Harness.DOWN);
        }
        PlayHelper.awaitPanel(true);
        long time = GameState.elapsedTime;
        assertEquals(10, GameState.moves);
        // Worked example: an elapsedTime of 20480 shifted right by 10 gives 20, so the score is
        // 10000 - 20 - 10 = 9970.
        assertEquals(10000 - (int) (time >> 10) - 10, GameState.score);
        Thread.sleep(300);
        assertEquals("the clock stops on the panel", time, GameState.elapsedTime);
        // The first win shows a records page, which confirmAndAwaitLevel closes.
        PlayHelper.confirmAndAwaitLevel(true);
        assertEquals(1, GameState.currentLevel);
        assertEquals(1, GameState.attempts[1]);
        PlayHelper.assertBlock(0, 0, 1);
    }

    @Test
    public void b_leftSoftkeyAndFireSwitchTheBackground() throws Exception {
        // Private array of GameState; the switch below flips entry 1 between first and 1 - first.
        final int[] backgrounds = (int[]) PlayHelper.field("levelBackgrounds");
        final int first = backgrounds[1];
        Harness.press(Harness.SOFT1);
        PlayHelper.waitFor(new Harness.Condition() {
            public boolean holds() {
                return backgrounds[1] == 1 - first;
            }
        });
        Harness.press(Harness.FIRE);
        PlayHelper.waitFor(new Harness.Condition() {
            public boolean holds() {
                return backgrounds[1] == first;
            }
        });
        // FIRE switched the background back without moving the block.
        PlayHelper.assertBlock(0, 0, 1);
    }

    @Test
    public void c_switchesFocusTheCameraOnTheirFirstTargetOnlyWhenFollowIsOn() throws Exception {
        assertTrue(GameState.followTriggers);
        PlayHelper.roll(Harness.DOWN);
        // Animation value 0 before the switch; the wait below expects 2 once the gate has opened.
        assertEquals(0, PlayHelper.cell(4, 1)[1]);
        // The key is held until cameraFocus starts, then released.
        NET_Lizard.game.keyPressed(Harness.DOWN);
        PlayHelper.waitFor(new Harness.Condition() {
            public boolean holds() {
                return GameState.cameraFocus;
            }
        });
        NET_Lizard.game.keyReleased(Harness.DOWN);
        // The toggle switch at column 3 opens the gate at (4,1), its first target.
        int[] gate = PlayHelper.cell(4, 1);
        // Target is the gate's drawn position less half the 240-pixel screen width plus half the
        // 46-wide cell, in units of 1/256; for gate[6] = 300 that is 203 << 8 = 51968.
        assertEquals((gate[6] - 120 + 23) << 8, GameState.targetCameraX);
        assertEquals((gate[7] - 160 + 9) << 8, GameState.targetCameraY);
        PlayHelper.waitFor(new Harness.Condition() {
            public boolean holds() {
                return PlayHelper.cell(4, 1)[1] == 2 && !GameState.cameraFocus;
            }
        });
        PlayHelper.assertBlock(0, 3, 1);
        // Follow switches off in the pause menu: the show switch at column 6 leaves the camera alone.
        PlayHelper.pause();
        Harness.choose(11);
        assertFalse(GameState.followTriggers);
        Harness.choose(2);
        PlayHelper.awaitPlay();
        PlayHelper.roll(Harness.DOWN);
        PlayHelper.roll(Harness.DOWN);
        PlayHelper.assertBlock(0, 6, 1);
        assertEquals(0, PlayHelper.cell(7, 1)[5]);
        assertFalse(GameState.cameraFocus);
        // With follow off, the target stays on the block, by the same formula.
        assertEquals((GameState.blockScreenX - 120 + 23) << 8, GameState.targetCameraX);
    }

    @Test
    public void d_tapsSwipesTheCursorAndStarDriveTheBlockAndFreeLook() throws Exception {
        PlayHelper.roll(Harness.DOWN);
        PlayHelper.roll(Harness.DOWN);
        PlayHelper.roll(Harness.DOWN);
        PlayHelper.assertBlock(1, 11, 1);
        // A swipe up rolls the block towards column 0.
        settle();
        int x = blockCentreX();
        int y = blockCentreY();
        int moves = GameState.moves;
        // Pressed 40 pixels below the centre and dragged 30 pixels up; the sleeps give the game
        // loop time to take each pointer event.
        NET_Lizard.game.pointerPressed(x, y + 40);
        Thread.sleep(80);
        NET_Lizard.game.pointerDragged(x, y + 10);
        Thread.sleep(120);
        NET_Lizard.game.pointerReleased(x, y + 10);
        awaitRoll(moves);
        PlayHelper.assertBlock(0, 9, 1);
        // A tap below the block's centre rolls it towards the exit.
        settle();
        Harness.tap(blockCentreX(), blockCentreY() + 40);
        awaitRoll(moves + 1);
        PlayHelper.assertBlock(1, 11, 1);
        // The cursor image in the bottom bar turns free look on; keys then pan the camera.
        settle();
        // The bottom centre of the 240 x 320 screen, 5 pixels above the edge.
        Harness.tap(120, 320 - 5);
        PlayHelper.waitFor(new Harness.Condition() {
            public boolean holds() {
                return GameState.freeLook;
            }
        });
        int cameraX = GameState.targetCameraX;
        // LEFT pans the camera target left and leaves the block where it is.
        Harness.press(Harness.LEFT);
        assertTrue(GameState.targetCameraX < cameraX);
        PlayHelper.assertBlock(1, 11, 1);
        Harness.press(Harness.FIRE);
        assertFalse(GameState.freeLook);
        // '*' turns it on too; a drag upwards pans the camera down.
        Harness.press('*');
        assertTrue(GameState.freeLook);
        int cameraY = GameState.targetCameraY;
        // Dragging 30 pixels up, from y 200 to 170, raises targetCameraY.
        NET_Lizard.game.pointerPressed(120, 200);
        Thread.sleep(80);
        NET_Lizard.game.pointerDragged(120, 170);
        Thread.sleep(120);
        NET_Lizard.game.pointerReleased(120, 170);
        Thread.sleep(100);
        assertTrue(GameState.targetCameraY > cameraY);
        Harness.press(Harness.FIRE);
        assertFalse(GameState.freeLook);
        PlayHelper.assertBlock(1, 11, 1);
        // The camera must be still, so the centre computed here matches what is drawn.
        settle();
        Harness.tap(blockCentreX(), blockCentreY() + 40);
        PlayHelper.waitFor(new Harness.Condition() {
            public boolean holds() {
                return GameState.levelOver && GameState.levelWon;
            }
        });
    }

    @Test
    public void e_levelSelectStartsTheChosenLevel() throws Exception {
        PlayHelper.toMainMenu();
        Harness.choose(6);
        assertEquals(2, Common.currentMenu);
        // The level list opens as menu 2, with 2 in column 2 of its row 2.
        assertEquals(2, Common.menuData[2][2]);
        // The chosen item id is one more than the number of menu rows, and the asserts below show
        // it starts level 1.
        Harness.choose(Common.menuData.length + 1);
        PlayHelper.awaitPlay();
        assertEquals(1, GameState.currentLevel);
        PlayHelper.assertBlock(0, 0, 1);
        // The gate opened earlier is closed again, so the level starts from its initial state.
        assertEquals(0, PlayHelper.cell(4, 1)[1]);
    }

    @Test
    public void f_newGameInHardModeFallsOffTheFloorAndRestartsAfterThePanel() throws Exception {
        PlayHelper.toMainMenu();
        int attempts = GameState.attempts[0];
        PlayHelper.newGame(true);
        assertTrue(GameState.hardMode);
        assertEquals(0, GameState.currentLevel);
        assertEquals(attempts + 1, GameState.attempts[0]);
        // Lying over (0,0) and the row above the grid: it tips over the edge, standing at row -1.
        Harness.press(Harness.RIGHT);
        PlayHelper.awaitPanel(false);
        PlayHelper.assertBlock(0, 0, -1);
        PlayHelper.restartAfterFall();
        // The restart after the fall counts as one more attempt, and hard mode is kept.
        assertEquals(attempts + 2, GameState.attempts[0]);
        assertEquals(0, GameState.moves);
        PlayHelper.assertBlock(0, 0, 1);
        assertTrue(GameState.hardMode);
    }

    private static void settle() throws Exception {
        PlayHelper.waitFor(new Harness.Condition() {
            public boolean holds() {
                // Waits until no switch holds the camera and the camera has reached its target in
                // both axes, so screen points from the block are stable.
                return !GameState.cameraFocus && GameState.cameraX == GameState.targetCameraX
                        && GameState.cameraY == GameState.targetCameraY;
            }
        });
    }

    private static void awaitRoll(final int moves) throws Exception {
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() {
                // Unlike PlayHelper.awaitRest, it checks neither teleport, slider nor ice, only
                // that moves has passed the given count and the block is at rest.
                return GameState.moves > moves && GameState.entities[0][1] <= 2 && GameState.entities[0][3] == -1;
            }
        }, 3000);
    }

    // The block's centre on the screen: its cell position less the camera, plus half a cell (46 x 18).
    private static int blockCentreX() {
        // cameraX is in units of 1/256, so dividing by 256 gives pixels; 23 is half of the
        // 46-pixel cell width.
        return GameState.blockScreenX - GameState.cameraX / 256 + 23;
    }

    private static int blockCentreY() {
        // 9 is half of the 18-pixel cell height.
        return GameState.blockScreenY - GameState.cameraY / 256 + 9;
    }
}
