// Stand-in for the platform's hidden user-manager helper: the user record Android's UserManager
// keeps for a user id.
package platform.hidden.api.user;

import android.content.pm.UserInfo;
import android.os.UserManager;

/**
 * Access to hidden UserManager members.
 */
public class UserManagerHelper {

    /**
     * The record of the user with the given id (type, flags, whether it is a managed profile),
     * or null when there is no such user.
     */
    public static UserInfo getUserInfo(UserManager userManager, int userId) {
        return userManager.getUserInfo(userId);
    }
}
