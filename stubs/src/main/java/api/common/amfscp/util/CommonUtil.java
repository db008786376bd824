package api.common.amfscp.util;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.portlet.PortletRequest;

/**
 * Stand-in for the maker's common helper: messages from the portlet's content.Language bundle, and
 * the dev-mode setting (system property amfscp.dev, default false).
 */
public class CommonUtil {

	/** The portlet ships its base bundle only; the portal API jar's own language files stay out. */
	public static final ResourceBundle.Control BASE_ONLY = new ResourceBundle.Control() {

		@Override
		public List<Locale> getCandidateLocales(String baseName, Locale locale) {
			return Collections.singletonList(Locale.ROOT);
		}
	};

	public static String getMessage(String key, String[] args, Locale locale, String portletName) {
		String text = key;
		try {
			text = ResourceBundle.getBundle(
				"content.Language", locale == null ? Locale.getDefault() : locale,
				CommonUtil.class.getClassLoader(), BASE_ONLY).getString(key);
		} catch (MissingResourceException | NullPointerException e) {
		}
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				text = text.replace("{" + i + "}", String.valueOf(args[i]));
			}
		}
		return text;
	}

	public static boolean isDev(PortletRequest request) {
		return Boolean.getBoolean("amfscp.dev");
	}
}
