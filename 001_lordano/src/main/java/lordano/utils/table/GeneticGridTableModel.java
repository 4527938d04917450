/*
 * Lets the user set, for each fit parameter, how a genetic population is generated: its bounds,
 * start value, number of grid points and generation-type flags. setData wraps each Parameter in a
 * ParameterPopulationGenerator and builds a parallel grid of strings, so row i of m_tableData
 * describes m_param[i]. Edits in setValueAt write through to the generator or its Parameter, and
 * the type flags are re-read from the generator after each toggle. getParamGenerators hands the
 * configured generators to callers.
 */
package lordano.utils.table;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.table.AbstractTableModel;

import lordano.core.Math.Genetic.ParameterPopulationGenerator;
import lordano.core.Math.Parameter;
import lordano.utils.UtilsLeo;

public class GeneticGridTableModel
    extends AbstractTableModel
{
    private static String[] columnNames = { "Parameter", "Layer", "Min", "Max",
                                            "Value", "Num. Points", "Random", "Random Roulette", "Grid" };
    
    public static final int NAME            = 0;
    public static final int LAYER           = 1;
    public static final int MIN             = 2;
    public static final int MAX             = 3;
    public static final int VALUE           = 4;
    public static final int POINTS          = 5;
    public static final int RANDOM          = 6;
    public static final int ROULLETTE       = 7;
    public static final int GRID            = 8;
    
    private int m_numRows = 0;
    /**
     * Target population size; it is used only to derive the default number of points per parameter
     * in setData.
     */
    private int m_populationSize = 1000;
    
    /**
     * Display strings parallel to m_param; the RANDOM, ROULLETTE and GRID cells hold "true" or
     * "false" text.
     */
    private String[][] m_tableData;
    private ParameterPopulationGenerator[] m_param;

    /**
     * Allocates a blank grid of m_numRows rows, with the flag columns defaulted to grid only.
     * m_numRows must be set before this runs.
     */
    private void resetTableData()
    {
        int cols = columnNames.length;
        
        m_tableData = new String[ m_numRows ][ cols ];
        
        for ( int i=0; i < m_numRows; i++ )
        {
            Arrays.fill( m_tableData[i], "" );
            m_tableData[i][RANDOM] = "false";
            m_tableData[i][ROULLETTE] = "false";
            m_tableData[i][GRID] = "true";
        }
    }
    
    public ParameterPopulationGenerator[] getParamGenerators()
    {
        return m_param;
    }
    
    /**
     * Flag columns are returned as Boolean objects to match getColumnClass, so JTable shows
     * checkboxes for them; all other cells return their text.
     */
    public Object getValueAt( int row, int col )
    {
        Object obj = null;
        
        if ( col == RANDOM ||
             col == ROULLETTE ||
             col == GRID )
            obj = new Boolean( m_tableData[row][col] );
        else
            obj = m_tableData[row][col];
        
        return obj;
    }

    public String getColumnName( int col )
    {
        return columnNames[col];
    }

    /**
     * NAME and LAYER are derived from the parameter name and stay read-only.
     */
    public boolean isCellEditable( int row, int col )
    {
        if ( col == RANDOM ||
             col == ROULLETTE ||
             col == GRID ||
             col == POINTS ||
             col == MIN ||
             col == MAX ||
             col == VALUE )
            return true;
        return false;
    }
    
    public int getRowCount() 
    {
        if ( m_tableData == null )
            return 0;
        return m_tableData.length;
    }

    public int getColumnCount() 
    {
        return columnNames.length;
    }
    
    public Class getColumnClass( int col )
    {
        if ( col == ROULLETTE ||
             col == RANDOM   ||
             col == GRID )
            return Boolean.class;
        return String.class;
    }

    /**
     * Each branch stores the raw edit in the grid, then pushes a parsed number or flag into the
     * generator. The whole table is refreshed because one flag change can alter the other flags in
     * its row.
     */
    public void setValueAt( Object aValue, int row, int col )
    {
        if ( col == MIN )
        {
            m_tableData[row][col] = (String)aValue;
            m_param[row].getParameter().setConstraintMin( UtilsLeo.stringToDouble( m_tableData[row][col] ) );
        }
        else if ( col == MAX )
        {
            m_tableData[row][col] = (String)aValue;
            m_param[row].getParameter().setConstraintMax( UtilsLeo.stringToDouble( m_tableData[row][col] ) );
        }
        else if ( col == VALUE )
        {
            m_tableData[row][col] = (String)aValue;
            double value = UtilsLeo.stringToDouble( (String)aValue );
            
            // a name containing "@" marks a derived parameter - for those
            // simply set the display value
            if ( m_param[row].getParameter().getName().indexOf( "@" ) == -1 )
                m_param[row].getParameter().setValue( value );
            else
                m_param[row].getParameter().setDisplayValueNumber( value );
        }
        else if ( col == RANDOM ||
                  col == ROULLETTE || 
                  col == GRID )
        {
            boolean on_off = (Boolean)aValue;
            
            if ( col == RANDOM )
                m_param[row].setGenerationType( ParameterPopulationGenerator.RANDOM, on_off );
            else if ( col == GRID )
                m_param[row].setGenerationType( ParameterPopulationGenerator.GRID, on_off );
            else
                m_param[row].setGenerationType( ParameterPopulationGenerator.ROULETTE, on_off );
            
            // All three flags are re-read from the generator instead of being taken from the edit,
            // so the row shows whatever combination setGenerationType left.
            m_tableData[row][ROULLETTE] = String.valueOf( m_param[row].isType( ParameterPopulationGenerator.ROULETTE ) );
            
            // GRID_RANDOM turns random and grid on together
            if ( m_param[row].isType( ParameterPopulationGenerator.GRID_RANDOM ) )
            {
                m_tableData[row][RANDOM] = "true";
                m_tableData[row][GRID] = "true";
            }
            else
            {
                m_tableData[row][RANDOM] = String.valueOf( m_param[row].isType( ParameterPopulationGenerator.RANDOM ) );
                m_tableData[row][GRID] = String.valueOf( m_param[row].isType( ParameterPopulationGenerator.GRID ) );
            }
        }
        else if ( col == POINTS )
        {
            m_tableData[row][col] = (String)aValue;
            // Text is parsed as a double and then truncated, so "12.7" gives 12 points.
            m_param[row].setNumPoints( (int)UtilsLeo.stringToDouble( m_tableData[row][col] ) );
        }
        else
        {
            m_tableData[row][col] = (String)aValue;
        }
        fireTableDataChanged();
    }

    /**
     * Returns true when the table was rebuilt. A null or empty collection returns false on a model
     * that never held parameters; on one that did, it clears all rows and returns true.
     */
    public boolean setData( Collection param )
    {
        boolean changed = false;
        if ( param == null || param.isEmpty() )
        {
            changed = false;
            // a table that held parameters is cleared below
            if ( m_param != null )
                m_param = new ParameterPopulationGenerator[ 0 ];
        }
        else
        {
            m_param = new ParameterPopulationGenerator[ param.size() ];
            
            // set default number of points for the grid generation factor
            int num_pts;
            
            // Points per parameter aim for a grid of about m_populationSize points. One parameter
            // gets 1000/10 = 100; two get (int)sqrt(1000) = 31 each; ten get (int)1000^0.1 = 1,
            // which is raised to the floor of 2.
            if ( m_param.length == 1 )
                num_pts = m_populationSize / 10;
            else
                num_pts = (int)Math.pow( m_populationSize, 1. / m_param.length );
            
            if ( num_pts < 2 )
                num_pts = 2;
            
            int i = 0;
            for ( Iterator param_iter = param.iterator(); param_iter.hasNext(); )
            {
                // Each element must be a Parameter; the generators keep the collection's iteration
                // order.
                m_param[i] = new ParameterPopulationGenerator( (Parameter)param_iter.next() );
                m_param[i].setNumPoints( num_pts );
                i++;
            }
        }
        
        if ( m_param != null )
        {
            if ( m_param.length == 0 )
            {
                m_numRows = 0;
                resetTableData();
            }
            else
            {
                // The grid is reallocated only when the row count changes; in every case, all
                // cells are overwritten below.
                if ( m_numRows != m_param.length )
                {
                    m_numRows = m_param.length;
                    resetTableData();
                }
                
                String name;
                for ( int i=0; i < m_param.length; i++ )
                {
                    name = m_param[i].getParameter().getName();           
                    // Names are read as layer_name: "2_thickness" shows "2" under LAYER and
                    // "thickness" under NAME. A name must contain an underscore, because
                    // substring(0, -1) throws otherwise.
                    m_tableData[i][NAME] = name.substring( name.indexOf( "_" ) + 1, name.length() );
                    m_tableData[i][LAYER] = name.substring( 0, name.indexOf( "_" ) );
                    m_tableData[i][MIN] = UtilsLeo.trimSmallDoubleToString( m_param[i].getParameter().getDisplayConstraintMin(), 3 );
                    m_tableData[i][MAX] = UtilsLeo.trimSmallDoubleToString( m_param[i].getParameter().getDisplayConstraintMax(), 3 );
                    m_tableData[i][VALUE] = m_param[i].getParameter().getDisplayValue();
                    m_tableData[i][POINTS] = String.valueOf( m_param[i].getNumberPoints() );
                    
                    // Flags are reset to grid only on every call, whatever type each new generator
                    // reports.
                    m_tableData[i][RANDOM] = "false";
                    m_tableData[i][ROULLETTE] = "false";
                    m_tableData[i][GRID] = "true";
                }
            }
            
            fireTableDataChanged();
            changed = true;
        }
        return changed;
    }
}
