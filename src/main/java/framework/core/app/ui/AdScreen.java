package framework.core.app.ui;

import framework.common.data.ScreenData;

import javax.microedition.lcdui.Graphics;

/**
 * A stand-in for the ad network, which this machine lacks: it fetches no ads; while ads are on
 * ("adson" set, "adsoff" empty) it draws an empty strip in its bounds where an ad would show.
 */
public final class AdScreen implements Screen {

    /**
     * Shared by every strip and read from the properties only when setup runs; later changes show
     * only after setup runs again.
     */
    private static boolean on;
    private int x;
    private int y;
    private int width;
    private int height;

    public static void setup() {
        // "adson" must be non-empty and "adsoff" absent or empty.
        on = AppBase.getString("adson", "").length() > 0 && AppBase.getString("adsoff", "").length() == 0;
    }

    public void initSlides(int index, int length, ScreenData data, boolean relayout) {
    }

    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void setActive(boolean active) {
    }

    public void animate() {
    }

    public void moveBy(int dx, int dy) {
        this.x += dx;
        this.y += dy;
    }

    public void paint(Graphics g) {
        // While off, nothing is drawn and the base's white fill shows through.
        if (on) {
            g.setColor(0xC0C0C0);
            g.fillRect(this.x, this.y, this.width, this.height);
        }
    }

    public void onHide() {
    }

    public void onShow() {
    }

    public void keyPressed(int keyCode, int gameAction) {
    }

    public void keyReleased(int keyCode, int gameAction) {
    }

    public void pointerDragged(int x, int y) {
    }

    public void pointerPressed(int x, int y) {
    }

    public void pointerReleased(int x, int y) {
    }
}
