/*
 * Edits a text setting in a TextBox of up to 32 characters, opened in onShow with the setting's
 * current value. commandAction stores the text only on OK, then calls back, which shows the
 * previous view and so makes the canvas current again. The screen draws nothing and ignores the
 * canvas's events, because the TextBox replaces the canvas while it shows.
 */
package framework.core.app.ui;

import framework.common.data.ScreenData;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Edits the text setting that its view data name in MIDP's TextBox: OK hands the text to
 * onSettingChanged, and both OK and Cancel go back.
 */
public final class TextInputScreen implements Screen, CommandListener {

    private ScreenData data;
    private TextBox box;

    public void initSlides(int index, int length, ScreenData data, boolean relayout) {
        this.data = data;
    }

    public void setBounds(int x, int y, int width, int height) {
    }

    public void setActive(boolean active) {
    }

    public void animate() {
    }

    public void moveBy(int dx, int dy) {
    }

    public void paint(Graphics g) {
    }

    public void onHide() {
    }

    public void onShow() {
        // The title is the text keyed by the data name. MIDP's TextBox throws if the starting
        // value is longer than the 32-character maximum.
        this.box = new TextBox(AppBase.getText(this.data.name), AppBase.getString(this.data.setting, ""), 32, TextField.ANY);
        this.box.addCommand(new Command(AppBase.getText("ok"), Command.OK, 1));
        this.box.addCommand(new Command(AppBase.getText("cancel"), Command.CANCEL, 1));
        this.box.setCommandListener(this);
        Display.getDisplay(AppBase.instance).setCurrent(this.box);
    }

    public void commandAction(Command command, Displayable displayable) {
        // Only the command's type is checked, so any OK command stores the text, whichever object
        // it is.
        if (command.getCommandType() == Command.OK) {
            AppBase.instance.onSettingChanged(this.data.setting, this.box.getString());
        }
        // Runs for both commands; this is the only way to leave the box.
        AppBase.instance.back();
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
