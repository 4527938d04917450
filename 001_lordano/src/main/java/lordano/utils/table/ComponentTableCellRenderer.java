package lordano.utils.table;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A default table cell renderer that can also show cells holding a Component. What the
 * constructor's flag was meant for is not known from these files: here it means no more than the
 * class name and its one caller imply. When true, a Component value is drawn as itself; when
 * false, as MaterialTableCellRenderer.UIResource passes it, this is a plain
 * DefaultTableCellRenderer.
 */
public class ComponentTableCellRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = 1L;

    private boolean m_showComponents;

    public ComponentTableCellRenderer(boolean showComponents) {
        super();
        m_showComponents = showComponents;
    }

    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected, boolean hasFocus, int row, int column) {
        if (m_showComponents && value instanceof Component)
            return (Component) value;
        return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    }
}
