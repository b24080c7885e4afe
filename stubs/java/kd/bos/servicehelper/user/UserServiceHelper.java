// Stand-in of the host platform: the signed-in user. The stand-in has one, whose bos_user record
// the example saves.
package kd.bos.servicehelper.user;

public class UserServiceHelper {

    public static long getCurrentUserId() {
        return 10L;
    }
}
