import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class FullScreenCanvas extends Canvas {

    public FullScreenCanvas() {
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
