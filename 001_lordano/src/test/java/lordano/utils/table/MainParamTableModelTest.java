/*
 * Tests how MainParamTableModel turns a filmstack's parameters into rows of text. setUp builds a
 * two-layer stack with three displayed parameters, two of them also calculated. Each test makes a
 * model of one type (DISPLAY, CALCULATE or OFFSETS), loads data, and reads every cell back through
 * the row helper. The assertions pin down the columns for each type and flag, the blank rows that
 * pad the table, and how setData, removeParameterByName and the offsets XML change later rows.
 */
package lordano.utils.table;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.GradedLayer;
import lordano.core.Ellipsometry.Homogen;
import lordano.core.Ellipsometry.Material;
import lordano.core.Ellipsometry.PolynomProfile;
import lordano.core.Ellipsometry.Thickness;
import lordano.core.Math.Parameter;

import javax.swing.event.TableModelEvent;

import org.jdom.Element;
import org.junit.Before;
import org.junit.Test;

/**
 * The parameter table of a filmstack whose first layer holds its thickness in Angstrom and whose
 * second has a polynomial profile.
 */
public class MainParamTableModelTest {

    /**
     * The second constructor flag gives a DISPLAY model a fourth ConfInt column, so this stack
     * yields distinct name, layer, value and interval cells.
     */
    private FilmStack fs;
    private Parameter oxide;
    private Parameter top;
    private Parameter coefficient;

    @Before
    public void setUp() {
        fs = new FilmStack(new Material("Si"));
        Homogen layer = new Homogen(new Material("SiO2"), new Thickness(1000, Thickness.ANGSTROM));
        fs.addLayer(layer);
        // Held in Angstrom with an interval of 15, so the nm display below shows a tenfold
        // conversion of both numbers.
        oxide = layer.getThicknessParam();
        oxide.setCalculate(true);
        oxide.setDisplayed(true);
        oxide.setConfidenceInterval(15);
        PolynomProfile profile = new PolynomProfile(0.2, 0.6, new double[] {1.5});
        fs.addLayer(new GradedLayer(new Material("SiGe"), new Thickness(80, Thickness.NM), profile, 10));
        // Index 1 of the profile parameters is the top value 0.6 passed to PolynomProfile; it
        // shows as "Xtop".
        top = profile.getParameters()[1];
        top.setCalculate(true);
        top.setDisplayed(true);
        top.setConfidenceInterval(0.05);
        // Displayed but not calculated, so it appears in DISPLAY and OFFSETS rows but not in
        // CALCULATE rows.
        coefficient = profile.getCoefficients()[0];
        coefficient.setDisplayed(true);
    }

    /**
     * Reads each column of row r; the String cast fails the test if any cell holds another type.
     */
    private static List<String> row(MainParamTableModel model, int r) {
        String[] ret = new String[model.getColumnCount()];
        for (int c = 0; c < ret.length; c++)
            ret[c] = (String) model.getValueAt(r, c);
        return Arrays.asList(ret);
    }

    @Test
    public void displayModeShowsUnitsAndConfidenceIntervals() {
        MainParamTableModel model = new MainParamTableModel(MainParamTableModel.DISPLAY, true);
        model.setFilmstack(fs);
        assertEquals("ConfInt", model.getColumnName(3));
        // Only three parameters are displayed, yet the count is 10: rows 3 to 9 are blank padding.
        assertEquals(10, model.getRowCount());
        // 1000 Angstrom becomes "100[ nm ]" and the interval of 15 Angstrom becomes "+-1.5"; the
        // layer column holds the layer's number.
        assertEquals(Arrays.asList("Thickness", "1", "100[ nm ]", "+-1.5"), row(model, 0));
        assertEquals(Arrays.asList("Xtop", "2", "0.6", "+-0.05"), row(model, 1));
        // No interval was set on the coefficient, so it shows as "+-0.0".
        assertEquals(Arrays.asList("C1", "2", "1.5", "+-0.0"), row(model, 2));
        assertEquals(Arrays.asList("", "", "", ""), row(model, 3));
        assertFalse(model.isCellEditable(0, 2));
        // The value cell is not editable in DISPLAY mode, so this write leaves the text unchanged.
        model.setValueAt("9", 0, 2);
        assertEquals("100[ nm ]", model.getValueAt(0, 2));
    }

    @Test
    public void calculateModeShowsOnlyCalculatedParameters() {
        MainParamTableModel model = new MainParamTableModel(MainParamTableModel.CALCULATE, false);
        model.setFilmstack(fs);
        assertEquals(3, model.getColumnCount());
        assertEquals(Arrays.asList("Thickness", "1", "100[ nm ]"), row(model, 0));
        assertEquals(Arrays.asList("Xtop", "2", "0.6"), row(model, 1));
        assertEquals(Arrays.asList("", "", ""), row(model, 2));

        // a parameter without a layer, and rows growing past ten
        Parameter[] many = new Parameter[12];
        for (int i = 0; i < many.length; i++) {
            many[i] = new Parameter("Angle" + i, i);
            many[i].setCalculate(true);
        }
        // Each parameter has no layer, so its layer cell reads "N/A", and its int value i shows as
        // a double, as "11.0".
        model.setData(Arrays.asList(many), null);
        // Past the ten padded rows the table grows to 14, with Angle11 in the last row.
        assertEquals(14, model.getRowCount());
        assertEquals(Arrays.asList("Angle11", "N/A", "11.0"), row(model, 13));

        oxide.setCalculate(false);
        top.setCalculate(false);
        // Reloading rereads the calculate flags, so with both cleared the first row is blank and
        // the earlier Angle rows are gone too.
        model.setFilmstack(fs);
        assertEquals(Arrays.asList("", "", ""), row(model, 0));
    }

