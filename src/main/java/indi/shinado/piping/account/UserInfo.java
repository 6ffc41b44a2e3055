/*
 * An immutable account record; LoginActivity builds one at each sign-in, and UserManager stores it
 * and rebuilds it field by field.
 */
package indi.shinado.piping.account;

/** A signed-in user. */
public class UserInfo {

    public final String id;
    public final String nickName;
    public final boolean isPremium;
    public final boolean isVIPPremium;

    public UserInfo(String id, String nickName, boolean isPremium, boolean isVIPPremium) {
        this.id = id;
        this.nickName = nickName;
        this.isPremium = isPremium;
        this.isVIPPremium = isVIPPremium;
    }
}
