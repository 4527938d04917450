/*
 * Draws Boolean cells as one centred check box, reused for every cell of the table.
 */
package lordano.utils.table;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Shows a Boolean cell as a centred check box in the table's colours.
 */
public class CheckBoxRenderer extends JCheckBox implements TableCellRenderer {

    private static final long serialVersionUID = 1L;

    public CheckBoxRenderer() {
        super();
        setHorizontalAlignment(CENTER);
    }

    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected, boolean hasFocus, int row, int column) {
        // The one instance serves every cell, so both colours are set on each call or a selected
        // row's colours would carry over.
        if (isSelected) {
            setForeground(table.getSelectionForeground());
            setBackground(table.getSelectionBackground());
        } else {
            setForeground(table.getForeground());
            setBackground(table.getBackground());
        }
        // Null or any non-Boolean value shows unchecked.
        setSelected(Boolean.TRUE.equals(value));
        return this;
    }
}
