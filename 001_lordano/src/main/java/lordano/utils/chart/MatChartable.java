/*
 * Extends the chart contract with a log-scale toggle and an OC unit getter.
 */
package lordano.utils.chart;

public interface MatChartable extends ElliChartable {
	boolean isLogScale();

	void setLogScale(boolean isLog);

	int getOCUnit();
}
