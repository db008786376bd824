package api.common.amfscp.util;

/**
 * Stand-in for the maker's XSS screen: a value that carries markup fails.
 */
public class XSSValidationUtil {

	public static boolean isValid(String value) {
		return value == null || (value.indexOf('<') < 0 && value.indexOf('>') < 0);
	}
}
