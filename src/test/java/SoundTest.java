import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

// One running game: the methods run in name order, each leaving the game in the main menu.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {
    // Durations passed to the device's vibrate, recorded by a proxy around MicroEmulator's device.
    static final List<Integer> vibrations = Collections.synchronizedList(new ArrayList<Integer>());

    @Test
    public void t1_soundQuestionYesByTapOnTheLeftLabel() throws Exception {
        Harness.start();
        final Device device = DeviceFactory.getDevice();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class[] {Device.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("vibrate")) {
                            vibrations.add((Integer) args[0]);
                        }
                        return method.invoke(device, args);
                    }
                }));
        Harness.waitForPrompt(12);
        Harness.press(Harness.FIRE);
        Harness.waitForPrompt(5);
        Harness.tap(4, 317);
        Harness.waitForMainMenu();
        assertTrue(GameState.soundOn);
        assertEquals(80, Sound.volume);
        // A tap on a softkey label asks for a short vibration.
        assertEquals(Arrays.asList(36), vibrations);
    }

    @Test
    public void t2_musicPlaysInLevelsStopsInMenusAndTakesTheVolume() throws Exception {
        startNewGame();
        assertNotNull(Sound.player);
        assertEquals(Player.STARTED, Sound.player.getState());
        Harness.press('#');
        waitForPause();
        assertEquals(Player.PREFETCHED, Sound.player.getState());
        // MicroEmulator's MIDI volume control keeps no level: a recording player takes the real one's place.
        FakePlayer fake = new FakePlayer();
        Sound.player = fake.player;
        Harness.press(Harness.DOWN);
        Harness.press(Harness.RIGHT);
        assertEquals(90, GameState.volume);
        Harness.press(Harness.SOFT2);
        waitForGame();
        assertEquals(Player.STARTED, fake.state);
        assertEquals(90, fake.level);
        leaveLevel();
        assertEquals(Player.PREFETCHED, fake.state);
        // Volume down to 0 in the settings turns sound off: the next level stays silent.
        Harness.choose(5);
        Harness.moveTo(8);
        for (int k = 0; k < 9; k++) {
            Harness.press(Harness.LEFT);
        }
        assertEquals(0, GameState.volume);
        assertFalse(GameState.soundOn);
        Harness.press(Harness.SOFT2);
        fake.level = -1;
        startNewGame();
        assertEquals(Player.PREFETCHED, fake.state);
        assertEquals(-1, fake.level);
        leaveLevel();
    }

    @Test
    public void t3_vibrationOnTapsCrashAndSwitchingOnOnlyWhenOn() throws Exception {
        vibrations.clear();
        tapItem(rowOf(28));
        assertEquals(29, Common.currentMenu);
        assertEquals(Arrays.asList(36), vibrations);
        Harness.press(Harness.SOFT2);
        // Off in the settings: taps and a crash request nothing.
        Harness.choose(5);
        Harness.choose(9);
        assertFalse(GameState.vibrationOn);
        // hard: a roll off the edge is taken, and the block falls
        Harness.moveTo(21);
        Harness.press(Harness.RIGHT);
        assertTrue(GameState.hardMode);
        // the last row: back to the main menu
        tapItem(rowOf(4));
        assertEquals(0, Common.currentMenu);
        startNewGame();
        fall();
        // the lost level starts again, with its intro and its landing
        final int[][] entities = GameState.entities;
        Harness.press(Harness.FIRE);
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() {
                return GameState.entities != entities && GameState.scatterPhase != 0;
            }
        }, 10000);
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() {
                return GameState.scatterPhase == 0;
            }
        }, 10000);
        assertEquals(Arrays.asList(36), vibrations);
        // On again in the pause menu: a medium vibration, then the crash asks for the strong one.
        Harness.press('#');
        waitForPause();
        for (int k = 0; k < 3; k++) {
            Harness.press(Harness.DOWN);
        }
        Harness.press(Harness.FIRE);
        assertTrue(GameState.vibrationOn);
        Harness.press(Harness.SOFT2);
        waitForGame();
        fall();
        assertEquals(Arrays.asList(36, 77, 250), vibrations);
    }

    static void fall() throws Exception {
        Harness.press(Harness.UP);
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() {
                return GameState.levelOver && !GameState.levelWon && GameState.panelAlpha == 255;
            }
        }, 10000);
    }

    // Taps the middle of the row of the given visible item.
    static void tapItem(int row) throws Exception {
        Harness.tap(120, Common.panelY + row * (Common.rowHeight + Common.rowSpacing) + Common.rowHeight / 2);
    }

    static int rowOf(int item) {
        int k = 4;
        while (Common.menuData[Common.currentMenu][k] != item) {
            k++;
        }
        return k - 4 - Common.topIndex;
    }

    // Play, New game, then the normal page of menu 19; the intro is skipped.
    static void startNewGame() throws Exception {
        Harness.choose(16);
        Harness.choose(18);
        Harness.waitForScreen(6);
        Harness.press(Harness.FIRE);
        waitForGame();
        Harness.press(Harness.FIRE);
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() {
                return GameState.scatterPhase == 0;
            }
        }, 5000);
    }

    // Pause menu, main menu, yes.
    static void leaveLevel() throws Exception {
        Harness.press('#');
        waitForPause();
        Harness.press(Harness.UP);
        Harness.press(Harness.UP);
        Harness.press(Harness.FIRE);
        Harness.press(Harness.FIRE);
        Harness.waitForMainMenu();
    }

    static void waitForGame() throws Exception {
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() {
                return GameState.screen == 2 && GameState.inGame && !GameState.paused;
            }
        }, 15000);
    }

    static void waitForPause() throws Exception {
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() {
                return GameState.paused && GameState.screen == 1 && Common.inListMode && Common.menuData != null;
            }
        }, 5000);
    }

    // A player that only records its state and the level set through its volume control.
    static final class FakePlayer implements InvocationHandler {
        int state = Player.REALIZED;
        int level = -1;
        final Player player = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(),
                new Class[] {Player.class, VolumeControl.class}, this);

        public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            if (name.equals("getControl")) {
                return proxy;
            } else if (name.equals("setLevel")) {
                level = (Integer) args[0];
                return level;
            } else if (name.equals("start")) {
                state = Player.STARTED;
            } else if (name.equals("stop")) {
                state = Player.PREFETCHED;
            } else if (name.equals("getState")) {
                return state;
            }
            return null;
        }
    }
}
