/*
 * Checks GeneticGridTableModel, which shows one row per calculated parameter, each backed by a
 * ParameterPopulationGenerator. setData rebuilds the rows and generators from a parameter list,
 * and the grid point count of each row depends on how many parameters there are. Cell edits go
 * straight to the parameter or to its generator, and the three generation boxes (random, roulette,
 * grid) mirror the generator's type. Thicknesses are shown in nm but stored in Angstrom.
 */
package lordano.utils.table;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Homogen;
import lordano.core.Ellipsometry.Material;
import lordano.core.Ellipsometry.Thickness;
import lordano.core.Math.Genetic.ParameterPopulationGenerator;
import lordano.core.Math.Parameter;

import org.junit.Test;

/**
 * The genetic grid table over the calculated parameters of a filmstack.
 */
public class GeneticGridTableModelTest {

    /**
     * Builds n plain parameters named 1_X, 2_X and so on, with values 0, 1 and onward.
     */
    private static List<Parameter> params(int n) {
        List<Parameter> ret = new ArrayList<Parameter>();
        for (int i = 0; i < n; i++)
            ret.add(new Parameter((i + 1) + "_X", i));
        return ret;
    }

    /**
     * Reads one row's three generation boxes in the order random, roulette, grid.
     */
    private static Object[] flags(GeneticGridTableModel model, int row) {
        return new Object[] {model.getValueAt(row, GeneticGridTableModel.RANDOM),
                model.getValueAt(row, GeneticGridTableModel.ROULLETTE), model.getValueAt(row, GeneticGridTableModel.GRID)};
    }

    @Test
    public void showsAndEditsTheCalculatedParameters() {
        FilmStack fs = new FilmStack(new Material("Si"));
        Homogen layer = new Homogen(new Material("SiO2"), new Thickness(1000, Thickness.ANGSTROM));
        fs.addLayer(layer);
        Parameter t = layer.getThicknessParam();
        // Only the thickness and the second profile parameter are marked for calculation, and
        // these become the two rows.
        t.setCalculate(true);
        t.setConstraintMin(500);
        t.setConstraintMax(2000);
        Parameter x = layer.getProfile().getParameters()[1];
        x.setCalculate(true);

        GeneticGridTableModel model = new GeneticGridTableModel();
        assertEquals(0, model.getRowCount());
        assertTrue(model.setData(fs.getCalcParameters()));
        assertEquals(2, model.getRowCount());
        // Row 0 shows the Angstrom thickness in nm: the limits 500/2000 become 50/200 and the
        // value 1000 becomes 100. Two parameters get 31 points each, and only the grid box is on.
        assertEquals(Arrays.asList("Thickness", "1", "50", "200", "100", "31", false, false, true),
                Arrays.asList(model.getValueAt(0, 0), model.getValueAt(0, 1), model.getValueAt(0, 2), model.getValueAt(0, 3),
                        model.getValueAt(0, 4), model.getValueAt(0, 5), model.getValueAt(0, 6), model.getValueAt(0, 7),
                        model.getValueAt(0, 8)));
        assertEquals("Xtop", model.getValueAt(1, GeneticGridTableModel.NAME));
        // Each row's generator wraps the very Parameter object that the filmstack holds.
        assertSame(x, model.getParamGenerators()[1].getParameter());

        // Plain parameters take the typed numbers unchanged, and POINTS sets the generator's count
        // to 12.
        model.setValueAt("0.1", 1, GeneticGridTableModel.MIN);
        model.setValueAt("0.9", 1, GeneticGridTableModel.MAX);
        model.setValueAt("0.4", 1, GeneticGridTableModel.VALUE);
        model.setValueAt("12", 1, GeneticGridTableModel.POINTS);
        assertEquals(0.1, x.getConstraintMin(), 1e-12);
        assertEquals(0.9, x.getConstraintMax(), 1e-12);
        assertEquals(0.4, x.getValue(), 1e-12);
        assertEquals("0.9", model.getValueAt(1, GeneticGridTableModel.MAX));
        assertEquals("0.4", model.getValueAt(1, GeneticGridTableModel.VALUE));
        assertEquals("12", model.getValueAt(1, GeneticGridTableModel.POINTS));
        assertEquals(12, model.getParamGenerators()[1].getNumberPoints());

        // a derived parameter ("@" in its name) takes the value in its display unit
        t.setName("1_Thickness@fit");
        // With @ in the name, 120 is read in nm and stored as 1200 Angstrom; without it, 1300 is
        // stored as 1300.
        model.setValueAt("120", 0, GeneticGridTableModel.VALUE);
        assertEquals(1200, t.getValue(), 1e-9);
        t.setName("1_Thickness");
        model.setValueAt("1300", 0, GeneticGridTableModel.VALUE);
        assertEquals(1300, t.getValue(), 1e-9);
    }

