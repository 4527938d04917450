package lordano.utils.table;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * A header text over a run of columns and nested groups, painted by GroupableTableHeaderUI as a
 * band above its members' header cells.
 */
public class ColumnGroup
{
    private TableCellRenderer m_renderer = new HeaderTableCellRenderer();
    // members: TableColumn or ColumnGroup, in display order
    private Vector m_members = new Vector();
    private String m_text;
    private int m_margin = 0;

    public ColumnGroup(String text)
    {
        m_text = text;
    }

    /**
     * Adds a TableColumn or a nested ColumnGroup.
     */
    public void add(Object member)
    {
        if (member != null)
            m_members.addElement(member);
    }

    /**
     * The groups from this one down to the one holding the column, outermost first, added to
     * path; null when the column is not under this group.
     */
    public Vector getColumnGroups(TableColumn column, Vector path)
    {
        path.addElement(this);
        if (m_members.contains(column))
            return path;
        Enumeration e = m_members.elements();
        while (e.hasMoreElements())
        {
            Object member = e.nextElement();
            if (member instanceof ColumnGroup)
            {
                Vector found = ((ColumnGroup)member).getColumnGroups(column, (Vector)path.clone());
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    public TableCellRenderer getHeaderRenderer()
    {
        return m_renderer;
    }

    public Object getHeaderValue()
    {
        return m_text;
    }

    /**
     * Width: the widths of the member columns plus one margin each; height: the preferred height
     * of the group's rendered header text.
     */
    public Dimension getSize(JTable table)
    {
        Component comp = m_renderer.getTableCellRendererComponent(table, getHeaderValue(), false, false, -1, -1);
        int height = comp.getPreferredSize().height;
        int width = 0;
        Enumeration e = m_members.elements();
        while (e.hasMoreElements())
        {
            Object member = e.nextElement();
            if (member instanceof TableColumn)
                width += ((TableColumn)member).getWidth() + m_margin;
            else
                width += ((ColumnGroup)member).getSize(table).width;
        }
        return new Dimension(width, height);
    }

    /**
     * Sets the margin of this group and its nested groups.
     */
    public void setColumnMargin(int margin)
    {
        m_margin = margin;
        Enumeration e = m_members.elements();
        while (e.hasMoreElements())
        {
            Object member = e.nextElement();
            if (member instanceof ColumnGroup)
                ((ColumnGroup)member).setColumnMargin(margin);
        }
    }
}
