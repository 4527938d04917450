/*
 * Renders material table cells as one shared label whose fonts and shading depend on a type
 * string. TABULAR highlights row 0, ERROR uses the title font in column 0, and RESOLUTION uses the
 * list font throughout. Any other type, PARAMETER included, shades column 0 and uses the symbol
 * font there. Boolean cells are handed to a fresh CheckBoxRenderer. Colors set through
 * setForeground and setBackground are remembered as the unselected colors, while the render method
 * writes through super so per-cell changes don't overwrite them.
 */
package lordano.utils.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

public class MaterialTableCellRenderer extends JLabel implements Serializable, TableCellRenderer {

    public static final String TABULAR = "Tabular";
    public static final String PARAMETER = "Parameter";
    public static final String ERROR = "Error";
    public static final String RESOLUTION = "Resolution";

    protected Border noFocusBorder;

    private Color unselectedForeground;

    private Color unselectedBackground;

    private String m_matType;

    /**
     * Fonts are read from Constants once, when the renderer is built.
     */
    private Font title_fnt = Constants.title_font;
    private Font symbol_font = Constants.true_font;
    private Font list_font = Constants.list_font;

    public MaterialTableCellRenderer(String matType) {
        super();
        noFocusBorder = new EmptyBorder(1, 1, 1, 1);
        super.setBorder(noFocusBorder);
        setOpaque(true);
        m_matType = matType;
    }

    public void setType(String matType) {
        m_matType = matType;
    }

    public void setForeground(Color c) {
        super.setForeground(c);
        unselectedForeground = c;
    }

    public void setBackground(Color c) {
        super.setBackground(c);
        unselectedBackground = c;
    }

    public void setBorder(Border b) {
        super.setBorder(b);
        noFocusBorder = b;
    }

    /**
     * Clearing the remembered colors after a look-and-feel change makes cells fall back to the
     * table's own colors.
     */
    public void updateUI() {
        super.updateUI();
        setForeground(null);
        setBackground(null);
    }

    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected, boolean hasFocus, int row, int column) {
        // check whether cell is Boolean instance
        if (value instanceof Boolean) {
            CheckBoxRenderer cb = new CheckBoxRenderer();
            return cb.getTableCellRendererComponent(table, value, isSelected,
                    hasFocus, row, column);
        }
        if (isSelected) {
            super.setForeground(table.getSelectionForeground());
            super.setBackground(table.getSelectionBackground());
        } else {
            super.setForeground((unselectedForeground != null) ? unselectedForeground
                    : table.getForeground());
            // Unselected rows alternate: rows for which UtilsLeo.even is false use the Handler's
            // button background, and the others use the remembered or table background.
            super.setBackground(!UtilsLeo.even(row) ? Handler.instance().getButtonBackground() : (unselectedBackground != null) ? unselectedBackground
                    : table.getBackground());
        }
        if (m_matType.equals(TABULAR)) {
            if (row == 0) {
                setFont(title_fnt);
                // The light gray goes through super.setBackground, so the remembered unselected
                // background stays intact for the next cell.
                super.setBackground(Color.lightGray);
            } else {
                setFont(list_font);
            }
        } else if (m_matType.equals(ERROR)) {
            if (column == 0) {
                setFont(title_fnt);
            } else
                setFont(list_font);
        } else if (m_matType.equals(RESOLUTION)) {
            setFont(list_font);
        } else {
            if (column == 0) {
                setFont(symbol_font);
                super.setBackground(Color.lightGray);
            } else {
                setFont(list_font);
            }
        }
        if (hasFocus) {
            super.setBorder(UIManager
                    .getBorder("Table.focusCellHighlightBorder"));
            // Editable focused cells take the look-and-feel focus colors, replacing the shading
            // chosen above.
            if (table.isCellEditable(row, column)) {
                super.setForeground(UIManager
                        .getColor("Table.focusCellForeground"));
                super.setBackground(UIManager
                        .getColor("Table.focusCellBackground"));
            }
        } else {
            super.setBorder(noFocusBorder);
        }
        // A Vector value carries the label text at index 0 and an Icon at index 1.
        if (value instanceof Vector) {
            setText((String) ((Vector)value).elementAt(0));
            setIcon((Icon) ((Vector)value).elementAt(1));
        } else {
            setValue(value);
        }
        setHorizontalAlignment(CENTER);
        // When the cell color equals an opaque table's background, the label turns transparent and
        // lets the table paint behind it.
        Color bg = getBackground();
        boolean colorMatch = (bg != null) && (bg.equals(table.getBackground()))
                && table.isOpaque();
        setOpaque(!colorMatch);
        return this;
    }

    /**
     * Left empty, like the repaint overrides below, so stamping the label for each cell queues no
     * layout or repaint work.
     */
    public void validate() {
    }

    public void revalidate() {
    }

    public void repaint(long tm, int x, int y, int width, int height) {
    }

    public void repaint(Rectangle r) {
    }

    /**
     * Overridden to forward only "text" property changes.
     */
    protected void firePropertyChange(String propertyName, Object oldValue,
                                      Object newValue) {
        // Strings get interned...
        if (propertyName == "text") {
            super.firePropertyChange(propertyName, oldValue, newValue);
        }
    }

    /**
     * Overridden to do nothing.
     */
    public void firePropertyChange(String propertyName, boolean oldValue,
                                   boolean newValue) {
    }

    /**
     * Also clears any icon that an earlier Vector cell left on the shared label.
     */
    protected void setValue(Object value) {
        setText((value == null) ? "" : value.toString());
        setIcon(null);
    }

    /**
     * Marks a renderer as installed by the look and feel through javax.swing.plaf.UIResource; it
     * extends ComponentTableCellRenderer, not the enclosing class.
     */
    public static class UIResource extends ComponentTableCellRenderer
            implements javax.swing.plaf.UIResource {
        public UIResource() {
            super(false);
        }
    }
}
