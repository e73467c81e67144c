/*
 * Stand-in for the phone's camera: a player whose VideoControl shows no viewfinder and whose
 * snapshot is the picture file named by the system property camera.picture, as it is (PNG or JPEG).
 */
package javax.microedition.media;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.media.control.VideoControl;

import org.microemu.midp.media.BasicPlayer;

class CameraPlayer extends BasicPlayer implements VideoControl {

    public void realize() {
        setState(REALIZED);
    }

    public void close() {
        setState(CLOSED);
    }

    public String getContentType() {
        return null;
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    public Control getControl(String type) {
        return type.endsWith("VideoControl") ? this : null;
    }

    public Object initDisplayMode(int mode, Object arg) {
        return null;
    }

    public void setDisplayFullScreen(boolean fullScreenMode) {
    }

    public void setDisplayLocation(int x, int y) {
    }

    public void setVisible(boolean visible) {
    }

    /**
     * imageType is ignored in this stub; JSR-135 returns the snapshot in the encoding it names.
     */
    public byte[] getSnapshot(String imageType) throws MediaException {
        String picture = System.getProperty("camera.picture");
        try {
            return Files.readAllBytes(new File(picture).toPath());
        } catch (Exception e) {
            throw new MediaException("Cannot read the camera picture " + picture + ": " + e);
        }
    }
}
