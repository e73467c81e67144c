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
        this.text = text.trim();
        this.width = width;
    }

    public boolean hasMoreElements() {
        return pos < text.length();
    }

    public Object nextElement() {
        int end = text.indexOf(' ', pos);
        if(end < 0)
            end = text.length();
        int next = text.indexOf(' ', end + 1);
        while(end < text.length() && font.substringWidth(text, pos, (next < 0 ? text.length() : next) - pos) <= width) {
            end = next < 0 ? text.length() : next;
            next = text.indexOf(' ', end + 1);
        }
        String line = text.substring(pos, end);
        pos = end;
        while(pos < text.length() && text.charAt(pos) == ' ')
            pos++;
        return line;
    }
}
