/*
 * Reads the change log records of one source bill from a log entity and reshapes them for callers.
 * Every query filters on `srcbillid`, and the latest version is found by reading the single row
 * with the highest `srcbillversion`. Three methods reuse `getLatestVersion` to restrict later
 * queries to that version. Results come grouped by head field or entry row, as nested field-key
 * maps, as field sets, or as per-version summaries, with the stored version shifted up by one in
 * places. `getLevelFields` and `getIdSeqMap` turn logged field keys into a tree of entity levels
 * and walk the stored bill along it to find each logged row's 1-based position.
 */
package kd.mpscmm.msbd.changemodel.business.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.changemodel.business.xlog.pojo.LevelFieldsInfo;
import kd.mpscmm.msbd.changemodel.business.xlog.pojo.LogEntryInfo;
import kd.mpscmm.msbd.changemodel.common.enums.BizChangeStatusEnum;
import kd.mpscmm.msbd.changemodel.common.enums.BizChangeTypeEnum;

public class XlogHelper {
    /**
     * 判断单据是否正在变更中 单据是否正在变更
     *
     * @param entityId 实体ID
     * @param pkId     PkId
     */
    public static boolean isBillChanging(Object pkId, String entityId) {
        // A null id or blank entity id counts as not changing, and no query is made.
        if (pkId == null || !StringUtils.isNotBlank(entityId)) {
            return false;
        }
        boolean isChanging = false;
        DynamicObject changeModel = ChangeModelHelper.getChangeModel4SrcBill(entityId);
        if (changeModel != null && isLogChanging(changeModel, pkId)) {
            isChanging = true;
        }
        // Both the change model and the revise model are checked, so the bill counts as changing
        // if the latest log under either one is open.
        DynamicObject reviseModel = ChangeModelHelper.getChangeModel4Revise(entityId);
        if (reviseModel != null && isLogChanging(reviseModel, pkId)) {
            isChanging = true;
        }
        return isChanging;
    }

    /**
     * 判断是否正在变更中
     *
     * @param changeModel 变更模型
     * @param pkId        单据id
     */
    private static boolean isLogChanging(DynamicObject changeModel, Object pkId) {
        boolean isChanging = false;
        // The log entity defaults to `plat_xbilllog` and is replaced by the model's referenced log
        // entity when one is set.
        String XBillLogEntity = "plat_xbilllog";
        if (changeModel.getDynamicObject("xbilllog") != null) {
            XBillLogEntity = (String) changeModel.getDynamicObject("xbilllog").getPkValue();
        }
        QFilter q1 = new QFilter("srcbillid", QCP.equals, pkId);
        // Only the newest row by `srcbillversion` is read, so an open older version does not count
        // once a later one exists.
        try (DataSet ds = QueryServiceHelper.queryDataSet(ReviseHelper.class.getName(), XBillLogEntity, "srcbillversion,changestatus ", new QFilter[]{q1}, "srcbillversion desc", 1)) {
            if (ds != null && ds.hasNext()) {
                String status = ds.next().getString("changestatus");
                // REVISING and CHANGING count as in progress; SUBMIT or any other status does not.
                if (BizChangeStatusEnum.REVISING.getValue().equals(status)
                        || BizChangeStatusEnum.CHANGING.getValue().equals(status)) {
                    isChanging = true;
                }
            }
        }
        return isChanging;
    }


