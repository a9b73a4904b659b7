package framework.common.data;

import framework.core.app.ui.AppBase;

import java.util.Vector;

/**
 * What the view data say of one screen of a view, read from the app's properties under its name:
 * "name.screen", "name.bounds" (four property names or numbers), "name.setting" (the setting it
 * edits) and "name.items" (a menu's items as "text key:action key or setting value", comma
 * separated).
 */
public final class ScreenData {

    public final String name;
    public final String screen;
    public final String setting;
    public final String[] bounds;
    public final String[][] items;

    public ScreenData(String name) {
        this.name = name;
        this.screen = AppBase.getString(name + ".screen", "");
        // A null setting makes the screen's menu pick views; any value makes it set that setting
        // instead.
        this.setting = AppBase.getString(name + ".setting", null);
        this.bounds = split(AppBase.getString(name + ".bounds", "0,0,0,0"), ',');

        // An absent or empty "items" still gives one item holding one empty string, since split
        // never returns an empty array.
        String[] list = split(AppBase.getString(name + ".items", ""), ',');
        this.items = new String[list.length][];
        for (int i = 0; i < list.length; i++) {
            this.items[i] = split(list[i], ':');
        }
    }

    /**
     * Splits at every separator and keeps empty parts: "a,,b" gives "a", "", "b", and "" gives one
     * empty part.
     */
    public static String[] split(String text, char separator) {
        Vector parts = new Vector();
        int from = 0;
        for (int at = text.indexOf(separator); at >= 0; at = text.indexOf(separator, from)) {
            parts.addElement(text.substring(from, at));
            from = at + 1;
        }
        parts.addElement(text.substring(from));

        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}
