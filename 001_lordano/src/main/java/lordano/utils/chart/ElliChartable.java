/*
 * Chart data source contract adding axis titles, variable range limits, units and series removal.
 */
package lordano.utils.chart;

import jclass.chart.Chartable;

public interface ElliChartable extends Chartable {
	String getXAxisTitle();

	String getYAxisTitle();

	void limitVarRange(double low, double high);

	int getVarUnit();

	String getVariable();

	void removeSeries(int idx);
}