    /**
     * 获取最新的变更日志版本号
     *
     * @param id                单据id
     * @param XBillLogEntityKey 表单key
     * @return 最新的变更日志版本号及是否为新版本
     */
    public static Map<String, Object> getLatestVersion(Object id, String XBillLogEntityKey) {
        Map<String, Object> resMap = new HashMap<>(4);
        int version;
        // With no log rows the result is version 0 and `isNewVersion` true.
        Boolean isNewVersion = true;
        QFilter q1 = new QFilter("srcbillid", QCP.equals, id);
        try (DataSet ds = QueryServiceHelper.queryDataSet(ReviseHelper.class.getName(), XBillLogEntityKey, "id,srcbillversion,changestatus ", new QFilter[]{q1}, "srcbillversion desc", 1)) {
            if (ds != null && ds.hasNext()) {
                try {
                    Row row = ds.next();
                    String status = row.getString("changestatus");
                    // An open latest version makes `isNewVersion` false. For example a latest row
                    // at version 3 with status SUBMIT gives {3, false}, while the same row with a
                    // closed status such as CHANGED gives {3, true}.
                    if (BizChangeStatusEnum.REVISING.getValue().equals(status)
                            || BizChangeStatusEnum.CHANGING.getValue().equals(status)
                            || BizChangeStatusEnum.SUBMIT.getValue().equals(status)) {
                        isNewVersion = false;
                    }
                    version = row.getInteger("srcbillversion");
                } catch (Exception e) {
                    throw new KDBizException(ResManager.loadKDString("“版本号”字段格式不正确，请修改。",
                            "ReviseHelper_4", "mpscmm-msbd-changemodel", new Object[0]));
                }
            } else {
                version = 0;
            }
        }
        resMap.put("srcbillversion", version);
        resMap.put("isNewVersion", isNewVersion);
        return resMap;
    }


    /**
     * 获取所有用于变更还原的log日志   根据版本号返回每版本的变更字段
     *
     * @param id           单据id
     * @param xlogEntityId 变更日志实体id
     * @param isLatest     是否只取最新版本
     * @return 按头字段或分录行分组的日志
     */
    public static Map<String, List<LogEntryInfo>> getXLogsById(Object id, String xlogEntityId, Boolean isLatest) {
        QFilter q = new QFilter("srcbillid", QCP.equals, id);
        // Only an exact true restricts rows to the latest version; null or false reads every
        // version.
        if (Boolean.TRUE.equals(isLatest)) {
            Map<String, Object> latestVersion = getLatestVersion(id, xlogEntityId);
            if (latestVersion != null) {
                Integer version = (Integer) latestVersion.get("srcbillversion");
                QFilter q1 = new QFilter("srcbillversion", QCP.equals, version);
                q.and(q1);
            }
        }
        Map<String, List<LogEntryInfo>> alllog = new HashMap<>(8);
        // Rows come newest version first, so each grouped list keeps descending version order.
        try (DataSet ds = QueryServiceHelper.queryDataSet(XlogHelper.class.getName(), xlogEntityId, getXlogSelectFields(), new QFilter[]{q}, "srcbillversion desc")) {
            if (ds != null) {
                for (Row row : ds) {
                    // Lines with the CANCEL change type are left out of the result.
                    if (!BizChangeTypeEnum.CANCEL.getValue().equals(row.getString("changetype"))) {
                        // 返回的versionno加1，即解析变更日志时得到的版本号是变更结果的版本号
                        LogEntryInfo logInfo = new LogEntryInfo(row.getString("rowid"), row.getString("parentid"), row.getString("entrykey"), row.getString("fieldkey"), row.getString("beforevalue"), row.getString("aftervalue"), row.getString("changetype"), String.valueOf(row.getInteger("srcbillversion") + 1));
                        // Head fields are grouped by field key alone. Entry fields are grouped by
                        // parentid concatenated with entry key, so parentid 1001 and entry key
                        // `billentry` give the group key `1001billentry`.
                        if ("0".equals(logInfo.getParentid())) {//这是头字段
                            List<LogEntryInfo> logEntryInfos = alllog.computeIfAbsent(logInfo.getFieldkey(), k -> new ArrayList<>());
                            logEntryInfos.add(logInfo);
                        } else {//分录字段
                            List<LogEntryInfo> logEntryInfos = alllog.computeIfAbsent(logInfo.getParentid() + logInfo.getEntryKey(), k -> new ArrayList<>());
                            logEntryInfos.add(logInfo);
                        }
                    }
                }
            }
        }
        return alllog;
    }

