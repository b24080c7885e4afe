/*
 * Records field-level differences between a source bill and its revised copy into the inherited
 * resultMap, recursing through the level tree from the header into nested entries. Rows are paired
 * by primary key alone. A matched pair is compared field by field and logs updates; a row only in
 * the revised bill logs every field as add-new; a row only in the source logs every field as
 * cancel. Revised rows without a primary key first get a fresh global id, which is written into
 * the revised bill itself.
 */
package kd.mpscmm.msbd.changemodel.business.xlog.comparator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;
import kd.bos.servicehelper.DBServiceHelper;
import kd.mpscmm.msbd.changemodel.business.helper.XBillLogHelper;
import kd.mpscmm.msbd.changemodel.business.xlog.pojo.LevelFieldsInfo;
import kd.mpscmm.msbd.changemodel.business.xlog.pojo.LogEntryInfo;
import kd.mpscmm.msbd.changemodel.common.enums.BizChangeTypeEnum;
import kd.mpscmm.msbd.common.utils.CommonUtils;

public class ReviseBillComparator extends AbstractBillComparator {

    /**
     * No field-name map is needed here, since pairing relies on primary keys alone.
     */
    public ReviseBillComparator(DynamicObject srcBill,
                                DynamicObject changeBill,
                                Set<String> logFields) {
        this.logFields = logFields;
        this.srcBill = srcBill;
        this.changeBill = changeBill;
    }


