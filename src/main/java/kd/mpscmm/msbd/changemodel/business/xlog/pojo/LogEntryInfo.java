package kd.mpscmm.msbd.changemodel.business.xlog.pojo;

/**
 * One row of a change log: a changed field of the header (empty row id and entry key) or of an
 * entry row. A row whose field key is blank marks an entry row whose nested rows changed.
 */
public class LogEntryInfo {

    private String rowid;
    private String parentid;
    private String entryKey;
    private String fieldkey;
    private String beforeValue;
    private String afterValue;
    private String changetype;
    /**
     * 变更结果的版本号
     */
    private String version;

    public LogEntryInfo(String rowid, String parentid, String entryKey, String fieldkey, String beforeValue,
        String afterValue, String changetype) {
        this.rowid = rowid;
        this.parentid = parentid;
        this.entryKey = entryKey;
        this.fieldkey = fieldkey;
        this.beforeValue = beforeValue;
        this.afterValue = afterValue;
        this.changetype = changetype;
    }

    public LogEntryInfo(String rowid, String parentid, String entryKey, String fieldkey, String beforeValue,
        String afterValue, String changetype, String version) {
        this(rowid, parentid, entryKey, fieldkey, beforeValue, afterValue, changetype);
        this.version = version;
    }

    public String getRowid() {
        return rowid;
    }

    public String getParentid() {
        return parentid;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public String getFieldkey() {
        return fieldkey;
    }

    public String getBeforeValue() {
        return beforeValue;
    }

    public String getAfterValue() {
        return afterValue;
    }

    public String getChangetype() {
        return changetype;
    }

    public String getVersion() {
        return version;
    }
}
