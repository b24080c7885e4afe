/*
 * Builds a display tree of a bill's change-log history, either for the latest version only or for
 * all versions. Logs are loaded into allLog, keyed by field key for header fields and by parent
 * node id + entry key for entries. The tree runs bill root, then header field nodes, then entry
 * nodes, then row nodes numbered through rowIdSeqInfo, then field nodes. Each field node carries
 * version nodes made by setVerNode, and row nodes recurse into their sub-entries. The isLatest
 * flag chosen by the entry point controls both which logs are loaded and how version nodes are
 * labelled.
 */
package kd.mpscmm.msbd.changemodel.business.xlog.builder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;
import kd.mpscmm.msbd.changemodel.business.helper.XlogHelper;
import kd.mpscmm.msbd.changemodel.business.xlog.pojo.LevelFieldsInfo;
import kd.mpscmm.msbd.changemodel.business.xlog.pojo.LogEntryInfo;
import kd.mpscmm.msbd.changemodel.common.enums.BizChangeTypeEnum;
import kd.mpscmm.msbd.common.utils.CommonUtils;

public class XlogTreeBuilder {

    /**
     * 单据主键
     */
    private Object pkId;
    /**
     * 单据实体
     */
    private String entityId;
    /**
     * 单据元数据
     */
    private MainEntityType dataEntityType;
    /**
     * 分录行id与行号
     */
    private Map<String, Integer> rowIdSeqInfo;
    /**
     * 日志信息
     */
    private Map<String, List<LogEntryInfo>> allLog;
    /**
     * Once buildAllVerTree has set this to false it stays false, so a later buildLastestVerTree on
     * the same instance also runs in all-version mode.
     */
    private boolean isLatest = true;
    /**
     * Label prefixes for the two version nodes shown in latest-version mode.
     */
    private String curversionName = ResManager.loadKDString("当前版本", "XlogTreeBuilder_1", "mpscmm-msbd-changemodel");
    private String lastVersionName = ResManager.loadKDString("上一版本", "XlogTreeBuilder_2", "mpscmm-msbd-changemodel");

    /**
     * rowIdSeqInfo maps an entry row id to its displayed row number; log rows whose id is absent
     * from it are left out of the tree.
     */
    public XlogTreeBuilder(Object pkId, String entityId, Map<String, Integer> rowIdSeqInfo) {
        this.pkId = pkId;
        this.entityId = entityId;
        this.rowIdSeqInfo = rowIdSeqInfo;
    }

    /**
     * 获取单据最新一版的日志树
     */
    public TreeNode buildLastestVerTree() {
        // Returns null when the bill's entity has no change model.
        DynamicObject changeModel = ChangeModelHelper.getChangeModel(this.entityId);
        if (changeModel == null) {
            return null;
        }
        String xlogEntityId = ChangeModelHelper.getXlogEntityId(changeModel);
        this.allLog = XlogHelper.getXLogsById(pkId, xlogEntityId, isLatest);
        return buildChangeContentTree(changeModel);
    }

    /**
     * 获取单据全版本日志树
     */
    public TreeNode buildAllVerTree() {
        // The flag is set before loading, so both the log query and setVerNode work in all-version
        // mode.
        this.isLatest = false;
        DynamicObject changeModel = ChangeModelHelper.getChangeModel(this.entityId);
        if (changeModel == null) {
            return null;
        }
        String xlogEntityId = ChangeModelHelper.getXlogEntityId(changeModel);
        this.allLog = XlogHelper.getXLogsById(pkId, xlogEntityId, isLatest);
        return buildChangeContentTree(changeModel);
    }

