/*
 * Paints and sizes a table header in which columns can sit under stacked group headers. paint
 * walks the columns from left to right. For each column it paints the groups returned by the
 * header's getColumnGroups, stacked top down in enumeration order, then paints the column's own
 * header in the height left below them. A group's rectangle is fixed the first time one of its
 * columns is reached and cached for that paint call, so a group spanning several columns is drawn
 * from its first column's position. Every method casts the header to GroupableTableHeader, so this
 * UI works only on such a header.
 */
package lordano.utils.table;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicTableHeaderUI;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class GroupableTableHeaderUI
    extends BasicTableHeaderUI 
{
    // paints the header with the group columns if any.
    public void paint(Graphics g, JComponent c)
    {
        Rectangle clipBounds = g.getClipBounds();
        if (header.getColumnModel() == null)
            return;
        
	((GroupableTableHeader)header).setColumnMargin();
        int column = 0;
        Dimension size = header.getSize();
        Rectangle cellRect = new Rectangle(0, 0, size.width, size.height);
        // Group rectangles keyed by group, rebuilt on every paint.
        Hashtable h = new Hashtable();
        int columnMargin = header.getColumnModel().getColumnMargin();
        
        Enumeration enumeration = header.getColumnModel().getColumns();
        while (enumeration.hasMoreElements())
        {
            // paint each cell in header list
            cellRect.height = size.height;
            cellRect.y = 0;
            TableColumn aColumn = (TableColumn)enumeration.nextElement();
            Enumeration cGroups = ((GroupableTableHeader)header).getColumnGroups(aColumn);
            if (cGroups != null)
            {
                // Compute height for this group
                int groupHeight = 0;
                while (cGroups.hasMoreElements())
                {
                    ColumnGroup cGroup = (ColumnGroup)cGroups.nextElement();
                    Rectangle groupRect = (Rectangle)h.get(cGroup);
                    if (groupRect == null)
                    {
                        // A new group starts at the current column's left edge and below any
                        // groups already stacked above it; its size comes from the group itself.
                        groupRect = new Rectangle(cellRect);
                        Dimension d = cGroup.getSize(header.getTable());
                        groupRect.width = d.width;
                        groupRect.height = d.height;
                        h.put(cGroup, groupRect);
                    }
                    TableCellRenderer renderer = cGroup.getHeaderRenderer();
                    Component comp = renderer.getTableCellRendererComponent(header.getTable(), cGroup.getHeaderValue(), false, false, -1, -1);
                    rendererPane.add(comp);
                    // A group is painted again for each of its member columns, at the same cached
                    // rectangle, and without a clip test.
                    rendererPane.paintComponent(g, comp, header, groupRect.x, groupRect.y, groupRect.width, groupRect.height, true);
                    groupHeight += groupRect.height;
                    // Each group pushes the column's own cell down. With a 40 pixel header and one
                    // 20 pixel group, the column header is drawn at y 20 with height 20.
                    cellRect.height = size.height - groupHeight;
                    cellRect.y = groupHeight;
                }
            }
            // Each cell includes the column margin, and x advances by that width, so cells follow
            // the column model's layout.
            cellRect.width = aColumn.getWidth() + columnMargin;
            // Only column cells that intersect the clip are painted, but column still counts every
            // column, so the renderer gets the right index.
            if (cellRect.intersects(clipBounds))
            {
                TableColumn currentAColumn = header.getColumnModel().getColumn(column);
                TableCellRenderer renderer = currentAColumn.getHeaderRenderer();
                Component comp = renderer.getTableCellRendererComponent(header.getTable(), currentAColumn.getHeaderValue(), false, false, -1, column);
                rendererPane.add(comp);
                rendererPane.paintComponent(g, comp, header, cellRect.x, cellRect.y, cellRect.width, cellRect.height, true);
            }
            cellRect.x += cellRect.width;
            column++;
        }
    }

    /**
     * The height is the tallest stack over all columns: a column's preferred header height plus
     * the heights of all its groups.
     */
    private int getColumnHeaderHeight()
    {
        int height = 0;
        
        // compute it from the preferredSize of each column header
        TableColumnModel columnModel = header.getColumnModel();
        // For each column
        for (int column = 0; column < columnModel.getColumnCount(); column++)
        {
            TableColumn aColumn = columnModel.getColumn(column);
            TableCellRenderer renderer = aColumn.getHeaderRenderer();
            Component comp = renderer.getTableCellRendererComponent(header.getTable(), aColumn.getHeaderValue(), false, false, -1, column);
            int cHeight = comp.getPreferredSize().height;

            // Check if this column is a part of any group
            Enumeration enumeration = ((GroupableTableHeader)header).getColumnGroups(aColumn);
            if (enumeration != null)
            {
                while (enumeration.hasMoreElements())
                {
                    ColumnGroup cGroup = (ColumnGroup)enumeration.nextElement();
                    Dimension d = cGroup.getSize(header.getTable());
                    cHeight += d.height;
                }
            }
            height = Math.max(height, cHeight);
        }
        return height;
    }

    public Dimension getPreferredSize(JComponent c)
    {
        // The width is summed in a long and clamped to Integer.MAX_VALUE, so many wide columns
        // cannot overflow the int in the Dimension.
        long width = 0;
        Enumeration enumeration = header.getColumnModel().getColumns();
        while (enumeration.hasMoreElements())
        {
            TableColumn aColumn = (TableColumn)enumeration.nextElement();
            width = width + aColumn.getPreferredWidth();
        }
        
        TableColumnModel columnModel = header.getColumnModel();
        // One margin per column is added, matching the margin that paint adds to each cell.
        int marginWidth = columnModel.getColumnMargin() * ( columnModel.getColumnCount() );
        
        width = width + marginWidth;
        
        if (width > Integer.MAX_VALUE)
            width = Integer.MAX_VALUE;
        
        return new Dimension((int)width, getColumnHeaderHeight());
    }
}
