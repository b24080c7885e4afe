/*
 * Builds one change log record as a JSON object string by hand, without a JSON library. Setters
 * fill the four key fields, and setLogFieldInfo adds the field details under a flag. formatJson()
 * writes the key fields under the short keys k, n, f and l, then writes each flag entry in the
 * order it was added. formatJson(String) can then wrap a piece of output in an array named by
 * key_caption.
 */
package kd.mpscmm.msbd.changemodel.common.pojo;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kd.mpscmm.msbd.common.utils.CommonUtils;

public class ChangeResumeLogInfo {
    /**
     * 主键
     */
    public static final String key_Id = "k";
    /**
     * 主键名称
     */
    public static final String key_Name = "n";
    /**
     * 更正 或者变更
     */
    public static final String key_Flag = "f";
    /**
     * 行号
     */
    public static final String key_Line = "l";
    /**
     * 主键
     */
    public String keyId;
    /**
     * 主键名称
     */
    public String keyName;
    /**
     * 更正 或者变更
     */
    public String keyFlag;
    /**
     * 行号
     */
    public String keyLine;
    /**
     * 字段信息
     */
    public ChangeResumeLogFieldInfo logFieldInfo;
    /**
     * 单据信息
     */
    public String key_caption;

    /**
     * This map holds a pre-rendered JSON fragment for each flag. LinkedHashMap keeps the order in
     * which flags were inserted.
     */
    LinkedHashMap<String, Object> linkedHashMap = new LinkedHashMap<>();

    public ChangeResumeLogFieldInfo getLogFieldInfo() {
        return logFieldInfo;
    }

    /**
     * The logFieldInfo field holds only the last one set, but the map keeps one entry for each
     * flag. Setting a flag again replaces its fragment and keeps its first position.
     */
    public void setLogFieldInfo(String flag, ChangeResumeLogFieldInfo logFieldInfo) {
        this.logFieldInfo = logFieldInfo;
        linkedHashMap.put(flag, logFieldInfo.fieldFormatJson());
    }


    public String getKey_caption() {
        return key_caption;
    }

    public void setKey_caption(String key_caption) {
        this.key_caption = key_caption;
    }

    public String getKeyId() {
        return keyId;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public String getKeyName() {
        return keyName;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public String getKeyFlag() {
        return keyFlag;
    }

    public void setKeyFlag(String keyFlag) {
        this.keyFlag = keyFlag;
    }

    public String getKeyLine() {
        return keyLine;
    }

    public void setKeyLine(String keyLine) {
        this.keyLine = keyLine;
    }

    public String formatJson() {
        StringBuilder json = new StringBuilder();
        // When CommonUtils.isNull reports a value, the key is written with an empty string value.
        // The values are appended as they are, without escaping.
        if (CommonUtils.isNull(this.keyId)) {
            json.append('\"').append(key_Id).append("\":\"").append("\",");
        } else {
            json.append('\"').append(key_Id).append("\":\"").append(this.keyId).append("\",");
        }
        if (CommonUtils.isNull(this.keyName)) {
            json.append('\"').append(key_Name).append("\":\"").append("\",");
        } else {
            json.append('\"').append(key_Name).append("\":\"").append(this.keyName).append("\",");
        }
        if (CommonUtils.isNull(this.keyFlag)) {
            json.append('\"').append(key_Flag).append("\":\"").append("\",");
        } else {
            json.append('\"').append(key_Flag).append("\":\"").append(this.keyFlag).append("\",");
        }
        if (CommonUtils.isNull(this.keyLine)) {
            json.append('\"').append(key_Line).append("\":\"").append("\",");
        } else {
            json.append('\"').append(key_Line).append("\":\"").append(this.keyLine).append("\",");
        }
        if (linkedHashMap.size() > 0) {
            for (Map.Entry<String, Object> entry : linkedHashMap.entrySet()) {
                if (Objects.isNull(entry.getValue())) {
                    json.append('\"').append(entry.getKey()).append("\":").append(',');
                } else {
                    // The fragment is written without quotes because it is already JSON produced
                    // by fieldFormatJson.
                    json.append('\"').append(entry.getKey()).append("\":").append(entry.getValue()).append(',');
                }
            }

        }


        // The four key fields are always written, so the builder always ends with a comma, and
        // this removes it. For example, keyId "1" with no other fields set and no flags gives
        // {"k":"1","n":"","f":"","l":""}.
        if (json.length() > 0) {
            json = new StringBuilder(json.substring(0, json.length() - 1));
        }
        return "{" + json + "}";
    }

    /**
     * If key_caption is "x" and field is {..}, this returns "x":[{..}]. If key_caption is null, it
     * returns field unchanged.
     */
    public String formatJson(String field) {
        if (key_caption != null) {
            return "\"" + key_caption + "\":[" + field + "]";
        } else {
            return field;
        }

    }
}
