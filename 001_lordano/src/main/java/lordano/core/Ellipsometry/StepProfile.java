package lordano.core.Ellipsometry;

import lordano.core.Math.Parameter;

/**
 * A profile of steps, one composition parameter per step from the bottom ([0]) to the top.
 */
public class StepProfile extends Profile {

    /**
     * @param values the composition of each step, bottom first
     */
    public StepProfile(double[] values) {
        super(new Parameter[values.length]);
        for (int i = 0; i < values.length; i++)
            m_params[i] = new Parameter("", values[i]);
        nameParameters();
    }

    public String getProfileType() {
        return ProfileTypes[1];
    }

    /**
     * Keeps the existing steps (up to the new size); added steps take the top step's composition.
     */
    public void setSize(int size) {
        Parameter[] params = new Parameter[size];
        double top = (m_params.length > 0) ? m_params[m_params.length - 1].getValue() : 0;
        for (int i = 0; i < size; i++)
            params[i] = (i < m_params.length) ? m_params[i] : new Parameter("", top);
        m_params = params;
        nameParameters();
    }

    protected void nameParameters() {
        for (int i = 0; i < m_params.length; i++)
            m_params[i].setName(m_prefix + "X" + (i + 1));
    }
}
