package lordano.core.Math;

/**
 * A quantity of the thin-film model: a named value in its own unit, with display and calculate
 * flags, constraint and target-constraint ranges and a confidence interval. The display forms give
 * what the tables show; a plain parameter shows its value as it is, with no unit label, while
 * subclasses such as Thickness show it in their display unit.
 */
public class Parameter implements Cloneable {

    private String m_name;
    private double m_value;
    private int m_unit;
    private boolean m_displayed;
    private boolean m_calculate;
    private double m_constraintMin;
    private double m_constraintMax;
    private double m_targetConstraintMin;
    private double m_targetConstraintMax;
    private double m_confidenceInterval;

    public Parameter(String name, double value) {
        this(name, value, 0);
    }

    /**
     * The unit is a code defined by the subclass; a plain parameter keeps 0 and never reads it.
     */
    protected Parameter(String name, double value, int unit) {
        m_name = name;
        m_value = value;
        m_unit = unit;
    }

    public String getName() {
        return m_name;
    }

    /**
     * A layer's parameters are named "<layer number>_<name>" once the layer is in a filmstack.
     */
    public void setName(String name) {
        m_name = name;
    }

    /**
     * The value in the parameter's own unit.
     */
    public double getValue() {
        return m_value;
    }

    public void setValue(double value) {
        m_value = value;
    }

    public int getUnit() {
        return m_unit;
    }

    public boolean isDisplayed() {
        return m_displayed;
    }

    public void setDisplayed(boolean displayed) {
        m_displayed = displayed;
    }

    public boolean isCalculate() {
        return m_calculate;
    }

    public void setCalculate(boolean calculate) {
        m_calculate = calculate;
    }

    public double getConstraintMin() {
        return m_constraintMin;
    }

    public void setConstraintMin(double min) {
        m_constraintMin = min;
    }

    public double getConstraintMax() {
        return m_constraintMax;
    }

    public void setConstraintMax(double max) {
        m_constraintMax = max;
    }

    public double getTargetConstraintMin() {
        return m_targetConstraintMin;
    }

    public void setTargetConstraintMin(double min) {
        m_targetConstraintMin = min;
    }

    public double getTargetConstraintMax() {
        return m_targetConstraintMax;
    }

    public void setTargetConstraintMax(double max) {
        m_targetConstraintMax = max;
    }

    /**
     * The half-width of the confidence interval, in the parameter's own unit.
     */
    public void setConfidenceInterval(double ci) {
        m_confidenceInterval = ci;
    }

    /**
     * A value (or a difference of values) in the parameter's own unit, given in its display unit.
     */
    protected double toDisplay(double value) {
        return value;
    }

    /**
     * A value in the display unit, given in the parameter's own unit.
     */
    protected double fromDisplay(double value) {
        return value;
    }

    /**
     * The text of a value in the display unit.
     */
    protected String formatDisplay(double value) {
        return String.valueOf(value);
    }

    public double getDisplayValueNumber() {
        return toDisplay(m_value);
    }

    /**
     * Sets the value from a number in the display unit.
     */
    public void setDisplayValueNumber(double value) {
        m_value = fromDisplay(value);
    }

    public String getDisplayValue() {
        return formatDisplay(getDisplayValueNumber());
    }

    /**
     * No correction is ever applied to a parameter, so this is the displayed value.
     */
    public String getDisplayCorrectedValue() {
        return getDisplayValue();
    }

    public double getDisplayConstraintMin() {
        return toDisplay(m_constraintMin);
    }

    public double getDisplayConstraintMax() {
        return toDisplay(m_constraintMax);
    }

    public String getDisplayCI() {
        return formatDisplay(toDisplay(m_confidenceInterval));
    }

    /**
     * The label of the display unit; empty for a plain parameter.
     */
    public String getUnitLabel() {
        return "";
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
