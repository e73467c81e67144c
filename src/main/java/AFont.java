import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Draws the canvas's text in the colour last set on the Graphics.
public class AFont {

    Font font = Font.getDefaultFont();

    public void drawString(Graphics g, String s, int x, int y, int anchor, int type) {
        g.setFont(font);
        // Anchor 0 is no valid MIDP anchor, so it is drawn as top-left.
        g.drawString(s, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    public int stringWidth(String s, int type) {
        return font.stringWidth(s);
    }
}
