package lordano.core.Ellipsometry;

import java.util.Arrays;
import java.util.List;

import lordano.core.Math.Parameter;

/**
 * A layer of a filmstack: its material, thickness and composition profile, whether it is
 * incoherent and the search type of its thickness.
 */
public abstract class Layer implements Cloneable {

    /** A layer thicker than this many nm is incoherent. */
    public static final double COHERENCE_LIMIT_NM = 10000;

    private Material m_material;
    private Thickness m_thickness;
    private Profile m_profile;
    private boolean m_inCoherent;
    private int m_searchType;

    /**
     * A layer past the coherence limit starts incoherent (see determineCoherence).
     */
    protected Layer(Material material, Thickness thickness, Profile profile) {
        m_material = material;
        m_thickness = thickness;
        m_profile = profile;
        determineCoherence();
    }

    public Material getMaterial() {
        return m_material;
    }

    public Thickness getThicknessParam() {
        return m_thickness;
    }

    /**
     * Sets the thickness in the thickness parameter's own unit. The coherence is not checked
     * again until determineCoherence() is called.
     */
    public void setThickness(double value) {
        m_thickness.setValue(value);
    }

    public Profile getProfile() {
        return m_profile;
    }

    public boolean isInCoherent() {
        return m_inCoherent;
    }

    /**
     * The search type of the layer's thickness; 0 is none.
     */
    public int getSearchType() {
        return m_searchType;
    }

    public void setSearchType(int searchType) {
        m_searchType = searchType;
    }

    /**
     * A layer thicker than COHERENCE_LIMIT_NM is incoherent: on becoming so, its thickness stops
     * being calculated and displayed. Returns true when the state changed.
     */
    public boolean determineCoherence() {
        boolean inCoherent = Thickness.convertUnits(m_thickness.getValue(), m_thickness.getUnit(),
                Thickness.NM) > COHERENCE_LIMIT_NM;
        if (inCoherent == m_inCoherent)
            return false;
        m_inCoherent = inCoherent;
        if (inCoherent) {
            m_thickness.setCalculate(false);
            m_thickness.setDisplayed(false);
        }
        return true;
    }

    /**
     * Names the layer's parameters "<number>_<name>"; the filmstack numbers its layers from 1 at
     * the substrate.
     */
    void setNumber(int number) {
        m_thickness.setName(number + "_" + Thickness.NAME);
        m_profile.setPrefix(number + "_");
    }

    /**
     * The thickness, then the profile's parameters and coefficients.
     */
    void addParameters(List<Parameter> params) {
        params.add(m_thickness);
        params.addAll(Arrays.asList(m_profile.getParameters()));
        if (m_profile instanceof PolynomProfile)
            params.addAll(Arrays.asList(((PolynomProfile) m_profile).getCoefficients()));
    }

    /**
     * A copy with its own thickness and profile parameters; the material is shared.
     */
    public Object clone() throws CloneNotSupportedException {
        Layer layer = (Layer) super.clone();
        layer.m_thickness = (Thickness) m_thickness.clone();
        layer.m_profile = (Profile) m_profile.clone();
        return layer;
    }
}
