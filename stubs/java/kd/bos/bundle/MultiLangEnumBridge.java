// Stand-in of the host platform: the localized name of an enum constant. Only the given text exists here.
package kd.bos.bundle;

public class MultiLangEnumBridge {

    private final String description;

    public MultiLangEnumBridge(String systemType, String resourceId, String description) {
        this.description = description;
    }

    public String loadKDString() {
        return description;
    }
}
