/*
 * Shows fit parameters as rows of parameter name, layer, value and optionally a confidence
 * interval, in one of three modes. DISPLAY lists displayed parameters, CALCULATE those marked for
 * calculation, and OFFSETS the list UtilsLeo.mergeListUnique builds from both, with an editable
 * offset column. setFilmstack and setData merge parameters into m_parameters and rebuild the
 * string grid m_tableData that getValueAt reads. In OFFSETS mode the grid also round-trips to an
 * XML "offsets" element through setParamOffsets and getParamOffsets. The grid has at least 10 rows
 * and never shrinks, and unused cells hold empty strings.
 */
package lordano.utils.table;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.jdom.Element;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Math.Parameter;
import lordano.utils.UtilsLeo;

public class MainParamTableModel extends AbstractTableModel {

    /**
     * These mode codes choose the columns built by the constructor and the parameters setData
     * keeps.
     */
    public static final int DISPLAY = 10;
    public static final int CALCULATE = 20;
    public static final int OFFSETS = 30;

    private int m_type;

    private Parameter[] m_parameters;

    private String[] columnNames;
    private String[][] m_tableData;

    /**
     * Minimum grid height. It is raised to the number of parameters or offset entries when those
     * exceed it, and is never lowered.
     */
    private int m_numRows = 10;
    /**
     * Adds a ConfInt column when true; OFFSETS mode ignores it.
     */
    boolean m_ci;

    public MainParamTableModel(int type, boolean ci) {
        m_type = type;
        m_ci = ci;
        int numColumns = (m_type == OFFSETS || !m_ci) ? 3 : 4;
        columnNames = new String[numColumns];
        columnNames[0] = "Parameter";
        columnNames[1] = "Layer";
        columnNames[2] = (m_type == OFFSETS) ? "Value Offset" : "Value";
        if (m_ci && m_type != OFFSETS)
            columnNames[3] = "ConfInt";
        resetTableData();
    }

    /**
     * Discards all cell text and rebuilds the grid at m_numRows rows by the current column count,
     * filled with empty strings.
     */
    private void resetTableData() {
        int columns = columnNames.length;
        m_tableData = new String[m_numRows][columns];
        for (int i = 0; i < m_numRows; i++) {
            Arrays.fill(m_tableData[i], "");
        }
    }

    public Object getValueAt(int row, int col) {
        return m_tableData[row][col];
    }

    /**
     * Matches isCellEditable: only the offset column in OFFSETS mode accepts writes, and other
     * writes are dropped.
     */
    public void setValueAt(Object value, int row, int col) {
        if (m_type == OFFSETS && col == 2)
            m_tableData[row][col] = (String) value;
    }

    public void setParamOffsets(Element parent) {
        if (m_type != OFFSETS)
            return;
        // Children fill rows in document order from row 0, and rows beyond the children keep their
        // old content. More children than rows grow the table to one row each.
        List children = parent.getChildren("parameter");
        if (children.isEmpty())
            return;
        Element xmlParam;
        int size = children.size();
        if (m_numRows < size) {
            m_numRows = size;
            resetTableData();
        }
        for (int i = 0; i < size; i++) {
            xmlParam = (Element) children.get(i);
            String xmlParamName = xmlParam.getChildText("name");
            // Names split at the first underscore into layer and parameter, so "A_b_c" gives layer
            // "A" and parameter "b_c". A name without an underscore gets layer "N/A".
            if (xmlParamName.indexOf("_") != -1) {
                m_tableData[i][1] = xmlParamName.substring(0, xmlParamName.indexOf("_"));
                m_tableData[i][0] = xmlParamName.substring(xmlParamName.indexOf("_") + 1, xmlParamName.length());
            } else {
                m_tableData[i][1] = "N/A";
                m_tableData[i][0] = xmlParamName;
            }
            m_tableData[i][2] = xmlParam.getChildText("offset");

        }
        fireTableDataChanged();
    }

    public Element getParamOffsets() {
        if (m_type != OFFSETS)
            return null;
        // Rebuilds each name as layer_parameter, or the bare name for layer "N/A", reversing the
        // split used when filling the grid. Rows with a blank parameter name are skipped.
        Element root = new Element("offsets");
        String name;
        Element param;
        int numParams = this.getRowCount();
        for (int i = 0; i < numParams; i++) {
            if (!StringUtils.isBlank(m_tableData[i][0])) {
                param = new Element("parameter");
                name = m_tableData[i][1] + "_" + m_tableData[i][0];
                if (m_tableData[i][1].equals("N/A"))
                    name = m_tableData[i][0];
                param.addContent(new Element("name").setText(name.trim()));
                param.addContent(new Element("offset").setText(m_tableData[i][2].trim()));
                root.addContent(param);
            }
        }
        return root;
    }