    /**
     * Returns true when this row or any descendant produced a log record, which lets the parent
     * decide whether to add a placeholder record.
     */
    @Override
    protected boolean compareDiff(LevelFieldsInfo levelFields, DynamicObject srcDyn, DynamicObject changeDyn, Object parentId) {

        // Unlike the change comparator, one missing side is allowed; only a row absent on both
        // sides yields nothing.
        if (CommonUtils.isNull(levelFields) || (srcDyn == null && changeDyn == null)){
            return false;
        }
        Map<String, LogEntryInfo> curDiffMap = new HashMap<>(8);
        if (srcDyn != null && changeDyn != null){
            // On the header the row id and entry key are empty, so header records are keyed by
            // field name alone. On entries the key is row id plus field name, for example
            // "1001qty".
            String entryKey = srcDyn.getDataEntityType() instanceof EntryType ? srcDyn.getDataEntityType().getName() : "";
            String rowid = srcDyn.getDataEntityType() instanceof EntryType ? srcDyn.getPkValue().toString() : "";
            DynamicObjectType dynType = srcDyn.getDynamicObjectType();
            for (String field: levelFields.getFields()){
                if (!XBillLogHelper.compareField(srcDyn.get(field), changeDyn.get(field))){
                    String oldValue = XBillLogHelper.displayFieldValue(srcDyn.get(field), dynType.getProperty(field));
                    String newValue = XBillLogHelper.displayFieldValue(changeDyn.get(field), dynType.getProperty(field));
                    // Display text is cut to its first 2000 characters.
                    if (oldValue != null && oldValue.length() > 2000){
                        oldValue=oldValue.substring(0,2000);
                    }
                    if (newValue != null && newValue.length() > 2000){
                        newValue=newValue.substring(0,2000);
                    }
                    LogEntryInfo log = new LogEntryInfo(rowid, parentId.toString(),
                            entryKey, field,
                            oldValue,
                            newValue,
                            BizChangeTypeEnum.UPDATE.getValue());
                    curDiffMap.put(rowid + field,log);
                }
            }
        } else if (srcDyn == null && changeDyn != null) {
            String entryKey = changeDyn.getDataEntityType() instanceof EntryType ? changeDyn.getDataEntityType().getName() : "";
            String rowid = changeDyn.getDataEntityType() instanceof EntryType? changeDyn.getPkValue().toString() : "";
            DynamicObjectType dynType = changeDyn.getDynamicObjectType();
            for (String field : levelFields.getFields()){
                String newValue = XBillLogHelper.displayFieldValue(changeDyn.get(field), dynType.getProperty(field));
                if (newValue != null && newValue.length()>2000){
                    newValue=newValue.substring(0,2000);
                }
                LogEntryInfo newLog = new LogEntryInfo(rowid, parentId.toString(),
                        entryKey, field,
                        null,
                        newValue,
                        BizChangeTypeEnum.ADDNEW.getValue());
                curDiffMap.put(rowid + field,newLog);
            }
        } else if (srcDyn != null){
            String entryKey = srcDyn.getDataEntityType() instanceof EntryType ? srcDyn.getDataEntityType().getName() : "";
            String rowid = srcDyn.getDataEntityType() instanceof EntryType ? srcDyn.getPkValue().toString() : "";
            DynamicObjectType dynType = srcDyn.getDynamicObjectType();
            for (String field: levelFields.getFields()){
                String oldValue = XBillLogHelper.displayFieldValue(srcDyn.get(field), dynType.getProperty(field));
                if (oldValue != null && oldValue.length()>2000){
                    oldValue=oldValue.substring(0,2000);
                }
                LogEntryInfo oldLog = new LogEntryInfo(rowid, parentId.toString(),
                        entryKey, field,
                        oldValue,
                        null,
                        BizChangeTypeEnum.CANCEL.getValue());
                curDiffMap.put(rowid + field,oldLog);
            }
        }

        if (curDiffMap.size() > 0){
            resultMap.putAll(curDiffMap);
        }

        boolean isHasSon = false;
        if (levelFields.getNextLeves() != null){
            for (LevelFieldsInfo level : levelFields.getNextLeves()) {
                String entryKey = level.getCurrentApKey();
                DynamicObjectCollection srcEntry = srcDyn == null ? null : srcDyn.getDynamicObjectCollection(entryKey);
                DynamicObjectCollection changeEntry = changeDyn == null ? null : changeDyn.getDynamicObjectCollection(entryKey);

                Map<Object, DynamicObject> srcPkMap = new HashMap<>(8);
                Map<Object, DynamicObject> changePkMap = new HashMap<>(8);

                if (srcEntry != null){
                    // Collectors.toMap throws IllegalStateException if two source rows share a
                    // primary key.
                    srcPkMap = srcEntry.stream().collect(Collectors.toMap(DataEntityBase::getPkValue,k -> k));
                }
                if (changeEntry != null){
                    for (DynamicObject entry: changeEntry){
                        // 新增行尚无主键，先分配一个全局ID
                        if (entry.getPkValue() == null || entry.getPkValue().equals(0L)) {
                            // A null or 0L key counts as unset. The generated id is also written
                            // to the row's "id" field, so the revised bill carries it after the
                            // comparison.
                            long id = DBServiceHelper.genGlobalLongId();
                            entry.set("id", id);
                            changePkMap.put(id, entry);
                        } else {
                            changePkMap.put(entry.getPkValue(), entry);
                        }
                    }
                }

                // The union of both key sets visits each row once, so matched, added and removed
                // rows all recurse.
                HashSet<Object> pks = new HashSet<>(8);
                pks.addAll(srcPkMap.keySet());
                pks.addAll(changePkMap.keySet());
                if (changeDyn == null && srcDyn == null){
                    continue;
                }
                // Children of an added row take the revised row's key as their parent id, since
                // there is no source row.
                Object ptId = srcDyn == null ? changeDyn.getPkValue() : srcDyn.getPkValue();
                for (Object id: pks){
                    boolean isDiff = compareDiff(level,srcPkMap.get(id), changePkMap.get(id), ptId);
                    if(isDiff){
                        isHasSon = true;
                    }
                }
            }

            // If only descendants changed, a marker record with an empty field and empty values is
            // stored under the source row's key, so the path to the changed child appears; rows
            // with records of their own need no marker.
            if (curDiffMap.size() == 0 && isHasSon && srcDyn != null && srcDyn.getDataEntityType() instanceof EntryType){
                LogEntryInfo entryLog = new LogEntryInfo(srcDyn.getPkValue().toString(),
                        parentId.toString(),
                        srcDyn.getDataEntityType().getName(),
                        "", "","", BizChangeTypeEnum.UPDATE.getValue());
                resultMap.put(srcDyn.getPkValue().toString(), entryLog);
            }
        }

        if (curDiffMap.size() <= 0 && (!isHasSon)){
            return false;
        } else {
            return true;
        }
    }
}
