package lordano.core.Ellipsometry;

import java.util.ArrayList;
import java.util.List;

import lordano.core.Math.Parameter;

/**
 * A substrate with layers on it, from the substrate up: getLayer(0) is the lowest layer. Each
 * added layer is numbered from 1 and its parameters are named "<layer number>_<name>".
 */
public class FilmStack {

    private Material m_substrate;
    private List<Layer> m_layers = new ArrayList<Layer>();

    public FilmStack(Material substrate) {
        m_substrate = substrate;
    }

    public Material getSubstrate() {
        return m_substrate;
    }

    public int getNumLayers() {
        return m_layers.size();
    }

    public Layer getLayer(int index) {
        return m_layers.get(index);
    }

    /**
     * Puts the layer on top of the stack.
     */
    public void addLayer(Layer layer) {
        m_layers.add(layer);
        layer.setNumber(m_layers.size());
    }

    /**
     * The parameters of all layers that are calculated, lowest layer first.
     */
    public List<Parameter> getCalcParameters() {
        List<Parameter> ret = new ArrayList<Parameter>();
        for (Parameter p : getParameters())
            if (p.isCalculate())
                ret.add(p);
        return ret;
    }

    /**
     * The parameters of all layers that are displayed, lowest layer first.
     */
    public List<Parameter> getDisplayedParameters() {
        List<Parameter> ret = new ArrayList<Parameter>();
        for (Parameter p : getParameters())
            if (p.isDisplayed())
                ret.add(p);
        return ret;
    }

    private List<Parameter> getParameters() {
        List<Parameter> params = new ArrayList<Parameter>();
        for (Layer layer : m_layers)
            layer.addParameters(params);
        return params;
    }
}