    @Test
    public void gridPointsFollowThePopulationSize() {
        GeneticGridTableModel model = new GeneticGridTableModel();
        // On a model with no rows, an empty list or null is refused with false.
        assertFalse(model.setData(Collections.emptyList()));
        assertFalse(model.setData(null));
        assertEquals(0, model.getRowCount());
        model.setData(params(1));
        assertEquals("100", model.getValueAt(0, GeneticGridTableModel.POINTS));
        // The point count falls as parameters are added: 100 for one, 31 for two, 9 for three and
        // 2 for ten.
        assertEquals(100, model.getParamGenerators()[0].getNumberPoints());
        model.setData(params(3));
        assertEquals(3, model.getRowCount());
        assertEquals(9, model.getParamGenerators()[2].getNumberPoints());
        model.setData(params(10));
        assertEquals("2", model.getValueAt(9, GeneticGridTableModel.POINTS));
        assertEquals(10, model.getRowCount());
        // no parameters left clears the table
        assertTrue(model.setData(Collections.emptyList()));
        assertEquals(0, model.getRowCount());
        assertEquals(0, model.getParamGenerators().length);
    }

    @Test
    public void generationBoxesShowWhatTheGeneratorReports() {
        GeneticGridTableModel model = new GeneticGridTableModel();
        model.setData(params(2));
        ParameterPopulationGenerator gen = model.getParamGenerators()[0];
        // A new generator is GRID only. The GRID column's class is Boolean, so the cell edits as a
        // checkbox, while the NAME cell is read-only.
        assertTrue(gen.isType(ParameterPopulationGenerator.GRID));
        assertEquals(Boolean.class, model.getColumnClass(GeneticGridTableModel.GRID));
        assertTrue(model.isCellEditable(0, GeneticGridTableModel.GRID));
        assertFalse(model.isCellEditable(0, GeneticGridTableModel.NAME));

        // Each box toggles one part of the type: RANDOM on top of GRID gives GRID_RANDOM,
        // unticking GRID keeps random, and ROULLETTE adds roulette. Row 1 is untouched and stays
        // grid only.
        model.setValueAt(Boolean.TRUE, 0, GeneticGridTableModel.RANDOM);
        assertTrue(gen.isType(ParameterPopulationGenerator.GRID_RANDOM));
        assertArrayEquals(new Object[] {true, false, true}, flags(model, 0));
        model.setValueAt(Boolean.FALSE, 0, GeneticGridTableModel.GRID);
        assertFalse(gen.isType(ParameterPopulationGenerator.GRID));
        assertArrayEquals(new Object[] {true, false, false}, flags(model, 0));
        model.setValueAt(Boolean.TRUE, 0, GeneticGridTableModel.ROULLETTE);
        assertTrue(gen.isType(ParameterPopulationGenerator.ROULETTE));
        assertArrayEquals(new Object[] {true, true, false}, flags(model, 0));
        assertArrayEquals(new Object[] {false, false, true}, flags(model, 1));

        // new data starts from the grid alone
        model.setData(params(2));
        assertArrayEquals(new Object[] {false, false, true}, flags(model, 0));
        assertTrue(model.getParamGenerators()[0].isType(ParameterPopulationGenerator.GRID));
        assertFalse(model.getParamGenerators()[0].isType(ParameterPopulationGenerator.RANDOM));
    }
}
