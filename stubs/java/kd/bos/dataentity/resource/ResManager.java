// Stand-in of the host platform: localized texts. Only the given text exists here.
package kd.bos.dataentity.resource;

public class ResManager {

    /** The given text, formatted with the args when there are any. */
    public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
        return args == null || args.length == 0 ? description : String.format(description, args);
    }
}
