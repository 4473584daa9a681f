/*
 * Runs the game as a demo build with a site address and watches its platform requests. Start sets
 * the demo flag and the site before the game reaches the main menu. It then puts a proxy in front
 * of the emulator that records each platformRequest and, while refuse is set, throws in place of
 * the host. The first test checks the trial screen from the menu and after a won level. The second
 * test makes the site request twice, refused and then accepted, and the accepted one ends the
 * MIDlet, so the order is fixed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.io.ConnectionNotFoundException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

// A demo build with a site address, as a JAD's MIDlet-Info-URL gives it; the site test ends the MIDlet.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrialAndSiteTest {
    /**
     * Also the refusal's exception message and the address expected in the painted refusal text.
     */
    private static final String SITE = "http://127.0.0.1:8080/";
    private static final List<String> requests = new ArrayList<String>();
    /**
     * volatile so a change made by the test thread is seen wherever the proxy runs.
     */
    private static volatile boolean refuse;

    @BeforeClass
    public static void start() throws Exception {
        // Both are set before the start, so the main menu is built with the demo items and the
        // site item.
        GameState.demoVersion = true;
        GameState.siteUrl = SITE;
        Harness.startToMainMenu(false);
        // The host's platform requests pass through here; a refusal throws as a platform that cannot
        // handle the address would.
        final MicroEmulator host = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) {
                        requests.add((String) args[0]);
                        if (refuse) {
                            throw new ConnectionNotFoundException(SITE);
                        }
                    }
                    // Every call is forwarded to the real emulator, platformRequest too unless it
                    // was refused.
                    return method.invoke(host, args);
                }));
    }

    @Test
    public void a_demoOffersTheFullVersionFromTheMenuAndAfterAWonLevel() throws Exception {
        assertTrue(GameState.demoVersion);
        List<Integer> items = Harness.items(0);
        // The trial item comes right after item 16.
        assertEquals(items.indexOf(16) + 1, items.indexOf(26));
        Harness.choose(26);
        Harness.waitFor(() -> TrialManager.isShowing(), 5000);
        String text = TextScreensTest.painted();
        // Every line of texts[5] must appear in what the trial screen paints.
        for (int k = 0; k < GameState.texts[5].length; k++) {
            assertTrue(text.contains(TextScreensTest.squash(GameState.texts[5][k])));
        }
        Harness.press(Harness.FIRE);
        Harness.waitForMainMenu();

        TextScreensTest.newGame();
        TextScreensTest.roll(Harness.DOWN, 2, 1);
        TextScreensTest.roll(Harness.DOWN, 3, 1);
        TextScreensTest.roll(Harness.DOWN, 5, 1);
        TextScreensTest.roll(Harness.DOWN, 6, 1);
        TextScreensTest.roll(Harness.DOWN, 8, 1);
        // This last roll finishes level 0; the won panel must be opaque and still before FIRE.
        Harness.press(Harness.DOWN);
        Harness.waitFor(() -> GameState.levelWon && GameState.panelAlpha == 255 && GameState.panelFadeDir == 0, 10000);
        Harness.press(Harness.FIRE);
        Harness.waitFor(() -> TrialManager.isShowing(), 5000);
        // The trial screen opens over the game, still on screen 2, not over the next level.
        assertEquals(2, GameState.screen);
        Harness.tap(NET_Lizard.game.getWidth() >> 1, NET_Lizard.game.getHeight() >> 1);
        Harness.waitForMainMenu();
        // Leaving the trial screen returns to the main menu, leaves the game and keeps level 0 as
        // the current level.
        assertEquals(0, GameState.currentLevel);
        assertFalse(GameState.inGame);
        // The records of the won level stay open over the menu until a key.
        if (TextScreensTest.painted().contains(TextScreensTest.squash(InfoScreen.texts[1][15]))) {
            Harness.press(Harness.FIRE);
        }
    }

    @Test
    public void b_siteItemRequestsTheAddressAndEndsOrShowsItWhereRefused() throws Exception {
        List<Integer> items = Harness.items(0);
        // The site item comes right after the trial item.
        assertEquals(items.indexOf(26) + 1, items.indexOf(27));
        refuse = true;
        Harness.choose(27);
        String message = TextScreensTest.squash(InfoScreen.texts[9][0] + SITE);
        // A refused request shows texts[9][0] followed by the address, and the game keeps running.
        Harness.waitFor(() -> TextScreensTest.painted().contains(message), 5000);
        assertFalse(GameState.exitRequested);
        Harness.press(Harness.FIRE);
        assertFalse(TextScreensTest.painted().contains(message));
        // FIRE closes the message and stays on the menu screen.
        assertEquals(1, GameState.screen);

        refuse = false;
        Harness.choose(27);
        // An accepted request ends the MIDlet.
        Harness.waitFor(() -> GameState.exitRequested, 5000);
        // Both requests passed through the proxy with the same address, the refused one included.
        assertEquals(Arrays.asList(SITE, SITE), requests);
    }
}
