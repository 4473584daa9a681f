import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startReachesTheMainMenuWhoseMenusAndExitWork() throws Exception {
        Harness.start();
        Harness.waitForPrompt(12);
        Harness.tap(120, 160);
        Harness.waitForPrompt(5);
        Harness.press(Harness.FIRE);
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() {
                return GameState.screen == 1 && Common.menuData != null;
            }
        }, 10000);
        assertTrue(GameState.soundOn);
        // Play, Records, Settings: down twice and select open the settings, back returns.
        Harness.press(Harness.DOWN);
        Harness.press(Harness.DOWN);
        Harness.press(Harness.FIRE);
        assertEquals(1, Common.currentMenu);
        Harness.press(Harness.SOFT2);
        assertEquals(0, Common.currentMenu);
        // The cursor comes back on Settings; up past the first item wraps to the last, Exit.
        Harness.press(Harness.UP);
        Harness.press(Harness.UP);
        Harness.press(Harness.UP);
        Harness.press(Harness.SOFT1);
        assertEquals(3, Common.currentMenu);
        assertFalse(GameState.exitRequested);
        // A tap on the question's first row, its yes.
        Harness.tap(120, Common.panelY + Common.rowHeight / 2);
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() {
                return GameState.exitRequested;
            }
        }, 5000);
    }
}
