/*
 * Checks start-up rules in name order on one running game. The first test maps key codes, starts
 * the harness, waits for the texts and blends a translucent fill. The second test calls no start
 * of its own: it answers that same start's prompts while m1.png is renamed away, so it depends on
 * running after the first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartRulesTest {
    @Test
    public void keysMapToGameCodesAndTranslucentFillsBlend() throws Exception {
        // Each pair is a device code, then the game code expected for it; the digit '5' passes
        // unchanged, and '*' and '#' map to their character values 42 and 35.
        int[][] keys = {{-1, 1}, {-2, 6}, {-3, 2}, {-4, 5}, {-5, 20}, {-6, 21}, {-7, 22}, {'5', '5'}, {'*', 42}, {'#', 35}};
        for (int k = 0; k < keys.length; k++) {
            assertEquals(keys[k][1], GraphicsUtil.mapKeyCode(keys[k][0]));
        }
        Harness.start();
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() {
                return GameState.texts != null;
            }
        }, 10000);
        assertTrue(GameState.alphaSupported);
        Image image = Image.createImage(4, 1);
        Graphics graphics = image.getGraphics();
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, 4, 1);
        // Pixels 1 and 2 get red at alpha 128 over white, so red stays 0xff and blue becomes about
        // 255 × 127/255 = 127; pixels 0 and 3 stay white.
        GraphicsUtil.fillAlphaRect(graphics, 1, 0, 2, 1, 0xff0000, 128);
        int[] pixels = new int[4];
        image.getRGB(pixels, 0, 4, 0, 0, 4, 1);
        assertEquals(0xffffff, pixels[0] & 0xffffff);
        assertEquals(0xff, pixels[1] >> 16 & 0xff);
        assertTrue(Math.abs((pixels[2] & 0xff) - 127) < 4);
        assertEquals(0xffffff, pixels[3] & 0xffffff);
    }

    @Test
    public void mainMenuOpensOnATouchScreenWithoutTheHeaderImage() throws Exception {
        // The File(URI) constructor needs a file: URI, so the resource must lie in a directory,
        // not in a jar.
        File header = new File(GameState.class.getResource("/m1.png").toURI());
        File hidden = new File(header.getPath() + ".hidden");
        assertTrue(header.renameTo(hidden));
        try {
            Harness.waitForPrompt(12);
            Harness.press(Harness.FIRE);
            Harness.waitForPrompt(5);
            Harness.press(Harness.SOFT2);
            Harness.waitForMainMenu();
        } finally {
            // The rename back sits in finally so the image returns even when a wait fails.
            hidden.renameTo(header);
        }
        assertTrue(GameState.touchScreen);
        assertNull(GameState.menuImages[1]);
    }
}
