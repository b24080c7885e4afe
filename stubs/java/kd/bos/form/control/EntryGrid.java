// Stand-in of the host platform: the grid of an entry on a bill's page. A cell's colour is kept
// in the page's marks as "entry[row].field".
package kd.bos.form.control;

import java.util.Map;

public class EntryGrid extends Control {

    private final Map<String, String> marks;

    public EntryGrid(String key, Map<String, String> marks) {
        super(key);
        this.marks = marks;
    }

    /** Sets the fore colour of a cell, by 0-based row; blank for none. */
    public void setCellForeColor(String fieldKey, int row, String color) {
        String cell = getKey() + "[" + row + "]." + fieldKey;
        if (color == null || color.isEmpty()) {
            marks.remove(cell);
        } else {
            marks.put(cell, color);
        }
    }
}
