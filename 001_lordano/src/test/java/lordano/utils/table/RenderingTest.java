/*
 * Tests how MaterialTableCellRenderer and HeaderTableCellRenderer style cells and how
 * GroupableTableHeader lays out nested column groups, all against one 3x3 DefaultTableModel table.
 * The renderer tests call getTableCellRendererComponent directly. They check the text, font,
 * colours, opacity and border of the returned component for each renderer type, cell position, and
 * selection or focus state. The header test nests two ColumnGroups over columns 1 and 2, then
 * checks the group lookup, the preferred size, and the inner group's size after painting.
 */
package lordano.utils.table;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

import lordano.utils.Constants;
import lordano.utils.Handler;

import org.junit.Test;

/**
 * The cell renderer's styles, and the grouped header's size and painting.
 */
public class RenderingTest {

    /**
     * Its columns keep the TableColumn default width of 75, which the header size checks rely on.
     */
    private final JTable table = new JTable(new DefaultTableModel(new Object[][] {
            {"a", "1", "x"}, {"b", "2", "y"}, {"c", "3", "z"}}, new Object[] {"A", "B", "C"}));

    /**
     * Casts to JLabel, so it serves only values shown as text; booleans are checked through the
     * raw component.
     */
    private JLabel render(MaterialTableCellRenderer r, Object value, boolean selected, boolean focus, int row, int col) {
        return (JLabel) r.getTableCellRendererComponent(table, value, selected, focus, row, col);
    }

    @Test
    public void fontsAndBackgroundsByTypeAndRow() {
        MaterialTableCellRenderer r = new MaterialTableCellRenderer(MaterialTableCellRenderer.PARAMETER);
        // In PARAMETER mode, column 0 of row 0 is a light grey cell in the true font.
        JLabel c = render(r, "a", false, false, 0, 0);
        assertEquals("a", c.getText());
        assertEquals(Constants.true_font, c.getFont());
        assertEquals(Color.lightGray, c.getBackground());
        // A non-String value shows its text, here "2.5", in the list font; row 0 takes the table
        // background and is transparent.
        c = render(r, 2.5, false, false, 0, 1);
        assertEquals("2.5", c.getText());
        assertEquals(Constants.list_font, c.getFont());
        assertEquals(table.getBackground(), c.getBackground());
        assertFalse(c.isOpaque());
        // Row 1 of the same column takes the handler's button background instead and is opaque.
        c = render(r, "2", false, false, 1, 1);
        assertEquals(Handler.instance().getButtonBackground(), c.getBackground());
        assertTrue(c.isOpaque());
        // Selection replaces both the background and the foreground with the table's selection
        // colours.
        c = render(r, "2", true, false, 1, 1);
        assertEquals(table.getSelectionBackground(), c.getBackground());
        assertEquals(table.getSelectionForeground(), c.getForeground());

        // colours set by the caller stand for the unselected ones
        r.setForeground(Color.blue);
        r.setBackground(Color.yellow);
        c = render(r, "1", false, false, 0, 1);
        assertEquals(Color.yellow, c.getBackground());
        assertEquals(Color.blue, c.getForeground());

        // TABULAR uses the title font and light grey in row 0 but the list font for row 2, column
        // 0.
        r.setType(MaterialTableCellRenderer.TABULAR);
        assertEquals(Constants.title_font, render(r, "A", false, false, 0, 2).getFont());
        assertEquals(Color.lightGray, render(r, "A", false, false, 0, 2).getBackground());
        assertEquals(Constants.list_font, render(r, "a", false, false, 2, 0).getFont());
        // ERROR puts the title font in column 0 of row 1 and the list font in column 1; RESOLUTION
        // gives row 0, column 0 the list font.
        r.setType(MaterialTableCellRenderer.ERROR);
        assertEquals(Constants.title_font, render(r, "a", false, false, 1, 0).getFont());
        assertEquals(Constants.list_font, render(r, "1", false, false, 1, 1).getFont());
        r.setType(MaterialTableCellRenderer.RESOLUTION);
        assertEquals(Constants.list_font, render(r, "a", false, false, 0, 0).getFont());
    }

