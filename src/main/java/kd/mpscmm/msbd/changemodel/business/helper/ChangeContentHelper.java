package kd.mpscmm.msbd.changemodel.business.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;

/**
 * Marks the changed fields of a bill on its page: header fields and entry cells get a fore
 * colour. The map is the one XlogHelper.getLogFieldsMap gives: entry key ("HEAD" for the header)
 * → row id ("0" for the header) → field keys.
 */
public class ChangeContentHelper {

    /**
     * 变更字段标记颜色
     */
    private static final String MARK_COLOR = "#FF0000";

    public static void markChangeField(IFormView view, Map<String, Map<String, List<String>>> logFieldsMap) {
        setFieldColor(view, logFieldsMap, MARK_COLOR);
    }

    public static void clearChangeFieldMark(IFormView view, Map<String, Map<String, List<String>>> logFieldsMap) {
        setFieldColor(view, logFieldsMap, "");
    }

    private static void setFieldColor(IFormView view, Map<String, Map<String, List<String>>> logFieldsMap,
        String color) {
        if (view == null || logFieldsMap == null) {
            return;
        }
        Map<String, Integer> rowLines = new HashMap<>(8);
        XBillLogHelper.putRowLines(view.getModel().getDataEntity(true), rowLines);
        for (Map.Entry<String, Map<String, List<String>>> entry : logFieldsMap.entrySet()) {
            Control grid = view.getControl(entry.getKey());
            for (Map.Entry<String, List<String>> row : entry.getValue().entrySet()) {
                boolean isHead = "HEAD".equals(entry.getKey()) || "0".equals(row.getKey());
                // Rows no longer on the bill, such as cancelled ones, have no cell to mark.
                Integer rowLine = rowLines.get(row.getKey());
                for (String field : row.getValue()) {
                    if (StringUtils.isBlank(field)) {
                        continue;
                    }
                    if (isHead) {
                        view.updateControlMetadata(field, Collections.singletonMap("fc", color));
                    } else if (rowLine != null && grid instanceof EntryGrid) {
                        ((EntryGrid)grid).setCellForeColor(field, rowLine - 1, color);
                    }
                }
            }
        }
    }
}
