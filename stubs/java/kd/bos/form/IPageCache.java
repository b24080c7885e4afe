// Stand-in of the host platform: text kept for a page while it is open.
package kd.bos.form;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);
}
