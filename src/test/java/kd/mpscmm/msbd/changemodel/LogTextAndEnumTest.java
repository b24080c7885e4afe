/*
 * Checks ReviseHelper's custom parameter list, name lookup by code in BizChangeStatusEnum, and the
 * compact JSON written by ChangeResumeLogInfo with its field entries.
 */
package kd.mpscmm.msbd.changemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.mpscmm.msbd.changemodel.business.helper.ReviseHelper;
import kd.mpscmm.msbd.changemodel.common.enums.BizChangeStatusEnum;
import kd.mpscmm.msbd.changemodel.common.pojo.ChangeResumeLogFieldInfo;
import kd.mpscmm.msbd.changemodel.common.pojo.ChangeResumeLogInfo;

class LogTextAndEnumTest {

    @Test
    void customParametersAndStatusNames() {
        List<Map<String, String>> parameters = ReviseHelper.getCustomParameterList();
        assertEquals(4, parameters.size());
        assertEquals("{name=changer, type=string, val=changer, description=变更人}", parameters.get(2).toString());
        assertEquals("更正中", BizChangeStatusEnum.getName("B1"));
        // An unknown code gives null rather than throwing.
        assertNull(BizChangeStatusEnum.getName("X"));
    }

    @Test
    void changeResumeLogInfoWritesCompactJson() {
        ChangeResumeLogInfo info = new ChangeResumeLogInfo();
        info.setKeyId("1");
        // Unset name, flag and l keys are written as "", unlike field values, which stay null.
        assertEquals("{\"k\":\"1\",\"n\":\"\",\"f\":\"\",\"l\":\"\"}", info.formatJson());
        info.setKeyFlag("B");
        info.setLogFieldInfo("qty", new ChangeResumeLogFieldInfo("qty", "数量", "1", "2"));
        info.setLogFieldInfo("price", new ChangeResumeLogFieldInfo("price", "单价", null, "say \"9\""));
        // A second entry under qty replaces the first in place, so qty keeps first position with
        // after value 3. The null before value stays null and the quotes are escaped.
        info.setLogFieldInfo("qty", new ChangeResumeLogFieldInfo("qty", "数量", "1", "3"));
        assertEquals("{\"k\":\"1\",\"n\":\"\",\"f\":\"B\",\"l\":\"\",\"qty\":{\"k\":\"qty\",\"n\":\"数量\",\"b\":\"1\",\"a\":\"3\"},"
            + "\"price\":{\"k\":\"price\",\"n\":\"单价\",\"b\":null,\"a\":\"say \\\"9\\\"\"}}", info.formatJson());
    }
}
