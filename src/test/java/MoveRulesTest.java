import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The move rules, walked level by level in one running game (each test goes on from the previous one): rolls
 * between the three block states, refusals, falls and the tipping of a block half off the floor, and every tile.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MoveRulesTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Harness.startToMainMenu(false);
    }

    @Test
    public void a_hardModeFallsTipTowardsTheUnsupportedHalf() throws Exception {
        PlayHelper.newGame(true);
        // Lying over (0,2) and the row below the grid: it tips onto the outer half, standing at row 3.
        Harness.press(Harness.LEFT);
        assertTrue(GameState.falling);
        PlayHelper.awaitPanel(false);
        PlayHelper.assertBlock(0, 0, 3);
        PlayHelper.restartAfterFall();
        // Both halves outside the grid: it falls lying.
        Harness.press(Harness.UP);
        PlayHelper.awaitPanel(false);
        PlayHelper.assertBlock(1, -1, 1);
        PlayHelper.restartAfterFall();
        PlayHelper.toMainMenu();
    }

    @Test
    public void b_levelOneRollsTheThreeStatesAndBreaksTheTileUnderAStandingBlock() throws Exception {
        PlayHelper.newGame(false);
        // Off the grid along either axis: refused in normal mode.
        PlayHelper.roll(Harness.UP);
        PlayHelper.roll(Harness.RIGHT);
        PlayHelper.roll(Harness.LEFT);
        PlayHelper.assertBlock(0, 0, 1);
        assertEquals(0, GameState.moves);
        step(Harness.DOWN, 1, 2, 1);
        step(Harness.RIGHT, 1, 2, 0);
        step(Harness.DOWN, 0, 3, 0);
        step(Harness.LEFT, 2, 3, 2);
        step(Harness.LEFT, 2, 3, 2); // would stand on row 3, outside
        step(Harness.DOWN, 2, 4, 2);
        // Lying on the breaking tiles (4,1) and (3,2) leaves them whole.
        assertEquals(5, PlayHelper.cell(4, 1)[0]);
        assertEquals(5, PlayHelper.cell(3, 2)[0]);
        step(Harness.RIGHT, 0, 4, 0);
        step(Harness.UP, 1, 3, 0);
        step(Harness.LEFT, 1, 3, 1);
        assertEquals(8, GameState.moves);
        // Standing on (4,1) breaks it and the block falls, in normal mode too.
        Harness.press(Harness.DOWN);
        assertEquals(-1, PlayHelper.cell(4, 1)[0]);
        PlayHelper.awaitPanel(false);
        PlayHelper.assertBlock(0, 4, 1);
        PlayHelper.restartAfterFall();
        assertEquals(5, PlayHelper.cell(4, 1)[0]);
        assertEquals(0, GameState.moves);
        step(Harness.DOWN, 1, 2, 1);
        step(Harness.DOWN, 0, 3, 1);
        step(Harness.DOWN, 1, 5, 1);
        step(Harness.DOWN, 0, 6, 1);
        step(Harness.DOWN, 1, 8, 1);
        step(Harness.DOWN, 0, 9, 1);
        PlayHelper.awaitPanel(true);
        PlayHelper.confirmAndAwaitLevel(true);
        assertEquals(1, GameState.currentLevel);
    }

    @Test
    public void c_levelTwoGateBridgesAndSwitches() throws Exception {
        final int[] gate = PlayHelper.cell(4, 1);
        final int[] lowerBridge = PlayHelper.cell(4, 2);
        step(Harness.DOWN, 1, 2, 1);
        step(Harness.LEFT, 1, 2, 2);
        step(Harness.DOWN, 0, 3, 2);
        // The type-11 bridge at (4,2) holds while extended.
        step(Harness.DOWN, 1, 5, 2);
        // The closed gate refuses the block.
        step(Harness.RIGHT, 1, 5, 2);
        step(Harness.UP, 0, 3, 2);
        step(Harness.UP, 1, 2, 2);
        step(Harness.RIGHT, 1, 2, 1);
        // The toggle switch at (3,1) opens the gate and retracts the bridge; a second visit reverses both.
        step(Harness.DOWN, 0, 3, 1);
        awaitAnimation(gate, 2);
        awaitAnimation(lowerBridge, 2);
        step(Harness.DOWN, 1, 5, 1);
        step(Harness.UP, 0, 3, 1);
        awaitAnimation(gate, 0);
        awaitAnimation(lowerBridge, 0);
        step(Harness.DOWN, 0, 3, 1);
        step(Harness.UP, 1, 2, 1);
        step(Harness.DOWN, 0, 3, 1);
        awaitAnimation(gate, 2);
        awaitAnimation(lowerBridge, 2);
        step(Harness.DOWN, 1, 5, 1);
        // Onto the retracted bridge: the block falls in normal mode, tipping onto the bridge's half.
        Harness.press(Harness.LEFT);
        assertTrue(GameState.falling);
        PlayHelper.awaitPanel(false);
        PlayHelper.assertBlock(0, 4, 2);
        PlayHelper.restartAfterFall();
        assertEquals(0, PlayHelper.cell(4, 1)[1]);
        step(Harness.DOWN, 1, 2, 1);
        step(Harness.DOWN, 0, 3, 1);
        awaitAnimation(PlayHelper.cell(4, 1), 2);
        step(Harness.DOWN, 1, 5, 1);
        // The show switch at (6,1) shows the two bridges after it.
        assertEquals(1, PlayHelper.cell(7, 1)[5]);
        assertEquals(1, PlayHelper.cell(8, 1)[5]);
        step(Harness.DOWN, 0, 6, 1);
        assertEquals(0, PlayHelper.cell(7, 1)[5]);
        assertEquals(0, PlayHelper.cell(8, 1)[5]);
        step(Harness.DOWN, 1, 8, 1);
        // The hide switch at (9,1) hides the bridges at (9,0) and (10,0), which then give no support.
        assertEquals(0, PlayHelper.cell(9, 0)[5]);
        assertEquals(0, PlayHelper.cell(10, 0)[5]);
        step(Harness.DOWN, 0, 9, 1);
        assertEquals(1, PlayHelper.cell(9, 0)[5]);
        assertEquals(1, PlayHelper.cell(10, 0)[5]);
        step(Harness.DOWN, 1, 11, 1);
        step(Harness.RIGHT, 1, 11, 1);
        step(Harness.DOWN, 0, 12, 1);
        PlayHelper.awaitPanel(true);
        PlayHelper.confirmAndAwaitLevel(true);
        assertEquals(2, GameState.currentLevel);
    }

    @Test
    public void d_levelThreeIcePushesStopOnTheFloorAroundIt() throws Exception {
        toIce();
        // Pushed across the row either way, the block stops on the floor beside the ice.
        step(Harness.RIGHT, 1, 3, 3);
        assertFalse(GameState.onIce);
        step(Harness.LEFT, 1, 3, 4);
        assertTrue(GameState.onIce);
        step(Harness.LEFT, 1, 3, 5);
        step(Harness.RIGHT, 1, 3, 4);
        // Pushed back along the row, it slides onto the teleport's destination.
        step(Harness.UP, 1, 1, 4);
        assertFalse(GameState.onIce);
        assertFalse(GameState.falling);
    }

    @Test
    public void d_levelThreeSlidesStopOnTheFirstCellPastTheGridEdge() throws Exception {
        restart();
        toIce();
        // Ice on (3,5) of the last row: a push across the row slides the block off the grid, where it stops.
        PlayHelper.cell(3, 5)[0] = 14;
        step(Harness.LEFT, 1, 3, 6);
        assertFalse(GameState.onIce);
        restart();
        toIce();
        step(Harness.DOWN, 1, 4, 4);
        step(Harness.DOWN, 0, 5, 4);
        // The slider runs on to the last column: the block is carried to the first column past the grid.
        PlayHelper.cell(10, 4)[0] = 15;
        PlayHelper.cell(11, 4)[0] = 15;
        step(Harness.DOWN, 1, 12, 4);
        assertFalse(GameState.onSlider);
    }

    @Test
    public void e_levelThreeSecondToggleTeleportIceAndSliderLeadToTheExit() throws Exception {
        restart();
        toIce();
        // A push slides the block along the ice until its anchor leaves it.
        step(Harness.DOWN, 1, 4, 4);
        assertFalse(GameState.onIce);
        step(Harness.DOWN, 0, 5, 4);
        // Lying on the slider carries it on in the roll's direction to the first cell past the slider.
        NET_Lizard.game.keyPressed(Harness.DOWN);
        PlayHelper.waitFor(new Harness.Condition() {
            public boolean holds() {
                return GameState.onSlider;
            }
        });
        NET_Lizard.game.keyReleased(Harness.DOWN);
        assertEquals(2, GameState.slideDirX);
        PlayHelper.awaitRest();
        PlayHelper.assertBlock(1, 10, 4);
        step(Harness.DOWN, 0, 11, 4);
        PlayHelper.awaitPanel(true);
        Harness.press(Harness.FIRE);
        Harness.waitForScreen(10);
    }

    // Restart from the pause menu, whatever the previous test left.
    private static void restart() throws Exception {
        PlayHelper.pause();
        Harness.choose(3);
        PlayHelper.waitFor(new Harness.Condition() {
            public boolean holds() {
                return !GameState.paused && GameState.screen == 2;
            }
        });
        PlayHelper.skipIntro();
    }

    // Level 3 from its start to lying on the ice at (2,4)-(3,4).
    private static void toIce() throws Exception {
        PlayHelper.assertBlock(0, 0, 1);
        int[] gate = PlayHelper.cell(4, 1);
        assertEquals(0, gate[1]);
        step(Harness.DOWN, 1, 2, 1);
        // A switch of the second toggle set opens the gate at (4,1).
        step(Harness.DOWN, 0, 3, 1);
        awaitAnimation(gate, 2);
        step(Harness.DOWN, 1, 5, 1);
        // Standing on the teleport at (6,1) sinks the block and raises it at (1,4).
        step(Harness.DOWN, 0, 1, 4);
        assertFalse(GameState.onIce);
        step(Harness.DOWN, 1, 3, 4);
        assertTrue(GameState.onIce);
    }

    // A key, then the block's state and cell once all its movement has ended.
    private static void step(int key, int state, int col, int row) throws Exception {
        PlayHelper.roll(key);
        PlayHelper.assertBlock(state, col, row);
    }

    private static void awaitAnimation(final int[] cell, final int animation) throws Exception {
        PlayHelper.waitFor(new Harness.Condition() {
            public boolean holds() {
                return cell[1] == animation;
            }
        });
    }
}
