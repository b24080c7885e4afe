/*
 * Records field-level differences between a source bill and a change bill into the inherited
 * resultMap, walking the configured level tree recursively from the header down through nested
 * entries. Source entry rows are keyed by primary key and change rows by the value of their
 * source-id field, so each change row is paired with the row it was copied from. For a paired
 * entry row, the change row's change-type field chooses the outcome: update logs only differing
 * fields, while cancel and add-new log every configured field. The field names come from
 * entryAndOp per entry type.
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
import kd.mpscmm.msbd.changemodel.business.helper.XBillLogHelper;
import kd.mpscmm.msbd.changemodel.business.xlog.pojo.LevelFieldsInfo;
import kd.mpscmm.msbd.changemodel.business.xlog.pojo.LogEntryInfo;
import kd.mpscmm.msbd.changemodel.common.enums.BizChangeTypeEnum;
import kd.mpscmm.msbd.common.utils.CommonUtils;

public class ChangeBillComparator extends AbstractBillComparator {

    /**
     * For each entry type name, the names of the change row's change-type field and source-id
     * field, stored under the keys "changetype" and "srcid".
     */
    private Map<String, Map<String, String>> entryAndOp;

    public ChangeBillComparator(DynamicObject srcBill,
                                DynamicObject changeBill,
                                Set<String> logFields,
                                Map<String, Map<String, String>> entryAndOp) {
        this.logFields = logFields;
        this.srcBill = srcBill;
        this.changeBill = changeBill;
        this.entryAndOp = entryAndOp;
    }

    /**
     * Returns true when this row or any descendant row produced a log record; the parent uses that
     * to decide whether to log a placeholder for itself.
     */
    @Override
    protected boolean compareDiff(LevelFieldsInfo levelFields, DynamicObject srcDyn, DynamicObject changeDyn, Object parentId ) {

        // A row present on only one side stops here, so unpaired rows are never logged; added and
        // cancelled rows are recognised only through the change-type field of a paired row.
        if (CommonUtils.isNull(levelFields) || (srcDyn == null || changeDyn == null)){
            return false;
        }

        DynamicObjectType dynType = srcDyn.getDynamicObjectType();

        Map<String, LogEntryInfo> curDiffMap = new HashMap<>(8);
        if (srcDyn.getDataEntityType() instanceof EntryType){
            if (null != entryAndOp && entryAndOp.size() > 0){
                String entryKey = srcDyn.getDataEntityType().getName();
                String rowid = srcDyn.getPkValue().toString();
                // Every entry type reached needs a key in entryAndOp; otherwise the outer get
                // returns null and the chained get throws NullPointerException.
                String entryChangeType = entryAndOp.get(changeDyn.getDataEntityType().getName()).get("changetype");
                if (BizChangeTypeEnum.UPDATE.getValue().equals(changeDyn.getString(entryChangeType))){
                    for (String field: levelFields.getFields()){
                        if (!XBillLogHelper.compareField(srcDyn.get(field),changeDyn.get(field))){
                            String oldValue = XBillLogHelper.displayFieldValue(srcDyn.get(field), dynType.getProperty(field));
                            String newValue = XBillLogHelper.displayFieldValue(changeDyn.get(field), dynType.getProperty(field));
                            // Display strings are cut to their first 2000 characters, so a
                            // 2500-character text keeps characters 0 to 1999.
                            if (oldValue != null && oldValue.length()>2000){
                                oldValue=oldValue.substring(0,2000);
                            }
                            if (newValue != null && newValue.length()>2000){
                                newValue=newValue.substring(0,2000);
                            }
                            LogEntryInfo oldLog = new LogEntryInfo(rowid, parentId.toString(),
                                    entryKey, field,
                                    oldValue,
                                    newValue,
                                    BizChangeTypeEnum.UPDATE.getValue());
                            // Keys join the row id and the field name, so row 1001 and field qty
                            // give "1001qty", and the same field on different rows does not
                            // collide.
                            curDiffMap.put(rowid + field,oldLog);
                        }
                    }
                }

                // Cancel logs every configured field with its old value and a null new value,
                // whether or not the field changed.
                if (BizChangeTypeEnum.CANCEL.getValue().equals(changeDyn.getString(entryChangeType))){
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

                // Add-new logs every configured field with a null old value, with no comparison
                // made.
                if (BizChangeTypeEnum.ADDNEW.getValue().equals(changeDyn.getString(entryChangeType))){
                    for (String field: levelFields.getFields()){
                        String newValue = XBillLogHelper.displayFieldValue(srcDyn.get(field), dynType.getProperty(field));
                        if (newValue != null && newValue.length()>2000){
                            newValue = newValue.substring(0,2000);
                        }
                        LogEntryInfo newLog = new LogEntryInfo(rowid, parentId.toString(),
                                entryKey, field,
                                null,
                                newValue,
                                BizChangeTypeEnum.ADDNEW.getValue());
                        curDiffMap.put(rowid + field,newLog);
                    }
                }
            }
        } else{
            // Header fields are compared directly with no change-type check and displayed without
            // property metadata. They are keyed by field name alone, with an empty row id and
            // entry key.
            for (String field: levelFields.getFields()){
                if (!XBillLogHelper.compareField(srcDyn.get(field), changeDyn.get(field))){
                    String oldValue = XBillLogHelper.displayFieldValue(srcDyn.get(field));
                    String newValue = XBillLogHelper.displayFieldValue(changeDyn.get(field));
                    if (oldValue != null && oldValue.length() > 2000){
                        oldValue=oldValue.substring(0,2000);
                    }
                    if (newValue != null && newValue.length() > 2000){
                        newValue=newValue.substring(0,2000);
                    }
                    LogEntryInfo oldLog = new LogEntryInfo("", parentId.toString(), "",
                            field,
                            oldValue,
                            newValue,
                            BizChangeTypeEnum.UPDATE.getValue());
                    curDiffMap.put(field,oldLog);
                }
            }
        }

        if (curDiffMap.size() > 0){
            resultMap.putAll(curDiffMap);
        }

        boolean isHasSon = false;
        if (levelFields.getNextLeves() != null){

            for (LevelFieldsInfo level : levelFields.getNextLeves()) {

                String curEntryKey = level.getCurrentApKey();
                DynamicObjectCollection srcEntry = srcDyn == null ? null : srcDyn.getDynamicObjectCollection(curEntryKey);
                DynamicObjectCollection changeEntry = changeDyn == null ? null : changeDyn.getDynamicObjectCollection(curEntryKey);

                Map<Object, DynamicObject> srcPkMap = new HashMap<>(8);
                Map<Object, DynamicObject> changePkMap = new HashMap<>(8);

                if (srcEntry != null && srcEntry.size() > 0){
                    // Collectors.toMap throws IllegalStateException if two source rows share a
                    // primary key.
                    srcPkMap = srcEntry.stream().collect(Collectors.toMap(DataEntityBase::getPkValue,k -> k));
                }
                if (changeEntry != null && changeEntry.size() > 0){
                    // Change rows are keyed by their source-id value, so a change row pairs with
                    // the source row whose primary key equals it; if two change rows have the same
                    // source id, only the later one is kept.
                    String entrySrcId = entryAndOp.get(changeEntry.getDynamicObjectType().getName()).get("srcid");
                    for (DynamicObject entry: changeEntry){
                        changePkMap.put(entry.get(entrySrcId), entry);
                    }
                }

                // The union of both key sets visits every row once; a key present on only one side
                // still recurses but returns false at the null check.
                HashSet<Object> pks = new HashSet<>(8);
                pks.addAll(srcPkMap.keySet());
                pks.addAll(changePkMap.keySet());
                Object ptId = srcDyn.getPkValue();
                for (Object id: pks){
                    boolean isDiff = compareDiff(level,srcPkMap.get(id), changePkMap.get(id), ptId);
                    if(isDiff){
                        isHasSon = true;
                    }
                }
            }

            // When only descendants changed, a marker record with an empty field and empty values
            // is stored under the row's primary key, so the path down to the changed child is
            // still logged.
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
