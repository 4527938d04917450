/*
 * Presents a FilmStack as a Swing table with one row per layer, top layer first, and a final row
 * for the substrate, and writes user edits back into each layer's thickness parameter. updateTable
 * takes a snapshot of the stack as a grid of strings, and getValueAt serves most cells from it.
 * setValueAt updates both the grid and the layer, so the two stay in step without a rebuild.
 * Thickness and its constraints are shown in Thickness's default unit and converted back to each
 * parameter's own unit on edit. Changes are announced as table events and as property events to
 * listeners registered by property name.
 */
package lordano.utils.table;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.table.AbstractTableModel;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Layer;
import lordano.core.Ellipsometry.Thickness;
import lordano.core.Math.Parameter;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

/**
 * Table model for filmstacks.
 **/
public class FilmstackTableModel
    extends AbstractTableModel
{
    // column identifier
    public static final int FLAG        = 0;
    public static final int LAYER       = 1;
    public static final int MATERIAL    = 2;
    public static final int THICKNESS   = 3;
    public static final int MIN         = 4;
    public static final int MAX         = 5;
    public static final int CALCULATE   = 6;
    public static final int MIN_TD      = 7;
    public static final int MAX_TD      = 8;

    private static final long serialVersionUID = 1845790814318812360L;

    /**
     * Header text indexed by the column constants above; its length sets both the column count and
     * the inner size of every m_tableData row, so its order must match those constants.
     */
    private String[] columnNames = {"!", "Layer", "Material", "Thickness", "Min", "Max", "Solve", "Min_Tdiff", "Max_Tdiff"};
    
    /**
     * Display strings, row by column, rebuilt by updateTable. The FLAG column is never filled here
     * because getValueAt computes it live, and substrate cells in value columns hold "".
     */
    private String[][] m_tableData;
    /**
     * Always the layer count plus one; the last row, index m_numRows - 1, is the substrate.
     */
    private int m_numRows;
    
    // the Filmstack associated with this model
    private FilmStack m_flm;

    // change events
    private PropertyChangeSupport m_changeSupport;
    /**
     * PARAMETER_CHANGE_PROPERTY is fired after each edit reaches the stack;
     * FILMSTACK_CHANGE_PROPERTY is fired after each rebuild.
     */
    public static String PARAMETER_CHANGE_PROPERTY = "state_changed";
    public static String FILMSTACK_CHANGE_PROPERTY = "Filmstack";

    // constructs a new Table model to handle a Filmstack
    public FilmstackTableModel( FilmStack flm )
    {
        // m_changeSupport is still null at this point, so the property event that updateTable
        // fires from here reaches no one.
        setFilmstack( flm );
    }

    /**
     * Replaces the stack and rebuilds every cell at once. The stack must be non-null because
     * updateTable dereferences it immediately.
     */
    public final void setFilmstack( FilmStack flm )
    {
        m_flm = flm;
        updateTable();
    }

    /**
     * Must be called again whenever the stack changes outside this model, because the grid is only
     * a snapshot. It ends by firing a whole-table change and then FILMSTACK_CHANGE_PROPERTY.
     */
    public void updateTable()
    {
        // get new number of rows - always number of layers + 1 (substrate)
        m_numRows = m_flm.getNumLayers() + 1;
        
        
        // generate data array
        m_tableData = new String[ m_numRows ][ columnNames.length ];
        for ( int i=0; i < m_numRows; i++ )
        {
            // Rows run from the top layer down. With 3 layers, row 0 is layer 3, read through
            // getLayer(2); row 2 is layer 1, read through getLayer(0); and row 3, where layer_num
            // is 0, is the substrate.
            int layer_num = m_flm.getNumLayers() - i;
            
            for ( int j=0; j < columnNames.length; j++ )
            {
                switch ( j )
                {
                    // generate layer number
                    case LAYER:
                        if ( layer_num == 0 )
                            m_tableData[i][j] = "Substrate";
                        else
                            m_tableData[i][j] = String.valueOf( layer_num );
                    break;

                    // material name
                    case MATERIAL:
                        // The substrate row shows the substrate's own name; layer rows show the
                        // name of their layer's material.
                        if ( layer_num == 0 )
                            m_tableData[i][j] = m_flm.getSubstrate().getName();
                        else
                            m_tableData[i][j] = m_flm.getLayer( layer_num-1 ).getMaterial().getName();
                    break;

                    // display the thickness of the layers
                    case THICKNESS:
                        if ( layer_num == 0 )
                            m_tableData[i][j] = "";
                        else
                        {
                            Parameter param = m_flm.getLayer( layer_num-1 ).getThicknessParam();
                            // The thickness itself uses the parameter's display string, while the
                            // constraint columns below are converted and formatted here.
                            m_tableData[i][j] = param.getDisplayValue();
                        }
                    break;

                    // min constraint
                    case MIN:
                        if ( layer_num == 0 )
                            m_tableData[i][j] = "";
                        else
                        {
                            Parameter param = m_flm.getLayer( layer_num-1 ).getThicknessParam();
                            double val = param.getConstraintMin();
                            // Constraints are stored in the parameter's own unit. They are
                            // converted to the default unit and trimmed to that unit's significant
                            // digits, so every row reads in one unit.
                            if ( param.getUnit() != Thickness.defaultUnit() )
                                val = Thickness.convertUnits( val, param.getUnit(),
                                                              Thickness.defaultUnit() );
                            m_tableData[i][j] = UtilsLeo.trimDoubleToString( val, Thickness.getSignDigit( Thickness.defaultUnit() )  );
                        }
                    break;

                    // max constraint
                    case MAX:
                        if ( layer_num == 0 )
                            m_tableData[i][j] = "";
                        else
                        {
                            Parameter param = m_flm.getLayer( layer_num-1 ).getThicknessParam();
                            double val = param.getConstraintMax();
                            if ( param.getUnit() != Thickness.defaultUnit() )
                                val = Thickness.convertUnits( val, param.getUnit(),
                                                              Thickness.defaultUnit() );
                            m_tableData[i][j] = UtilsLeo.trimDoubleToString( val, Thickness.getSignDigit( Thickness.defaultUnit() ) );
                        }
                    break;

                    // min target constraint
                    case MIN_TD:
                        if ( layer_num == 0 )
                            m_tableData[i][j] = "";
                        else
                        {
                            Parameter param = m_flm.getLayer( layer_num-1 ).getThicknessParam();
                            // Same conversion and formatting as MIN, applied to the target
                            // minimum.
                            double val = param.getTargetConstraintMin();
                            if ( param.getUnit() != Thickness.defaultUnit() )
                                val = Thickness.convertUnits( val, param.getUnit(),
                                                              Thickness.defaultUnit() );
                            m_tableData[i][j] = UtilsLeo.trimDoubleToString( val, Thickness.getSignDigit( Thickness.defaultUnit() )  );
                        }
                    break;

                    // max target constraint
                    case MAX_TD:
                        if ( layer_num == 0 )
                            m_tableData[i][j] = "";
                        else
                        {
                            Parameter param = m_flm.getLayer( layer_num-1 ).getThicknessParam();
                            double val = param.getTargetConstraintMax();
                            if ( param.getUnit() != Thickness.defaultUnit() )
                                val = Thickness.convertUnits( val, param.getUnit(),
                                                              Thickness.defaultUnit() );
                            m_tableData[i][j] = UtilsLeo.trimDoubleToString( val, Thickness.getSignDigit( Thickness.defaultUnit() ) );
                        }
                    break;

                    case CALCULATE:
                        // Stored as "true" or "false" text; getValueAt turns it back into a
                        // Boolean.
                        if ( layer_num == 0 )
                            m_tableData[i][j] = "";
                        else
                            m_tableData[i][j] = Boolean.toString( m_flm.getLayer( layer_num-1 ).getThicknessParam().isCalculate() );
                    break;
                }
            }
        }

        fireTableDataChanged();
        // The old and new values differ, so PropertyChangeSupport does not suppress the event;
        // their text carries no meaning.
        firePropertyChange( FILMSTACK_CHANGE_PROPERTY, " ", "new name" );
    }

    public int getColumnCount()
    {
        return columnNames.length;
    }

    public int getRowCount()
    {
        return m_numRows;
    }

    /**
     * Only layer rows from the THICKNESS column onward are editable; the substrate row and the
     * FLAG, LAYER and MATERIAL columns never are.
     */
    public boolean isCellEditable( int row, int col )
    {
        // one can only edit the layer data
        if ( col >= THICKNESS && row != getRowCount() -  1 )
        {
            // The solve flag is locked on incoherent layers. The row maps to a layer index the
            // same way as in updateTable.
            if ( col == CALCULATE && row != getRowCount() - 1 )
            {
	            int layer_num = m_flm.getNumLayers() - row;
	            Layer layer = m_flm.getLayer( layer_num-1 );
	            if ( layer.isInCoherent() == true )
	            {
	                return false;
                }
                else
                {   
                    return true;
                }
            }
            return true;
        }
        return false;
    }

    public String getColumnName( int col )
    {
        return columnNames[col];
    }

    /**
     * Serves cached strings except in two columns: CALCULATE yields a Boolean, or null on the
     * substrate row, and FLAG is computed live as an icon or null.
     */
    public Object getValueAt( int row, int col )
    {
        Object obj = null;
        switch ( col )
        {
            case CALCULATE:
                if ( row != getRowCount() - 1 )
                    obj = new Boolean( m_tableData[ row ][ col ] );
            break;

            case FLAG:
                if ( row != getRowCount() - 1 )
                {
	                int layer_num = m_flm.getNumLayers() - row;
	                Layer layer = m_flm.getLayer( layer_num-1 );
	                
	                // Incoherence takes priority over a non-zero search type. A layer with
	                // neither, and the substrate row, get no icon.
	                if ( layer.isInCoherent() )
	                {
	                    obj = Handler.instance().getImage("ic.gif");
	                }
	                else if ( layer.getSearchType() != 0 )
	                {
	                    obj = Handler.instance().getImage("order_mini.gif");
	                }
                }
            break;
            
            default:
                obj = m_tableData[ row ][ col ];
        }
        
        return obj;
    }

    /**
     * Edits on read-only cells are ignored. For layer rows, m_numRows - row - 2 is the layer
     * index: with 3 layers m_numRows is 4, so row 0 maps to index 2, matching layer_num - 1 in
     * updateTable.
     */
    public void setValueAt( Object aValue, int row, int col )
    {
        if ( col < THICKNESS || row == m_numRows - 1 )
            return;

        switch ( col )
        {
            case CALCULATE:
                m_tableData[ row ][ col ] = ( (Boolean)aValue ).toString();
                // The solve and display flags are both set from the one checkbox value.
                m_flm.getLayer( m_numRows - row - 2 ).getThicknessParam().setCalculate( (Boolean)aValue );
                m_flm.getLayer( m_numRows - row - 2 ).getThicknessParam().setDisplayed( (Boolean)aValue ); // calculate = display
                
                // Each edit that reaches the stack fires PARAMETER_CHANGE_PROPERTY.
                firePropertyChange( PARAMETER_CHANGE_PROPERTY, "0", "1" );
            break;

            case MIN:
                // The grid keeps the text exactly as typed, without reformatting it.
                m_tableData[ row ][ col ] = (String)aValue;
                // Typed text is read in the default display unit and converted into the
                // parameter's unit before it is stored, the reverse of updateTable's conversion.
                double val = UtilsLeo.stringToDouble( (String)aValue );
                int unit = Thickness.defaultUnit();
                int client_unit = m_flm.getLayer( m_numRows - row - 2 ).getThicknessParam().getUnit();
                if ( unit != client_unit )
                    val = Thickness.convertUnits( val, unit, client_unit );
		        m_flm.getLayer( m_numRows - row - 2 ).getThicknessParam().setConstraintMin( val );

                firePropertyChange( PARAMETER_CHANGE_PROPERTY, "0", "1" );
            break;

            case MIN_TD:
                m_tableData[ row ][ col ] = (String)aValue;
                val = UtilsLeo.stringToDouble( (String)aValue );
                unit = Thickness.defaultUnit();
                client_unit = m_flm.getLayer( m_numRows - row - 2 ).getThicknessParam().getUnit();
                if ( unit != client_unit )
                    val = Thickness.convertUnits( val, unit, client_unit );
		        m_flm.getLayer( m_numRows - row - 2 ).getThicknessParam().setTargetConstraintMin( val );

                firePropertyChange( PARAMETER_CHANGE_PROPERTY, "0", "1" );
            break;

            case MAX:
                m_tableData[ row ][ col ] = (String)aValue;
                val = UtilsLeo.stringToDouble( (String)aValue );
                unit = Thickness.defaultUnit();
                client_unit = m_flm.getLayer( m_numRows - row - 2 ).getThicknessParam().getUnit();
                if ( unit != client_unit )
                    val = Thickness.convertUnits( val, unit, client_unit );
		        m_flm.getLayer( m_numRows - row - 2 ).getThicknessParam().setConstraintMax( val );

                firePropertyChange( PARAMETER_CHANGE_PROPERTY, "0", "1" );
            break;

            case MAX_TD:
                m_tableData[ row ][ col ] = (String)aValue;
                val = UtilsLeo.stringToDouble( (String)aValue );
                unit = Thickness.defaultUnit();
                client_unit = m_flm.getLayer( m_numRows - row - 2 ).getThicknessParam().getUnit();
                if ( unit != client_unit )
                    val = Thickness.convertUnits( val, unit, client_unit );
		        m_flm.getLayer( m_numRows - row - 2 ).getThicknessParam().setTargetConstraintMax( val );

                firePropertyChange( PARAMETER_CHANGE_PROPERTY, "0", "1" );
            break;

            case THICKNESS:
                m_tableData[ row ][ col ] = (String)aValue;

				Layer layer = m_flm.getLayer( m_numRows - row - 2 );
                
                val = UtilsLeo.stringToDouble( (String)aValue );
                unit = new Thickness().getDefaultUnit();
                client_unit = layer.getThicknessParam().getUnit();
                if ( unit != client_unit )
                    val = Thickness.convertUnits( val, unit, client_unit );
		        // Thickness is set through the layer rather than through its parameter;
		        // determineCoherence then decides how much of the table to refresh.
		        layer.setThickness( val );

                firePropertyChange( PARAMETER_CHANGE_PROPERTY, "0", "1" );

                // When determineCoherence returns true, the cached CALCULATE text is re-read from
                // the parameter and the whole table repaints, including the FLAG icons, with a
                // second property event. Otherwise only the edited cell repaints.
                if ( layer.determineCoherence() == true )
                {
	                // refresh the solve flag of this layer
	                int layer_num = m_flm.getNumLayers() - row;
                    m_tableData[ row ][ CALCULATE ] = Boolean.toString( m_flm.getLayer( layer_num-1 ).getThicknessParam().isCalculate() );

                    fireTableDataChanged();

                    firePropertyChange( PARAMETER_CHANGE_PROPERTY, "0", "1" );
                }
                else
                {
                    fireTableCellUpdated( row, col );
                }
            break;
        }
    }

    /**
     * Every column reports Object, including the columns whose values are Boolean or icons.
     */
    public Class getColumnClass( int col )
    {
        return java.lang.Object.class;
    }


    /**
     * @return Returns the flm.
     */
    public FilmStack getFilmstack()
    {
        return m_flm;
    }

    /**
     * Listeners subscribe per property name. The support object is created on first registration,
     * and null listeners are ignored.
     */
    public synchronized void addPropertyChangeListener( String propertyName, PropertyChangeListener l )
    {
        if ( l == null )
            return;

        if ( m_changeSupport == null )
            m_changeSupport = new PropertyChangeSupport( this );

        m_changeSupport.addPropertyChangeListener( propertyName, l );
    }

    /**
     * Does nothing if no listener was ever added or if the listener is null.
     */
    public synchronized void removePropertyChangeListener( String propertyName, PropertyChangeListener l )
    {
        if ( l == null )
            return;

        if ( m_changeSupport == null )
            return;

        m_changeSupport.removePropertyChangeListener( propertyName, l );
    }

    /**
     * Shared by both event kinds; does nothing until a listener has been added.
     */
    public void firePropertyChange( String propertyName, Object oldValue, Object newValue )
    {
        if ( m_changeSupport != null )
            m_changeSupport.firePropertyChange( propertyName, oldValue, newValue );
    }

}
