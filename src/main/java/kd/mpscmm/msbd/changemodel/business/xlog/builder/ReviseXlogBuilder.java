/*
 * Fills change-log records for a bill revision. A new log's header gets a localized revision
 * reason. Each buildHeadMD call replaces xmdjson_tag with the "mdText" markdown built from the
 * change bill and the current log.
 */
package kd.mpscmm.msbd.changemodel.business.xlog.builder;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.mpscmm.msbd.changemodel.business.helper.XBillLogHelper;

/**
 * 更正变更日志构建器
 */
public class ReviseXlogBuilder extends AbstractXlogBuilder {

    public ReviseXlogBuilder(DynamicObject srcBill, DynamicObject changeBill, String xLogEntity, String changeStatus) {
        super(srcBill, changeBill, xLogEntity, changeStatus);
    }

    @Override
    public void buildHeadBaseInfo() {
        super.buildHeadBaseInfo();
        if (Boolean.TRUE.equals(isNewVersion)) {
            curVerXlog.set("xreason", ResManager.loadKDString("单据更正", "ReviseXLogBuilder_0", "mpscmm-msbd-changemodel"));
        }
    }

    @Override
    public void buildHeadMD() {
        Map<String, String> reviseMdLog = XBillLogHelper.createReviseMdLog(changeBill, curVerXlog);
        String xmdlog = reviseMdLog.get("mdText");
        curVerXlog.set("xmdjson_tag", xmdlog);
    }

}
