/*
 * Shared base for comparing a source bill with its changed copy. Subclasses fill the protected
 * fields, and compareDiff() then walks the level tree of logged fields from the root. Subclasses
 * add LogEntryInfo records to resultMap, which getResultMap() returns.
 */
package kd.mpscmm.msbd.changemodel.business.xlog.comparator;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.changemodel.business.helper.XlogHelper;
import kd.mpscmm.msbd.changemodel.business.xlog.pojo.LevelFieldsInfo;
import kd.mpscmm.msbd.changemodel.business.xlog.pojo.LogEntryInfo;

public abstract class AbstractBillComparator {

    protected Set<String> logFields;
    protected DynamicObject srcBill;
    protected DynamicObject changeBill;
    protected Map<String, LogEntryInfo> resultMap = new HashMap<>(8);

    public void compareDiff() {

        LevelFieldsInfo levelFields = XlogHelper.getLevelFields(srcBill.getDataEntityType().getName(), logFields);

        // The root level gets parent id "0", since it has no parent row.
        compareDiff(levelFields, srcBill, changeBill, "0");
    }

    /**
     * 校验基本数据的差异
     * @return 当前分录以及其子分录是否有差异
     */
    abstract boolean compareDiff(LevelFieldsInfo levelFields, DynamicObject srcDyn, DynamicObject changeDyn, Object parentId);

    public Map<String, LogEntryInfo> getResultMap() {
        return resultMap;
    }
}
