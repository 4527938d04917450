package jclass.chart;

/**
 * Stand-in for the data-source interface of a commercial chart library. Empty, since nothing in
 * the project calls a member of it.
 */
public interface Chartable {
}
