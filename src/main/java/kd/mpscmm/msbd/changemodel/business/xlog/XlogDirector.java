/*
 * Builds the change-log records for one bill change by driving a log builder with the differences
 * found by a bill comparator, then saves the records. constructXlog must run before saveXlog,
 * because saveXlog only writes the records that constructXlog stored in firstVerXlog and
 * curVerXlog. When the builder is revising and its current log already has the submit status, only
 * the header is refreshed. In that case firstVerXlog stays null, so only the current log is saved.
 * Otherwise the comparator's result map is handed to the builder, and the header, entries, header
 * markdown and first-version log are built in that order.
 */
package kd.mpscmm.msbd.changemodel.business.xlog;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.changemodel.business.xlog.builder.AbstractXlogBuilder;
import kd.mpscmm.msbd.changemodel.business.xlog.comparator.AbstractBillComparator;
import kd.mpscmm.msbd.changemodel.common.enums.BizChangeStatusEnum;

/**
 * Xlog变更日志构建Director
 */
public class XlogDirector {

    /**
     * Xlog构建器
     */
    private AbstractXlogBuilder builder;

    /**
     * 单据对比器
     */
    private AbstractBillComparator comparator;

    /**
     * 首版本变更日志
     */
    protected DynamicObject firstVerXlog;

    /**
     * 当前版本变更日志
     */
    protected DynamicObject curVerXlog;

    public XlogDirector(AbstractXlogBuilder builder, AbstractBillComparator comparator) {
        this.comparator = comparator;
        this.builder = builder;
    }

    /**
     * 构建Xlog
     */
    public void constructXlog() {
        // If either collaborator is missing nothing is built, both records stay null and saveXlog
        // writes nothing.
        if (this.builder != null && this.comparator != null) {
            // 当前版本日志
            DynamicObject xlog = builder.getCurVerXlog();
            // 更正中且当前版本日志已为提交状态时，不再重新生成变更日志
            if (BizChangeStatusEnum.REVISING.getValue().equals(builder.getChangeStatus())
                    && BizChangeStatusEnum.SUBMIT.getValue().equals(xlog.getString("changestatus"))) {
                // 只更新表头信息
                this.builder.buildHeadBaseInfo();
                // firstVerXlog is deliberately left untouched here, so a later saveXlog writes
                // only the current log.
                this.curVerXlog = this.builder.getCurVerXlog();
            } else {
                // 对比各种单据
                this.comparator.compareDiff();
                // 封装每个具体的变更日志生成过程，构建变更日志信息
                this.builder.setValueMap(this.comparator.getResultMap());
                this.builder.buildHeadBaseInfo();
                this.builder.buildEntry();
                this.builder.buildHeadMD();
                this.builder.buildFirstVersionLog();
                this.firstVerXlog = this.builder.getFirstVerXlog();
                this.curVerXlog = this.builder.getCurVerXlog();
            }
        }
    }

    /**
     * 保存Xlog
     */
    public void saveXlog() {
        // The two records are saved in separate calls, the version-0 log first and the current log
        // second; a null record is skipped.
        if (this.firstVerXlog != null) {
            SaveServiceHelper.save(new DynamicObject[]{this.firstVerXlog});
        }
        if (this.curVerXlog != null) {
            SaveServiceHelper.save(new DynamicObject[]{this.curVerXlog});
        }
    }

    public DynamicObject getFirstVerXlog() {
        return firstVerXlog;
    }

    public DynamicObject getCurVerXlog() {
        return curVerXlog;
    }

}
