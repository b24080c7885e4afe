/*
 * Base builder that fills two change-log records for a source bill: the current-version log and
 * the version-0 log that keeps original values. The constructor asks XlogHelper for the latest
 * version. It then either creates an empty log numbered one above that version or loads the
 * existing log of that version. buildHeadBaseInfo writes header identity, status, user and time,
 * and subclasses add more header fields and implement buildHeadMD. buildEntry and
 * buildFirstVersionLog merge valueMap into the entry rows of each log, matching rows by the string
 * rowid + fieldkey. setValueMap must therefore be called before either of them.
 */
package kd.mpscmm.msbd.changemodel.business.xlog.builder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.changemodel.business.helper.XlogHelper;
import kd.mpscmm.msbd.changemodel.business.xlog.pojo.LogEntryInfo;
import kd.mpscmm.msbd.changemodel.common.enums.BizChangeTypeEnum;
import kd.mpscmm.msbd.common.utils.CommonUtils;

/**
 * 抽象变更日志构建器
 */
public abstract class AbstractXlogBuilder {

    /**
     * 源单
     */
    protected DynamicObject srcBill;

    /**
     * 变更单
     */
    protected DynamicObject changeBill;

    /**
     * 首版本变更日志
     */
    protected DynamicObject firstVerXlog;

    /**
     * 当前版本变更日志
     */
    protected DynamicObject curVerXlog;

    /**
     * 变更日志实体标识
     */
    protected String xLogEntity = "plat_xbilllog";

    /**
     * 单据版本号
     */
    protected Integer srcBillVersion;

    /**
     * 是否生成新版本变更日志，true：生成新版本
     */
    protected Boolean isNewVersion = Boolean.TRUE;

    /**
     * 变更状态
     */
    protected String changeStatus;

    /**
     * 变更内容值
     */
    protected Map<String, LogEntryInfo> valueMap = new HashMap<>(8);

    /**
     * A null xLogEntity keeps the default log entity. A null srcBill leaves curVerXlog and
     * srcBillVersion null and isNewVersion TRUE.
     */
    public AbstractXlogBuilder(DynamicObject srcBill, DynamicObject changeBill, String xLogEntity, String changeStatus) {
        this.changeStatus = changeStatus;
        this.srcBill = srcBill;
        this.changeBill = changeBill;
        if (xLogEntity != null) {
            this.xLogEntity = xLogEntity;
        }
        if (srcBill != null) {
            // The helper returns the latest recorded version under "srcbillversion" and whether a
            // new log version is needed under "isNewVersion".
            Map<String, Object> latestVersion = XlogHelper.getLatestVersion(srcBill.getPkValue(), this.xLogEntity);
            this.srcBillVersion = (Integer) latestVersion.get("srcbillversion");
            this.isNewVersion = (Boolean) latestVersion.get("isNewVersion");
            // 生成新版变更日志，单据版本号加1
            if (Boolean.TRUE.equals(isNewVersion)) {
                // The new log gets the next number, e.g. a latest version of 2 gives 3.
                srcBillVersion++;
                EntityType xlogdt = MetadataServiceHelper.getDataEntityType(this.xLogEntity);
                // The new record starts empty; buildHeadBaseInfo later fills its source-bill
                // identity and version.
                this.curVerXlog = new DynamicObject(xlogdt);
            } else {
                // 当前版本变更日志
                QFilter q1 = new QFilter("srcbillid", "=", srcBill.getPkValue());
                QFilter q2;

                // For these two log entities srcbillversion is matched as a string; all other
                // entities match it as a number.
                if ("pm_xpurplanbilllog".equals(this.xLogEntity) || "pm_xpurapplybilllog".equals(this.xLogEntity)) {
                    q2 = new QFilter("srcbillversion", "=", String.valueOf(srcBillVersion));
                } else {
                    q2 = new QFilter("srcbillversion", "=", srcBillVersion);
                }
                // The existing log of the same version is reused, so this change adds to its rows
                // instead of opening a new version.
                this.curVerXlog = BusinessDataServiceHelper.loadSingleFromCache(this.xLogEntity, new QFilter[]{q1, q2});

            }
        }
    }

