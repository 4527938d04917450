package lordano.core.Ellipsometry;

/**
 * A layer whose composition follows a profile, calculated as a number of grades.
 */
public class GradedLayer extends Layer {

    private int m_numGrades;

    public GradedLayer(Material material, Thickness thickness, Profile profile, int numGrades) {
        super(material, thickness, profile);
        m_numGrades = numGrades;
    }

    public int getNumGrades() {
        return m_numGrades;
    }

    public void setNumGrades(int numGrades) {
        m_numGrades = numGrades;
    }
}
