/*
 * Action filter bound to the reset-password portlet that runs three checks on each action request
 * and reports rather than blocks. It records whether the user is signed out, whether the authToken
 * parameter passes CSRF validation, and whether every action parameter passes the XSS check, as
 * the booleans isAuthorized, validCSRF and xssPass. The request is wrapped with these flags and
 * passed on, so the portlet's action handlers must read them and refuse the request themselves.
 */
package web.amfscp.newreset.password.filter;

import api.common.amfscp.override.OverrideActionRequestParam;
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

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletException;
import javax.portlet.filter.ActionFilter;
import javax.portlet.filter.FilterChain;
import javax.portlet.filter.FilterConfig;
import javax.portlet.filter.PortletFilter;

import org.osgi.service.component.annotations.Component;

import web.amfscp.newreset.password.constants.NewResetPasswordPortletKeys;

@Component(
		immediate = true,
		property = { "javax.portlet.name=" + NewResetPasswordPortletKeys.NEW_RESETPASSWORD },
		service = PortletFilter.class
	)
public class SecurityActionFilter implements ActionFilter{
	private Log log=LogFactoryUtil.getLog(SecurityActionFilter.class);
	

	// No setup or cleanup is needed; the filter holds no state besides its logger.
	@Override
	public void init(FilterConfig filterConfig) throws PortletException {
	}

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ActionRequest request, ActionResponse response, FilterChain chain)
			throws IOException, PortletException {
		// themeDisplay is used without a null check, so the portal must have set THEME_DISPLAY on
		// the request.
		ThemeDisplay themeDisplay = (ThemeDisplay)request.getAttribute(WebKeys.THEME_DISPLAY);
		Map<String, Object> newParam=new HashMap<String, Object>();
		log.debug("=== Security Action Filter Start ===");
		//check isAuthorized: signed-in users are not allowed to reset password here
		boolean isAuthorized=true;
		if(themeDisplay.isSignedIn()) {
			isAuthorized=false;
		} 
		newParam.put("isAuthorized", isAuthorized);
		
		//check token
		boolean validCSRF=false;
		// ParamUtil.getString returns an empty string when authToken is absent, and the CSRF util
		// then decides validity.
		String authToken=ParamUtil.getString(request, "authToken");
		if(CSRFValidationUtil.isValidRequest(request, authToken)) {
			validCSRF=true;
		}
		newParam.put("validCSRF", validCSRF);

		//check XSS
		boolean xssPass=true;
		Set<String> names=request.getActionParameters().getNames();
		// The loop stops at the first failing parameter, so xssPass is true only if every
		// parameter passes; with no parameters it stays true. getValue checks only the first value
		// of a multi-valued parameter.
		for (String name : names) {
			String param=request.getActionParameters().getValue(name);
			if(!XSSValidationUtil.isValid(param)) {
				xssPass=false;
				break;
			}
		}
		newParam.put("xssPass", xssPass);

		log.debug("=== Security Action Filter End === isAuthorized: "+ isAuthorized +", validCSRF: "+validCSRF+", xssPass: "+ xssPass);
		// The wrapped request, not the original, goes down the chain so later filters and the
		// portlet see the three flags.
		OverrideActionRequestParam over = new OverrideActionRequestParam(request, newParam);
		chain.doFilter(over, response);

	}

}
