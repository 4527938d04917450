/*
 * Adapts one ellipsometry Layer and its composition Profile to a Swing table with name, value and
 * position columns and an optional calculate flag. Rows 0 and 1 hold the profile type and node
 * count, and rows 2 and 3 the top and bottom composition. Later rows hold the inner steps of a
 * step profile or the coefficients of a polynomial profile. getValueAt and setValueAt map each row
 * to a profile parameter with the same index arithmetic, so a change to one mapping must be
 * mirrored in the other and in getRowCount. Changing the layer or the calculate flag fires a
 * structure change, because the row count depends on the layer and the column count on both.
 */
package lordano.utils.table;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.table.AbstractTableModel;

import lordano.core.Ellipsometry.GradedLayer;
import lordano.core.Ellipsometry.Homogen;
import lordano.core.Ellipsometry.Layer;
import lordano.core.Ellipsometry.PolynomProfile;
import lordano.core.Ellipsometry.Profile;
import lordano.core.Ellipsometry.StepProfile;
import lordano.core.Ellipsometry.Thickness;
import lordano.utils.UtilsLeo;

public class LayerTableModel
      extends AbstractTableModel
      implements Cloneable
{
   
   /**
    * Edits from setValueAt are written straight into this layer's profile parameters rather than
    * into a copy held by the model.
    */
   private Layer m_layer;
   /**
    * When true, and the layer is not Homogen, the fourth "Calculate" column is shown; it is
    * toggled through setCalculate.
    */
   boolean calcFlag;
   private static final String[] COLUMN_NAMES = { "Name", "Value", "Position", "Calculate" };

   public LayerTableModel(Layer layer) {
      m_layer = layer;
      calcFlag = false;
   }
   
   public void setLayer(Layer layer) {
      m_layer = layer;
      // The calculate column comes and goes with the layer type, so the structure is refreshed.
      fireTableStructureChanged();
   }
   
   public int getColumnCount() {
      if (calcFlag && (!(m_layer instanceof Homogen))) {
         return 4;
      }
      return 3;
   }
   
   /**
    * Lets callers that changed the layer directly make the table reread every cell without
    * rebuilding its columns.
    */
   public void fireChange() {
      fireTableDataChanged();
   }
   
   public void setCalculate(boolean calc){
      calcFlag = calc;
      fireTableStructureChanged();
   }
   
   public int getRowCount() {
      // A step profile of size n > 2 gives n + 2 rows, so size 5 gives 7. A polynomial profile
      // gives size + 2 rows. Every other case gives 4.
      int ret = 4;
      Profile pr;
      if (m_layer instanceof GradedLayer) {
         if ((pr = ((GradedLayer)m_layer).getProfile()) instanceof StepProfile && pr.getSize() > 2) {
            ret = pr.getSize() + 2;
         } else if (pr instanceof PolynomProfile) {
            ret = pr.getSize() + 2;
         }
      }
      return ret;
   }
   
   /**
    * Step profiles store parameters bottom-first, so row r from 2 up maps to parameter size - r +
    * 1: with size 5, rows 2 to 6 show parameters 4, 3, 2, 1, 0. Polynomial rows 4 to size + 1 map
    * to coefficient r - 4. Non-step profiles keep the top in parameter 1 and the bottom in
    * parameter 0. Cells with no mapping return null.
    */
   public Object getValueAt(int r, int c) {
      Profile pr = m_layer.getProfile();
      if (c == 0) {
         if (r == 0)
            return "Profile Type";
         if (r == 1)
            return "Number Nodes";
         if (r == 2) {
            if (!(pr instanceof StepProfile))
               return "Top Composition, " + Profile.CompositionNames[1];
            else {
               // The top step is the last parameter and is tagged "(Top)" to set it apart from the
               // inner steps.
               return pr.getParameters()[pr.getSize()-1].getName() + "(Top)";
            }
         } else if (r == 3) {
            if (!(pr instanceof StepProfile))
               return "Bottom Composition, " + Profile.CompositionNames[0];
            else if (pr.getSize() > 1)
               return pr.getParameters()[pr.getSize()-2].getName();
         }
         if (pr instanceof StepProfile) {
            if (pr.getSize() > 2) {
               for (int i = 4; i < pr.getSize() + 2; i++)
                  if (r == i)
                     return pr.getParameters()[pr.getSize() - i + 1].getName();
            }
         }
         else {
            if (pr instanceof PolynomProfile) {
               // maxRow works out to size + 1, the last row getRowCount gives a polynomial
               // profile; with size 4, rows 4 and 5 show coefficients 0 and 1.
               int maxRow = pr.getSize()-2+3;
               if (r > 3 && r <= maxRow) {
                  return ((PolynomProfile) m_layer.getProfile()).getCoefficients()[r - 4].getName();
               }
            }
         }
      } else if (c == 1) {
         switch (r) {
            case 0:
               return m_layer.getProfile().getProfileType();
            case 1:
               if (m_layer instanceof Homogen)
                  return "1";
               return String.valueOf(((GradedLayer)m_layer).getNumGrades());
            case 2:
               if (!(pr instanceof StepProfile))
                  return UtilsLeo.trimDoubleToString(pr.getParameters()[1].getValue(), 2);
               else
                  return UtilsLeo.trimDoubleToString(pr.getParameters()[pr.getSize()-1].getValue(), 2);
            // A step profile of size 1 has no bottom parameter, so this case falls out of the
            // switch and the cell ends as null.
            case 3:
               if (!(pr instanceof StepProfile))
                  return UtilsLeo.trimDoubleToString(pr.getParameters()[0].getValue(), 2);
               else if (pr.getSize() > 1)
                  return UtilsLeo.trimDoubleToString(pr.getParameters()[pr.getSize()-2].getValue(), 2);
         }
         if (pr instanceof PolynomProfile) {
            int maxRow = pr.getSize()-2+3;
            if (r > 3 && r <= maxRow) {
               // Coefficients are trimmed with 3 as the digit argument, while compositions use 2.
               return UtilsLeo.trimDoubleToString(((PolynomProfile) pr).getCoefficients()[r - 4].getValue(), 3);
            }
         } else if (pr instanceof StepProfile) {
            if (pr.getSize() > 2) {
               for (int i = 4; i < pr.getSize() + 2; i++)
                  if (r == i)
                     return UtilsLeo.trimDoubleToString(pr.getParameters()[pr.getSize() - i + 1].getValue(), 2);
            }
         }
      } else if (c == 2) {
         // Positions count down from the layer thickness in display units. Each later step row
         // subtracts one slice of thickness / size, so with thickness 100 and size 5, rows 3 to 6
         // show 80, 60, 40 and 20. Non-step profiles have positions only in row 2 (the thickness)
         // and row 3 ("0").
         if (r == 2)
            return m_layer.getThicknessParam().getDisplayCorrectedValue();
         else if (r == 3) {
            if (!(pr instanceof StepProfile))
               return "0";
            double thick = m_layer.getThicknessParam().getDisplayValueNumber();
            if (pr.getSize() > 1)
               return UtilsLeo.trimDoubleToString(thick - thick / pr.getSize(), Thickness.getSignDigit(Thickness.defaultUnit()));
            else
               return "0";
         }
         if (pr instanceof StepProfile) {
            if (pr.getSize() > 2) {
               double top = m_layer.getThicknessParam().getDisplayValueNumber();
               double dx = top / pr.getSize();
               for (int i = 4; i < pr.getSize() + 2; i++)
                  if (r == i)
                     return UtilsLeo.trimDoubleToString(top - (i - 2) * dx, Thickness.getSignDigit(Thickness.defaultUnit()));
            }
         }
      } else if (c == 3) {
         // The loop starts at row 2, so the top and bottom rows of a step profile use the same
         // size - r + 1 mapping as the inner rows.
         if (pr instanceof StepProfile) {
            for (int i = 2; i < pr.getSize() + 2; i++)
               if (r == i)
                  return new Boolean(pr.getParameters()[pr.getSize() - i + 1].isCalculate());
         } else {
            if (r == 2) {
               return new Boolean(pr.getParameters()[1].isCalculate());
            } else if (r == 3) {
               return new Boolean(pr.getParameters()[0].isCalculate());
            }
         }
         if (pr instanceof PolynomProfile) {
            int maxRow = pr.getSize()-2+3;
            if (r > 3 && r <= maxRow) {
               return new Boolean(((PolynomProfile) pr).getCoefficients()[r - 4].isCalculate());
            }
         }
      }
      return null;
   }
   
   /**
    * JTable looks up the renderer and editor registered for the class returned here, so JComboBox
    * and JCheckBox act as lookup keys for the name and calculate columns.
    */
   public Class getColumnClass(int c) {
      if (c == 0)
         return JComboBox.class;
      else if  (c == 3)
         return JCheckBox.class;
      else
         return Object.class;
   }
   
   /**
    * Only the name column is locked, but setValueAt acts only on columns 1 and 3 and drops edits
    * elsewhere, including row 0 of the value column.
    */
   public boolean isCellEditable(int r, int c) {
      if (c == 0)
         return false;
      return true;
   }
   
   public boolean isUniformProfile() {
      if (m_layer.getProfile().getProfileType().equals(Profile.ProfileTypes[0])) {
         return true;
      }
      return false;
   }
   
   /**
    * Values arrive as Strings for the value column and as Boolean for the calculate column, and
    * each row is written to the same parameter getValueAt reads.
    */
   public void setValueAt(Object val, int r, int c) {
      if (c == 1) {
         Profile pr = m_layer.getProfile();
         switch (r) {
            case 1:
               if (m_layer instanceof Homogen)
                  return;
               ((GradedLayer)m_layer).setNumGrades(Integer.parseInt((String)val));
               if (pr != null && pr instanceof StepProfile) {
                  // The step profile is resized to the new count and the structure is refreshed,
                  // since getRowCount grows or shrinks with the profile size.
                  int size = (int)UtilsLeo.stringToDouble((String)val);
                  ((StepProfile)pr).setSize(size);
                  this.fireTableStructureChanged();
               }
               break;
            case 2:
               if (pr instanceof StepProfile) {
                  pr.getParameters()[pr.getSize() - 1].setValue(UtilsLeo.stringToDouble((String) val));
                  break;
               }
               pr.getParameters()[1].setValue(UtilsLeo.stringToDouble((String) val));
               break;
            case 3:
               if (pr instanceof StepProfile) {
                  if (pr.getSize() > 1) {
                     pr.getParameters()[pr.getSize()-2].setValue(UtilsLeo.stringToDouble((String) val));
                  }
                  break;
               }
               pr.getParameters()[0].setValue(UtilsLeo.stringToDouble((String) val));
               break;
         }
         if (pr instanceof StepProfile) {
            if (pr.getSize() > 2) {
               for (int i = 4; i < pr.getSize() + 2; i++)
                  if (r == i)
                     pr.getParameters()[pr.getSize() - i + 1].setValue(UtilsLeo.stringToDouble((String) val));
            }
         }
         if (pr instanceof PolynomProfile) {
            int maxRow = pr.getSize()-2+3;
            if (r > 3 && r <= maxRow) {
               ((PolynomProfile) pr).getCoefficients()[r - 4].setValue(UtilsLeo.stringToDouble((String) val));
            }
         }
         // Only value edits notify listeners; the calculate-flag edits below change the parameters
         // without firing an event.
         this.fireTableDataChanged();
      } else if (c == 3) {
         Profile pr = m_layer.getProfile();
         if (r == 2) {
            if (!(pr instanceof StepProfile)) {
               pr.getParameters()[1].setCalculate((Boolean)val);
            } else {
               pr.getParameters()[pr.getSize()-1].setCalculate((Boolean)val);
            }
         } else if (r == 3) {
            if (!(pr instanceof StepProfile)) {
               pr.getParameters()[0].setCalculate((Boolean)val);
            } else if (pr.getSize() > 1) {
               pr.getParameters()[pr.getSize()-2].setCalculate((Boolean)val);
            }
         }
         if (pr instanceof StepProfile) {
            if (pr.getSize() > 2) {
               for (int i = 4; i < pr.getSize() + 2; i++)
                  if (r == i)
                     pr.getParameters()[pr.getSize() - i + 1].setCalculate((Boolean)val);
            }
         }
         if (pr instanceof PolynomProfile) {
            int maxRow = pr.getSize()-2+3;
            if (r > 3 && r <= maxRow) {
               ((PolynomProfile) pr).getCoefficients()[r - 4].setCalculate((Boolean)val);
            }
         }
      }
   }
   
   public String getColumnName(int col) {
      // Any column index past the fourth gets an empty header.
      return col < 4 ? COLUMN_NAMES[col] : "";
   }
   
   /**
    * The copy is given the result of m_layer.clone() instead of sharing the field; if
    * CloneNotSupportedException is thrown, null is returned.
    */
   public Object clone() {
      LayerTableModel o = null;
      try {
         o = (LayerTableModel)super.clone();
         o.m_layer = (Layer)this.m_layer.clone();
      } catch (CloneNotSupportedException e) {
      }
      return o;
   }
}
