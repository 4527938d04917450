/*
 * Renders each table header cell as one shared, opaque, centred label, taking the foreground,
 * background and font from the table's header when both the table and its header are non-null. A
 * border passed to setBorder is only stored. Each render call applies it, or the look-and-feel's
 * "TableHeader.cellBorder" when none is stored.
 */
package lordano.utils.table;

import java.awt.Component;
import java.io.Serializable;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

public class HeaderTableCellRenderer
      extends JLabel
      implements Serializable, TableCellRenderer {
   private Border m_border = null;
   
   public HeaderTableCellRenderer() {
      super();
      setOpaque(true);
   }
   
   /**
    * Overrides the inherited setter without calling it, so the stored border reaches the label
    * only during rendering; storing null brings back the look-and-feel border.
    */
   public void setBorder(Border border) {
      m_border = border;
   }
   
   public Component getTableCellRendererComponent(JTable table, Object value,
                                                  boolean isSelected, boolean hasFocus, int row, int column)
   {
      
      JTableHeader header = null;
      if (table != null && (header = table.getTableHeader()) != null) {
         setForeground(header.getForeground());
         setBackground(header.getBackground());
         setFont(header.getFont());
      }
      
      setText((value == null) ? "" : value.toString());
      
      if (m_border == null) {
         super.setBorder(UIManager.getBorder("TableHeader.cellBorder"));
      } else {
         super.setBorder(m_border);
      }
      
      setHorizontalAlignment(JLabel.CENTER);
      
      return this;
   }
}
