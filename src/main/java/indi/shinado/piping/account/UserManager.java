/*
 * Keeps one signed-in user as four keys in the "user" preferences file. setUser overwrites all
 * four keys in one apply, and getUser builds a new UserInfo on each call. A missing id means
 * nobody is signed in, so getUser then answers null whatever the other keys hold. A missing name
 * reads as "" and missing flags read as false.
 */
package indi.shinado.piping.account;

import android.content.Context;
import android.content.SharedPreferences;

/** Holds the signed-in user in SharedPreferences. */
public class UserManager {

    private final SharedPreferences preferences;

    public UserManager(Context context) {
        preferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    /** The signed-in user, or null. */
    public UserInfo getUser() {
        String id = preferences.getString("id", null);
        if (id == null) {
            return null;
        }
        return new UserInfo(id, preferences.getString("nickName", ""),
                preferences.getBoolean("isPremium", false), preferences.getBoolean("isVIPPremium", false));
    }

    public void setUser(UserInfo user) {
        preferences.edit()
                .putString("id", user.id)
                .putString("nickName", user.nickName)
                .putBoolean("isPremium", user.isPremium)
                .putBoolean("isVIPPremium", user.isVIPPremium)
                .apply();
    }
}
