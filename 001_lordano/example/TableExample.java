/*
 * Builds a three-layer filmstack on a silicon substrate and shows it in four linked Swing tables
 * over the same FilmStack object. The stack is built on the main thread, then show runs on the
 * event dispatch thread and creates the filmstack, layer, parameter and genetic grid tables.
 * Selecting a filmstack row changes the layer shown in the layer table. A parameter change
 * reported by the filmstack model rebuilds the parameter and grid tables from the stack's current
 * parameters. Parameters flagged calculated in createFilmstack are the ones handed to the grid
 * table.
 */
import java.awt.GridLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumnModel;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.GradedLayer;
import lordano.core.Ellipsometry.Homogen;
import lordano.core.Ellipsometry.Layer;
import lordano.core.Ellipsometry.Material;
import lordano.core.Ellipsometry.PolynomProfile;
import lordano.core.Ellipsometry.StepProfile;
import lordano.core.Ellipsometry.Thickness;
import lordano.core.Math.Parameter;
import lordano.utils.Handler;
import lordano.utils.table.ColumnGroup;
import lordano.utils.table.FilmstackTableModel;
import lordano.utils.table.GeneticGridTableModel;
import lordano.utils.table.GroupableTableHeader;
import lordano.utils.table.LayerTableModel;
import lordano.utils.table.MainParamTableModel;
import lordano.utils.table.MaterialTableCellRenderer;

/**
 * Short example of the table components. Run from the 001_lordano folder: one window shows a
 * filmstack on a silicon substrate (a uniform glass layer past the coherence limit, a step-graded
 * layer in Angstrom with a search type, a polynomial-graded layer in nm) in the filmstack table,
 * the layer table of the selected filmstack row, the table of displayed parameters with their
 * confidence intervals and the genetic grid table of the calculated ones. Edits in the filmstack
 * table refresh the parameter and grid tables.
 */
public class TableExample {

