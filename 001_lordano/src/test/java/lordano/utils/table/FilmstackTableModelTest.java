/*
 * Checks how FilmstackTableModel lays out a filmstack as rows, from the top layer down to the
 * substrate. It converts each thickness between the layer's own unit and nm and writes edits back
 * into the layer parameters. Each edit fires a property change, which the listener from setUp
 * records by name, so parameter events can be counted apart from whole-filmstack events. Table
 * model events are checked as well, to tell a single-cell redraw from a full one.
 */
package lordano.utils.table;

import static org.junit.Assert.*;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.GradedLayer;
import lordano.core.Ellipsometry.Homogen;
import lordano.core.Ellipsometry.Layer;
import lordano.core.Ellipsometry.Material;
import lordano.core.Ellipsometry.StepProfile;
import lordano.core.Ellipsometry.Thickness;
import lordano.core.Math.Parameter;

import org.junit.Before;
import org.junit.Test;

/**
 * The filmstack table on a substrate with an oxide held in Angstrom (row 1) under a graded top
 * layer in nm (row 0).
 */
public class FilmstackTableModelTest {

    private FilmStack fs;
    private Layer oxide;
    private Layer top;
    private FilmstackTableModel model;
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() {
        // Builds an oxide of 1000 Angstrom with limits 500–2000 and targets 900–1100 on an Si
        // substrate, then a two-step graded layer of 50 nm on top. The layer added last is the top
        // row, row 0.
        fs = new FilmStack(new Material("Si"));
        oxide = new Homogen(new Material("SiO2"), new Thickness(1000, Thickness.ANGSTROM));
        Parameter t = oxide.getThicknessParam();
        t.setConstraintMin(500);
        t.setConstraintMax(2000);
        t.setTargetConstraintMin(900);
        t.setTargetConstraintMax(1100);
        fs.addLayer(oxide);
        top = new GradedLayer(new Material("SiGe"), new Thickness(50, Thickness.NM),
                new StepProfile(new double[] {0.1, 0.3}), 2);
        fs.addLayer(top);
        model = new FilmstackTableModel(fs);
        PropertyChangeListener l = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                events.add(e.getPropertyName());
            }
        };
        // One listener serves both property names, so events keeps their kinds and order in a
        // single list.
        model.addPropertyChangeListener(FilmstackTableModel.PARAMETER_CHANGE_PROPERTY, l);
        model.addPropertyChangeListener(FilmstackTableModel.FILMSTACK_CHANGE_PROPERTY, l);
    }

    @Test
    public void showsAndEditsTheFilmstack() {
        assertEquals(3, model.getRowCount());
        assertEquals(9, model.getColumnCount());
        // Layer numbers count up from the substrate, so the top row shows the highest number.
        assertEquals("2", model.getValueAt(0, FilmstackTableModel.LAYER));
        assertEquals("SiGe", model.getValueAt(0, FilmstackTableModel.MATERIAL));
        assertEquals("1", model.getValueAt(1, FilmstackTableModel.LAYER));
        assertEquals("Substrate", model.getValueAt(2, FilmstackTableModel.LAYER));
        assertEquals("Si", model.getValueAt(2, FilmstackTableModel.MATERIAL));
        // The substrate row has an empty thickness and a null calculate value.
        assertEquals("", model.getValueAt(2, FilmstackTableModel.THICKNESS));
        assertNull(model.getValueAt(2, FilmstackTableModel.CALCULATE));

        // the Angstrom layer in nm, in every thickness column
        assertEquals("100", model.getValueAt(1, FilmstackTableModel.THICKNESS));
        // 1000 Angstrom divided by 10 is 100 nm, and the limits 500/2000 and targets 900/1100
        // likewise show as 50/200 and 90/110.
        assertEquals("50", model.getValueAt(1, FilmstackTableModel.MIN));
        assertEquals("200", model.getValueAt(1, FilmstackTableModel.MAX));
        assertEquals("90", model.getValueAt(1, FilmstackTableModel.MIN_TD));
        assertEquals("110", model.getValueAt(1, FilmstackTableModel.MAX_TD));

        // edits in nm go back in Angstrom
        model.setValueAt("60", 1, FilmstackTableModel.MIN);
        model.setValueAt("150", 1, FilmstackTableModel.MAX);
        model.setValueAt("95", 1, FilmstackTableModel.MIN_TD);
        model.setValueAt("105", 1, FilmstackTableModel.MAX_TD);
        model.setValueAt("120", 1, FilmstackTableModel.THICKNESS);
        Parameter t = oxide.getThicknessParam();
        // Each nm entry is multiplied by 10 for the Angstrom layer: 60→600, 150→1500, 95→950,
        // 105→1050 and 120→1200; reading MIN back gives 60, so the round trip holds.
        assertEquals(600, t.getConstraintMin(), 1e-9);
        assertEquals(1500, t.getConstraintMax(), 1e-9);
        assertEquals(950, t.getTargetConstraintMin(), 1e-9);
        assertEquals(1050, t.getTargetConstraintMax(), 1e-9);
        assertEquals(1200, t.getValue(), 1e-9);
        assertEquals("60", model.getValueAt(1, FilmstackTableModel.MIN));

        // Solve sets calculate and displayed together
        model.setValueAt(Boolean.TRUE, 0, FilmstackTableModel.CALCULATE);
        // Solve on the top layer changes only that layer's thickness parameter; the oxide stays
        // off.
        assertTrue(top.getThicknessParam().isCalculate());
        assertTrue(top.getThicknessParam().isDisplayed());
        assertEquals(Boolean.TRUE, model.getValueAt(0, FilmstackTableModel.CALCULATE));
        assertFalse(oxide.getThicknessParam().isCalculate());
        model.setValueAt(Boolean.FALSE, 0, FilmstackTableModel.CALCULATE);
        assertFalse(top.getThicknessParam().isDisplayed());
        // Seven parameter events: five thickness edits plus two Solve toggles, none of them a
        // filmstack change.
        assertEquals(7, events.size());
        assertFalse(events.contains(FilmstackTableModel.FILMSTACK_CHANGE_PROPERTY));
    }

    @Test
    public void onlyLayerCellsFromThicknessOnAreEditable() {
        // On layer rows the columns before THICKNESS are read-only, and no cell of the substrate
        // row is editable.
        for (int col = 0; col < 9; col++) {
            assertEquals(col >= FilmstackTableModel.THICKNESS, model.isCellEditable(0, col));
            assertFalse(model.isCellEditable(2, col));
        }
        // Writes to read-only cells are dropped: the substrate thickness stays empty, the material
        // name stays as it was, and no event fires.
        model.setValueAt("7", 2, FilmstackTableModel.THICKNESS);
        model.setValueAt("X", 1, FilmstackTableModel.MATERIAL);
        assertEquals("", model.getValueAt(2, FilmstackTableModel.THICKNESS));
        assertEquals("SiO2", model.getValueAt(1, FilmstackTableModel.MATERIAL));
        assertTrue(events.isEmpty());
    }

    @Test
    public void thicknessPastTheCoherenceLimitLocksSolveAndSetsTheFlag() {
        final List<TableModelEvent> changes = new ArrayList<TableModelEvent>();
        model.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                changes.add(e);
            }
        });
        // Solve is switched on first so that the later lock can be seen turning it off; at this
        // point the flag cell is still null.
        model.setValueAt(Boolean.TRUE, 1, FilmstackTableModel.CALCULATE);
        assertNull(model.getValueAt(1, FilmstackTableModel.FLAG));
        // Clearing both records leaves only what the thickness edits below cause.
        changes.clear();
        events.clear();

        // within the limit only the cell is redrawn
        model.setValueAt("9000", 1, FilmstackTableModel.THICKNESS);
        // 9000 nm is 90000 Angstrom; this fires one event for the single cell (row 1, THICKNESS),
        // and Solve stays editable.
        assertEquals(1, changes.size());
        assertEquals(1, changes.get(0).getFirstRow());
        assertEquals(FilmstackTableModel.THICKNESS, changes.get(0).getColumn());
        assertTrue(model.isCellEditable(1, FilmstackTableModel.CALCULATE));

        // 12000 nm is stored as 120000 Angstrom, past the coherence limit: the layer becomes
        // incoherent, and Solve is forced off and locked.
        model.setValueAt("12000", 1, FilmstackTableModel.THICKNESS);
        assertEquals(120000, oxide.getThicknessParam().getValue(), 1e-6);
        assertTrue(oxide.isInCoherent());
        assertEquals(Boolean.FALSE, model.getValueAt(1, FilmstackTableModel.CALCULATE));
        assertFalse(model.isCellEditable(1, FilmstackTableModel.CALCULATE));
        // The second table event spans all columns and rows up to Integer.MAX_VALUE, the shape of
        // a full data change, because more than the edited cell changed.
        assertEquals(TableModelEvent.ALL_COLUMNS, changes.get(1).getColumn());
        assertEquals(Integer.MAX_VALUE, changes.get(1).getLastRow());
        // Three events since the clear, one more than the two edits made.
        assertEquals(3, events.size());
        ImageIcon flag = (ImageIcon) model.getValueAt(1, FilmstackTableModel.FLAG);
        // The icon's description holds its image location, so only the file name ending is
        // checked.
        assertTrue(flag.getDescription().endsWith("ic.gif"));

        // the incoherence icon wins over the search type; the substrate has none
        oxide.setSearchType(1);
        top.setSearchType(2);
        assertTrue(((ImageIcon) model.getValueAt(1, FilmstackTableModel.FLAG)).getDescription().endsWith("ic.gif"));
        // The coherent top layer shows the icon for its search type.
        assertTrue(((ImageIcon) model.getValueAt(0, FilmstackTableModel.FLAG)).getDescription().endsWith("order_mini.gif"));
        assertNull(model.getValueAt(2, FilmstackTableModel.FLAG));
    }

    @Test
    public void setFilmstackRebuildsTheRowsAndTellsListeners() {
        // A bare substrate gives one row. The model keeps the new stack object and fires one
        // FILMSTACK_CHANGE_PROPERTY event and no parameter events.
        FilmStack other = new FilmStack(new Material("GaAs"));
        model.setFilmstack(other);
        assertEquals(1, model.getRowCount());
        assertEquals("GaAs", model.getValueAt(0, FilmstackTableModel.MATERIAL));
        assertSame(other, model.getFilmstack());
        assertEquals(1, events.size());
        assertEquals(FilmstackTableModel.FILMSTACK_CHANGE_PROPERTY, events.get(0));
    }
}
