package settings;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's own state in SharedPreferences: the current theme's, and the user's premium state. */
public class AppSettings {

    private static final long PROMOTION_LENGTH = 24 * 60 * 60 * 1000L;

    private final SharedPreferences preferences;

    public AppSettings(Context context) {
        preferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    /** The keys of the features that a non-default theme lets the user set. */
    public String getCustom() {
        return preferences.getString("custom", "");
    }

    public boolean isDefault() {
        return preferences.getBoolean("isDefault", true);
    }

    public void setVip(boolean vip) {
        preferences.edit().putBoolean("vip", vip).apply();
    }

    public void setPlus(boolean plus) {
        preferences.edit().putBoolean("plus", plus).apply();
    }

    public boolean isPremiumSynced() {
        return preferences.getBoolean("vip", false);
    }

    public String getOriginalSku() {
        return preferences.getString("originalSku", null);
    }

    /** The end of the running promotion: the first read starts it. */
    public long getPromotionEnd() {
        long end = preferences.getLong("promotionEnd", 0);
        if (end == 0) {
            end = System.currentTimeMillis() + PROMOTION_LENGTH;
            preferences.edit().putLong("promotionEnd", end).apply();
        }
        return end;
    }
}
