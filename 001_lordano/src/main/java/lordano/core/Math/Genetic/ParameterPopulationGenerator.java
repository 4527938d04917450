package lordano.core.Math.Genetic;

import lordano.core.Math.Parameter;

/**
 * How the start population of a genetic search is spread over one parameter: the number of points
 * and the generation types in use. A new generator uses the grid only.
 */
public class ParameterPopulationGenerator {

    public static final int GRID = 0;
    public static final int RANDOM = 1;
    /** The grid and random types together. */
    public static final int GRID_RANDOM = 2;
    public static final int ROULETTE = 3;

    // the bits of each type, indexed by the constants above
    private static final int[] TYPE_BITS = { 1, 2, 1 | 2, 4 };

    private Parameter m_param;
    private int m_numPoints;
    private int m_types = TYPE_BITS[GRID];

    public ParameterPopulationGenerator(Parameter param) {
        m_param = param;
    }

    public Parameter getParameter() {
        return m_param;
    }

    public int getNumberPoints() {
        return m_numPoints;
    }

    public void setNumPoints(int numPoints) {
        m_numPoints = numPoints;
    }

    /**
     * Turns a type on or off; GRID_RANDOM turns the grid and random types on or off together.
     */
    public void setGenerationType(int type, boolean on) {
        if (on)
            m_types |= TYPE_BITS[type];
        else
            m_types &= ~TYPE_BITS[type];
    }

    /**
     * True when the type is on; for GRID_RANDOM, when the grid and random types both are.
     */
    public boolean isType(int type) {
        return (m_types & TYPE_BITS[type]) == TYPE_BITS[type];
    }
}
