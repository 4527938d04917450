package lordano.core.Ellipsometry;

import lordano.core.Math.Parameter;

/**
 * A polynomial profile between a bottom and a top composition: getParameters holds the two
 * compositions ([0] bottom, [1] top) and getCoefficients the polynomial coefficients.
 */
public class PolynomProfile extends Profile {

    private Parameter[] m_coefficients;

    public PolynomProfile(double bottom, double top, double[] coefficients) {
        super(new Parameter[] { new Parameter("", bottom), new Parameter("", top) });
        m_coefficients = new Parameter[coefficients.length];
        for (int i = 0; i < coefficients.length; i++)
            m_coefficients[i] = new Parameter("", coefficients[i]);
        nameParameters();
    }

    public String getProfileType() {
        return ProfileTypes[2];
    }

    public Parameter[] getCoefficients() {
        return m_coefficients;
    }

    /**
     * The two compositions and the coefficients.
     */
    public int getSize() {
        return m_params.length + m_coefficients.length;
    }

    protected void nameParameters() {
        super.nameParameters();
        for (int i = 0; i < m_coefficients.length; i++)
            m_coefficients[i].setName(m_prefix + "C" + (i + 1));
    }

    public Object clone() throws CloneNotSupportedException {
        PolynomProfile profile = (PolynomProfile) super.clone();
        profile.m_coefficients = cloneParameters(m_coefficients);
        return profile;
    }
}
