import javax.microedition.lcdui.Graphics;

/**
 * The trial of a demo build. GameState.demoVersion is fixed when the program is built: a full
 * version is never blocked, and nothing here turns a demo into a full version. In a demo the offer
 * of the full version (text group 5 of the strings table) is shown over the game screen, from its
 * main menu item and after a won level; closing it with a key or a tap reaches the trial's limit,
 * and the game loop then returns to the main menu.
 */
public final class TrialManager {
    private static GameState canvas;
    private static Font font;
    private static boolean demo;
    private static boolean showing;
    private static boolean limitReached;
    private static boolean swallowRelease;
    private static String[] lines;

    static void init(GameState game, Font textFont) {
        canvas = game;
        font = textFont;
    }

    static boolean checkDemo(boolean demoVersion) {
        demo = demoVersion;
        return demo;
    }

    // No date or count ends this trial before the start; the offer limits the demo instead.
    static boolean isBlocked() {
        return false;
    }

    static void showOffer() {
        if (!demo) {
            return;
        }
        StringBuffer text = new StringBuffer();
        for (int k = 0; k < GameState.texts[5].length; k++) {
            text.append(GameState.texts[5][k]).append('\n');
        }
        lines = Common.resources.wrapLines(text.toString(), font, canvas.getWidth() - 20, true);
        showing = true;
    }

    static boolean isShowing() {
        return showing;
    }

    // The frame in which the offer opened is not updated or drawn as a game frame.
    static boolean consumesFrame() {
        return showing;
    }

    static boolean isLimitReached(boolean inMenu) {
        if (inMenu || !limitReached) {
            return false;
        }
        limitReached = false;
        return true;
    }

    static boolean handleKey(int key) {
        if (!showing) {
            return false;
        }
        close();
        swallowRelease = true;
        return true;
    }

    static boolean handleKeyRelease() {
        if (!swallowRelease) {
            return false;
        }
        swallowRelease = false;
        return true;
    }

    static boolean paintOverlay(Graphics graphics) {
        if (!showing) {
            return false;
        }
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        int lineHeight = font.lineHeight() + font.lineSpacing;
        int boxHeight = lineHeight * lines.length + 20;
        int boxY = height - boxHeight >> 1;
        graphics.setClip(0, 0, width, height);
        graphics.setColor(0);
        graphics.fillRect(5, boxY, width - 10, boxHeight);
        graphics.setColor(0xff0000);
        graphics.drawRect(5, boxY, width - 11, boxHeight - 1);
        for (int k = 0; k < lines.length; k++) {
            font.drawText(graphics, lines[k], width >> 1, boxY + 10 + k * lineHeight, Graphics.HCENTER | Graphics.TOP);
        }
        if (GameState.isTapIn(0, 0, width, height)) {
            close();
        }
        return true;
    }

    private static void close() {
        showing = false;
        limitReached = true;
        lines = null;
    }
}
