// Stand-in of the host platform: a validator of an operation. The host hands it the objects and
// the operation key, runs validate(), and refuses each object that got a message.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;
    private String operateKey;
    private final Map<ExtendedDataEntity, List<String>> messages = new LinkedHashMap<>();

    public abstract void validate();

    public String getOperateKey() {
        return operateKey;
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        messages.computeIfAbsent(dataEntity, k -> new ArrayList<>()).add(message);
    }

    /** Host side: runs the validator and gives each refused object's messages. */
    public Map<ExtendedDataEntity, List<String>> run(String operateKey, ExtendedDataEntity[] dataEntities) {
        this.operateKey = operateKey;
        this.dataEntities = dataEntities;
        messages.clear();
        validate();
        return messages;
    }
}
