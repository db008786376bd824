package api.common.amfscp.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for the maker's date helper: strict parsing, formatting in a locale.
 */
public class DateUtil {

	public static Date parseDate(String text, String pattern) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setLenient(false);
		ParsePosition position = new ParsePosition(0);
		Date date = text == null ? null : format.parse(text, position);
		if (date == null || position.getIndex() != text.length()) {
			throw new ParseException("Unparseable date: " + text, position.getErrorIndex());
		}
		return date;
	}

	public static String formatDate(Date date, String pattern, Locale locale) {
		return new SimpleDateFormat(pattern, locale == null ? Locale.getDefault() : locale).format(date);
	}
}