    public static void main(String[] args) {
        Handler.instance().configureLog();
        // The stack is fully built before the Swing work starts, so show only reads and edits a
        // finished model.
        final FilmStack fs = createFilmstack();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                show(fs);
            }
        });
    }

    private static FilmStack createFilmstack() {
        FilmStack fs = new FilmStack(new Material("Si"));

        // 15 um: past the coherence limit, so not calculated
        Layer glass = new Homogen(new Material("Glass"), new Thickness(15, Thickness.MICROMETER));
        // These ranges are kept, but the Layer constructor already cleared the calculate and
        // displayed flags for 15000 nm, so the glass thickness reaches neither the calculated nor
        // the displayed list.
        setConstraints(glass.getThicknessParam(), 14, 16, 14.5, 15.5);
        fs.addLayer(glass);

        // Layer 2: 2500 Å is 250 nm, so it stays coherent; its four steps are named X1 to X4.
        Layer sige = new GradedLayer(new Material("SiGe"), new Thickness(2500, Thickness.ANGSTROM),
                new StepProfile(new double[] { 0.1, 0.2, 0.3, 0.4 }), 4);
        sige.setSearchType(1);
        // The bounds and the 12.5 interval are in Angstrom, the thickness's own unit; the tables
        // show nm, so 2000..3000 becomes 200..300 and 12.5 becomes 1.25.
        setConstraints(sige.getThicknessParam(), 2000, 3000, 2400, 2600);
        calculate(sige.getThicknessParam(), 12.5);
        // Index 3 is the top step, X4; it is displayed but not calculated, so getCalcParameters
        // leaves it out.
        sige.getProfile().getParameters()[3].setDisplayed(true);
        fs.addLayer(sige);

        // Layer 3 is held in nm, so its numbers need no conversion; its profile holds Xbottom,
        // Xtop and the coefficients C1 to C3.
        GradedLayer algaas = new GradedLayer(new Material("AlGaAs"), new Thickness(80, Thickness.NM),
                new PolynomProfile(0.2, 0.6, new double[] { 1.0, -0.5, 0.25 }), 10);
        setConstraints(algaas.getThicknessParam(), 60, 100, 75, 85);
        calculate(algaas.getThicknessParam(), 0.8);
        // Index 1 is the top composition, named 3_Xtop once the layer is added; its range and
        // interval are plain composition values.
        Parameter top = algaas.getProfile().getParameters()[1];
        top.setConstraintMin(0.4);
        top.setConstraintMax(0.8);
        calculate(top, 0.02);
        ((PolynomProfile) algaas.getProfile()).getCoefficients()[0].setDisplayed(true);
        // After this, getCalcParameters gives 2_Thickness, 3_Thickness and 3_Xtop, lowest layer
        // first.
        fs.addLayer(algaas);
        return fs;
    }

    /**
     * All four bounds are in the parameter's own unit, not the display unit.
     */
    private static void setConstraints(Parameter p, double min, double max, double targetMin, double targetMax) {
        p.setConstraintMin(min);
        p.setConstraintMax(max);
        p.setTargetConstraintMin(targetMin);
        p.setTargetConstraintMax(targetMax);
    }

    /**
     * Sets both flags, so the parameter is in the stack's displayed list and its calculated list.
     */
    private static void calculate(Parameter p, double confidenceInterval) {
        p.setCalculate(true);
        p.setDisplayed(true);
        p.setConfidenceInterval(confidenceInterval);
    }

    private static void show(final FilmStack fs) {
        final FilmstackTableModel flmModel = new FilmstackTableModel(fs);
        final JTable flmTable = createTable(flmModel);
        TableColumnModel cm = flmTable.getColumnModel();
        // the Flag column holds icons, the Solve column Booleans
        cm.getColumn(FilmstackTableModel.FLAG).setCellRenderer(flmTable.getDefaultRenderer(ImageIcon.class));
        cm.getColumn(FilmstackTableModel.CALCULATE).setCellEditor(flmTable.getDefaultEditor(Boolean.class));
        GroupableTableHeader flmHeader = new GroupableTableHeader(cm);
        ColumnGroup range = new ColumnGroup("Range");
        range.add(cm.getColumn(FilmstackTableModel.MIN));
        range.add(cm.getColumn(FilmstackTableModel.MAX));
        ColumnGroup thickness = new ColumnGroup("Thickness [nm]");
        thickness.add(cm.getColumn(FilmstackTableModel.THICKNESS));
        // Thickness nests the Range group, giving two header levels over MIN and MAX, while Target
        // spans MIN_TD and MAX_TD.
        thickness.add(range);
        ColumnGroup target = new ColumnGroup("Target");
        target.add(cm.getColumn(FilmstackTableModel.MIN_TD));
        target.add(cm.getColumn(FilmstackTableModel.MAX_TD));
        flmHeader.addColumnGroup(thickness);
        flmHeader.addColumnGroup(target);
        flmTable.setTableHeader(flmHeader);

        // the top layer is shown first
        final LayerTableModel layerModel = new LayerTableModel(fs.getLayer(fs.getNumLayers() - 1));
        layerModel.setCalculate(true);
        JTable layerTable = createTable(layerModel);
        // Columns whose class is JCheckBox are edited with the table's Boolean editor.
        layerTable.setDefaultEditor(JCheckBox.class, layerTable.getDefaultEditor(Boolean.class));

        final MainParamTableModel paramModel = new MainParamTableModel(MainParamTableModel.DISPLAY, true);
        paramModel.setFilmstack(fs);
        JTable paramTable = createTable(paramModel);

        final GeneticGridTableModel gridModel = new GeneticGridTableModel();
        // getCalcParameters builds a new list on each call, so changed flags only show up after
        // setData is called again, as the property listener below does.
        gridModel.setData(fs.getCalcParameters());
        JTable gridTable = createTable(gridModel);
        TableColumnModel gcm = gridTable.getColumnModel();
        GroupableTableHeader gridHeader = new GroupableTableHeader(gcm);
        ColumnGroup generation = new ColumnGroup("Generation");
        generation.add(gcm.getColumn(GeneticGridTableModel.RANDOM));
        generation.add(gcm.getColumn(GeneticGridTableModel.ROULLETTE));
        generation.add(gcm.getColumn(GeneticGridTableModel.GRID));
        gridHeader.addColumnGroup(generation);
        gridTable.setTableHeader(gridHeader);

        flmTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Events fired while a selection is still being dragged are skipped, so the layer
                // table changes once per selection.
                int row = flmTable.getSelectedRow();
                // the substrate row has no layer
                if (e.getValueIsAdjusting() || row < 0 || row >= fs.getNumLayers())
                    return;
                // Rows list the top layer first: with three layers, row 0 gives index 2 (AlGaAs)
                // and row 2 gives index 0 (glass).
                layerModel.setLayer(fs.getLayer(fs.getNumLayers() - row - 1));
                layerModel.setCalculate(true);
            }
        });
        flmModel.addPropertyChangeListener(FilmstackTableModel.PARAMETER_CHANGE_PROPERTY, new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                // An edit can change which parameters are calculated or displayed, so both tables
                // are rebuilt from the stack.
                paramModel.setFilmstack(fs);
                gridModel.setData(fs.getCalcParameters());
            }
        });
        // The selection is made after the listener is attached so that it fires; the table must
        // have at least one row.
        flmTable.setRowSelectionInterval(0, 0);

        // Two rows of two with 4-pixel gaps, filled left to right: filmstack and layer on top,
        // parameters and grid below.
        JPanel panel = new JPanel(new GridLayout(2, 2, 4, 4));
        panel.add(titled(flmTable, "Filmstack"));
        panel.add(titled(layerTable, "Layer"));
        panel.add(titled(paramTable, "Parameters"));
        panel.add(titled(gridTable, "Genetic grid"));
        JFrame frame = new JFrame("Filmstack tables");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.getContentPane().add(panel);
        frame.setSize(1200, 640);
        frame.setVisible(true);
    }

    private static JTable createTable(javax.swing.table.TableModel model) {
        JTable table = new JTable(model);
        // Only the Object renderer is replaced, so columns whose class has its own default, such
        // as Boolean, keep that renderer.
        table.setDefaultRenderer(Object.class, new MaterialTableCellRenderer(MaterialTableCellRenderer.PARAMETER));
        return table;
    }

    private static JScrollPane titled(JTable table, String title) {
        // A JScrollPane shows the table's header as its column header; a table added straight to
        // the panel would show no header.
        JScrollPane pane = new JScrollPane(table);
        pane.setBorder(BorderFactory.createTitledBorder(title));
        return pane;
    }
}
