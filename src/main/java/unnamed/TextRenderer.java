/*
 * Draws strings through lcdui Graphics, always in one small plain monospace font and one fixed
 * colour.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextRenderer {

    public int charWidth = 6;
    public int barHeight = 10;

    Font font = null;

    public TextRenderer(String fontName, String fontType) {
        // Both constructor arguments are ignored, so every instance gets the same font.
        this.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    public final void drawText(Graphics g, String text, int x, int y) {
        g.setFont(font);
        g.setColor(0xFF8135);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final int drawTextAligned(Graphics g, String text, int x, int y, int alignment) {
        g.setFont(font);
        g.setColor(0xFF8135);
        g.drawString(text, x, y, alignment);
        // Returns 0 for any text.
        return 0;
    }
}
