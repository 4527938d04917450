package lordano.core.Ellipsometry;

import lordano.core.Math.Parameter;
import lordano.utils.UtilsLeo;

/**
 * The thickness of a layer. It is held in its own unit and displayed in the default unit (nm),
 * rounded to that unit's significant digits, with that unit's label.
 */
public class Thickness extends Parameter {

    // unit codes
    public static final int NM = 0;
    public static final int ANGSTROM = 1;
    public static final int MICROMETER = 2;

    /** The name of a thickness before its layer number is put in front. */
    public static final String NAME = "Thickness";

    // indexed by the unit codes above
    private static final String[] UNIT_LABELS = { "nm", "\u00C5", "\u00B5m" };
    private static final double[] ANGSTROM_PER_UNIT = { 10, 1, 10000 };
    // decimal digits that resolve 0.01 nm in each unit
    private static final int[] SIGN_DIGITS = { 2, 1, 5 };

    /**
     * A thickness of 0 nm.
     */
    public Thickness() {
        this(0, NM);
    }

    public Thickness(double value, int unit) {
        super(NAME, value, unit);
    }

    public static double convertUnits(double value, int fromUnit, int toUnit) {
        return value * ANGSTROM_PER_UNIT[fromUnit] / ANGSTROM_PER_UNIT[toUnit];
    }

    /**
     * The unit thicknesses are displayed in: nm.
     */
    public static int defaultUnit() {
        return NM;
    }

    public int getDefaultUnit() {
        return defaultUnit();
    }

    /**
     * The number of decimal digits shown for a thickness in the unit.
     */
    public static int getSignDigit(int unit) {
        return SIGN_DIGITS[unit];
    }

    protected double toDisplay(double value) {
        return convertUnits(value, getUnit(), defaultUnit());
    }

    protected double fromDisplay(double value) {
        return convertUnits(value, defaultUnit(), getUnit());
    }

    protected String formatDisplay(double value) {
        return UtilsLeo.trimDoubleToString(value, getSignDigit(defaultUnit()));
    }

    public String getUnitLabel() {
        return UNIT_LABELS[defaultUnit()];
    }
}
