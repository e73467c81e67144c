/*
 * Stand-in for the phone's MMAPI (JSR-135) Manager: MicroEmulator's own Manager gives no player for
 * any locator. This one gives a camera player for "capture://" locators and refuses every other one.
 * It comes ahead of MicroEmulator's jars on the classpath, so the MIDlet gets this class.
 */
package javax.microedition.media;

import java.io.IOException;

public final class Manager {

    public static Player createPlayer(String locator) throws IOException, MediaException {
        // A null locator throws NullPointerException here; JSR-135 throws
        // IllegalArgumentException.
        if (!locator.startsWith("capture://")) {
            throw new MediaException("No player for " + locator);
        }
        return new CameraPlayer();
    }
}
