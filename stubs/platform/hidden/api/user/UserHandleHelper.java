// Stand-in for the platform's hidden user-handle helper: the user id a uid belongs to, as Android's
// UserHandle computes it.
package platform.hidden.api.user;

import android.os.UserHandle;

/**
 * Access to hidden UserHandle members.
 */
public class UserHandleHelper {

    /**
     * The id of the user that runs the given uid.
     */
    public static int getUserId(int uid) {
        return UserHandle.getUserId(uid);
    }
}
