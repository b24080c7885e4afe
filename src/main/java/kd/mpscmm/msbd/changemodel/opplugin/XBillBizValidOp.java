/*
 * On the "bizvalid" operation, copies each effective change bill back into its source bill and
 * records the change. onPreparePropertys and onAddValidators run first, requesting fields and
 * attaching the condition validators held in the change model. endOperationTransaction then
 * reloads each change bill and finds its change model and source bill. It raises the source's
 * version or subversion, writes back head fields and entry rows (update, cancel and add-new,
 * including collections nested inside rows), saves the source, switches the matching change record
 * from unvalid to valid and, when loggable fields exist, saves a change log. getXBillEntryAndField
 * supplies per-entry field mappings (with a "billentry" default) and getChildEntities flattens a
 * bill's entry types.
 */
package kd.mpscmm.msbd.changemodel.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.validation.ConditionValidation;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.validate.ConditionValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;
import kd.mpscmm.msbd.changemodel.business.xlog.XlogDirector;
import kd.mpscmm.msbd.changemodel.business.xlog.builder.AbstractXlogBuilder;
import kd.mpscmm.msbd.changemodel.business.xlog.builder.ChangeXlogBuilder;
import kd.mpscmm.msbd.changemodel.business.xlog.comparator.AbstractBillComparator;
import kd.mpscmm.msbd.changemodel.business.xlog.comparator.ChangeBillComparator;
import kd.mpscmm.msbd.changemodel.common.enums.BizChangeStatusEnum;
import kd.mpscmm.msbd.changemodel.common.enums.BizChangeTypeEnum;
import kd.mpscmm.msbd.changemodel.common.enums.BizValidStatusEnum;
import kd.mpscmm.msbd.common.utils.CommonUtils;

/**
 * <b>单据业务生效操作 </b></br>
 * <b>描述: </b></br>
 * 1.将“已生效”状态的变更单的数据回写到对应源单据； </br>
 * 2.设置变更状态为“已变更”； </br>
 * 3.增加变更痕迹； </br>
 * 4.记录变更记录； </br>
 */
public class XBillBizValidOp extends AbstractOperationServicePlugIn {

    /**
     * Shared logger for the elapsed-time messages and for warnings when a version or subversion
     * string cannot be parsed as an integer.
     */
    private static final Log LOGGER = LogFactory.getLog(XBillBizValidOp.class);

