/*
 * Reads and writes the launcher's settings, one SharedPreferences key each, in the file
 * "internal_configs". Each getter answers a fixed default while its key is unset, so a fresh
 * install reads the defaults without any write. Int values go through put and booleans through
 * their own edit. Each setter writes its key in a separate apply.
 */
package indi.shinado.piping.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.ss.aris.open.console.functionality.ITextureAris;

/**
 * The launcher's settings, kept in SharedPreferences. The defaults give a working look: the first
 * option of each list, readable colours, symbols shown.
 */
public class InternalConfigs {

    /**
     * Every instance opens the same file by name, so a value written through one instance is read
     * by any other.
     */
    private final SharedPreferences preferences;

    public InternalConfigs(Context context) {
        preferences = context.getSharedPreferences("internal_configs", Context.MODE_PRIVATE);
    }

    /** The widget that a slot holds; its id is negative while the slot is empty. */
    public static class Widget {
        /**
         * The id is negative while the slot is empty: getWidget answers -1 for a slot that was
         * never set.
         */
        private final int id;

        Widget(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    public Widget getWidget(int slot) {
        // Slot numbers become keys by appending, so slot 2 reads "widget2".
        return new Widget(preferences.getInt("widget" + slot, -1));
    }

    public void setWidget(int slot, int id) {
        put("widget" + slot, id);
    }

    public int getTextColor(ITextureAris.ColorType type) {
        // The key appends the enum's name, as in "textColorTHEME"; while it is unset, the opaque
        // colour 0xFF00E676 is answered.
        return preferences.getInt("textColor" + type.name(), 0xFF00E676);
    }

    public void setTextColor(ITextureAris.ColorType type, int color) {
        put("textColor" + type.name(), color);
    }

    public int getInputMethod() {
        return preferences.getInt("inputMethod", 0);
    }

    public void setInputMethod(int inputMethod) {
        put("inputMethod", inputMethod);
    }

    public int getResultView() {
        return preferences.getInt("resultView", 0);
    }

    public void setResultView(int resultView) {
        put("resultView", resultView);
    }

    public int getConsoleStyle() {
        return preferences.getInt("consoleStyle", 0);
    }

    public void setConsoleStyle(int consoleStyle) {
        put("consoleStyle", consoleStyle);
    }

    public int getKeyboardLayout() {
        return preferences.getInt("keyboardLayout", 0);
    }

    public void setKeyboardLayout(int keyboardLayout) {
        put("keyboardLayout", keyboardLayout);
    }

    public int getKeyboardBackground() {
        // While unset, the keyboard has an opaque black background, opaque white text (0xFFFFFFFF)
        // and 0xFF333333 buttons.
        return preferences.getInt("keyboardBackground", 0xFF000000);
    }

    public void setKeyboardBackground(int color) {
        put("keyboardBackground", color);
    }

    public int getKeyboardTextColor() {
        return preferences.getInt("keyboardTextColor", 0xFFFFFFFF);
    }

    public void setKeyboardTextColor(int color) {
        put("keyboardTextColor", color);
    }

    public int getKeyboardButtonColor() {
        return preferences.getInt("keyboardButtonColor", 0xFF333333);
    }

    public void setKeyboardButtonColor(int color) {
        put("keyboardButtonColor", color);
    }

    public int getKeyboardStyle() {
        return preferences.getInt("keyboardStyle", 0);
    }

    public void setKeyboardStyle(int keyboardStyle) {
        put("keyboardStyle", keyboardStyle);
    }

    public boolean displaySymbols() {
        // Symbols show until turned off; keyboard sound stays off and vibration stays 0 until they
        // are set.
        return preferences.getBoolean("displaySymbols", true);
    }

    public void setDisplaySymbols(boolean display) {
        preferences.edit().putBoolean("displaySymbols", display).apply();
    }

    public boolean isKeyboardSoundEffectEnabled() {
        return preferences.getBoolean("keyboardSoundEffect", false);
    }

    public void setKeyboardSoundEffectEnabled(boolean enabled) {
        preferences.edit().putBoolean("keyboardSoundEffect", enabled).apply();
    }

    public int getKeyboardVibration() {
        return preferences.getInt("keyboardVibration", 0);
    }

    public void setKeyboardVibration(int vibration) {
        put("keyboardVibration", vibration);
    }

    /**
     * Writes one int with apply: memory updates at once and the disk write follows later, so a
     * read right after already sees the new value.
     */
    private void put(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }
}
