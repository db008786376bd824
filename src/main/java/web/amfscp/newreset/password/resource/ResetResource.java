/*
 * Answers the Ajax call that abandons a password reset by removing the reset form from the
 * application-scoped portlet session after the shared security check passes. The reply is JSON
 * with status 200 on success. On failure it is status 500, with code SC_SESSION_LOST for a failed
 * security check, or the localized "failed-clear-resetpassword" text for any other error. Once the
 * form is removed, a later resend request finds no dto and fails with SC_SESSION_LOST, while a new
 * reset submission starts a fresh form.
 */
package web.amfscp.newreset.password.resource;

import api.common.amfscp.exception.SecurityCheckException;
import api.common.amfscp.util.SecurityHandlerUtil;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCResourceCommand;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.PrintWriter;
import java.util.Locale;

import javax.portlet.PortletException;
import javax.portlet.PortletSession;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.component.annotations.Component;

import web.amfscp.newreset.password.constants.MVCCommandNames;
import web.amfscp.newreset.password.constants.NewResetPasswordConstants;
import web.amfscp.newreset.password.constants.NewResetPasswordPortletKeys;
import web.amfscp.newreset.password.util.NewResetPasswordUtil;

/**
 * The Class ResetResource.
 */
@Component(
		immediate = true, 
		service = MVCResourceCommand.class, 
		property = {
				"javax.portlet.name=" + NewResetPasswordPortletKeys.NEW_RESETPASSWORD,
				"mvc.command.name=" + MVCCommandNames.RESET_RESOURCE
		}
)
public class ResetResource implements MVCResourceCommand{

	/**
	 * Instantiates a new reset resource.
	 */
	public ResetResource() {
		
	}
	
	/** The log. */
	private static Log log = LogFactoryUtil.getLog(ResetResource.class);
	
	/* (non-Javadoc)
	 * @see com.liferay.portal.kernel.portlet.bridges.mvc.MVCResourceCommand#serveResource(javax.portlet.ResourceRequest, javax.portlet.ResourceResponse)
	 */
	@Override
	public boolean serveResource(ResourceRequest resourceRequest, ResourceResponse resourceResponse)
			throws PortletException {
		// Declared outside the try so the finally block can close it.
		PrintWriter writer = null;
		
		// Read before the try so the catch block can localize its message.
		ThemeDisplay themeDisplay = (ThemeDisplay) resourceRequest.getAttribute(WebKeys.THEME_DISPLAY);
		Locale locale = themeDisplay.getLocale();
		
		try{
			log.info("=== Reset Resource Start ===");
			
			//
			// Ajax.
			//
			
			// Ajax response type.
			resourceResponse.setContentType("application/json");
			
			// Ajax response.
			writer = resourceResponse.getWriter();
			
			// Checked before the session is touched, so a failed check leaves any stored form in
			// place.
			SecurityHandlerUtil.check(resourceRequest, resourceResponse, false);
			
			PortletSession portletSession = resourceRequest.getPortletSession();
			Object sessionVal = portletSession.getAttribute(NewResetPasswordConstants.RESET_PASSWORD_FORM, PortletSession.APPLICATION_SCOPE);
			log.info("sessionVal " + sessionVal);
			// An empty session skips removal but still gets status 200, so clearing twice is
			// answered the same way both times.
			if(sessionVal != null) {
				portletSession.removeAttribute(NewResetPasswordConstants.RESET_PASSWORD_FORM, PortletSession.APPLICATION_SCOPE);
			}
			
			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();

			jsonResponse.put("status", HttpServletResponse.SC_OK);
			
			writer.println(jsonResponse.toString());
			
			log.info("=== Reset Resource End ===");
		}catch (Exception e) {
			log.error("Error while clear reset password: " + e.getMessage(), e);
			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();

			jsonResponse.put("status", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			// Security failures keep their raw message, and every other error is replaced with the
			// localized clear-failure text.
			if(e instanceof SecurityCheckException) {
				jsonResponse.put("code", NewResetPasswordConstants.SC_SESSION_LOST);
				jsonResponse.put("errorMessage", e.getMessage());
			}else{
				jsonResponse.put("errorMessage", NewResetPasswordUtil.getMessage("failed-clear-resetpassword", null, locale));
			}
			
			writer.println(jsonResponse.toString());
			
			// The error JSON is the whole reply, and the finally block flushes it before the
			// method returns.
			return true;
		} finally {
			// Flushes and closes on both paths, which sends whichever JSON body was written.
			writer.flush();
			writer.close();
		}
		
		return false;
	}
	
}
