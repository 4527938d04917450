package lordano.utils.table;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.event.TableColumnModelEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * A table header whose columns can sit under column groups, painted by GroupableTableHeaderUI.
 * That UI uses each column's own header renderer, so every column without one gets a
 * HeaderTableCellRenderer. Columns cannot be dragged, since a group spans adjacent columns.
 */
public class GroupableTableHeader
    extends JTableHeader
{
    private static final long serialVersionUID = 1L;

    // top-level groups; created on the first add, as JTableHeader's constructor runs before
    // field initialisers
    private Vector m_groups;

    public GroupableTableHeader(TableColumnModel model)
    {
        super(model);
        setReorderingAllowed(false);
    }

    /**
     * Keeps the grouping UI across look-and-feel changes.
     */
    public void updateUI()
    {
        setUI(new GroupableTableHeaderUI());
    }

    public void setColumnModel(TableColumnModel model)
    {
        super.setColumnModel(model);
        Enumeration e = model.getColumns();
        while (e.hasMoreElements())
            setDefaultHeaderRenderer((TableColumn)e.nextElement());
    }

    public void columnAdded(TableColumnModelEvent e)
    {
        setDefaultHeaderRenderer(getColumnModel().getColumn(e.getToIndex()));
        super.columnAdded(e);
    }

    private void setDefaultHeaderRenderer(TableColumn column)
    {
        if (column.getHeaderRenderer() == null)
            column.setHeaderRenderer(new HeaderTableCellRenderer());
    }

    public void addColumnGroup(ColumnGroup group)
    {
        if (m_groups == null)
            m_groups = new Vector();
        m_groups.addElement(group);
    }

    /**
     * The groups over the column, outermost first, or null when it is in none.
     */
    public Enumeration getColumnGroups(TableColumn column)
    {
        if (m_groups == null)
            return null;
        Enumeration e = m_groups.elements();
        while (e.hasMoreElements())
        {
            Vector path = ((ColumnGroup)e.nextElement()).getColumnGroups(column, new Vector());
            if (path != null)
                return path.elements();
        }
        return null;
    }

    /**
     * Hands the column model's margin to the groups.
     */
    public void setColumnMargin()
    {
        if (m_groups == null)
            return;
        int margin = getColumnModel().getColumnMargin();
        Enumeration e = m_groups.elements();
        while (e.hasMoreElements())
            ((ColumnGroup)e.nextElement()).setColumnMargin(margin);
    }
}
