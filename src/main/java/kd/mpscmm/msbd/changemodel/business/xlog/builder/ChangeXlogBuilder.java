/*
 * Fills change-log records for a change bill made against a source bill. A new log's header
 * additionally records the change bill's id, entity, number and change reason. The header markdown
 * comes from comparing the source bill with the change bill, using the entries and operations of
 * the source bill's change model.
 */
package kd.mpscmm.msbd.changemodel.business.xlog.builder;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;
import kd.mpscmm.msbd.changemodel.business.helper.XBillLogHelper;
import kd.mpscmm.msbd.changemodel.common.enums.BizChangeStatusEnum;

/**
 * 变更变更日志构建器
 */
public class ChangeXlogBuilder extends AbstractXlogBuilder {

    public ChangeXlogBuilder(DynamicObject srcBill, DynamicObject changeBill, String xLogEntity, String changeStatus) {
        super(srcBill, changeBill, xLogEntity, changeStatus);
    }

    @Override
    public void buildHeadBaseInfo() {
        super.buildHeadBaseInfo();
        // Change-bill identity is added only when a new log version was created, matching the base
        // class rule.
        if (Boolean.TRUE.equals(isNewVersion)) {
            curVerXlog.set("xbillid", changeBill.getPkValue());
            curVerXlog.set("xbillentity", changeBill.getDataEntityType().getName());
            curVerXlog.set("xbillno", changeBill.getString(((BillEntityType) srcBill.getDataEntityType()).getBillNo()));
            curVerXlog.set("xreason", changeBill.get("changereason"));
        }
    }

    @Override
    public void buildHeadMD() {
        // 已变更状态不记录
        if (!BizChangeStatusEnum.CHANGED.getValue().equals(changeStatus)) {
            // 对比源单-变更单，生成日志
            DynamicObject changeModel = ChangeModelHelper.getChangeModel4SrcBill(srcBill.getDataEntityType().getName());
            // The comparison result carries the markdown text under the "mdText" key.
            Map<String, String> map = XBillLogHelper.compareSrcBillNXBill(srcBill, changeBill, ChangeModelHelper.getXBillEntryAndOp(changeModel));
            String xmdlog = map.get("mdText");
            curVerXlog.set("xmdjson_tag", xmdlog);
        }
    }

}