    @Test
    public void removeParameterByNameDropsItFromLaterData() {
        MainParamTableModel model = new MainParamTableModel(MainParamTableModel.DISPLAY, false);
        // Names are the layer number, an underscore and the parameter name; with no filmstack, or
        // no layer 9, nothing matches and false is returned.
        assertFalse(model.removeParameterByName("1_Thickness"));
        model.setFilmstack(fs);
        assertFalse(model.removeParameterByName("9_Thickness"));
        assertTrue(model.removeParameterByName("1_Thickness"));
        // the cells stay until the next data
        assertEquals("Thickness", model.getValueAt(0, 0));
        Parameter angle = new Parameter("Angle", 70);
        angle.setDisplayed(true);
        // The removed Thickness does not come back, and C1, which is not in this list, still takes
        // the first row.
        model.setData(Arrays.asList(angle, top), null);
        assertEquals(Arrays.asList("C1", "2", "1.5"), row(model, 0));
        assertEquals(Arrays.asList("Angle", "N/A", "70.0"), row(model, 1));
        assertEquals(Arrays.asList("Xtop", "2", "0.6"), row(model, 2));
        assertEquals("", model.getValueAt(3, 0));
    }

    @Test
    public void offsetsGoToAndComeFromXml() {
        MainParamTableModel model = new MainParamTableModel(MainParamTableModel.OFFSETS, true);
        // OFFSETS has three columns even with the flag set; the third holds offsets, starting at
        // 0.0.
        assertEquals(3, model.getColumnCount());
        assertEquals("Value Offset", model.getColumnName(2));
        model.setFilmstack(fs);
        assertEquals(Arrays.asList("Thickness", "1", "0.0"), row(model, 0));
        assertEquals(Arrays.asList("C1", "2", "0.0"), row(model, 2));
        assertTrue(model.isCellEditable(0, 2));
        assertFalse(model.isCellEditable(0, 1));
        // The padded text is trimmed and read as 2.5, as the XML written below shows.
        model.setValueAt(" 2.5 ", 0, 2);

        Element xml = model.getParamOffsets();
        assertEquals("offsets", xml.getName());
        List params = xml.getChildren("parameter");
        // One parameter child per displayed row, each with its name and offset.
        assertEquals(3, params.size());
        assertEquals("1_Thickness", ((Element) params.get(0)).getChildText("name"));
        assertEquals("2.5", ((Element) params.get(0)).getChildText("offset"));

        Element in = new Element("offsets");
        in.addContent(new Element("parameter").addContent(new Element("name").setText("2_Xtop"))
                .addContent(new Element("offset").setText("0.1")));
        in.addContent(new Element("parameter").addContent(new Element("name").setText("Angle"))
                .addContent(new Element("offset").setText("-0.3")));
        // Xtop takes 0.1, and Angle, with no layer prefix, is added as N/A with -0.3; C1 keeps
        // 0.0.
        model.setParamOffsets(in);
        assertEquals(Arrays.asList("Xtop", "2", "0.1"), row(model, 0));
        assertEquals(Arrays.asList("Angle", "N/A", "-0.3"), row(model, 1));
        assertEquals(Arrays.asList("C1", "2", "0.0"), row(model, 2));
        params = model.getParamOffsets().getChildren("parameter");
        assertEquals("Angle", ((Element) params.get(1)).getChildText("name"));
        assertEquals("2_C1", ((Element) params.get(2)).getChildText("name"));

        // more offsets than rows grow the table, and its view is told
        List<TableModelEvent> changes = new ArrayList<TableModelEvent>();
        model.addTableModelListener(changes::add);
        for (int i = 0; i < 10; i++)
            in.addContent(new Element("parameter").addContent(new Element("name").setText("3_X" + i))
                    .addContent(new Element("offset").setText(String.valueOf(i))));
        // The element now holds 12 entries, so the table grows from 10 to 12 rows and fires a
        // single change event.
        model.setParamOffsets(in);
        assertEquals(1, changes.size());
        assertEquals(12, model.getRowCount());
        // The offset shows as the XML text "9", not as "9.0".
        assertEquals(Arrays.asList("X9", "3", "9"), row(model, 11));

        // other types neither read nor write offsets
        MainParamTableModel display = new MainParamTableModel(MainParamTableModel.DISPLAY, false);
        // Only an OFFSETS model answers with XML; a DISPLAY model returns null and ignores offsets
        // given to it.
        assertNull(display.getParamOffsets());
        display.setParamOffsets(in);
        assertEquals("", display.getValueAt(0, 0));
    }
}