    /**
     * 获取日志中变更字段和行id的映射关系
     */
    public static Map<String, Map<String, List<String>>> getLogFieldsMap(Object id, String xlogEntity, Boolean isAllVer) {
        Map<String, Map<String, List<String>>> logFieldsMap = new HashMap<>(8);
        QFilter q1 = new QFilter("srcbillid", QCP.equals, id);
        // Unless `isAllVer` is exactly true, only the latest version's rows are read; null behaves
        // like false.
        if (!Boolean.TRUE.equals(isAllVer)) {
            Map<String, Object> latestVersionMap = getLatestVersion(id, xlogEntity);
            Object srcBillVersion = latestVersionMap.get("srcbillversion");
            QFilter q2 = new QFilter("srcbillversion", QCP.equals, srcBillVersion);
            q1.and(q2);
        }
        // The result nests entry key, then row id, then the list of field keys logged for that
        // row.
        try (DataSet ds = QueryServiceHelper.queryDataSet(XlogHelper.class.getName(), xlogEntity, "entryentity.rowid rowid,entryentity.entrykey entrykey,entryentity.fieldkey fieldkey", new QFilter[]{q1}, null)) {
            if (ds == null || !ds.hasNext()) {
                return logFieldsMap;
            }
            for (Row row : ds) {
                // Lines without an entry key are filed under HEAD.
                String entrykey = StringUtils.isEmpty(row.getString("entrykey")) ? "HEAD" : row.getString("entrykey");
                Map<String, List<String>> entryMap = logFieldsMap.computeIfAbsent(entrykey, k -> new HashMap<>());
                // Lines without a row id go under "0"; the list keeps duplicates, so a field
                // logged in several rows for the same row id appears once per log line.
                String rowid = StringUtils.isEmpty(row.getString("rowid")) ? "0" : row.getString("rowid");
                List<String> fieldList = entryMap.computeIfAbsent(rowid, k -> new ArrayList<>());
                fieldList.add(row.getString("fieldkey"));
            }
        }
        return logFieldsMap;
    }



    /**
     * 获取所有记录过的变更字段
     *
     * @param id 单据id
     */
    public static Set<String> getAllLogFields(Object id, String xlogEntityId) {
        QFilter q = new QFilter("srcbillid", QCP.equals, id);
        Set<String> fields = new HashSet<>(8);
        // Covers every version of the bill; blank field keys are skipped and repeats collapse in
        // the set.
        try (DataSet ds = QueryServiceHelper.queryDataSet(XlogHelper.class.getName(), xlogEntityId, "entryentity.fieldkey fieldkey", new QFilter[]{q}, "srcbillversion desc")) {
            if (ds != null) {
                for (Row row : ds) {
                    if (StringUtils.isNotBlank(row.getString("fieldkey"))) {
                        fields.add(row.getString("fieldkey"));
                    }
                }
            }
        }
        return fields;
    }


    /**
     * 获取最新的变更字段
     *
     * @param pkId         单据id
     * @param xlogEntityId 变更日志实体id
     * @return 最新的变更字段
     */
    public static Set<String> getLastestLogFields(Object pkId, String xlogEntityId) {
        Set<String> logFields = new HashSet<>(8);
        // When the bill has no log, `getLatestVersion` returns 0, so the query below filters on
        // version 0.
        Map<String, Object> latestVersionMap = getLatestVersion(pkId, xlogEntityId);
        Object srcBillVersion = latestVersionMap.get("srcbillversion");
        QFilter q1 = new QFilter("srcbillid", QCP.equals, pkId);
        QFilter q2 = new QFilter("srcbillversion", QCP.equals, srcBillVersion);
        try (DataSet ds = QueryServiceHelper.queryDataSet(XlogHelper.class.getName(), xlogEntityId, "entryentity.fieldkey fieldkey", new QFilter[]{q1, q2}, null)) {
            if (ds == null || !ds.hasNext()) {
                return logFields;
            }
            // Unlike `getAllLogFields`, keys are added here without a blank check.
            for (Row row : ds) {
                logFields.add(row.getString("fieldkey"));
            }
        }
        return logFields;
    }


