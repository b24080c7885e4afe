/*
 * Writes a revision change log for a bill. `recReviseLog` finds the revise change model for the
 * source bill's entity and maps the operation to a change status. It collects the fields the model
 * marks as loggable and passes both bills and those fields to a builder and comparator, which an
 * `XlogDirector` turns into a saved log. `getCustomParameterList` supplies four fixed parameter
 * descriptors (version, change status, changer, change date) with localized descriptions.
 */
package kd.mpscmm.msbd.changemodel.business.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.mpscmm.msbd.changemodel.business.xlog.XlogDirector;
import kd.mpscmm.msbd.changemodel.business.xlog.builder.AbstractXlogBuilder;
import kd.mpscmm.msbd.changemodel.business.xlog.builder.ReviseXlogBuilder;
import kd.mpscmm.msbd.changemodel.business.xlog.comparator.AbstractBillComparator;
import kd.mpscmm.msbd.changemodel.business.xlog.comparator.ReviseBillComparator;
import kd.mpscmm.msbd.changemodel.common.enums.BizChangeStatusEnum;

public class ReviseHelper {
    /**
     * 查询需要记录日志的字段
     *
     * @param changeModel 变更模型
     * @return 需要记录日志的字段
     */
    public static Set<String> getNeedLogFields(DynamicObject changeModel) {
        Set<String> fields = new HashSet<>(8);
        if (changeModel == null) {
            return fields;
        }
        DynamicObjectCollection entrys = changeModel.getDynamicObjectCollection("revisefields");
        if (entrys != null) {
            for (DynamicObject entry : entrys) {
                String field = entry.getString("revisefield");
                Boolean canLog = entry.getBoolean("canreviselog");
                // A row counts only when its field key is non-blank and its log flag is exactly
                // true; a null flag acts like false, and a field listed twice is kept once in the
                // set.
                if (StringUtils.isNotBlank(field) && Boolean.TRUE.equals(canLog)) {
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    /**
     * Always returns `changeBill` as passed in, whether or not a log is written. Nothing is logged
     * when a bill is null, the source entity has no revise model, or the operation has no mapped
     * status.
     */
    public static DynamicObject recReviseLog(DynamicObject srcBill, DynamicObject changeBill, String opType) {
        if (srcBill == null || changeBill == null) {
            return changeBill;
        }
        DynamicObject changeModel = ChangeModelHelper.getChangeModel4Revise(srcBill.getDataEntityType().getName());
        if (changeModel == null) {
            return changeBill;
        }
        String xLogEntity = ChangeModelHelper.getXlogEntityId(changeModel);
        String status = getStatusByOp(opType);
        if (status == null) {
            return changeBill;
        }
        AbstractXlogBuilder builder = new ReviseXlogBuilder(srcBill, changeBill, xLogEntity, status);
        Set<String> needLogFields = getNeedLogFields(changeModel);
        // The comparator is limited to the model's loggable fields, so changes to other fields are
        // not logged.
        AbstractBillComparator comparator = new ReviseBillComparator(srcBill, changeBill, needLogFields);
        XlogDirector director = new XlogDirector(builder, comparator);
        // The log is constructed before it is saved; this order is kept here.
        director.constructXlog();
        director.saveXlog();
        return changeBill;
    }

    /**
     * `submit` gives SUBMIT, `valid` gives CHANGED, and both `unsubmit` and `save` give REVISING;
     * any other key gives null, which `recReviseLog` treats as nothing to log. `opType` must not
     * be null, since a switch on a null String throws NullPointerException.
     */
    private static String getStatusByOp(String opType) {
        switch (opType) {
            case "submit":
                return BizChangeStatusEnum.SUBMIT.getValue();
            case "unsubmit":
                return BizChangeStatusEnum.REVISING.getValue();
            case "valid":
                return BizChangeStatusEnum.CHANGED.getValue();
            case "save":
                return BizChangeStatusEnum.REVISING.getValue();
            default:
                return null;
        }
    }

    public static List<Map<String, String>> getCustomParameterList(){
        String LocalVersion = ResManager.loadKDString("变更版本", "ReviseHelper_0", "mpscmm-msbd-changemodel", new Object[0]);
        String LocalChangeStatus = ResManager.loadKDString("变更状态（枚举项[A:正常；B:变更中；B1:更正中；C:已变更]）", "ReviseHelper_1", "mpscmm-msbd-changemodel", new Object[0]);
        String LocalChanger = ResManager.loadKDString("变更人", "ReviseHelper_2", "mpscmm-msbd-changemodel", new Object[0]);
        String LocalChangeDate = ResManager.loadKDString("变更日期", "ReviseHelper_3", "mpscmm-msbd-changemodel", new Object[0]);
        // The localized descriptions are inserted directly into the JSON text; each of the four
        // objects has name, type, val and description, with val equal to name.
        String customJson = "[{\"name\":\"version\",\"type\":\"string\",\"val\":\"version\",\"description\":\""+LocalVersion+"\"},{\"name\":\"changestatus\",\"type\":\"string\",\"val\":\"changestatus\",\"description\":\""+LocalChangeStatus+"\"},{\"name\":\"changer\",\"type\":\"string\",\"val\":\"changer\",\"description\":\""+LocalChanger+"\"},{\"name\":\"changedate\",\"type\":\"string\",\"val\":\"changedate\",\"description\":\""+LocalChangeDate+"\"}]";
        // The cast to `List<Map<String, String>>` is unchecked; elements are the maps parsed from
        // the JSON objects.
        return (List<Map<String, String>>) SerializationUtils.fromJsonString(customJson, List.class);
    }
}