    /**
     * 树构造
     */
    private TreeNode buildChangeContentTree(DynamicObject changeModel) {
        if (this.entityId == null || changeModel == null) {
            return null;
        }
        // Every field key found in the logs is passed on so XlogHelper can group the fields by
        // header and entry level.
        Set<String> allFields = getAllFields(allLog);
        LevelFieldsInfo levelFields = XlogHelper.getLevelFields(entityId, allFields);
        this.dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
        LocaleString displayName = dataEntityType.getDisplayName();
        // The root id is the bill key as a string; it also prefixes the log keys of top-level
        // entries.
        TreeNode root = new TreeNode("", String.valueOf(pkId), displayName.toString());

        // Without level information or logs, the root is returned with no children.
        if (levelFields != null && allLog != null && allLog.size() > 0) {
            //构建节点
            buildTreeNode(root, levelFields);
        }
        return root;
    }

    /**
     * 构建字段节点，有上级分录时按行分组构建行节点
     */
    private void buildTreeNode(TreeNode root, LevelFieldsInfo levelFields) {
        // 表头字段直接构造字段节点，再构造下级分录节点
        if (levelFields.getParentApKey() == null) {
            // Header field nodes get the id root id + field key; their logs are looked up by the
            // bare field key.
            for (String field : levelFields.getFields()) {
                IDataEntityProperty property = dataEntityType.findProperty(field);
                TreeNode fieldNode = new TreeNode(root.getId(), root.getId() + field, property.getDisplayName().toString());
                List<LogEntryInfo> logs = allLog.get(field);
                
                setVerNode(fieldNode, logs);
                root.addChild(fieldNode);
            }
            List<LevelFieldsInfo> nextLeves = levelFields.getNextLeves();
            buildEntryTreeNode(root, nextLeves);
        } else {
            // At entry level, this entry's logs are stored under the node's own id, i.e. parent id
            // + entry key.
            List<LogEntryInfo> logEntryInfos = allLog.get(root.getId());
            //根据rowid将分录区分开
            Map<Integer, List<LogEntryInfo>> logEntryMap = new HashMap<>(8);
            for (LogEntryInfo entryInfo : logEntryInfos) {
                // Logs are grouped by displayed row number rather than by row id.
                Integer rowNum = rowIdSeqInfo.get(entryInfo.getRowid());
                if (rowNum != null) {
                    List<LogEntryInfo> infos = logEntryMap.computeIfAbsent(rowNum, k -> new ArrayList<>());
                    infos.add(entryInfo);
                }
            }
            // The TreeMap orders rows by number, e.g. rows 3, 1, 2 are shown as 1, 2, 3.
            Map<Integer, List<LogEntryInfo>> sortedMap = new TreeMap<>(logEntryMap);
            for (Map.Entry<Integer, List<LogEntryInfo>> row : sortedMap.entrySet()) {
                List<LogEntryInfo> logInfos = row.getValue();
                if (logEntryInfos == null || logEntryInfos.size() == 0) {
                    continue;
                }
                Integer rowNum = row.getKey();
                // The row node id is the row id of the first log in the group; sub-entry log keys
                // are built from this id.
                String rowid = logInfos.get(0).getRowid();
                //行节点
                String rowName = String.format(ResManager.loadKDString("第%1$s行", "XChangeContentHelper_2", "mpscmm-msbd-changemodel"), rowNum);
                TreeNode rowNode = new TreeNode(root.getId(), rowid, rowName);
                // When the first log of a row is ADDNEW, the row is labelled as an added row and
                // shown in red.
                if (BizChangeTypeEnum.ADDNEW.getValue().equals(logInfos.get(0).getChangetype())) {
                    rowName = String.format(ResManager.loadKDString("第%1$s行（增行）", "XChangeContentHelper_3", "mpscmm-msbd-changemodel"), rowNum);
                    rowNode.setText(rowName);
                    rowNode.setColor("red");
                }
                // Logs are regrouped by field key; logs with a blank field key create no field
                // node and only mark the row.
                Map<String, List<LogEntryInfo>> fieldsmap = new HashMap<>(8);
                for (LogEntryInfo logInfo : logInfos) {
                    if (StringUtils.isNotBlank(logInfo.getFieldkey())) {
                        List<LogEntryInfo> logs = fieldsmap.computeIfAbsent(logInfo.getFieldkey(), k -> new ArrayList<>());
                        if (logs != null) {
                            logs.add(logInfo);
                        }
                    }
                }

                for (Map.Entry<String, List<LogEntryInfo>> fieldRow : fieldsmap.entrySet()) {
                    IDataEntityProperty property = dataEntityType.findProperty(fieldRow.getKey());
                    List<LogEntryInfo> logs = fieldRow.getValue();
                    // Field node ids combine row id and field key, so the same field in different
                    // rows gets distinct ids.
                    TreeNode fieldNode = new TreeNode(rowNode.getId(), rowid + fieldRow.getKey(), property.getDisplayName().toString());

                    setVerNode(fieldNode, logs);
                    rowNode.addChild(fieldNode);
                }
                root.addChild(rowNode);
                // Each row node gets its own sub-entry nodes, whose logs are looked up by row id +
                // sub-entry key.
                List<LevelFieldsInfo> nextLeves = levelFields.getNextLeves();
                if (nextLeves != null && nextLeves.size() > 0) {
                    buildEntryTreeNode(rowNode, nextLeves);
                }
            }
        }
    }

