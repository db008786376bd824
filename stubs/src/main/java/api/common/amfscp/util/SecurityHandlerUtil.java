package api.common.amfscp.util;

import api.common.amfscp.exception.SecurityCheckException;

import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;

/**
 * Stand-in for the maker's security check: refuses a request whose filter flags (isAuthorized,
 * validCSRF, xssPass) say false; absent flags pass.
 */
public class SecurityHandlerUtil {

	public static void check(PortletRequest request, PortletResponse response, boolean strict)
		throws SecurityCheckException {

		if (Boolean.FALSE.equals(request.getAttribute("isAuthorized"))) {
			throw new SecurityCheckException("Not allowed for a signed-in user");
		}
		if (Boolean.FALSE.equals(request.getAttribute("validCSRF"))) {
			throw new SecurityCheckException("Invalid or missing token");
		}
		if (Boolean.FALSE.equals(request.getAttribute("xssPass"))) {
			throw new SecurityCheckException("Invalid input");
		}
	}
}
