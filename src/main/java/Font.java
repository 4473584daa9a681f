import javax.microedition.lcdui.Graphics;

/**
 * The game's font: text drawn in white with the platform's proportional font. Font "0" is the main
 * font and "1" the small one; lineSpacing is the gap Common sets between wrapped lines.
 */
public final class Font {
    int lineSpacing;
    private final javax.microedition.lcdui.Font face;

    private Font(javax.microedition.lcdui.Font face) {
        this.face = face;
    }

    static Font load(String name, String metrics) {
        int size = "1".equals(name) ? javax.microedition.lcdui.Font.SIZE_SMALL : javax.microedition.lcdui.Font.SIZE_MEDIUM;
        return new Font(javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_PROPORTIONAL,
                javax.microedition.lcdui.Font.STYLE_PLAIN, size));
    }

    // Anchors as for Graphics.drawString, plus VCENTER (2), which centres the line on y.
    void drawText(Graphics graphics, String text, int x, int y, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
            y -= lineHeight() >> 1;
        }
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
            anchor |= Graphics.TOP;
        }
        if ((anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0) {
            anchor |= Graphics.LEFT;
        }
        int color = graphics.getColor();
        graphics.setFont(face);
        graphics.setColor(0xffffff);
        graphics.drawString(text, x, y, anchor);
        graphics.setColor(color);
    }

    int textWidth(String text) {
        return face.stringWidth(text);
    }

    int charWidth(char ch) {
        return face.charWidth(ch);
    }

    int lineHeight() {
        return face.getHeight();
    }
}
