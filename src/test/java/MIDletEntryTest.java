/*
 * Drives the app inside MicroEmulator's headless host. start launches MIDletEntry at the given
 * size, and key, game and tap send input through DisplayAccess and then wait in sync. pixel draws
 * the current screen off screen, and field reads private state by reflection. messages collects
 * what the host reports, so the tests can see links opened by platformRequest. The coordinates
 * rely on the app's properties: menu rows 32 high starting at y 36.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import framework.core.app.ui.AdScreen;
import framework.core.app.ui.AppBase;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/** Runs the real MIDletEntry in MicroEmulator's headless host and uses it as a user would. */
public class MIDletEntryTest {

    private static final Vector<String> messages = new Vector<String>();

    static {
        // Registered once when the class loads, so every test reports into the same list; start
        // clears it.
        Message.addListener((level, title, text, throwable) -> messages.add(text));
    }

    /** Starts the app with new, empty record stores. */
    private static void start(int width, int height) throws Exception {
        messages.clear();
        // The width and height after "--resizableDevice" set the device size, and with it what the
        // canvas reports to layout.
        Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "" + width, "" + height, "MIDletEntry" });
        sync();
    }

    /** Quits the app and starts it again in the same host, keeping its record stores. */
    private static void restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        sync();
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Waits until the events sent so far, and those they send, are handled. */
    private static void sync() throws Exception {
        // callSerially runs after the events queued before it. Three rounds also cover events that
        // those events queue in turn. A round that takes over a second ends the wait without
        // failing.
        for (int i = 0; i < 3; i++) {
            CountDownLatch done = new CountDownLatch(1);
            Display.getDisplay(AppBase.instance).callSerially(done::countDown);
            if (!done.await(1, TimeUnit.SECONDS)) {
                return;
            }
        }
    }

    private static void until(BooleanSupplier condition) throws Exception {
        // Polls up to 100 times, 30 ms apart, about 3 seconds; the final assert fails the test if
        // the condition never holds.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(30);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void key(int keyCode) throws Exception {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        sync();
    }

    /** Presses the key of a game action, such as Canvas.LEFT, the given number of times. */
    private static void game(int action, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            // Maps the game action to this device's key code; the current display must be a
            // canvas.
            key(((Canvas) display().getCurrent()).getKeyCode(action));
        }
    }

    private static void tap(int x, int y) throws Exception {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
        sync();
    }

    /** The colour that the current screen shows at x, y. */
    private static int pixel(int x, int y) {
        Image image = Image.createImage(AppBase.screenWidth, AppBase.screenHeight);
        display().paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masks off the alpha so the result compares with plain RGB colours.
        return rgb[0] & 0xFFFFFF;
    }

    /** A private field of the app, for what the screen does not show. */
    private static Object field(Class<?> type, Object target, String name) {
        try {
            // getDeclaredField finds only fields declared on that exact class. A null target reads
            // a static field.
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int view() {
        return (Integer) field(AppBase.class, null, "view");
    }

    private static int slide() {
        return (Integer) field(SlideShow.class, null, "currentIndex");
    }

    private static boolean scrolling() {
        // The first screen of the view that shows now.
        Object show = ((Object[]) field(AppBase.class, null, "parts"))[0];
        return (Boolean) field(SlideShow.class, show, "scrollingNext") || (Boolean) field(SlideShow.class, show, "scrollingPrev");
    }

    private static String nicknameRecord() throws Exception {
        // The first UTF string of record 1 in the "_sett" store.
        byte[] record = AppBase.readRecord(AppBase.appName + "_sett", 1);
        return new DataInputStream(new ByteArrayInputStream(record)).readUTF();
    }

    @Test
    public void startPublishesTheLayoutAndShowsTheMainMenu() throws Exception {
        start(320, 240);
        assertEquals(AppBase.getInt("view.main", 0), view());
        assertTrue(display().getCurrent() instanceof Canvas);
        assertEquals(160, AppBase.getInt("szw-50", 0));
        assertEquals(312, AppBase.getInt("sz-body-w", 0));
        assertEquals(36, AppBase.getInt("sz-menu-y", 0));
        // Centred x 60, plus 50.
        assertEquals("110", AppBase.getString("sz-main-menu-x", ""));
        assertEquals(240 - 28, AppBase.getInt("sz-ad-y", 0));
        assertEquals("true", AppBase.getString("large.menu", ""));
        // A point inside the first menu row shows the menu row's colour.
        assertEquals(0xDDDDDD, pixel(112, 38));
    }

    @Test
    public void smallScreenOverridesTheMainMenuLayout() throws Exception {
        start(240, 320);
        assertEquals("0", AppBase.getString("sz-main-menu-x", ""));
        assertEquals("", AppBase.getString("large.menu", "x"));
        assertEquals(110, AppBase.getInt("y.menutoilet", 0));
    }

    @Test
    public void slidesMoveWithKeysWrapRoundAndResume() throws Exception {
        start(240, 320);
        AppBase.setProperty("bravo.promo.title", "Visit", false);
        AppBase.setProperty("bravo.promo.url", "http://localhost/promo", false);
        // currentIndex is static and outlives a single test in the same JVM, so it is reset first
        // to keep the test independent of the others.
        Field index = SlideShow.class.getDeclaredField("currentIndex");
        index.setAccessible(true);
        index.set(null, 0);
        // The focus starts on the first row, which opens the slides.
        game(Canvas.FIRE, 1);
        assertEquals(AppBase.getInt("view.slides", 0), view());

        // LEFT from slide 0 wraps round to the last slide, 3.
        game(Canvas.LEFT, 1);
        until(() -> slide() == 3);

        // The left soft key goes back. FIRE then resumes at slide 3, because the index is static.
        key(-6);
        assertEquals(AppBase.getInt("view.main", 0), view());
        game(Canvas.FIRE, 1);
        assertEquals(3, slide());
        game(Canvas.RIGHT, 1);
        until(() -> slide() == 0);

        // With no "4.png", the slide before the first is blank, and the keys still move past it.
        key(-6);
        // The new count is set before the view opens again.
        AppBase.setProperty("nr.slides", "5", false);
        game(Canvas.FIRE, 1);
        game(Canvas.LEFT, 1);
        until(() -> slide() == 4);
        game(Canvas.LEFT, 1);
        until(() -> slide() == 3);

        // The right soft key opens the promo, which shows on the slides view.
        key(-7);
        until(() -> messages.toString().contains("http://localhost/promo"));
    }

    @Test
    public void slidesFollowDragsAndArrowTaps() throws Exception {
        start(240, 320);
        // The first menu row opens the slides.
        tap(100, 40);
        int first = slide();
        int count = AppBase.getInt("nr.slides", 0);

        // A tap on the slide and a drag of 22 pixels leave it.
        tap(120, 100);
        display().pointerPressed(120, 100);
        display().pointerDragged(142, 100);
        display().pointerReleased(142, 100);
        sync();
        assertFalse(scrolling());

        // A drag of 60 pixels to the left moves to the next slide.
        display().pointerPressed(150, 100);
        display().pointerDragged(120, 100);
        display().pointerDragged(90, 100);
        display().pointerReleased(90, 100);
        until(() -> slide() == (first + 1) % count);

        // The slide is 32 + 200 high; the arrows lie below it.
        tap(10, 240);
        until(() -> slide() == first);
        tap(230, 240);
        until(() -> slide() == (first + 1) % count);
    }

    @Test
    public void resultsOpenASlideShow() throws Exception {
        start(240, 320);
        // The second row leads to the results view.
        tap(100, 36 + 32 + 10);
        assertEquals(AppBase.getInt("view.result", 0), view());
        assertTrue(((Object[]) field(AppBase.class, null, "parts"))[0] instanceof SlideShow);
    }

    @Test
    public void nicknameIsTypedSavedAndRestored() throws Exception {
        start(240, 320);
        // A new store starts with an empty nickname.
        assertEquals("", nicknameRecord());

        // Two steps down from the first row reach the nickname row.
        game(Canvas.DOWN, 2);
        game(Canvas.FIRE, 1);
        TextBox box = (TextBox) display().getCurrent();
        assertEquals("", box.getString());
        box.setString("Bob");
        // Sends an OK command to the box as if the user had pressed it.
        display().commandAction(new Command("OK", Command.OK, 1), box);
        sync();
        assertTrue(display().getCurrent() instanceof Canvas);
        assertEquals("Bob", nicknameRecord());

        game(Canvas.DOWN, 2);
        game(Canvas.FIRE, 1);
        box = (TextBox) display().getCurrent();
        assertEquals("Bob", box.getString());
        box.setString("Ann");
        // Cancel leaves the stored value as it was.
        display().commandAction(new Command("Cancel", Command.CANCEL, 1), box);
        sync();
        assertEquals("Bob", AppBase.getString("hs.nickname", ""));

        // After a restart the value comes back from the record store.
        restart();
        assertEquals("Bob", AppBase.getString("hs.nickname", ""));
    }

    @Test
    public void settingsAreMarkedSavedAndRestored() throws Exception {
        start(240, 320);
        // Settings, then Vibration: items at y 36 + 32 * index; the mark sits 6 pixels in.
        tap(100, 36 + 3 * 32 + 10);
        tap(100, 46);
        // The first row, "on", is marked at the start.
        assertEquals(0x000000, pixel(28, 36 + 14));
        // Picking the second row stores "off" and moves the mark to it.
        tap(100, 36 + 32 + 10);
        assertEquals("off", AppBase.getString("sys.vibration", ""));
        assertEquals(0x000000, pixel(28, 36 + 32 + 14));
        assertEquals(0xDDDDDD, pixel(28, 36 + 14));

        restart();
        assertEquals("off", AppBase.getString("sys.vibration", ""));
        // Sound was never changed, so it keeps its "on".
        assertEquals("on", AppBase.getString("sys.sound", ""));
        tap(100, 36 + 3 * 32 + 10);
        tap(100, 46);
        assertEquals(0x000000, pixel(28, 36 + 32 + 14));
    }

    @Test
    public void adStripShowsWhileAdsAreOn() throws Exception {
        start(240, 320);
        // The app's properties turn ads on, so the grey strip shows at the bottom.
        assertEquals(0xC0C0C0, pixel(10, 300));
        AppBase.setProperty("adson", "", true);
        // Clearing "adson" alone changes nothing; the flag is computed only in setup, so setup
        // must run again.
        AdScreen.setup();
        assertEquals(0xFFFFFF, pixel(10, 300));
    }

    @Test
    public void exitQuitsAndOpensThePromoWhenOneIsSet() throws Exception {
        start(240, 320);
        // The fifth row exits. No promo link is set yet, so nothing is reported.
        tap(100, 36 + 4 * 32 + 10);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof MIDletEntry);
        assertTrue(messages.isEmpty());

        restart();
        AppBase.setProperty("bravo.promo.title", "Visit", false);
        AppBase.setProperty("bravo.promo.url", "http://localhost/promo", false);
        // Four steps down reach the exit row; this time the promo link is set and gets requested.
        game(Canvas.DOWN, 4);
        game(Canvas.FIRE, 1);
        until(() -> messages.toString().contains("http://localhost/promo"));
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof MIDletEntry);
    }
}
