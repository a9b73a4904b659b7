package framework.core.app.ui;

import framework.common.data.ScreenData;

import javax.microedition.lcdui.Graphics;

/**
 * One screen of a view. The base creates it when its view shows, calls setBounds and then
 * initSlides (again both when the screen size changes), and hands it the canvas's events.
 */
public interface Screen {

    /**
     * @param index    the screen's place in its view
     * @param length   how many screens the view has
     * @param data     what the view data say of this screen
     * @param relayout true when called again after the screen size changed
     */
    void initSlides(int index, int length, ScreenData data, boolean relayout);

    /**
     * x, y, width and height, resolved from the data's four bounds in that order.
     */
    void setBounds(int x, int y, int width, int height);

    /** True while its view shows. */
    void setActive(boolean active);

    /** Called by the base's timer on each frame, before the repaint. */
    void animate();

    void moveBy(int dx, int dy);

    /**
     * Screens paint in view order, over the header and under the soft-key bar.
     */
    void paint(Graphics graphics);

    void onHide();

    /**
     * Called after the canvas is made current, so a screen may show its own displayable here.
     */
    void onShow();

    /** Takes the key code and its game action. */
    void keyPressed(int keyCode, int gameAction);

    /**
     * The soft keys reach neither key method.
     */
    void keyReleased(int keyCode, int gameAction);

    void pointerDragged(int x, int y);

    void pointerPressed(int x, int y);

    void pointerReleased(int x, int y);
}
