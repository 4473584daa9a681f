import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startReachesTheMainMenuAndExitEndsTheMidlet() throws Exception {
        Harness.startToMainMenu(true);
        assertTrue(GameState.soundOn);
        assertEquals(0, Common.currentMenu);
        // Exit is the last item of the main menu; back once wraps the cursor up to it.
        Harness.press(Harness.UP);
        Harness.press(Harness.FIRE);
        assertEquals(3, Common.currentMenu);
        Harness.press(Harness.FIRE);
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() {
                return GameState.exitRequested;
            }
        }, 5000);
    }
}
