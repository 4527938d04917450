/*
 * Contract for a 3D chart source: axis ranges and titles, a normalized data matrix, units, an
 * absolute-value toggle and export data as a 2D array.
 */
package lordano.utils.chart;

import lt.monarch.chart.NormalizedMatrix;

public interface ElliChartable3D {
	double[] getZRange();

	double[] getYRange();

	double[] getXRange();

	NormalizedMatrix getMatrix();

	int[] getUnits();

	String getZAxisTitle();

	String getYAxisTitle();

	String getXAxisTitle();

	String getXType();

	String getYType();

	String getChartTitle();

	String getTabTitle();

	void setAbsoluteValues(boolean doAbs);

	boolean isAbsolute();

	double[][] getExportData();
}
