/*
 * Holds the form, entry and field key strings for the change whitelist and blacklist forms. The
 * fields are static and shared, and callers read these keys when they access those forms' data.
 */
package kd.mpscmm.msbd.changemodel.common.consts;

public class ChangeListConst {
    //定义白名单表单标识
    public static final String WHITE_DT = "msbd_changewhitelist";
    //定义黑名单表单标识
    public static final String BLACK_DT = "msbd_changeblacklist";
    //定义变更单标识
    public static final String CHANGEBILL = "changebill";
    //定义是否系统字段
    public static final String ISSYS = "issys";
    //定义类型
    public static final String TYPE = "type";
    //定义单据字段集合
    public static final String ENTRY_DT = "entryentity";
    //定义字段名称集合
    public static final String FIELDNAME = "fieldname";
    //定义字段标识集合
    public static final String FIELDID = "fieldid";
    //定义允许更正字段
    public static final String CANREVISE = "canrevise";
    //定义允许单级更正字段
    public static final String CANCHANGE = "canchange";
}
