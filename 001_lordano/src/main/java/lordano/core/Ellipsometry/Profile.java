package lordano.core.Ellipsometry;

import lordano.core.Math.Parameter;

/**
 * The composition profile of a layer through its thickness. A plain profile is uniform, with two
 * composition parameters: [0] bottom and [1] top. Subclasses give other profile types.
 */
public class Profile implements Cloneable {

    /** The profile types; [0] is the uniform type. */
    public static final String[] ProfileTypes = { "Uniform", "Step", "Polynomial" };

    /** The names of the composition parameters: [0] bottom, [1] top. */
    public static final String[] CompositionNames = { "Xbottom", "Xtop" };

    protected Parameter[] m_params;

    // "<layer number>_" once the layer is in a filmstack
    protected String m_prefix = "";

    public Profile(double bottom, double top) {
        this(new Parameter[] { new Parameter("", bottom), new Parameter("", top) });
        nameParameters();
    }

    /**
     * Takes the parameters as they are; the subclass names them.
     */
    protected Profile(Parameter[] params) {
        m_params = params;
    }

    /**
     * The number of parameters.
     */
    public int getSize() {
        return m_params.length;
    }

    public Parameter[] getParameters() {
        return m_params;
    }

    public String getProfileType() {
        return ProfileTypes[0];
    }

    void setPrefix(String prefix) {
        m_prefix = prefix;
        nameParameters();
    }

    protected void nameParameters() {
        for (int i = 0; i < m_params.length; i++)
            m_params[i].setName(m_prefix + CompositionNames[i]);
    }

    protected static Parameter[] cloneParameters(Parameter[] params) throws CloneNotSupportedException {
        Parameter[] ret = new Parameter[params.length];
        for (int i = 0; i < params.length; i++)
            ret[i] = (Parameter) params[i].clone();
        return ret;
    }

    public Object clone() throws CloneNotSupportedException {
        Profile profile = (Profile) super.clone();
        profile.m_params = cloneParameters(m_params);
        return profile;
    }
}
