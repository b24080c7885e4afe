package kd.mpscmm.msbd.changemodel.business.helper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.mpscmm.msbd.changemodel.business.xlog.comparator.ChangeBillComparator;
import kd.mpscmm.msbd.changemodel.business.xlog.pojo.LogEntryInfo;
import kd.mpscmm.msbd.changemodel.common.pojo.ChangeResumeLogFieldInfo;
import kd.mpscmm.msbd.changemodel.common.pojo.ChangeResumeLogInfo;
import kd.mpscmm.msbd.common.utils.CommonUtils;

/**
 * Compares and shows field values for change logs, and writes a log's comparison text.
 */
public class XBillLogHelper {

    /**
     * True when the two values are the same, as CommonUtils.isRealChanged sees them.
     */
    public static boolean compareField(Object value1, Object value2) {
        return !CommonUtils.isRealChanged(value1, value2);
    }

    /**
     * The text a log keeps for a value: basedata by its name, else its number, else its primary
     * key; a decimal in plain form without trailing zeros; a date as yyyy-MM-dd HH:mm:ss.
     */
    public static String displayFieldValue(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            DynamicObject basedata = (DynamicObject)value;
            for (String key : new String[] {"name", "number"}) {
                if (basedata.getDynamicObjectType().getProperty(key) != null
                    && StringUtils.isNotBlank(basedata.getString(key))) {
                    return basedata.getString(key);
                }
            }
            return String.valueOf(basedata.getPkValue());
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal)value).stripTrailingZeros().toPlainString();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date)value);
        }
        return value.toString();
    }

    /**
     * The text a log keeps for a value of that property.
     */
    public static String displayFieldValue(Object value, IDataEntityProperty property) {
        return displayFieldValue(value);
    }

    /**
     * The comparison text of a revise log, from the log's rows.
     */
    public static Map<String, String> createReviseMdLog(DynamicObject bill, DynamicObject xlog) {
        List<LogEntryInfo> logs = new ArrayList<>();
        for (DynamicObject entry : xlog.getDynamicObjectCollection("entryentity")) {
            logs.add(new LogEntryInfo(entry.getString("rowid"), entry.getString("parentid"),
                entry.getString("entrykey"), entry.getString("fieldkey"), entry.getString("beforevalue"),
                entry.getString("aftervalue"), entry.getString("changetype")));
        }
        return createMdLog(bill, logs);
    }

    /**
     * The comparison text of a source bill against its change bill, over the fields its change
     * model logs.
     */
    public static Map<String, String> compareSrcBillNXBill(DynamicObject srcBill, DynamicObject xbill,
        Map<String, Map<String, String>> entryAndOp) {
        DynamicObject changeModel = ChangeModelHelper.getChangeModel4SrcBill(srcBill.getDataEntityType().getName());
        String[] logFields = changeModel == null ? null : ChangeModelHelper.getAllCanLogProperty(changeModel);
        Set<String> fields = logFields == null ? new HashSet<>() : new HashSet<>(Arrays.asList(logFields));
        ChangeBillComparator comparator = new ChangeBillComparator(srcBill, xbill, fields, entryAndOp);
        comparator.compareDiff();
        return createMdLog(srcBill, comparator.getResultMap().values());
    }

    /**
     * {"mdText": a JSON array with one ChangeResumeLogInfo per changed row (the header's fields
     * make one of their own), holding one field block per changed field}.
     */
    private static Map<String, String> createMdLog(DynamicObject bill, Collection<LogEntryInfo> logs) {
        MainEntityType billType = EntityMetadataCache.getDataEntityType(bill.getDataEntityType().getName());
        Map<String, Integer> rowLines = new HashMap<>(8);
        putRowLines(bill, rowLines);
        List<LogEntryInfo> sortedLogs = new ArrayList<>(logs);
        sortedLogs.sort(Comparator.comparing((LogEntryInfo log) -> String.valueOf(log.getRowid()))
            .thenComparing(log -> String.valueOf(log.getFieldkey())));
        Map<String, ChangeResumeLogInfo> rows = new LinkedHashMap<>(8);
        for (LogEntryInfo log : sortedLogs) {
            String rowid = log.getRowid() == null ? "" : log.getRowid();
            ChangeResumeLogInfo row = rows.computeIfAbsent(rowid, k -> {
                ChangeResumeLogInfo info = new ChangeResumeLogInfo();
                info.setKeyId(k);
                info.setKeyName(log.getEntryKey());
                info.setKeyFlag(log.getChangetype());
                info.setKeyLine(rowLines.containsKey(k) ? String.valueOf(rowLines.get(k)) : null);
                return info;
            });
            if (StringUtils.isNotBlank(log.getFieldkey())) {
                IDataEntityProperty property = billType.findProperty(log.getFieldkey());
                String name = property == null ? log.getFieldkey() : property.getDisplayName().toString();
                row.setLogFieldInfo(log.getFieldkey(),
                    new ChangeResumeLogFieldInfo(log.getFieldkey(), name, log.getBeforeValue(), log.getAfterValue()));
            }
        }
        StringJoiner mdText = new StringJoiner(",", "[", "]");
        rows.values().forEach(row -> mdText.add(row.formatJson()));
        Map<String, String> result = new HashMap<>(2);
        result.put("mdText", mdText.toString());
        return result;
    }

    /**
     * Each entry row's 1-based line within its own rows, by row id, at every depth.
     */
    static void putRowLines(DynamicObject obj, Map<String, Integer> rowLines) {
        for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
            if (property instanceof ICollectionProperty) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(property.getName());
                for (int i = 0; i < rows.size(); i++) {
                    rowLines.put(String.valueOf(rows.get(i).getPkValue()), i + 1);
                    putRowLines(rows.get(i), rowLines);
                }
            }
        }
    }
}
