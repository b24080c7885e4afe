package kd.mpscmm.msbd.changemodel.common.enums;

import kd.bos.bundle.MultiLangEnumBridge;

/**
 * The change type of an entry row, and of a change log row. Bills and logs store the short code
 * from getValue.
 */
public enum BizChangeTypeEnum {
    ADDNEW(new MultiLangEnumBridge("mpscmm-msbd-changemodel", "BizChangeTypeEnum_0", "新增"), "A"),
    UPDATE(new MultiLangEnumBridge("mpscmm-msbd-changemodel", "BizChangeTypeEnum_1", "修改"), "B"),
    CANCEL(new MultiLangEnumBridge("mpscmm-msbd-changemodel", "BizChangeTypeEnum_2", "取消"), "C");

    private String value;
    private MultiLangEnumBridge bridge = null;

    private BizChangeTypeEnum(MultiLangEnumBridge bridge, String value) {
        this.bridge = bridge;
        this.value = value;
    }

    public String getName() {
        return this.bridge.loadKDString();
    }

    public String getValue() {
        return this.value;
    }
}
