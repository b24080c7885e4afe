package kd.mpscmm.msbd.changemodel.common.pojo;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * One changed field of a change log entry, written as a compact JSON object with single-letter
 * keys, like ChangeResumeLogInfo.
 */
public class ChangeResumeLogFieldInfo {
    /**
     * 字段标识
     */
    public static final String key_Field = "k";
    /**
     * 字段名称
     */
    public static final String key_Name = "n";
    /**
     * 变更前的值
     */
    public static final String key_Before = "b";
    /**
     * 变更后的值
     */
    public static final String key_After = "a";

    private String fieldKey;
    private String fieldName;
    private String beforeValue;
    private String afterValue;

    public ChangeResumeLogFieldInfo(String fieldKey, String fieldName, String beforeValue, String afterValue) {
        this.fieldKey = fieldKey;
        this.fieldName = fieldName;
        this.beforeValue = beforeValue;
        this.afterValue = afterValue;
    }

    /**
     * Example: {"k":"qty","n":"数量","b":"1","a":"2"}. Values are escaped, and a missing value is
     * null.
     */
    public String fieldFormatJson() {
        Map<String, String> json = new LinkedHashMap<>(4);
        json.put(key_Field, fieldKey);
        json.put(key_Name, fieldName);
        json.put(key_Before, beforeValue);
        json.put(key_After, afterValue);
        return SerializationUtils.toJsonString(json);
    }
}