    /**
     * 构建头信息
     */
    public void buildHeadBaseInfo() {
        // 变更人变更日期
        if (Boolean.TRUE.equals(isNewVersion)) {
            // Identity fields are written only on a newly created log; a reused log already
            // carries them.
            curVerXlog.set("srcbillid", srcBill.getPkValue());
            curVerXlog.set("srcbillentity", srcBill.getDataEntityType().getName());
            curVerXlog.set("srcbillno", srcBill.getString(((BillEntityType) srcBill.getDataEntityType()).getBillNo()));
            curVerXlog.set("srcbillversion", srcBillVersion);
        }
        // Status, creator and biztime are overwritten on every call, so a reused log shows the
        // latest user and time.
        curVerXlog.set("changestatus", this.changeStatus);
        DynamicObject changer = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(UserServiceHelper.getCurrentUserId()), "bos_user");
        curVerXlog.set("creator", changer);
        curVerXlog.set("biztime", TimeServiceHelper.now());
    }

    /**
     * 构建头变更信息
     */
    public abstract void buildHeadMD();

    /**
     * 构建变更日志分录
     */
    public void buildEntry() {
        // Maps each existing row's rowid + fieldkey to its position; if two rows share a key, the
        // later position wins.
        DynamicObjectCollection entrys = curVerXlog.getDynamicObjectCollection("entryentity");
        Map<String, Integer> fieldsMap = new HashMap<>(8);
        int i = 0;
        for (DynamicObject entry : entrys) {
            fieldsMap.put(entry.getString("rowid") + entry.getString("fieldkey"), i++);
        }
        // 遍历取出所有基础资料和分录的变更值
        Iterator<Map.Entry<String, LogEntryInfo>> it = this.valueMap.entrySet().iterator();
        // Removals are only collected during the merge, so the positions stored in fieldsMap stay
        // valid while rows are appended.
        List<Integer> indexesToRemove = new ArrayList<>();
        while (iteratorRow(entrys, fieldsMap, indexesToRemove, it)) ;
        if (indexesToRemove.size() > 0) {
            // Deleting from the highest position down keeps the lower positions valid. For
            // example, with [1, 3] row 3 is removed first; removing 1 first would shift the old
            // row 3 to position 2.
            indexesToRemove.sort(Comparator.naturalOrder());
            for (int k = indexesToRemove.size() - 1; k >= 0; k--) {
                int index = indexesToRemove.get(k);
                entrys.remove(index);
            }
        }
    }

    /**
     * Merges one value-map entry into the current log's rows and returns true, or returns false
     * when no entry is left.
     */
    private boolean iteratorRow(DynamicObjectCollection entrys, Map<String, Integer> fieldsMap, List<Integer> indexesToRemove, Iterator<Map.Entry<String, LogEntryInfo>> it) {
        if (it.hasNext()) {
            Map.Entry<String, LogEntryInfo> row = it.next();
            LogEntryInfo logEntryInfo = row.getValue();
            // A key that already has a row updates that row, unless its change type is ADDNEW;
            // ADDNEW entries and new keys always append a full row.
            if (fieldsMap.get(row.getKey()) != null && !BizChangeTypeEnum.ADDNEW.getValue().equals(logEntryInfo.getChangetype())) {
                DynamicObject entry = entrys.get(fieldsMap.get(row.getKey()));
                // An existing row matched by an entry with a blank field key is left unchanged.
                if (StringUtils.isNotBlank(logEntryInfo.getFieldkey())) {
                    // 第一版记录的是变更前的值，最后一版记录的是变更后的值(真正意义上的改变，则记录)
                    if (CommonUtils.isRealChanged(logEntryInfo.getAfterValue(), entry.getString("beforevalue"))) {
                        entry.set("aftervalue", logEntryInfo.getAfterValue());
                    } else {
                        indexesToRemove.add(fieldsMap.get(row.getKey()));
                    }
                }
            } else {
                DynamicObject entry = entrys.addNew();
                entry.set("rowid", logEntryInfo.getRowid());
                entry.set("parentid", logEntryInfo.getParentid());
                entry.set("entrykey", logEntryInfo.getEntryKey());
                entry.set("fieldkey", logEntryInfo.getFieldkey());
                entry.set("beforevalue", logEntryInfo.getBeforeValue());
                entry.set("aftervalue", logEntryInfo.getAfterValue());
                entry.set("changetype", logEntryInfo.getChangetype());
            }
            return true;
        }
        return false;
    }

    /**
     * 构建源单首版本变更日志
     */
    public void buildFirstVersionLog() {
        // 查询首个版本的日志
        QFilter q1 = new QFilter("srcbillid", "=", srcBill.getPkValue());
        QFilter q2;
        if ("pm_xpurplanbilllog".equals(xLogEntity) || "pm_xpurapplybilllog".equals(xLogEntity)) {
            q2 = new QFilter("srcbillversion", "=", "0");
        } else {
            q2 = new QFilter("srcbillversion", "=", 0);
        }
        this.firstVerXlog = BusinessDataServiceHelper.loadSingleFromCache(xLogEntity, new QFilter[]{q1, q2});
        // When no version-0 log exists, a new one is created with the source bill's identity and
        // version 0.
        if (this.firstVerXlog == null) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(xLogEntity);
            this.firstVerXlog = new DynamicObject(dataEntityType);
            this.firstVerXlog.set("srcbillid", srcBill.getPkValue());
            this.firstVerXlog.set("srcbillentity", srcBill.getDataEntityType().getName());
            this.firstVerXlog.set("srcbillno", srcBill.getString(((BillEntityType) srcBill.getDataEntityType()).getBillNo()));
            this.firstVerXlog.set("srcbillversion", 0);
        }
        // Collects the rowid + fieldkey of every row already recorded in the version-0 log.
        Set<String> fields = new HashSet<>(8);
        DynamicObjectCollection entrys = this.firstVerXlog.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entrys) {
            fields.add(entry.getString("rowid") + entry.getString("fieldkey"));
        }
        Iterator<Map.Entry<String, LogEntryInfo>> it = this.valueMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, LogEntryInfo> row = it.next();
            // 如果首版本日志里不存在该字段
            if (!fields.contains(row.getKey())) {
                LogEntryInfo logEntryInfo = row.getValue();
                DynamicObject entry = entrys.addNew();
                entry.set("rowid", logEntryInfo.getRowid());
                entry.set("parentid", logEntryInfo.getParentid());
                entry.set("entrykey", logEntryInfo.getEntryKey());
                entry.set("fieldkey", logEntryInfo.getFieldkey());
                entry.set("beforevalue", logEntryInfo.getBeforeValue());
                // Both value columns get the before value, so the version-0 row shows the field as
                // it was before any change.
                entry.set("aftervalue", logEntryInfo.getBeforeValue());
                entry.set("changetype", logEntryInfo.getChangetype());
            }
        }
    }

    public DynamicObject getFirstVerXlog() {
        return firstVerXlog;
    }

    public DynamicObject getCurVerXlog() {
        return curVerXlog;
    }

    public void setValueMap(Map<String, LogEntryInfo> valueMap) {
        this.valueMap = valueMap;
    }

    public String getChangeStatus() {
        return changeStatus;
    }
}
