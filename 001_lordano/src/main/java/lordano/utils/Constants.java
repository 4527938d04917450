package lordano.utils;

import java.awt.Font;

/**
 * Application-wide constants: the working folder and the fonts of the tables.
 */
public final class Constants {
	/** The working folder; init/ and doc/ are read under it. */
	public static final String USER_DIR = System.getProperty("user.dir");

	/** Font of titles and header cells. */
	public static final Font title_font = new Font("Dialog", Font.BOLD, 12);

	/** Font of parameter symbols. */
	public static final Font true_font = new Font("Serif", Font.PLAIN, 13);

	/** Font of list and table cells. */
	public static final Font list_font = new Font("Dialog", Font.PLAIN, 12);

	private Constants() {
	}
}
