// Stand-in of the host platform: compare operators of a QFilter.
package kd.bos.orm.query;

public class QCP {

    public static final String equals = "=";
}
