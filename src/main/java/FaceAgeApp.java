/*
 * Runs the app's lifecycle: startApp creates the canvas and starts its thread only once, so later
 * calls just show it again, and destroyApp sets the canvas's appEnd flag.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class FaceAgeApp extends MIDlet {

    FaceAgeAppCanvas canvas;

    public void startApp() {
        if(canvas == null) {
            canvas = new FaceAgeAppCanvas(this);
            new Thread(canvas).start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        canvas.appEnd = true;
    }
}