    public String getColumnName(int col) {
        return columnNames[col];
    }

    public boolean isCellEditable(int row, int col) {
        boolean ret = false;
        if (m_type == OFFSETS && col == 2)
            ret = true;
        return ret;
    }

    public int getRowCount() {
        return m_tableData.length;
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    public Class getColumnClass(int c) {
        return String.class;
    }

    public void setFilmstack(FilmStack fs) {
        List paramsDisplayed = null;
        m_parameters = null;
        if (m_type == CALCULATE)
            paramsDisplayed = fs.getCalcParameters();
        else if (m_type == DISPLAY)
            paramsDisplayed = fs.getDisplayedParameters();
        else if (m_type == OFFSETS)
            paramsDisplayed = UtilsLeo.mergeListUnique(fs.getCalcParameters(),
                    fs.getDisplayedParameters());
        // An empty list clears the grid; m_parameters was set to null above, so nothing carries
        // over.
        if (paramsDisplayed.isEmpty()) {
            resetTableData();
            fireTableDataChanged();
            return;
        }
        setData(paramsDisplayed, null);
    }

    /**
     * Only the first parameter with that name is removed from m_parameters, and the grid text
     * stays as it was until setData rebuilds it.
     */
    public boolean removeParameterByName(String paramName) {
        boolean ret = false;
        if (m_parameters == null || m_parameters.length <= 0)
            return ret;
        for (int i = 0; i < m_parameters.length; i++) {
            if (paramName.equals(m_parameters[i].getName())) {
                m_parameters = (Parameter[]) ArrayUtils.remove(m_parameters, i);
                ret = true;
                fireTableDataChanged();
                break;
            }
        }
        return ret;
    }

    // updates the current TableModel with some data
    public void setData(Collection params, double[] stdDev) {
        // check if we already have the parameters, then remove them first.
        if (m_parameters != null && m_parameters.length > 0) {
            // Each incoming name removes one earlier entry, searched from the end, so a parameter
            // that is sent again is replaced and moves to the end of the order instead of being
            // listed twice.
            for (Iterator i = params.iterator(); i.hasNext(); ) {
                String name = ((Parameter) i.next()).getName();
                for (int j = m_parameters.length - 1; j >= 0; j--) {
                    if (m_parameters[j].getName().equals(name)) {
                        m_parameters = (Parameter[]) ArrayUtils.remove(m_parameters, j);
                        break;
                    }
                }
            }
        }
        for (Iterator i = params.iterator(); i.hasNext(); ) {
            // ArrayUtils.add returns a new array one element longer, so m_parameters is replaced
            // on every append.
            m_parameters = (Parameter[]) ArrayUtils.add(m_parameters != null ? m_parameters : new Parameter[0], i.next());
        }
        if (m_numRows < m_parameters.length) {
            m_numRows = m_parameters.length;
        }
        resetTableData();
        String name;
        int currentRow = 0;
        Parameter param;
        for (int j = 0; j < m_parameters.length; j++) {
            param = m_parameters[j];
            // Rows are packed: only parameters that pass the mode's filter take a row, so
            // currentRow can lag behind j and the trailing rows stay empty.
            if ((param.isCalculate() && m_type == CALCULATE) ||
                    (param.isDisplayed() && m_type == DISPLAY) ||
                    (m_type == OFFSETS && (param.isDisplayed() || param.isCalculate()))) {
                name = param.getName();
                if (name.indexOf("_") != -1) {
                    m_tableData[currentRow][1] = name.substring(0, name.indexOf("_"));
                    m_tableData[currentRow][0] = name.substring(name.indexOf("_") + 1, name.length());
                } else {
                    m_tableData[currentRow][1] = "N/A";
                    m_tableData[currentRow][0] = name;
                }
                String unitLabel = param.getUnitLabel();
                String val = "0.0";

                // Offsets start as "0.0" with no unit. Other modes show the display value with the
                // unit appended when the unit label is non-empty, so value "1.0" and unit "x" give
                // "1.0[ x ]".
                if (m_type != OFFSETS)
                    val = param.getDisplayValue();

                if (!unitLabel.equals("") && m_type != OFFSETS)
                    val = val + "[ " + unitLabel + " ]";
                m_tableData[currentRow][2] = val;

                if (m_ci && m_type != OFFSETS) {
                    m_tableData[currentRow][3] = "+-" + param.getDisplayCI();
                }
                currentRow++;
            }
        }
        fireTableDataChanged();
    }
}
