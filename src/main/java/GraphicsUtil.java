import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GraphicsUtil extends Canvas {

    public GraphicsUtil() {
        // Full-screen mode gives paint the area otherwise kept for title and soft-key labels,
        // though getWidth and getHeight still report 240x320.
        setFullScreenMode(true);
    }

    // Fills a rectangle in the given color and restores the previous color afterwards.
    static final void fillRect(Graphics graphics, int x, int y, int width, int height, int fillColor) {
        try {
            int color = graphics.getColor();
            graphics.setColor(fillColor);
            graphics.fillRect(x, y, width, height);
            // If an earlier call throws, this line is skipped and the fill color stays set.
            graphics.setColor(color);
        } catch (Exception e) {
            // drawing errors are ignored
        }
    }

    // Blends color over the rectangle at the given opacity (0-255). The pixels go through an ARGB
    // image, since the platform's drawRGB may copy them unblended.
    static final void fillAlphaRect(Graphics graphics, int x, int y, int width, int height, int color, int alpha) {
        if (width <= 0 || height <= 0) {
            return;
        }
        int[] row = new int[width];
        int pixel = (alpha & 0xff) << 24 | color & 0xffffff;
        for (int k = 0; k < width; k++) {
            row[k] = pixel;
        }
        Image line = Image.createRGBImage(row, width, 1, true);
        for (int k = 0; k < height; k++) {
            graphics.drawImage(line, x, y + k, Graphics.LEFT | Graphics.TOP);
        }
    }

    // Platform key codes to the game's: up 1, left 2, right 5, down 6, fire 20, softkeys 21 and 22;
    // digits, '*' and '#' keep their character codes.
    static final int mapKeyCode(int rawKey) {
        switch (rawKey) {
            case -1:
                return 1;
            case -2:
                return 6;
            case -3:
                return 2;
            case -4:
                return 5;
            case -5:
                return 20;
            case -6:
                return 21;
            case -7:
                return 22;
            default:
                return rawKey;
        }
    }

    static final int value(int v) {
        return v;
    }

    // The canvas reports a fixed 240x320 size regardless of the device screen.
    public int getWidth() {
        return 240;
    }

    public int getHeight() {
        return 320;
    }

    public void paint(Graphics g) {
    }
}
