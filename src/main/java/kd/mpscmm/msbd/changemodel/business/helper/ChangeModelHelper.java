package kd.mpscmm.msbd.changemodel.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.entity.validation.ConditionValidation;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.changemodel.common.consts.ChangeModelConst;

/**
 * Reads the enabled change models (plat_changemodel) and what they set for a bill.
 */
public class ChangeModelHelper {

    /**
     * 变更类型：变更单变更
     */
    private static final String CHANGETYPE_CHANGE = "A";

    /**
     * 变更类型：单据更正
     */
    private static final String CHANGETYPE_REVISE = "B";

    /**
     * 默认变更日志实体
     */
    private static final String DEFAULT_XBILLLOG = "plat_xbilllog";

    /**
     * The enabled model of a source bill, of any change type.
     */
    public static DynamicObject getChangeModel(String entityId) {
        return getEnabledModel(ChangeModelConst.SRCBILL, entityId, null);
    }

    /**
     * The enabled model of a source bill that is changed through a change bill.
     */
    public static DynamicObject getChangeModel4SrcBill(String entityId) {
        return getEnabledModel(ChangeModelConst.SRCBILL, entityId, CHANGETYPE_CHANGE);
    }

    /**
     * The enabled model of a source bill that is revised in place.
     */
    public static DynamicObject getChangeModel4Revise(String entityId) {
        return getEnabledModel(ChangeModelConst.SRCBILL, entityId, CHANGETYPE_REVISE);
    }

    /**
     * The enabled model whose change bill is that entity.
     */
    public static DynamicObject getChangeModel4XBill(String xbillEntityId) {
        return getEnabledModel(ChangeModelConst.XBILL, xbillEntityId, null);
    }

    private static DynamicObject getEnabledModel(String billField, String entityId, String changeType) {
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter(billField, QCP.equals, entityId));
        filters.add(new QFilter(ChangeModelConst.ENABLE, QCP.equals, "1"));
        if (changeType != null) {
            filters.add(new QFilter(ChangeModelConst.CHANGETYPE, QCP.equals, changeType));
        }
        try (DataSet ds = QueryServiceHelper.queryDataSet(ChangeModelHelper.class.getName(),
            ChangeModelConst.PLAT_CHANGEMODEL, "id", filters.toArray(new QFilter[0]), null, 1)) {
            if (!ds.hasNext()) {
                return null;
            }
            return BusinessDataServiceHelper.loadSingleFromCache(ds.next().getLong("id"),
                ChangeModelConst.PLAT_CHANGEMODEL);
        }
    }

    /**
     * The key of the model's change log entity, else plat_xbilllog.
     */
    public static String getXlogEntityId(DynamicObject changeModel) {
        if (changeModel != null && changeModel.getDynamicObject(ChangeModelConst.XBILLLOG) != null) {
            return (String)changeModel.getDynamicObject(ChangeModelConst.XBILLLOG).getPkValue();
        }
        return DEFAULT_XBILLLOG;
    }

    /**
     * The key of the change log entity of the source bill's model, else plat_xbilllog.
     */
    public static String getXlogEntityId(String entityId) {
        return getXlogEntityId(getChangeModel(entityId));
    }

    /**
     * Entry key → its "entity", "changetype" and "srcid" field keys and "rowcancel" ("true" or
     * "false"), from the model's xbillentryop rows. Empty when there are none.
     */
    public static Map<String, Map<String, String>> getXBillEntryAndOp(DynamicObject changeModel) {
        Map<String, Map<String, String>> entryAndOp = new HashMap<>(8);
        if (changeModel == null) {
            return entryAndOp;
        }
        for (DynamicObject row : changeModel.getDynamicObjectCollection("xbillentryop")) {
            String entity = row.getString("entity");
            if (StringUtils.isBlank(entity)) {
                continue;
            }
            Map<String, String> op = new HashMap<>(4);
            op.put("entity", entity);
            op.put("changetype", row.getString("changetype"));
            op.put("srcid", row.getString("srcid"));
            op.put("rowcancel", String.valueOf(row.getBoolean("rowcancel")));
            entryAndOp.put(entity, op);
        }
        return entryAndOp;
    }

    /**
     * The change bill's header fields that its model writes back. Never null.
     */
    public static String[] getCanWritebackProperty(DynamicObjectType xbillType) {
        return getCanWritebackProperty(xbillType, xbillType.getName());
    }

    /**
     * The fields of that entry or sub-entry of the change bill that its model writes back. Never
     * null.
     */
    public static String[] getCanWritebackProperty(DynamicObjectType xbillType, String entityKey) {
        List<String> fields = new ArrayList<>();
        DynamicObject changeModel = getChangeModel4XBill(xbillType.getName());
        if (changeModel == null) {
            return new String[0];
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(xbillType.getName());
        for (DynamicObject row : changeModel.getDynamicObjectCollection(ChangeModelConst.MAPPINGENTITY)) {
            String field = row.getString(ChangeModelConst.TARGETFIELD);
            if (!row.getBoolean(ChangeModelConst.CANWRITEBACK) || StringUtils.isBlank(field)) {
                continue;
            }
            IDataEntityProperty property = type.findProperty(field);
            if (property != null && !(property instanceof ICollectionProperty)
                && entityKey.equals(property.getParent().getName())) {
                fields.add(field);
            }
        }
        return fields.toArray(new String[0]);
    }

    /**
     * The source bill fields the model logs; null when there are none.
     */
    public static String[] getAllCanLogProperty(DynamicObject changeModel) {
        List<String> fields = new ArrayList<>();
        for (DynamicObject row : changeModel.getDynamicObjectCollection(ChangeModelConst.MAPPINGENTITY)) {
            String field = row.getString(ChangeModelConst.SOURCEFIELD);
            if (row.getBoolean(ChangeModelConst.CANLOG) && StringUtils.isNotBlank(field)) {
                fields.add(field);
            }
        }
        return fields.isEmpty() ? null : fields.toArray(new String[0]);
    }

    /**
     * One condition check per enabled validentity row of the change bill's model, when the model's
     * valid operation is that operation; the row's desc is its message.
     */
    public static List<ConditionValidation> getValidConditionList(String xbillEntityId, String opKey) {
        List<ConditionValidation> validations = new ArrayList<>();
        DynamicObject changeModel = getChangeModel4XBill(xbillEntityId);
        if (changeModel == null || opKey == null || !opKey.equals(changeModel.getString(ChangeModelConst.VALIDOPTYPE))) {
            return validations;
        }
        for (DynamicObject row : changeModel.getDynamicObjectCollection(ChangeModelConst.VALIDENTITY)) {
            // 条件json为大文本，其内容存储于“字段_tag”中
            String condition = row.getString(ChangeModelConst.VALIDCONDITIONJSON_TAG);
            if (row.getBoolean(ChangeModelConst.VALIDISENABLE) && StringUtils.isNotBlank(condition)) {
                validations.add(new ConditionValidation(condition, row.getString(ChangeModelConst.VALIDDESC)));
            }
        }
        return validations;
    }
}
