/*
 * Resource filter for the same portlet, mirroring the action filter for AJAX resource requests. It
 * computes isAuthorized (true only when the user is not signed in), validCSRF from the authToken
 * parameter and xssPass across all resource parameters. These flags go into a map that wraps the
 * request before it continues down the chain; the filter never ends the request itself, so each
 * resource handler has to check the flags before acting.
 */
package web.amfscp.newreset.password.filter;

import api.common.amfscp.override.OverrideResourceRequestParam;
import api.common.amfscp.util.CSRFValidationUtil;
import api.common.amfscp.util.XSSValidationUtil;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.portlet.PortletException;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.portlet.filter.FilterChain;
import javax.portlet.filter.FilterConfig;
import javax.portlet.filter.PortletFilter;
import javax.portlet.filter.ResourceFilter;

import org.osgi.service.component.annotations.Component;

import web.amfscp.newreset.password.constants.NewResetPasswordPortletKeys;

@Component(
		immediate = true,
		property = { "javax.portlet.name=" + NewResetPasswordPortletKeys.NEW_RESETPASSWORD },
		service = PortletFilter.class
	)
public class SecurityResourceFilter implements ResourceFilter{
	private Log log=LogFactoryUtil.getLog(SecurityResourceFilter.class.getName());
	
	// Empty lifecycle methods: the filter keeps no configuration or state between requests.
	@Override
	public void init(FilterConfig filterConfig) throws PortletException {
	}

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ResourceRequest request, ResourceResponse response, FilterChain chain)
			throws IOException, PortletException {
		// Assumes the portal placed THEME_DISPLAY on the request; a missing attribute would throw
		// NullPointerException at isSignedIn.
		ThemeDisplay themeDisplay = (ThemeDisplay)request.getAttribute(WebKeys.THEME_DISPLAY);
		Map<String, Object> newParam=new HashMap<String, Object>();
		log.debug("=== Security Resource Filter Start ===");
		//check isAuthorized: signed-in users are not allowed to reset password here
		boolean isAuthorized=true;
		// A signed-in user gets isAuthorized false, since this flow is only for users who are
		// signed out.
		if(themeDisplay.isSignedIn()) { 
			isAuthorized=false;
		} 
		newParam.put("isAuthorized", isAuthorized);
		
		//check token
		boolean validCSRF=false;
		// An absent authToken comes back as an empty string from ParamUtil, which the CSRF util
		// then judges.
		String authToken=ParamUtil.getString(request, "authToken");
		if(CSRFValidationUtil.isValidRequest(request, authToken)) {
			validCSRF=true;
		}
		newParam.put("validCSRF", validCSRF);

		//check XSS
		boolean xssPass=true;
		Set<String> names=request.getResourceParameters().getNames();
		// Breaks at the first parameter that fails XSSValidationUtil, so a single bad value sets
		// xssPass false; getValue reads only the first value of each parameter.
		for (String name : names) {
			String param=request.getResourceParameters().getValue(name);
			if(!XSSValidationUtil.isValid(param)) {
				xssPass=false;
				break;
			}
		}
		newParam.put("xssPass", xssPass);

		log.debug("=== Security Resource Filter End === isAuthorized: "+ isAuthorized +", validCSRF: "+validCSRF+", xssPass: "+ xssPass);
		// Continuing with the wrapper, not the original request, is what lets resource handlers
		// read the three flags.
		OverrideResourceRequestParam over = new OverrideResourceRequestParam(request, newParam);
		chain.doFilter(over, response);

	}

}