    /**
     * 获取层级字段关系集合
     *
     * @param entityId     实体id
     * @param canLogFields 记录过的字段
     */
    public static LevelFieldsInfo getLevelFields(String entityId, Set<String> canLogFields) {
        // Builds a tree of entity levels from the logged fields and returns the node keyed by
        // entityId. Null or empty input, or fields that no longer resolve to a property, give an
        // empty node.
        Map<String, LevelFieldsInfo> levelMap = new HashMap<>(8);
        LevelFieldsInfo levelFields = new LevelFieldsInfo();
        if (canLogFields == null || canLogFields.size() == 0) {
            return levelFields;
        }
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
        for (String field : canLogFields) {
            if (StringUtils.isNotBlank(field) && mainEntityType.findProperty(field) != null) {
                IDataEntityProperty property = mainEntityType.findProperty(field);
                // The field is filed under the entity type that owns it; a property without an
                // owning type is skipped.
                IDataEntityType parent = property.getParent();
                if (parent == null) {
                    continue;
                }
                // One node exists per entity name; its current key is that name, and its parent
                // key is the owner's name, set only on first sight.
                LevelFieldsInfo level = levelMap.computeIfAbsent(parent.getName(), k -> new LevelFieldsInfo());
                if (level.getCurrentApKey() == null) {
                    level.setCurrentApKey(parent.getName());
                }
                if (parent.getParent() != null && level.getParentApKey() == null) {
                    level.setParentApKey(parent.getParent().getName());
                }
                level.getFields().add(field);
                // Climbs toward the root, creating each ancestor node not yet in the map and
                // stopping at the first one already present. This guarantees that every parent key
                // recorded in the map names an existing node, which the linking loop below relies
                // on. A field two levels below the root creates its own level, the level above it,
                // and the root.
                while (parent.getParent() != null && levelMap.get(parent.getParent().getName()) == null) {
                    parent = parent.getParent();
                    LevelFieldsInfo parentLevel = levelMap.computeIfAbsent(parent.getName(), k -> new LevelFieldsInfo());
                    parentLevel.setCurrentApKey(parent.getName());
                    if (parent.getParent() != null && parentLevel.getParentApKey() == null) {
                        parentLevel.setParentApKey(parent.getParent().getName());
                    }
                }
            }
        }
        // Each node is added once to its parent's child levels; a node with no parent key, such as
        // the root, stays unlinked.
        for (LevelFieldsInfo level : levelMap.values()) {
            String parentKey = level.getParentApKey();
            if (parentKey != null) {
                LevelFieldsInfo parentLevel = levelMap.get(parentKey);
                parentLevel.getNextLeves().add(level);
            }
        }
        return levelMap.getOrDefault(entityId, levelFields);
    }


