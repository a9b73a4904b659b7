/*
 * Draws its items as a column of rows and turns UP, DOWN, FIRE and taps into a pick. A pick either
 * sends the item's value to onSettingChanged, when the data name a setting, or sends the view id
 * named by the item's action key to onAction. The row height and margin are read on each paint and
 * each release, so they follow layout changes.
 */
package framework.core.app.ui;

import framework.common.data.ScreenData;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The base's menu, "base.menu": one row an item, its text over menu_bg.png, "sz-menu-h" high and a
 * menu margin apart. UP and DOWN move the focus, FIRE or a tap picks: an item's action shows that
 * view, or in a settings menu its value goes to the setting. A settings menu marks the item that
 * "<name>.item-select" counts from 1.
 */
final class MenuScreen implements Screen {

    private int x;
    private int y;
    private int width;
    private ScreenData data;
    /**
     * The focused row; it starts at the first row and wraps at both ends.
     */
    private int focus;

    public void initSlides(int index, int length, ScreenData data, boolean relayout) {
        this.data = data;
    }

    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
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
        int height = AppBase.getInt("sz-menu-h", 0);
        int step = height + AppBase.getMenuMargin();
        // "item-select" counts from 1, so "1" marks the first row; a missing value gives -1, and
        // no row is marked.
        int mark = AppBase.getInt(this.data.name + ".item-select", 0) - 1;
        for (int i = 0; i < this.data.items.length; i++) {
            int top = this.y + i * step;
            g.drawImage(AppBase.loadImage("/menu_bg.png", true), this.x, top, Graphics.TOP | Graphics.LEFT);
            g.setColor(0);
            g.drawString(AppBase.getText(this.data.items[i][0]), this.x + this.width / 2,
                    top + (height - g.getFont().getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
            if (i == this.focus) {
                // The frame is inset by one pixel so it stays inside the row.
                g.drawRect(this.x, top, this.width - 1, height - 1);
            }
            if (i == mark) {
                // A 6 by 6 square, 6 pixels in from the left and centred on the row's height.
                g.fillRect(this.x + 6, top + height / 2 - 3, 6, 6);
            }
        }
    }

    public void onHide() {
    }

    public void onShow() {
    }

    public void keyPressed(int keyCode, int gameAction) {
        int count = this.data.items.length;
        if (gameAction == Canvas.UP) {
            // Adding count first keeps the value non-negative: with 5 items and focus 0, UP goes
            // to 4. There must be at least one item, or the modulo divides by zero.
            this.focus = (this.focus + count - 1) % count;
        } else if (gameAction == Canvas.DOWN) {
            this.focus = (this.focus + 1) % count;
        } else if (gameAction == Canvas.FIRE) {
            pick(this.focus);
        }
    }

    public void keyReleased(int keyCode, int gameAction) {
    }

    public void pointerDragged(int x, int y) {
    }

    public void pointerPressed(int x, int y) {
    }

    public void pointerReleased(int x, int y) {
        int height = AppBase.getInt("sz-menu-h", 0);
        int step = height + AppBase.getMenuMargin();
        // With "sz-menu-h" at 28 and a margin of 4, the step is 32. A release 70 pixels down hits
        // row 2 (70 % 32 = 6, below 28), while one 60 down falls in the gap (28 is not below 28).
        // The y check is needed because a point just above the menu would also divide to row 0.
        int index = (y - this.y) / step;
        if (x >= this.x && x < this.x + this.width && y >= this.y && (y - this.y) % step < height
                && index < this.data.items.length) {
            pick(index);
        }
    }

    private void pick(int index) {
        this.focus = index;
        String[] item = this.data.items[index];
        if (this.data.setting != null) {
            // item[1] is the text after ':' in the item, here the value to store.
            AppBase.instance.onSettingChanged(this.data.setting, item[1]);
        } else {
            // The value names a property that holds a view id. The current view goes with it, so
            // back can return here.
            AppBase.instance.onAction(AppBase.getInt(item[1], 0), AppBase.view);
        }
    }
}
