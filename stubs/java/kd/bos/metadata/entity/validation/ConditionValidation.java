// Stand-in of the host platform: a condition check of a bill. The condition is plain JSON,
// {"field": ..., "compare": "=" | "!=" | "in", "value": ...}, on a header field; a bill that fails
// it is refused with the message. The metadata object serves as its own runtime check here.
package kd.bos.metadata.entity.validation;

public class ConditionValidation {

    private final String condition;
    private final String message;

    public ConditionValidation(String condition, String message) {
        this.condition = condition;
        this.message = message;
    }

    public ConditionValidation createValidate() {
        return this;
    }

    public String getCondition() {
        return condition;
    }

    public String getMessage() {
        return message;
    }
}
