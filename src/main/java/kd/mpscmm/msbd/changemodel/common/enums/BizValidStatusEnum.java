package kd.mpscmm.msbd.changemodel.common.enums;

import kd.bos.bundle.MultiLangEnumBridge;

/**
 * Whether a change bill has taken effect on its source bill. Change records store the short code
 * from getValue.
 */
public enum BizValidStatusEnum {
    UNVALID(new MultiLangEnumBridge("mpscmm-msbd-changemodel", "BizValidStatusEnum_0", "未生效"), "A"),
    VALID(new MultiLangEnumBridge("mpscmm-msbd-changemodel", "BizValidStatusEnum_1", "已生效"), "B");

    private String value;
    private MultiLangEnumBridge bridge = null;

    private BizValidStatusEnum(MultiLangEnumBridge bridge, String value) {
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
