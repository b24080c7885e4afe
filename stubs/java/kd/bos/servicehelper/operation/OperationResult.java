// Stand-in of the host platform: what an operation gives back.
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class OperationResult {

    private final DynamicObject[] successDataEntities;
    private final List<String> messages;

    public OperationResult(DynamicObject[] successDataEntities, List<String> messages) {
        this.successDataEntities = successDataEntities;
        this.messages = messages;
    }

    /** The objects that passed every validator. */
    public DynamicObject[] getSuccessDataEntities() {
        return successDataEntities;
    }

    /** The messages of the refused objects. */
    public List<String> getMessages() {
        return messages;
    }
}
