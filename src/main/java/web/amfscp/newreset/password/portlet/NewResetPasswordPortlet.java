/*
 * Renders the default view of the reset-password portlet and picks which JSP it includes. render
 * runs the security check and then exposes several values as request attributes: a CSRF auth
 * token, any reset-password form object in the application-scoped portlet session, the
 * reset-password URL and session errors. It then hands off to MVCPortlet. doView includes either
 * the configured view template or a path that render stored under the "mvcPath" attribute.
 */
package web.amfscp.newreset.password.portlet;

import api.common.amfscp.exception.SecurityCheckException;
import api.common.amfscp.util.CSRFValidationUtil;
import api.common.amfscp.util.SecurityHandlerUtil;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCPortlet;

import java.io.IOException;

import javax.portlet.Portlet;
import javax.portlet.PortletException;
import javax.portlet.PortletSession;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.osgi.service.component.annotations.Component;

import web.amfscp.newreset.password.constants.MVCCommandNames;
import web.amfscp.newreset.password.constants.NewResetPasswordConstants;
import web.amfscp.newreset.password.constants.NewResetPasswordPortletKeys;
import web.amfscp.newreset.password.dto.ResetPasswordDto;
import web.amfscp.newreset.password.util.NewResetPasswordUtil;

@Component(immediate = true, property = {
		"com.liferay.portlet.display-category=" + NewResetPasswordPortletKeys.CATEGORY,
		"com.liferay.portlet.header-portlet-css=/css/main.css",
		"com.liferay.portlet.instanceable=false",
		"javax.portlet.display-name=" + NewResetPasswordPortletKeys.DISPLAY_NAME,
		"javax.portlet.init-param.template-path=/",
		"javax.portlet.init-param.view-template=" + MVCCommandNames.JSP_VIEW,
		"javax.portlet.name=" + NewResetPasswordPortletKeys.NEW_RESETPASSWORD,
		"javax.portlet.resource-bundle=content.Language",
		"javax.portlet.security-role-ref=power-user,user",
		"javax.portlet.version=3.0"
	},
	service = Portlet.class
)
public class NewResetPasswordPortlet extends MVCPortlet {

	private static Log log = LogFactoryUtil.getLog(NewResetPasswordPortlet.class);

	@Override
	public void render(RenderRequest renderRequest, RenderResponse renderResponse) throws IOException, PortletException {
		try {
			// Runs first, so a failed check skips all the attribute setup below and goes straight
			// to the catch.
			SecurityHandlerUtil.check(renderRequest, renderResponse, false);

			// Exposed to the JSP as "authToken" so that forms built there can carry the CSRF
			// token.
			String authToken = CSRFValidationUtil.authToken(renderRequest);
			renderRequest.setAttribute("authToken", authToken);
			
			PortletSession psession = renderRequest.getPortletSession();
            // Read under the same scope and key as the render commands of this flow.
            Object sessionVal = psession.getAttribute(NewResetPasswordConstants.RESET_PASSWORD_FORM, PortletSession.APPLICATION_SCOPE);
            log.info("sessionVal " + sessionVal);
            // When the stored value is not a ResetPasswordDto, the cast fails silently and "dto"
            // is set to null, the same as when nothing is stored.
            if (sessionVal != null) {
            	ResetPasswordDto dto = null;
            	try {
            		dto = (ResetPasswordDto) sessionVal;
            	} catch (Exception e) {}
            	renderRequest.setAttribute("dto", dto);
            }

			String resetPasswordUrl = NewResetPasswordUtil.getResetPasswordUrl(renderRequest);
			renderRequest.setAttribute("resetPasswordUrl", resetPasswordUrl);
			
			NewResetPasswordUtil.renderSessionError(renderRequest);
			
		} catch (Exception e) {
			// Only a SecurityCheckException swaps the view; any other failure still renders the
			// normal view template with whatever attributes were set before it.
			log.error("Error while render new reset password page: " + e.getMessage(), e);
			if(e instanceof SecurityCheckException) {
				renderRequest.setAttribute("mvcPath", MVCCommandNames.JSP_ERROR);
			}
		}
		// Sits outside the try, so the page renders both on success and after an error.
		super.render(renderRequest, renderResponse);
	}

	// Lets render switch to a different JSP by setting "mvcPath"; with no such attribute, as on a
	// normal success, the "view-template" init param (MVCCommandNames.JSP_VIEW) is included.
	public void doView(RenderRequest renderRequest, RenderResponse renderResponse) throws IOException, PortletException {
		String mvcPath = getInitParameter("view-template");
		Object newMvcPath = renderRequest.getAttribute("mvcPath");
		if (newMvcPath != null) {
			mvcPath = (String)newMvcPath;
		}
		super.include(mvcPath, renderRequest, renderResponse);
	}

}
