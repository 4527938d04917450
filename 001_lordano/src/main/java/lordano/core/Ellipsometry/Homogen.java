package lordano.core.Ellipsometry;

/**
 * A layer of uniform composition.
 */
public class Homogen extends Layer {

    /**
     * The uniform profile starts with both compositions at 0.
     */
    public Homogen(Material material, Thickness thickness) {
        super(material, thickness, new Profile(0, 0));
    }
}
