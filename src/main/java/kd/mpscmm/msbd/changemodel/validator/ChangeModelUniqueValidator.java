/*
 * Rejects change plans whose source bill already has another enabled plan, either earlier in the
 * same batch or already stored. Bills are checked in batch order; a key set catches in-batch
 * repeats without a query, so only the first bill per source reaches the database lookup.
 */
package kd.mpscmm.msbd.changemodel.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <p> 校验原单单据上是否已存在可用的变更方案（包括本批次内的重复）</p>
 */
public class ChangeModelUniqueValidator extends AbstractValidator {

    @Override
    public void validate() {
        Set<String> dupKeys = new HashSet<>();
        for (ExtendedDataEntity extend : this.dataEntities) {
            DynamicObject bill = extend.getDataEntity();
            // On save, an explicitly disabled plan cannot conflict, so it is skipped and its
            // source is not recorded.
            if ("save".equals(this.getOperateKey()) && Boolean.FALSE.equals(bill.getBoolean("enable"))) {
                continue;
            }
            DynamicObject srcBill = bill.getDynamicObject("srcbill");
            if (srcBill == null) {
                continue;
            }
            String billName = srcBill.getString("name");
            // For example, two plans on source 100 in one batch leave the second flagged below.
            String dupKey = String.valueOf(srcBill.getPkValue());
            if (dupKeys.contains(dupKey)) {
                final String ERROR_MSG = "“%1$s”已存在可用的变更方案，请修改。";
                String errorMsg = String.format(ResManager.loadKDString(ERROR_MSG, "ChangeModelUniqueValidator_0",
                    "mpscmm-msbd-changemodel", new Object[0]), billName);
                this.addMessage(extend, errorMsg);
                continue;
            }
            dupKeys.add(dupKey);
            // Matches stored plans on the same source that are enabled and not this plan, so
            // re-saving an existing plan does not match itself.
            QFilter srcFilter = new QFilter("srcbill", "=", srcBill.getPkValue());
            QFilter enableFilter = new QFilter("enable", "=", "1");
            QFilter idFilter = new QFilter("id", "!=", bill.getPkValue());
            Boolean isExists = QueryServiceHelper.exists("plat_changemodel",
                new QFilter[] {srcFilter, enableFilter, idFilter});
            if (isExists) {
                final String ERROR_MSG = "“%1$s”已存在可用的变更方案，请修改。";
                String errorMsg = String.format(ResManager.loadKDString(ERROR_MSG, "ChangeModelUniqueValidator_0",
                    "mpscmm-msbd-changemodel", new Object[0]), billName);
                this.addMessage(extend, errorMsg);
            }
        }
    }
}
