/*
 * Tests that saving a change model is refused with REFUSED when another enabled model for the same
 * source bill already exists, whether it was saved before or sits in the same batch. Saving a
 * disabled model, or saving the stored model again, passes.
 */
package kd.mpscmm.msbd.changemodel;

import static demo.ChangeModelDemo.changeModel;
import static demo.ChangeModelDemo.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import demo.ChangeModelDemo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class ChangeModelUniqueValidatorTest {

    private static final String REFUSED = "[“采购订单”已存在可用的变更方案，请修改。]";

    @BeforeEach
    void setUp() {
        ChangeModelDemo.setUp();
    }

    @Test
    void aSecondEnabledModelOfTheSameSourceBillIsRefused() {
        DynamicObject model = changeModel();
        assertTrue(save(model).getMessages().isEmpty());
        assertEquals(REFUSED, save(changeModel()).getMessages().toString());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(model.getPkValue(), "plat_changemodel");
        // Saving the stored model again does not count it against itself.
        assertTrue(save(stored).getMessages().isEmpty());
    }

    @Test
    void aDisabledModelIsNotChecked() {
        save(changeModel());
        DynamicObject disabled = changeModel();
        disabled.set("enable", false);
        assertTrue(save(disabled).getMessages().isEmpty());
    }

    @Test
    void aDuplicateInOneBatchIsRefused() {
        // Two identical new models in one save: one is refused and the other is saved.
        OperationResult result = OperationServiceHelper.executeOperate("save", "plat_changemodel",
            new DynamicObject[] {changeModel(), changeModel()});
        assertEquals(REFUSED, result.getMessages().toString());
        assertEquals(1, result.getSuccessDataEntities().length);
    }
}
