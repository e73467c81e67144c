/*
 * Tests drive the app end to end through MicroEmulator's headless runner on a 320 by 240 screen.
 * They check the static state, canvas fields and images. Each @Before run ends the previous
 * canvas, resets the state and launches a fresh MIDlet. Keys and taps go in through DisplayAccess
 * and are followed by settle, so assertions see the handled event and a finished paint; later
 * changes are polled with waitFor. The camera stub reads its snapshot from the file named by
 * camera.picture, and saved files are read back from under user.home.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Each test starts FaceAgeApp in MicroEmulator headless and walks one job of the app by keys and taps.
public class FaceAgeAppTest {

    FaceAgeApp app;
    /**
     * Static so that the next test's start can still reach the previous app's canvas and set its
     * appEnd flag.
     */
    static FaceAgeAppCanvas canvas;
    DisplayAccess display;

    @Before
    public void start() throws Exception {
        if (canvas != null) // a phone starts each app in a new VM
            canvas.appEnd = true;
        // currentState is static, so without this reset a value left by the previous test would
        // carry into the new app.
        FaceAgeAppCanvas.currentState = FaceAgeAppCanvas.STATE_SPLASH;
        // Uses the system class loader so that the statics the test reads belong to the same
        // classes the app runs. The FileSystem implementation backs the app's file saves.
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "320", "240",
                "--impl", "org.microemu.cldc.file.FileSystem", "FaceAgeApp"});
        app = (FaceAgeApp) MIDletBridge.getCurrentMIDlet();
        canvas = app.canvas;
        // Key and pointer events are sent through this access, just as the device's own input
        // would be.
        display = MIDletBridge.getMIDletAccess(app).getDisplayAccess();
        settle();
    }

    // Waits until the events sent so far are handled and the screen is painted.
    void settle() throws Exception {
        // callSerially runs after the events already queued on the display thread, so the latch
        // opens once they are handled. If that takes longer than 5 s, the test fails.
        CountDownLatch handled = new CountDownLatch(1);
        Display.getDisplay(app).callSerially(handled::countDown);
        assertTrue(handled.await(5, TimeUnit.SECONDS));
        // Forces a paint and waits for it, so that drawing side effects such as recorded strings
        // are finished when settle returns.
        canvas.repaint();
        canvas.serviceRepaints();
    }

    void key(int keyCode) throws Exception {
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        settle();
    }

    void tap(int x, int y) throws Exception {
        display.pointerPressed(x, y);
        display.pointerReleased(x, y);
        settle();
    }

    /**
     * Polls up to 100 times, 50 ms apart (about 5 s), then asserts, so a condition that never
     * holds fails the test.
     */
    void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Key 1 leaves the splash for help, and key 6 starts the camera.
     */
    void toViewfinder() throws Exception {
        key(Canvas.KEY_NUM1);
        key(Canvas.KEY_NUM6);
    }

    void snap() throws Exception {
        key(Canvas.KEY_NUM1);
        waitForSnapshot();
    }

    /**
     * Once the snapshot state is reached, settle lets the frame over the picture be painted before
     * the test reads canvas fields.
     */
    void waitForSnapshot() throws Exception {
        waitFor(() -> FaceAgeAppCanvas.currentState == FaceAgeAppCanvas.STATE_SNAP_VIDEO);
        settle();
    }

    // From the frame: render (5), the save screen (6), save (5).
    void renderAndSave() throws Exception {
        key(Canvas.KEY_NUM5);
        key(Canvas.KEY_NUM6);
        key(Canvas.KEY_NUM5);
    }

    /**
     * Row-major ARGB with a scan length equal to the width, so the pixel at (x, y) is at y × width
     * + x.
     */
    int[] pixels(Image image) {
        int[] argb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(argb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return argb;
    }

    @Test
    public void splashThenAKeyShowsHelp() throws Exception {
        assertEquals(FaceAgeAppCanvas.STATE_SPLASH, FaceAgeAppCanvas.currentState);
        key(Canvas.KEY_NUM1);
        assertEquals(FaceAgeAppCanvas.STATE_HELP, FaceAgeAppCanvas.currentState);
    }

    @Test
    public void helpStartsTheCameraBySixOrByTap() throws Exception {
        toViewfinder();
        assertEquals(FaceAgeAppCanvas.STATE_VIDEO, FaceAgeAppCanvas.currentState);
        assertEquals(Player.STARTED, canvas.mPlayer.getState());

        // Restarts the app to check the tap route from the help screen separately from the key
        // route.
        start();
        key(Canvas.KEY_NUM1);
        tap(160, 120);
        assertEquals(FaceAgeAppCanvas.STATE_VIDEO, FaceAgeAppCanvas.currentState);
        assertEquals(Player.STARTED, canvas.mPlayer.getState());
    }

    @Test
    public void tapInViewfinderShowsThePictureScaledToTheScreenWidth() throws Exception {
        toViewfinder();
        String cameraPicture = System.getProperty("camera.picture");
        // With the file missing, the camera stub's getSnapshot throws MediaException. The app must
        // then stay in the viewfinder with the player still started.
        System.setProperty("camera.picture", cameraPicture + ".missing"); // no snapshot in any encoding
        try {
            tap(160, 100);
            waitFor(() -> FaceAgeAppCanvas.currentState == FaceAgeAppCanvas.STATE_VIDEO);
        } finally {
            // Restored in finally so that later tests get a real picture even if the wait fails.
            System.setProperty("camera.picture", cameraPicture);
        }
        assertEquals(Player.STARTED, canvas.mPlayer.getState());
        tap(160, 100);
        waitForSnapshot();
        BufferedImage picture = ImageIO.read(new File(System.getProperty("camera.picture")));
        Image face = canvas.face;
        assertEquals(320, face.getWidth());
        // The height is scaled by the same ratio as the width. For example, a 640×480 picture
        // becomes 320×240.
        assertEquals(320 * picture.getHeight() / picture.getWidth(), face.getHeight());
        int[] argb = pixels(face);
        // Each screen pixel must equal the source pixel found by integer scaling. For example,
        // with a 640-wide picture, x = 5 samples source x = 10.
        for (int y = 0; y < face.getHeight(); y++)
            for (int x = 0; x < face.getWidth(); x++)
                assertEquals(picture.getRGB(x * picture.getWidth() / 320, y * picture.getHeight() / face.getHeight()), argb[y * 320 + x]);
        // After the snapshot the player is left prefetched rather than started.
        assertEquals(Player.PREFETCHED, canvas.mPlayer.getState());
    }

    @Test
    public void frameMovesAndZoomsWithinThePicture() throws Exception {
        toViewfinder();
        snap();
        int x = canvas.x, y = canvas.y, scale = canvas.scale;
        // getKeyCode maps the RIGHT game action to this device's key code.
        key(canvas.getKeyCode(Canvas.RIGHT));
        key(Canvas.KEY_NUM2);
        assertEquals(x + 1, canvas.x);
        assertEquals(y - 1, canvas.y);
        // A tap near the picture's right edge moves the frame right by one step, just as the RIGHT
        // key does.
        tap(300, 120); // the picture's right edge
        assertEquals(x + 2, canvas.x);

        key(Canvas.KEY_NUM7);
        assertEquals(scale + 10, canvas.scale);
        // After one 7 and five 9s the scale has reached its lower bound, so a sixth 9 must leave
        // it unchanged.
        for (int i = 0; i < 5; i++)
            key(Canvas.KEY_NUM9);
        assertTrue(canvas.scale < canvas.SCALE_LIMIT);
        int smallest = canvas.scale;
        key(Canvas.KEY_NUM9);
        assertEquals(smallest, canvas.scale);
        waitFor(() -> canvas.scaleIssue); // "Smallest Zoom"

        // A tap on the button at zoomOutX/zoomOutY raises the scale by 10, the same as key 7.
        tap(canvas.zoomOutX + 5, canvas.zoomOutY + 5);
        assertEquals(smallest + 10, canvas.scale);
        // Sixty presses are enough to reach the upper bound; at that bound the boundary check must
        // still hold.
        for (int i = 0; i < 60; i++)
            key(Canvas.KEY_NUM7);
        int largest = canvas.scale;
        key(Canvas.KEY_NUM7);
        assertEquals(largest, canvas.scale);
        assertTrue(canvas.checkBoundry());

        // 120 LEFT presses push the frame to its left limit. At that limit checkXY accepts the
        // current x but rejects one step further.
        for (int i = 0; i < 120; i++)
            key(canvas.getKeyCode(Canvas.LEFT));
        assertTrue(canvas.checkXY(canvas.x, canvas.y));
        assertFalse(canvas.checkXY(canvas.x - 1, canvas.y));
    }

    @Test
    public void starOrBackRetakesThePicture() throws Exception {
        toViewfinder();
        snap();
        Image first = canvas.face;
        key(Canvas.KEY_STAR);
        assertEquals(FaceAgeAppCanvas.STATE_VIDEO, FaceAgeAppCanvas.currentState);
        snap();
        // A retake decodes a new snapshot, so face must be a different Image object.
        assertNotSame(first, canvas.face);

        // The button at startBackX/startBackY retakes just as the star key does.
        tap(canvas.startBackX + 5, canvas.startBackY + 5);
        assertEquals(FaceAgeAppCanvas.STATE_VIDEO, FaceAgeAppCanvas.currentState);
    }

    @Test
    public void fiveOrGenderIconRendersTheFatEffectInTheLowerFace() throws Exception {
        toViewfinder();
        snap();
        key(Canvas.KEY_NUM5);
        assertEquals(FaceAgeAppCanvas.STATE_FINAL_RENDERED_IMAGE, FaceAgeAppCanvas.currentState);
        int[] before = pixels(canvas.face), after = pixels(canvas.finalRenderedFace);
        int changed = 0;
        // Scans the lower half of the frame, from the row midway between startY and endY down to
        // endY. The y × 320 + x indexing relies on the face being 320 wide.
        for (int y = (canvas.startY + canvas.endY) / 2; y < canvas.endY; y++)
            for (int x = canvas.startX; x < canvas.endX; x++)
                if (before[y * 320 + x] != after[y * 320 + x])
                    changed++;
        assertTrue(changed > 0);
        // Columns from endX + 60 to the right edge must be untouched, so the effect stays near the
        // frame.
        for (int y = 0; y < canvas.face.getHeight(); y++)
            for (int x = canvas.endX + 60; x < 320; x++)
                assertEquals(before[y * 320 + x], after[y * 320 + x]);

        key(Canvas.KEY_NUM4);
        assertEquals(FaceAgeAppCanvas.STATE_SNAP_VIDEO, FaceAgeAppCanvas.currentState);
        // Kept so the gender-icon render can be checked to produce a new image.
        Image keyRendered = canvas.finalRenderedFace;
        tap(canvas.okPreviewX + 5, canvas.okPreviewY + 5);
        assertEquals(FaceAgeAppCanvas.STATE_GENDER, FaceAgeAppCanvas.currentState);
        // The female icon renders again with male set to false.
        tap(canvas.femaleIconX + 5, canvas.femaleIconY + 5);
        assertEquals(FaceAgeAppCanvas.STATE_FINAL_RENDERED_IMAGE, FaceAgeAppCanvas.currentState);
        assertFalse(canvas.male);
        assertNotSame(keyRendered, canvas.finalRenderedFace);
    }

    @Test
    public void sixThenFiveSavesTheRenderedPictureAsPng() throws Exception {
        toViewfinder();
        snap();
        key(Canvas.KEY_NUM5);
        key(Canvas.KEY_NUM6);
        assertEquals(FaceAgeAppCanvas.STATE_SAVE_STATE, FaceAgeAppCanvas.currentState);
        key(Canvas.KEY_NUM5);
        assertEquals(FaceAgeAppCanvas.STATE_AFTER_SAVED, FaceAgeAppCanvas.currentState);
        // A failed write would name the file "Null" instead, as the second half of this test
        // checks.
        assertTrue(canvas.fileName.startsWith("FAT_EFFECT_"));
        File saved = new File(System.getProperty("user.home") + "/.microemulator/filesystem/"
                + canvas.finalRoot.substring("file:///".length()) + canvas.fileName + ".png");
        byte[] file = Files.readAllBytes(saved.toPath());
        // Walks the chunks after the 8-byte signature. Each chunk takes 12 bytes of length, type
        // and CRC besides its data.
        for (int pos = 8, length; pos < file.length; pos += 12 + length) { // each chunk's CRC-32
            length = ByteBuffer.wrap(file, pos, 4).getInt();
            CRC32 crc = new CRC32();
            // The CRC covers the 4 type bytes and the data, which is why it starts at pos + 4.
            crc.update(file, pos + 4, 4 + length);
            // The stored CRC is read as a signed int and masked to an unsigned long to match
            // CRC32.getValue.
            assertEquals(crc.getValue(), ByteBuffer.wrap(file, pos + 8 + length, 4).getInt() & 0xffffffffL);
        }
        BufferedImage png = ImageIO.read(saved);
        Image rendered = canvas.finalRenderedFace;
        assertEquals(rendered.getWidth(), png.getWidth());
        assertEquals(rendered.getHeight(), png.getHeight());
        int[] argb = pixels(rendered);
        // Every pixel, alpha included, must survive the PNG round trip exactly.
        for (int y = 0; y < png.getHeight(); y++)
            for (int x = 0; x < png.getWidth(); x++)
                assertEquals(argb[y * png.getWidth() + x], png.getRGB(x, y));

        // a root that takes no new file: the write fails
        Path fileSystem = Paths.get(System.getProperty("user.home"), ".microemulator", "filesystem");
        // The real emulator file system is moved aside so it can be restored in finally.
        Path aside = Files.move(fileSystem, fileSystem.resolveSibling("filesystem.aside"));
        try {
            // The new file system's only root, "c", is a link to /proc/self, where no new file can
            // be created.
            Files.createSymbolicLink(Files.createDirectory(fileSystem).resolve("c"), Paths.get("/proc/self"));
            // Key 5 on the saved screen returns to the viewfinder, so a new picture can be taken
            // and saved.
            key(Canvas.KEY_NUM5);
            snap();
            renderAndSave();
            assertEquals(FaceAgeAppCanvas.STATE_AFTER_SAVED, FaceAgeAppCanvas.currentState);
            // When the save fails, the app still shows the saved screen, but records these strings
            // in place of the root and file name.
            assertEquals("Handset Not Supported", canvas.finalRoot);
            assertEquals("Null", canvas.fileName);
        } finally {
            Files.delete(fileSystem.resolve("c"));
            Files.delete(fileSystem);
            Files.move(aside, fileSystem);
        }
    }

    @Test
    public void fiveAfterSavingReturnsToTheViewfinderWithTheFrameReset() throws Exception {
        toViewfinder();
        snap();
        renderAndSave();
        key(Canvas.KEY_NUM5);
        assertEquals(FaceAgeAppCanvas.STATE_VIDEO, FaceAgeAppCanvas.currentState);
        // Returning to the viewfinder resets the frame to x = 50, y = 100.
        assertEquals(50, canvas.x);
        assertEquals(100, canvas.y);
        assertEquals(Player.STARTED, canvas.mPlayer.getState());
    }

    @Test
    public void hashOrExitButtonEndsTheApp() throws Exception {
        display.pointerPressed(canvas.exitX + 5, canvas.exitY + 5); // on the splash, before the camera starts
        display.pointerReleased(canvas.exitX + 5, canvas.exitY + 5);
        // Ending the app makes MIDletBridge's current MIDlet change, which waitFor polls for.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != app);

        start();
        key(Canvas.KEY_NUM1);
        // Only the press is sent and no settle follows, since the app is expected to end on it.
        display.keyPressed(Canvas.KEY_POUND);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != app);

        start();
        toViewfinder();
        snap();
        display.pointerPressed(canvas.exitX + 5, canvas.exitY + 5);
        display.pointerReleased(canvas.exitX + 5, canvas.exitY + 5);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != app);
    }

    @Test
    public void aircelHelpTextIsWrappedToTheScreenWidth() throws Exception {
        // A LinkedHashSet keeps the drawing order and drops the copies drawn by repeated repaints.
        final Set<String> drawn = new LinkedHashSet<String>();
        // Records every string the canvas draws. The paint runs on another thread, so both this
        // add and the read below lock the set.
        canvas.font = new AFont() {
            public void drawString(Graphics g, String s, int x, int y, int anchor, int type) {
                synchronized (drawn) {
                    drawn.add(s);
                }
                super.drawString(g, s, x, y, anchor, type);
            }
        };
        // Selects the help text checked below.
        canvas.AIRCEL_BUILT = true;
        key(Canvas.KEY_NUM1);
        List<String> lines;
        synchronized (drawn) {
            lines = new ArrayList<String>(drawn);
        }
        // The "6" and "#" labels are also drawn on the help screen; they are dropped so that only
        // the help text's lines remain.
        lines.remove("6");
        lines.remove("#");
        // More than one line shows that the text was actually wrapped.
        assertTrue(lines.size() > 1);
        // Joining the lines with single spaces must give back the whole text, so no word was lost,
        // split or reordered.
        assertEquals("Help: Capture a Image. Use 4,6,8,2 keys to move face cursor. Use 7,9 keys to Zoom In and Zoom Out. "
                + "Use 5 key when u fix face cursor on eyes. Use 4 to go back or 6 for saving screen", String.join(" ", lines));
        // Each line must fit 320 − 320 × 30 / 240 = 280 pixels in the default font.
        for (String line : lines)
            assertTrue(line, Font.getFont(0, 0, 0).stringWidth(line) <= 320 - 320 * 30 / 240);
    }
}
