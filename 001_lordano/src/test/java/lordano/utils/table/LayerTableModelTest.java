/*
 * Checks LayerTableModel, which lists one layer's composition profile as rows: a profile type row,
 * a node count row, then the profile's own rows. Column 1 is edited as text and written to the
 * profile parameters. Editing the node count regrades the layer and rebuilds the rows. A Calculate
 * column appears only for graded layers, and only after setCalculate(true). graded() builds each
 * graded layer of 1000 Angstrom over an Si substrate.
 */
package lordano.utils.table;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.GradedLayer;
import lordano.core.Ellipsometry.Homogen;
import lordano.core.Ellipsometry.Material;
import lordano.core.Ellipsometry.PolynomProfile;
import lordano.core.Ellipsometry.Profile;
import lordano.core.Ellipsometry.StepProfile;
import lordano.core.Ellipsometry.Thickness;
import lordano.core.Math.Parameter;

import org.junit.Test;

/**
 * The layer table of uniform, step and polynomial profiles.
 */
public class LayerTableModelTest {

    private static GradedLayer graded(Profile profile, int grades) {
        GradedLayer layer = new GradedLayer(new Material("SiGe"), new Thickness(1000, Thickness.ANGSTROM), profile, grades);
        // The stack is thrown away; the layer only needs a substrate beneath it.
        new FilmStack(new Material("Si")).addLayer(layer);
        return layer;
    }

    /**
     * Collects one column from top to bottom for whole-column comparisons.
     */
    private static List<Object> column(LayerTableModel model, int col) {
        List<Object> ret = new ArrayList<Object>();
        for (int r = 0; r < model.getRowCount(); r++)
            ret.add(model.getValueAt(r, col));
        return ret;
    }

    /**
     * Copies the values, nulls included, into an ArrayList that equals can compare with column().
     */
    private static List<Object> list(Object... values) {
        List<Object> ret = new ArrayList<Object>();
        for (Object v : values)
            ret.add(v);
        return ret;
    }

