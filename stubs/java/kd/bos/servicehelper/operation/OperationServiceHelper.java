// Stand-in of the host platform: runs an operation of an entity on objects, as the host does:
// its plug-ins prepare fields and add validators, the operation's own validators from the
// metadata join them, refused objects are dropped with their messages, "save" saves the rest,
// then the plug-ins' endOperationTransaction runs.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] dataEntities) {
        JsonNode operation = EntityMetadataCache.getMetadata(entityName).path("operations").path(operationKey);
        Map<String, Object> operateMeta = new HashMap<>();
        operateMeta.put("key", operationKey);
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        for (JsonNode className : operation.path("plugins")) {
            AbstractOperationServicePlugIn plugIn = newInstance(className.asText());
            plugIn.initialize(EntityMetadataCache.getDataEntityType(entityName), operateMeta);
            plugIn.onPreparePropertys(prepare);
            plugIn.onAddValidators(validators);
            plugIns.add(plugIn);
        }
        for (JsonNode className : operation.path("validators")) {
            validators.addValidator(newInstance(className.asText()));
        }
        List<ExtendedDataEntity> passed =
            Arrays.stream(dataEntities).map(ExtendedDataEntity::new).collect(Collectors.toList());
        List<String> messages = new ArrayList<>();
        for (AbstractValidator validator : validators.getValidators()) {
            Map<ExtendedDataEntity, List<String>> refused =
                validator.run(operationKey, passed.toArray(new ExtendedDataEntity[0]));
            refused.values().forEach(messages::addAll);
            passed.removeAll(refused.keySet());
        }
        DynamicObject[] objs = passed.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        if ("save".equals(operationKey)) {
            SaveServiceHelper.save(objs);
        }
        EndOperationTransactionArgs end = new EndOperationTransactionArgs(operationKey, objs);
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.endOperationTransaction(end);
        }
        return new OperationResult(objs, messages);
    }

    @SuppressWarnings("unchecked")
    private static <T> T newInstance(String className) {
        try {
            return (T)Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
