/*
 * Shows a full-screen page of text over the running screen until a key or a tap closes it. The
 * open methods build the text and pass it to show, which wraps it into lines and keeps the
 * background image. While lines is set, paintOverlay draws the page each frame and handleKey
 * closes it. init must run first, because the open methods read texts and show uses font and
 * canvas.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A page of text shown over whatever screen is running, until a key or a tap closes it: the
 * records (best moves, time and score of each completed level), the extras (text group 6 of the
 * strings table) and single messages.
 */
public final class InfoScreen {
    /**
     * Indexed [group][item]: group 1 gives the page titles, group 3 the move and score labels, and
     * group 6 is appended whole as the extras.
     */
    static String[][] texts;
    private static GameState canvas;
    private static Font font;
    private static Image background;
    /**
     * Null means no page is open; handleKey and paintOverlay test this first.
     */
    private static String[] lines;
    /**
     * Set when a key closes the page, so handleKeyRelease also swallows the release of that same
     * key.
     */
    private static boolean swallowRelease;

    // Loads its own copy of the strings table, as callers read texts before the game loads its.
    static void init(GameState game, Font textFont) {
        canvas = game;
        font = textFont;
        texts = Common.loadStrings(Common.decode(GameState.encStringsFile));
    }

    static void openRecords(Image image) {
        StringBuffer text = new StringBuffer().append(texts[1][15]).append("\n \n");
        // Bounded by both counts, so a completed count above levelCount cannot index past the
        // level tables; for example, 3 completed levels give entries 1 to 3.
        for (int level = 0; level < GameState.getCompletedLevels() && level < GameState.levelCount; level++) {
            text.append(level + 1).append(". ").append(GameState.getLevelName(level)).append('\n')
                    .append(texts[3][12]).append(' ').append(GameState.bestMoves[level]).append("  ")
                    .append(GameState.getBestTime(level)).append("  ").append(texts[3][18]).append(' ')
                    .append(GameState.getBestScore(level)).append('\n');
        }
        show(image, text.toString());
    }

    static void openExtras(Image image) {
        StringBuffer text = new StringBuffer().append(texts[1][37]).append("\n \n");
        for (int k = 0; k < texts[6].length; k++) {
            text.append(texts[6][k]).append('\n');
        }
        show(image, text.toString());
    }

    static void showMessage(Image image, String message) {
        show(image, message);
    }

    static boolean handleKey(int key) {
        if (lines == null) {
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
        if (lines == null) {
            return false;
        }
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        graphics.setClip(0, 0, width, height);
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
        if (background != null) {
            graphics.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
        // For example, a line height of 16 plus spacing 2 puts the third line at y = 10 + 2 * 18 =
        // 46.
        int lineHeight = font.lineHeight() + font.lineSpacing;
        for (int k = 0; k < lines.length; k++) {
            font.drawText(graphics, lines[k], width >> 1, 10 + k * lineHeight, Graphics.HCENTER | Graphics.TOP);
        }
        // A tap anywhere closes the page only after this frame has been drawn, so the method still
        // returns true.
        if (GameState.isTapIn(0, 0, width, height)) {
            close();
        }
        return true;
    }

    private static void show(Image image, String text) {
        background = image;
        // Wraps to the canvas width minus 10, so 230 pixels on the 240-wide canvas.
        lines = Common.resources.wrapLines(text, font, canvas.getWidth() - 10, true);
    }

    private static void close() {
        lines = null;
        background = null;
    }
}