    /**
     * <b>准备属性</b></br>
     * 准备操作需要用到的字段；</br>
     * 
     * @param e
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Requests the source-bill entity name, the source-bill id and the valid-status field on
        // the operation's data entities, in addition to whatever the base class prepares.
        e.getFieldKeys().add("sourcebillentity");
        e.getFieldKeys().add("sourcebillid");
        e.getFieldKeys().add("xvalidstatus");
    }

    /**
     * <b>增加校验器</b></br>
     * 业务生效，增加校验器，校验是否符合变更模型规则；</br>
     * 
     * @param e
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Validators are added only when the inherited billEntityType is set; otherwise the
        // operation runs with the base validators alone.
        super.onAddValidators(e);
        // 增加同步变更单的校验器
        if (billEntityType != null) {
            // The operation key is read from the inherited operateMeta map under "key", so the
            // change model can hold different conditions for each operation of the same bill type.
            String opkey = (String)operateMeta.get("key");
            List<ConditionValidation> vallist =
                ChangeModelHelper.getValidConditionList(billEntityType.getName(), opkey);
            // Each condition validation becomes its own ConditionValidator, so every condition is
            // checked separately; a null or empty list adds nothing.
            if (vallist != null && vallist.size() > 0) {
                for (int i = 0; i < vallist.size(); i++) {
                    ConditionValidator XBillBizValidCV = new ConditionValidator();
                    XBillBizValidCV.setValidation(vallist.get(i).createValidate());
                    e.addValidator(XBillBizValidCV);
                }
            }
        }
    }

    /**
     * <b>结束事务</b></br>
     * 将变更单的变化内容回写到源单据；</br>
     * 
     * @param e
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Runs after the operation's transaction ends, only for the "bizvalid" key and only when
        // CommonUtils.isNull does not report the entity array as null; any other operation key
        // passes through without effect.
        if ("bizvalid".equals(e.getOperationKey()) && !CommonUtils.isNull(e.getDataEntities())) {
            /** 考虑单据业务生效的性能问题 - St */
            Long beginTime = System.currentTimeMillis();
            // beginTime is taken once before the loop, so the head and total figures logged later
            // for each bill count from the start of the whole batch, not from the start of that
            // bill.
            LOGGER.info("BizValidPerformance--BeginTime: " + new Date(beginTime));
            /** 考虑单据业务生效的性能问题 - En */
            for (DynamicObject xbill : (DynamicObject[])e.getDataEntities()) {
                // 加载业务变更单
                xbill = BusinessDataServiceHelper.loadSingle(xbill.getPkValue(), xbill.getDynamicObjectType().getName());
                // 获取变更模型
                DynamicObject changeModel =
                    ChangeModelHelper.getChangeModel4XBill(xbill.getDataEntityType().getName());
                // The change bill has just been reloaded by primary key, so all its fields and
                // entries are present, not only the prepared keys; its change model is looked up
                // by entity name and bills without a model are skipped silently.
                if (!CommonUtils.isNull(changeModel)) {
                    // Both references to the source bill come from the change bill's head; a
                    // change bill whose source entity name or id is null is skipped and nothing is
                    // written back for it.
                    String sourcebillentity = xbill.getString("sourcebillentity");
                    Long sourcebillid = xbill.getLong("sourcebillid");
                    // 没有来源单据id;
                    if (sourcebillid == null || sourcebillentity == null) {
                        continue;
                    }
                    // Loads the complete source bill; when nothing is found the change bill is
                    // skipped, so no writeback, no change-record update and no log happen for it.
                    DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(sourcebillid, sourcebillentity);
                    if (CommonUtils.isNull(srcBill)) {
                        continue;
                    } else {
                        // 2. 升级版本
                        if (!changeModel.getBoolean("isnotupdateversion")) {
                            // 版本为空，版本号为0，为0.x或1.x的，都设为1
                            String version = srcBill.getString("version");
                            // Taken when the model's isnotupdateversion flag is false. Normalising
                            // before the increment: null, "", "0" or anything starting with "0."
                            // or "1." becomes "1", giving version 2. Examples: "1.3" becomes "1"
                            // then 2; "5" gives 6; "2.1" does not parse, so newVersion keeps its
                            // default 1 and a warning is logged.
                            if (version == null || version.length() == 0 || version.equals("0") || version.startsWith("0.")
                                || version.startsWith("1.")) {
                                version = "1";
                            }
                            // 转换为新的整型版本号
                            int newVersion = 1;
                            try {
                                newVersion = Integer.parseInt(version) + 1;
                            } catch (NumberFormatException ee) {
                                LOGGER.warn(ee);
                            }
                            // A new major version also resets the subversion to "1", so subversion
                            // numbering restarts under each version.
                            srcBill.set("version", String.valueOf(newVersion));
                            srcBill.set("subversion", "1");
                        } else {
                            // 3. 升级小版本
                            // 小版本为空，版本号为0，为0.x或1.x的，都设为1
                            String subversion = srcBill.getString("subversion");
                            // Same rules as for the version: null, "", "0", "0.x" and "1.x" become
                            // "1" and then 2; "3" gives 4; an unparsable value such as "2.5"
                            // leaves 1 and logs a warning. Only the subversion changes on this
                            // path; the version is kept.
                            if (subversion == null || subversion.length() == 0 || subversion.equals("0")
                                || subversion.startsWith("0.") || subversion.startsWith("1.")) {
                                subversion = "1";
                            }
                            // 转换为新的整型版本号
                            int newSubVersion = 1;
                            try {
                                newSubVersion = Integer.parseInt(subversion) + 1;
                            } catch (NumberFormatException ee) {
                                LOGGER.warn(ee);
                            }
                            srcBill.set("subversion", String.valueOf(newSubVersion));
                        }
                        // 4. 设置变更状态为“已变更”
                        srcBill.set("changestatus", BizChangeStatusEnum.CHANGED.getValue());
                        // 5. 设置变更人
                        srcBill.set("changer", BusinessDataServiceHelper
                            .loadSingle(Long.valueOf(UserServiceHelper.getCurrentUserId()), "bos_user"));
                        // 6. 设置变更日期
                        srcBill.set("changedate", new Date(System.currentTimeMillis()));

                        // 7. 设置表头值
                        String[] enablePropertys = ChangeModelHelper.getCanWritebackProperty(xbill.getDynamicObjectType());
                        // The source bill's own property collection is used to tell whether a
                        // writeback field is a large text field, while the field list itself comes
                        // from the change bill's type, so the same keys are expected on both
                        // bills.
                        DataEntityPropertyCollection headProps = srcBill.getDynamicObjectType().getProperties();
                        for (String enableProperty : enablePropertys) {
                            try {
                                // For large text fields the comparison switches to the "_tag"
                                // values, so a change made only in the full text is still
                                // detected.
                                Object oldObject = srcBill.get(enableProperty);
                                Object newObject = xbill.get(enableProperty);
                                IDataEntityProperty prop = (IDataEntityProperty)headProps.get(enableProperty);
                                // 特殊处理大文本字段
                                if (prop instanceof LargeTextProp) {
                                    oldObject = srcBill.get(enableProperty + "_tag");
                                    newObject = xbill.get(enableProperty + "_tag");
                                }
                                // Head fields are written only when CommonUtils.isRealChanged
                                // reports a difference, unlike entry rows below, whose writeback
                                // fields are copied unconditionally. The plain value is copied
                                // from the change bill even when the comparison used the "_tag"
                                // values.
                                if (CommonUtils.isRealChanged(oldObject, newObject)) {
                                    srcBill.set(enableProperty, xbill.get(enableProperty));
                                    // 特殊处理大文本字段，其内容存储于“字段_tag”中
                                    if (prop instanceof LargeTextProp) {
                                        srcBill.set(enableProperty + "_tag", xbill.get(enableProperty + "_tag"));
                                    }
                                }
                            } catch (Exception e1) {
                                // An exception on one field skips just that field; the remaining
                                // head fields are still written back.
                                continue;
                            }
                        }

                        /** 考虑单据业务生效的性能问题 - St */
                        Long finishBillHeadValueTime = System.currentTimeMillis();
                        // Logs the time from the start of the batch through the head writeback of
                        // this bill.
                        LOGGER.info(
                            "BizValidPerformance--finishBillHeadValueTime: " + new Date(finishBillHeadValueTime));
                        LOGGER.info("BizValidPerformance--finishBillHeadValueUse: "
                            + (finishBillHeadValueTime - beginTime) + "ms");
                        /** 考虑单据业务生效的性能问题 - En */

                        // 8. 设置表体值
                        List<EntityType> xBillentryEntitys =
                            getChildEntities(xbill.getDataEntityType());
                        // Cache of writeback field arrays keyed by entry or nested-collection
                        // name. It is created anew for each change bill and shared by the
                        // top-level and nested loops, so each key's list is fetched from
                        // ChangeModelHelper at most once per bill; null results are not cached and
                        // are fetched again.
                        Map<String, String[]> enableWBEntryPropertysMap = new HashMap<String, String[]>(1024);
                        // getChildEntities returns every entity type below the bill, nested ones
                        // included, in depth-first order.
                        for (EntityType xBillentryEntity : xBillentryEntitys) {
                            String xBillEntryEntityKey = xBillentryEntity.getName();
                            // Field mapping for this entry: it names the entry's change-type field
                            // under "changetype", the source-row id field under "srcid" and
                            // optionally the row-cancel switch under "rowcancel".
                            // getXBillEntryAndField is evaluated again for every entry.
                            Map<String, String> fieldmap = getXBillEntryAndField(changeModel).get(xBillEntryEntityKey);
                            String[] enableEntryPropertys = null;
                            String[] xBillEntryEntityInfo = enableWBEntryPropertysMap.get(xBillEntryEntityKey);
                            if (xBillEntryEntityInfo != null) {
                                enableEntryPropertys = xBillEntryEntityInfo;
                            } else {
                                enableEntryPropertys = ChangeModelHelper
                                    .getCanWritebackProperty(xbill.getDynamicObjectType(), xBillEntryEntityKey);
                                if (enableEntryPropertys != null) {
                                    enableWBEntryPropertysMap.put(xBillEntryEntityKey, enableEntryPropertys);
                                }
                            }
                            // Exact class comparison: only entity types whose runtime class is
                            // EntryType itself are written back here, not subclasses; nested
                            // collections are reached from inside the update and add-new branches
                            // instead.
                            if (xBillentryEntity.getClass() == EntryType.class) {
                                DynamicObjectCollection xBillEntrys = xbill.getDynamicObjectCollection(xBillEntryEntityKey);
                                // 不满足条件，直接取下一个分录
                                if (CommonUtils.isNull(xBillEntrys) || CommonUtils.isNull(enableEntryPropertys)
                                    || CommonUtils.isNull(fieldmap)) {
                                    // An entry is skipped when CommonUtils.isNull reports its
                                    // rows, its writeback fields or its field mapping as null.
                                    continue;
                                }
                                // The source rows are fetched under the same entry key, so both
                                // bills are expected to use identical entry names.
                                DynamicObjectCollection srcBillEntrys =
                                    srcBill.getDynamicObjectCollection(xBillentryEntity.getName());
                                DataEntityPropertyCollection entryProps =
                                    srcBillEntrys.getDynamicObjectType().getProperties();
                                // Each change-bill row is handled by the value in its change-type
                                // field: UPDATE overwrites the matching source row, CANCEL deletes
                                // it and ADDNEW appends a copy; rows carrying any other value are
                                // left alone.
                                for (DynamicObject xBillEntry : xBillEntrys) {
                                    if (BizChangeTypeEnum.UPDATE.getValue()
                                        .equals(xBillEntry.get(fieldmap.get("changetype")))) {
                                        for (DynamicObject srcBillEntry : srcBillEntrys) {
                                            // A source row matches when its "id" equals the
                                            // source-row id stored on the change row; only the
                                            // first match is updated, ending with the break after
                                            // its nested collections are processed.
                                            if (srcBillEntry.getLong("id") == (xBillEntry.getLong(fieldmap.get("srcid")))) {
                                                // Every writeback field is copied without a change
                                                // check; large text fields also copy their "_tag"
                                                // content.
                                                for (String entryProperty : enableEntryPropertys) {
                                                    srcBillEntry.set(entryProperty, xBillEntry.get(entryProperty));
                                                    IDataEntityProperty prop =
                                                        (IDataEntityProperty)entryProps.get(entryProperty);
                                                    // 特殊处理大文本字段
                                                    if (prop instanceof LargeTextProp) {
                                                        srcBillEntry.set(entryProperty + "_tag",
                                                            xBillEntry.get(entryProperty + "_tag"));
                                                    }
                                                }
                                                /** 处理分录中的分录 Start **/
                                                // 遍历获取XBill的分录中的分录属性，是分录则更新随机后标识分录类型为修改
                                                for (IDataEntityProperty entityProperty : xBillEntry
                                                    .getDataEntityType().getProperties()) {
                                                    // Each property of the change row whose value is a
                                                    // DynamicObjectCollection is treated as a nested
                                                    // collection and synchronised into the same-named
                                                    // collection of the matched source row.
                                                    String entityProName = entityProperty.getName();
                                                    // 判断是否有分录
                                                    if (!(xBillEntry.get(entityProName) instanceof DynamicObjectCollection)) {
                                                        // 不是分录则不做处理
                                                        continue;
                                                    }

                                                    // 获取变更模型控制的分录中的分录可回写属性
                                                    String[] subEnableEntryPropertys = null;
                                                    // Uses the same per-bill cache as the top-level
                                                    // entries, keyed here by the collection property
                                                    // name.
                                                    String[] tempInfo = enableWBEntryPropertysMap.get(entityProName);
                                                    if (tempInfo != null) {
                                                        subEnableEntryPropertys = tempInfo;
                                                    } else {
                                                        subEnableEntryPropertys = ChangeModelHelper
                                                            .getCanWritebackProperty(
                                                                xbill.getDynamicObjectType(), entityProName);
                                                        if (subEnableEntryPropertys != null) {
                                                            enableWBEntryPropertysMap.put(entityProName,
                                                                subEnableEntryPropertys);
                                                        }
                                                    }

                                                    // The mapping for the nested collection is looked up
                                                    // by its property name; a name without a configured
                                                    // mapping yields null.
                                                    Map<String, String> subfieldmap = getXBillEntryAndField(changeModel)
                                                        .get(entityProName);

                                                    // 不满足条件，直接取下一个分录
                                                    if (subEnableEntryPropertys == null
                                                        || subEnableEntryPropertys.length == 0 || subfieldmap == null
                                                        || subfieldmap.size() == 0) {
                                                        // Without writeback fields or a field mapping the
                                                        // nested collection is left untouched on the source
                                                        // row.
                                                        continue;
                                                    }

                                                    // 其他满足条件数据处理
                                                    DynamicObjectCollection subXBillEntrys =
                                                        (DynamicObjectCollection)xBillEntry.get(entityProName);

                                                    DynamicObjectCollection subSrcBillEntrys =
                                                        srcBillEntry.getDynamicObjectCollection(entityProName);

                                                    DataEntityPropertyCollection subProps =
                                                        subSrcBillEntrys.getDynamicObjectType().getProperties();

                                                    // Nested rows use the same three change types,
                                                    // checked in turn with continue after CANCEL and
                                                    // ADDNEW, so a row goes through at most one branch.
                                                    for (DynamicObject subXBillEntry : subXBillEntrys) {
                                                        if (BizChangeTypeEnum.CANCEL.getValue()
                                                            .equals(subXBillEntry.get(subfieldmap.get("changetype")))) {
                                                            for (DynamicObject subSrcBillEntry : subSrcBillEntrys) {
                                                                if (subSrcBillEntry.getLong("id") == subXBillEntry
                                                                    .getLong(subfieldmap.get("srcid"))) {
                                                                    // Removes the first matching nested source row; the
                                                                    // break stops iteration over the collection that was
                                                                    // just modified.
                                                                    subSrcBillEntrys.remove(subSrcBillEntry);
                                                                    break;
                                                                }
                                                            }
                                                            continue;
                                                        }
                                                        if (BizChangeTypeEnum.ADDNEW.getValue()
                                                            .equals(subXBillEntry.get(subfieldmap.get("changetype")))) {
                                                            // Appends an empty nested source row to be filled
                                                            // field by field from the change row.
                                                            DynamicObject subSrcBillEntry =
                                                                subSrcBillEntrys.addNew();

                                                            // The change row's source-id field is set to its own
                                                            // primary key before copying, so when the source
                                                            // type has that field the new row receives the
                                                            // change row's key in it.
                                                            subXBillEntry.set(subfieldmap.get("srcid"),
                                                                subXBillEntry.getPkValue());

                                                            // Fields are driven by the new source row's type and
                                                            // read by the same name from the change row;
                                                            // collection-valued fields are skipped.
                                                            for (IDataEntityProperty subEntityProperty : subSrcBillEntry
                                                                .getDataEntityType().getProperties()) {
                                                                String subEntityProName = subEntityProperty.getName();
                                                                // 排除分录的分录
                                                                if (subXBillEntry
                                                                    .get(subEntityProName) instanceof DynamicObjectCollection
                                                                    || subXBillEntry
                                                                        .get(subEntityProName) instanceof LinkEntryProp) {
                                                                    continue;
                                                                }

                                                                try {
                                                                    // 排除分录ID，变更类型字段设为修改
                                                                    if (subEntityProName.equals("id")) {
                                                                        continue;
                                                                    } else if (subEntityProName
                                                                        .equals(subfieldmap.get("changetype"))) {
                                                                        subSrcBillEntry.set(subEntityProName,
                                                                            BizChangeTypeEnum.UPDATE.getValue());
                                                                        continue;
                                                                    }

                                                                    subSrcBillEntry.set(subEntityProName,
                                                                        subXBillEntry.get(subEntityProName));

                                                                    // Large text fields also copy their "_tag" content.
                                                                    if (subEntityProperty instanceof LargeTextProp) {
                                                                        subSrcBillEntry.set(
                                                                            subEntityProName + "_tag",
                                                                            subXBillEntry
                                                                                .get(subEntityProName + "_tag"));
                                                                    }

                                                                } catch (Exception e1) {
                                                                    // A failing field is skipped; the rest of the new
                                                                    // nested row is still copied.
                                                                    continue;
                                                                }
                                                            }
                                                            continue;
                                                        }
                                                        // Nested UPDATE copies the writeback fields
                                                        // unconditionally; this loop has no break, so it
                                                        // keeps scanning after a match and updates every
                                                        // source row carrying that id.
                                                        if (BizChangeTypeEnum.UPDATE.getValue().equals(
                                                            subXBillEntry.get(subfieldmap.get("changetype")))) {
                                                            for (DynamicObject subSrcBillEntry : subSrcBillEntrys) {
                                                                if (subSrcBillEntry.getLong("id") == subXBillEntry
                                                                    .getLong(subfieldmap.get("srcid"))) {
                                                                    for (String subEnableEntryProperty : subEnableEntryPropertys) {
                                                                        subSrcBillEntry.set(subEnableEntryProperty,
                                                                            subXBillEntry.get(subEnableEntryProperty));
                                                                        IDataEntityProperty subEntityProperty =
                                                                            (IDataEntityProperty)subProps
                                                                                .get(subEnableEntryProperty);
                                                                        // 特殊处理大文本字段
                                                                        if (subEntityProperty instanceof LargeTextProp) {
                                                                            subSrcBillEntry.set(
                                                                                subEnableEntryProperty + "_tag",
                                                                                subXBillEntry.get(
                                                                                    subEnableEntryProperty + "_tag"));
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                                /** 处理分录中的分录 End **/
                                                break;
                                            }
                                        }
                                    } else if (BizChangeTypeEnum.CANCEL.getValue()
                                        .equals(xBillEntry.get(fieldmap.get("changetype")))) {
                                        // Deletion is blocked only when the mapping has a
                                        // rowcancel value that Boolean.parseBoolean reads as
                                        // false, such as "false" or "no"; a missing value (null),
                                        // "true" or "TRUE" lets the row be deleted.
                                        String rowCancel = fieldmap.get("rowcancel");
                                        if (rowCancel != null && !Boolean.parseBoolean(rowCancel)) {
                                            // “支持行删除”值为true才重新进行行删除操作
                                            continue;
                                        }
                                        // Only the first matching source row is removed; an
                                        // exception during removal moves on to the next row.
                                        for (DynamicObject srcBillEntry : srcBillEntrys) {
                                            if (srcBillEntry.getLong("id") == xBillEntry.getLong(fieldmap.get("srcid"))) {
                                                try {
                                                    srcBillEntrys.remove(srcBillEntry);
                                                    break;
                                                } catch (Exception e1) {
                                                    continue;
                                                }
                                            }
                                        }
                                    } else if (BizChangeTypeEnum.ADDNEW.getValue()
                                        .equals(xBillEntry.get(fieldmap.get("changetype")))) {
                                        // Appends an empty source row and, as in the nested case,
                                        // stamps the change row's source-id field with its own
                                        // primary key before copying.
                                        DynamicObject srcBillEntry = srcBillEntrys.addNew();
                                        xBillEntry.set(fieldmap.get("srcid"), xBillEntry.getPkValue());
                                        // Every non-collection field of the new row is filled from
                                        // the same-named field of the change row, except the
                                        // change-type field, which is set to UPDATE; this branch
                                        // copies all matching fields, not only the writeback list.
                                        for (IDataEntityProperty entityProperty : srcBillEntry.getDataEntityType()
                                            .getProperties()) {
                                            try {
                                                String newEntityProName = entityProperty.getName();
                                                /** 处理分录中的分录 Start **/
                                                // 排除分录的分录
                                                if (!(xBillEntry.get(newEntityProName) instanceof DynamicObjectCollection)
                                                    && !(xBillEntry
                                                        .get(newEntityProName) instanceof LinkEntryProp)) {
                                                    if (newEntityProName.equals(fieldmap.get("changetype"))) {
                                                        srcBillEntry.set(newEntityProName,
                                                            BizChangeTypeEnum.UPDATE.getValue());
                                                    } else {
                                                        srcBillEntry.set(newEntityProName,
                                                            xBillEntry.get(newEntityProName));
                                                        IDataEntityProperty prop =
                                                            (IDataEntityProperty)entryProps.get(newEntityProName);
                                                        // 特殊处理大文本字段
                                                        if (prop instanceof LargeTextProp) {
                                                            srcBillEntry.set(newEntityProName + "_tag",
                                                                xBillEntry.get(newEntityProName + "_tag"));
                                                        }
                                                    }
                                                }
                                                /** 处理分录中的分录 End **/
                                                if (xBillEntry
                                                    .get(newEntityProName) instanceof DynamicObjectCollection) { // 处理分录中的分录

                                                    // Every nested change row of an added row is
                                                    // appended regardless of its own change type. When
                                                    // no mapping exists for the collection,
                                                    // newSubFieldmap is null and the exception handler
                                                    // below skips that collection.
                                                    Map<String, String> newSubFieldmap =
                                                        getXBillEntryAndField(changeModel).get(newEntityProName);
                                                    String subEntityChangeTypePro = newSubFieldmap.get("changetype");
                                                    DynamicObjectCollection subXBillEntrys =
                                                        (DynamicObjectCollection)xBillEntry.get(newEntityProName);

                                                    DynamicObjectCollection subSrcBillEntrys =
                                                        srcBillEntry.getDynamicObjectCollection(newEntityProName);
                                                    for (DynamicObject subXBillEntry : subXBillEntrys) {
                                                        DynamicObject subSrcBillEntry = subSrcBillEntrys.addNew();
                                                        subXBillEntry.set(newSubFieldmap.get("srcid"),
                                                            subXBillEntry.getPkValue());
                                                        for (IDataEntityProperty subEntityProperty : subSrcBillEntry
                                                            .getDataEntityType().getProperties()) {
                                                            String newSubEntityProName = subEntityProperty.getName();
                                                            // 排除分录的分录
                                                            if (subXBillEntry
                                                                .get(newSubEntityProName) instanceof DynamicObjectCollection
                                                                || subXBillEntry
                                                                    .get(newSubEntityProName) instanceof LinkEntryProp) {
                                                                continue;
                                                            }
                                                            // The nested change-type field is set to UPDATE only
                                                            // when its field name is configured.
                                                            if (StringUtils.isNotEmpty(subEntityChangeTypePro)
                                                                && subEntityChangeTypePro.equals(newSubEntityProName)) {
                                                                subSrcBillEntry.set(newSubEntityProName,
                                                                    BizChangeTypeEnum.UPDATE.getValue());
                                                                continue;
                                                            }
                                                            subSrcBillEntry.set(newSubEntityProName,
                                                                subXBillEntry.get(newSubEntityProName));
                                                            if (subEntityProperty instanceof LargeTextProp) {
                                                                subSrcBillEntry.set(newSubEntityProName + "_tag",
                                                                    subXBillEntry.get(newSubEntityProName + "_tag"));
                                                            }
                                                        }
                                                    }
                                                }
                                            } catch (Exception e1) {
                                                // An exception while copying one field or collection
                                                // of an added row skips only that property.
                                                continue;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        /** 考虑单据业务生效的性能问题 - St */
                        long finishBillEntryValueTime = System.currentTimeMillis();
                        // Entry writeback time for this bill, counted from the end of its head
                        // writeback.
                        LOGGER.info(
                            "BizValidPerformance--finishBillEntryValueTime: " + new Date(finishBillEntryValueTime));
                        LOGGER.info("BizValidPerformance--finishBillEntryValueUse: "
                            + (finishBillEntryValueTime - finishBillHeadValueTime) + "ms");
                        /** 考虑单据业务生效的性能问题 - En */
                        // 9. 保存源单
                        SaveServiceHelper.save(new DynamicObject[] {srcBill});
                        /** 考虑单据业务生效的性能问题 - St */
                        long finishTime = System.currentTimeMillis();
                        // Total elapsed time since the batch began, including the save of this
                        // source bill.
                        LOGGER.info("BizValidPerformance--finishTime: " + new Date(finishTime));
                        LOGGER.info("BizValidPerformance--finishUse: " + (finishTime - beginTime) + "ms");
                        /** 考虑单据业务生效的性能问题 - En */
                        // 10. 更新变更记录
                        QFilter qFilter = new QFilter("xbillid", "in", xbill.getPkValue());
                        // Reads only xvalidstatus from the change record whose xbillid is this
                        // change bill; when none is found the record step is skipped.
                        DynamicObject changeRecordObj =
                            BusinessDataServiceHelper.loadSingle("msbd_changeresume", "xvalidstatus", new QFilter[] {qFilter});
                        if (!CommonUtils.isNull(changeRecordObj)) {
                            String xValidStatus = (String)changeRecordObj.get("xvalidstatus");
                            // Only an UNVALID record is switched to VALID; any other status is
                            // kept, so running again does not rewrite it.
                            if (xValidStatus.equals(BizValidStatusEnum.UNVALID.getValue())) {
                                changeRecordObj.set("xvalidstatus", BizValidStatusEnum.VALID.getValue());
                                SaveServiceHelper.update(new DynamicObject[] {changeRecordObj});
                            }
                        }
                        // 获取当前的变更类型链接的变更日志实体，如没有则取默认的“变更轨迹(plat_xbilllog)”日志实体
                        String XBillLogEntityKey = "plat_xbilllog";
                        // A log entity linked on the change model overrides the default key, its
                        // primary key being used as the log entity name.
                        if (changeModel.getDynamicObject("xbilllog") != null) {
                            XBillLogEntityKey = (String)changeModel.getDynamicObject("xbilllog").getPkValue();
                        }
                        // 业务变更状态
                        String status = BizChangeStatusEnum.CHANGED.getValue();
                        // 变更日志Xlog构建器
                        AbstractXlogBuilder builder =
                            new ChangeXlogBuilder(srcBill, xbill, XBillLogEntityKey, status);

                        // Without loggable properties no log is built or saved; the source bill
                        // has still been saved by then.
                        String[] billfields = ChangeModelHelper.getAllCanLogProperty(changeModel);
                        
                        // Entry mappings are passed to the comparator so it can read each entry's
                        // change-type and source-id fields.
                        Map<String, Map<String, String>> entryAndOp =
                            ChangeModelHelper.getXBillEntryAndOp(changeModel);
                        
                        // 变量比较器
                        if (billfields != null) {
                            // The comparator receives the source bill after writeback and save,
                            // together with the change bill whose added rows now carry their own
                            // keys as source ids.
                            AbstractBillComparator comparator = new ChangeBillComparator(srcBill, xbill,
                                new HashSet<String>(Arrays.asList(billfields)), entryAndOp);
                            // 构建变更日志Xlog变量比较
                            XlogDirector director = new XlogDirector(builder, comparator);
                            // 构造Xlog
                            director.constructXlog();
                            // 保存Xlog
                            director.saveXlog();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the change model's entry mappings from ChangeModelHelper.getXBillEntryAndOp. When
     * that map is empty, a single default is added for entry "billentry" with change-type field
     * "billentrychangetype" and source-id field "billentrysrcid"; it has no rowcancel value, so
     * its cancelled rows are deletable.
     */
    protected Map<String, Map<String, String>> getXBillEntryAndField(DynamicObject changeModel) {
        // 1. 获取变更模型中的变更分录属性及其操作字段
        Map<String, Map<String, String>> result = ChangeModelHelper.getXBillEntryAndOp(changeModel);
        if (result.size() != 0) {
            return result;
        }
        Map<String, String> value = new HashMap<String, String>();
        value.put("entity", "billentry");
        value.put("changetype", "billentrychangetype");
        value.put("srcid", "billentrysrcid");
        // The default is keyed by its own "entity" value, so lookups by entry name find it.
        result.put(value.get("entity"), value);
        return result;
    }

    /**
     * Lists entity types depth-first: each collection property whose item type is an EntityType is
     * added, then that type's own children. Example: a bill with entry A holding subentry B, then
     * entry C, gives [A, B, C] in property order. Other properties are ignored, and a type without
     * entries gives an empty list.
     */
    public static List<EntityType> getChildEntities(IDataEntityType entityType) {
        List<EntityType> childEntities = new ArrayList<>();
        for (IDataEntityProperty property : entityType.getProperties()) {
            // 判断是否为集合类型
            if (property instanceof ICollectionProperty) {
                ICollectionProperty collProp = (ICollectionProperty)property;
                // 检查是否是子实体类型
                if (collProp.getItemType() instanceof EntityType) {
                    EntityType childEntity = (EntityType)collProp.getItemType();
                    childEntities.add(childEntity);
                    // Recursion appends the children right after their parent, so nested entries
                    // follow the entry that holds them.
                    childEntities.addAll(getChildEntities(childEntity)); // 递归获取子实体的子实体
                }
            }
        }
        return childEntities;
    }

}
