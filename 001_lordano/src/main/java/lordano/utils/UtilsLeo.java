package lordano.utils;

import java.awt.Frame;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Static helpers shared by the user interface: the application frame, dates, numbers and lists.
 */
public final class UtilsLeo {
	/** The one pattern of dates written as text, for instance on the hardware key. */
	private static final String DATE_PATTERN = "yyyy-MM-dd";

	private UtilsLeo() {
	}

	/**
	 * The showing application frame, or null when none is shown.
	 */
	public static Frame getFrame() {
		Frame[] frames = Frame.getFrames();
		for (int i = 0; i < frames.length; i++)
			if (frames[i].isShowing())
				return frames[i];
		return null;
	}

	public static String getDateString(Date date) {
		return new SimpleDateFormat(DATE_PATTERN).format(date);
	}

	/**
	 * Text that doesn't parse gives null.
	 */
	public static Date convertStringToDate(String text) {
		try {
			return new SimpleDateFormat(DATE_PATTERN).parse(StringUtils.trim(text));
		} catch (ParseException e) {
			return null;
		} catch (NullPointerException e) {
			return null;
		}
	}

	public static boolean even(int value) {
		return value % 2 == 0;
	}

	/**
	 * Text that isn't a number gives 0.
	 */
	public static double stringToDouble(String text) {
		try {
			return Double.parseDouble(StringUtils.trim(text));
		} catch (NumberFormatException e) {
			return 0;
		} catch (NullPointerException e) {
			return 0;
		}
	}

	/**
	 * The value rounded to the given number of decimal digits, without trailing zeros.
	 */
	public static String trimDoubleToString(double value, int digits) {
		if (Double.isNaN(value) || Double.isInfinite(value))
			return String.valueOf(value);
		BigDecimal bd = BigDecimal.valueOf(value).setScale(digits, RoundingMode.HALF_UP).stripTrailingZeros();
		if (bd.signum() == 0)
			return "0";
		return bd.toPlainString();
	}

	/**
	 * As trimDoubleToString, but a non-zero value too small for those digits keeps its
	 * significant digits in exponent form.
	 */
	public static String trimSmallDoubleToString(double value, int digits) {
		if (value != 0 && Math.abs(value) < 0.5 * Math.pow(10, -digits))
			return String.format("%." + digits + "E", value);
		return trimDoubleToString(value, digits);
	}

	/**
	 * The first list, then the items of the second that the first lacks.
	 */
	public static List mergeListUnique(List first, List second) {
		List ret = new ArrayList(first);
		for (Object item : second)
			if (!ret.contains(item))
				ret.add(item);
		return ret;
	}

	/**
	 * The index of text in the array, or -1.
	 */
	public static int containString(String[] array, String text) {
		for (int i = 0; array != null && i < array.length; i++)
			if (StringUtils.equals(array[i], text))
				return i;
		return -1;
	}
}
