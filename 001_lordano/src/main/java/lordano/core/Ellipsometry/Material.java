package lordano.core.Ellipsometry;

/**
 * A material of a layer or of the substrate, known by its name.
 */
public class Material {

    private String m_name;

    public Material(String name) {
        m_name = name;
    }

    public String getName() {
        return m_name;
    }
}
