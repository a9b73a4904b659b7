/*
 * Runs the app as one MIDlet whose state is all static and shared with the screens. startApp loads
 * /app.properties into one table, restores the base settings from the "<appName>_base" record
 * store, builds the full-screen canvas, lays it out and shows the main view; after that a timer
 * queues a frame on the display thread every 50 ms. show(id) replaces the current screens with the
 * ones named by "view.<id>" and places each from its ScreenData bounds. The canvas hands key,
 * pointer and frame events to every current screen and then repaints; the soft keys go to back and
 * to the promo link instead. startApp must run before any getString, setProperty or screen call,
 * because the tables are created there.
 */
package framework.core.app.ui;

import framework.common.data.ScreenData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Base of the app: the MIDlet and its full-screen canvas, one table of properties and texts read
 * from /app.properties, images, record stores, the base settings, and the views that the
 * properties describe ("view.<id>" lists the names of a view's screens, see ScreenData).
 */
public abstract class AppBase extends MIDlet {

    /**
     * Set in startApp; the screens reach onAction, onSettingChanged and back through it.
     */
    public static AppBase instance;
    public static String appName;
    public static int screenWidth;
    public static int screenHeight;
    public static int barHeight;

    /** The base settings are "sys.<name>"; a settings menu marks them in "<name>.item-select". */
    private static final String[] BASE_SETTINGS = { "vibration", "sound" };

    /**
     * Holds both the file's lines and every value set later by setProperty. A later put for a key
     * replaces the earlier one.
     */
    private static Hashtable properties;
    private static Hashtable images;
    /** The views to go back to, the last one on top. */
    private static Vector history;
    /**
     * The id of the view that shows now. MenuScreen passes it to onAction, so that back can return
     * to this view.
     */
    static int view;
    /**
     * datas[i] describes parts[i]; show replaces both arrays together, and layout walks them by
     * the same index.
     */
    private static ScreenData[] datas;
    private static Screen[] parts;
    private static AppCanvas canvas;
    private Timer timer;

    protected void startApp() {
        // startApp also runs again after a pause; a non-null canvas means the app is already
        // running, so nothing is reset. destroyApp clears canvas, so a later start rebuilds
        // everything.
        if (canvas != null) {
            return;
        }
        instance = this;
        properties = new Hashtable();
        images = new Hashtable();
        history = new Vector();
        // An empty array makes the first layout call below place nothing, because no view shows
        // yet.
        parts = new Screen[0];
        load("/app.properties");
        appName = getString("app.name", "");
        barHeight = getInt("bar.height", 0);

        // Record 1 holds one UTF string for each base setting, in BASE_SETTINGS order, as
        // saveBaseSettings writes them. With no store, the values from the properties file stand.
        byte[] record = readRecord(appName + "_base", 1);
        if (record != null) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            try {
                for (int i = 0; i < BASE_SETTINGS.length; i++) {
                    String value = in.readUTF();
                    setProperty("sys." + BASE_SETTINGS[i], value, false);
                    // Maps "on" to the first menu item and any other value to the second.
                    setProperty(BASE_SETTINGS[i] + ".item-select", value.equals("on") ? "1" : "2", false);
                }
            } catch (Exception e) {
            }
        }

        canvas = new AppCanvas();
        // Runs before show, so screenWidth and the layout properties exist when the first view's
        // bounds are resolved.
        layout(canvas.getWidth(), canvas.getHeight());
        show(getInt("view.main", 0));

        final Display display = Display.getDisplay(this);
        final Runnable frame = canvas;
        timer = new Timer();
        // The timer thread only queues the frame. callSerially runs it on the event thread, so
        // animate never runs alongside key or pointer handling. A 50 ms period gives about 20
        // frames a second.
        timer.schedule(new TimerTask() {
            public void run() {
                display.callSerially(frame);
            }
        }, 50, 50);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        timer.cancel();
        canvas = null;
    }

    public void exitApp() {
        destroyApp(true);
        notifyDestroyed();
    }

    /** Reads "key=value" lines. */
    private void load(String path) {
        // Reads one character at a time. The end of the stream also ends a line, so a last line
        // with no newline is still stored. Any failure keeps the lines read so far.
        try {
            Reader in = new InputStreamReader(getClass().getResourceAsStream(path), "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            do {
                c = in.read();
                if (c == '\n' || c == -1) {
                    // trim removes a trailing '\r' but leaves spaces inside the line: "a = b" is
                    // stored as key "a " with value " b".
                    String text = line.toString().trim();
                    int at = text.indexOf('=');
                    // Only the first '=' splits the line, so "a=b=c" gives value "b=c". Lines with
                    // no '=', or starting with '=', are skipped.
                    if (at > 0) {
                        properties.put(text.substring(0, at), text.substring(at + 1));
                    }
                    line.setLength(0);
                } else {
                    line.append((char) c);
                }
            } while (c != -1);
            in.close();
        } catch (Exception e) {
        }
    }

    public static String getString(String key, String def) {
        String value = (String) properties.get(key);
        return value == null ? def : value;
    }

    public static int getInt(String key, int def) {
        try {
            // A missing key yields "", which parseInt rejects, so def is returned; the same
            // happens for any text that is not a plain integer.
            return Integer.parseInt(getString(key, ""));
        } catch (Exception e) {
            return def;
        }
    }

    public static String getText(String key) {
        return getString(key, "");
    }

    /** Stores the value; repaint is for values that change what shows at once. */
    public static void setProperty(String key, String value, boolean repaint) {
        // Hashtable rejects null keys and values, so both arguments must be non-null.
        properties.put(key, value);
        // canvas is still null while startApp restores the base settings, so no repaint is asked
        // for then.
        if (repaint && canvas != null) {
            canvas.repaint();
        }
    }

    /** The image, or null when it can't be read; a cached image is kept for the next call. */
    public static Image loadImage(String path, boolean cache) {
        Image image = (Image) images.get(path);
        // Only a cached image skips the load. A failed load returns null and caches nothing, so
        // the next call tries again.
        if (image == null) {
            try {
                image = Image.createImage(path);
                if (cache) {
                    images.put(path, image);
                }
            } catch (Exception e) {
            }
        }
        return image;
    }

    public static int getMenuMargin() {
        return getInt("menu.margin", 0);
    }

    /** The record's bytes, or null when the store or the record is missing. */
    public static byte[] readRecord(String name, int id) {
        try {
            // Passing false means a missing store is not created; the exception it throws ends in
            // the null return below.
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                return store.getRecord(id);
            } finally {
                // Closes the store even when getRecord throws, for example for an id that does not
                // exist.
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** Writes record 1 of the store, creating both when missing. */
    public static void writeRecord(String name, byte[] data) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore(name, true);
        // In a new store the first added record gets id 1, so readRecord(name, 1) finds it; later
        // writes overwrite that record.
        if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
        } else {
            store.setRecord(1, data, 0, data.length);
        }
        store.closeRecordStore();
    }

    public static void saveBaseSettings() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // Writes the settings in the order startApp reads them; a missing setting is written
            // as "". A failed write is dropped, and the properties keep the new values.
            for (int i = 0; i < BASE_SETTINGS.length; i++) {
                out.writeUTF(getString("sys." + BASE_SETTINGS[i], ""));
            }
            writeRecord(appName + "_base", bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    /** Publishes the layout properties; called at start and whenever the screen size changes. */
    public void initLayout() {
    }

    /** The screen a view's data name; the base makes its menu, "base.menu". */
    public Screen createScreen(String name) {
        // Subclasses return their own screens for other names and can hand "base.menu" to this
        // method.
        return name.equals("base.menu") ? new MenuScreen() : null;
    }

    /** Shows the view whose id is the action; exit opens "bravo.promo.url" first. */
    protected void onAction(int action, int previousScreenIndex) {
        if (action == getInt("view.exit", 0)) {
            // The link is requested before exitApp, because the MIDlet is destroyed after that.
            request("bravo.promo.url");
            exitApp();
        } else {
            // Pushes the view being left, so that back returns to it.
            history.addElement(new Integer(previousScreenIndex));
            show(action);
        }
    }

    /** Called when the user picks a setting or confirms a text. */
    protected void onSettingChanged(String key, String value) {
        // The base only stores the value and repaints; overrides can also keep it.
        setProperty(key, value, true);
    }

    void back() {
        // Removes the top view and shows it without pushing anything, so each back goes one step
        // down. With views 0 and then 3 stacked, back shows 3 and leaves 0. An empty history does
        // nothing.
        if (history.size() > 0) {
            int previous = ((Integer) history.lastElement()).intValue();
            history.removeElementAt(history.size() - 1);
            show(previous);
        }
    }

    private void request(String urlKey) {
        try {
            // A missing key is requested as ""; anything the platform throws is dropped.
            platformRequest(getString(urlKey, ""));
        } catch (Exception e) {
        }
    }

    private void show(int id) {
        // The old screens are deactivated and hidden before the new ones are made.
        for (int i = 0; i < parts.length; i++) {
            parts[i].setActive(false);
            parts[i].onHide();
        }
        view = id;
        // The new screens are made ready before the canvas, painting in another thread, sees them.
        String[] names = ScreenData.split(getString("view." + id, ""), ',');
        ScreenData[] shownDatas = new ScreenData[names.length];
        Screen[] shown = new Screen[names.length];
        for (int i = 0; i < names.length; i++) {
            shownDatas[i] = new ScreenData(names[i]);
            shown[i] = createScreen(shownDatas[i].screen);
            place(shown[i], shownDatas[i], i, names.length, false);
        }
        datas = shownDatas;
        parts = shown;
        // The canvas is made current before onShow, so a screen that shows its own Displayable in
        // onShow (as TextInputScreen does with its TextBox) stays on top.
        Display.getDisplay(this).setCurrent(canvas);
        for (int i = 0; i < shown.length; i++) {
            shown[i].onShow();
            shown[i].setActive(true);
        }
        canvas.repaint();
    }

    private void layout(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        // initLayout runs first, so bounds that name layout properties read the values for the new
        // size. Each screen is then placed again with relayout set.
        initLayout();
        for (int i = 0; i < parts.length; i++) {
            place(parts[i], datas[i], i, parts.length, true);
        }
    }

    private static void place(Screen screen, ScreenData data, int index, int length, boolean relayout) {
        int[] bounds = new int[4];
        for (int i = 0; i < 4; i++) {
            // Each bound is either a property name or a number: getString returns the property or,
            // failing that, the text itself. For "sz-menu-y" set to 36 and a literal "200", the
            // bounds get 36 and 200. A value that is not a number throws, and bounds needs at
            // least four parts.
            bounds[i] = Integer.parseInt(getString(data.bounds[i], data.bounds[i]));
        }
        screen.setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
        screen.initSlides(index, length, data, relayout);
    }

    /** The title of the promo soft key: shown on the slides view while visitus is set. */
    private static String promo() {
        // If "view.slides" is missing its id defaults to 0, and the promo then shows on view 0.
        boolean shown = view == getInt("view.slides", 0) && getString("visitus", "").length() > 0;
        return shown ? getString("copy.bravo.promo.title", "") : "";
    }

    private static boolean barShown() {
        return history.size() > 0 || promo().length() > 0;
    }

    /** Paints the current view and its soft-key bar: Back on the left, the promo on the right. */
    protected void paint(Graphics g) {
        // Paints in layers: the white ground, the header, the screens in array order (so later
        // screens cover earlier ones), then the bar on top.
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(loadImage("/top_header.png", true), 0, 0, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < parts.length; i++) {
            parts[i].paint(g);
        }
        if (barShown()) {
            int y = screenHeight - barHeight;
            g.setColor(0);
            g.fillRect(0, y, screenWidth, barHeight);
            g.setColor(0xFFFFFF);
            // Centres the text in the bar: a 28-pixel bar and a 16-pixel font put the text 6
            // pixels below the bar's top.
            y += (barHeight - g.getFont().getHeight()) / 2;
            if (history.size() > 0) {
                g.drawString(getText("back"), 4, y, Graphics.TOP | Graphics.LEFT);
            }
            g.drawString(promo(), screenWidth - 4, y, Graphics.TOP | Graphics.RIGHT);
        }
    }

    private void softKey(boolean right) {
        // Left goes back; right opens the promo link, but only while its title shows.
        if (!right) {
            back();
        } else if (promo().length() > 0) {
            request("copy.bravo.promo.url");
        }
    }

    private final class AppCanvas extends Canvas implements Runnable {

        AppCanvas() {
            // In full-screen mode getWidth and getHeight cover the whole display, which layout
            // then uses.
            setFullScreenMode(true);
        }

        protected void paint(Graphics g) {
            AppBase.this.paint(g);
        }

        protected void sizeChanged(int width, int height) {
            // layout stores the new size, so a repeated call with the same size does nothing.
            if (width != screenWidth || height != screenHeight) {
                layout(width, height);
            }
        }

        protected void keyPressed(int keyCode) {
            // -6 and -7 are the left and right soft keys.
            if (keyCode == -6 || keyCode == -7) {
                softKey(keyCode == -7);
            } else {
                dispatch(0, keyCode, getGameAction(keyCode));
            }
        }

        protected void keyReleased(int keyCode) {
            // Soft-key releases are dropped too, so the screens never see the soft keys.
            if (keyCode != -6 && keyCode != -7) {
                dispatch(1, keyCode, getGameAction(keyCode));
            }
        }

        protected void pointerPressed(int x, int y) {
            // Taps in the bottom strip go to the soft keys only while the bar shows; on a 240-wide
            // screen, x 120 or more counts as the right key. With the bar hidden, the screens get
            // these taps.
            if (y >= screenHeight - barHeight && barShown()) {
                softKey(x >= screenWidth / 2);
            } else {
                dispatch(2, x, y);
            }
        }

        protected void pointerDragged(int x, int y) {
            dispatch(3, x, y);
        }

        protected void pointerReleased(int x, int y) {
            dispatch(4, x, y);
        }

        /** A frame of the timer. */
        public void run() {
            dispatch(5, 0, 0);
        }

        private void dispatch(int event, int a, int b) {
            // Holds its own reference to the array. If an event shows another view (a menu pick
            // does), the rest of the old screens still get the event, and the new ones wait for
            // the next event.
            Screen[] screens = parts;
            for (int i = 0; i < screens.length; i++) {
                switch (event) {
                case 0:
                    screens[i].keyPressed(a, b);
                    break;
                case 1:
                    screens[i].keyReleased(a, b);
                    break;
                case 2:
                    screens[i].pointerPressed(a, b);
                    break;
                case 3:
                    screens[i].pointerDragged(a, b);
                    break;
                case 4:
                    screens[i].pointerReleased(a, b);
                    break;
                // Event 5, the timer frame, and any other code animate the screens.
                default:
                    screens[i].animate();
                }
            }
            repaint();
        }
    }
}
