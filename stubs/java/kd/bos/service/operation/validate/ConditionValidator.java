// Stand-in of the host platform: refuses each bill that fails its ConditionValidation, evaluated
// as a QFilter on the bill.
package kd.bos.service.operation.validate;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.metadata.entity.validation.ConditionValidation;
import kd.bos.orm.query.QFilter;

public class ConditionValidator extends AbstractValidator {

    private ConditionValidation validation;

    public void setValidation(ConditionValidation validation) {
        this.validation = validation;
    }

    @Override
    public void validate() {
        JsonNode condition = SerializationUtils.fromJsonString(validation.getCondition(), JsonNode.class);
        QFilter filter = new QFilter(condition.get("field").asText(), condition.get("compare").asText(),
            condition.path("value").asText());
        for (ExtendedDataEntity dataEntity : dataEntities) {
            if (!filter.test(dataEntity.getDataEntity())) {
                addMessage(dataEntity, validation.getMessage());
            }
        }
    }
}
