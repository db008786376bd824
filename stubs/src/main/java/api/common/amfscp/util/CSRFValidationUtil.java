package api.common.amfscp.util;

import java.security.SecureRandom;

import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;

/**
 * Stand-in for the maker's CSRF helper: one random token per session, made on first use.
 */
public class CSRFValidationUtil {

	private static final String TOKEN_KEY = "CSRF_AUTH_TOKEN";
	private static final SecureRandom RANDOM = new SecureRandom();

	public static String authToken(PortletRequest request) {
		PortletSession session = request.getPortletSession();
		String token = (String)session.getAttribute(TOKEN_KEY, PortletSession.APPLICATION_SCOPE);
		if (token == null) {
			byte[] bytes = new byte[16];
			RANDOM.nextBytes(bytes);
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				sb.append(String.format("%02x", b));
			}
			token = sb.toString();
			session.setAttribute(TOKEN_KEY, token, PortletSession.APPLICATION_SCOPE);
		}
		return token;
	}

	public static boolean isValidRequest(PortletRequest request, String token) {
		PortletSession session = request.getPortletSession(false);
		if (session == null || token == null || token.isEmpty()) {
			return false;
		}
		return token.equals(session.getAttribute(TOKEN_KEY, PortletSession.APPLICATION_SCOPE));
	}
}
