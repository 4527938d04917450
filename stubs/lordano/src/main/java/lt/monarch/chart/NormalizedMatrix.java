package lt.monarch.chart;

/**
 * Stand-in for the normalized data matrix of a commercial 3D chart library. Empty, since nothing
 * in the project calls a member of it.
 */
public class NormalizedMatrix {
}
