/*
 * Lists the change statuses of a bill. Each status pairs a localized display name with a short
 * stored code, and the static lookup turns a stored code back into its display name.
 */
package kd.mpscmm.msbd.changemodel.common.enums;

import kd.bos.bundle.MultiLangEnumBridge;

public enum BizChangeStatusEnum {
    /**
     * These stored codes are the values persisted and compared. The two correction states use the
     * sub-codes B1 and B2 next to B, which means changing.
     */
    UNCHANGE(new MultiLangEnumBridge("mpscmm-msbd-changemodel", "BizChangeStatusEnum_0", "正常"), "A"),
    CHANGING(new MultiLangEnumBridge("mpscmm-msbd-changemodel", "BizChangeStatusEnum_1", "变更中"), "B"),
    REVISING(new MultiLangEnumBridge("mpscmm-msbd-changemodel", "BizChangeStatusEnum_2", "更正中"), "B1"),
    SUBMIT(new MultiLangEnumBridge("mpscmm-msbd-changemodel", "BizChangeStatusEnum_3", "更正提交"), "B2"),
    CHANGED(new MultiLangEnumBridge("mpscmm-msbd-changemodel", "BizChangeStatusEnum_4", "已变更"), "C");

    private String value;
    private MultiLangEnumBridge bridge = null;

    private BizChangeStatusEnum(MultiLangEnumBridge bridge, String value) {
        this.bridge = bridge;
        this.value = value;
    }

    /**
     * This loads the localized text from the bridge on each call, so the result follows the
     * current language.
     */
    public String getName() {
        return this.bridge.loadKDString();
    }

    public String getValue() {
        return this.value;
    }

    /**
     * The lookup scans the values in declaration order and returns null when no code matches. For
     * example, "B2" gives the name for 更正提交. It calls value.equals, so a null value throws a
     * NullPointerException.
     */
    public static String getName(String value) {
        String name = null;

        for (BizChangeStatusEnum status : BizChangeStatusEnum.values()) {
            if (value.equals(status.getValue())) {
                name = status.getName();
                break;
            }
        }

        return name;
    }
}