    @Test
    public void booleansAreCheckBoxesAndVectorsTextWithIcon() {
        MaterialTableCellRenderer r = new MaterialTableCellRenderer(MaterialTableCellRenderer.PARAMETER);
        // A Boolean comes back as a JCheckBox checked by its value.
        Component c = r.getTableCellRendererComponent(table, Boolean.TRUE, false, false, 0, 1);
        assertTrue(((JCheckBox) c).isSelected());
        assertFalse(((JCheckBox) r.getTableCellRendererComponent(table, Boolean.FALSE, false, false, 0, 1)).isSelected());

        ImageIcon icon = new ImageIcon(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB));
        // A Vector of text then icon yields a label showing both.
        Vector v = new Vector();
        v.add("Si");
        v.add(icon);
        JLabel l = render(r, v, false, false, 0, 1);
        assertEquals("Si", l.getText());
        assertSame(icon, l.getIcon());
        assertNull(render(r, null, false, false, 0, 1).getIcon());
        // l is the same label just reused for null, so its text is now empty: the renderer hands
        // back one shared component.
        assertEquals("", l.getText());
    }

    @Test
    public void focusBorderStaysOnTheFocusedCell() {
        MaterialTableCellRenderer r = new MaterialTableCellRenderer(MaterialTableCellRenderer.PARAMETER);
        Border focus = UIManager.getBorder("Table.focusCellHighlightBorder");
        Border plain = render(r, "1", false, false, 0, 1).getBorder();
        // The focused cell takes the look-and-feel focus border and focus background.
        JLabel c = render(r, "1", false, true, 0, 1);
        assertSame(focus, c.getBorder());
        assertEquals(UIManager.getColor("Table.focusCellBackground"), c.getBackground());
        // The next unfocused cell gets its former border back, so focus does not stick.
        assertSame(plain, render(r, "2", false, false, 1, 1).getBorder());

        // a border set by the caller is the unfocused one
        Border own = new LineBorder(Color.red);
        r.setBorder(own);
        // Rendering a focused cell first checks that the caller's border still returns afterwards.
        render(r, "1", false, true, 0, 1);
        assertSame(own, render(r, "2", false, false, 1, 1).getBorder());
    }

    @Test
    public void headerRendererTakesTheHeaderStyle() {
        HeaderTableCellRenderer r = new HeaderTableCellRenderer();
        table.getTableHeader().setFont(Constants.title_font);
        // Row -1 as for a header cell; the label copies the header's font, centres its text and
        // uses the header cell border.
        JLabel c = (JLabel) r.getTableCellRendererComponent(table, "A", false, false, -1, 0);
        assertEquals("A", c.getText());
        assertEquals(Constants.title_font, c.getFont());
        assertEquals(JLabel.CENTER, c.getHorizontalAlignment());
        assertSame(UIManager.getBorder("TableHeader.cellBorder"), c.getBorder());
        Border own = new LineBorder(Color.red);
        r.setBorder(own);
        // c is the shared label, so the new border reaches it only on the next render, which also
        // clears its text for null.
        assertNotSame(own, c.getBorder());
        r.getTableCellRendererComponent(table, null, false, false, -1, 0);
        assertSame(own, c.getBorder());
        assertEquals("", c.getText());
    }

    @Test
    public void groupedHeaderSizeAndPaint() {
        TableColumnModel cm = table.getColumnModel();
        GroupableTableHeader header = new GroupableTableHeader(cm);
        ColumnGroup inner = new ColumnGroup("Range");
        inner.add(cm.getColumn(1));
        inner.add(cm.getColumn(2));
        ColumnGroup outer = new ColumnGroup("Thickness");
        outer.add(inner);
        header.addColumnGroup(outer);
        table.setTableHeader(header);

        // The groups of a column come outermost first; column 0 belongs to none, so the lookup
        // gives null.
        Enumeration groups = header.getColumnGroups(cm.getColumn(2));
        assertSame(outer, groups.nextElement());
        assertSame(inner, groups.nextElement());
        assertFalse(groups.hasMoreElements());
        assertNull(header.getColumnGroups(cm.getColumn(0)));
        // Building the header fitted every column with a HeaderTableCellRenderer.
        assertTrue(cm.getColumn(0).getHeaderRenderer() instanceof HeaderTableCellRenderer);

        // a column header under two group bands, all of one text height
        int line = cm.getColumn(0).getHeaderRenderer()
                .getTableCellRendererComponent(table, "A", false, false, -1, 0).getPreferredSize().height;
        Dimension size = header.getPreferredSize();
        // Columns 1 and 2 sit under two group bands plus their own header, so three text lines
        // make up the height.
        assertEquals(3 * line, size.height);
        // Three columns at width 75, each with one column margin.
        assertEquals(3 * 75 + 3 * cm.getColumnMargin(), size.width);

        // The header needs a size before painting; painting into an image of that size must throw
        // nothing.
        header.setSize(size);
        BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setClip(0, 0, size.width, size.height);
        header.paint(g);
        g.dispose();
        // The inner group spans two columns plus their margins and one text line.
        assertEquals(new Dimension(2 * (75 + cm.getColumnMargin()), line), inner.getSize(table));
    }
}