    /**
     * 获取entryid的排序map
     *
     * @param bill 源单
     * @return 分录行id与序号的映射
     */
    public static Map<String, Integer> getEntryIdSeqMap(DynamicObject bill) {
        // A null bill gives null, not an empty map.
        if (bill == null) {
            return null;
        }
        //重新获取源单对象
        bill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDynamicObjectType().getName());
        String xlogEntityId = ChangeModelHelper.getXlogEntityId(bill.getDataEntityType().getName());
        // Fields and row ids are gathered across all log versions, so a row logged in any version
        // receives a position.
        Set<String> allFields = getAllLogFields(bill.getPkValue(), xlogEntityId);
        LevelFieldsInfo levelFields = getLevelFields(bill.getDataEntityType().getName(), allFields);
        QFilter q = new QFilter("srcbillid", QCP.equals, bill.getPkValue());
        Set<String> rowids = new HashSet<>(8);
        try (DataSet ds = QueryServiceHelper.queryDataSet(XlogHelper.class.getName(), xlogEntityId, "entryentity.rowid rowid", new QFilter[]{q}, "srcbillversion desc")) {
            if (ds != null) {
                for (Row row : ds) {
                    if (StringUtils.isNotBlank(row.getString("rowid"))) {
                        rowids.add(row.getString("rowid"));
                    }
                }
            }
        }
        Map<String, Integer> IdSeqMap = new HashMap<>(8);
        // Walks each child level of the root, since head fields have no row positions. An entry
        // with stored rows 101, 102 and 103 where only 102 appears in the log gives {"102": 2}.
        for (LevelFieldsInfo level : levelFields.getNextLeves()) {
            getIdSeqMap(bill, level, rowids, IdSeqMap);
        }
        return IdSeqMap;
    }

    /**
     * 获取变更日志版本数据
     *
     * @param pkId     id
     * @param entityId 单据实体id
     * @return 各版本的变更信息
     */
    public static Map<String, Map<String, Object>> getChangeVersionInfo(Object pkId, String entityId) {
        String xlogEntityId = ChangeModelHelper.getXlogEntityId(entityId);
        // LinkedHashMap keeps the query's newest-first order in the result.
        Map<String, Map<String, Object>> versionMap = new LinkedHashMap<>(8);
        QFilter q = new QFilter("srcbillid", QCP.equals, pkId);
        try (DataSet ds = QueryServiceHelper.queryDataSet(XlogHelper.class.getName(), xlogEntityId, "srcbillversion,creator,biztime,changestatus", new QFilter[]{q}, "srcbillversion desc")) {
            if (ds != null) {
                for (Row row : ds) {
                    Integer srcbillversion = row.getInteger("srcbillversion");
                    Date changeDate = row.getDate("biztime");
                    Long changer = row.getLong("creator");
                    String changestatus = row.getString("changestatus");
                    // Keys are the stored version plus one, naming the bill version the change
                    // produced: log rows at version 2 go under "3". Several rows of one version
                    // share the same inner map, and the last row read sets its values.
                    Map<String, Object> map = versionMap.computeIfAbsent(String.valueOf(srcbillversion + 1), k -> new HashMap<>(8));
                    map.put("biztime", changeDate);
                    map.put("creator", changer);
                    map.put("changestatus", changestatus);
                }
            }
        }
        return versionMap;
    }


    /**
     * Recursive: the object passed in is the bill on the first call and an entry row on deeper
     * calls, so each nested level is read from its own parent row.
     */
    private static void getIdSeqMap(DynamicObject bill, LevelFieldsInfo level, Set<String> rowids, Map<String, Integer> idSeqMap) {
        //获取层级下的分录集合
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection(level.getCurrentApKey());
        // The counter restarts for each collection and advances for every row, logged or not, so a
        // value is the row's 1-based position within its own parent collection.
        int i = 1;//日志的seq从1开始
        List<LevelFieldsInfo> nextLeves = level.getNextLeves();
        for (DynamicObject entry : entrys) {
            if (rowids.contains(String.valueOf(entry.getPkValue()))) {
                idSeqMap.put(String.valueOf(entry.getPkValue()), i);
            }
            if (nextLeves != null) {
                for (LevelFieldsInfo nextLevel : nextLeves) {
                    getIdSeqMap(entry, nextLevel, rowids, idSeqMap);
                }
            }
            i++;
        }
    }

    /**
     * 获取变更日志查询字段
     */
    private static String getXlogSelectFields() {
        // Entry-level fields are aliased to short names so callers read them from each Row as
        // `rowid`, `fieldkey` and so on; each row carries one entry line's values alongside the
        // header's `srcbillversion`.
        return "srcbillversion," +
                "entryentity.rowid rowid," +
                "entryentity.parentid parentid," +
                "entryentity.entrykey entrykey," +
                "entryentity.fieldkey fieldkey," +
                "entryentity.beforevalue beforevalue," +
                "entryentity.aftervalue aftervalue," +
                "entryentity.changetype changetype";
    }
}
