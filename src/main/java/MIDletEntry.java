/*
 * Adds screen creation, layout sizing, settings storage and two action hooks to the application
 * base. initLayout derives pixel sizes from the screen and from the header and menu background
 * images, and stores each size as a string property; later sizes read earlier ones back through
 * getInt. It then restores the nickname from the record appName + "_sett", or writes that record
 * if it is missing. onSettingChanged stores the vibration, sound and nickname values and calls
 * saveSettings. The record holds just one UTF string, written by saveSettings and read by
 * initLayout, so both must change together.
 */
import framework.core.app.ui.AdScreen;
import framework.core.app.ui.AppBase;
import framework.core.app.ui.Screen;
import framework.core.app.ui.TextInputScreen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MIDletEntry extends AppBase {

    /**
     * Both action ids come from properties with a default of 0. The exit action ends the app at
     * once, without calling the base handler, only while "bravo.promo.title" is empty. Otherwise
     * exit goes on to the base. The slides action copies the promo URL and title texts into
     * "copy." properties before the base handler runs.
     */
    protected final void onAction(int action, int previousScreenIndex) {
        if (action == AppBase.getInt("view.exit", 0) && AppBase.getString("bravo.promo.title", "").length() == 0) {
            exitApp();
            return;
        }
        if (action == AppBase.getInt("view.slides", 0)) {
            String str = getText("bravo.promo.url");
            AppBase.setProperty("copy.bravo.promo.url", str, true);

            str = getText("bravo.promo.title");
            AppBase.setProperty("copy.bravo.promo.title", str, true);
        }
        super.onAction(action, previousScreenIndex);
    }

    /**
     * Names must match exactly (compareTo returns 0). "app.result" and "app.slides" both get a new
     * SlideShow, and any other name goes to the base factory.
     */
    public final Screen createScreen(String name) {
        Screen screen;

        if (name.compareTo("pharo.ex.textinput") == 0) {
            screen = new TextInputScreen();

        } else if (name.compareTo("app.result") == 0) {
            screen = new SlideShow();

        } else if (name.compareTo("app.slides") == 0) {
            screen = new SlideShow();

        } else if (name.compareTo("pharo.ad") == 0) {
            screen = new AdScreen();

        } else {
            screen = super.createScreen(name);
        }

        return screen;
    }

    /**
     * The base layout runs first. Sizes are then written in an order where each getInt reads a
     * property set above it, so moving a statement can make it read a default of 0.
     */
    public final void initLayout() {
        super.initLayout();

        int screenWidth = AppBase.screenWidth;
        int screenHeight = AppBase.screenHeight;

        // Integer division rounds down. With a width of 176, "szw-30" is 5280 / 100 = 52, and
        // "szw-100" is always the full width.
        for (int percent = 10; percent <= 100; percent += 10) {
            AppBase.setProperty("szw-" + percent, "" + percent * screenWidth / 100, false);
        }

        for (int percent = 10; percent <= 100; percent += 10) {
            AppBase.setProperty("szh-" + percent, "" + percent * screenHeight / 100, false);
        }

        // The header height sets where the body and the menu start.
        Image image = AppBase.loadImage("/top_header.png", true);
        AppBase.setProperty("sz-header-w", "" + image.getWidth(), false);
        AppBase.setProperty("sz-header-h", "" + image.getHeight(), false);

        AppBase.setProperty("sz-body-x", "4", false);
        // The 4-pixel margin is taken off both sides, so a width of 240 gives a body width of 232.
        AppBase.setProperty("sz-body-w", "" + (AppBase.screenWidth - AppBase.getInt("sz-body-x", 0) * 2), false);

        // A header 40 pixels high gives a body y of 41, and on a 320-high screen a body height of
        // 320 - 41 - 1 = 278.
        AppBase.setProperty("sz-body-y", "" + (image.getHeight() + 1), false);
        AppBase.setProperty("sz-body-h", "" + (AppBase.screenHeight - AppBase.getInt("sz-body-y", 0) - 1), false);

        AppBase.setProperty("sz-menu-y", "" + (image.getHeight() + AppBase.getMenuMargin()), false);
        // image now holds the menu background, so every later read of image measures that image,
        // not the header.
        image = AppBase.loadImage("/menu_bg.png", true);
        // The main menu sits 50 pixels right of the centred x: a centred x of 20 yields 70.
        AppBase.setProperty("sz-main-menu-x", "" + (AppBase.screenWidth / 2 - image.getWidth() / 2 + 50), false);
        // The menu is centred: on a 240-wide screen with a 200-wide background, x is 120 - 100 =
        // 20.
        AppBase.setProperty("sz-menu-x", "" + (AppBase.screenWidth / 2 - image.getWidth() / 2), false);
        AppBase.setProperty("sz-menu-w", "" + image.getWidth(), false);
        AppBase.setProperty("sz-menu-h", "" + image.getHeight(), false);

        AppBase.setProperty("sz-menubottom", "" + (AppBase.getInt("sz-menu-h", 0) - 2), false);
        // The full menu height is what is left below sz-menu-y after one more menu margin at the
        // bottom.
        AppBase.setProperty("sz-menufull-h", "" + (AppBase.screenHeight - AppBase.getInt("sz-menu-y", 0) - AppBase.getMenuMargin()), false);

        AppBase.setProperty("sz-menumain-y", "" + AppBase.getMenuMargin(), false);
        AppBase.setProperty("sz-menumainfull-h", "" + (AppBase.screenHeight - AppBase.getInt("sz-menumain-y", 0) - AppBase.getMenuMargin()), false);

        // Wide-screen values are set first. Widths of 240 or less, including exactly 240, then
        // override them.
        AppBase.setProperty("y.menutoilet", "225", true);
        AppBase.setProperty("large.menu", "true", true);

        if (AppBase.screenWidth <= 240) {
            AppBase.setProperty("y.menutoilet", "110", false);
            AppBase.setProperty("sz-main-menu-x", "0", false);
            AppBase.setProperty("large.menu", "", true);
        }

        AppBase.setProperty("sz-ad-x", "0", false);
        // The ad strip is as tall as the menu background and sits flush with the bottom: with
        // szh-100 of 320 and a 40-high background, sz-ad-y is 280.
        AppBase.setProperty("sz-ad-h", "" + AppBase.loadImage("/menu_bg.png", false).getHeight(), false);
        AppBase.setProperty("sz-ad-w", "" + AppBase.screenWidth, false);
        AppBase.setProperty("sz-ad-y", "" + (AppBase.getInt("szh-100", 0) - AppBase.getInt("sz-ad-h", 0)), false);

        // The high-score area is the body height minus the ad strip height.
        AppBase.setProperty("sz-hs-h", "" + (AppBase.getInt("sz-body-h", 0) - AppBase.getInt("sz-ad-h", 0)), false);

        // Restore the stored nickname, or create the settings record on first run
        String recordName = appName + "_sett";

        byte[] recordData;
        // Entry 1 of the record is read. On first run, saveSettings writes the record, so later
        // starts take the else branch.
        if ((recordData = AppBase.readRecord(recordName, 1)) == null) {
            setProperty("hs.nickname", "", false);

            saveSettings();
        } else {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(recordData);
            DataInputStream localDataInputStream = new DataInputStream(byteStream);
            // If the record can't be read as a UTF string, the exception is swallowed and this
            // branch leaves hs.nickname unset.
            try {
                setProperty("hs.nickname", localDataInputStream.readUTF(), false);
            } catch (Exception e) {
            }
        }

        AppBase.setProperty("adson", "true", true);
        AppBase.setProperty("adsoff", "", true);
        AdScreen.setup();

        AppBase.setProperty("visitus", "true", true);

        AppBase.setProperty("dyn.view.update-highscore", getText("view.update-highscore"), true);
    }

    /**
     * For the three keys handled here, the value is stored and saved before the base handler runs.
     * Any other key goes only to the base.
     */
    protected final void onSettingChanged(String key, String value) {
        if (key.compareTo("sys.vibration") == 0) {
            AppBase.setProperty(key, value, false);
            saveSettings();

            // "on" sets item-select to "1" and gives a 1000 ms vibration as feedback. Any other
            // value sets "2".
            if (value.compareTo("on") == 0) {
                setProperty("vibration.item-select", "1", false);
                boolean on = AppBase.getString("sys.vibration", "").compareTo("on") == 0;

                if (on) {
                    Display.getDisplay(AppBase.instance).vibrate(1000);
                }
            } else {
                setProperty("vibration.item-select", "2", false);
            }
        } else if (key.compareTo("sys.sound") == 0) {
            AppBase.setProperty(key, value, false);
            saveSettings();

            // The same mapping as vibration: "on" gives "1", anything else "2", but with no
            // feedback.
            if (value.compareTo("on") == 0) {
                setProperty("sound.item-select", "1", false);
            } else {
                setProperty("sound.item-select", "2", false);
            }
        } else if (key.compareTo("hs.nickname") == 0) {
            AppBase.setProperty(key, value, false);

            saveSettings();
        }
        super.onSettingChanged(key, value);
    }

    /**
     * Base settings are saved first, then only the nickname is written with writeUTF into appName
     * + "_sett". Any exception is swallowed, so callers are never told that a save failed.
     */
    private static void saveSettings() {
        saveBaseSettings();

        ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
        try {
            localDataOutputStream.writeUTF(getString("hs.nickname", ""));

            AppBase.writeRecord(appName + "_sett", localByteArrayOutputStream.toByteArray());
        } catch (Exception localException1) {
        }
    }

    protected final void paint(Graphics paramGraphics) {
        super.paint(paramGraphics);
    }
}
