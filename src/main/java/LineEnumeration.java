/*
 * Each nextElement call takes the first word at pos, then adds words while the text from pos to
 * the next word's end still fits width, and finally skips spaces so the next line starts on a
 * word. A word wider than width still becomes a line on its own.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Font;

// The lines of a text, broken between words so that each fits the width in the font.
public class LineEnumeration implements Enumeration {

    Font font;
    String text;
    int width;
    int pos = 0;

    public LineEnumeration(Font font, String text, int width) {
        this.font = font;
        // Trimming keeps trailing spaces from producing an empty last line.
        this.text = text.trim();
        this.width = width;
    }

    public boolean hasMoreElements() {
        return pos < text.length();
    }

    public Object nextElement() {
        int end = wordEnd(pos);
        while(end < text.length() && font.substringWidth(text, pos, wordEnd(end + 1) - pos) <= width)
            end = wordEnd(end + 1);
        String line = text.substring(pos, end);
        pos = end;
        while(pos < text.length() && text.charAt(pos) == ' ')
            pos++;
        return line;
    }

    int wordEnd(int from) {
        int space = text.indexOf(' ', from);
        return space < 0 ? text.length() : space;
    }
}
