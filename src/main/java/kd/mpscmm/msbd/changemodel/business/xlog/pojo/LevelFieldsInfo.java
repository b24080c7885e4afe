package kd.mpscmm.msbd.changemodel.business.xlog.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * One level of a bill (its header, an entry or a sub-entry) with the logged fields that lie on
 * it and the levels nested under it.
 */
public class LevelFieldsInfo {

    /**
     * 当前层级实体标识
     */
    private String currentApKey;

    /**
     * 上级实体标识，表头为null
     */
    private String parentApKey;

    /**
     * 本层级字段
     */
    private List<String> fields = new ArrayList<>();

    /**
     * 下级层级，不为null
     */
    private List<LevelFieldsInfo> nextLeves = new ArrayList<>();

    public String getCurrentApKey() {
        return currentApKey;
    }

    public void setCurrentApKey(String currentApKey) {
        this.currentApKey = currentApKey;
    }

    public String getParentApKey() {
        return parentApKey;
    }

    public void setParentApKey(String parentApKey) {
        this.parentApKey = parentApKey;
    }

    public List<String> getFields() {
        return fields;
    }

    public List<LevelFieldsInfo> getNextLeves() {
        return nextLeves;
    }
}