    @Test
    public void showsAndEditsAStepProfile() {
        GradedLayer layer = graded(new StepProfile(new double[] {0.1, 0.2, 0.3, 0.4}), 4);
        LayerTableModel model = new LayerTableModel(layer);
        assertFalse(model.isUniformProfile());
        assertEquals(6, model.getRowCount());
        // Parameters run top first: the highest index is marked Top, so with four nodes row r maps
        // to parameter index 5 − r.
        assertEquals(list("Profile Type", "Number Nodes", "1_X4(Top)", "1_X3", "1_X2", "1_X1"), column(model, 0));
        // 1000 Angstrom is 100 nm, so with four nodes each row sits 100 / 4 = 25 nm below the one
        // above.
        assertEquals(list("Step", "4", "0.4", "0.3", "0.2", "0.1"), column(model, 1));
        // depths in nm down from the 100 nm top
        assertEquals(list(null, null, "100", "75", "50", "25"), column(model, 2));

        // Row 3 is index 2 and row 5 is index 0, which is where 0.35 and 0.15 land.
        model.setValueAt("0.35", 3, 1);
        model.setValueAt("0.15", 5, 1);
        Parameter[] p = layer.getProfile().getParameters();
        assertEquals(0.35, p[2].getValue(), 1e-12);
        assertEquals(0.15, p[0].getValue(), 1e-12);

        final List<TableModelEvent> changes = new ArrayList<TableModelEvent>();
        model.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                changes.add(e);
            }
        });
        // Raising the nodes from 4 to 6 regrades the layer and adds two rows. The listener gets a
        // structure change, with first row HEADER_ROW.
        model.setValueAt("6", 1, 1);
        assertEquals(6, layer.getNumGrades());
        assertEquals(6, layer.getProfile().getSize());
        assertEquals(8, model.getRowCount());
        assertEquals(TableModelEvent.HEADER_ROW, changes.get(0).getFirstRow());
        // The old values keep their places from the bottom, with 0.15, 0.2, 0.35 and 0.4 on X1–X4,
        // and the two new top nodes repeat the old top value 0.4.
        assertEquals(list("Step", "6", "0.4", "0.4", "0.4", "0.35", "0.2", "0.15"), column(model, 1));
        assertEquals("1_X6(Top)", model.getValueAt(2, 0));

        // a step profile of one or two steps still has four rows
        assertEquals(4, new LayerTableModel(graded(new StepProfile(new double[] {0.5}), 1)).getRowCount());
    }

    @Test
    public void showsEveryCoefficientOfAPolynomialProfile() {
        // The composition runs from 0.2 at the bottom to 0.6 at the top, with three coefficients:
        // two composition rows (top first) and then one row per coefficient, 7 in all.
        GradedLayer layer = graded(new PolynomProfile(0.2, 0.6, new double[] {1.0, -0.5, 0.25}), 10);
        LayerTableModel model = new LayerTableModel(layer);
        assertEquals(7, model.getRowCount());
        assertEquals(list("Profile Type", "Number Nodes", "Top Composition, Xtop", "Bottom Composition, Xbottom",
                "1_C1", "1_C2", "1_C3"), column(model, 0));
        assertEquals(list("Polynomial", "10", "0.6", "0.2", "1", "-0.5", "0.25"), column(model, 1));

        // Row 2 is the top composition, parameter index 1; row 6 is the third coefficient. The
        // node count doesn't change the rows of a polynomial, which stay at 7.
        model.setValueAt("0.285", 2, 1);
        model.setValueAt("0.125", 6, 1);
        model.setValueAt("12", 1, 1);
        PolynomProfile pr = (PolynomProfile) layer.getProfile();
        assertEquals(0.285, pr.getParameters()[1].getValue(), 1e-12);
        // the typed value rounds half up to 2 digits
        assertEquals("0.29", model.getValueAt(2, 1));
        assertEquals(0.125, pr.getCoefficients()[2].getValue(), 1e-12);
        assertEquals(12, layer.getNumGrades());
        assertEquals(7, model.getRowCount());

        // Calculate ticks go in column 3: row 6 sets the third coefficient and row 3 (the bottom)
        // sets parameter index 0, while the two header rows show null.
        model.setCalculate(true);
        model.setValueAt(Boolean.TRUE, 6, 3);
        model.setValueAt(Boolean.TRUE, 3, 3);
        assertTrue(pr.getCoefficients()[2].isCalculate());
        assertTrue(pr.getParameters()[0].isCalculate());
        assertEquals(list(null, null, false, true, false, false, true), column(model, 3));
    }

    @Test
    public void uniformLayerHasFourRowsAndNoCalculateColumn() {
        Homogen layer = new Homogen(new Material("SiO2"), new Thickness(50, Thickness.NM));
        LayerTableModel model = new LayerTableModel(layer);
        // A uniform layer isn't graded, so even with setCalculate(true) it keeps three columns.
        model.setCalculate(true);
        assertTrue(model.isUniformProfile());
        assertEquals(3, model.getColumnCount());
        assertEquals(4, model.getRowCount());
        assertEquals(list("Uniform", "1", "0", "0"), column(model, 1));
        assertEquals(list(null, null, "50", "0"), column(model, 2));
        // Row 2 writes parameter index 1.
        model.setValueAt("0.5", 2, 1);
        model.setValueAt("3", 1, 1);
        assertEquals(0.5, layer.getProfile().getParameters()[1].getValue(), 1e-12);
        // Names are read-only, while the depth column is editable on parameter rows.
        assertFalse(model.isCellEditable(2, 0));
        assertTrue(model.isCellEditable(2, 2));
    }

    @Test
    public void calculateColumnOnlyForAGradedLayerWithTheFlag() {
        GradedLayer layer = graded(new StepProfile(new double[] {0.1, 0.2, 0.3}), 3);
        LayerTableModel model = new LayerTableModel(layer);
        assertEquals(3, model.getColumnCount());
        model.setCalculate(true);
        assertEquals(4, model.getColumnCount());
        assertEquals("Calculate", model.getColumnName(3));
        // With three nodes, row 2 maps to index 2 and row 4 to index 0.
        model.setValueAt(Boolean.TRUE, 2, 3);
        model.setValueAt(Boolean.TRUE, 4, 3);
        assertEquals(list(null, null, true, false, true), column(model, 3));
        assertTrue(layer.getProfile().getParameters()[2].isCalculate());
        assertTrue(layer.getProfile().getParameters()[0].isCalculate());
        // a table over the model gains and loses the column with the layer type
        JTable table = new JTable(model);
        // The structure change makes the JTable rebuild its columns from the model, so its column
        // count follows the model's.
        model.setLayer(new Homogen(new Material("SiO2"), new Thickness()));
        assertEquals(3, model.getColumnCount());
        assertEquals(3, table.getColumnCount());
        model.setLayer(layer);
        assertEquals(4, table.getColumnCount());
    }

    @Test
    public void cloneHasItsOwnLayer() {
        GradedLayer layer = graded(new StepProfile(new double[] {0.1, 0.2, 0.3}), 3);
        LayerTableModel model = new LayerTableModel(layer);
        // Edits to the clone reach a separate layer: the original keeps three nodes and its old
        // values, while the copy grows to 7 rows (5 nodes plus 2 header rows).
        LayerTableModel copy = (LayerTableModel) model.clone();
        copy.setValueAt("0.9", 2, 1);
        copy.setValueAt("5", 1, 1);
        assertEquals(list("Step", "3", "0.3", "0.2", "0.1"), column(model, 1));
        assertEquals(3, layer.getProfile().getSize());
        assertEquals(7, copy.getRowCount());
        assertEquals("0.9", copy.getValueAt(2, 1));
    }
}