    private void buildEntryTreeNode(TreeNode root, List<LevelFieldsInfo> nextLeves) {
        if (CommonUtils.isNull(nextLeves)) {
            return;
        }
        for (LevelFieldsInfo levelInfo : nextLeves) {
            // Builds the same key the logs use, e.g. root id "1001" and entry key "entryentity"
            // give "1001entryentity".
            String logKey = root.getId() + levelInfo.getCurrentApKey();
            // Entries with no logs are skipped, so no empty entry nodes appear.
            if (allLog.get(logKey) == null) {
                continue;
            }
            IDataEntityProperty property = dataEntityType.findProperty(levelInfo.getCurrentApKey());
            TreeNode node = new TreeNode(root.getId(), logKey, property.getDisplayName().toString());
            root.addChild(node);
            buildTreeNode(node, levelInfo);
        }
    }

    /**
     * In latest mode only the first log is read: one child shows its after value as the current
     * version and one shows its before value as the previous version. The "after" and "before"
     * suffixes keep the two ids apart. In all-version mode each log adds one node with its version
     * number and after value, e.g. versions 1 and 2 give two children.
     */
    private void setVerNode(TreeNode fieldNode, List<LogEntryInfo> logs) {
        if (this.isLatest) {
            // 当前版本节点
            TreeNode verNode = new TreeNode(fieldNode.getId(), fieldNode.getId() + logs.get(0).getVersion() + "after", curversionName
                    + " : " + logs.get(0).getAfterValue());
            // 上一版本节点
            TreeNode verNode1 = new TreeNode(fieldNode.getId(), fieldNode.getId() + logs.get(0).getVersion() + "before", lastVersionName
                    + " : " + logs.get(0).getBeforeValue());
            fieldNode.addChild(verNode);
            fieldNode.addChild(verNode1);
        } else {
            for (LogEntryInfo log : logs) {
                String versionName = String.format(ResManager.loadKDString("第%1$s版", "XlogTreeBuilder_0", "mpscmm-msbd-changemodel"), log.getVersion());
                TreeNode verNode = new TreeNode(fieldNode.getId(), fieldNode.getId() + log.getVersion(), versionName + " : " + log.getAfterValue());
                fieldNode.addChild(verNode);
            }
        }
    }

    /**
     * Returns an empty set when there are no logs, so getLevelFields always receives a set.
     */
    private Set<String> getAllFields(Map<String, List<LogEntryInfo>> allLog) {
        Set<String> fields = new HashSet<>(8);
        if (allLog == null || allLog.size() == 0) {
            return fields;
        }
        Collection<List<LogEntryInfo>> values = allLog.values();
        for (List<LogEntryInfo> infos : values) {
            for (LogEntryInfo info : infos) {
                fields.add(info.getFieldkey());
            }
        }
        return fields;
    }
}
