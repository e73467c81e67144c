/*
 * Stand-in for the phone's MMAPI (JSR-135) VideoControl, which MicroEmulator lacks:
 * only the members that FaceAgeAppCanvas calls.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {

    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

    void setDisplayLocation(int x, int y);

    void setVisible(boolean visible);

    byte[] getSnapshot(String imageType) throws MediaException;
}
