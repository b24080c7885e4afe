// Stand-in of the host platform: the type of a bill, which has a bill-number field.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    private final String billNo;

    public BillEntityType(String name, String caption, String billNo) {
        super(name, caption);
        this.billNo = billNo;
    }

    public String getBillNo() {
        return billNo;
    }
}
